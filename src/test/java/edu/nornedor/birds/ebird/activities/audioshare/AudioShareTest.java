/*
 * Runs the audio features end to end under Robolectric: attaching a clip from a checklist's
 * review, submitting with audio and checking the upload on the StubServer, sharing audio in from
 * another app, and showing and discarding a failed upload. It also covers the trimmer's and the
 * share screen's input checks. Every flow starts from the home screen through AppFlow. Each
 * Compose bottom sheet is found by its fragment tag and driven through its ViewModel, or through
 * the semantics nodes of the dialogs on screen. Robolectric's media shadows get the generated
 * WAV's PCM and length so that the spectrogram, player and trim have data. Waits.withClock polls
 * for each step that runs asynchronously.
 */
package edu.nornedor.birds.ebird.activities.audioshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfiguration;
import androidx.compose.ui.semantics.SemanticsConfigurationKt;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsOwner;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.maps.model.LatLng;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.Predicate;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.AppFlow;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.Waits;
import edu.nornedor.birds.ebird.activities.MyChecklistsTabbedActivity;
import edu.nornedor.birds.ebird.activities.SubmissionActivity;
import edu.nornedor.birds.ebird.activities.audioshare.failedupload.FailedMediaUploadViewModel;
import edu.nornedor.birds.ebird.activities.audioshare.helpers.MediaUploadManager;
import edu.nornedor.birds.ebird.activities.audioshare.helpers.SharedAudioListManager;
import edu.nornedor.birds.ebird.activities.audioshare.metadata.MetadataViewModel;
import edu.nornedor.birds.ebird.activities.audioshare.review.AudioReviewViewModel;
import edu.nornedor.birds.ebird.activities.audioshare.speciesselection.SpeciesSelectionViewModel;
import edu.nornedor.birds.ebird.activities.audioshare.speciesselection.SpectrogramViewModel;
import edu.nornedor.birds.ebird.activities.audioshare.trim.AudioTrimViewModel;
import edu.nornedor.birds.ebird.adapters.ObservationTaxonArrayAdapter;
import edu.nornedor.birds.ebird.audio.AudioTrimException;
import edu.nornedor.birds.ebird.audio.AudioTrimmer;
import edu.nornedor.birds.ebird.fragments.SubmissionChecklistFragment;
import edu.nornedor.birds.ebirdcore.models.MediaUploadEntry;
import edu.nornedor.birds.ebirdcore.models.SharedAudioEntry;
import edu.nornedor.birds.ebirdcore.models.Submission;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import stubserver.StubServer;

/**
 * The audio jobs from the program's start: a file attached from the review through
 * the species, trim, metadata and review sheets; the checklist submitted and its audio uploaded to
 * the stand-in; audio shared in from another app; a failed upload shown and discarded from My
 * Checklists. The device's media stack is Robolectric's: the test tells it how long the file plays
 * and hands its decoder the file's PCM, as a device's codec would.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioShareTest {

    /**
     * The sample rate is shared by writeWav, deviceDecodes' track format and the expected sizes:
     * each second of 16-bit mono is RATE * 2 bytes.
     */
    private static final int RATE = 44100;

    /**
     * A sheet's pending Compose frame runs before the test ends: left queued, Robolectric drops it
     * with the test's looper, and Compose's main dispatcher, shared by the tests of this JVM, waits
     * on it, so the next test's sheets never start their effects.
     */
    @After
    public void runPendingFrames() {
        AppFlow.settle();
    }

    @Test
    public void attachAudioFromTheReview() throws Exception {
        // Starts a checklist, brings it to review and attaches a clip through the search term mal,
        // the first result being expected to be mallar.
        SubmissionActivity checklist = startChecklist();
        toReview(checklist);
        SharedAudioEntry entry = attach(checklist, "mal", "song.wav");

        assertEquals("mallar", entry.speciesCode);
        assertEquals("song.wav", entry.fileName);
        assertEquals("song from the reeds", entry.mediaNotes);
        // The middle half of the 3 s recording: 1.5 s of 16-bit mono at 44.1 kHz after a 44-byte header.
        assertEquals(1500, entry.durationMs);
        byte[] trimmed = Files.readAllBytes(new File(entry.trimmedPath).toPath());
        // 1.5 s × 44100 samples × 2 bytes = 132300 bytes, which is RATE * 3, plus the 44-byte
        // header, making 132344.
        assertEquals(44 + RATE * 3, trimmed.length);
        assertEquals("RIFF", new String(trimmed, 0, 4, StandardCharsets.US_ASCII));
        // Bytes 40 to 43 of the 44-byte header hold the data chunk's size in little-endian order,
        // so this must equal the PCM length.
        assertEquals(RATE * 3, ByteBuffer.wrap(trimmed, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        // The local copy still exists before any upload; the submit test checks that it is gone
        // afterwards.
        assertTrue(new File(entry.localPath).isFile());
    }

    @Test
    public void submittedChecklistUploadsItsAudio() throws Exception {
        SubmissionActivity review = reviewWithAudio();
        // The entry is read before submitting because after the upload the list is empty and its
        // localPath would be lost.
        SharedAudioEntry entry = new SharedAudioListManager(review).getForSubmission(review.getSubmissionSession().getSubmission()._ID).get(0);
        review.findViewById(R.id.button_submit).performClick();
        AppFlow.settle();
        View yes = AppFlow.dialogView(R.id.completeChecklistYes);
        // The complete-checklist question may not be shown, so it is answered only if its button
        // exists.
        if (yes != null) yes.performClick();
        // Audio is attached and the account has not signed the media licence: agree, then continue.
        sheet(review, "MediaLicenseAgreementBottomSheet");
        // The licence sheet's one toggleable node is taken to be the agreement box; clickCompose
        // returns false if no clickable node matches, which fails the assertion.
        assertTrue(clickCompose(node -> node.getConfig().contains(SemanticsProperties.INSTANCE.getToggleableState())));
        AppFlow.settle();
        assertTrue(clickCompose(node -> texts(node).contains(review.getString(R.string.audio_trim_continue))));
        Waits.withClock("checklist submitted", () -> "complete".equals(review.getSubmissionSession().getSubmission().status));
        Submission sub = review.getSubmissionSession().getSubmission();

        // Done means two things: no MediaUploadEntry rows are queued, and the server's view of the
        // uploaded checklist counts one audio item.
        Waits.withClock("upload done", () -> SQLite.select().from(MediaUploadEntry.class).queryList().isEmpty()
                && get("/v2/product/checklist/view/" + sub.uploadId).contains("\"mediaCounts\":{\"A\":1}"));
        String view = get("/v2/product/checklist/view/" + sub.uploadId);
        int mallard = view.indexOf("\"speciesCode\":\"mallar\"");
        // The whole response is the assertion message, so a failure prints what the server
        // returned.
        assertTrue(view, mallard >= 0);
        assertTrue(view, view.indexOf("\"mediaCounts\":{\"A\":1}") > 0);
        assertTrue(new SharedAudioListManager(review).isEmpty(sub._ID));
        // A successful upload deletes the clip's local copy.
        assertTrue(entry.localPath, !new File(entry.localPath).exists());
    }

    /** On mobile data, submitting a checklist with audio asks first, with the size of all its audio; Upload now goes on with the submit. */
    @Test
    public void submitOnMobileDataAsksBeforeUploadingTheAudio() throws Exception {
        SubmissionActivity review = reviewWithAudio();
        // The active network's capabilities gain a cellular transport, and the shadow then serves
        // them back, so the app sees mobile data.
        ConnectivityManager connectivity = review.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // A second clip of the same species: the size asked about is that of both.
        SharedAudioEntry first = new SharedAudioListManager(review).getForSubmission(review.getSubmissionSession().getSubmission()._ID).get(0);
        // A second row copied from the first, with the same species, file and size, so the
        // prompt's size is the sum of the two.
        SharedAudioEntry second = new SharedAudioEntry();
        second.submissionId = first.submissionId;
        second.speciesCode = first.speciesCode;
        second.fileName = first.fileName;
        second.trimmedPath = first.trimmedPath;
        second.fileSize = first.fileSize;
        second.save();
        review.findViewById(R.id.button_submit).performClick();
        AppFlow.settle();
        // For example, two 132 KB clips are formatted as the short size of 264 KB, through the
        // same Formatter the check builds the message with.
        long size = first.fileSize + second.fileSize;
        // The expected text is built from the same string resource and size, so only an exact
        // match passes.
        assertTrue(composeTexts().contains(review.getString(R.string.audio_cellular_upload_message, Formatter.formatShortFileSize(review, size))));
        assertTrue(clickCompose(node -> texts(node).contains(review.getString(R.string.audio_cellular_upload_positive))));
        AppFlow.settle();
        // The submit goes on: the dialog is gone and the complete-checklist question follows.
        assertNull(review.getSupportFragmentManager().findFragmentByTag(CellularUploadDialogFragment.TAG));
        assertNotNull(AppFlow.dialogView(R.id.completeChecklistYes));
    }

    @Test
    public void audioSharedFromAnotherAppGoesToTheOpenChecklistAndAWrongTypeIsRefused() throws Exception {
        SubmissionActivity checklist = startChecklist();
        // A 2 s WAV in the checklist's cache dir, offered through a FileProvider URI in openShare.
        File wav = writeWav(new File(checklist.getCacheDir(), "song.wav"), 2000);
        Activity share = openShare(checklist, wav, "audio/x-wav");
        // The share screen finishes once it has handed the file on; the intent it started goes
        // back to SubmissionActivity.
        Waits.withClock("share handed on", share::isFinishing);
        Intent back = AppFlow.nextStarted(share);
        assertEquals(SubmissionActivity.class.getName(), back.getComponent().getClassName());
        SubmissionActivity again = (SubmissionActivity) AppFlow.open(back);
        // The reopened checklist shows an offer sheet; its Ready state means the file has been
        // read.
        Fragment offer = sheet(again, "AudioShareBottomSheet");
        AudioShareBottomSheetViewModel offerVm = vm(offer, AudioShareBottomSheetViewModel.class);
        Waits.withClock("file shown", () -> offerVm.getUiState().getValue() instanceof AudioShareBottomSheetViewModel.UiState.Ready);
        // Add leads on to the species selection sheet, which must name the shared file.
        offerVm.onEvent(AudioShareBottomSheetViewModel.UiEvent.Add.INSTANCE);
        SpeciesSelectionViewModel speciesVm = vm(sheet(again, "SpeciesSelectionBottomSheet"), SpeciesSelectionViewModel.class);
        Waits.withClock("species choice", () -> !speciesVm.getUiState().getValue().getChecklistSpecies().isEmpty());
        assertEquals("song.wav", speciesVm.getUiState().getValue().getAudioFileName());

        File ogg = new File(checklist.getCacheDir(), "call.ogg");
        // 4096 zero bytes declared as audio/ogg; the share screen must refuse it with
        // INVALID_FORMAT.
        Files.write(ogg.toPath(), new byte[4096]);
        Activity refused = openShare(checklist, ogg, "audio/ogg");
        // The provider is scoped to the share activity, so it returns the ViewModel instance that
        // activity already holds.
        AudioShareViewModel refusedVm = new ViewModelProvider((androidx.activity.ComponentActivity) refused).get(AudioShareViewModel.class);
        Waits.withClock("refusal", () -> refusedVm.getUiState().getValue() instanceof AudioShareViewModel.UiState.ShowError);
        assertEquals(AudioShareViewModel.AudioShareError.INVALID_FORMAT,
                ((AudioShareViewModel.UiState.ShowError) refusedVm.getUiState().getValue()).getError());
        // The refusal state is polled first, then the dialog's Compose text, which can appear
        // later.
        Waits.withClock("refusal shown", () -> composeTexts().contains(refused.getString(R.string.audio_share_invalid_format_message)));
        assertTrue(composeTexts().contains(refused.getString(R.string.audio_share_invalid_format_title)));
    }

    @Test
    public void failedUploadShowsInMyChecklistsAndIsDiscarded() throws Exception {
        SubmissionActivity checklist = startChecklist();
        toReview(checklist);
        // An mp3, which the trim writes out as wav: the upload is labelled as the wav it sends.
        SharedAudioEntry entry = attach(checklist, "mal", "song.mp3");
        // The hand-off names a checklist that the stand-in does not have: the worker can't find
        // the observation and gives the upload up.
        long submissionId = checklist.getSubmissionSession().getSubmission()._ID;
        // Credentials are Basic-encoded in the same way as in get.
        new MediaUploadManager(checklist, new SharedAudioListManager(checklist))
                .initiateAudioUpload(submissionId, "S999999999", Base64.getEncoder().encodeToString("testbirder:chickadee".getBytes()));
        Waits.withClock("upload failed", () -> {
            List<MediaUploadEntry> rows = SQLite.select().from(MediaUploadEntry.class).queryList();
            // One row whose status is -1 is what the test reads as the given-up upload.
            return rows.size() == 1 && rows.get(0).status == -1;
        });
        MediaUploadEntry failed = SQLite.select().from(MediaUploadEntry.class).querySingle();
        // The server's 404 for the unknown checklist ends up in the row's errorMessage.
        assertTrue(failed.errorMessage, failed.errorMessage.contains("404"));
        assertEquals("audio/wav", failed.contentType);

        // setup() runs My Checklists through create, start and resume before it is waited on.
        MyChecklistsTabbedActivity lists = Robolectric.buildActivity(MyChecklistsTabbedActivity.class).setup().get();
        AppFlow.settle();
        Waits.withClock("warning shown", () -> lists.findViewById(R.id.media_upload_warning_icon) != null
                && lists.findViewById(R.id.media_upload_warning_icon).isShown());
        View status = lists.findViewById(R.id.media_upload_warning_icon);
        while (!status.hasOnClickListeners()) status = (View) status.getParent();
        status.performClick();
        Fragment sheet = sheet(lists, "FailedMediaUploadBottomSheet");
        FailedMediaUploadViewModel failedVm = vm(sheet, FailedMediaUploadViewModel.class);
        Waits.withClock("failed rows", () -> !failedVm.getUiState().getValue().getRows().isEmpty());
        // The row keeps the original file name song.mp3 even though the contentType sent is
        // audio/wav.
        assertEquals("song.mp3", failedVm.getUiState().getValue().getRows().get(0).getFileName());
        assertTrue(composeTexts().contains(lists.getString(R.string.audio_upload_failed_bottom_sheet_title)));
        assertTrue(clickCompose(node -> texts(node).contains(lists.getString(R.string.audio_upload_failed_bottom_sheet_clear_button))));
        // Discarding both deletes the rows and dismisses the sheet fragment.
        Waits.withClock("discarded", () -> SQLite.select().from(MediaUploadEntry.class).queryList().isEmpty()
                && !lists.getSupportFragmentManager().getFragments().contains(sheet));
        // Discarding also deletes the clip's local copy.
        assertTrue(!new File(entry.localPath).exists());
    }

    /** The checks under the audio jobs: the trimmer's ranges and the share screen's refusals. */
    @Test
    public void trimAndShareChecksRefuseBadInput() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File wav = writeWav(new File(context.getCacheDir(), "short.wav"), 1000);
        String out = new File(context.getCacheDir(), "cut.wav").getPath();
        // A start after its end is refused with both times in the message.
        assertEquals("Invalid trim range: 800 ms to 200 ms", trimFails(wav.getPath(), out, 800, 200));
        // 1500 to 2500 ms falls beyond the 1000 ms recording, so it is refused as out of range.
        assertEquals("The trim range lies outside the recording", trimFails(wav.getPath(), out, 1500, 2500));
        // A missing source is refused with its file name in the message.
        assertEquals("Audio file not found: gone.wav", trimFails(new File(context.getCacheDir(), "gone.wav").getPath(), out, 0, 500));
        // None of the refused trims leaves an output file behind.
        assertTrue(!new File(out).exists());

        // With no open checklist, the valid 1 s WAV is refused only as NO_CHECKLIST, which shows
        // that the two refusals before it come from size and action.
        SubmissionActivity.activeSubmissionId = 0;
        File tiny = new File(context.getCacheDir(), "tiny.wav");
        Files.write(tiny.toPath(), new byte[500]);
        // 500 bytes are refused as FILE_TOO_SMALL even though the type is audio/x-wav.
        assertEquals(AudioShareViewModel.AudioShareError.FILE_TOO_SMALL, refusal(Intent.ACTION_SEND, uri(tiny)));
        // ACTION_SEND_MULTIPLE is refused from the action alone, with no URI given.
        assertEquals(AudioShareViewModel.AudioShareError.MULTIPLE_FILES, refusal(Intent.ACTION_SEND_MULTIPLE, null));
        assertEquals(AudioShareViewModel.AudioShareError.NO_CHECKLIST, refusal(Intent.ACTION_SEND, uri(wav)));
    }

    // ---- steps

    /** From the program's start: home's start button, then two species counted on the new checklist. */
    private static SubmissionActivity startChecklist() throws Exception {
        // AppFlow takes the app from launch through onboarding to the home screen.
        Activity home = new AppFlow().startToHome();
        // The species list that the onboarding's pack asked for is in before the person starts.
        Waits.withClock("taxonomy", () -> SQLite.select().from(edu.nornedor.birds.ebirdcore.models.Taxon.class).querySingle() != null);
        home.findViewById(R.id.rapidstart_button).performClick();
        SubmissionActivity checklist = (SubmissionActivity) next(home);
        AppFlow.settle();
        SubmissionChecklistFragment list = checklist.getMainFragment().pagerAdapter.getLikelyFragment();
        // More than four adapter items are awaited so that two countable species are there after
        // any header rows.
        Waits.withClock("the likely species", () -> list.getTaxaAdapter() != null && list.getTaxaAdapter().getCount() > 4);
        ObservationTaxonArrayAdapter adapter = list.getTaxaAdapter();
        ListView listView = list.getView().findViewById(R.id.list_view);
        // Counts the first two non-header rows: getView with a null convertView inflates a fresh
        // row bound to item i, and a click on its count button records one.
        for (int i = 0, counted = 0; i < adapter.getCount() && counted < 2; i++) {
            if (adapter.getItem(i).header) continue;
            adapter.getView(i, null, listView).findViewById(R.id.button_count).performClick();
            counted++;
        }
        AppFlow.settle();
        // This holds only if mallar is one of the first two species in the likely list.
        assertTrue(checklist.getSubmissionSession().getObservations().containsKey("mallar"));
        return checklist;
    }

    /**
     * A new checklist given a place picked on the map, audio attached from its review, and its
     * effort filled in: the review, ready to submit.
     */
    private static SubmissionActivity reviewWithAudio() throws Exception {
        SubmissionActivity checklist = startChecklist();
        toReview(checklist);
        // The quick-start checklist has no named location yet: submit asks for one on the map.
        SubmissionActivity review = edu.nornedor.birds.ebird.fragments.SubmissionReviewFragmentTest.atNewPlace(checklist, new LatLng(42.4509, -76.4791), "Reed bed");

        attach(review, "mal", "song.wav");
        // The attached species' sheet opens after the audio; closed, the effort is filled in.
        AppFlow.dialogView(R.id.obsDetailDoneButton).performClick();
        AppFlow.settle();
        // The stationary protocol shows the duration field, filled with 20.
        review.findViewById(R.id.stationaryProtocol).performClick();
        ((EditText) review.findViewById(R.id.edittext_duration)).setText("20");
        return review;
    }

    private static void toReview(SubmissionActivity checklist) {
        edu.nornedor.birds.ebird.fragments.SubmissionReviewFragmentTest.toReview(checklist);
        // Fails at once if the review fragment was not reached.
        assertNotNull(checklist.getSubmissionReviewFragment());
    }

    /**
     * The review's Add audio, From files, a 3 s recording picked (the device decodes it to the
     * tone's PCM); the species found by a search and chosen; the middle half (of an mp3, the first
     * three quarters) kept; a note written; confirmed. Returns the stored entry.
     */
    private static SharedAudioEntry attach(SubmissionActivity checklist, String search, String fileName) throws IOException {
        // A 3 s clip is written under the caller's name, so an .mp3 name holds WAV data too.
        File wav = writeWav(new File(checklist.getCacheDir(), fileName), 3000);
        checklist.findViewById(R.id.audioTrimButton).performClick();
        AppFlow.settle();
        // The audio button opens a popup whose single list item, From files, is picked.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findFirst(popup.getContentView(), ListView.class);
        assertEquals(1, items.getCount());
        items.performItemClick(items.getChildAt(0), 0, 0);
        AppFlow.settle();
        Intent chooser = shadowOf(checklist).peekNextStartedActivityForResult().intent;
        assertEquals("audio/*", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        shadowOf(checklist).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri(wav)));
        // Once the review has copied the picked file, the device's media stack knows the copy.
        new Handler(Looper.getMainLooper()).post(() -> deviceDecodes(
                Utilities.getPrefs(checklist).getString("edu.nornedor.birds.ebird.shared_audio_local_path", null), 3000));

        Fragment species = sheet(checklist, "SpeciesSelectionBottomSheet");
        SpeciesSelectionViewModel speciesVm = vm(species, SpeciesSelectionViewModel.class);
        SpectrogramViewModel spectrogramVm = vm(species, SpectrogramViewModel.class);
        Waits.withClock("checklist species", () -> !speciesVm.getUiState().getValue().getChecklistSpecies().isEmpty());
        Waits.withClock("spectrogram", () -> !spectrogramVm.getUiState().getValue().isLoading());
        // Robolectric gives the spectrogram real PCM, so the bitmap is built and its height is
        // checked exactly.
        assertEquals(257, spectrogramVm.getUiState().getValue().getBitmap().getHeight());
        // 3000 ms is the length ShadowMediaPlayer reports, set in deviceDecodes.
        assertEquals(3000, spectrogramVm.getUiState().getValue().getPlayerState().getDurationMs());
        speciesVm.onEvent(new SpeciesSelectionViewModel.UiEvent.SearchQueryChanged(search));
        // The first search result is taken, and the same item is later checked against the review
        // sheet's species name.
        SpeciesSelectionViewModel.SpeciesItem found = speciesVm.getUiState().getValue().getSearchResults().get(0);
        speciesVm.onEvent(new SpeciesSelectionViewModel.UiEvent.SpeciesSelected(found));

        AudioTrimViewModel trimVm = vm(sheet(checklist, "AudioTrimBottomSheet"), AudioTrimViewModel.class);
        Waits.withClock("the clip's length", () -> trimVm.getUiState().getValue().getPlayerState().getDurationMs() > 0
                && !trimVm.getUiState().getValue().isLoading());
        assertNotNull(trimVm.getUiState().getValue().getBitmap());
        // An mp3 is cut from its start: Robolectric's extractor times every sample at 0.
        trimVm.onEvent(new AudioTrimViewModel.UiEvent.TrimChanged(fileName.endsWith(".mp3") ? 0f : 0.25f, 0.75f));
        trimVm.onEvent(AudioTrimViewModel.UiEvent.Save.INSTANCE);

        MetadataViewModel metadataVm = vm(sheet(checklist, "MetadataBottomSheet"), MetadataViewModel.class);
        // The form is ready once the species name is filled in.
        Waits.withClock("metadata form", () -> !metadataVm.getUiState().getValue().getSpeciesName().isEmpty());
        metadataVm.onEvent(new MetadataViewModel.UiEvent.MediaNotesChanged("song from the reeds"));
        metadataVm.onEvent(MetadataViewModel.UiEvent.Continue.INSTANCE);

        AudioReviewViewModel reviewVm = vm(sheet(checklist, "AudioReviewBottomSheet"), AudioReviewViewModel.class);
        // A non-null file path marks the review sheet as loaded.
        Waits.withClock("audio review", () -> reviewVm.getUiState().getValue().getAudioFilePath() != null);
        assertEquals(found.getSpeciesName(), reviewVm.getUiState().getValue().getSpeciesName());
        reviewVm.onEvent(AudioReviewViewModel.UiEvent.Done.INSTANCE);
        long submissionId = checklist.getSubmissionSession().getSubmission()._ID;
        SharedAudioListManager audio = new SharedAudioListManager(checklist);
        // Done saves the entry asynchronously, so the count is polled until exactly one row exists
        // for this checklist.
        Waits.withClock("the audio entry", () -> audio.count(submissionId) == 1);
        return audio.getForSubmission(submissionId).get(0);
    }

    /** Another app shares the file: the system resolves the share to the app's share screen. */
    private static Activity openShare(Context context, File file, String type) throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri(file));
        // The manifest's filters resolve the share; the first match must be AudioShareActivity,
        // which is then started explicitly.
        List<ResolveInfo> targets = context.getPackageManager().queryIntentActivities(send, 0);
        assertEquals(AudioShareActivity.class.getName(), targets.get(0).activityInfo.name);
        return AppFlow.open(send.setClassName(context, targets.get(0).activityInfo.name));
    }

    // ---- helpers

    private static Uri uri(File file) {
        // URIs go through the app's FileProvider authority, as another app's share would arrive.
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "edu.nornedor.birds.ebird.fileprovider", file);
    }

    private static String trimFails(String source, String out, long startMs, long endMs) throws InterruptedException {
        try {
            // runBlocking drives the suspend trimAudio by handing it the continuation.
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, cont) -> AudioTrimmer.INSTANCE.trimAudio(source, out, startMs, endMs, cont));
        } catch (Exception e) {
            // Only an AudioTrimException counts as a refusal; any other exception, and any trim
            // that succeeds, fails the test.
            if (e instanceof AudioTrimException) return e.getMessage();
            throw new AssertionError(e);
        }
        throw new AssertionError("trimmed " + startMs + ".." + endMs);
    }

    private static AudioShareViewModel.AudioShareError refusal(String action, Uri uri) {
        AudioShareViewModel vm = new AudioShareViewModel(RuntimeEnvironment.getApplication());
        // The cast assumes validation produced ShowError; a state of any other kind throws
        // ClassCastException.
        vm.validate(action, "audio/x-wav", uri, RuntimeEnvironment.getApplication().getContentResolver());
        return ((AudioShareViewModel.UiState.ShowError) vm.getUiState().getValue()).getError();
    }

    /** What the stand-in answers the signed-in user. */
    private static String get(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(StubServer.baseUrl() + path).openConnection();
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("testbirder:chickadee".getBytes()));
            // Codes of 300 and above are read from the error stream, so failing bodies are
            // returned as well.
            try (java.io.InputStream in = c.getResponseCode() < 300 ? c.getInputStream() : c.getErrorStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The device's media stack for the copied file: a PCM track its decoder passes through, and its length for the player. */
    private static void deviceDecodes(String path, int durationMs) {
        byte[] wav;
        try {
            wav = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // The track skips the 44-byte header, so the extractor serves only raw 16-bit mono PCM at
        // RATE.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/raw", RATE, 1),
                Arrays.copyOfRange(wav, 44, wav.length));
        // The decoder copies each input buffer to its output unchanged, in 65536-byte buffers.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
        // Every source reports the given length to the player, not only this file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** A mono 16-bit PCM wav of a 2 kHz tone. */
    private static File writeWav(File file, int durationMs) throws IOException {
        // For 3000 ms: 44100 × 3000 / 1000 = 132300 samples, and the product stays within int
        // range.
        int samples = RATE * durationMs / 1000;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8, which is 36 header bytes plus the data.
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes());
        // The fmt chunk is 16 bytes: PCM format 1, one channel, RATE, a byte rate of RATE * 2, a
        // block align of 2 and 16 bits.
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(samples * 2);
        // A 2 kHz sine at amplitude 8000, below the 32767 a 16-bit sample allows.
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 2000 * i / RATE)));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    private static Activity next(Activity from) throws Exception {
        Intent[] next = new Intent[1];
        // The captured intent is kept in a one-slot array so the polling lambda can hand it out.
        Waits.withClock("next screen from " + from.getClass().getSimpleName(), () -> (next[0] = AppFlow.nextStarted(from)) != null);
        return AppFlow.open(next[0]);
    }

    private static Fragment sheet(FragmentActivity activity, String tag) {
        // Polls until the fragment manager holds the tag, then returns that fragment.
        Waits.withClock(tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The view model a sheet's Compose content uses (the fragment is its owner). */
    private static <T extends ViewModel> T vm(Fragment sheet, Class<T> type) {
        // A provider scoped to the fragment returns the instance the sheet's content already uses.
        return new ViewModelProvider(sheet).get(type);
    }


    private static <T extends View> T findFirst(View root, Class<T> type) {
        // A depth-first search that returns the first shown view of the type, or null if none is
        // found.
        if (type.isInstance(root) && root.isShown()) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findFirst(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    // ---- Compose content as a person sees it: texts and clicks through its semantics

    /** The Compose nodes (merged, as accessibility sees them) of the showing dialogs, topmost first. */
    private static List<SemanticsNode> composeNodes() {
        List<SemanticsNode> nodes = new ArrayList<>();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Dialogs are walked from the last shown to the first, so the newest dialog's nodes come
        // first.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) collectComposeNodes(shown.get(i).getWindow().getDecorView(), nodes);
        }
        return nodes;
    }

    private static void collectComposeNodes(View view, List<SemanticsNode> nodes) {
        // Matched by class name, and the semantics owner is read by reflection through
        // getSemanticsOwner.
        if (view.getClass().getName().endsWith("AndroidComposeView")) {
            try {
                SemanticsOwner owner = (SemanticsOwner) view.getClass().getMethod("getSemanticsOwner").invoke(view);
                addTree(owner.getRootSemanticsNode(), nodes);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectComposeNodes(((ViewGroup) view).getChildAt(i), nodes);
        }
    }

    private static void addTree(SemanticsNode node, List<SemanticsNode> nodes) {
        // Each node is added before its children.
        nodes.add(node);
        for (SemanticsNode child : node.getChildren()) addTree(child, nodes);
    }

    private static List<String> texts(SemanticsNode node) {
        List<String> texts = new ArrayList<>();
        SemanticsConfiguration config = node.getConfig();
        // A node with no Text property gives an empty list.
        List<AnnotatedString> text = SemanticsConfigurationKt.getOrNull(config, SemanticsProperties.INSTANCE.getText());
        if (text != null) for (AnnotatedString t : text) texts.add(t.getText());
        return texts;
    }

    private static List<String> composeTexts() {
        List<String> all = new ArrayList<>();
        for (SemanticsNode node : composeNodes()) all.addAll(texts(node));
        return all;
    }

    /** Clicks the first clickable Compose node that matches, as a tap on it would. */
    private static boolean clickCompose(Predicate<SemanticsNode> match) {
        for (SemanticsNode node : composeNodes()) {
            // Only a node with an OnClick action that also matches is chosen; its action is
            // invoked directly, with no touch dispatched.
            if (node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick()) && match.test(node)) {
                node.getConfig().get(SemanticsActions.INSTANCE.getOnClick()).getAction().invoke();
                return true;
            }
        }
        return false;
    }
}
