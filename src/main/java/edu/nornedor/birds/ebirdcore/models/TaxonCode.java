/*
 * A short search code of a taxon (banding code or a code built from the common or scientific
 * name), used when filtering species lists by typed codes.
 */
package edu.nornedor.birds.ebirdcore.models;

public class TaxonCode extends EBirdModel {

    public String speciesCode;

    public String code;
}
