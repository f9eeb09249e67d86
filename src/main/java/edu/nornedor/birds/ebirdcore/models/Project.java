package edu.nornedor.birds.ebirdcore.models;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Persisted through Project$Table: each list field has a matching *ToString column, and only those
 * string columns reach the database, so a list survives a reload only if its string field was set
 * before saving.
 */
public class Project extends ArchivableModel {
    public static final String ALL_PROJECTS   = "ALL_PROJECTS";
    public              long         userId;
    public              int          projId;
    public              String       name;
    public              String       status;
    public              String       privacy;
    public              String       accessType;
    public              boolean      placeRestricted;
    public              String       projectImage;
    public              String       protocolsToString;
    // The database doesn't store collections within the object,
    // so they are kept as strings.
    List<String>                     protocols;
    List<String>                     subAuxFields;
    List<String>                     requiredSubAuxFields;
    List<String> projectTypes;
    public boolean userHasJoinedProject;
    public boolean personalLocationCreationAllowed;
    @JsonIgnore
    public String subAuxFieldsToString;
    @JsonIgnore
    public String requiredSubAuxFieldsToString;
    @JsonIgnore
    public String projectTypesToString;
    public String gridType;

    // Return list of protocols.
    public List<String> getProtocols() {
        return protocols;
    }

    // Set a list of protocols.
    public void setProtocols(final List<String> protocols) {
        this.protocols = protocols;
    }

    /**
     * Strips brackets, every space and double quotes, so ["a", "b"] gives a,b. Spaces inside an
     * entry are removed too, so "Stationary Count" comes back as StationaryCount.
     */
    public String getProtocolsToString() {
        return getProtocols().toString()
            .replaceAll("\\[|\\]", "")
            .replace(" ", "").replaceAll("\"", "");
    }

    /**
     * Reads the stored column, not the list; throws if protocolsToString is null. An empty string
     * yields a one-element list holding "".
     */
    public ArrayList getProtocolsAsList() {
        return new ArrayList(Arrays.asList(protocolsToString.replaceAll("\\[|\\]", "")
            .replace(" ", "").split(",")));
    }

    // Set protocols from a comma-separated string.
    public void setProtocols(String protocols) {
        this.protocols = new ArrayList(
            Arrays.asList(protocols.replaceAll("\\[|\\]", "").replace(" ", "")
            .split(","))
        );
    }

    // Return list of SubAux fields.
    public List<String> getSubAuxFields() {
        return subAuxFields;
    }

    // Set list of subAux fields.
    public void setSubAuxFields(List<String> subAuxFields) {
        this.subAuxFields = subAuxFields;
    }

    // Return list of requiredSubAux fields.
    public List<String> getRequiredSubAuxFields() {
        return requiredSubAuxFields;
    }

    // Set list of requiredSubAux fields.
    public void setRequiredSubAuxFields(List<String> requiredSubAuxFields) {
        this.requiredSubAuxFields = requiredSubAuxFields;
    }

    // Return projectTypes fields.
    public List<String> getProjectTypes() {
        return projectTypes;
    }

    // Set projectTypes fields.
    public void setProjectTypes(List<String> projectTypes) {
        this.projectTypes = projectTypes;
    }

    // SubAux fields as a comma-separated string, without brackets or quotes.
    public String getSubAuxFieldsToString() {
        // Unlike the protocols version, spaces are kept, so [a, b] gives "a, b" with a leading
        // space on every entry after the first.
        return getSubAuxFields().toString().replaceAll("\\[|\\]", "")
            .replaceAll("\"", "");
    }

    public ArrayList getSubAuxFieldsAsList() {
        // Splits on bare commas without trimming, so text from getSubAuxFieldsToString reads back
        // as "a" and " b"; throws if the string field is null.
        return new ArrayList(Arrays.asList(subAuxFieldsToString.replaceAll("\\[|\\]", "").split(",")));
    }


    // Set list of subAux fields from a comma-separated string.
    public void setSubAuxFields(String subAuxFieldsString) {
        // No spaces are removed here, so entries keep any space that followed a comma.
        subAuxFields = new ArrayList(
            Arrays.asList(subAuxFieldsString.replaceAll("\\[|\\]", "").split(","))
        );
    }

    // RequiredSubAux fields as a comma-separated string, without brackets or quotes.
    public String getRequiredSubAuxFieldsToString() {
        return getRequiredSubAuxFields().toString().replaceAll("\\[|\\]", "")
        .replaceAll("\"", "");
    }

    public ArrayList getRequiredSubAuxFieldsAsList() {
        // Same splitting as getSubAuxFieldsAsList; throws if requiredSubAuxFieldsToString is null.
        return new ArrayList(Arrays.asList(requiredSubAuxFieldsToString.replaceAll("\\[|\\]", "").split(",")));
    }

    // Set list of requiredSubAux fields from a comma-separated string.
    public void setRequiredSubAuxFields(String requiredSubAuxFieldsString) {
        requiredSubAuxFields = new ArrayList(
            Arrays.asList(requiredSubAuxFieldsString.replaceAll("\\[|\\]", "").split(","))
        );
    }

    // ProjectTypes as a comma-separated string, without brackets or quotes.
    public String getProjectTypesToString() {
        return getProjectTypes().toString().replaceAll("\\[|\\]", "")
            .replaceAll("\"", "");
    }

    public ArrayList getProjectTypesAsList() {
        // Same splitting as getSubAuxFieldsAsList; throws if projectTypesToString is null.
        return new ArrayList(Arrays.asList(projectTypesToString.replaceAll("\\[|\\]", "").split(",")));
    }


    // Set list of projectTypes from a comma-separated string.
    public void setProjectTypes(String projectTypesString) {
        projectTypes = new ArrayList(
            Arrays.asList(projectTypesString.replaceAll("\\[|\\]", "").split(","))
        );
    }
}
