/*
 * Stand-in for com.google.android.gms.location.Priority of Play services location, written for
 * this project (the library needs the Play services app). Values as in the library.
 */
package com.google.android.gms.location;

public final class Priority {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {
    }
}
