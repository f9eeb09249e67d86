/*
 * Trampoline that forwards its launching intent, with the intent's action and extras, to
 * SubmissionActivity and then finishes, so only the submission screen stays on the back stack.
 */
package edu.nornedor.birds.ebird.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import edu.nornedor.birds.ebird.R;

public class FilterRefreshActivity extends BaseActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.blank_view);

        Intent intent = getIntent();
        intent.setClass(FilterRefreshActivity.this, SubmissionActivity.class);
        startActivity(intent);
        finish();
    }
}
