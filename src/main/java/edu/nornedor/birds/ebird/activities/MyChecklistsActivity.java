/*
 * Shows the current user's stored checklist submissions and lets the user refresh their statuses
 * or start a new checklist. The first load starts from onCreateOptionsMenu, once the refresh item
 * exists, and onResume reloads only after a load has finished. A database fetch task refills the
 * activity's list in place, enables or disables the refresh item by whether that list is empty,
 * then notifies the attached MyChecklistsFragment.
 */
package edu.nornedor.birds.ebird.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.analytics.Tracker;
import edu.nornedor.birds.ebird.fragments.MyChecklistsFragment;
import edu.nornedor.birds.ebirdcore.database.SubmissionsDBFetchTask;
import edu.nornedor.birds.ebirdcore.models.DisplaySubmission;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays the current user's checklist submissions and their statuses.
 */
public class MyChecklistsActivity extends BaseActivity {

    /**
     * The same list object lives as long as the activity. Loads clear and refill it instead of
     * replacing it, so any holder of the reference from getSubmissions sees the new data.
     */
    private List<DisplaySubmission> submissions = new ArrayList<>();
    /**
     * Set only when a fetch completes, so onResume cannot start a load before the options menu,
     * and with it refreshMenuItem, exists.
     */
    private boolean submissionsLoaded = false;
    private MenuItem refreshMenuItem;

    private MyChecklistsFragment fragment;

    public List<DisplaySubmission> getSubmissions() {
        return submissions;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_checklists);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.my_checklists);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d();
        if (submissionsLoaded) {
            loadSubmissions();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d();
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.menu_my_checklists, menu);
        refreshMenuItem = menu.findItem(R.id.menu_item_refresh);
        // The refresh item stays disabled until a fetch returns a non-empty list.
        disableRefreshMenuItem();
        loadSubmissions();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean selected;
        if (menuitem.getItemId() == R.id.menu_item_refresh) {
            Tracker.logUserAction(getString(R.string.event_my_checklists_refresh_tapped));
            // Refreshing statuses is handed to the fragment; this activity reloads its own list
            // only through loadSubmissions.
            fragment.updateStatuses();
            selected = true;
        } else {
            selected = super.onOptionsItemSelected(menuitem);
        }
        return selected;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Every attached fragment is cast to MyChecklistsFragment, so attaching any other type
        // throws ClassCastException.
        this.fragment = (MyChecklistsFragment) fragment;
    }

    private void enableRefreshMenuItem() {
        refreshMenuItem.setEnabled(true);
        refreshMenuItem.getIcon().setAlpha(255);
    }

    public void disableRefreshMenuItem() {
        refreshMenuItem.setEnabled(false);
        // Alpha runs from 0 to 255; 50 dims the icon, and enableRefreshMenuItem restores it to
        // fully opaque.
        refreshMenuItem.getIcon().setAlpha(50);
    }

    private void loadSubmissions() {
        new SubmissionsDBFetchTask(User.getCurrentUser(this))
                .execute(new SubmissionsDBFetchTask.OnPostExecuteListener() {
                    @Override
                    public void onPostExecute(List<DisplaySubmission> fetchedSubmissions) {
                        // Runs when the fetch finishes. With zero submissions refresh is disabled,
                        // e.g. a user with no stored checklists sees the item dimmed.
                        submissions.clear();
                        submissions.addAll(fetchedSubmissions);

                        if (submissions.size() > 0) {
                            enableRefreshMenuItem();
                        } else {
                            disableRefreshMenuItem();
                        }
                        // The fragment is told only once the list holds the new data, and the flag
                        // is set last so that later onResume calls reload.
                        fragment.submissionsLoaded();

                        submissionsLoaded = true;
                    }
                });
    }

    public void onCreateNewChecklistButtonClick(View view) {
        Intent intent = new Intent(this, LocationSelectionMethodActivity.class);
        startActivity(intent);
    }
}
