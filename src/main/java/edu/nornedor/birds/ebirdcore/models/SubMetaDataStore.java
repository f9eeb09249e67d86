/*
 * One answer a submission gives to a checklist-details question, stored in the SubMetaDataStore
 * table.
 */
package edu.nornedor.birds.ebirdcore.models;

/**
 * Tied to the submission by submissionID and to the chosen option by questionIdKey and
 * optionIdKey. value is the number entered for the option, or -1 when the option's own value
 * applies.
 */
public class SubMetaDataStore extends EBirdModel {

    public long submissionID;

    public int questionIdKey;

    public int optionIdKey;

    public int value;
}
