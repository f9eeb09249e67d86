/*
 * The numeric range (e.g. a percentage slider) of an answer option, stored in the
 * SubMetaDataOptionRange table.
 */
package edu.nornedor.birds.ebirdcore.models;

/**
 * Keyed like its option by questionIdKey and optionIdKey; only options with a range have a row.
 */
public class SubMetaDataOptionRange extends EBirdModel {

    public int questionIdKey;

    public int optionIdKey;

    public int minimum;

    public int maximum;

    public int steps;

    public int defaultValue;
}
