/*
 * Screen that hosts the portal selection layout, showing an up arrow in the action bar when one
 * exists and treating that arrow like the back button.
 */
package edu.nornedor.birds.ebirdcore.activities;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.R;

public class PortalSelectionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.d();
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        // The support action bar is null when the theme provides none, so the up arrow is only
        // enabled if one exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_portal_selection);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean consumed;

        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow pops this screen like back rather than navigating to a declared
                // parent.
                onBackPressed();
                consumed = true;
                break;
            default:;
                consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }
}
