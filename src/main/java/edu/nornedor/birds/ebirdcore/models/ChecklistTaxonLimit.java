/*
 * A count limit of a checklist taxon from a day of the year on: from month/day until the next
 * limit, counts above number need confirmation and a number of 0 marks the taxon as rare.
 */
package edu.nornedor.birds.ebirdcore.models;

public class ChecklistTaxonLimit extends EBirdModel {

    /** _ID of the ChecklistTaxon this limit belongs to. */
    public Long _checklistTaxonID;

    /** 1 to 12. */
    public int month;

    public int day;

    public int number;
}
