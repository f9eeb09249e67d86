/*
 * Stand-in for com.google.android.libraries.places.widget.AutocompleteActivity, written for this
 * project (the Places library needs Google's servers and the Play services app): a screen with the
 * search row (SearchRow). A found place ends it with RESULT_OK, a failed lookup with RESULT_ERROR
 * and the Status; Back ends it with RESULT_CANCELED. Read the result with Autocomplete.
 * It must be declared in the app's manifest (the library's own manifest is not merged here).
 */
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;

public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    private SearchRow row;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        row = new SearchRow(this, this::search);
        setContentView(row.view);
        row.input.requestFocus();
    }

    private void search() {
        List<Place.Field> fields = new ArrayList<>();
        String[] names = getIntent().getStringArrayExtra(Autocomplete.EXTRA_FIELDS);
        if (names != null) for (String name : names) fields.add(Place.Field.valueOf(name));
        PlaceLookup.find(this, row.input.getText().toString(), fields, new PlaceLookup.Answer() {
            @Override
            public void found(Place place) {
                setResult(RESULT_OK, new Intent().putExtra(Autocomplete.EXTRA_PLACE, place));
                finish();
            }

            @Override
            public void failed(Status status) {
                setResult(RESULT_ERROR, new Intent().putExtra(Autocomplete.EXTRA_STATUS, status));
                finish();
            }
        });
    }
}
