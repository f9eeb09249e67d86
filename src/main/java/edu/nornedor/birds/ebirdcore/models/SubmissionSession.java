/*
 * The working state of one checklist while it is being entered or reviewed: the stored
 * submission, its location and observations (by species code), and the taxa lists the screens
 * show: all taxa, the likely taxa and the checked (counted) taxa. Checking or counting a taxon
 * saves its observation right away.
 */
package edu.nornedor.birds.ebirdcore.models;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SubmissionSession {

    /** Categories whose taxa count as a species (or as the species they are reported as). */
    private static final Set<String> SPECIES_LEVEL_CATEGORIES = new HashSet<>();

    static {
        SPECIES_LEVEL_CATEGORIES.add("species");
        SPECIES_LEVEL_CATEGORIES.add("issf");
        SPECIES_LEVEL_CATEGORIES.add("form");
        SPECIES_LEVEL_CATEGORIES.add("intergrade");
    }

    private Submission submission;

    private BirdingLocation location;

    private Map<String, Observation> observations = new LinkedHashMap<>();

    private List<ObservationTaxon> allTaxa = new ArrayList<>();

    private List<ObservationTaxon> likelyTaxa = new ArrayList<>();

    private List<ObservationTaxon> checkedTaxa = new ArrayList<>();

    /**
     * Loads the submission with this _ID and its observations. When there is no such row,
     * getSubmission and getLocation return null.
     */
    public SubmissionSession(long submissionID) {
        submission = SQLite.select().from(Submission.class)
                .where(Submission$Table._ID.eq(submissionID))
                .querySingle();
        if (submission != null) {
            location = submission.getLocation();
            List<Observation> stored = SQLite.select().from(Observation.class)
                    .where(Observation$Table.submissionId.eq(submissionID))
                    .queryList();
            for (Observation observation : stored) {
                observation.submissionModelContainer = submission;
                observations.put(observation.speciesCode, observation);
            }
        }
    }

    /**
     * A filter text that is only a count and a space, such as "12 ", so that the species name can
     * follow it.
     */
    public static boolean isValidFilterCount(String filterQuery) {
        return filterQuery != null && filterQuery.matches("\\d+\\s+");
    }

    public Submission getSubmission() {
        return submission;
    }

    public BirdingLocation getLocation() {
        return location;
    }

    public void setLocation(BirdingLocation location) {
        this.location = location;
    }

    /** ID of the location's checklist, or null when the location has none. */
    public String getChecklistID() {
        return location != null ? location.checklistID : null;
    }

    /** Without a checklist every taxon of the taxonomy is offered. */
    public boolean isUsingFullTaxonomy() {
        return getChecklistID() == null;
    }

    /** The observations of this submission by species code; the map is live. */
    public Map<String, Observation> getObservations() {
        return observations;
    }

    public Observation getObservation(String speciesCode) {
        return observations.get(speciesCode);
    }

    public Observation getObservation(ObservationTaxon taxon) {
        return observations.get(taxon.speciesCode);
    }

    public int getObservationCount() {
        return observations.size();
    }

    /** True when every observation has a count of exactly 1. */
    public boolean allBirdsHaveCountOfOne() {
        for (Observation observation : observations.values()) {
            if (observation.count == null || observation.count != 1) {
                return false;
            }
        }
        return true;
    }

    public List<ObservationTaxon> getAllTaxa() {
        return allTaxa;
    }

    public void setAllTaxa(List<ObservationTaxon> allTaxa) {
        this.allTaxa = allTaxa != null ? allTaxa : new ArrayList<ObservationTaxon>();
    }

    public List<ObservationTaxon> getLikelyTaxa() {
        return likelyTaxa;
    }

    public void setLikelyTaxa(List<ObservationTaxon> likelyTaxa) {
        this.likelyTaxa = likelyTaxa != null ? likelyTaxa : new ArrayList<ObservationTaxon>();
    }

    public List<ObservationTaxon> getCheckedTaxa() {
        return checkedTaxa;
    }

    public void setCheckedTaxa(List<ObservationTaxon> checkedTaxa) {
        this.checkedTaxa = checkedTaxa != null ? checkedTaxa : new ArrayList<ObservationTaxon>();
    }

    public boolean isTaxonChecked(ObservationTaxon taxon) {
        return indexOfSpecies(checkedTaxa, taxon.speciesCode) != -1;
    }

    /** Adds the taxon to the checked taxa, in place of an entry of the same species. */
    public void addCheckedTaxon(ObservationTaxon taxon) {
        int index = indexOfSpecies(checkedTaxa, taxon.speciesCode);
        if (index == -1) {
            checkedTaxa.add(taxon);
        } else {
            checkedTaxa.set(index, taxon);
        }
    }

    /**
     * A checked taxon needs confirmation when its count is high for the date, it is not on the
     * checklist, or its observation was already marked so.
     */
    public boolean isTaxonConfirmationRequired(ObservationTaxon taxon) {
        Observation observation = observations.get(taxon.speciesCode);
        return taxon.highCount || taxon.notInChecklist
                || (observation != null && observation.requiresConfirmation);
    }

    public void updateTaxonConfirmationState(ObservationTaxon taxon, boolean needsConfirmation) {
        taxon.requiresConfirmation = needsConfirmation;
        if (!needsConfirmation) {
            taxon.confirmed = false;
        }
        Observation observation = observations.get(taxon.speciesCode);
        if (observation != null) {
            observation.requiresConfirmation = taxon.requiresConfirmation;
            observation.confirmed = taxon.confirmed;
            observation.save();
        }
        copyToOtherEntries(taxon);
    }

    /**
     * Marks the taxon as counted. With a null observation one is made (or the stored one updated)
     * from the taxon's count; a given observation is saved as it is.
     */
    public void checkTaxon(ObservationTaxon taxon, Observation observation) {
        recordObservation(taxon, observation);
        addCheckedTaxon(taxon);
        copyToOtherEntries(taxon);
    }

    /**
     * Same as checkTaxon, and also puts the taxon on the likely list (in taxonomic order) when it
     * is not there, so a counted rarity shows up with the likely taxa.
     */
    public void checkLikelyTaxon(ObservationTaxon taxon, Observation observation) {
        recordObservation(taxon, observation);
        addCheckedTaxon(taxon);
        putOnLikelyList(taxon);
        copyToOtherEntries(taxon);
    }

    /** Stores the taxon's new count on its observation, checking the taxon if it was not. */
    public void incrementObservationCount(ObservationTaxon taxon) {
        Observation observation = observations.get(taxon.speciesCode);
        if (observation == null) {
            checkLikelyTaxon(taxon, null);
            return;
        }
        observation.count = taxon.count;
        observation.save();
        addCheckedTaxon(taxon);
        copyToOtherEntries(taxon);
    }

    /**
     * Applies a count typed in the filter field. As in the observation sheet, a taxon that is not
     * on the checklist, or a count above the taxon's limit, asks for confirmation.
     */
    public void applyFilterCount(ObservationTaxon taxon, int numBirds) {
        taxon.count = numBirds;
        taxon.requiresConfirmation = taxon.notInChecklist;
        taxon.highCount = numBirds > taxon.limit;
        if (taxon.highCount) {
            taxon.requiresConfirmation = true;
        }
        Observation observation = observations.get(taxon.speciesCode);
        if (observation != null) {
            observation.count = numBirds;
            observation.requiresConfirmation = taxon.requiresConfirmation;
        }
        checkLikelyTaxon(taxon, observation);
    }

    /** Deletes the observation and forgets it. */
    public void removeObservation(Observation observation) {
        if (observation == null) {
            return;
        }
        Observation stored = observations.remove(observation.speciesCode);
        if (stored != null && stored != observation && stored._ID > 0 && stored._ID != observation._ID) {
            stored.delete();
        }
        if (observation._ID > 0) {
            observation.delete();
        }
    }

    /** Clears the count and observation details of the taxon and of its copies in the lists. */
    public void uncheckTaxon(ObservationTaxon taxon) {
        Iterator<ObservationTaxon> iterator = checkedTaxa.iterator();
        while (iterator.hasNext()) {
            if (sameSpecies(iterator.next(), taxon.speciesCode)) {
                iterator.remove();
            }
        }
        resetCount(taxon);
        for (List<ObservationTaxon> list : taxaLists()) {
            for (ObservationTaxon entry : list) {
                if (entry != taxon && sameSpecies(entry, taxon.speciesCode)) {
                    resetCount(entry);
                }
            }
        }
    }

    public int getCheckedCount() {
        return checkedTaxa.size();
    }

    /** Checked taxa of every category (spuhs, hybrids and so on included). */
    public int getCheckedCountAllTaxa() {
        return checkedTaxa.size();
    }

    /**
     * Checked species: taxa of species level, each counted once under the species it is reported
     * as, so a species and one of its subspecies groups make one.
     */
    public int getCheckedSpeciesCount() {
        Set<String> species = new HashSet<>();
        for (ObservationTaxon taxon : checkedTaxa) {
            if (taxon.category == null || SPECIES_LEVEL_CATEGORIES.contains(taxon.category)) {
                String reportAs = taxon.reportAs;
                species.add(reportAs != null && !reportAs.isEmpty() ? reportAs : taxon.speciesCode);
            }
        }
        return species.size();
    }

    /** Saves the submission and all of its observations. */
    public void save() {
        if (submission == null) {
            return;
        }
        submission.save();
        for (Observation observation : observations.values()) {
            observation.save();
        }
    }

    /** Drops the taxa lists and observations held in memory; nothing is deleted. */
    public void clear() {
        allTaxa = new ArrayList<>();
        likelyTaxa = new ArrayList<>();
        checkedTaxa = new ArrayList<>();
        observations = new LinkedHashMap<>();
    }

    private void recordObservation(ObservationTaxon taxon, Observation observation) {
        Observation target = observation != null ? observation : observations.get(taxon.speciesCode);
        if (target == null) {
            target = new Observation();
            target.speciesCode = taxon.speciesCode;
        }
        if (observation == null) {
            target.count = taxon.count;
            target.requiresConfirmation = taxon.requiresConfirmation;
        } else {
            taxon.count = observation.count;
        }
        if (target.speciesCode == null) {
            target.speciesCode = taxon.speciesCode;
        }
        if (target.submissionId == null && submission != null) {
            target.associateSubmission(submission);
        }
        if (submission != null) {
            target.save();
        }
        observations.put(taxon.speciesCode, target);
    }

    private void putOnLikelyList(ObservationTaxon taxon) {
        int index = indexOfSpecies(likelyTaxa, taxon.speciesCode);
        if (index != -1) {
            if (likelyTaxa.get(index) != taxon) {
                likelyTaxa.set(index, taxon);
            }
            return;
        }
        int position = likelyTaxa.size();
        for (int i = 0; i < likelyTaxa.size(); i++) {
            ObservationTaxon entry = likelyTaxa.get(i);
            if (!entry.header && entry.taxonOrder > taxon.taxonOrder) {
                position = i;
                break;
            }
        }
        likelyTaxa.add(position, taxon);
    }

    /** Gives the other list entries of the same species the taxon's count and flags. */
    private void copyToOtherEntries(ObservationTaxon taxon) {
        for (List<ObservationTaxon> list : taxaLists()) {
            for (ObservationTaxon entry : list) {
                if (entry != taxon && sameSpecies(entry, taxon.speciesCode)) {
                    entry.count = taxon.count;
                    entry.highCount = taxon.highCount;
                    entry.requiresConfirmation = taxon.requiresConfirmation;
                    entry.confirmed = taxon.confirmed;
                    entry.comments = taxon.comments;
                    entry.breedingCode = taxon.breedingCode;
                    entry.extraCounts = taxon.extraCounts;
                    entry.flightCounts = taxon.flightCounts;
                }
            }
        }
    }

    private List<List<ObservationTaxon>> taxaLists() {
        List<List<ObservationTaxon>> lists = new ArrayList<>();
        lists.add(allTaxa);
        if (likelyTaxa != allTaxa) {
            lists.add(likelyTaxa);
        }
        return lists;
    }

    private static void resetCount(ObservationTaxon taxon) {
        taxon.count = null;
        taxon.highCount = false;
        taxon.requiresConfirmation = false;
        taxon.confirmed = false;
        taxon.comments = null;
        taxon.breedingCode = null;
        taxon.extraCounts = null;
        taxon.flightCounts = null;
        taxon.photoCount = null;
        taxon.videoCount = null;
        taxon.audioCount = null;
    }

    private static int indexOfSpecies(List<ObservationTaxon> taxa, String speciesCode) {
        for (int i = 0; i < taxa.size(); i++) {
            if (sameSpecies(taxa.get(i), speciesCode)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean sameSpecies(ObservationTaxon taxon, String speciesCode) {
        return !taxon.header && taxon.speciesCode != null && taxon.speciesCode.equals(speciesCode);
    }
}
