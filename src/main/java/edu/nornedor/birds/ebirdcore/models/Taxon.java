/*
 * One taxon of the eBird taxonomy (species, subspecies group, spuh, hybrid, ...), keyed by its
 * species code. Common names are in LocalizedTaxon and search codes in TaxonCode.
 */
package edu.nornedor.birds.ebirdcore.models;

import org.json.JSONException;
import org.json.JSONObject;

public class Taxon extends EBirdModel implements JsonModel {

    public String speciesCode;

    public String scientificName;

    /** species, issf, form, intergrade, domestic, spuh, slash or hybrid. */
    public String category;

    /** Position in the taxonomic sequence. */
    public int taxonOrder;

    /** Species code of the taxon this one is counted as, if any. */
    public String reportAs;

    /** The taxonomy version that last listed this taxon. */
    public String taxonomyLastSeenIn;

    /**
     * Reads one entry of the taxonomy download: speciesCode, sciName, category, taxonOrder and
     * the optional reportAs.
     */
    @Override
    public void loadFromJsonObject(JSONObject jsonObject) throws JSONException {
        speciesCode = jsonObject.getString("speciesCode");
        scientificName = jsonObject.optString("sciName", null);
        category = jsonObject.optString("category", null);
        taxonOrder = (int) Math.round(jsonObject.optDouble("taxonOrder", 0));
        reportAs = jsonObject.optString("reportAs", null);
    }

    @Override
    public String toString() {
        return String.format("Taxon speciesCode: %s / scientificName: %s / category: %s / taxonOrder: %d",
                speciesCode, scientificName, category, taxonOrder);
    }
}
