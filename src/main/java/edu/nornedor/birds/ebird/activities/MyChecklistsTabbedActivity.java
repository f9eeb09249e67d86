/*
 * Shows the user's checklists in two tabs: a not-submitted list attached at creation, and a
 * submitted list attached only when its tab is first checked. A toggle group switches between the
 * two containers, and shows the filter menu item and the trip-report link only on the submitted
 * side. Needle tasks fill the birding-location map first, then the portal map and the
 * deletable-submission list, all exposed as public fields. The title shows a checklist count
 * fetched over the network, with a cached value in preferences as the fallback. Local broadcasts
 * registered in onResume and removed in onPause, onStop and onDestroy update a live-track banner
 * and a media-upload indicator, whose counts are read off the main thread.
 */
package edu.nornedor.birds.ebird.activities;

import android.app.Activity;

import dagger.hilt.android.AndroidEntryPoint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.audioshare.failedupload.FailedMediaUploadBottomSheet;
import edu.nornedor.birds.ebird.fragments.MyChecklistsFilterDialogFragment;
import edu.nornedor.birds.ebird.fragments.MyChecklistsNotSubmittedFrag;
import edu.nornedor.birds.ebird.fragments.MyChecklistsSubmittedFrag;
import edu.nornedor.birds.ebird.models.MyChecklistsSortAndFilterSettings;
import edu.nornedor.birds.ebird.operations.GenericDownloadErrorInterface;
import edu.nornedor.birds.ebird.services.TrackService;
import edu.nornedor.birds.ebird.util.BottomMenuHelper;
import edu.nornedor.birds.ebird.util.DesignUtils;
import edu.nornedor.birds.ebird.util.MediaUploadStatusUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.Portal;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Submission$Table;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

import java.util.HashMap;
import java.util.List;

import needle.Needle;
import needle.UiRelatedTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because the annotation names a base class, Hilt generates Hilt_MyChecklistsTabbedActivity as a
 * subclass of BaseActivity, and this class extends that generated class so injection happens
 * inside super.onCreate.
 */
@AndroidEntryPoint(BaseActivity.class)
public class MyChecklistsTabbedActivity extends Hilt_MyChecklistsTabbedActivity {

    /**
     * Holds this activity and is set first in onCreate, so the anonymous listeners and tasks below
     * can use it as their Context.
     */
    private Activity activity;
    private BottomMenuHelper bottomMenuHelper = new BottomMenuHelper();
    private View innerView;
    private SharedPreferences prefs;
    /**
     * A fresh instance is created in onCreate and exposed publicly; nothing else in this class
     * reads it.
     */
    public MyChecklistsSortAndFilterSettings settings;

    private CollapsingToolbarLayout collToolbar;

    /**
     * The filter menu item, shown only on the submitted tab; it stays null until
     * onCreateOptionsMenu runs, which is why the code that touches it catches
     * NullPointerException.
     */
    private MenuItem itemToHide;

    private FrameLayout f1, f2;
    private MaterialButtonToggleGroup materialButtonToggleGroup;
    private MaterialButton button1, button2;

    public LinearLayout tripReportContainer;

    /**
     * A single dialog instance is reused for every tap; onOptionsItemSelected checks isAdded so it
     * is never shown twice at once.
     */
    private MyChecklistsFilterDialogFragment filterOptions;
    /**
     * Keyed by locationID, keeping the first row for each ID; it is replaced wholesale by a
     * background task, so readers may briefly see the empty map created in onCreate.
     */
    public HashMap<String, BirdingLocation> allBirdingLocationsMap;
    /**
     * Stays null until preLoadDatabaseContainers finishes, which runs only after the submitted
     * fragment has been attached.
     */
    public HashMap<String, Portal> allPortalsMap;
    /**
     * The current user's submissions that have a non-null uploadId; it stays null until the second
     * background load completes.
     */
    public List<Submission> potentialSubsToDelete;

    /**
     * Set when the first load of the submitted tab starts. It keeps a later tab switch from
     * starting a second load.
     */
    private boolean databaseCallsPerformed;

    private FragmentManager manager;
    private MyChecklistsNotSubmittedFrag myChecklistsNotSubmittedFrag = null;
    private MyChecklistsSubmittedFrag myChecklistsSubmittedFrag = null;

    /**
     * A value of 0 restores the not-submitted tab and any other value restores the submitted tab;
     * it is read from preferences in onCreate and is not written in this class.
     */
    private int preferredTab = 0;

    private RelativeLayout trackWarningLayout;
    private TextView trackWarningClockText, trackWarningMapText;
    private ImageView trackWarningClockIcon, trackWarningMapIcon;

    /**
     * These four views stay null until bindMediaUploadStatusActionView succeeds; while any of them
     * is null, every indicator update returns without doing anything.
     */
    private View mediaUploadStatusActionView;
    private MenuItem mediaUploadStatusItem;
    private ProgressBar mediaUploadProgress;
    private ImageView mediaUploadWarningIcon;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        activity = this;

        setContentView(R.layout.tabbed_mychecklists);

        // Resetting the flag for each new instance means the submitted-tab load runs once per
        // activity, including after the activity is recreated.
        databaseCallsPerformed = false;

        MaterialToolbar toolbar = findViewById(R.id.checklistToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        collToolbar = findViewById(R.id.checklistsCollapsingToolbar);

        f1 = findViewById(R.id.fragment1);
        f2 = findViewById(R.id.fragment2);

        tripReportContainer = findViewById(R.id.tripReportContainer);
        // Visible only for now; onCreateOptionsMenu and the toggle listener set its final state
        // according to the tab.
        tripReportContainer.setVisibility(View.VISIBLE);

        materialButtonToggleGroup = findViewById(R.id.toggleButton);

        button1 = findViewById(R.id.checklist_button1);
        button2 = findViewById(R.id.checklist_button2);

        // The first button is styled as selected and the second as unselected; the returned button
        // replaces the field, so the field always holds the styled instance.
        button1 = DesignUtils.returnStyledButton(activity, button1, true);
        button2 = DesignUtils.returnStyledButton(activity, button2, false);

        tripReportContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( "https://ebird.org/mytripreports" ) );
                startActivity( browse );
            }
        });

        // Activity-level preferences hold both the saved tab index and the cached checklist total.
        prefs = getPreferences(Context.MODE_PRIVATE);
        settings = new MyChecklistsSortAndFilterSettings();

        preferredTab = prefs.getInt("TABBED_CHECKLIST_TAB", 0);
        innerView = findViewById(R.id.myChecklistsBottomBar);

        // The same call is repeated in onResume, so the bottom bar is refreshed each time the
        // activity returns to the front.
        bottomMenuHelper.handleInnerView(activity, innerView, 1);

        EdgeToEdgeUtil.insetEdges((ConstraintLayout) findViewById(R.id.rootLayout), true, false);
        EdgeToEdgeUtil.padBottomBar(innerView);

        filterOptions = new MyChecklistsFilterDialogFragment();

        // Starts as an empty map so the field is never null before the background load replaces
        // it.
        allBirdingLocationsMap = new HashMap<>();

        updateTotalChecklists();

        manager = getSupportFragmentManager();
        myChecklistsNotSubmittedFrag = new MyChecklistsNotSubmittedFrag();
        // Only the not-submitted fragment is attached here; the submitted fragment waits until its
        // tab is first checked, which avoids loading its data up front.
        manager.beginTransaction().replace(R.id.fragment1, myChecklistsNotSubmittedFrag, "fragmentone").commit();

        materialButtonToggleGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup materialButtonToggleGroup, int i, boolean b) {

                // The toggle group reports both the button being unchecked and the button being
                // checked, so acting only when b is true handles each switch exactly once.
                if (b) {

                    if (i == R.id.checklist_button1) {

                        f1.setVisibility(View.VISIBLE);
                        f2.setVisibility(View.GONE);

                        try {
                            // This is reached before itemToHide exists if a button is checked
                            // before the menu is inflated; the catch lets the rest of the switch
                            // go ahead.
                            itemToHide.setVisible(false);
                        }
                        catch (NullPointerException ignored) { }

                        tripReportContainer.setVisibility(View.GONE);

                        button1 = DesignUtils.returnStyledButton(activity, button1, true);
                        button2 = DesignUtils.returnStyledButton(activity, button2, false);

                        updateMediaUploadStatusIndicator();

                    }
                    else {

                        // Logs an analytics event with no parameters.
                        Utils.logEvent("My_Checklists_Submitted_Tab_Clicked", new Bundle());

                        f1.setVisibility(View.GONE);
                        f2.setVisibility(View.VISIBLE);

                        try {
                            itemToHide.setVisible(true);
                        }
                        catch (NullPointerException ignored) { }

                        tripReportContainer.setVisibility(View.VISIBLE);

                        button1 = DesignUtils.returnStyledButton(activity, button1, false);
                        button2 = DesignUtils.returnStyledButton(activity, button2, true);

                        updateMediaUploadStatusIndicator();

                        // The first check of the submitted tab starts the load, whether it comes
                        // from a tap or from onCreateOptionsMenu restoring a nonzero preferred
                        // tab.
                        if (! databaseCallsPerformed) {
                            databaseCallsPerformed = true;
                            kickOffLoadingSequence();
                        }

                    }

                }

            }
        });

        // TRACK WARNING
        trackWarningLayout = findViewById(R.id.track_warning_layout);
        trackWarningClockText = findViewById(R.id.trackWarningClockText);
        trackWarningMapText = findViewById(R.id.trackWarningMapText);
        trackWarningClockIcon = findViewById(R.id.trackWarningClockIcon);
        trackWarningMapIcon = findViewById(R.id.trackWarningMapIcon);

        // Both banner icons are tinted with the same info colour using SRC_IN, which keeps the
        // icon's shape but replaces its colour.
        trackWarningClockIcon.setColorFilter(activity.getResources().getColor(R.color.base_color_icon_info), PorterDuff.Mode.SRC_IN);
        trackWarningMapIcon.setColorFilter(activity.getResources().getColor(R.color.base_color_icon_info), PorterDuff.Mode.SRC_IN);
        handleTracks();

    }

    /**
     * Shows the banner only while TrackService is running, and tapping it opens the live
     * checklist. Because onResume calls this again, the banner follows the service's state
     * whenever the user returns.
     */
    public void handleTracks() {

        if (Utils.isServiceRunning(activity, TrackService.class)) {

            trackWarningLayout.setVisibility(View.VISIBLE);
            trackWarningLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(Utils.gotoLiveCheckList(activity));
                }
            });

        } else {

            trackWarningLayout.setVisibility(View.GONE);

        }

    }

    /**
     * Fills allBirdingLocationsMap off the main thread, then attaches the submitted fragment on
     * the UI thread. The map is filled first because the fragment reads it. The caller sets the
     * flag before the load starts.
     */
    private void kickOffLoadingSequence() {

        // Needle runs doWork on a background thread and then runs thenDoUiRelatedWork on the UI
        // thread once doWork has returned.
        UiRelatedTask<Integer> task = new UiRelatedTask<Integer>() {

            @Override
            protected Integer doWork() {

                Log.d("My Checklists initiated...");

                preloadBirdingLocationsContainer();

                // The returned value only signals that the work is done; the UI step does not read
                // it.
                return 1;
            }

            @Override
            protected void thenDoUiRelatedWork(Integer result) {

                myChecklistsSubmittedFrag = new MyChecklistsSubmittedFrag();
                // The callback may run after the activity has saved its state, and
                // commitAllowingStateLoss avoids the IllegalStateException that a plain commit
                // would throw in that case.
                manager.beginTransaction().replace(R.id.fragment2, myChecklistsSubmittedFrag, "fragmenttwo").commitAllowingStateLoss();

                // Chaining this step means the portal and deletion data load only after the
                // submitted fragment is in place.
                prepopulateOtherContainersInBackground();

            }

        };

        Needle.onBackgroundThread().execute(task);

    }

    /**
     * Runs preLoadDatabaseContainers on a background thread; the UI step is empty because the
     * results are only stored in fields.
     */
    private void prepopulateOtherContainersInBackground() {

        UiRelatedTask<Integer> task = new UiRelatedTask<Integer>() {

            @Override
            protected Integer doWork() {

                preLoadDatabaseContainers();

                return 1;

            }

            @Override
            protected void thenDoUiRelatedWork(Integer result) {
            }

        };

        Needle.onBackgroundThread().execute(task);

    }

    /**
     * Runs off the main thread and replaces potentialSubsToDelete and allPortalsMap; until it
     * finishes, UI-thread readers see the old values, which are null the first time.
     */
    public void preLoadDatabaseContainers() {

        // Get potentially deletable submissions list...

        potentialSubsToDelete = SQLite.select()
                .from(Submission.class)
                .where(Submission$Table._userID.eq(User.getCurrentUser(activity)._ID))
                .and(Submission$Table.uploadId.isNotNull())
                .queryList();

        // All portals, keyed by portal ID...

        List<Portal> allPortals = SQLite.select().from(Portal.class).queryList();
        allPortalsMap = new HashMap<>();
        for (Portal allPortal : allPortals) {
            // If two portals share an ID, put keeps the later row, unlike the location map, which
            // keeps the first.
            allPortalsMap.put(allPortal.getPortalID(), allPortal);
        }

    }

    /**
     * Reads every BirdingLocation row. If two rows share a locationID, for example two rows with
     * the ID "L1", the containsKey check keeps whichever row the query returned first.
     */
    public void preloadBirdingLocationsContainer() {

        List<BirdingLocation> allLocs = SQLite.select().from(BirdingLocation.class).queryList();
        allBirdingLocationsMap = new HashMap<>();
        for (BirdingLocation loc : allLocs) {
            if (! allBirdingLocationsMap.containsKey(loc.locationID)) {
                allBirdingLocationsMap.put(loc.locationID, loc);
            }
        }

    }

    /**
     * When the device is online, reads the integer "value" from the count endpoint, shows it and
     * caches it. A parse error, a request error or no connection all fall back to the cached
     * total, or 0 if nothing has been cached. onResume calls this too, so the title refreshes on
     * every return.
     */
    public void updateTotalChecklists() {

        if (Utilities.isNetworkConnectionAvailable(MyChecklistsTabbedActivity.this)) {

            new GenericDownloadErrorInterface(activity, "product/region/world/mychecklists/count").grabStringData(
                    new GenericDownloadErrorInterface.VolleyCallback() {
                @Override
                public void onSuccess(String result) {

                    try {

                        JSONObject jsonObject = new JSONObject(result);
                        int total = jsonObject.getInt("value");
                        updateActionBarTitle(total);
                        // The cached value is used as the fallback on the next failed or offline
                        // load.
                        setPreference("edu.nornedor.birds.checklists_total_cache", total);

                    } catch (JSONException e) {
                        updateActionBarTitle(prefs.getInt("edu.nornedor.birds.checklists_total_cache", 0));
                    }

                }
                @Override
                public void onError(VolleyError result) {
                    updateActionBarTitle(prefs.getInt("edu.nornedor.birds.checklists_total_cache", 0));
                }
            }, false);

        } else {

            updateActionBarTitle(prefs.getInt("edu.nornedor.birds.checklists_total_cache", 0));

        }

    }

    public void setPreference(String prefKey, int prefsValue){
        //prep for saving
        SharedPreferences.Editor prefsEditor = prefs.edit();

        //put preferences & apply them
        prefsEditor.putInt(prefKey, prefsValue);
        // apply writes to disk asynchronously, so the UI thread does not wait for the write.
        prefsEditor.apply();
    }

    // ACTION MENU ITEM
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_tabbed_checklist_filter, menu);

        // Both items are looked up by ID; bindMediaUploadStatusActionView handles a null item, but
        // the tab restore below uses itemToHide directly.
        itemToHide = menu.findItem(R.id.menu_item_tune);
        mediaUploadStatusItem = menu.findItem(R.id.menu_item_media_upload_status);
        // The action view must be bound before updateMediaUploadStatusIndicator, which returns
        // early while any of its views is still null.
        bindMediaUploadStatusActionView();

        if (preferredTab == 0) {
            // Checking the button also fires the toggle listener, so restoring tab 1 or higher
            // starts the submitted load through the same path as a tap.
            button1.setChecked(true);
            itemToHide.setVisible(false);
            f1.setVisibility(View.VISIBLE);
            f2.setVisibility(View.GONE);
            tripReportContainer.setVisibility(View.GONE);
        }
        else {
            button2.setChecked(true);
            itemToHide.setVisible(true);
            f1.setVisibility(View.GONE);
            f2.setVisibility(View.VISIBLE);
            tripReportContainer.setVisibility(View.VISIBLE);
        }

        updateMediaUploadStatusIndicator();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The isAdded guard stops a second tap from showing the same dialog instance again while
        // it is already on screen.
        if (item.getItemId() == R.id.menu_item_tune && (! filterOptions.isAdded())) {
            filterOptions.show(getSupportFragmentManager(), MyChecklistsFilterDialogFragment.TAG);
        }

        return super.onOptionsItemSelected(item);
    }

    public void updateCheckListBadgeCount() {
        bottomMenuHelper.updateCheckListBadgeCount(activity);
    }

    public void updateActionBarTitle(int total) {
        // For example, a total of 12 produces "12" followed by a space and the localized
        // checklists string.
        collToolbar.setTitle(String.format("%d %s", total, activity.getString(R.string.checklists)));
    }

    /**
     * Resets the submitted fragment to page 1 and reloads it with the given settings, then shows
     * the active filter icon when filteringCount is above 0 and the normal icon otherwise. The
     * outer catch covers a call made before the submitted fragment exists; the inner catch covers
     * a missing menu item.
     */
    @SuppressWarnings("ConstantConditions")
    public void sortAndFilterFunction(MyChecklistsSortAndFilterSettings passedInSortAndFilterSettings) {

        try {

            myChecklistsSubmittedFrag.setPage(1);
            myChecklistsSubmittedFrag.updateChecklists(passedInSortAndFilterSettings);

            int count = passedInSortAndFilterSettings.filteringCount();

            try {
                if (count > 0) {
                    itemToHide.setIcon(R.drawable.ic_filter_active);
                } else {
                    itemToHide.setIcon(R.drawable.lichen_ic_filter);
                }
            } catch (NullPointerException npe) {
                Log.d(npe.toString());
            }
        }
        catch (NullPointerException e) {
            Log.d(e.toString());
        }

    }

    // FOR TRACKS NOTIFICATION BAR...
    private BroadcastReceiver mTracksReceiver = new BroadcastReceiver() {

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {

            // GET THE MAP & DISTANCE
            double unique_distance = intent.getDoubleExtra("unique_distance", 0);
            // The distance is shown in the user's preferred unit, with the unit label cut down to
            // its first two characters.
            trackWarningMapText.setText(String.format("%s %s", Utils.distanceStringInPreferredUnit(unique_distance, activity), Utils.getPreferredDistanceUnit(activity).substring(0,2)));

        }

    };

    private BroadcastReceiver mElapsedTimerReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // GET THE TIMER
            long long_time = intent.getLongExtra("long_time", 0);

            // CONVERT IMMEDIATELY TO SECONDS
            int elapsed_long_time = (int) (long_time / 1000);

            trackWarningClockText.setText(Utils.getDurationString(elapsed_long_time, true));

        }

    };

    private BroadcastReceiver mMediaUploadStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any change in upload status triggers a fresh background count rather than using data
            // from the intent.
            updateMediaUploadStatusIndicator();
        }
    };

    // CONTROL TRACKS RECEIVERS
    @Override
    protected void onPause() {

        // Receivers are removed before super.onPause so no broadcast updates views while the
        // activity is in the background.
        stopAllReceivers();

        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

        bottomMenuHelper.handleInnerView(activity, innerView, 1);
        handleTracks();

        // Registration happens only here, paired with the removal in onPause; onStop and onDestroy
        // remove the receivers again, and unregisterReceiverSafely logs any
        // IllegalArgumentException instead of letting it propagate.
        LocalBroadcastManager.getInstance(this).registerReceiver(mTracksReceiver, new IntentFilter("tracks_update"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mElapsedTimerReceiver, new IntentFilter("timer_update"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMediaUploadStatusReceiver,
                new IntentFilter("edu.nornedor.birds.ebird.MEDIA_UPLOAD_STATUS_CHANGED"));

        // Refreshes the indicator in case the upload status changed while no receiver was
        // registered.
        updateMediaUploadStatusIndicator();

        updateTotalChecklists();

    }

    @Override
    public void onStop() {
        stopAllReceivers();
        super.onStop();
    }

    @Override
    public void onDestroy() {

        stopAllReceivers();
        super.onDestroy();

    }

    public void stopAllReceivers() {

        unregisterReceiverSafely(mTracksReceiver);
        unregisterReceiverSafely(mElapsedTimerReceiver);
        unregisterReceiverSafely(mMediaUploadStatusReceiver);

    }

    private void unregisterReceiverSafely(BroadcastReceiver receiver) {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        catch (IllegalArgumentException e) {
            Log.d(e.getMessage());
        }
    }

    /**
     * Returns early when the menu item or its action view is missing, which leaves the view fields
     * null and turns later updates into no-ops. Otherwise it caches the progress bar and warning
     * icon and makes a click open the failed-upload sheet.
     */
    private void bindMediaUploadStatusActionView() {

        if (mediaUploadStatusItem == null) {
            return;
        }

        mediaUploadStatusActionView = MenuItemCompat.getActionView(mediaUploadStatusItem);
        if (mediaUploadStatusActionView == null) {
            return;
        }

        mediaUploadProgress = mediaUploadStatusActionView.findViewById(R.id.media_upload_progress);
        mediaUploadWarningIcon = mediaUploadStatusActionView.findViewById(R.id.media_upload_warning_icon);
        mediaUploadStatusActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFailedMediaUploadBottomSheet();
            }
        });

    }

    private void updateMediaUploadStatusIndicator() {

        if (mediaUploadStatusItem == null
                || mediaUploadStatusActionView == null
                || mediaUploadProgress == null
                || mediaUploadWarningIcon == null) {
            return;
        }

        // The counts are read on a background thread; the UI step skips the update if the activity
        // is finishing or destroyed, since its views may already be gone.
        Needle.onBackgroundThread().execute(new UiRelatedTask<int[]>() {
            @Override
            protected int[] doWork() {
                // Index 0 holds the active count and index 1 holds the failed count;
                // applyMediaUploadStatusCounts reads them in that order.
                return new int[]{MediaUploadStatusUtils.activeCount(), MediaUploadStatusUtils.failedCount()};
            }

            @Override
            protected void thenDoUiRelatedWork(int[] result) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                applyMediaUploadStatusCounts(result[0], result[1]);
            }
        });
    }

    /**
     * Active uploads take priority over failed ones. For example, 2 active and 1 failed shows the
     * progress bar and keeps the view unclickable; 0 active and 3 failed shows the warning icon
     * and makes the view clickable; 0 and 0 hide the item.
     */
    private void applyMediaUploadStatusCounts(int activeCount, int failedCount) {

        if (mediaUploadStatusItem == null
                || mediaUploadStatusActionView == null
                || mediaUploadProgress == null
                || mediaUploadWarningIcon == null) {
            return;
        }

        boolean hasActive = activeCount > 0;
        boolean hasFailed = failedCount > 0;

        mediaUploadStatusItem.setVisible(hasActive || hasFailed);
        mediaUploadProgress.setVisibility(hasActive ? View.VISIBLE : View.GONE);
        mediaUploadWarningIcon.setVisibility(!hasActive && hasFailed ? View.VISIBLE : View.GONE);
        // Clicks are accepted only when uploads have failed and none are running, so a tap while
        // uploads are in progress does nothing.
        mediaUploadStatusActionView.setClickable(!hasActive && hasFailed);
        mediaUploadStatusActionView.setEnabled(hasActive || hasFailed);
        if (hasActive) {
            mediaUploadStatusActionView.setContentDescription(getString(R.string.audio_upload_in_progress_content_description));
        }
        else if (hasFailed) {
            mediaUploadStatusActionView.setContentDescription(getString(R.string.audio_upload_failed_content_description));
        }
        else {
            mediaUploadStatusActionView.setContentDescription(getString(R.string.audio_upload_status_title));
        }
    }

    private void showFailedMediaUploadBottomSheet() {
        // Rechecks the failed count at the moment of the tap; if it has dropped to zero, it
        // refreshes the indicator instead of opening an empty sheet.
        if (MediaUploadStatusUtils.failedCount() == 0) {
            updateMediaUploadStatusIndicator();
            return;
        }

        // Registering with this activity as the lifecycle owner removes the listener when the
        // activity is destroyed, and registering again under the same key replaces the earlier
        // listener.
        getSupportFragmentManager().setFragmentResultListener(
                "FailedMediaUploadBottomSheet.RESULT_KEY_UPLOAD_STATUS_CHANGED",
                this,
                new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(String requestKey, Bundle result) {
                        updateMediaUploadStatusIndicator();
                    }
                }
        );
        FailedMediaUploadBottomSheet.newInstance().show(getSupportFragmentManager(), "FailedMediaUploadBottomSheet");
    }

}
