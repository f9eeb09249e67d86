/*
 * The common name of a taxon in one name language (locale), as loaded with the taxonomy.
 */
package edu.nornedor.birds.ebirdcore.models;

public class LocalizedTaxon extends EBirdModel {

    public String speciesCode;

    /** Taxonomy language code, for example "en_US" or "es_MX". */
    public String locale;

    public String commonName;
}
