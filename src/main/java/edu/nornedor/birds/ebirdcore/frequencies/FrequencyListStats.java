/*
 * Per-period statistics of the frequency lists of one frequency cache key: how many complete
 * checklists they rest on and their precision ("filter" when only the checklist filter applies).
 */
package edu.nornedor.birds.ebirdcore.frequencies;

import edu.nornedor.birds.ebirdcore.models.ArchivableModel;

public class FrequencyListStats extends ArchivableModel {

    /** Period of the year, from 1. */
    public int period;

    public String precision;

    public Double numCompleteChecklists;

    public int freqCacheKey;
}
