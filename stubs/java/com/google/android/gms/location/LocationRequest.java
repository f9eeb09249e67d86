/*
 * Stand-in for com.google.android.gms.location.LocationRequest of Play services location, written
 * for this project (the library needs the Play services app): priority and interval of the
 * updates asked for. Priorities are 100 (high accuracy), 102, 104 and 105, as in the library.
 */
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = Priority.PRIORITY_HIGH_ACCURACY;

    private int priority = 102;
    private long intervalMillis = 3_600_000L;

    /** @deprecated as in the library. */
    @Deprecated
    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        if (priority != 100 && priority != 102 && priority != 104 && priority != 105) {
            throw new IllegalArgumentException("priority " + priority + " is not a valid priority");
        }
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        if (millis < 0) throw new IllegalArgumentException("intervalMillis must be greater than or equal to 0");
        intervalMillis = millis;
        return this;
    }

    @Override
    public String toString() {
        return "LocationRequest[priority " + priority + ", every " + intervalMillis + " ms]";
    }
}
