/*
 * Stand-in for com.google.android.libraries.places.api.model.Place, written for this project (the
 * Places library needs Google's servers and the Play services app): a found place with the fields
 * that were asked for (the others are null, as in the library).
 */
package com.google.android.libraries.places.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public final class Place implements Parcelable {

    public enum Field {
        ID, DISPLAY_NAME, LOCATION
    }

    private final String id;
    private final String displayName;
    private final LatLng location;

    /** Keeps of id, displayName and location only what fields asks for. */
    public Place(List<Field> fields, String id, String displayName, LatLng location) {
        this.id = fields.contains(Field.ID) ? id : null;
        this.displayName = fields.contains(Field.DISPLAY_NAME) ? displayName : null;
        this.location = fields.contains(Field.LOCATION) ? location : null;
    }

    private Place(Parcel in) {
        id = in.readString();
        displayName = in.readString();
        location = in.readInt() == 1 ? LatLng.CREATOR.createFromParcel(in) : null;
    }

    public LatLng getLocation() {
        return location;
    }

    @Override
    public String toString() {
        return "Place{id=" + id + ", displayName=" + displayName + ", location=" + location + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(displayName);
        out.writeInt(location != null ? 1 : 0);
        if (location != null) location.writeToParcel(out, flags);
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };
}
