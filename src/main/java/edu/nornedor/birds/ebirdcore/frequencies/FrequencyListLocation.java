/*
 * Marks that frequency lists exist for a frequency cache key, with the point they were made for.
 */
package edu.nornedor.birds.ebirdcore.frequencies;

import edu.nornedor.birds.ebirdcore.models.EBirdModel;

public class FrequencyListLocation extends EBirdModel {

    public Double latitude;

    public Double longitude;

    public int freqCacheKey;
}
