/*
 * Main "my checklists" screen. It shows a non-swipeable pager with a not-submitted tab and a
 * submitted tab, and remembers the last tab in activity-private preferences. It also sets up the
 * bottom menu, the navigation drawer, and a recording bar that appears while TrackService runs.
 * When another activity returns RESULT_OK, it starts TaxonomyUpdateService in locale-change mode
 * and shows a progress dialog. taxonomyMessageReceiver then turns each broadcast notification type
 * into a dialog update, a dismissal, or a failure alert. On failure the taxonomy language
 * preference is set back to the language last installed. The receiver is registered when that
 * update starts, again on resume while its dialog shows, and is unregistered in onPause and onStop.
 */
package edu.nornedor.birds.ebird.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.fragments.TabbedMyChecklistsNotSubmittedFrag;
import edu.nornedor.birds.ebird.fragments.TabbedMyChecklistsSubmittedFrag;
import edu.nornedor.birds.ebird.services.TrackService;
import edu.nornedor.birds.ebird.util.BottomMenuHelper;
import edu.nornedor.birds.ebird.util.NavMenuHelper;
import edu.nornedor.birds.ebird.util.NonSwipeableViewPager;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.services.TaxonomyUpdateService;

public class TabbedMyChecklistsActivity extends BaseActivity {

    /**
     * Fixed two-page adapter: page 0 is checklists not yet submitted and page 1 is submitted ones;
     * getItem builds a fresh fragment each time it is asked.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 and 1 yield null, but getCount limits the pager to those two.
            switch (position) {
                case 0:
                    return new TabbedMyChecklistsNotSubmittedFrag();
                case 1:
                    return new TabbedMyChecklistsSubmittedFrag();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.submission_status_not_submitted);
                case 1:
                    return getString(R.string.submission_status_submitted);
            }
            // A single space is returned for any position other than 0 or 1.
            return " ";
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    private View innerView;
    private LinearLayout trackWarningLayout;
    private SharedPreferences prefs;
    private TabLayout tabLayout;
    /**
     * Set to this in onCreate; the receiver uses it to check isFinishing before dismissing the
     * dialog.
     */
    private Activity activity;
    private BottomMenuHelper bottomMenuHelper = new BottomMenuHelper();

    // ViewPager without swiping
    private NonSwipeableViewPager pager;

    // Nav menu
    private DrawerLayout drawerLayout;
    private NavMenuHelper navMenuHelper;


    /**
     * Stays null until forceCheckForTaxonomyUpdate first runs, which is why every receiver branch
     * checks it for null.
     */
    private ProgressDialog progressDialog;
    /**
     * Taxonomy language last installed, read when the screen was created and updated when an
     * update completes; taxonomyUpdateFailed writes it back on failure.
     */
    private String originalLocale;
    /**
     * Set by forceCheckForTaxonomyUpdate and logged with the download event when the update
     * completes.
     */
    private String newLocale;
    /**
     * Reacts to TaxonomyUpdateService notifications. Each type either changes the dialog text,
     * shows it, updates progress, dismisses it, or goes to the failure path.
     */
    private BroadcastReceiver taxonomyMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TaxonomyUpdateService.TaxonomyUpdateNotificationType type =
                    (TaxonomyUpdateService.TaxonomyUpdateNotificationType) intent
                            .getSerializableExtra("TAXONOMY_UPDATE_NOTIFICATION_TYPE");
            // Progress notifications are not logged; every other type is.
            if (type != TaxonomyUpdateService.TaxonomyUpdateNotificationType
                    .UPDATE_IN_PROGRESS) {
                Log.d("Notification: " + type);
            }

            switch (type) {
                case WILL_NOT_CHECK_FOR_UPDATES:
                    // The dialog is dismissed only while the activity is not finishing.
                    if (progressDialog != null && !activity.isFinishing()) {
                        progressDialog.dismiss();
                    }
                    break;
                case WILL_CHECK_FOR_UPDATES:
                    if (progressDialog != null) {
                        progressDialog.setTitle(R.string.taxonomy_update_progress_title);
                        progressDialog.setMessage(getString(R.string
                                .taxonomy_update_progress_status_checking));
                    }
                    break;
                case VERSION_CHECK_DID_COMPLETE:
                // Both outcomes of the version check leave the dialog as it is.
                case VERSION_CHECK_DID_FAIL:
                    break;
                case WILL_DOWNLOAD:
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(R.string.downloading_update));
                        progressDialog.show();
                    }
                    break;
                case DOWNLOAD_DID_COMPLETE:
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(R.string.processing_update));
                    }
                    break;
                case DOWNLOAD_DID_FAIL:
                    // Download failure and update failure share one path: dismiss, alert, and
                    // revert the language preference.
                    taxonomyUpdateFailed();
                    break;
                case WILL_LOAD_FULL_TAXONOMY:
                    if (progressDialog != null) {
                        progressDialog.setTitle(R.string.taxonomy_update_progress_title);
                        progressDialog.setMessage(getString(R.string
                                .taxonomy_update_progress_status_checking));
                        progressDialog.show();
                    }
                    break;
                case WILL_UPDATE:
                    // TODO: This message isn't ideal.  Maybe something more meaningful could be shown.
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(R.string.saving_update));
                    }
                    break;
                case UPDATE_IN_PROGRESS:
                    long currentCount = intent.getLongExtra("TAXONOMY_UPDATE_PROGRESS_CURRENT_COUNT", 0);
                    long totalCount = intent.getLongExtra("TAXONOMY_UPDATE_PROGRESS_TOTAL_COUNT", 0);
                    if (progressDialog != null) {
                        // The count is cast to float first so the division keeps its fraction; for
                        // example 250 of 1000 gives 0.25 × 100 = 25. The dialog then switches from
                        // a spinner to a 0–100 bar.
                        int progress = (int) ((((float) currentCount) / totalCount) * 100);
                        progressDialog.setProgress(progress);
                        progressDialog.setMax(100);
                        progressDialog.setIndeterminate(false);
                    }
                    break;
                case UPDATE_DID_COMPLETE:
                    if (progressDialog != null && !activity.isFinishing()) {
                        progressDialog.dismiss();
                    }
                    originalLocale = newLocale;
                    // The completed download is logged with the locale that was asked for.
                    Bundle b = new Bundle();
                    b.putString("locale_code", newLocale);
                    Utils.logEvent("Taxonomy_Downloaded", b);
                    break;
                case UPDATE_DID_FAIL:
                    taxonomyUpdateFailed();
                    break;
                default:
                    // By default, dismiss the dialog
                    if (progressDialog != null && !activity.isFinishing()) {
                        progressDialog.dismiss();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.tabbed_mychecklists);

        // Falls back to "en_US" when the language preference has never been set.
        originalLocale = Utilities.getPrefs(activity).getString(
                "edu.nornedor.birds.ebirdcore.preferences.taxonomy.language", "en_US");

        // getPreferences is private to this activity, so the remembered tab is not shared with
        // other screens.
        prefs = getPreferences(Context.MODE_PRIVATE);

        // Tab 0 (not submitted) is shown when nothing has been saved yet.
        int selectedtab = prefs.getInt("TABBED_CHECKLIST_TAB", 0);

        innerView = (View) findViewById(R.id.bottomMenuContainer);

        // find a better way to handle it
        bottomMenuHelper.handleInnerView(activity, innerView, 1);

        trackWarningLayout = (LinearLayout) findViewById(R.id.track_warning_layout);

        // While TrackService runs, the bar opens the live checklist and finishes this screen;
        // otherwise the bar is hidden.
        if (Utils.isServiceRunning(TabbedMyChecklistsActivity.this, TrackService.class)) {
            trackWarningLayout.setVisibility(View.VISIBLE);
            trackWarningLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(Utils.gotoLiveCheckList(TabbedMyChecklistsActivity.this));
                    finish();
                }
            });
        } else {
            trackWarningLayout.setVisibility(View.GONE);
        }

        // find the viewpager that will host the slider
        pager = (NonSwipeableViewPager) findViewById(R.id.mychecklist_pager);
        tabLayout = (TabLayout) findViewById(R.id.mychecklist_tabs);


        // restore the last selected tab
        FragmentManager fm = getSupportFragmentManager();
        PagerAdapter pagerAdapter = new PagerAdapter(fm);
        pager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(pager);
        // The saved tab is restored before the tab listener is added, so restoring does not write
        // the preference again.
        pager.setCurrentItem(selectedtab);
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Every tap on a tab is saved, so the next visit opens on the same tab.
                setPreference("TABBED_CHECKLIST_TAB", tab.getPosition());

                if (tab.getPosition() == 1) {
                    Utils.logEvent("My_Checklists_Submitted_Tab_Clicked", new Bundle());
                }


            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        tabLayout.setTabsFromPagerAdapter(pagerAdapter);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);

        // The home button shows a menu icon and, in onOptionsItemSelected, opens the drawer
        // instead of going up.
        actionbar.setHomeAsUpIndicator(R.drawable.ic_menu_green);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        navMenuHelper = new NavMenuHelper(this, drawerLayout, navigationView);
        navMenuHelper.handleNavMenu();

        drawerLayout.addDrawerListener(
                new DrawerLayout.SimpleDrawerListener() {
                    @Override
                    public void onDrawerStateChanged(int newState) {
                        // A settling drawer that is not yet open is about to open, so the nav
                        // fields are refreshed before they show.
                        if (newState == DrawerLayout.STATE_SETTLING) {
                            if (!drawerLayout.isDrawerOpen(Gravity.START)) {
                                navMenuHelper.updateFields();
                            }
                        }
                    }
                });

    }

    /**
     * Writes to this activity's private preferences; apply saves in the background.
     */
    public void setPreference(String key, int position) {
        SharedPreferences preferenceManager = prefs;

        //Instance of editor
        SharedPreferences.Editor preferenceEditor = preferenceManager.edit();
        preferenceEditor.putInt(key, position);
        preferenceEditor.apply();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_tabbed_checklist_plus, menu);

        // Return true to display menu
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.menu_item_plus:
                // Tapping plus resets the remembered tab to 0, brings HomeActivity to the front,
                // and finishes this screen.
                setPreference("TABBED_CHECKLIST_TAB", 0);
                Intent basic = new Intent(activity, HomeActivity.class);
                basic.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(basic);
                finish();
                break;

            case android.R.id.home:
                drawerLayout.openDrawer(GravityCompat.START);
                break;


        }
        // Every item, including the handled ones, still goes on to the superclass.
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any request code counts; RESULT_OK alone starts the update with the installed locale and
        // the current stored language.
        if (resultCode == RESULT_OK) {
            forceCheckForTaxonomyUpdate(originalLocale, Utilities.getPrefs(activity)
                    .getString("edu.nornedor.birds.ebirdcore.preferences.taxonomy.language", "en_US"));
        }
    }

    public void forceCheckForTaxonomyUpdate(String oldLocale, String newLocaleLocal) {
        newLocale = newLocaleLocal;
        // The receiver is registered before the service starts so its first notifications reach
        // it. onActivityResult runs before onResume, so the receiver stays active until the next
        // pause.
        LocalBroadcastManager.getInstance(this).registerReceiver(taxonomyMessageReceiver,
                new IntentFilter("edu.nornedor.birds.ebird.notifications.taxonomy_update"));
        // The dialog is created and shown only once; later calls reuse the existing dialog without
        // showing it again.
        if (progressDialog == null) {
            progressDialog = DialogUtils.makeIndeterminateProgressDialog(activity,
                    getString(R.string.taxonomy_update_progress_title), null);
            progressDialog.setMessage(getString(R.string.taxonomy_update_progress_status_checking));
            progressDialog.show();
        }
        Intent intent = new Intent(this, TaxonomyUpdateService.class);
        intent.putExtra("edu.nornedor.birds.ebird.locale_change", true);
        // From Android O on, a background app must start this as a foreground service.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, intent);
        } else {
            startService(intent);
        }


    }

    /**
     * Shows the failure alert and writes originalLocale back, so the language preference matches
     * the taxonomy still in use.
     */
    private void taxonomyUpdateFailed() {
        progressDialog.dismiss();
        DialogUtils.alert(this,
                getString(R.string.activity_home_taxonomy_update_failure_message));

        //revert locale setting
        Utilities.getPrefs(this).edit()
                .putString("edu.nornedor.birds.ebirdcore.preferences.taxonomy.language", originalLocale)
                .apply();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // find a better way to handle it
        bottomMenuHelper.handleInnerView(activity, innerView, 1);
        navMenuHelper.updateUserAfterAccountChange();
        toggleRecordingBar();
        if (progressDialog != null && progressDialog.isShowing()) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            lbm.unregisterReceiver(taxonomyMessageReceiver);
            lbm.registerReceiver(taxonomyMessageReceiver,
                    new IntentFilter("edu.nornedor.birds.ebird.notifications.taxonomy_update"));
        }
    }

    @Override
    protected void onPause() {
        // Unregistering in both onPause and onStop is harmless, because LocalBroadcastManager
        // ignores a receiver that is not registered.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(taxonomyMessageReceiver);
        super.onPause();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(taxonomyMessageReceiver);
        super.onStop();
    }

    /**
     * Hands the badge refresh to the bottom menu helper for this activity.
     */
    public void updateCheckListBadgeCount() {
        bottomMenuHelper.updateCheckListBadgeCount(activity);
    }

    /**
     * Same check as in onCreate, run on every resume, except that here a tap on the bar does not
     * finish this screen.
     */
    public void toggleRecordingBar() {
        if (Utils.isServiceRunning(TabbedMyChecklistsActivity.this, TrackService.class)) {
            trackWarningLayout.setVisibility(View.VISIBLE);
            trackWarningLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(Utils.gotoLiveCheckList(TabbedMyChecklistsActivity.this));
                }
            });
        } else {
            trackWarningLayout.setVisibility(View.GONE);
        }
    }
}
