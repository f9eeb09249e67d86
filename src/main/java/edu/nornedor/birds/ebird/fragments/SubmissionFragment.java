/*
 * Runs the species-entry screen of a checklist inside a host SubmissionActivity. It builds a
 * ViewPager whose likely-species page lists the taxa. Each taxon action is applied to the
 * activity's shared SubmissionSession first, and then that page is refreshed. Moving on to review
 * goes through an optional count-of-one confirmation and a stop-tracking prompt to
 * presentEffortForm, which ends tracking and stacks a SubmissionReviewFragment on the same
 * container. Every activity call casts to SubmissionActivity, so the fragment works only when
 * hosted there, and editMode and toggledChecklist are copied from that activity when the view is
 * created. Metadata details and comments open in bottom sheets whose views are kept in fields that
 * updateMetaDataCommentField then fills.
 */
package edu.nornedor.birds.ebird.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.HomeActivity;
import edu.nornedor.birds.ebird.activities.MyChecklistsTabbedActivity;
import edu.nornedor.birds.ebird.activities.SubmissionActivity;
import edu.nornedor.birds.ebird.activities.audioshare.helpers.SharedAudioListManager;
import edu.nornedor.birds.ebird.adapters.SubMetaDataRecyclerAdapter;
import edu.nornedor.birds.ebird.adapters.SubmissionPagerAdapter;
import edu.nornedor.birds.ebird.services.TrackService;
import edu.nornedor.birds.ebird.util.LocationUtils;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.ProjectUtils;
import edu.nornedor.birds.ebird.util.SimpleDividerItemDecoration;
import edu.nornedor.birds.ebird.util.SubmissionUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.models.LocationTrack;
import edu.nornedor.birds.ebirdcore.models.Observation;
import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;
import edu.nornedor.birds.ebirdcore.models.Protocol;
import edu.nornedor.birds.ebirdcore.models.Protocol$Table;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.SubmissionSession;
import edu.nornedor.birds.ebirdcore.util.SubMetaDataUtils;
import edu.nornedor.birds.ebirdcore.validation.ObservationValidator;

import java.util.Date;
import java.util.List;

/**
 * A fragment for interacting with a checklist submission.
 */

public class SubmissionFragment extends Fragment {
    // used to identify this fragment with the FragmentManager
    public static final String TAG = "SubmissionFragment";

    /**
     * Host activity captured in onCreateView; the many casts to SubmissionActivity below assume
     * the fragment is attached to that activity type.
     */
    private FragmentActivity activity;
    private SubmissionSession submissionSession;
    /**
     * Submission taken from the session in onCreateView; comment edits, the sound ID flag and the
     * project name bar all read or write this object.
     */
    private Submission theSub;

    /**
     * Set from outside through setExistingSubmissionBoolean and read only in checklistsLoaded,
     * where it decides whether the loaded observations are validated.
     */
    private boolean existingSubmission;
    private SubmissionReviewFragment submissionReviewFragment;

    /**
     * Copied from the activity in onCreateView and read by setToggleChecklist to decide whether
     * the likely list opens in checked-only mode.
     */
    public boolean toggledChecklist = false;
    /**
     * inReview becomes true when the review fragment is pushed and is cleared by onResume and
     * navigateAway; navigateAway uses it to choose between popping back and leaving.
     * likelyListHidden is read only when the pager adapter is built, so it must be set before
     * onCreateView.
     */
    private boolean inReview, likelyListHidden, observationDialogShown;
    private boolean showAll = false; // used for comments in metadata

    /**
     * Stays null until setFreqStats runs; showUI and getNumCompleteChecklists both treat null as
     * no checklists.
     */
    private Double numCompleteChecklists;
    public SubmissionPagerAdapter pagerAdapter;
    private List<Protocol> protocols;

    private ViewPager viewPager;
    private ActionBar actionBar;
    private TextView frequencyStats;
    private TextView detailsCommentShowAll;
    private TextView detailsCommentfield;
    private TextView projectNames;
    private TextView gridWarning;
    private RelativeLayout frequencyStatsLayout;
    private RelativeLayout projectNamesContainer;
    private View bottomFiller;
    /**
     * Both texts are cached so the show-more link can switch between them without rereading the
     * submission.
     */
    private String fullComment;
    private String summaryComment;
    /**
     * Ten percent of the screen height, rounded; for a 2000 px tall screen the collapsed comment
     * box is 200 px.
     */
    private int reducedCommentHeight;
    private boolean editMode = false;

    private SharedPreferences prefs;
    /**
     * Rebuilt each time the stop-tracking sheet is shown, so the click handlers always dismiss the
     * current sheet.
     */
    private BottomSheetDialog mBottomSheetDialog = null;
    private DisplayMetrics dm;
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        activity = getActivity();
        // System display metrics give the whole screen size in pixels; they are used for the
        // collapsed comment height and for the bottom sheet peek heights.
        dm = Resources.getSystem().getDisplayMetrics();
        reducedCommentHeight = Math.round(dm.heightPixels * 0.1f);

        prefs = activity.getPreferences(activity.MODE_PRIVATE);
        setHasOptionsMenu(true);

        // retain the submission.
        inReview = false;
        // The fragment keeps no copy of the session of its own, so every taxon change made here
        // acts on the activity's session.
        submissionSession = ((SubmissionActivity) activity).getSubmissionSession();
        theSub = submissionSession.getSubmission();

        actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        // inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_submission, container, false);
        projectNamesContainer = (RelativeLayout) rootView.findViewById(R.id.projectNamesContainer);

        // take over edit mode and the checked-list toggle state from the activity
        editMode = ((SubmissionActivity) activity).editMode;
        toggledChecklist = ((SubmissionActivity) activity).toggledChecklist;

        frequencyStats = (TextView) rootView.findViewById(R.id.frequencyStats);
        frequencyStatsLayout = (RelativeLayout) rootView.findViewById(R.id.freqStatsLayout);

        projectNames = (TextView) rootView.findViewById(R.id.projectNames);
        ProjectUtils.handleProjectNamesInChecklistBar(theSub, projectNames);

        // likelyListHidden is passed once here; changing it later through setLikelyListHidden has
        // no effect on this adapter.
        pagerAdapter = new SubmissionPagerAdapter(
                activity.getSupportFragmentManager(), activity, likelyListHidden);

        // attach the adapter to the pager
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        // The pager opens on the likely-species page rather than page zero.
        int likelyPageIndex = pagerAdapter.getLikelyPageIndex();
        viewPager.setCurrentItem(likelyPageIndex);

        // load the active protocols and request them from the portal if none are stored
        protocols = SQLite.select().from(Protocol.class).where(Protocol$Table.archived.eq(false)).queryList();
        // Only an empty list of non-archived protocols triggers the request to the activity, keyed
        // by the submission's portal ID.
        if(protocols.size() == 0) {
            ((SubmissionActivity) activity).updateProtocols(theSub.getPortal().getPortalID());
        }

        // The warning starts hidden; toggleGridWarning later sets its visibility, text and
        // colours.
        gridWarning = (TextView) rootView.findViewById(R.id.gridWarning);
        gridWarning.setVisibility(View.GONE);
        gridWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any one of the three conditions opens the map: the tracking service is running,
                // tracks are recorded, or tracking is enabled.
                if(Utils.isServiceRunning(activity, TrackService.class) ||
                        ((SubmissionActivity) activity).tracks.size() > 0 ||
                        ((SubmissionActivity) activity).isTrackEnabled()) {
                    Log.d();
                    ((SubmissionActivity) activity).showMapModal();
                }
            }
        });

        // toggleSoundIdDetected writes into two activity views, so a NullPointerException there is
        // logged and view creation still finishes.
        try {
            toggleSoundIdDetected();
        } catch(NullPointerException e) {
            Log.d("Merlin to eBird SoundID flag is null");
        }

        return rootView;
    }

    /**
     * Despite the parameter name, this shows or hides the project names container; the
     * bottomFiller field is not touched.
     */
    public void toggleBottomFiller(boolean showFiller) {
        if(showFiller)
            projectNamesContainer.setVisibility(View.VISIBLE);
        else
            projectNamesContainer.setVisibility(View.GONE);
    }

    public void setToggleChecklist() {
        // Only a true flag acts; the list is sorted first, then switched to checked-only mode, and
        // the flag is stored again through setCheckedToggleState.
        if(toggledChecklist) {
            // Sort list then switch to toggle mode
            pagerAdapter.getLikelyFragment().sortChecked();
            pagerAdapter.getLikelyFragment().setInCheckedSpeciesOnlyMode(true);
            setCheckedToggleState(true);
        }
    }

    public boolean isExistingSubmission() {
        return existingSubmission;
    }

    public void setExistingSubmissionBoolean(boolean value) {
        existingSubmission = value;
    }

    public void setLikelyListHidden(boolean value) {
        likelyListHidden = value;
    }

    public SubmissionSession getSubmissionSession() {
        return this.submissionSession;
    }

    public boolean isObservationDialogShown() {
        return observationDialogShown;
    }

    public void setObservationDialogShown(boolean observationDialogShown) {
        this.observationDialogShown = observationDialogShown;
    }

    /**
     * Nothing is written to the bundle; edit mode, toggle state and the session are read again
     * from the activity in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * submissionReviewFragment is assigned only in startSubmissionReviewFragment, so this call
     * needs the review fragment to have been created first.
     */
    public void showMetaDataDetailsAsModal() {
        submissionReviewFragment.showMetaDataDetailsListAsModal();
    }

    public void showMetaDataDetailsList() {
        // Both the Done text and the close icon only dismiss the sheet; answers are handled by the
        // metadata adapter.
        final BottomSheetDialog bottomSheetDetails = new BottomSheetDialog(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.checklist_details_bottom_sheet, null);

        TextView details = view.findViewById(R.id.detailsDone);
        details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDetails.dismiss();
            }
        });

        ImageView detailsCancel = view.findViewById(R.id.detailsClose);
        detailsCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDetails.dismiss();
            }
        });

        // These two fields must be assigned before updateMetaDataCommentField runs, since that
        // method writes to them directly.
        detailsCommentfield = (TextView) view.findViewById(R.id.commentsContent);
        detailsCommentShowAll = (TextView) view.findViewById(R.id.showAlllink);
        updateMetaDataCommentField();
        SubMetaDataRecyclerAdapter metaRecyclerAdapter = new SubMetaDataRecyclerAdapter(activity,
                SubMetaDataUtils.getRelevantQuestions(theSub), theSub, false);
        RecyclerView recList = (RecyclerView) view.findViewById(R.id.checklistDetailsRecyclerView);
        recList.setLayoutManager(new LinearLayoutManager(activity));
        recList.addItemDecoration(new SimpleDividerItemDecoration(activity));
        recList.setAdapter(metaRecyclerAdapter);


        bottomSheetDetails.setContentView(view);
        // The behaviour comes from the sheet's parent view; expanded, not hideable and with a
        // full-screen peek height, the sheet opens fully and cannot be swiped away.
        BottomSheetBehavior behavior = BottomSheetBehavior.from((View) view.getParent());
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setHideable(false);
        behavior.setPeekHeight(dm.heightPixels);
        bottomSheetDetails.show();

    }


    /**
     * Opens a comment editor in a bottom sheet that is prefilled with the submission's current
     * comments.
     */
    private void showCommentFieldFromMetaData(final Activity myActivity, final Submission theSub) {
        final InputMethodManager imm = (InputMethodManager) myActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        final BottomSheetDialog bottomSheetComment = new BottomSheetDialog(myActivity, R.style.BottomSheetDialog);
        View view = myActivity.getLayoutInflater().inflate(R.layout.comment_bottom_sheet, null);
        final EditText commentsField = (EditText) view.findViewById(R.id.commentsField);
        commentsField.requestFocus();
        commentsField.setText(theSub.comments);
        // The field takes focus and the existing text, but the soft keyboard is asked to hide for
        // that window.
        imm.hideSoftInputFromWindow(commentsField.getWindowToken(), 0);
        TextView done = view.findViewById(R.id.commentsDone);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done copies the text into the submission, saves it, and refreshes the details
                // view so that the summary and the show-more link match the new length.
                String newText = String.valueOf(commentsField.getText());
                theSub.comments = newText;
                theSub.save();
                updateMetaDataCommentField();
                bottomSheetComment.dismiss();
            }
        });

        // Cancel only dismisses the sheet, so the typed text is dropped and theSub keeps its old
        // comments.
        ImageView cancel = view.findViewById(R.id.commentsClose);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetComment.dismiss();
            }
        });


        bottomSheetComment.setContentView(view);
        BottomSheetBehavior behavior = BottomSheetBehavior.from((View) view.getParent());
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        behavior.setHideable(false);
        behavior.setPeekHeight(dm.heightPixels);
        bottomSheetComment.show();
    }


    /**
     * Fills the comment area of the details sheet in one of three states: no comment, a short
     * comment, or a long one collapsed behind a link. It depends on views set only by
     * showMetaDataDetailsList.
     */
    public void updateMetaDataCommentField() {
        if(theSub.comments !=null && theSub.comments.length() > 0) {
            detailsCommentfield.setTypeface(detailsCommentfield.getTypeface(), Typeface.NORMAL);
            fullComment = theSub.comments;
            // The cut-off and the summary length differ: a 350-character comment shows its first
            // 200 characters, while a 250-character one takes the else branch and is shown whole.
            if(theSub.comments.length() > 300) {
                summaryComment = fullComment.substring(0, 200);
                showAll = false;
                detailsCommentShowAll.setText(activity.getString(R.string.show_more));
                detailsCommentfield.setText(summaryComment);
                // The collapsed box gets a fixed height of reducedCommentHeight rather than
                // wrapping its content.
                ViewGroup.LayoutParams params = detailsCommentfield.getLayoutParams();
                params.height = reducedCommentHeight;
                detailsCommentfield.setLayoutParams(params);

                detailsCommentShowAll.setVisibility(View.VISIBLE);
                // Each tap flips the box between the full text at wrap-content height and the
                // summary at reduced height, and swaps the link between show less and show more.
                detailsCommentShowAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // showAll is a field rather than a local; it is reset to the collapsed
                        // state whenever the collapsed text is set above.
                        if (!showAll) {
                            showAll = true;
                            detailsCommentfield.setText(fullComment);
                            ViewGroup.LayoutParams params = detailsCommentfield.getLayoutParams();
                            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            detailsCommentfield.setLayoutParams(params);
                            detailsCommentShowAll.setText(activity.getString(R.string.show_less));
                        } else {
                            showAll = false;
                            detailsCommentfield.setText(summaryComment);
                            ViewGroup.LayoutParams params = detailsCommentfield.getLayoutParams();
                            params.height = reducedCommentHeight;
                            detailsCommentfield.setLayoutParams(params);
                            detailsCommentShowAll.setText(activity.getString(R.string.show_more));
                        }
                    }
                });
            } else {
                detailsCommentfield.setText(fullComment);
                ViewGroup.LayoutParams params = detailsCommentfield.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                detailsCommentfield.setLayoutParams(params);
                detailsCommentShowAll.setVisibility(View.GONE);
            }
        } else {
            // A null or empty comment shows the italic prompt and hides the link.
            detailsCommentfield.setTypeface(detailsCommentfield.getTypeface(), Typeface.ITALIC);
            detailsCommentfield.setText(R.string.enter_checklist_comments);
            detailsCommentShowAll.setVisibility(View.GONE);
        }
        // The tap listener is attached in every state, so the editor can be opened from the prompt
        // as well as from an existing comment.
        detailsCommentfield.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCommentFieldFromMetaData(activity, theSub);
            }
        });

    }

    /**
     * Stores the flag only; switching the list mode is left to the callers.
     */
    public void setCheckedToggleState(boolean state) {
        if(state) toggledChecklist = true;
        else toggledChecklist = false;
    }

    /*
     * Updates the checked count badge and positions the checked toggle
     * according to the number of digits shown.
     */
    public void setCheckedText(int numChecked, int totalTaxa) {
        // The toggle's own metrics are used to convert the dp margins below into pixels.
        DisplayMetrics metrics = ((SubmissionActivity)activity).checkedToggle.getResources().getDisplayMetrics();
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        // With no taxa the count badge is hidden, a list still in checked mode is sorted again,
        // and only the 12 dp top margin is set.
        if (totalTaxa == 0) {
            ((SubmissionActivity)activity).checkedCount.setVisibility(View.INVISIBLE);
            if(pagerAdapter.getLikelyFragment().getTaxaAdapter().isChecked()) {
                pagerAdapter.getLikelyFragment().sortChecked();
            }
            params.setMargins(0, Utils.convertDpToPx(12, metrics), 0, 0);
        } else {
            ((SubmissionActivity)activity).checkedCount.setVisibility(View.VISIBLE);
            ((SubmissionActivity)activity).checkedCount.setText(String.valueOf(numChecked));
            // The right margin widens with the badge's digit count: 5 gives 1 dp, 42 gives 10 dp,
            // and 150 gives 15 dp.
            int offset = 1;
            if(numChecked > 99) {
                offset = 15;
            } else if (numChecked > 9) {
                offset = 10;
            }
            params.setMargins(0, Utils.convertDpToPx(12, metrics), Utils.convertDpToPx(offset, metrics), 0);
        }
        ((SubmissionActivity)activity).checkedToggle.setLayoutParams(params);

    }

    /**
     * Each of these taxon actions changes the shared session first and then refreshes the likely
     * page, so the page reads the new counts.
     */
    public void incrementObservationCount(ObservationTaxon species) {
        submissionSession.incrementObservationCount(species);
        updateAllLists();
    }

    /**
     * Haptic feedback is given before the count is applied; the checked label is refreshed after
     * the lists are.
     */
    public void applyFilterCount(ObservationTaxon species, int numBirds) {
        Utils.handleHaptics(this.activity);
        submissionSession.applyFilterCount(species, numBirds);
        updateAllLists();
        updateCheckedCountLabel();
    }

    /**
     * Marks the taxon as checked with its observation, then refreshes both the lists and the
     * checked label.
     */
    public void checkTaxon(ObservationTaxon species, Observation obs) {
        submissionSession.checkTaxon(species, obs);
        updateAllLists();
        updateCheckedCountLabel();
    }

    public void checkLikelyTaxon(ObservationTaxon species, Observation obs) {
        submissionSession.checkLikelyTaxon(species, obs);
        updateAllLists();
        updateCheckedCountLabel();
    }

    // let the likely fragment refresh its checked toggle
    public void updateCheckedCountLabel() {
        pagerAdapter.getLikelyFragment().updateCheckedToggle();
    }


    /*
     * Causes all taxa to update. This is called by any action that may change
     * the state of the taxa.
     */
    public void updateAllLists() {
        pagerAdapter.getLikelyFragment().notifyTaxaChanged();
    }

    /**
     * Records whether the taxon needs confirmation, then refreshes the lists.
     */
    public void updateTaxonConfirmationState(final ObservationTaxon species, boolean needs) {
        submissionSession.updateTaxonConfirmationState(species, needs);
        updateAllLists();
    }


    /*
     * Asks for confirmation when every bird has a count of one before
     * continuing with the track check.
     */
    private void review() {
        // Offline submissions skip the count check. Otherwise, six observations that all have a
        // count of one raise the dialog, while five such observations, or any count above one, go
        // straight on; Go back just closes the dialog.
        if (submissionSession.getSubmission().offline) {
            checkTrackDialog();
        } else if (submissionSession.allBirdsHaveCountOfOne()
                && submissionSession.getObservationCount() > 5) {
            new AlertDialog.Builder(activity, R.style.AlertDialog_Rounded)
                    .setTitle(R.string.confirm_count_of_1_title)
                    .setMessage(R.string.confirm_count_of_1_message)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    checkTrackDialog();
                                }
                            }).setNegativeButton(R.string.go_back, null)
                    .create().show();
        } else {
            checkTrackDialog();
        }
    }

    /**
     * Shows the ask to stop alert
     ***/
    private void showStopTrackAlertDefaultLibrary() {
        // Builds a new sheet on each call. Keep birding only closes it, while the submit button
        // closes it and then moves on to the effort form.
        mBottomSheetDialog = new BottomSheetDialog(activity);
        final View sheetView;
        sheetView = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_stop_checklist, null);

        TextView keepBirding = sheetView.findViewById(R.id.keepBirding);
        MaterialButton submit = sheetView.findViewById(R.id.stopTrackChecklist);

        keepBirding.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
                presentEffortForm();
            }
        });


        mBottomSheetDialog.setContentView(sheetView);


        // The sheet is shown only while the activity is not finishing, so no dialog is raised over
        // a closing screen.
        if (!activity.isFinishing()) {
            if(mBottomSheetDialog != null) {
                mBottomSheetDialog.show();
            }
        }
    }



    /**
     * The stop prompt appears only when tracking is enabled and the service is running; every
     * other case goes straight to the effort form.
     */
    public void checkTrackDialog() {
        if (((SubmissionActivity)activity).isTrackEnabled()) {
            if(Utils.isServiceRunning(activity, TrackService.class)) {
                showStopTrackAlertDefaultLibrary();
            } else {
                presentEffortForm();
            }
        } else {
            presentEffortForm();
        }
    }

    /**
     * Ends tracking if it is still running, optionally saves the session in edit mode, and then
     * pushes the review fragment.
     */
    private void presentEffortForm() {
        if (((SubmissionActivity)activity).isTrackEnabled()) {
            if(Utils.isServiceRunning(activity, TrackService.class)) {
                // Stopping runs in this order: stop the service, disable tracking, derive the
                // minutes from the elapsed-timer text, then stop the receivers.
                activity.stopService(new Intent(activity, TrackService.class));
                ((SubmissionActivity) activity).setTrackEnabled(false);
                ((SubmissionActivity) activity).setTimeInMinutesFromElapsedTimerString();
                ((SubmissionActivity) activity).stopAllReceivers();
                // Checks the service again after the stop above and, if it is still reported
                // running, stops it and the receivers once more.
                stopLingeringTrackService();

                // A closing point is appended by copying the last recorded point's position,
                // elevation and accuracy under the current time; a submission with no points gets
                // none.
                List<LocationTrack> list = LocationUtils.getTracksUtility(theSub._ID);
                if (list.size() > 0) {
                    LocationTrack current = list.get(list.size() - 1);
                    final LocationTrack blank = new LocationTrack();
                    blank.setTime(new Date().getTime());
                    blank.setLat(current.getLat());
                    blank.setLon(current.getLon());
                    blank.setElevation(current.getElevation());
                    blank.setAccuracy(current.getAccuracy());
                    blank.setSubmissionID(theSub._ID);
                    blank.save();
                }

                // Passes 1 as the validity for every track of this submission through Utils.
                Utils.setTracksValidity(theSub._ID, 1);
            }
        }
        // In edit mode the session is saved before review, so the review fragment sees the edits.
        if (editMode) {
            submissionSession.save();
        }
        startSubmissionReviewFragment();
    }

    private void stopLingeringTrackService() {
        if(Utils.isServiceRunning(activity, TrackService.class)) {
            activity.stopService(new Intent(activity, TrackService.class));
            ((SubmissionActivity)activity).stopAllReceivers();
        }
    }

    public void startSubmissionReviewFragment() {
        ((SubmissionActivity)activity).showCollapsingBarStuff();
        ((SubmissionActivity)activity).fromExternal = false;

        // The three flags are copied from the activity at this moment under these keys for the
        // review fragment to read.
        Bundle bundle = new Bundle();
        bundle.putBoolean("TEMP_FAST_FORWARD",	((SubmissionActivity)activity).fastForward);
        bundle.putBoolean("TEMP_TO_MAP",		((SubmissionActivity)activity).toMap);
        bundle.putBoolean("TEMP_DELETE_DIALOG",	((SubmissionActivity)activity).deleteDialog);

        // start submission review fragment
        submissionReviewFragment = new SubmissionReviewFragment();
        submissionReviewFragment.setArguments(bundle);

        // add rather than replace keeps this fragment under the review one, and the back-stack
        // entry lets navigateAway and popBackStack return to it. commitAllowingStateLoss lets the
        // transaction commit even after state has been saved.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(R.id.fragment_container_submission, submissionReviewFragment);
        transaction.addToBackStack(null); // Add this transaction to the back stack
        transaction.commitAllowingStateLoss();

        // Marks the review as open so that navigateAway pops back instead of leaving the screen.
        inReview = true;
    }


    public void submissionReview() {
        try {
            submissionReviewFragment.review();
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void onResume() {
        // Returning here clears the review flag, makes the location text clickable again, and
        // shows the map as the up indicator only while the service runs with tracks or tracking
        // enabled.
        inReview = false;
        ((SubmissionActivity)activity).locationText.setClickable(true);
        ((SubmissionActivity)activity).setMapAsHomeAsUpIndicator(Utils.isServiceRunning(activity, TrackService.class) &&
                (((SubmissionActivity)activity).tracks.size() > 0 ||
                        ((SubmissionActivity)activity).isTrackEnabled()), false);
        super.onResume();
    }


    /**
     * Stats are shown for any positive count here, so 0.5 shows the layout even though
     * setFreqStats, which compares the integer part, would hide it.
     */
    public void showUI() {
        ((SubmissionActivity)activity).showActionBarStuff();
        if(numCompleteChecklists !=null && numCompleteChecklists > 0) {
            frequencyStatsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the activity headers and the frequency stats together.
     */
    public void hideUI() {
        ((SubmissionActivity)activity).hideAllHeaders();
        frequencyStatsLayout.setVisibility(View.GONE);
    }

    /**
     * Hands the loaded taxa to the likely list and, for an existing
     * submission, warns when any of its observations fails validation.
     */
    public void checklistsLoaded() {
        // The likely page gets either the full taxonomy or only the likely taxa, while its filter
        // list always gets all taxa; a missing page is only printed.
        try {
            if (submissionSession.isUsingFullTaxonomy()) {
                pagerAdapter.getLikelyFragment().setTaxa(
                        submissionSession.getAllTaxa());
            } else {
                pagerAdapter.getLikelyFragment().setTaxa(
                        submissionSession.getLikelyTaxa());
            }
            pagerAdapter.getLikelyFragment().setTaxaToFilter(
                    submissionSession.getAllTaxa());
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Every observation is validated, with no early exit, and at most one alert is shown
        // however many observations fail.
        if (existingSubmission){
            ObservationValidator validator = new ObservationValidator(activity);
            boolean bShow = false;

            for (Observation obs : submissionSession.getObservations().values()){
                if (!validator.validate(obs))
                    bShow = true;
            }

            if (bShow)
                MaterialDialogUtils.materialAlert(activity, R.string.submission_alert_title, R.string.submission_alert_text);
        }
        // Checked-only mode is applied after the taxa are set, so the sort inside
        // setToggleChecklist works on the loaded list.
        setToggleChecklist();
    }

    /**
     * Registers a page change listener that removes itself once a page is selected.
     *
     * @param species
     *            The taxon to show
     */
    public void scrollToCheckedTaxon(final ObservationTaxon species) {
        // The listener removes itself on the first page selection; this method selects no page
        // itself.
        ViewPager.OnPageChangeListener tempListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int id) {
                viewPager.removeOnPageChangeListener(this);
            }

            @Override public void onPageScrollStateChanged(int p1) { }
            @Override public void onPageScrolled(int p1, float p2, int p3) { }
        };
        viewPager.addOnPageChangeListener(tempListener);
    }


    // create the menu items
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the tracking service runs the close item shows a chevron; otherwise it shows a
        // close icon.
        inflater.inflate(R.menu.menu_close_checklist_link, menu);
        MenuItem closeLink = menu.findItem(R.id.close_link);
        if(Utils.isServiceRunning(activity, TrackService.class)) {
            closeLink.setIcon(R.drawable.ic_chevron_down);
        } else {
            closeLink.setIcon(R.drawable.lichen_ic_close);
        }
    }

    // called when the user selects an item from the options menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, handled or not, returns true.
        int itemId = item.getItemId();
        if(itemId == R.id.open_review_edit) {
            ((SubmissionActivity) activity).createPopupMenu();
        } else if(itemId == R.id.close_link) {

            if (editMode) {
                showEditingExitDialog(true);
            } else {
                navigateAway(true);
            }


        } else if(itemId == android.R.id.home) {
            // When the review fragment occupies the container, the home button leaves the review.
            if(getFragmentManager().findFragmentById(R.id.fragment_container_submission)
                    instanceof SubmissionReviewFragment) {
                // Going from review to main Submission Fragment
                if(editMode && !inReview || editMode) {
                    // The condition is true whenever editMode is set, whatever inReview holds, so
                    // edit mode always asks before leaving the review.
                    showEditingExitDialog(false);
                } else {
                    navigateAway(true);
                }
            } else {
                // On the main page the home button opens the map while tracking is active with
                // data; otherwise it leaves, asking first in edit mode.
                if(Utils.isServiceRunning(activity, TrackService.class) &&
                        (((SubmissionActivity) activity).tracks.size() > 0 ||
                                ((SubmissionActivity)activity).isTrackEnabled())) {
                    ((SubmissionActivity)activity).showMapModal();
                } else {
                    // Going from main Submission Fragment to Checklists view
                    if(editMode) {
                        showEditingExitDialog(true);
                    } else {
                        navigateAway(true);
                    }
                }
            }
        }
        return true;
    }

    /**
     * true finishes the activity outright. false returns from review when it is open, or else
     * opens another screen.
     */
    public void navigateAway(boolean deleteCheck) {
        if(deleteCheck) {
            activity.finish();
        } else {
            // Edit mode finishes the activity but does not return, so the branches below still
            // run.
            if (editMode) {
                ((SubmissionActivity)activity).finish();
            }
            if (inReview) {
                inReview = false;
                ((SubmissionActivity)activity).showTimeAndTrackDetails(false);
                // Popping the back stack removes the review fragment added by
                // startSubmissionReviewFragment.
                getActivity().getSupportFragmentManager().popBackStack();
            } else {
                if (((SubmissionActivity)activity).isTrackEnabled()) {
                    // With tracking enabled, HomeActivity is brought forward through the reorder
                    // flag; otherwise the checklist list screen is started.
                    Intent intent = new Intent(activity, HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    activity.startActivity(intent);
                } else {
                    Intent intent = new Intent(activity, MyChecklistsTabbedActivity.class);
                    activity.startActivity(intent);
                }
            }
        }
    }

    public void popBackStack() {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container_submission);
        if(fragment instanceof SubmissionReviewFragment) {
            ((SubmissionReviewFragment) fragment).popBackStack();
        }
    }

    /**
     * The positive button calls SubmissionUtils to delete the session's submission and to clean
     * the hint and track preferences, then leaves through navigateAway; cancel does nothing beyond
     * closing.
     */
    public void showEditingExitDialog(final boolean deleteCheck) {
        AlertDialog closeDialog = new AlertDialog.Builder(activity, R.style.AlertDialog_Rounded)
                .setTitle(R.string.edits_close_checklist_title)
                .setMessage(R.string.edits_close_checklist_text)
                .setPositiveButton(R.string.edits_close_button, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // get rid of the submission and locations
                        SubmissionUtils.deleteSubmission(submissionSession.getSubmission());
                        SubmissionUtils.cleanOutHintAndDeleteTrackPrefs(prefs);

                        navigateAway(deleteCheck);
                    }
                }).setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).create();

        closeDialog.show();
    }

	/*
     * Removes the observation for the species, asking first when it has media or comments.
	 */
    public void prepareToClearObservation(final ObservationTaxon species) {
        // Does nothing when the species has no observation in the session.
        final Observation observationToRemove = submissionSession
                .getObservation(species.speciesCode);
        if (observationToRemove == null) {
            return;
        }

        // Media are checked first. A species with both media and comments is asked about twice,
        // first media and then comments; a species with neither is cleared at once.
        if(species.hasCombinedMediaCount() > 0) {
            confirmDeleteMediaObservation(species, observationToRemove);
        } else if(observationToRemove.comments != null && !observationToRemove.comments.equals("")) {
            confirmClearObservation(species, observationToRemove);
        } else {
            clearObservation(species, observationToRemove);
        }
    }

    private void confirmClearObservation(final ObservationTaxon species, final Observation obs) {
        new android.app.AlertDialog.Builder(activity)
                .setMessage(R.string.long_click_remove_confirm)
                .setPositiveButton(getString(R.string.remove).toUpperCase(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                                clearObservation(species, obs);
                            }
                        }).setNegativeButton(getString(R.string.cancel).toUpperCase(), null)
                .create().show();
    }

    /**
     * Confirming delete still passes through the comment confirmation when the observation has
     * comments.
     */
    public void confirmDeleteMediaObservation(final ObservationTaxon species, final Observation obs) {
        View view;
        final android.app.AlertDialog mediaDialog = new android.app.AlertDialog.Builder(activity).create();
        view = activity.getLayoutInflater().inflate(R.layout.delete_media_warning, null);
        TextView cancel = (TextView) view.findViewById(R.id.deleteMediaCancel);
        TextView delete = (TextView) view.findViewById(R.id.deleteMediaAction);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mediaDialog.dismiss();
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(obs.comments != null && !obs.comments.equals("")) {
                    confirmClearObservation(species, obs);
                } else {
                    clearObservation(species, obs);
                }
                mediaDialog.dismiss();
            }
        });

        mediaDialog.setView(view);
        mediaDialog.show();
    }

    /**
     * The observation is removed before the taxon is unchecked, then shared audio entries for this
     * submission and species are removed and the views are refreshed.
     */
    public void clearObservation(final ObservationTaxon species, final Observation obs) {
        // remove the observation which will change the counts
        submissionSession.removeObservation(obs);

        // uncheck and update the lists
        submissionSession.uncheckTaxon(species);

        // Audio entries are keyed by the submission _ID and the species code.
        SharedAudioListManager audioListManager = new SharedAudioListManager(requireContext());
        audioListManager.removeAllForSpecies(submissionSession.getSubmission()._ID, species.speciesCode);

        updateAllLists();
        updateCheckedCountLabel();

        // The review total is updated only when the fragment now in the container is a review
        // fragment; the call itself goes through the stored field.
        if(getSubmissionReviewFragment() instanceof SubmissionReviewFragment) {
            submissionReviewFragment.updateSpeciesTotalTextView();
        }
    }

    /**
     * Returns whatever fragment occupies the container, which may not be a review fragment, so
     * callers check its type.
     */
    public Fragment getSubmissionReviewFragment() {
        return getFragmentManager().findFragmentById(R.id.fragment_container_submission);
    }

    public SubmissionReviewFragment getActualSubmissionReviewFragment() {
        return this.submissionReviewFragment;
    }

    /**
     * Opens the review comment editor only while the review fragment is the current fragment.
     */
    public void openCommentsForEditingInReview() {
        Fragment fragment = getSubmissionReviewFragment();
        if(fragment instanceof SubmissionReviewFragment){
            submissionReviewFragment.openCommentsForEditing();
        }
    }


    /**
     * The layout shows only with GPS and at least one whole checklist; the count is stored before
     * the check so getNumCompleteChecklists reads the new value.
     */
    public void setFreqStats(boolean isUsingGPS, Double numChecklists, String locPrecision) {
        numCompleteChecklists = numChecklists;
        // A value of 0.5 is positive but its integer part is 0, so the stats stay hidden here.
        if(isUsingGPS && getNumCompleteChecklists().intValue() > 0) {
            frequencyStatsLayout.setVisibility(View.VISIBLE);
            String distanceInString = getDistanceFromPrecision(locPrecision);
            String sentence;
            // A precision of "filter" uses the filter sentence; any other value fills the
            // frequency sentence with the checklist count and the distance twice.
            if(distanceInString.equals("filter")) {
                sentence = String.format(activity
                        .getString(R.string.likely_species_based_on_filter), String.valueOf(numChecklists.intValue()));
            } else  sentence = String.format(activity
                    .getString(R.string.likely_species_based_on_frequencies), String.valueOf(numChecklists.intValue()),
                    distanceInString, distanceInString);
            frequencyStats.setText(sentence);
            // A missing likely page is only logged, and the sentence above is still shown.
            try {
                pagerAdapter.getLikelyFragment().setNumCompleteChecklists(numChecklists);
            } catch(NullPointerException e) {
                Log.d();
            }
        } else {
            frequencyStatsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * For a grid precision the first five and the last characters are dropped, so "grid(2km)"
     * gives "2km"; any other value is returned unchanged.
     */
    private String getDistanceFromPrecision(String precision) {
        if (precision.startsWith("grid")) {
            return precision.substring(5, precision.length() - 1);
        } else {
            return precision;
        }
    }

    /**
     * Maps null, zero and negative values to 0.0, so callers can unbox the result without a null
     * check.
     */
    public Double getNumCompleteChecklists() {
        Double doubleValue = numCompleteChecklists;
        if(numCompleteChecklists == null || numCompleteChecklists <= 0) {
            doubleValue = 0.0;
        }
        return doubleValue;
    }


    public void toggleRareNotice(boolean display) {
        Fragment fragment = getFragmentManager().findFragmentById(R.id.fragment_container_submission);
        if(fragment instanceof SubmissionReviewFragment) {
            ((SubmissionReviewFragment)fragment).toggleRareNotice(display);
        }
    }

    /**
     * A species found in the likely list opens its dialog directly. Otherwise the species is
     * loaded from the database and, when it has a name, checked without an observation before its
     * dialog opens.
     */
    public void openObsDialogFromIntent(String speciesCode) {
        ObservationTaxon specie = getObsTaxonFromLikelyTaxa(speciesCode);
        if(specie != null) {
            pagerAdapter.getLikelyFragment().showObservationDialog(specie);
        } else {
            ObservationTaxon tempObs = Utils.getSingleObservationTaxon(
                    FlowManager.getDatabase(EBirdDatabase.class).getWritableDatabase(), speciesCode);
            // The loaded taxon is given the requested code before it is checked, so the session
            // stores it under that code.
            if(tempObs.speciesName != null) {
                tempObs.speciesCode = speciesCode;
                checkTaxon(tempObs, null);
                pagerAdapter.getLikelyFragment().showObservationDialog(tempObs);
            }
        }

    }

    /**
     * The comparison ignores case and the loop keeps the last match, so "AMRO" matches "amro";
     * null is returned when no taxon matches.
     */
    private ObservationTaxon getObsTaxonFromLikelyTaxa(String speciesCode) {
        ObservationTaxon specie = null;
        for(ObservationTaxon like : pagerAdapter.getLikelyFragment().taxa) {
            if(like.speciesCode != null && like.speciesCode.toLowerCase().equals(speciesCode.toLowerCase())) {
                specie = like;
            }
        }
        return specie;
    }

    public String getProtocolId() {
        return  ((SubmissionActivity)activity).protocolId;
    }

    /**
     * Level 0 hides the warning, 1 shows the near-edge text on the warning surface, and 2 shows
     * the outside-edge text in white on the critical colour.
     */
    public void toggleGridWarning(int warningLevel) {
        switch(warningLevel) {
            // 0 == no warning
            // 1 == yellow warning, close to border
            // 2 == red warning, outside of border
            case 0:
                // Hiding also resets the text and colours, so a later level 1 or 2 starts from a
                // known state.
                gridWarning.setVisibility(View.GONE);
                gridWarning.setText(activity.getString(R.string.near_boundary_edge));
                gridWarning.setBackgroundColor(activity.getResources().getColor(R.color.white));
                gridWarning.setTextColor(activity.getResources().getColor(R.color.base_color_text_warning));
                break;
            case 1:
                gridWarning.setVisibility(View.VISIBLE);
                gridWarning.setText(activity.getString(R.string.near_boundary_edge));
                gridWarning.setBackgroundColor(activity.getResources().getColor(R.color.base_color_surface_container_warning));
                gridWarning.setTextColor(activity.getResources().getColor(R.color.base_color_text_warning));
                break;
            case 2:
                gridWarning.setVisibility(View.VISIBLE);
                gridWarning.setText(activity.getString(R.string.outside_boundary_edge));
                gridWarning.setBackgroundColor(activity.getResources().getColor(R.color.base_color_critical_default));
                gridWarning.setTextColor(activity.getResources().getColor(R.color.white));
                break;
            // Any other level leaves the view as it is.
            default:
                break;
        }

    }

    /**
     * Sets the flag on theSub, then refreshes both labels from it.
     */
    public void setSoundIdAsDetected() {
        theSub.soundId = true;
        toggleSoundIdDetected();
    }

    /**
     * Both the active and the review labels show T or F from the same flag.
     */
    public void toggleSoundIdDetected() {
        ((SubmissionActivity)activity).activeSoundIdDetected.setText(theSub.soundId ? "T" : "F");
        ((SubmissionActivity)activity).reviewSoundIdDetected.setText(theSub.soundId ? "T" : "F");
    }

    public void editMap() {
        submissionReviewFragment.editMap();
    }

    public void toggleMapInReview() {
        // These delegates swallow the NullPointerException raised when no review fragment has been
        // created yet; editMap above does not.
        try {
            submissionReviewFragment.toggleMap();
        } catch (NullPointerException e) {
        }
    }

    public void deleteEffortFields(boolean list, boolean distance) {
        try {
            submissionReviewFragment.deleteEffortFields(list, distance);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Redraws the project name bar from the current submission.
     */
    public void handleProjectNamesInChecklistBar() {
        ProjectUtils.handleProjectNamesInChecklistBar(theSub, projectNames);
    }

    /**
     * Returns the likely-species page fragment held by the pager adapter.
     */
    public SubmissionChecklistFragment getSubmissionChecklistFragment() {
        return pagerAdapter.getLikelyFragment();
    }

}
