/*
 * Shows the search-hotspots-by-place layout as its own screen and closes it directly when Back is
 * pressed.
 */
package edu.nornedor.birds.ebird.activities;

import android.os.Bundle;

import edu.nornedor.birds.ebird.R;

public class SearchHotspotsByPlaceActivity extends BaseActivity {

    public boolean editMode =  false;
    private boolean existingSubmission;
    private long sub_id;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_hotspots_by_place);
    }
    @Override
    public void onBackPressed() {
        finish();
    }
}
