/*
 * Model for a birding location: its coordinates, region codes and names, flags, and links to a
 * Checklist and a User. Each link is kept both as a cached object and as the id value stored in
 * the table. It can be filled from a JSON object, or saved and restored through an Android Bundle,
 * where a stored location travels as its _ID alone and an unsaved one as its fields. Display names
 * come from the first geocoder address or from a timestamp. Rows are written and read by
 * BirdingLocation$Table, and SQLite queries here fetch linked rows on demand.
 */
package edu.nornedor.birds.ebirdcore.models;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BirdingLocation extends ArchivableModel implements JsonModel {

    /**
     * When this key is present in a Bundle, fromBundle reloads the row by _ID instead of
     * rebuilding the location from fields.
     */
    private static final String BUNDLE_ID = "edu.nornedor.birds.ebirdcore.bundle.birding_location.id";

    public Date lastUsed;
    public Double latitude;
    public Double longitude;
    public String locationID;
    public boolean hotspot;
    public boolean projectLoc;
    public String name;
    public String lastEdited;
    public String countryCode;
    public String subnational1Code;
    public String subnational2Code;
    public String countryName;
    public String subnational1Name;
    public String subnational2Name;
    public int freqCacheKey;
    public int recommended;

    /**
     * Cached Checklist. checklistID is the value stored in the table, and setChecklist keeps the
     * two in step.
     */
    Checklist checklistModelContainer;

    String checklistID;

    /**
     * Cached User. _userID holds its _ID for the table.
     */
    User userModelContainer;

    Long _userID;

    @Override
    public String toString() {
        return String.format(
                "BirdingLocation _ID: %d / " +
                "lastUsed: %s / " +
                "latitude: %f / " +
                "longitude: %f / " +
                "locationID: %s / " +
                "hotspot: %b / " +
                "name: %s / " +
                "lastEdited: %s / " +
                "checklistModelContainer: %s",
                _ID, lastUsed, latitude, longitude, locationID, hotspot, name, lastEdited, checklistModelContainer);
    }

    public String getRegionNameFormatted() {
        // A null or empty subnational2Name gives the two-part form. For example, subnational2Name
        // null, subnational1Name "Ontario" and countryCode "CA" give "Ontario, CA".
        if(getSubnational2Name().length() == 0)
            return String.format(Locale.getDefault(), "%s, %s", subnational1Name, countryCode);
        else
            return String.format(Locale.getDefault(), "%s, %s, %s", subnational2Name, subnational1Name, countryCode);
    }

    private String getSubnational1Name() {
        if (subnational1Name == null || subnational1Name.length() == 0)
            return "";
        return subnational1Name;
    }

    private String getSubnational2Name() {
        if (subnational2Name == null || subnational2Name.length() == 0)
            return "";
        return subnational2Name;
    }

    @Override
    public void loadFromJsonObject(JSONObject jsonObject)
            throws JSONException {

        // getString throws JSONException when locId is missing, so that key is required and the
        // rest are optional. A missing lat or lng becomes NaN, not null.
        locationID = jsonObject.getString("locId");
        latitude = jsonObject.optDouble("lat");
        longitude = jsonObject.optDouble("lng");
        name = jsonObject.optString("locName");
        // editDt defaults to null, whereas the optString calls without a default give an empty
        // string for missing keys.
        lastEdited = jsonObject.optString("editDt", null);
        // A missing isHotspot counts as a hotspot.
        hotspot = jsonObject.optBoolean("isHotspot", true);

        countryCode = jsonObject.optString("countryCode");
        countryName = jsonObject.optString("countryName");
        subnational1Code = jsonObject.optString("subnational1Code");
        subnational1Name = jsonObject.optString("subnational1Name");
        subnational2Code = jsonObject.optString("subnational2Code");
        subnational2Name = jsonObject.optString("subnational2Name");

        //project location
        boolean check = false;
        // projectLoc is true only when projectIds is an array with at least one element. A missing
        // key, a non-array value or an empty array leaves it false.
        JSONArray array = jsonObject.optJSONArray("projectIds");
        if (array != null && array.length() >= 1)
            check = true;

        if (check == true)
            projectLoc = true;
        else
            projectLoc = false;
    }

    /**
     * True when either coordinate is null.
     */
    public boolean isMissingCoordinates() {
        return !(latitude != null && longitude != null);
    }

    /**
     * Coordinates must be non-null, because they are unboxed for the geocoder call. The name
     * becomes the first address plus the coordinates. With no address, or on IOException, it falls
     * back to setNameWithTimestamp using the current date and time.
     */
    public void setNameWithGeoCoderAndContext(Geocoder geocoder, Context context) {

        NumberFormat numberFormat = NumberFormat.getInstance();
        DateFormat dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        // Built before the lookup from the device's medium date format and its time format, so
        // both fallbacks can use it.
        String defaultName = dateFormat.format(new Date()) + " " + timeFormat.format(new Date());
        try {
            // Asks for at most one address.
            List<Address> results = geocoder.getFromLocation(latitude, longitude, 1);
            if (results.size() > 0) {
                Address address = results.get(0);
                // Null address parts are skipped. For example, sub-thoroughfare "12", thoroughfare
                // "Elm St", locality "Springfield", admin area "Ohio", country code "US" and
                // coordinates 39.9, -83.8 give "12 Elm St, Springfield, Ohio, US (39.9, -83.8)" in
                // an English locale.
                ArrayList<String> addressComponents = new ArrayList<String>();
                if (address.getThoroughfare() != null) {
                    if (address.getSubThoroughfare() != null) {
                        addressComponents.add(address.getSubThoroughfare() + " " + address.getThoroughfare());
                    } else {
                        addressComponents.add(address.getThoroughfare());
                    }
                }
                if (address.getLocality() != null) {
                    addressComponents.add(address.getLocality());
                }
                if (address.getAdminArea() != null) {
                    addressComponents.add(address.getAdminArea());
                }
                if (address.getCountryCode() != null) {
                    addressComponents.add(address.getCountryCode());
                }

                // this replaces an "en-dash"→“–” with a "hyphen-minus"→“-”
                this.name = TextUtils.join(", ", addressComponents).replace('–', '-') + " (" +
                        numberFormat.format(this.latitude) + ", " +
                        numberFormat.format(this.longitude) + ")";
            } else {
                setNameWithTimestamp(defaultName);
            }
        } catch (IOException e) {
            setNameWithTimestamp(defaultName);
        }
    }

    /**
     * Same lookup and composition as above, but it returns the result and leaves name unchanged.
     * With no address, or on IOException, it returns the current name, which may be null.
     */
    public String getNameWithGeoCoderAndContext(Geocoder geocoder, Context context) {
        NumberFormat numberFormat = NumberFormat.getInstance();

        try {
            List<Address> results = geocoder.getFromLocation(latitude, longitude, 1);
            if (results.size() > 0) {
                Address address = results.get(0);
                ArrayList<String> addressComponents = new ArrayList<String>();
                if (address.getThoroughfare() != null) {
                    if (address.getSubThoroughfare() != null) {
                        addressComponents.add(address.getSubThoroughfare() + " " + address.getThoroughfare());
                    } else {
                        addressComponents.add(address.getThoroughfare());
                    }
                }
                if (address.getLocality() != null) {
                    addressComponents.add(address.getLocality());
                }
                if (address.getAdminArea() != null) {
                    addressComponents.add(address.getAdminArea());
                }
                if (address.getCountryCode() != null) {
                    addressComponents.add(address.getCountryCode());
                }

                // this replaces an "en-dash"→“–” with a "hyphen-minus"→“-”
                return TextUtils.join(", ", addressComponents).replace('–', '-') + " (" +
                        numberFormat.format(this.latitude) + ", " +
                        numberFormat.format(this.longitude) + ")";
            } else {
                return this.name;
            }
        } catch (IOException e) {
            return this.name;
        }
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        String key;

        // A nonzero _ID marks a stored location, so only the key is written and fromBundle reloads
        // everything else from the database.
        if(this._ID != 0) {
            bundle.putLong(BUNDLE_ID, _ID);
        } else {
            key = "edu.nornedor.birds.ebirdcore.bundle.birding_location.name";
            bundle.putString(key, name);
            key = "edu.nornedor.birds.ebirdcore.bundle.birding_location.latitude";

            // Both coordinate keys are written together or not at all, matching fromBundle's check
            // for both.
            if (!isMissingCoordinates()) {
                bundle.putDouble(key, this.latitude);
                key = "edu.nornedor.birds.ebirdcore.bundle.birding_location.longitude";
                bundle.putDouble(key, this.longitude);
            }

            key = "edu.nornedor.birds.ebirdcore.bundle.birding_location.hotspot";
            bundle.putBoolean(key, hotspot);
            key = "edu.nornedor.birds.ebirdcore.bundle.birding_location.location_id";
            bundle.putString(key, locationID);
            // The first getChecklist call may query the database and caches the result for the
            // second.
            if(getChecklist() != null && getChecklist().getChecklistID() != null){
                key = "edu.nornedor.birds.ebirdcore.bundle.birding_location.checklist_id";
                bundle.putString(key, getChecklist().getChecklistID());
            }
        }

        return bundle;
    }

    public static BirdingLocation fromBundle(Bundle bundle) {
        BirdingLocation birdingLocation;
        String key;
        // Returns null when no row with that _ID exists.
        if(bundle.containsKey(BUNDLE_ID)){
            long _id = bundle.getLong(BUNDLE_ID);
            birdingLocation = SQLite.select()
                    .from(BirdingLocation.class)
                    .where(BirdingLocation$Table._ID.eq(_id))
                    .querySingle();
            return birdingLocation;
        }

        // Keys absent from the bundle leave defaults: getBoolean gives false for hotspot, and
        // getString gives null.
        birdingLocation = new BirdingLocation();
        key = "edu.nornedor.birds.ebirdcore.bundle.birding_location.name";
        birdingLocation.name = bundle.getString(key);

        key = "edu.nornedor.birds.ebirdcore.bundle.birding_location.latitude";
        String longitudeKey = "edu.nornedor.birds.ebirdcore.bundle.birding_location.longitude";
        if (bundle.containsKey(key) && bundle.containsKey(longitudeKey)) {
            birdingLocation.latitude = bundle.getDouble(key);
            birdingLocation.longitude = bundle.getDouble(longitudeKey);
        }

        key = "edu.nornedor.birds.ebirdcore.bundle.birding_location.hotspot";
        birdingLocation.hotspot = bundle.getBoolean(key);

        key = "edu.nornedor.birds.ebirdcore.bundle.birding_location.location_id";
        birdingLocation.locationID = bundle.getString(key);

        key = "edu.nornedor.birds.ebirdcore.bundle.birding_location.checklist_id";
        // The checklist is looked up by its ID. If no row matches, the location keeps no
        // checklist.
        if(bundle.containsKey(key)){
            String checklistID = bundle.getString(key);
            Checklist checklist =
                    SQLite.select()
                            .from(Checklist.class)
                            .where(Checklist$Table.checklistID.eq(checklistID))
                            .querySingle();
            if(checklist != null){
                birdingLocation.setChecklist(checklist);
            }
        }

        return birdingLocation;
    }

    public Location getLocation() {
        // The provider name is the simple class name. Coordinates must be non-null, since
        // setLatitude and setLongitude take primitives.
        Location location = new Location(this.getClass().getSimpleName());
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    public void setNameWithTimestamp(String timestamp) {
        NumberFormat numberFormat = NumberFormat.getInstance();

        // With coordinates, the name spans two lines. For example, timestamp "T" with 1.5 and 2.25
        // gives "T", a newline, then "1.5, 2.25" in an English locale. Without coordinates the
        // name is just the timestamp.
        if (!isMissingCoordinates()) {
            this.name = timestamp + "\n" +
                    numberFormat.format(latitude.doubleValue()) + ", " +
                    numberFormat.format(longitude.doubleValue());
        }
        else {
            this.name = timestamp;
        }
    }

    public void setAutoSelectedName(String name) {
        this.name = name;
    }

    public void setChecklist(Checklist model) {
        this.checklistModelContainer = model;
        // A null model clears both the cache and the stored ID.
        this.checklistID = (model != null) ? model.getChecklistID() : null;
    }

    public Checklist getChecklist() {
        // Loads lazily when only the ID is known. If no row matches, the result stays null and the
        // next call queries again.
        if (checklistModelContainer == null && checklistID != null) {
            checklistModelContainer =
                    SQLite.select().from(Checklist.class)
                            .where(Checklist$Table.checklistID.eq(checklistID)).querySingle();
        }
        return checklistModelContainer;
    }

    public void setUser(User model) {
        userModelContainer = model;
        _userID = (model != null) ? model._ID : null;
    }

    public User getUser() {
        // Same lazy load as getChecklist, keyed by _userID.
        if (userModelContainer == null && _userID != null) {
            userModelContainer = SQLite.select().from(User.class)
                    .where(User$Table._ID.eq(_userID)).querySingle();
        }
        return userModelContainer;
    }

    public boolean deleteIfNoLongerInUse(){
        // Locations carrying a locationID are never deleted here, and neither are ones that any
        // Submission still references by _ID. Returns true only after delete() has run.
        if(this.locationID != null)
            return false;

        List<Submission> submissions = SQLite.select()
                .from(Submission.class)
                .where(Submission$Table._locationID.eq(this._ID))
                .queryList();

        if(submissions.size() > 0)
            return false;

        this.delete();
        return true;
    }
}
