/*
 * One checklist-details question (e.g. area surveyed, ground cover), stored in the SubMetaData
 * table.
 */
package edu.nornedor.birds.ebirdcore.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Read with Jackson from the survey metadata JSON: id, label, description and maximumSelection
 * come from the JSON, its "options" array is stored separately as SubMetaDataOption rows. The
 * question's position in that JSON array is questionIdKey, which links it to its options, ranges
 * and stored answers.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubMetaData extends EBirdModel {

    public String id;

    public String label;

    public String description;

    public int maximumSelection;

    public int questionIdKey;
}
