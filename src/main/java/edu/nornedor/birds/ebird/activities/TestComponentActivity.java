/*
 * Shows the test_component_activity layout when the activity is created, with no further setup,
 * listeners or state changes after that.
 */
package edu.nornedor.birds.ebird.activities;

import android.os.Bundle;
import android.widget.LinearLayout;

import edu.nornedor.birds.ebird.R;

public class TestComponentActivity extends BaseActivity {
    private LinearLayout myLayout;
    private boolean flipper = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_component_activity);
    }
}
