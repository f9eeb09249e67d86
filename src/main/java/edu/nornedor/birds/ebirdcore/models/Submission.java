/*
 * Holds one checklist submission's effort data and links it to a location, a user and a portal.
 * Each link is kept both as a stored key and as an object loaded on demand: setters update both
 * together, and getters load the object by its key on first use and cache it. save and update read
 * the stored row before writing, so that afterwards the location the row pointed to before can be
 * checked for removal.
 */
package edu.nornedor.birds.ebirdcore.models;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Submission extends EBirdModel {
    public Date startTime;
    public String timeZone;
    public String comments;
    public double distance;
    public int duration;
    public int observers;

    public String protocolId;

    public Boolean allReported;

    public String projectsList;

    /**
     * New objects start as "unsubmitted"; loadFromCursor replaces this with the stored value.
     */
    public String status = "unsubmitted";

    public String uploadId;

    public String buddies;

    public double originalLat;

    public double originalLng;

    public int recommended;

    public Boolean soundId;

    public int numSpecies;

    public String userDisplayName;

    public boolean hasNonChecklistBirds;

    public boolean offline = false;

    public double area;

    Long _locationID;

    @JsonIgnore
    BirdingLocation birdingLocationModelContainer;

    Long _userID;

    @JsonIgnore
    User userModelContainer;

    // portal
    String portalID;
    @JsonIgnore
    Portal portalModelContainer;

    @JsonIgnore
    public void setLocation(BirdingLocation value) {
        birdingLocationModelContainer = value;
        _locationID = (birdingLocationModelContainer != null) ? birdingLocationModelContainer._ID : null;
    }

    @JsonIgnore
    public BirdingLocation getLocation() {
        // The loaded location is cached. If no row matches, querySingle gives null, so the lookup
        // runs again on the next call.
        if ((birdingLocationModelContainer == null) && (_locationID != null)) {
            // get me a location!
            birdingLocationModelContainer = SQLite.select().from(BirdingLocation.class)
                                                    .where(BirdingLocation$Table._ID.eq(_locationID))
                                                    .querySingle();
        }
        return birdingLocationModelContainer;
    }

    @JsonIgnore
    public void setUser(User value) {
        userModelContainer = value;
        _userID = (userModelContainer != null) ? userModelContainer._ID : null;
    }

    @JsonIgnore
    public User getUser() {
        if (userModelContainer == null && _userID != null) {
            userModelContainer = SQLite.select().from(User.class)
                                         .where(User$Table._ID.eq(_userID))
                                         .querySingle();
        }
        return userModelContainer;
    }

    @JsonIgnore
    public void setPortal(Portal value) {
        portalModelContainer = value;
        portalID = (portalModelContainer != null) ? portalModelContainer.portalID : null;
    }

    @JsonIgnore
    public Portal getPortal() {
        if ((portalModelContainer == null) && (portalID != null)) {
            portalModelContainer = SQLite.select().from(Portal.class)
                                           .where(Portal$Table.portalID.eq(portalID))
                                           .querySingle();
        }
        return portalModelContainer;
    }

    /**
     * The LEFT JOIN leaves the CT columns null for observations whose species code has no
     * ChecklistTaxon row in the given checklist, and the IS NULL filter keeps only those rows. The
     * method only sets the field; a later save or update stores it.
     */
    public void checkForNonChecklistBirds(String checklistID) {
        // the checklist ID is bound as a query argument; a null ID is compared as the text "null"
        String query = String.format(Locale.US, "SELECT * " +
                "FROM Observation O " +
                "LEFT JOIN ChecklistTaxon CT ON CT.speciesCode = O.speciesCode AND CT.checklistID = ? " +
                "WHERE O.submissionId = %d " +
                "AND CT.checklistID IS NULL", _ID);
        Cursor c = EBirdDatabase.getDatabase().rawQuery(query, new String[]{String.valueOf(checklistID)});
        hasNonChecklistBirds = (c.getCount() > 0);
        Log.d("Submission has non-checklist birds? " + hasNonChecklistBirds);
        c.close();
    }

    @Override
    public boolean save() {
        // The old row must be read before super.save, because after the write it would already
        // point to the new location. The cleanup call runs whatever super.save returns.
        Submission oldSubmission = persistedModel();
        boolean success = super.save();
        if (oldSubmission != null && oldSubmission.getLocation() != null) {
            oldSubmission.getLocation().deleteIfNoLongerInUse();
        }
        return success;
    }

    @Override
    public boolean update() {
        // Same sequence as save: capture the stored location, write, then let that old location
        // check whether it is still used.
        Submission oldSubmission = persistedModel();
        boolean success = super.update();
        if (oldSubmission != null && oldSubmission.getLocation() != null) {
            oldSubmission.getLocation().deleteIfNoLongerInUse();
        }
        return success;
    }

    private Submission persistedModel() {
        Submission oldSubmission = null;
        if (this.exists()) {
            // Returns null when this submission has not been stored yet, so the callers skip the
            // location cleanup.
            oldSubmission = SQLite.select().from(getClass()).where(Submission$Table._ID.eq(_ID)).querySingle();
        }
        return oldSubmission;
    }

    // things we don't want getting persisted.

    @JsonIgnore
    private String effortDistanceEnteredUnit;

    /**
     * effortDistanceEnteredUnit has no column in Submission$Table and is ignored by Jackson, so it
     * lives only on the object in memory.
     */
    @JsonIgnore
    public String getEffortDistanceEnteredUnit() {
        return effortDistanceEnteredUnit;
    }

    @JsonIgnore
    public void setEffortDistanceEnteredUnit(String unit) {
        effortDistanceEnteredUnit = unit;
    }

    /**
     * Builds "year^month^day^portalID" from startTime in the device's default time zone, not the
     * timeZone field. Calendar.MONTH counts from 0, so the +1 turns January into 1. startTime and
     * getPortal() must both be non-null.
     */
    public String getSettingsComparisonString() {
        Calendar c = Calendar.getInstance();
        c.setTime(startTime);

        String comparisonString = c.get(Calendar.YEAR) + "^";
        comparisonString += (c.get(Calendar.MONTH) + 1) + "^";
        comparisonString += c.get(Calendar.DAY_OF_MONTH) + "^";
        comparisonString += getPortal().portalID;

        return comparisonString;
    }
}
