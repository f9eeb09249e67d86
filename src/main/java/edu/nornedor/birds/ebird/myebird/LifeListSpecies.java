/*
 * One species of the user's life list (or one sighting of a species), as the life list endpoint
 * returns it, plus the exotic bin the app sorts it into and the flags of a list header row.
 */
package edu.nornedor.birds.ebird.myebird;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Filled by Jackson from the "sightings" array; fields the class does not declare are ignored.
 * binOrder is not sent by the server: ExoticUtils sets it (1 native or naturalized, 2 provisional,
 * 3 escapee, 4 undescribed form, 5 hybrid, 6 other taxa).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LifeListSpecies {

    /**
     * True for a header row made by MyEbirdUtils.getFakeLifeListSpecies, which only has a name.
     */
    public boolean header = false;
    /**
     * On a header row, whether the header belongs to the exotic groups.
     */
    public boolean showExoticInfo = false;

    private String speciesCode;
    private String comName;
    private String sciName;
    private String category;
    private String obsDt;
    private String subId;
    private String exoticCategory;
    private LifeListLocation loc;
    private int binOrder = 1;

    public String getSpeciesCode() {
        return speciesCode;
    }

    public void setSpeciesCode(String speciesCode) {
        this.speciesCode = speciesCode;
    }

    public String getComName() {
        return comName;
    }

    public void setComName(String comName) {
        this.comName = comName;
    }

    public String getSciName() {
        return sciName;
    }

    public void setSciName(String sciName) {
        this.sciName = sciName;
    }

    /**
     * The taxonomic category (species, issf, hybrid, slash, ...), null when the server left it out.
     */
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * "yyyy-MM-dd HH:mm" or "yyyy-MM-dd", as the comparators parse it.
     */
    public String getObsDt() {
        return obsDt;
    }

    public void setObsDt(String obsDt) {
        this.obsDt = obsDt;
    }

    public String getSubId() {
        return subId;
    }

    public void setSubId(String subId) {
        this.subId = subId;
    }

    /**
     * Never null: a missing category reads as "" (native), since callers compare it with equals.
     */
    public String getExoticCategory() {
        return exoticCategory == null ? "" : exoticCategory;
    }

    public void setExoticCategory(String exoticCategory) {
        this.exoticCategory = exoticCategory;
    }

    public LifeListLocation getLoc() {
        return loc;
    }

    public void setLoc(LifeListLocation loc) {
        this.loc = loc;
    }

    public int getBinOrder() {
        return binOrder;
    }

    public void setBinOrder(int binOrder) {
        this.binOrder = binOrder;
    }
}
