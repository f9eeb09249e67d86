/*
 * A filter centroid: a point with the checklist (species filter) used around it, stored in the
 * Centroid table.
 */
package edu.nornedor.birds.ebirdcore.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.raizlabs.android.dbflow.sql.language.SQLite;

/**
 * Country centroids have packId 0 and freqCacheKey 0; centroids of an installed pack carry the
 * pack's _ID, and those made from the user's own checklists carry packId 999. coreData keeps the
 * whole JSON entry the centroid was read from, whose "data" object holds the checklist. Entries
 * are read with Jackson, which fills lat and lng and skips every other JSON field.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Centroid extends ArchivableModel {

    double lat;

    double lng;

    String checklistId;

    String checklistName;

    int freqCacheKey;

    long packId;

    String coreData;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getChecklistId() {
        return checklistId;
    }

    public void setChecklistId(String checklistId) {
        this.checklistId = checklistId;
    }

    public String getChecklistName() {
        return checklistName;
    }

    public void setChecklistName(String checklistName) {
        this.checklistName = checklistName;
    }

    public int getFreqCacheKey() {
        return freqCacheKey;
    }

    public void setFreqCacheKey(int freqCacheKey) {
        this.freqCacheKey = freqCacheKey;
    }

    public long getPackId() {
        return packId;
    }

    public void setPackId(long packId) {
        this.packId = packId;
    }

    public String getCoreData() {
        return coreData;
    }

    public void setCoreData(String coreData) {
        this.coreData = coreData;
    }

    /**
     * A country centroid is named by its checklist, which is the country's name.
     */
    public String getCountryCentroidFilterName() {
        return checklistName != null ? checklistName : "";
    }

    /**
     * A pack centroid's checklist name followed by the name of the installed pack it came from,
     * e.g. "Tompkins (New York)"; just the checklist name when the pack is not installed.
     */
    public String getPackFilterName() {
        String name = checklistName != null ? checklistName : "";
        Pack pack = SQLite.select().from(Pack.class).where(Pack$Table._ID.eq(packId)).querySingle();
        if (pack != null && pack.packName != null && pack.packName.length() > 0) {
            return name.length() > 0 ? name + " (" + pack.packName + ")" : pack.packName;
        }
        return name;
    }
}
