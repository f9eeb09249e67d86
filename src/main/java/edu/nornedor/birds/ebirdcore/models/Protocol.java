package edu.nornedor.birds.ebirdcore.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents an eBird protocol.
 */
public class Protocol extends ArchivableModel {

    /** ID for this protocol. */
    String protocolID;

    /** The project that this protocol belongs to. */
    String projId; /* id of the project. */

    /** The name of this protocol. */
    String name;

    /** A description of this protocol. */
    String desc;

    /** The order in which this protocol should be displayed on the GUI. */
    int displayOrder;

    /** Is this the principal protocol in its project? */
    boolean principal;

    /**
     * Specifies which fields the checklist and observation forms should contain.
     */
    List<String> fields;

    /** Fields that are required to be filled in. */
    List<String> requiredFields;

    /**
     * Specifies which auxiliary fields should be available for this protocol.
     */
    List<String> obsAuxTypes;

    /**
     * Auxiliary observation fields.
     */
    List<String> obsAuxFields;

    /**
     * Specifies which subobservation fields should be available for this
     * protocol.
     */
    List<String> subAuxFields;

    /** Subobservation fields that are required to be filled in. */
    List<String> requiredSubAuxFields;

    /** This is just for DBflow, we should not access it directly.
     *  It is only for DBflow purposes. */
   @JsonIgnore public String fieldsToString;
   @JsonIgnore public String requiredFieldsToString;
   @JsonIgnore public String obsAuxTypesToString;
   @JsonIgnore public String obsAuxFieldsToString;
   @JsonIgnore public String subAuxFieldsToString;
   @JsonIgnore public String requiredSubAuxFieldsToString;

    /** This indicates whether this Protocol allows for new Submissions. */
    public Boolean newSubmissionEnabled;

    // Getters and setters

    public String getProtocolID() {
        return protocolID;
    }

    public void setProtocolID(String protocolID) {
        this.protocolID = protocolID;
    }

    public String getProjId() {
        return projId;
    }

    public void setProjId(String projId) {
        this.projId = projId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public boolean isPrincipal() {
        return principal;
    }

    public void setPrincipal(boolean principal) {
        this.principal = principal;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public List<String> getRequiredFields() {
        return requiredFields;
    }

    public void setRequiredFields(List<String> requiredFields) {
        this.requiredFields = requiredFields;
    }

    public List<String> getObsAuxTypes() {
        return obsAuxTypes;
    }

    public void setObsAuxTypes(List<String> obsAuxTypes) {
        this.obsAuxTypes = obsAuxTypes;
    }

    public List<String> getObsAuxFields() {
        return obsAuxFields;
    }

    public void setObsAuxFields(List<String> obsAuxFields) {
        this.obsAuxFields = obsAuxFields;
    }

    public List<String> getSubAuxFields() {
        return subAuxFields;
    }

    public void setSubAuxFields(List<String> subAuxFields) {
        this.subAuxFields = subAuxFields;
    }

    public List<String> getRequiredSubAuxFields() {
        return requiredSubAuxFields;
    }

    public void setRequiredSubAuxFields(List<String> requiredSubAuxFields) {
        this.requiredSubAuxFields = requiredSubAuxFields;
    }


    // Helper Getters and Setters for DBFlow

    public String getFieldsToString() {
        // Joins the list's toString with the brackets and any double quotes stripped, so ["a","b"]
        // becomes "a, b" with a space after each comma. This throws if fields is null.
        return getFields().toString().replaceAll("\\[|\\]","").replaceAll("\"","");
    }

    public ArrayList getFieldsAsList() {
        // This reads the persisted column, not the live list, and splits on commas, dropping any
        // whitespace after each one, so "a, b" comes back as "a" and "b". An empty column gives a
        // one-element list holding "", and a null column throws.
        return new ArrayList<>(Arrays.asList(fieldsToString.replaceAll("\\[|\\]","").split(",\\s*")));
    }

    public void setFields(String fieldsString) {
        // Builds the list from a comma-separated string, with or without brackets. Elements are
        // not trimmed, and "" becomes a list holding one empty string rather than an empty list.
        fields = new ArrayList<>(Arrays.asList(fieldsString.replaceAll("\\[|\\]","").split(",")));
    }

    public String getSubAuxFieldsToString() {
        return getSubAuxFields().toString().replaceAll("\\[|\\]","").replaceAll("\"","");
    }

    public ArrayList getSubAuxFieldsAsList() {
        return new ArrayList<>(Arrays.asList(subAuxFieldsToString.replaceAll("\\[|\\]","").split(",\\s*")));
    }

    public void setSubAuxFields(String subAuxFieldsString) {
        subAuxFields = new ArrayList<>(Arrays.asList(subAuxFieldsString.replaceAll("\\[|\\]","").split(",")));
    }

     public String getRequiredFieldsToString() {
        return getRequiredFields().toString().replaceAll("\\[|\\]","").replaceAll("\"","");
    }

    public ArrayList getRequiredFieldsAsList() {
        return new ArrayList<>(Arrays.asList(requiredFieldsToString.replaceAll("\\[|\\]","").split(",")));
    }

    public void setRequiredFields(String requiredFieldsString) {
        requiredFields = new ArrayList<>(Arrays.asList(requiredFieldsString.replaceAll("\\[|\\]","").split(",")));
    }

    public String getObsAuxTypesToString() {
        return getObsAuxTypes().toString().replaceAll("\\[|\\]","").replaceAll("\"","");
    }

    public ArrayList getObsAuxTypesAsList() {
        // This is the only AsList reader that tolerates a null column and returns an empty list
        // for it. The other AsList readers throw on a null column.
        if(obsAuxTypesToString == null)
        {
            return new ArrayList<>();
        }
        else {
            // This split keeps the same spacing behaviour as getFieldsAsList: any whitespace after a
            // comma is dropped.
            return new ArrayList<>(Arrays.asList(obsAuxTypesToString.replaceAll("\\[|\\]", "").split(",\\s*")));
        }
    }

    public void setObsAuxTypes(String obsAuxTypesString) {
        obsAuxTypes = new ArrayList<>(Arrays.asList(obsAuxTypesString.replaceAll("\\[|\\]","").split(",")));
    }

    public String getObsAuxFieldsToString() {
        return getObsAuxFields().toString().replaceAll("\\[|\\]","").replaceAll("\"","");
    }

    public ArrayList getObsAuxFieldsAsList() {
        return new ArrayList<>(Arrays.asList(obsAuxFieldsToString.replaceAll("\\[|\\]","").split(",\\s*")));
    }

    public void setObsAuxFields(String obsAuxFieldsString) {
        obsAuxFields = new ArrayList<>(Arrays.asList(obsAuxFieldsString.replaceAll("\\[|\\]","").split(",")));
    }

    public String getRequiredSubAuxFieldsToString() {
        return getRequiredSubAuxFields().toString().replaceAll("\\[|\\]","").replaceAll("\"","");
    }

    public ArrayList getRequiredSubAuxFieldsAsList() {
        return new ArrayList<>(Arrays.asList(requiredSubAuxFieldsToString.replaceAll("\\[|\\]","").split(",")));
    }

    public void setRequiredSubAuxFields(String requiredSubAuxFieldsString) {
        requiredSubAuxFields = new ArrayList<>(Arrays.asList(requiredSubAuxFieldsString.replaceAll("\\[|\\]","").split(",")));
    }

    /** Returns the most recently-updated protocol with a given ID,
     * or <code>null</code> if there isn't one. */
    public static Protocol getProtocol(String id) {
        List<Protocol> protocols = new ArrayList<>();
        // A null or blank id skips the query and so always yields null.
        if (id != null && !id.trim().isEmpty()) {
            // Rows are sorted by updatedAt ascending, so the last element is the most recently
            // updated. Several rows can share a protocolID, because the table's only key is _ID.
            protocols = SQLite.select().from(Protocol.class).where(Protocol$Table.protocolID.eq(id))
                    .orderBy(Protocol$Table.updatedAt, true).queryList();
        }
        if (protocols.size() > 0) {
            // This picks the newest row. Rows with a null updatedAt sort first in SQLite, so they
            // are chosen only if nothing newer exists.
            return protocols.get(protocols.size() - 1);
        } else {
            return null;
        }
    }

}
