/*
 * One taxon on a regional checklist, with its date-dependent count limits (ChecklistTaxonLimit).
 * Built from a checklist detail answer, a pack bucket or a country filter entry; all of them name
 * the species ("speciesCode" or "s") and may list limits ("limits" or "l") as [month, day, number]
 * triples or {"month", "day", "number"} objects.
 */
package edu.nornedor.birds.ebirdcore.models;

import com.raizlabs.android.dbflow.sql.language.Delete;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecklistTaxon extends EBirdModel implements JsonModel {

    public String checklistID;

    public String speciesCode;

    transient Checklist checklistModelContainer;

    /** Limits read from JSON, written with the next save. */
    transient List<ChecklistTaxonLimit> pendingLimits;

    public ChecklistTaxon() {
    }

    public ChecklistTaxon(JSONObject jsonObject) throws JSONException {
        loadFromJsonObject(jsonObject);
    }

    /** The object and its checklistID are kept in step; null clears both. */
    public void setChecklist(Checklist checklist) {
        checklistModelContainer = checklist;
        checklistID = checklist != null ? checklist.getChecklistID() : null;
    }

    @Override
    public void loadFromJsonObject(JSONObject jsonObject) throws JSONException {
        loadEntry(jsonObject, null);
    }

    /** Reads one bucket of a pack centroid's core data ("s", the frequencies "b" and limits "l"). */
    public void loadPackCentroidsFromJsonObject(JSONObject bucket, Date date) throws JSONException {
        loadEntry(bucket, date);
    }

    /** Reads one entry of a country filter's "limits" array. */
    public void loadCountryCentroidsFromJsonObject(JSONObject entry, Date date) throws JSONException {
        loadEntry(entry, date);
    }

    private void loadEntry(JSONObject entry, Date date) throws JSONException {
        if (entry == null) {
            throw new JSONException("No checklist taxon entry");
        }
        speciesCode = entry.has("speciesCode") ? entry.getString("speciesCode") : entry.getString("s");
        JSONArray limits = entry.has("limits") ? entry.optJSONArray("limits") : entry.optJSONArray("l");
        pendingLimits = new ArrayList<>();
        if (limits == null) {
            return;
        }
        for (int i = 0; i < limits.length(); i++) {
            ChecklistTaxonLimit limit = new ChecklistTaxonLimit();
            Object value = limits.get(i);
            if (value instanceof JSONArray) {
                JSONArray triple = (JSONArray) value;
                limit.month = triple.getInt(0);
                limit.day = triple.getInt(1);
                limit.number = triple.getInt(2);
            } else {
                JSONObject object = (JSONObject) value;
                limit.month = object.getInt("month");
                limit.day = object.getInt("day");
                limit.number = object.getInt("number");
            }
            limit.createdAt = date;
            limit.updatedAt = date;
            pendingLimits.add(limit);
        }
        // The species lists read limits in date order.
        Collections.sort(pendingLimits, new Comparator<ChecklistTaxonLimit>() {
            @Override
            public int compare(ChecklistTaxonLimit l, ChecklistTaxonLimit r) {
                return l.month != r.month ? Integer.compare(l.month, r.month) : Integer.compare(l.day, r.day);
            }
        });
    }

    /** Saves the taxon, then any limits read from JSON under its _ID. */
    @Override
    public boolean save() {
        boolean saved = super.save();
        if (pendingLimits != null && _ID > 0) {
            for (ChecklistTaxonLimit limit : pendingLimits) {
                limit._checklistTaxonID = _ID;
                if (limit.createdAt == null) {
                    limit.createdAt = createdAt;
                    limit.updatedAt = updatedAt;
                }
                limit.save();
            }
            pendingLimits = null;
        }
        return saved;
    }

    /** Deletes the taxon with its limits. */
    @Override
    public boolean delete() {
        new Delete().from(ChecklistTaxonLimit.class)
                .where(ChecklistTaxonLimit$Table._checklistTaxonID.eq(_ID))
                .query();
        return super.delete();
    }
}
