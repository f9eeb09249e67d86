/*
 * Row model for a localised species list, which may also be a header row, carrying status flags,
 * observation details and a frequency series. Frequencies arrive either as a List or as the
 * bracketed text in frequenciesToString, which getFrequenciesAsList and getFreqsAsFloatArray
 * parse. getTaxon looks the species up in the local Taxon table.
 */
package edu.nornedor.birds.ebird.models;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.ebirdcore.models.Taxon;
import edu.nornedor.birds.ebirdcore.models.Taxon$Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class LocalisedSpeciesDataObject {

    public boolean header = false;
    public String speciesCode;
    public String speciesName;
    public boolean target;
    public boolean seen;
    public boolean likely;
    public boolean rare;
    public long orderId;

    public int currentPeriodBinValue;

    public List<String> frequencies;
    public String frequenciesToString;
    public String sciName;
    public String category;
    public String[] codeList;

    public Date obsDt;
    public String observer;
    public String subId;

    public String reportAs;
    private int binOrder;

    public String exoticCategory;
    /**
     * exoticCodes2 is a separate ArrayList copied from this array at construction, so replacing
     * the array later does not change it.
     */
    public String[] exoticCodes = new String[]{"0","N","P","X","F","H","-1"};
    public ArrayList<String> exoticCodes2 = new ArrayList<>(Arrays.asList(exoticCodes));


    public LocalisedSpeciesDataObject() {

    }

    public LocalisedSpeciesDataObject(String speciesCode) {
        this.speciesCode = speciesCode;
    }


    public List<String> getFrequencies() {
        return this.frequencies;
    }

    public void setFrequencies(List<String> freqs) {
        this.frequencies = freqs;
    }

    /**
     * List.toString gives "[a, b]", and stripping both brackets leaves "a, b".
     */
    public String getFrequenciesToString() {
        String s = getFrequencies().toString();
        return s.replaceAll("\\[|\\]", "");
    }

    /**
     * Reads the frequenciesToString field rather than getFrequencies, so that field must be set.
     * Brackets are removed and the text is split on commas, so "[0.1, 0.2]" becomes "0.1" and "
     * 0.2".
     */
    public ArrayList getFrequenciesAsList() {
        String reg = this.frequenciesToString.replaceAll("\\[|\\]", "");
        return new ArrayList(Arrays.asList(reg.split(",")));
    }

    /**
     * Float.valueOf trims the space left after each comma. Slots past the parsed count stay null.
     */
    public Float[] getFreqsAsFloatArray() {
        Float[] freqArray = new Float[48];
        ArrayList frequencyList = getFrequenciesAsList();
        for (int i = 0; i < frequencyList.size(); i++) {
            freqArray[i] = Float.valueOf((String) frequencyList.get(i));
        }
        return freqArray;
    }

    public Taxon getTaxon() {
        return SQLite.select()
                .from(Taxon.class)
                .where(Taxon$Table.speciesCode.eq(this.speciesCode))
                .querySingle();
    }

    public int getBinOrder() {
        return binOrder;
    }

    public void setBinOrder(int binOrder) {
        this.binOrder = binOrder;
    }

    /**
     * A null category is replaced by "" and stored, so callers never get null.
     */
    public String getExoticCategory(){
        if(this.exoticCategory == null){
            this.exoticCategory = "";
            return this.exoticCategory;
        }else
            return this.exoticCategory;
    }
    public void setExoticCategory(String exoticCategory){
        this.exoticCategory = exoticCategory;
    }
}
