/*
 * Stand-in for com.google.android.libraries.places.widget.Autocomplete, written for this project
 * (the Places library needs Google's servers and the Play services app): the intent that starts
 * the stand-in AutocompleteActivity, and the readers of its result.
 */
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {

    static final String EXTRA_FIELDS = "com.google.android.libraries.places.stub.FIELDS";
    static final String EXTRA_PLACE = "com.google.android.libraries.places.stub.PLACE";
    static final String EXTRA_STATUS = "com.google.android.libraries.places.stub.STATUS";

    private Autocomplete() {
    }

    public static Place getPlaceFromIntent(Intent intent) {
        return intent.getParcelableExtra(EXTRA_PLACE);
    }

    public static Status getStatusFromIntent(Intent intent) {
        Status status = intent == null ? null : intent.getParcelableExtra(EXTRA_STATUS);
        return status != null ? status : Status.RESULT_INTERNAL_ERROR;
    }

    public static final class IntentBuilder {
        private final List<Place.Field> fields;

        /** Both modes show the same stand-in screen. */
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
            if (mode == null) throw new NullPointerException("mode must not be null");
            this.fields = fields;
        }

        public Intent build(Context context) {
            String[] names = new String[fields.size()];
            for (int i = 0; i < names.length; i++) names[i] = fields.get(i).name();
            return new Intent(context, AutocompleteActivity.class).putExtra(EXTRA_FIELDS, names);
        }
    }
}
