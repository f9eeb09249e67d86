/*
 * A regional checklist: the set of taxa expected at a location, with date-dependent count limits
 * per taxon (ChecklistTaxon, ChecklistTaxonLimit), identified by its eBird checklist ID. Comes from
 * the checklist lookup request, a pack centroid or a country filter.
 */
package edu.nornedor.birds.ebirdcore.models;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Checklist extends ArchivableModel implements JsonModel {

    /** Date formats accepted for "lastEditedDt", tried in this order. */
    private static final String[] EDIT_DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    public String checklistID;

    public Date lastEditedDate;

    /** Key of the frequency lists (FrequencyList and friends) that belong to this checklist. */
    public int freqCacheKey;

    /**
     * Taxa to store with the checklist on its next save; null leaves the stored taxa alone.
     */
    transient List<ChecklistTaxon> checklistTaxonList;

    public String getChecklistID() {
        return checklistID;
    }

    public void setChecklistID(String checklistID) {
        this.checklistID = checklistID;
    }

    public int getFreqCacheKey() {
        return freqCacheKey;
    }

    public void setFreqCacheKey(int freqCacheKey) {
        this.freqCacheKey = freqCacheKey;
    }

    public Date getLastEditedDate() {
        return lastEditedDate;
    }

    public void setLastEditedDate(Date lastEditedDate) {
        this.lastEditedDate = lastEditedDate;
    }

    /**
     * Sets the taxa that replace the stored ones on the next save.
     */
    public void setChecklistTaxonList(List<ChecklistTaxon> checklistTaxonList) {
        this.checklistTaxonList = checklistTaxonList;
    }

    /** The taxa set for saving, or else the stored taxa of this checklist ID. */
    public List<ChecklistTaxon> getChecklistTaxonList() {
        if (checklistTaxonList == null && checklistID != null) {
            return SQLite.select().from(ChecklistTaxon.class)
                    .where(ChecklistTaxon$Table.checklistID.eq(checklistID))
                    .queryList();
        }
        return checklistTaxonList;
    }

    /**
     * Reads a checklist lookup answer: {"checklistId": "CL24044", "freqCacheKey": 12,
     * "lastEditedDt": "2024-03-01 10:15"}; only checklistId is required.
     */
    @Override
    public void loadFromJsonObject(JSONObject jsonObject) throws JSONException {
        checklistID = jsonObject.getString("checklistId");
        freqCacheKey = jsonObject.optInt("freqCacheKey", freqCacheKey);
        String edited = jsonObject.optString("lastEditedDt", null);
        if (edited != null) {
            lastEditedDate = parseEditDate(edited);
        }
    }

    private static Date parseEditDate(String value) {
        for (String format : EDIT_DATE_FORMATS) {
            try {
                return new SimpleDateFormat(format, Locale.US).parse(value);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    /**
     * Saves the checklist, and when taxa were set, replaces the stored taxa of this checklist ID
     * (with their limits) by them.
     */
    @Override
    public boolean save() {
        boolean saved = super.save();
        if (checklistTaxonList != null) {
            deleteStoredTaxa();
            for (ChecklistTaxon checklistTaxon : checklistTaxonList) {
                checklistTaxon.setChecklist(this);
                checklistTaxon.save();
            }
            checklistTaxonList = null;
        }
        return saved;
    }

    /**
     * Deletes the checklist; its taxa and limits go too unless another row still holds the same
     * checklist ID.
     */
    @Override
    public boolean delete() {
        boolean deleted = super.delete();
        if (checklistID != null) {
            boolean stillUsed = SQLite.select().from(Checklist.class)
                    .where(Checklist$Table.checklistID.eq(checklistID))
                    .querySingle() != null;
            if (!stillUsed) {
                deleteStoredTaxa();
            }
        }
        return deleted;
    }

    private void deleteStoredTaxa() {
        if (checklistID == null) {
            return;
        }
        List<ChecklistTaxon> storedTaxa = SQLite.select().from(ChecklistTaxon.class)
                .where(ChecklistTaxon$Table.checklistID.eq(checklistID))
                .queryList();
        for (ChecklistTaxon storedTaxon : storedTaxa) {
            storedTaxon.delete();
        }
    }

    @Override
    public String toString() {
        return String.format("Checklist _ID: %d / checklistID: %s / freqCacheKey: %d", _ID, checklistID, freqCacheKey);
    }
}
