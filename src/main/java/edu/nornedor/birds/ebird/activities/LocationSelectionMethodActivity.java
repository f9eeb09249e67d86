/*
 * Shows the screen for choosing how a checklist location is picked. It titles the action bar and,
 * for any portal other than the default "EBIRD", shows the portal's name as the subtitle. It
 * passes either an offline submission, loaded by id, or the flags and id of an existing submission
 * to the fragment declared in the layout. onInfoButtonClick maps the tag of the tapped info button
 * to an explanatory string and shows it.
 */
package edu.nornedor.birds.ebird.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.fragments.LocationSelectionMethodFragment;
import edu.nornedor.birds.ebirdcore.models.Portal;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Submission$Table;

public class LocationSelectionMethodActivity extends BaseActivity
{
    private SharedPreferences sharedPreferences;
    private String portalID;
    private boolean existingSubmission;
    public boolean editMode = false;
    private long sub_id;

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setContentView(R.layout.activity_location_selection_method);

        sharedPreferences = Utilities.getPrefs(this);
        // Falls back to "EBIRD" when no portal preference is saved.
        portalID = sharedPreferences.getString(getString(R.string.preference_portals_portal_id), "EBIRD");

        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null)
        {
            actionBar.setTitle(R.string.select_location);

            if (!portalID.equals("EBIRD")) {
                // The empty-string concatenation turns the portal name into a String for
                // setSubtitle.
                actionBar.setSubtitle(""+Portal.getPortal(portalID).getName());

            }
        }

        // Here the extra is read as a long submission id. The loaded row, or null if no row has
        // that id, is handed to the fragment.
        if (getIntent().hasExtra("edu.nornedor.birds.ebird.intent.extra.offline.submission.id")) {
            long offlineSubmissionId =
                getIntent().getLongExtra("edu.nornedor.birds.ebird.intent.extra.offline.submission.id", 0L);

            Submission offlineSubmission = SQLite.select().from(Submission.class).where(Submission$Table._ID.eq(offlineSubmissionId)).querySingle();
            // The fragment is looked up by its layout id, so setContentView must run before this.
            LocationSelectionMethodFragment locationSelectionMethodFragment =
                (LocationSelectionMethodFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_location_selection_method);
            locationSelectionMethodFragment.setOfflineSubmission(offlineSubmission);
        }
        if (getIntent().hasExtra("EXISTING_SUB")) {
            existingSubmission = getIntent().getBooleanExtra("EXISTING_SUB",false);
            editMode = getIntent().getBooleanExtra("EDIT_MODE",false);
            // Defaults to 0 when the extra is absent.
            sub_id = getIntent().getLongExtra("SUB_ID",0);

            LocationSelectionMethodFragment locationSelectionMethodFragment =
                    (LocationSelectionMethodFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_location_selection_method);

            locationSelectionMethodFragment.setExistingSubmission(existingSubmission);
            locationSelectionMethodFragment.setSub_id(sub_id);
        }

        setUpFinishBroadcastReceiver();
    }

    /**
     * The view's tag must be a LocationSelectionOption. Any option not listed below returns
     * without showing a dialog.
     */
    public void onInfoButtonClick(View v)
    {
        int resourceID;

        LocationSelectionMethodFragment.LocationSelectionOption locationSelectionOption = (LocationSelectionMethodFragment.LocationSelectionOption)v.getTag();

        switch(locationSelectionOption)
        {
            case RECENT_LOCATIONS:
                resourceID = R.string.info_choose_recent_location;
                break;

            case LOCATION_FROM_MAP:
                resourceID = R.string.info_choose_location_from_map;
                break;
            case OFFLINE_LOCATION:
                resourceID = R.string.info_create_offline_checklist;
                break;

            default:
                return;
        }

        DialogUtils.alert(this, resourceID);
    }
}
