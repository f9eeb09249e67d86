/*
 * Stand-in for the R class of the Places library, written for this project (the library is not
 * used here: it needs Google's servers and the Play services app). Only the ids the code looks up
 * in the stand-in AutocompleteSupportFragment's view; the view ids are made at run time.
 */
package com.google.android.libraries.places;

import android.view.View;

public final class R {

    private R() {
    }

    public static final class id {
        public static final int places_autocomplete_search_button = View.generateViewId();
        public static final int places_autocomplete_search_input = View.generateViewId();

        private id() {
        }
    }
}
