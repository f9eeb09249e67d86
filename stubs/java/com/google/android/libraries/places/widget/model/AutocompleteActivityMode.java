/*
 * Stand-in for com.google.android.libraries.places.widget.model.AutocompleteActivityMode, written
 * for this project (the Places library needs Google's servers and the Play services app).
 */
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    FULLSCREEN, OVERLAY
}
