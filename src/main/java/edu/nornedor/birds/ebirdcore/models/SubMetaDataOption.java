/*
 * One answer option of a checklist-details question, stored in the SubMetaDataOption table.
 */
package edu.nornedor.birds.ebirdcore.models;

/**
 * Keyed by the question's position (questionIdKey) and its own position in the question's
 * options (optionIdKey). value is the code sent to the server for this option.
 */
public class SubMetaDataOption extends EBirdModel {

    public int questionIdKey;

    public int optionIdKey;

    public int value;

    public String label;

    public int index;

    public String description;

    public int displayOrder;
}
