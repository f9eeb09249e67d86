/*
 * Summary of one checklist, built either from JSON through the JsonProperty names or from a local
 * Submission. The checklist constructors copy ids, times and location, derive groupId from
 * buddies, and count species through EBirdUtils. They also set hasTimeElement from the start time
 * and inProject from the project list. getRegionNameFormatted and toString render the result.
 */
package edu.nornedor.birds.ebird.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.DatabaseUtilities;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SubmissionSummary {

    @JsonProperty("subId")
    public String uploadId;
    @JsonProperty("obsDt")
    public Date startTime;
    /**
     * True by default. The uploadId constructor sets it false, and the checklist constructors
     * clear it only for a start time of exactly midnight.
     */
    public boolean hasTimeElement = true;
    /**
     * Defaults to the device zone. The checklist constructors replace it with the checklist's zone
     * id, which TimeZone.getTimeZone maps to GMT when the id is unknown.
     */
    public TimeZone tz = TimeZone.getDefault();

    @JsonProperty("lastEditedDt")
    public Date lastEditedDt;

    @JsonProperty("locName")
    public String name;
    @JsonProperty("locId")
    public String locId;

    @JsonProperty("countyName")
    public String subnational2Name;
    @JsonProperty("stateName")
    public String subnational1Name;
    @JsonProperty("countryCode")
    public String countryCode;
    @JsonProperty("countryName")
    public String countryName;
    @JsonProperty("groupId")
    public String groupId;


    @JsonProperty("projId")
    public String portalId;
    public boolean inProject = false;
    @JsonProperty("numSpecies")
    public int numSpecies;

    public SubmissionSummary() {
    }

    /**
     * Builds a blank summary with the current time for the start and edit dates, empty strings,
     * zero species and no time element.
     */
    public SubmissionSummary(String uploadId) {
        this.uploadId = uploadId;
        this.startTime = new Date();
        this.tz = TimeZone.getDefault();
        this.lastEditedDt = new Date();

        this.name = "";
        this.locId = "";
        this.subnational1Name = "";
        this.subnational2Name = "";
        this.countryCode = "";
        this.countryName = "";
        this.groupId = "";
        this.portalId = "";
        this.numSpecies = 0;
        this.hasTimeElement = false;
        this.inProject = false;
    }


    /**
     * Fills the summary from a local checklist; lang is passed to the species lookup as is.
     * The two checklist constructors differ only in how species are loaded, so changes belong in
     * both.
     */
    public SubmissionSummary(Submission checklist, String lang) {
        BirdingLocation findLocation = checklist.getLocation();
        this.uploadId = checklist.uploadId;
        this.startTime = checklist.startTime;
        this.tz = TimeZone.getTimeZone(checklist.timeZone);
        this.lastEditedDt = checklist.updatedAt;
        // A null location throws on the first read and the exception is swallowed, leaving name
        // and the other location fields null.
        try {
            this.name = findLocation.name;
            this.locId = findLocation.locationID;
            this.subnational2Name = findLocation.subnational2Name;
            this.subnational1Name = findLocation.subnational1Name;
            this.countryCode = findLocation.countryCode;
            this.countryName = findLocation.countryName;
        } catch (NullPointerException e) {

        }

        // groupId is set only when buddies is non-null: a non-empty value gives the fixed group id
        // string and an empty one gives "". A null buddies leaves groupId null.
        try {
            if (checklist.buddies != null) {
                if (checklist.buddies.length() > 0) {
                    this.groupId = "GXXXXXXXXX";
                }else{
                    this.groupId = "";
                }
            }
        } catch (NullPointerException e) {
            Log.d(e.getMessage());
        }
        //PORTALS
        this.portalId = checklist.getPortal().getPortalID();
        //SPECIES
        this.numSpecies = EBirdUtils.getCheckedSpeciesCount(DatabaseUtilities.getSubmissionSpeciesWithAttributes(lang, this.uploadId), EBirdCoreConstants.getPrimarySpeciesForFrequencyLabels()).first;
        //Time: a start time of exactly midnight means no time was entered
        Calendar findTime = Calendar.getInstance();
        // The hours, minutes and seconds are read in the default time zone used by
        // Calendar.getInstance.
        findTime.setTime(this.startTime);
        int hours = findTime.get(Calendar.HOUR_OF_DAY);
        int minutes = findTime.get(Calendar.MINUTE);
        int seconds = findTime.get(Calendar.SECOND);

        if (hours == 0 && minutes == 0 && seconds == 0) {
            this.hasTimeElement = false;
        }

        // A projectsList of 0 to 2 characters leaves inProject false, while 3 or more characters
        // set it true.
        if (checklist.projectsList != null) {
            if (checklist.projectsList.length() > 2) {
                this.inProject = true;
            }
        }
    }

    /**
     * Follows the same steps as the lang constructor, except that species rows are read from
     * tableName through the given database name and wrapper.
     */
    public SubmissionSummary(String dbName, DatabaseWrapper dbWrapper, Submission checklist, String tableName) {
        BirdingLocation findLocation = checklist.getLocation();
        this.uploadId = checklist.uploadId;
        this.startTime = checklist.startTime;
        this.tz = TimeZone.getTimeZone(checklist.timeZone);
        this.lastEditedDt = checklist.updatedAt;
        try {
            this.name = findLocation.name;
            this.locId = findLocation.locationID;
            this.subnational2Name = findLocation.subnational2Name;
            this.subnational1Name = findLocation.subnational1Name;
            this.countryCode = findLocation.countryCode;
            this.countryName = findLocation.countryName;
        } catch (NullPointerException e) {

        }

        try {
            if (checklist.buddies != null) {
                if (checklist.buddies.length() > 0) {
                    this.groupId = "GXXXXXXXXX";
                }else{
                    this.groupId = "";
                }
            }
        } catch (NullPointerException e) {
            Log.d(e.getMessage());
        }
        //PORTALS
        this.portalId = checklist.getPortal().getPortalID();
        //SPECIES
        this.numSpecies = EBirdUtils.getCheckedSpeciesCount(DatabaseUtilities.getSubmissionSpeciesWithAttributes(dbName, dbWrapper, tableName, this.uploadId), EBirdCoreConstants.getPrimarySpeciesForFrequencyLabels()).first;
        //Time: a start time of exactly midnight means no time was entered
        Calendar findTime = Calendar.getInstance();
        findTime.setTime(this.startTime);
        int hours = findTime.get(Calendar.HOUR_OF_DAY);
        int minutes = findTime.get(Calendar.MINUTE);
        int seconds = findTime.get(Calendar.SECOND);

        if (hours == 0 && minutes == 0 && seconds == 0) {
            this.hasTimeElement = false;
        }

        if (checklist.projectsList != null) {
            if (checklist.projectsList.length() > 2) {
                this.inProject = true;
            }
        }
    }

    /**
     * A null county drops that part: county "A", state "B" and country code "CC" give "A, B, CC",
     * and the same values without a county give "B, CC".
     */
    public String getRegionNameFormatted() {
        // Condition for counties less locations
        if (this.subnational2Name == null)
            return String.format(Locale.getDefault(), "%s, %s", this.subnational1Name, this.countryCode);
        else
            return String.format(Locale.getDefault(), "%s, %s, %s", this.subnational2Name, this.subnational1Name, this.countryCode);
    }

    /**
     * Joins the species count, upload id, location name, group id, start time and portal id with
     * spaces. startTime must be set, because the no-argument constructor leaves it null.
     */
    @Override
    public String toString() {
        return this.numSpecies + " " + this.uploadId + " " + this.name + " " + this.groupId + " " + this.startTime.toString() + " " + this.portalId;
    }
}
