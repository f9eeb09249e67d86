/*
 * Runs the screen for an in-progress checklist. onCreate loads a SubmissionSession for the id in
 * the launching intent. doRestOfOnCreateMethod then builds the custom action bar, starts
 * TrackService when tracking is on, embeds a SubmissionFragment, and starts one of three
 * background database fetches. The fetch is picked by taxonomy mode and by the stored frequency
 * statistics. While tracking runs, onResume registers two local receivers. They push distance and
 * elapsed time into the header and preferences, and test the newest track point against project
 * boundary polygons. showTimeAndTrackDetails switches the header between a compact active bar and
 * a taller collapsing review bar. onPause saves the session unless editing, and onDestroy clears
 * it.
 */
package edu.nornedor.birds.ebird.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.divider.MaterialDivider;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.google.maps.android.PolyUtil;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import dagger.hilt.android.AndroidEntryPoint;
import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.StringUtils;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.EBirdConstants;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.audioshare.AudioShareBottomSheet;
import edu.nornedor.birds.ebird.fragments.ProjectsActiveDialogFragment;
import edu.nornedor.birds.ebird.fragments.SubmissionChecklistFragment;
import edu.nornedor.birds.ebird.fragments.SubmissionFragment;
import edu.nornedor.birds.ebird.fragments.SubmissionReviewFragment;
import edu.nornedor.birds.ebird.fragments.TrackViewModalDialogFragment;
import edu.nornedor.birds.ebird.receivers.SoundIdReceiver;
import edu.nornedor.birds.ebird.services.TrackService;
import edu.nornedor.birds.ebird.util.BoundaryUtilities;
import edu.nornedor.birds.ebird.util.DebugUtils;
import edu.nornedor.birds.ebird.util.LocationUtils;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.ProjectUtils;
import edu.nornedor.birds.ebird.util.SubmissionUtils;
import edu.nornedor.birds.ebird.util.TrackDistanceUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.database.FilteredChecklistDBFetchTask;
import edu.nornedor.birds.ebirdcore.database.FrequenciesChecklistDBFetchTask;
import edu.nornedor.birds.ebirdcore.database.FullTaxonomyDBFetchTask;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyListLocation;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyListLocation$Table;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyListStats;
import edu.nornedor.birds.ebirdcore.frequencies.FrequencyListStats$Table;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.Checklist;
import edu.nornedor.birds.ebirdcore.models.Checklist$Table;
import edu.nornedor.birds.ebirdcore.models.LocationTrack;
import edu.nornedor.birds.ebirdcore.models.LocationTrack$Table;
import edu.nornedor.birds.ebirdcore.models.Protocol;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.SubmissionSession;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.operations.ProtocolsUpdateOperation;
import edu.nornedor.birds.ebirdcore.util.BackgroundTaskPostExecuteListener;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;
import edu.nornedor.birds.ebirdcore.util.SubMetaDataUtils;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import me.grantland.widget.AutofitHelper;

/**
 * <p>
 * This class is the activity container for the Active Submission interface. It
 * supports an action bar to notify the user as to the current submission
 * location, along with buttons to place comments, sort species, and review and
 * submit the submission. It hosts a {@link SubmissionFragment}.
 * </p>
 *
 * @see {@link SubmissionFragment}
 * @see {@link SubmissionChecklistFragment}
 * @see {@link SubmissionReviewFragment}
 */
@AndroidEntryPoint(BaseActivity.class)
public class SubmissionActivity extends Hilt_SubmissionActivity {

    // region Vars

    private static final int WITHIN_A_MINUTE = 60000;
    /**
     * Holds this activity for anonymous listeners and helpers that need an Activity rather than a
     * Context.
     */
    private Activity activity;
    /**
     * Application context set in onCreate; mTracksReceiver reads the preferred distance unit
     * through it, and showMapModal uses it for its toast.
     */
    private Context context;
    /**
     * Preferences private to this activity class (getPreferences). They hold the location-bubble
     * flag, the last SUBMISSION_ID, ELAPSED_TIME_AS_LONG and the protocol update time.
     * handleScrollSpeciesBlueBubble uses a different store.
     */
    private SharedPreferences prefs;
    /**
     * Static id of the checklist on screen: set from submissionID in every onResume and reset to 0
     * in onDestroy. Being volatile, a write is seen by readers on other threads.
     */
    public static volatile long activeSubmissionId;
    private static boolean trackBoolean;

    /**
     * Starts as the submission's protocol at the end of doRestOfOnCreateMethod and is replaced
     * whenever setInChecklistProjectsAndProtocols runs.
     */
    public String protocolId;
    /**
     * Key into the frequency tables. It comes from the FREQUENCY_LOCID extra, where 0 means not
     * supplied. doRestOfOnCreateMethod then tries the location's key, then the key of the
     * location's checklist.
     */
    private int freqCacheKey;

    //region UI Components
    private MaterialToolbar toolbar;
    /**
     * Anchor view for the one-time scroll-species tooltip in handleScrollSpeciesBlueBubble.
     */
    private MaterialDivider divider;
    /**
     * Lives inside the custom action bar view and is assigned by getCustomActionBar, not in
     * onCreate. It stays null until doRestOfOnCreateMethod has installed that view.
     */
    private LinearLayout timeAndDistanceLayoutContainer;
    /**
     * Its layout height is rewritten by each header mode: 64dp active, 0 hidden, 108dp review.
     */
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collToolbar;
    private ConstraintLayout rootLayout;
    private LinearLayout bottomBarContainer;

    /**
     * Shown only in review mode; createPopupMenu anchors the edit popup on it.
     */
    private View submissionDebugArea;
    private View menuActivationArea;

    public ImageButton notesButton;
    public ImageButton sortButton;
    /**
     * Bottom bar for the active list; showActionBarStuff shows it while showCollapsingBarStuff
     * shows f2BottomContainer instead, so exactly one is visible after either call.
     */
    private RelativeLayout f1BottomContainer;
    private RelativeLayout f2BottomContainer;


    /**
     * Public so SubmissionFragment can update the checked-species toggle, badge and layout that
     * this activity wires up.
     */
    public ImageButton checkedToggle;
    public TextView checkedCount;
    public LinearLayout checkedSpeciesLayout;

    /**
     * Submit button on the review bottom bar. activeSubmitButton below sits on the active bar, and
     * onResume and setStopButtonText relabel it as Stop or Review.
     */
    public MaterialButton reviewSubmitButton;
    private MaterialButton activeSubmitButton;

    private ActionBar actionBar;
    /**
     * Updated by mElapsedTimerReceiver only while trackEnabled is true.
     */
    private TextView elapsedTimer;
    public TextView locationText;
    public ImageView locationIcon;
    /**
     * Date and time labels in the header. They are shown when tracking is off or in review, hidden
     * while tracking, and each opens its picker when tapped.
     */
    public TextView customDateSubTitle;
    public TextView customTimeSubTitle;

    public ImageButton popBackStack;

    /**
     * Debug-only markers: onCreate makes both visible only when the combined debug preference is
     * on.
     */
    public TextView activeSoundIdDetected;
    public TextView reviewSoundIdDetected;
    //endregion

    private String locationName;

    /**
     * Track points of this submission in ascending time order; populateTracks replaces the list in
     * doRestOfOnCreateMethod and every onResume.
     */
    public List<LocationTrack> tracks = new ArrayList<>();
    /**
     * Initialised to true, but onCreate always overwrites it with the TRACK_ENABLED extra, whose
     * default is false. onActivityResult can change it later.
     */
    private boolean trackEnabled = true;
    /**
     * Database id from the launching intent; 0 when the extra is missing.
     */
    private long submissionID;
    /**
     * Last elapsed milliseconds reported by the timer broadcast. It is persisted to prefs and
     * passed on to location selection and the map modal. It is also a lower bound in
     * setTimeInMinutesFromElapsedTimerString.
     */
    private long elapsedTimeAsLong = 0;
    /**
     * Calendar copy of startDate used to seed both pickers; kept in step with startDate by
     * doRestOfOnCreateMethod and testPermittedDate.
     */
    private Calendar startDateAsCal = Calendar.getInstance();
    /**
     * Read by submissionSuccessful: 0 returns to HomeActivity, any other value opens
     * MyChecklistsTabbedActivity.
     */
    public int origin = 0;
    /**
     * Protocol the submission had when this activity opened, captured before any in-screen change.
     */
    public String originalProtocolId = "";
    /**
     * When true, onPause skips saving the session and back shows the fragment's editing exit
     * dialog.
     */
    public boolean editMode = false;
    public boolean toggledChecklist = false;
    public boolean trackDeleted = false;
    /**
     * Set when a non-map intent arrives in onNewIntent. The next back press then moves the task to
     * the background and clears this flag.
     */
    public boolean fromExternal = false;

    /**
     * Cached distance label. hideAllHeaders and mTracksReceiver store it, and the two show methods
     * write it back so the text survives mode switches.
     */
    private String trackDistanceText = "0.00";

    public boolean rapidChecklist;
    public boolean fastForward;

    public boolean toMap;

    public boolean deleteDialog;

    /**
     * From the EXISTING_SUB extra and handed to SubmissionFragment before it is attached.
     */
    private boolean existingSubmission;
    private SubmissionSession submissionSession;
    private Submission submission;
    private SubmissionFragment mainFragment;

    /**
     * This is the overall track distance travelled represented by the
     * {@link TrackService}'s last received broadcast Intent.
     */
    private TextView trackDistance;

    /**
     * Frequency period derived from the start time and used to pick the matching
     * FrequencyListStats row.
     */
    private int period;
    /**
     * Same Date object as the submission's startTime with seconds cleared. The pickers build their
     * results from it, so the unchanged half of the date-time is kept.
     */
    private Date startDate;
    private HashSet<String> distinctSubAuxFields;

    /**
     * Null until startSoundIdReceiver registers one. onResume retries registration whenever it is
     * still null.
     */
    private SoundIdReceiver soundIdReceiver;
    //endregion

    // region Lifecycle

    /**
     * Instantiates basic {@link View} objects and places other rather large
     * objects in memory for use throughout the rest of the class' life cycle.
     * Also instantiates the overall container {@code Fragment} for the
     * {@link Activity} and replaces the container view with that
     * {@code Fragment}.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are looked up right after the layout is set. Header views that live in the custom
        // action bar are assigned later by getCustomActionBar.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submission);
        context = getApplicationContext();
        activity = this;

        // Scoped to this activity class, so these keys don't collide with the store
        // Utilities.getPrefs returns.
        prefs = getPreferences(Context.MODE_PRIVATE);

        toolbar = findViewById(R.id.submissionToolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        rootLayout = findViewById(R.id.rootLayout);
        appBarLayout = findViewById(R.id.submissionAppBarLayout);
        collToolbar = findViewById(R.id.submissionCollapsingToolbar);
        submissionDebugArea = findViewById(R.id.submissionDebugArea);
        menuActivationArea = findViewById(R.id.menuActivationArea);
        bottomBarContainer = findViewById(R.id.bottomFiller);
        f1BottomContainer = findViewById(R.id.f1layout_bottom_bar);
        f2BottomContainer = findViewById(R.id.f2layout_bottom_bar);
        notesButton = findViewById(R.id.notes_add_button);
        sortButton = findViewById(R.id.modal_menu_button);
        checkedToggle = findViewById(R.id.checked_species_toggle);
        checkedCount = findViewById(R.id.checked_species_badge);
        checkedSpeciesLayout = findViewById(R.id.checked_species_layout);
        activeSoundIdDetected = findViewById(R.id.f1soundIdDetected);
        activeSubmitButton = findViewById(R.id.button_review_submit);
        reviewSubmitButton = findViewById(R.id.button_submit);
        reviewSoundIdDetected = findViewById(R.id.f2soundIdDetected);
        popBackStack = findViewById(R.id.popStackBack);
        divider = findViewById(R.id.divider);

        // Applies edge-to-edge insets to the root and pads the bottom bar so it clears the system
        // navigation area.
        EdgeToEdgeUtil.insetEdges(rootLayout, true, false);
        EdgeToEdgeUtil.padBottomBar(bottomBarContainer);

        if (DebugUtils.getCombinedDebugPrefs(R.string.preference_debug_options, activity)) {
            activeSoundIdDetected.setVisibility(View.VISIBLE);
            reviewSoundIdDetected.setVisibility(View.VISIBLE);
        } else {
            activeSoundIdDetected.setVisibility(View.GONE);
            reviewSoundIdDetected.setVisibility(View.GONE);
        }

        // Extras default to 0 or false when absent, so a launch with no id opens a session for id
        // 0.
        submissionID = getIntent().getLongExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", 0);
        locationName = getIntent().getStringExtra("edu.nornedor.birds.ebird.intent.extra.submission.location_name");
        existingSubmission = getIntent().getBooleanExtra("EXISTING_SUB", false);
        trackEnabled = getIntent().getBooleanExtra("TRACK_ENABLED", false);
        freqCacheKey = getIntent().getIntExtra("FREQUENCY_LOCID", 0);
        editMode = getIntent().getBooleanExtra("EDIT_MODE", false);
        toggledChecklist = getIntent().getBooleanExtra("TOGGLED_CHECKLIST", false);
        origin = getIntent().getIntExtra("ORIGIN", 0);
        fastForward = getIntent().getBooleanExtra("edu.nornedor.birds.ebird.intent.offline.submission.fast.forward", false);
        toMap = getIntent().getBooleanExtra("edu.nornedor.birds.ebird.intent.offline.submission.to.map", false);
        deleteDialog = getIntent().getBooleanExtra("edu.nornedor.birds.ebird.intent.offline.submission.delete.dialog", false);
        rapidChecklist = getIntent().getBooleanExtra("edu.nornedor.birds.ebird.intent.offline.rapid.checklist", false);

        // Retrieve the submission from the database with the ID passed from the
        // parent activity.
        submissionSession = new SubmissionSession(submissionID);

        // Only when a submission row exists are the submission field and originalProtocolId filled
        // and the sound-ID receiver considered.
        if (submissionSession.getSubmission() != null) {
            submission = submissionSession.getSubmission();
            originalProtocolId = submission.protocolId;

            startSoundIdReceiver();

        }

        // submission.getLocation() will crash if the location is deleted, so we return to home if that
        // appears to have occurred.
        if (locationName == null) {
            // doRestOfOnCreateMethod is inside the try. Any exception during the rest of setup,
            // not only the location lookup, sends the user to HomeActivity and finishes.
            try {
                locationName = submissionSession.getLocation().name;
                doRestOfOnCreateMethod();
            } catch (Exception e) {
                Intent intent = new Intent(activity, HomeActivity.class);
                // REORDER_TO_FRONT brings an existing HomeActivity instance forward instead of
                // stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
            }
        } else {
            doRestOfOnCreateMethod();
        }
    }

    //endregion

    // region UI Components Behaviors
    public void showActionBarStuff() {

        // Active header: f1 bottom bar, custom location view with up button, the collapsing title
        // off and a fixed 64dp app bar that can't expand.
        f1BottomContainer.setVisibility(View.VISIBLE);
        f2BottomContainer.setVisibility(View.GONE);

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        submissionDebugArea.setVisibility(View.GONE);
        menuActivationArea.setVisibility(View.GONE);

        collToolbar.setTitleEnabled(false);

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        params.height = Utils.convertDpToPx(64, getResources().getDisplayMetrics());
        appBarLayout.setLayoutParams(params);

        appBarLayout.setExpanded(false);
        appBarLayout.setEnabled(false);
        appBarLayout.setActivated(false);

        bottomBarContainer.setVisibility(View.VISIBLE);
        // mainFragment is still null when showTimeAndTrackDetails calls this from
        // doRestOfOnCreateMethod before the fragment is created. The NullPointerException is
        // swallowed, and the later call at the end of setup toggles the filler.
        try {
            mainFragment.toggleBottomFiller(true);
        } catch (NullPointerException nPE) {

        }

        // Restores the distance text cached by hideAllHeaders or mTracksReceiver.
        trackDistance.setText(trackDistanceText);
    }

    public void hideAllHeaders() {

        // Hides every header element and shrinks the app bar to zero height.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        submissionDebugArea.setVisibility(View.GONE);
        menuActivationArea.setVisibility(View.GONE);

        collToolbar.setTitleEnabled(false);

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        params.height = 0;
        appBarLayout.setLayoutParams(params);

        appBarLayout.setExpanded(false);
        appBarLayout.setEnabled(false);
        appBarLayout.setActivated(false);

        try {
            mainFragment.toggleBottomFiller(false);
        } catch (NullPointerException nPE) {

        }

        // Saves the current distance label so either show method can put it back.
        trackDistanceText = String.valueOf(trackDistance.getText());
    }

    public void showCollapsingBarStuff() {

        // Review header: f2 bottom bar, close icon as up button, a 108dp expanded collapsing
        // toolbar whose title comes from setCollToolbarText, and the popup anchor area visible.
        f1BottomContainer.setVisibility(View.GONE);
        f2BottomContainer.setVisibility(View.VISIBLE);

        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.lichen_ic_close);

        submissionDebugArea.setVisibility(View.VISIBLE);
        menuActivationArea.setVisibility(View.VISIBLE);

        collToolbar.setTitleEnabled(true);

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();

        params.height = Utils.convertDpToPx(108, getResources().getDisplayMetrics());
        appBarLayout.setLayoutParams(params);

        appBarLayout.setExpanded(true);
        appBarLayout.setEnabled(true);
        appBarLayout.setActivated(true);

        bottomBarContainer.setVisibility(View.VISIBLE);
        try {
            mainFragment.toggleBottomFiller(true);
        } catch (NullPointerException nPE) {

        }

        trackDistance.setText(trackDistanceText);
    }

    private void startSoundIdReceiver() {
        // Decides whether to listen for the external sound-ID broadcast for this checklist.
        Submission sub = submissionSession.getSubmission();

        try {
            // A null soundId is normalised to false so the unboxing in the check below doesn't
            // throw.
            if (sub.soundId == null) {
                sub.soundId = false;
            }
        } catch (NullPointerException ignore) {
        }

        boolean shouldRegisterReceiver = true;

        // Registers only when sound ID isn't yet recorded, duration is still 0 and this is the
        // latest submission. For example, a checklist with duration 12 never registers.
        if (sub.soundId || sub.duration != 0 || !SubmissionUtils.isThisSubTheLatest(submissionID)) {
            shouldRegisterReceiver = false;
        }

        if (shouldRegisterReceiver) {
            soundIdReceiver = new SoundIdReceiver();
            // The receiver is handed this activity, which setSoundIdRunning exposes to it.
            soundIdReceiver.setSubmissionActivityHandler(this);

            String SOUND_ID = "com.labs.merlinbirdid.app.SOUND_ID";
            IntentFilter soundIdStartFilter = new IntentFilter(SOUND_ID);
            try {
                // Registration failures are ignored; soundIdReceiver stays non-null either way, so
                // onResume won't retry.
                registerReceiver(soundIdReceiver, soundIdStartFilter);
            } catch (Exception ignored) {
            }
        }

    }

    public void stopSoundIdReceiver() {
        // Exceptions from unregistering, such as a receiver that was never registered, are
        // ignored. The field isn't cleared, so onResume won't register it again.
        if (soundIdReceiver != null) {
            try {
                unregisterReceiver(soundIdReceiver);
            } catch (Exception ignored) {
            }
        }
    }

    public void setSoundIdRunning() {
        Log.d("SoundIdRunning");
        // Forwards to SubmissionFragment to mark sound ID as detected.
        mainFragment.setSoundIdAsDetected();
    }

    private void doRestOfOnCreateMethod() {

        // Tracks are loaded first because getCustomActionBar and the distance label below read
        // them.
        populateTracks();

        // Place the location view in the submission action bar.
        // Set the submission modal actionbar stuff.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        // getCustomActionBar also assigns the header views used by the tracking block below, so it
        // must run before them. Later setHomeAsUpIndicator calls override the icon it sets.
        actionBar.setCustomView(getCustomActionBar(locationName));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.lichen_ic_close);

        // Dismiss seconds on both dates to avoid imprecision.
        Date now = new Date();
        // startDate is the submission's own Date object, so clearing seconds here also changes the
        // stored startTime.
        startDate = submissionSession.getSubmission().startTime;
        startDate.setSeconds(0);
        long startTime = startDate.getTime();
        startDateAsCal.setTime(startDate);

        now.setSeconds(0);
        long nowMillis = now.getTime();

        // Tracking on: the header shows timer and distance instead of the date and time labels.
        if (trackEnabled) {
            /*
             * Initialize tracking and start the Track Service if it is not
             * already running; a running service is left as it is.
             */

            timeAndDistanceLayoutContainer.setVisibility(View.VISIBLE);
            customDateSubTitle.setVisibility(View.GONE);
            customTimeSubTitle.setVisibility(View.GONE);


            // A service that is already running is left alone, keeping its running timer and
            // distance.
            if (!Utils.isServiceRunning(this, TrackService.class)) {
                Intent trackIntent = new Intent(this, TrackService.class);
                trackIntent.putExtra("SUB_ID", submissionID);

                // Start 10:00, now 10:05 gives 300000 ms, more than 60000, so START_TIME = 300000
                // is passed. A gap of a minute or less passes no offset.
                long difference = nowMillis - startTime;
                if (difference > WITHIN_A_MINUTE) {
                    Log.d("Start time diff: " + difference);
                    trackIntent.putExtra("START_TIME", difference);
                }

                startForegroundService(trackIntent);
            }

            trackDistance.setText(getUniqueDistanceString(tracks));

        } else {
            timeAndDistanceLayoutContainer.setVisibility(View.GONE);
            customDateSubTitle.setVisibility(View.VISIBLE);
            customTimeSubTitle.setVisibility(View.VISIBLE);
        }

        // With inReview false this shows the active header and sets label visibility from
        // isTrackEnabled.
        showTimeAndTrackDetails(false);

        // Map icon only when TrackService runs and there are points or tracking is on. Otherwise
        // the back arrow shows, since inReview is false.
        setMapAsHomeAsUpIndicator((Utils.isServiceRunning(this,
                TrackService.class) && (tracks.size() > 0 || trackEnabled)), false);

        /* Create the submission fragment. */

        if (freqCacheKey == 0) {
            // No key from the intent: use the location's key. A missing location leaves 0 and the
            // frequency lookup below finds nothing for it.
            try {
                freqCacheKey = submissionSession.getLocation().freqCacheKey;
            } catch (NullPointerException e) {
                // We've tried our best at this point. Moving forward...
                freqCacheKey = 0;
            }
        }

        // Reuse the fragment if one was already added under this tag.
        String fragmentName = "SubmissionFragment";
        // Reuses a fragment already registered under this tag, for example after the activity is
        // recreated, instead of adding a second one.
        mainFragment = (SubmissionFragment) getSupportFragmentManager().findFragmentByTag(fragmentName);

        if (mainFragment == null) {
            mainFragment = new SubmissionFragment();
        }

        if (submissionSession.isUsingFullTaxonomy()) {
            // In full-taxonomy mode the likely list is forced visible.
            mainFragment.setLikelyListHidden(false);
        }

        mainFragment.setExistingSubmissionBoolean(existingSubmission);

        // replace keeps a single SubmissionFragment in the container whether it was reused or new.
        FragmentTransaction mainFragmentTransaction = getSupportFragmentManager().beginTransaction();
        mainFragmentTransaction.replace(R.id.fragment_container_submission, mainFragment, fragmentName);
        mainFragmentTransaction.commit();

        // Called again now that mainFragment exists, so the bottom filler toggle that failed
        // earlier takes effect.
        showActionBarStuff();


        boolean preferScientificName;

        // With the both-names display setting, the alternate preference decides whether scientific
        // names lead; otherwise the scientific-name preference does.
        if (Utils.getPreferredNameDisplay(this).equals(getString(R.string.both))) {
            preferScientificName = Utils.getAlternatePreferredNameDisplay(this);
        } else {
            preferScientificName = Utils.isDisplayNameScientific(this);
        }

        String locale = EBirdUtils.taxonomyLocale(this);

        this.setStopButtonText();
        // The active bar's button hands off to the fragment's track dialog, whether it reads Stop
        // or Review.
        activeSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainFragment.checkTrackDialog();
            }
        });

        notesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Projects that collect submission metadata get the fragment's details list
                // instead of the plain comment field.
                boolean showMetaDataDialog = ProjectUtils.doesProjectCollectSubMetaDetails(submission);
                if (showMetaDataDialog) {
                    mainFragment.showMetaDataDetailsList();
                } else {
                    Utils.showCommentField(activity, null, null, null, submission);
                }
            }
        });

        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sorting isn't offered in full-taxonomy mode; a toast explains that instead.
                if (submissionSession.isUsingFullTaxonomy()) {
                    Toast.makeText(activity, R.string.full_taxonomy_sort_alert, Toast.LENGTH_LONG).show();
                } else {
                    mainFragment.pagerAdapter.getLikelyFragment().showSettingBottomSheet();
                }
            }
        });

        checkedSpeciesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles checked-only mode, but only once at least one taxon is checked. The
                // badge listener below does the same without this count check.
                if (submissionSession.getCheckedCountAllTaxa() > 0) {
                    mainFragment.pagerAdapter.getLikelyFragment().sortChecked();
                    boolean isChecked = mainFragment.pagerAdapter.getLikelyFragment().getTaxaAdapter().isChecked();
                    mainFragment.pagerAdapter.getLikelyFragment().setInCheckedSpeciesOnlyMode(isChecked);
                    mainFragment.setCheckedToggleState(isChecked);
                }
            }
        });

        checkedCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainFragment.pagerAdapter.getLikelyFragment().sortChecked();
                boolean isChecked = mainFragment.pagerAdapter.getLikelyFragment().getTaxaAdapter().isChecked();
                mainFragment.pagerAdapter.getLikelyFragment().setInCheckedSpeciesOnlyMode(isChecked);
                mainFragment.setCheckedToggleState(isChecked);
            }
        });

        reviewSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs the submit-tap event before the fragment opens the review.
                Utils.logEvent(activity.getString(R.string.event_checklist_submit_button_tapped), new Bundle());
                mainFragment.submissionReview();
            }
        });

        activeSoundIdDetected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(activity, "TEST: Merlin SoundID used " + "True/False", Toast.LENGTH_SHORT).show();
            }
        });

        reviewSoundIdDetected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(activity, "TEST: Merlin SoundID used " + "True/False", Toast.LENGTH_SHORT).show();
            }
        });

        popBackStack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainFragment.popBackStack();
            }
        });

        // Background task to load the taxa data for this location from the
        // database; the fragment is told once the checklists are loaded.
        if (submissionSession.isUsingFullTaxonomy()) {

            // Full-taxonomy load shows a determinate progress dialog and passes it to the fetch
            // task. The fragment is told when the checklists are loaded.
            ProgressDialog dialog = DialogUtils.showDeterminateProgressDialog(this, null, getString(R.string.loading_full_taxonomy));

            new FullTaxonomyDBFetchTask(submissionSession, dialog, preferScientificName,
                    locale, new BackgroundTaskPostExecuteListener() {
                @Override
                public void onPostExecute() {
                    mainFragment.checklistsLoaded();
                }
            }, Utils.isSubSpeciesShowing(this));
        } else {
            // Checks whether any frequency location row exists for the current key.
            boolean hasFrequencies = SQLite.select().from(FrequencyListLocation.class)
                    .where(FrequencyListLocation$Table.freqCacheKey.eq(freqCacheKey)).querySingle() != null;

            // Without a frequency list for this key, fall back to the key of the location's checklist.
            if (!hasFrequencies) {
                // Falls back to the key of the location's checklist, when that checklist row
                // exists. The fallback key is taken as having frequencies without a second lookup.
                Checklist checklist = SQLite.select().from(Checklist.class)
                        .where(Checklist$Table.checklistID.eq(submissionSession.getLocation().getChecklist().getChecklistID()))
                        .querySingle();
                if (checklist != null) {
                    freqCacheKey = checklist.getFreqCacheKey();
                    hasFrequencies = true;
                }
            }

            if (hasFrequencies) {
                // Period is derived from the start time so the stats row matches the season of the
                // checklist.
                period = EBirdUtils.getFrequencyPeriod(submissionSession.getSubmission().startTime);
                FrequencyListStats stats = SQLite.select().from(FrequencyListStats.class)
                        .where(FrequencyListStats$Table.freqCacheKey.eq(freqCacheKey))
                        .and(FrequencyListStats$Table.period.eq(period)).querySingle();

                // Missing stats, or precision "filter", use the filtered fetch. Otherwise the
                // frequency fetch runs and afterwards hands the stats' checklist count and
                // precision to the fragment.
                if (stats == null || stats.precision.equals("filter")) {
                    checklistFilteredTask(preferScientificName, locale);
                } else {
                    ProgressDialog progressDialog =
                            DialogUtils.showIndeterminateProgressDialog(this, null,
                                    getString(R.string.initializing_checklist));

                    new FrequenciesChecklistDBFetchTask(submissionSession, preferScientificName, locale,
                            new BackgroundTaskPostExecuteListener() {
                        @Override
                        public void onPostExecute() {
                            mainFragment.setFreqStats(true, stats.numCompleteChecklists, stats.precision);
                            mainFragment.checklistsLoaded();
                            progressDialog.dismiss();
                        }
                    }, freqCacheKey, Utils.isSubSpeciesShowing(this));
                }
            } else {
                checklistFilteredTask(preferScientificName, locale);
            }
        }

        // Protocol is read after the fetch is queued; loading continues in the background while
        // setup finishes.
        protocolId = submissionSession.getSubmission().protocolId;
        // Handle the boundary data
        bus = new ArrayList<>();
        // Builds one BoundaryUtilities per listed project that is a known boundary project or a
        // pentad grid project for the current user. mTracksReceiver tests track points against
        // their polygons.
        if (submission.projectsList != null && submission.projectsList.length() > 2) {
            String[] projectListArray = ProjectUtils.getArrayFromProjectsString(submission.projectsList);
            for (int i = 0; i < projectListArray.length; i++) {
                if (EBirdConstants.listOfBoundaries().contains(projectListArray[i])) {
                    BoundaryUtilities bu = new BoundaryUtilities(activity, projectListArray[i],
                            submission.getLocation().getLocation());
                    bus.add(bu);
                } else if (ProjectUtils.isPentadGridProject(projectListArray[i], User.getCurrentUser(activity)._ID)) {
                    BoundaryUtilities bu = new BoundaryUtilities(activity, projectListArray[i],
                            submission.getLocation().getLocation());
                    // Pentad grid projects need their polygon populated explicitly; boundary-list
                    // projects don't.
                    bu.populatePentadPolygon();
                    bus.add(bu);
                }
            }
        }

        // Shows the one-time select-location tooltip anchored on the location icon.
        handleBlueBubbles();
    }

    /**
     * Marks each {@link LocationTrack} in the list as invalid (-1) and saves
     * it in the database.
     *
     * @param tracks
     */
    private void setTracksToInvalid(List<LocationTrack> tracks) {
        for (LocationTrack lt : tracks) {
            lt.setValid(-1);
            lt.save();
        }

    }

    public void setStopButtonText() {
        // Only the non-tracking label is set here; onResume sets Stop or Review from the service
        // state.
        if (!isTrackEnabled()) {
            activeSubmitButton.setText(StringUtils.capitalize(activity.getString(R.string.review_button_all_caps).toLowerCase()));
        }
    }

    public void setMapAsHomeAsUpIndicator(boolean isServiceRunningAndHasPoints, boolean inReview) {
        // Priority: map icon when tracking has data, else close icon in review, else back arrow.
        if (isServiceRunningAndHasPoints) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_map_24);
        } else if (inReview) {
            actionBar.setHomeAsUpIndicator(R.drawable.lichen_ic_close);
        } else {
            actionBar.setHomeAsUpIndicator(R.drawable.lichen_ic_arrow_left);
        }
    }
    
    public void showTimeAndTrackDetails(boolean inReview) {
        // Active mode chooses the timer or the date labels from isTrackEnabled. Review mode always
        // shows date labels and the close icon, and lets the toolbar open the edit popup.
        if (!inReview) {
            showActionBarStuff();
            if (isTrackEnabled()) {
                timeAndDistanceLayoutContainer.setVisibility(View.VISIBLE);
                customDateSubTitle.setVisibility(View.GONE);
                customTimeSubTitle.setVisibility(View.GONE);
            } else {
                timeAndDistanceLayoutContainer.setVisibility(View.GONE);
                customDateSubTitle.setVisibility(View.VISIBLE);
                customTimeSubTitle.setVisibility(View.VISIBLE);
            }
        } else {
            showCollapsingBarStuff();
            timeAndDistanceLayoutContainer.setVisibility(View.GONE);
            customDateSubTitle.setVisibility(View.VISIBLE);
            customTimeSubTitle.setVisibility(View.VISIBLE);
            actionBar.setHomeAsUpIndicator(R.drawable.lichen_ic_close);

            // Both the toolbar and the collapsing toolbar open the same popup, so a tap anywhere
            // on the review header works.
            toolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createPopupMenu();
                }
            });
            collToolbar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    createPopupMenu();
                }
            });
        }

        this.setStopButtonText();
    }

    public void createPopupMenu() {
        // Anchored on the review-only debug area, so it is meant for review mode.
        PopupMenu popupMenu = new PopupMenu(this, submissionDebugArea);

        popupMenu.getMenuInflater().inflate(R.menu.menu_review_edit_popup, popupMenu.getMenu());

        MenuItem details = popupMenu.getMenu().findItem(R.id.review_edit_details);
        MenuItem editTracks = popupMenu.getMenu().findItem(R.id.review_edit_track);
        MenuItem addProjectId = popupMenu.getMenu().findItem(R.id.review_choose_project);

        // Details appear only for projects that collect submission metadata. The title reads edit
        // when metadata already exists for this submission, otherwise add.
        if (ProjectUtils.doesProjectCollectSubMetaDetails(submission)) {
            details.setVisible(true);
            if (SubMetaDataUtils.doesSubMetaDataExistForSubmission(submission._ID)) {
                details.setTitle(getString(R.string.edit_details));
            } else {
                details.setTitle(getString(R.string.add_details));
            }
        } else {
            details.setVisible(false);
        }

        Protocol protocol = Protocol.getProtocol(submission.protocolId);
        // Track editing counts as allowed when the protocol is unknown or its trimmed field list
        // includes distance.
        boolean isProtocolClean = protocol == null ||
                EBirdUtils.trimFrontAndBack(protocol.getFieldsAsList()).contains("distance");

        if (tracks.size() > 0 && isProtocolClean) {
            editTracks.setVisible(true);

        } else {
            editTracks.setVisible(false);
        }

        // Project chooser appears only if the current user has at least one project.
        if (ProjectUtils.getAllProjects(User.getCurrentUser(activity)._ID).size() > 0) {
            addProjectId.setVisible(true);
        } else {
            addProjectId.setVisible(false);
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.review_edit_location) {
                    Utils.logEvent("Match_Location_Review",
                            new Bundle());
                    // inChecklist true puts the fast-forward extra in the location-selection
                    // intent.
                    promptForLocationSelection(submissionSession.getSubmission(), true, false);
                } else if (itemId == R.id.review_edit_date) {
                    showDatePicker();
                } else if (itemId == R.id.review_edit_track) {
                    mainFragment.editMap();
                } else if (itemId == R.id.review_choose_project) {
                    ProjectsActiveDialogFragment chooser = new ProjectsActiveDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("projectList", submission.projectsList);
                    chooser.setArguments(args);
                    chooser.show(getSupportFragmentManager(), ProjectsActiveDialogFragment.TAG);
                } else if (itemId == R.id.review_edit_time) {
                    showTimePicker();
                } else if (itemId == R.id.review_edit_details) {
                    mainFragment.showMetaDataDetailsAsModal();
                } else if (itemId == R.id.review_edit_comments) {
                    mainFragment.openCommentsForEditingInReview();
                } else if (itemId == R.id.review_edit_species) {
                    mainFragment.popBackStack();
                }
                // Every click counts as handled, including ids not matched above.
                return true;
            }
        });

        popupMenu.setForceShowIcon(true);
        popupMenu.show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls, such as in handleMerlinDeepLink, see this new
        // intent and not the original launch.
        setIntent(intent);

        boolean openMap = intent.getBooleanExtra("ATLAS_VIEW_MAP", false);

        // A map request opens the track modal after a 600 ms delay on a Timer. Any other new
        // intent is treated as an external link.
        if (openMap) {
            Timer showMapModalTimer = new Timer();
            showMapModalTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    showMapModalTimer.cancel();
                    Log.d();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMapModal();
                        }
                    });
                }
            }, 600);
        } else {
            // Marks the external arrival so the next back press sends the task to the background
            // instead of leaving the checklist.
            fromExternal = true;
            handleMerlinDeepLink();
        }
    }

    private void handleMerlinDeepLink() {
        Intent intent = getIntent();
        // Nothing happens without a data Uri. A Uri without the code parameter passes null to the
        // fragment.
        Uri uri = intent.getData();
        if (uri != null) {
            // The code of the observation is in the code query parameter
            String obsCode = uri.getQueryParameter("code");

            mainFragment.openObsDialogFromIntent(obsCode);
        }
    }

    private void handleBlueBubbles() {
        // Shown once: the seen flag is written as soon as the tooltip is displayed, whether or not
        // it is read.
        if (!prefs.getBoolean("SELECT_LOCATION_BUBBLE_SEEN", false)) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Width is capped at the screen width minus 250 px.
            Tooltip.make(activity, new Tooltip.Builder(101)
                    .anchor(locationIcon, Tooltip.Gravity.BOTTOM)
                    .closePolicy(new Tooltip.ClosePolicy()
                            .insidePolicy(true, false)
                            .outsidePolicy(true, false), 10000)
                    .text(getString(R.string.bubble_select_location_text))
                    .maxWidth(metrics.widthPixels - 250)
                    .withStyleId(R.style.ToolTipLayoutCustomStyle)
                    .withArrow(true)
                    .withOverlay(true)
                    .build()
            ).show();

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("SELECT_LOCATION_BUBBLE_SEEN", true);
            editor.apply();
        }
    }

    private void testPermittedDate(Calendar calendar) {
        // Accepts a picked date-time only if it isn't after now; a future pick shows an alert and
        // changes nothing.
        Date now = new Date();

        Date futureDate = calendar.getTime();
        if (futureDate.after(now)) {
            // This _is_ the future!
            MaterialDialogUtils.materialAlert(activity, R.string.submission_warning_future_date_title,
                    R.string.no_future_date_time, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );
        } else {
            // Updates startDate, its Calendar copy, the submission's startTime, both header labels
            // and the review title together. The session itself is saved later by onPause unless
            // editing.
            startDate = calendar.getTime();
            startDateAsCal.setTime(startDate);
            submissionSession.getSubmission().startTime = startDate;

            customDateSubTitle.setText(EBirdUtils.submissionDateOnlyToReducedString(
                    EBirdUtils.getTimeZoneIndependentDateString(startDate,
                            submissionSession.getSubmission().timeZone)));

            customTimeSubTitle.setText(EBirdUtils.submissionTimeOnlyToReducedString(
                    EBirdUtils.getTimeZoneIndependentDateString(startDate,
                            submissionSession.getSubmission().timeZone)));

            setCollToolbarText();
        }
    }

    private void checklistFilteredTask(boolean preferScientificName, String locale) {
        // Filtered fetch with an indeterminate dialog that the completion callback dismisses after
        // the fragment is told the checklists loaded.
        ProgressDialog progressDialog =
                DialogUtils.showIndeterminateProgressDialog(this, null,
                        getString(R.string.initializing_checklist));

        new FilteredChecklistDBFetchTask(submissionSession, preferScientificName, locale,
                new BackgroundTaskPostExecuteListener() {
                    @Override
                    public void onPostExecute() {
                        mainFragment.checklistsLoaded();
                        progressDialog.dismiss();
                    }
                }, Utils.isSubSpeciesShowing(this));
    }

    // endregion

    // region Custom Action Bar Things

    /**
     * Renders a view into a bitmap.
     *
     * @param view A {@link View} to use to create the bitmap.
     * @return A bitmap image representation of a given view object.
     */
    public static Bitmap convertViewToBitmap(View view) {
        // UNSPECIFIED specs let the view take its natural size, which then sets its layout bounds
        // before drawing.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        // Returns the view's drawing cache bitmap, not a separate copy.
        return view.getDrawingCache();
    }

    /**
     * @param title The title of the action bar. Specifically to be used for the
     *              showing the user which location they are entering data into.
     * @return A View to be set as the custom view for the action bar.
     */
    public View getCustomActionBar(String title) {

        // Inflated without a parent because ActionBar.setCustomView attaches it.
        View view = getLayoutInflater().inflate(R.layout.actionbar_title_active, null);

        // Every call reassigns these header fields to fresh views. A rebuild through
        // resetStartTime therefore swaps the views that the receivers and pickers write to.
        customDateSubTitle = view.findViewById(R.id.actionbarDateSubTitle);
        customTimeSubTitle = view.findViewById(R.id.actionbarTimeSubTitle);
        timeAndDistanceLayoutContainer = view.findViewById(R.id.time_and_distance_layout_container);
        elapsedTimer = view.findViewById(R.id.actionbarElapsedTimer);
        trackDistance = view.findViewById(R.id.actionbarTrackDistance);
        locationText = view.findViewById(R.id.actionbarLocationName);
        AutofitHelper.create(locationText);
        locationIcon = view.findViewById(R.id.actionBarLocationIcon);

        timeAndDistanceLayoutContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMapModal();
            }
        });

        locationText.setText(title);

        Submission sub = submissionSession.getSubmission();
        // A null locationID counts as unselected and keeps the default text colour.
        if (sub.getLocation().locationID != null) {
            // For ids starting with "RS": with any project list the label becomes a bold
            // choose-location prompt. Without one it keeps the title in warning colour with the
            // orange-plus marker.
            if (sub.getLocation().locationID.startsWith("RS")) {
                if (sub.projectsList != null && sub.projectsList.length() > 0) {
                    // Project Location
                    locationText.setText(activity.getResources().getString(R.string.choose_location));
                    locationText.setTextColor(activity.getResources().getColor(R.color.base_color_text_default));
                    locationText.setTypeface(Typeface.DEFAULT_BOLD);
                    locationIcon.setImageResource(R.drawable.lichen_ic_location);
                } else {
                    // Asterisk Location
                    locationText.setText(title);
                    locationText.setTextColor(activity.getResources().getColor(R.color.base_color_text_warning));
                    locationIcon.setImageResource(R.drawable.ic_marker_unselected_orange_plus_24);
                    locationText.setTypeface(Typeface.DEFAULT);
                }
            } else {
                // All Normal Locations
                locationText.setTextColor(activity.getResources().getColor(R.color.base_color_text_default));
            }
        } else {
            // Unselected Location
            locationText.setTextColor(activity.getResources().getColor(R.color.base_color_text_default));
        }


        // Both labels format the start time in the submission's own time zone, not the device's.
        customDateSubTitle.setText(EBirdUtils.submissionDateOnlyToReducedString(
                EBirdUtils.getTimeZoneIndependentDateString(sub.startTime, sub.timeZone)));
        customTimeSubTitle.setText(EBirdUtils.submissionTimeOnlyToReducedString(
                EBirdUtils.getTimeZoneIndependentDateString(sub.startTime, sub.timeZone)));

        setCollToolbarText();

        // Tracking hides the date labels in favour of timer and distance and sets the map icon.
        // Otherwise the back arrow shows.
        if (trackEnabled) {
            timeAndDistanceLayoutContainer.setVisibility(View.VISIBLE);
            trackDistance.setText(getUniqueDistanceString(tracks));
            actionBar.setHomeAsUpIndicator(R.drawable.ic_map_24);
            customDateSubTitle.setVisibility(View.GONE);
            customTimeSubTitle.setVisibility(View.GONE);
        } else {
            timeAndDistanceLayoutContainer.setVisibility(View.GONE);
            actionBar.setHomeAsUpIndicator(R.drawable.lichen_ic_arrow_left);
            customDateSubTitle.setVisibility(View.VISIBLE);
            customTimeSubTitle.setVisibility(View.VISIBLE);
        }


        // Header taps open location selection with inChecklist false, unlike the review popup,
        // which passes true.
        locationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.logEvent("Match_Location_Checklist",
                        new Bundle());
                promptForLocationSelection(submissionSession.getSubmission(), false, false);
            }
        });

        locationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.logEvent("Match_Location_Checklist",
                        new Bundle());
                promptForLocationSelection(submissionSession.getSubmission(), false, false);
            }
        });

        customDateSubTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });

        customTimeSubTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });

        return view;
    }

    public void setCollToolbarText() {
        // Reads the submission field rather than the session, so the field must be set before this
        // runs. The title shows the date bold in dark text and the time in grey.
        String date = EBirdUtils.checklistsViewDateToString(EBirdUtils.getTimeZoneIndependentDateString(submission.startTime, submission.timeZone));
        String time = EBirdUtils.submissionDateToTimeString(EBirdUtils.getTimeZoneIndependentDateString(submission.startTime, submission.timeZone));
        collToolbar.setTitle(Html.fromHtml("<font color=\"#131B1B\"><b>" + date + "</b></font>" + " <font color=\"#879292\">" + time + "</font> "));
    }

    public void showDatePicker() {
        // The picker opens on the current start date.
        MaterialDatePicker<Long> datepicker = MaterialDatePicker.Builder.datePicker()
                .setTitleText(R.string.select_date)
                .setSelection(startDateAsCal.getTimeInMillis())
                .build();

        datepicker.show(getSupportFragmentManager(), null);
        datepicker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Long>() {
            @Override
            public void onPositiveButtonClick(Long selection) {
                // The picker returns UTC midnight of the chosen day, so its day is read in UTC.
                // For example, 15 March gives 15 Mar 00:00 UTC. On a UTC-5 device that is 14 Mar
                // 19:00 local, and reading local fields would give the 14th.
                Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                Date dateToConvert = new Date(selection);
                utc.setTime(dateToConvert);

                Calendar cal = Calendar.getInstance();
                // Starts from startDate so the hour and minute are kept and only the year, month
                // and day change.
                cal.setTime(startDate);

                cal.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));


                testPermittedDate(cal);
            }
        });
    }

    public void showTimePicker() {

        // 24-hour clock dial seeded with the current start hour and minute.
        MaterialTimePicker timeDatepicker = new MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_24H)
                .setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
                .setHour(startDateAsCal.get(Calendar.HOUR_OF_DAY))
                .setMinute(startDateAsCal.get(Calendar.MINUTE))
                .setTitleText(R.string.select_time)
                .build();

        timeDatepicker.show(getSupportFragmentManager(), null);
        timeDatepicker.addOnPositiveButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Keeps the date of startDate, replaces hour and minute, and zeroes seconds and
                // milliseconds to match the seconds-free start times.
                Calendar cal = Calendar.getInstance();

                cal.setTime(startDate);

                cal.set(Calendar.HOUR_OF_DAY, timeDatepicker.getHour());
                cal.set(Calendar.MINUTE, timeDatepicker.getMinute());
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);

                testPermittedDate(cal);
            }
        });
    }


    private void showMyDialog() {
        // Posts the poor-network alert to the UI thread, so it can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MaterialDialogUtils.materialAlert(activity, R.string.poor_network);
            }
        });
    }
    //endregion

    // region Clearing, Draining, and Closing Things

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTracksReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mElapsedTimerReceiver);

        Utilities.hideKeyboard(this);

        // In edit mode the session isn't saved on pause.
        if (!editMode) {
            submissionSession.save();
        }
    }

    @Override
    public void onBackPressed() {
        // Order matters: an external arrival wins over edit mode. It only sends the task back
        // once, then clears the flag.
        if (fromExternal) {
            fromExternal = false;
            moveTaskToBack(true);
        } else if (editMode) {
            mainFragment.showEditingExitDialog(false);
        } else {
            super.onBackPressed();
            // After a normal back, the active header is restored, for example when leaving review.
            showTimeAndTrackDetails(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the static id before the session is released.
        SubmissionActivity.activeSubmissionId = 0;
        stopAllReceivers();
        fromExternal = false;
        // The session is cleared and dropped here, so callbacks that reach it after this point
        // find null.
        submissionSession.clear();
        submissionSession = null;
        System.gc();

        if (mainFragment != null) {
            // The fragment refreshes its checked-count label as the activity goes away.
            mainFragment.updateCheckedCountLabel();
        }

        // Removes hint and track-deletion entries from this activity's preferences.
        SubmissionUtils.cleanOutHintAndDeleteTrackPrefs(prefs);

        super.onDestroy();
    }

    public void stopAllReceivers() {

        // Unregisters both local receivers and the sound-ID receiver; an IllegalArgumentException
        // is only logged.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mTracksReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mElapsedTimerReceiver);
            stopSoundIdReceiver();
        } catch (IllegalArgumentException e) {
            Log.d(e.getMessage());
        }
    }

    // endregion

    // region Track Results Propagation

    /**
     * A {@link BroadcastReceiver} that receives updates on the track distance
     * 'running total' to update the UI Distance indicator TextView.
     */
    private BroadcastReceiver mTracksReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the running unique distance from the tracks_update broadcast, 0.0 if the extra
            // is absent.
            double uDistance = intent.getDoubleExtra("unique_distance", 0.0);

            if (trackEnabled) {
                // The label is the formatted distance plus the first two characters of the
                // preferred unit name. The result is also cached for header mode switches.
                trackDistance.setText(String.format("%s %s", Utils.distanceStringInPreferredUnit(uDistance, context),
                        Utils.getPreferredDistanceUnit(SubmissionActivity.this.context).substring(0, 2)));
                trackDistanceText = String.valueOf(trackDistance.getText());
            }

            SharedPreferences.Editor editor = prefs.edit();

            // Records the id of this submission on every update.
            editor.putLong("SUBMISSION_ID", submissionSession.getSubmission()._ID);

            editor.apply();

            // For each project boundary, loads this submission's track points and takes the last
            // element of that list as the current position.
            for (BoundaryUtilities bu : bus) {
                if (bu != null){
                    try {
                        PolygonOptions po = bu.getCurrentPolygon();
                        List<LocationTrack> locationTracks = SQLite.select()
                                .from(LocationTrack.class)
                                .where(LocationTrack$Table.submissionID.eq(submissionID))
                                .queryList();
                        int lastTrackPointIndex = locationTracks.size() - 1;
                        double lat = locationTracks.get(lastTrackPointIndex).getLat();
                        double lng = locationTracks.get(lastTrackPointIndex).getLon();
                        LatLng currentLatLang = new LatLng(lat, lng);
                        // Inside the polygon and within 100 m of its edge gives warning 1. Inside
                        // and away from the edge gives 0. Outside gives 2.
                        if (PolyUtil.containsLocation(currentLatLang, po.getPoints(), true)) {
                            if (PolyUtil.isLocationOnEdge(currentLatLang, po.getPoints(), true, 100)) {
                                mainFragment.toggleGridWarning(1);
                            } else {
                                mainFragment.toggleGridWarning(0);
                            }
                        } else {
                            mainFragment.toggleGridWarning(2);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    };

    /**
     * A simple BroadcastReceiver to receive the updates from the elapsed timer
     * on the actionbar.
     */
    private BroadcastReceiver mElapsedTimerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // long_time is in milliseconds; 0 when absent.
            long currentTime = intent.getLongExtra("long_time", 0);
            elapsedTimeAsLong = currentTime;

            if (trackEnabled) {
                // Milliseconds to whole seconds: 125000 becomes 125, which the duration formatter
                // renders.
                int secondsLong = (int) (currentTime / 1000);
                elapsedTimer.setText(Utils.getDurationString(secondsLong, false));
            }

            SharedPreferences.Editor editor = prefs.edit();

            // Persists the elapsed time on every tick, even when tracking is off.
            editor.putLong("ELAPSED_TIME_AS_LONG", elapsedTimeAsLong);

            editor.apply();
        }
    };

    // endregion

    // region Resumption

    /**
     * Registers the track receivers while tracking is running and refreshes
     * the action bar and bottom bar state.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Marks this submission as the one on screen each time the activity resumes.
        activeSubmissionId = submissionID;

        // Track points are reloaded so distance and icon reflect points recorded while paused.
        populateTracks();

        // Receivers are registered only while TrackService runs and tracking is on. The button
        // then reads Stop, otherwise Review.
        if (Utils.isServiceRunning(this, TrackService.class) && isTrackEnabled()) {
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    mTracksReceiver, new IntentFilter(
                            "tracks_update")
            );

            LocalBroadcastManager.getInstance(this).registerReceiver(
                    mElapsedTimerReceiver, new IntentFilter(
                            "timer_update")
            );

            trackDistance.setText(getUniqueDistanceString(tracks));
            activeSubmitButton.setText(StringUtils.capitalize(activity.getString(R.string.stop).toLowerCase()));

        } else {
            activeSubmitButton.setText(StringUtils.capitalize(activity.getString(R.string.review_button_all_caps).toLowerCase()));
        }

        // inReview true here: with no tracking data the close icon shows instead of the back
        // arrow.
        setMapAsHomeAsUpIndicator((Utils.isServiceRunning(this, TrackService.class) && (tracks.size() > 0 || trackEnabled)), true);

        // Retries sound-ID registration when none was made, for example if the submission row was
        // missing during onCreate.
        if (soundIdReceiver == null) {
            startSoundIdReceiver();
        }

        setLocationIcon();

        // Offers the shared-audio sheet when a shared audio URI was stored.
        showAudioShareBottomSheetIfNeeded();
    }

    private void showAudioShareBottomSheetIfNeeded() {
        String uri = Utilities.getPrefs(this).getString("edu.nornedor.birds.ebird.shared_audio_uri", null);
        // Shown only when a shared audio URI is stored and neither the audio-share nor the
        // species-selection sheet is already showing, so sheets don't stack.
        if (uri != null
        // but only if there are no other sheets showing
            && getSupportFragmentManager().findFragmentByTag("AudioShareBottomSheet") == null
            && getSupportFragmentManager().findFragmentByTag("SpeciesSelectionBottomSheet") == null) {
            AudioShareBottomSheet bottomSheet = AudioShareBottomSheet.newInstance();
            bottomSheet.show(getSupportFragmentManager(), "AudioShareBottomSheet");
        }
    }

    public void populateTracks() {
        // All points for this submission, oldest first; an empty list means nothing has been
        // recorded.
        tracks = SQLite.select()
                .from(LocationTrack.class)
                .where(LocationTrack$Table.submissionID.eq(submissionID))
                .orderBy(LocationTrack$Table.time, true)
                .queryList();
    }

    public void submissionSuccessful() {

        Intent intent;
        // origin 0 returns to the existing HomeActivity. Any other origin opens the checklists
        // screen, then this activity finishes.
        if (origin == 0) {
            intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        } else {
            intent = new Intent(this, MyChecklistsTabbedActivity.class);
        }
        stopSoundIdReceiver();
        startActivity(intent);
        finish();

    }

    public void promptForLocationSelection(final Submission submission, final boolean inChecklist, boolean showConfirmation) {
        // With showConfirmation, an explanatory dialog must be accepted before location selection
        // opens.
        if (showConfirmation) {
            new AlertDialog.Builder(this, R.style.AlertDialog_Rounded)
                    .setTitle(R.string.dialog_offline_checklist_requires_location_title)
                    .setMessage(R.string.dialog_offline_checklist_requires_location_message)
                    .setPositiveButton(R.string.dialog_offline_checklist_requires_location_button,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    gotoSelectLocation(submission, inChecklist);
                                }
                            }).create().show();
        } else {
            gotoSelectLocation(submission, inChecklist);
        }
    }

    private void gotoSelectLocation(Submission submission, boolean inChecklist) {
        // Hands the session state to the location picker and finishes. The picker is expected to
        // start the next screen, since this activity's onDestroy clears the session.
        Intent i = new Intent(getApplicationContext(),
                TabbedSelectLocationActivity.class);
        i.putExtra("edu.nornedor.birds.ebird.intent.extra.offline.submission.id",
                submission._ID);
        i.putExtra("edu.nornedor.birds.ebird.bundle.location",
                submission.getLocation().getLocation());
        i.putExtra("edu.nornedor.birds.ebird.intent.offline.submission.fast.forward", inChecklist);
        i.putExtra("ELAPSED_MILLIES", elapsedTimeAsLong);
        i.putExtra("TRACK_ENABLED", trackEnabled);

        // IN_REVIEW is always sent as false from here, even when called from the review popup.
        i.putExtra("IN_REVIEW", false);
        i.putExtra("TOGGLED_CHECKLIST", mainFragment.toggledChecklist);
        i.putExtra("EDIT_MODE", editMode);
        startActivity(i);
        finish();
    }

    public void promptForLocationSelectionAfterCreatePersLocError(final Submission submission) {
        // Only informs the user; the OK button just dismisses, despite the method name.
        new AlertDialog.Builder(this, R.style.AlertDialog_Rounded)
                .setTitle(R.string.create_pers_locs_error_title)
                .setMessage(R.string.create_pers_locs_error_message)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    // endregion

    //region Getters and Setters
    public SubmissionFragment getMainFragment() {
        return mainFragment;
    }

    public SubmissionSession getSubmissionSession() {
        return submissionSession;
    }

    public void setSubmissionSession(SubmissionSession submissionSession) {
        // Replaces the session and cached submission, then rebuilds the header so it shows the new
        // submission's values.
        this.submissionSession = submissionSession;
        submission = submissionSession.getSubmission();

        resetStartTime();
    }

    public void resetStartTime() {
        // Rebuilds the whole custom view, which reassigns every header field and their listeners.
        actionBar.setCustomView(getCustomActionBar(locationName));
        setCollToolbarText();
    }

    private void setLocationIcon() {
        // Icon priority: ids starting with "RS" first, then hotspot, then project location, then a
        // plain marker. The last three use green when recommended > 0.
        BirdingLocation bl = submissionSession.getLocation();
        boolean isRecommended = submissionSession.getSubmission().recommended > 0;
        if (bl.locationID != null && bl.locationID.startsWith("RS")) {
            if (submission.projectsList != null && submission.projectsList.length() > 0) {
                locationIcon.setImageResource(R.drawable.lichen_ic_location);
            } else {
                locationIcon.setImageResource(R.drawable.ic_marker_unselected_orange_plus_24);
            }
        } else if (bl.hotspot) {
            locationIcon.setImageResource(isRecommended ? R.drawable.ic_marker_recom_hotspot_green_24 : R.drawable.ic_marker_hotspot_flame_blue_24);
        } else if (bl.projectLoc) {
            locationIcon.setImageResource(isRecommended ? R.drawable.ic_marker_project_green_24 : R.drawable.ic_marker_project_blue_24);
        } else {
            locationIcon.setImageResource(isRecommended ? R.drawable.ic_marker_empty_green_16 : R.drawable.ic_marker_empty_blue_16);
        }
    }

    /**
     * Launches a {@link TrackViewModalDialogFragment} to display the current
     * submission track on a map.
     */
    public void showMapModal() {

        // Queries the points fresh from the database instead of using the tracks field; an empty
        // result shows a toast instead of the map.
        List<LocationTrack> locationTracks = SQLite.select()
                .from(LocationTrack.class)
                .where(LocationTrack$Table.submissionID.eq(submissionID))
                .queryList();

        if (locationTracks.size() > 0) {
            TrackViewModalDialogFragment mapModal = new TrackViewModalDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putLong("SUB_ID", submissionID);
            bundle.putLong("ELAPSED_MILLIES", elapsedTimeAsLong);
            bundle.putBoolean("TRACK_ENABLED", trackEnabled);
            bundle.putBoolean("IN_REVIEW", false);
            mapModal.setArguments(bundle);
            mapModal.show(this.getSupportFragmentManager(), TrackViewModalDialogFragment.TAG);
        } else {
            Toast.makeText(context, R.string.no_tracks_recorded_yet, Toast.LENGTH_LONG).show();
        }
    }

    public boolean isTrackEnabled() {
        return trackEnabled;
    }

    public void setTrackEnabled(boolean trackEnabled) {
        this.trackEnabled = trackEnabled;
    }

    public static void setTrackBoolean(boolean trackEnabled) {
        trackBoolean = trackEnabled;
    }

    public void setTimeInMinutesFromElapsedTimerString() {
        // Duration is the larger of the timer's elapsed time and the wall-clock time since start.
        // Whole minutes are taken, at least 1.
        long result = this.elapsedTimeAsLong;
        try {
            Submission sub = submissionSession.getSubmission();

            if (sub != null && sub.startTime != null) {
                // Negative gaps, from a start time in the future, count as 0.
                long difference = Math.max(0, System.currentTimeMillis() - sub.startTime.getTime());
                result = Math.max(result, difference);
            }
        } catch (Exception ignore) {
        }

        // Worked example: timer 90000 ms and start 180000 ms ago give 180000, which is 3 minutes.
        // A 30-second checklist gives 0, stored as 1.
        int timeInMinutes = (int) result / 1000 / 60;

        if (timeInMinutes > 0) {
            submissionSession.getSubmission().duration = timeInMinutes;
        } else {
            submissionSession.getSubmission().duration = 1;
        }
    }

    /**
     * For request code 1, applies a returned track-enabled flag and resets the
     * submission's distance and duration.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled. A null data intent throws inside the try and is ignored.
        if (requestCode == 1) {
            try {
                if (data.hasExtra("TRACK_ENABLED")) {
                    // A returned tracking flag resets distance and duration to 0 and redraws the
                    // active header for the new mode.
                    trackEnabled = data.getBooleanExtra("TRACK_ENABLED", false);
                    submissionSession.getSubmission().distance = 0;
                    submissionSession.getSubmission().duration = 0;
                    showTimeAndTrackDetails(false);
                }
            } catch (NullPointerException ignored) {
            }
        }
    }

    public int getFreqCacheKey() {
        return freqCacheKey;
    }

    public Location getOriginalLocation() {
        // An empty provider name. If the submission can't be read, the exception is printed and
        // the coordinates stay unset.
        Location origLoc = new Location("");
        try {
            origLoc.setLatitude(submissionSession.getSubmission().originalLat);
            origLoc.setLongitude(submissionSession.getSubmission().originalLng);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return origLoc;
    }

    public void toggleGridWarning(int value) {
        // Safe to call before the fragment exists; the call is then dropped.
        if (mainFragment != null) {
            mainFragment.toggleGridWarning(value);
        }
    }


    /**=================
     * Boundary/Projects input Code
     ================== */

    private ArrayList<BoundaryUtilities> bus;
    /**
     * Starts a protocol update and records the current time at once, whether or not the update
     * later succeeds.
     */
    public void updateProtocols(String who) {
        Log.d("Updating protocols after checklist selection using " + who);
        ProtocolsUpdateOperation updateOp = new ProtocolsUpdateOperation();
        updateOp.setListener(protocolUpdateOperationListener);
        updateOp.execute();

        SharedPreferences.Editor e = prefs.edit();
        e.putString("edu.nornedor.birds.protocols_update_date_string",
                updateDateFormat.format(new Date()));
        e.apply();
    }


    public void toggleMapInReview(boolean isReview) {
        showTimeAndTrackDetails(isReview);
        mainFragment.toggleMapInReview();
    }


    /**
     * Stored timestamp format, e.g. 2024-01-31 09:05, with a US locale so digits don't vary by
     * device language.
     */
    private SimpleDateFormat updateDateFormat
            = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    private ProtocolsUpdateOperation.ProtocolsUpdateOperationListener protocolUpdateOperationListener
            = new ProtocolsUpdateOperation.ProtocolsUpdateOperationListener() {

        @Override
        public void operationDidFinishSuccessfully(
                ProtocolsUpdateOperation operation) {
            Log.d("Updated the protocols successfully");
        }

        @Override
        public void operationDidFinishWithErrors(
                ProtocolsUpdateOperation operation, List<Exception> errors) {
            // Logs only the first of any reported errors.
            if (errors.size() > 0) {
                Exception e = errors.get(0);
                Log.d("error: " + e.toString());
                Log.e("operationDidFinishWithErrors", e);
            }
        }

    };

    public void deleteEffortFields(boolean tracks, boolean distance) {
        // The fragment clears the effort fields. The flag records that the track was deleted
        // during this session.
        mainFragment.deleteEffortFields(tracks, distance);
        this.trackDeleted = true;
    }

    public void handleScrollSpeciesBlueBubble() {
        // Uses the shared store from Utilities.getPrefs, not this activity's private one, and
        // shows this tooltip once.
        SharedPreferences prefs = Utilities.getPrefs(this.activity);
        if (!prefs.getBoolean("REVIEW_SCROLL_SPECIES_BUBBLE", false)) {
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            Tooltip.make(activity, new Tooltip.Builder(109)
                    .anchor(divider, Tooltip.Gravity.TOP)
                    .closePolicy(new Tooltip.ClosePolicy()
                            .insidePolicy(true, false)
                            .outsidePolicy(true, false), 10000)
                    .text(getString(R.string.continue_scrolling_to_review_species_list))
                    .maxWidth(metrics.widthPixels - 100)
                    .withStyleId(R.style.ToolTipLayout16RadStyle)
                    .typeface(Typeface.DEFAULT_BOLD)
                    .withArrow(false)
                    .withOverlay(true)
                    .build()
            ).show();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("REVIEW_SCROLL_SPECIES_BUBBLE", true);
            editor.apply();

        }
    }

    public void setInChecklistProjectsAndProtocols(String projectsList, String protocolId) {
        // An empty protocol id keeps the submission's current protocol; a null one is stored as
        // null.
        if (protocolId != null && protocolId.length() == 0 && submissionSession.getSubmission().protocolId != null) {
            protocolId = submissionSession.getSubmission().protocolId;
        }

            // When the project list changes, a new location is auto-selected at the same
            // coordinates. It copies the old checklist and frequency key, is saved, and is swapped
            // into the submission, the session and the header.
            if (submission.projectsList != null && !submission.projectsList.equals(projectsList)) {
                BirdingLocation newLoc = LocationUtils.getAutoSelectedLocation(this, submission.getLocation().getLocation());
                newLoc.setChecklist(submission.getLocation().getChecklist());
                newLoc.freqCacheKey = submission.getLocation().freqCacheKey;
                newLoc.save();
                submission.setLocation(newLoc);
                this.locationName = newLoc.name;
                submissionSession.setLocation(newLoc);
                setLocationIcon();
                // A new list longer than two characters shows the bold choose-location prompt.
                // Otherwise the new location name shows in warning colour with the orange-plus
                // marker.
                if (projectsList != null && projectsList.length() > 2) {
                    locationText.setText(activity.getResources().getString(R.string.choose_location));
                    locationText.setTextColor(activity.getResources().getColor(R.color.base_color_text_default));
                    locationText.setTypeface(Typeface.DEFAULT_BOLD);
                    locationIcon.setImageResource(R.drawable.lichen_ic_location);
                } else {
                    locationText.setText(newLoc.name);
                    locationText.setTextColor(activity.getResources().getColor(R.color.base_color_text_warning));
                    locationIcon.setImageResource(R.drawable.ic_marker_unselected_orange_plus_24);
                    locationText.setTypeface(Typeface.DEFAULT);
                }
            }


        this.protocolId = protocolId;

        // The new projects and protocol are saved on the submission, then the fragment refreshes
        // its project names.
        submission.projectsList = projectsList;
        submission.protocolId = protocolId;
        submission.save();
        mainFragment.handleProjectNamesInChecklistBar();
    }



    public SubmissionChecklistFragment getSubmissionChecklistFragment() {
        // Delegates to mainFragment, so it needs the fragment created in doRestOfOnCreateMethod.
        return mainFragment.getSubmissionChecklistFragment();
    }

    public SubmissionReviewFragment getSubmissionReviewFragment() {
        return mainFragment.getActualSubmissionReviewFragment();
    }
    //endregion

    // region Distance Utils

    public String getUniqueDistanceString(List<LocationTrack> locationTracks) {
        // The unique distance is divided by 1000, converted with kmToMiles and formatted in the
        // preferred unit. The first two characters of the unit name follow, as in mTracksReceiver.
        double uDistance = getUniqueDistance(locationTracks);

        return String.format("%s %s", Utils.distanceStringInPreferredUnit(Utilities.kmToMiles(uDistance / 1000), activity),
                Utils.getPreferredDistanceUnit(activity).substring(0, 2));
    }

    public double getUniqueDistance(List<LocationTrack> locationTracks) {
        // Points keep the list's order, so callers pass time-ordered tracks; TrackDistanceUtils
        // computes the unique distance from them.
        ArrayList<LatLng> points = new ArrayList<>();

        for (LocationTrack track : locationTracks) {
            points.add(new LatLng(track.getLat(), track.getLon()));
        }

        return TrackDistanceUtils.getUniqueDistance(new ArrayList<>(points));
    }

    //endregion
}
