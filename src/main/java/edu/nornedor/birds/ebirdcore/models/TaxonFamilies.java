/*
 * A species group of the eBird taxonomy (for example "Waterfowl") with the span of taxonomic
 * order it covers, read from the species group resource and request; the JSON fields groupName
 * and groupOrder map onto the fields, the taxonOrderBounds pairs are copied into lowerLimit and
 * upperLimit by the importers.
 */
package edu.nornedor.birds.ebirdcore.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaxonFamilies extends ArchivableModel {

    public String groupName;

    public int groupOrder;

    /** First taxonomic order of the group. */
    public Double lowerLimit;

    /** Last taxonomic order of the group. */
    public Double upperLimit;
}
