/*
 * Stand-in for com.google.android.libraries.places.widget.listener.PlaceSelectionListener, written
 * for this project (the Places library needs Google's servers and the Play services app).
 */
package com.google.android.libraries.places.widget.listener;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;

public interface PlaceSelectionListener {
    void onPlaceSelected(Place place);

    void onError(Status status);
}
