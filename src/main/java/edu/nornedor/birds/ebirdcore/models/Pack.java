/*
 * An offline species pack (a region's centroids and filters), stored in the Pack table.
 */
package edu.nornedor.birds.ebirdcore.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * The server's pack list is read into this class with Jackson: packName, url, regionCode,
 * lastEditedDt, packSizeBytes, nearby, numCentroids and numZipEntries come from the JSON, other
 * JSON fields are skipped. installed, nearbyOrder and updateAvailable are kept by the app:
 * installed is 2 once the pack is in the database, 1 for a nearby pack that is not installed,
 * 0 or -1 otherwise. A pack with a null packSizeBytes is a header row of the pack lists.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Pack extends EBirdModel {

    public String packName;

    public String url;

    public String regionCode;

    public Date lastEditedDt;

    public Long packSizeBytes;

    public Integer installed = 0;

    public boolean nearby;

    public int nearbyOrder;

    public boolean updateAvailable;

    public int numCentroids;

    public int numZipEntries;
}
