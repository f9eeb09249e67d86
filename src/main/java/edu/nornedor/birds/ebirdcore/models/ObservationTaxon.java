/*
 * Carries per-taxon values in memory: species code and names, taxon codes, order, category and
 * listing flags, a count and frequency, plus media counts, codes, comments and confirmation flags
 * like those of Observation. The accessors turn null media counts into 0 and a null reportAs into
 * an empty string, so callers can read them without null checks.
 */
package edu.nornedor.birds.ebirdcore.models;

// Not persisted in db
public class ObservationTaxon {

    public String speciesCode;

    public String[] taxonCodeList;

    public boolean highCount;

    public Integer count;

    public boolean requiresConfirmation;
    public boolean header = false;
    public String reportAs;
    public String filterableSpeciesName;
    public boolean requiresDistance;
    public boolean notInChecklist;

    public boolean confirmed;

    public Double frequency;

    /*
     * Info for the photo count
     */
    public Integer photoCount;

    public Integer videoCount;

    public Integer audioCount;

    public String breedingCode;

    public String extraCounts;

    public boolean rare;
    public float taxonOrder;

    public String speciesName;

    public int bin;

    public String category;

    public String flightCounts;

    public int limit;

    public String comments;

    /**
     * A null photoCount reads as 0, so the result is never null; the video and audio getters below
     * follow the same rule.
     */
    public Integer getPhotoCount() {
        if (photoCount != null) {
            return photoCount;
        }
        return 0;
    }

    public Integer getVideoCount() {
        if (videoCount != null) {
            return videoCount;
        }
        return 0;
    }

    public Integer getAudioCount() {
        if (audioCount != null) {
            return audioCount;
        }
        return 0;
    }

    /**
     * Same sum as Observation.hasMedia, reading the fields directly; e.g. photoCount 1, videoCount
     * 0 and a null audioCount give 1.
     */
    public int hasCombinedMediaCount() {
        int mediaCount = 0;

        if (photoCount != null) {
            mediaCount = photoCount;
        }
        if (videoCount != null) {
            mediaCount += videoCount;
        }
        if (audioCount != null) {
            mediaCount += audioCount;
        }
        return mediaCount;
    }

    public String getReportAs() {
        // Null becomes an empty string, so callers get a non-null value.
        return reportAs == null ? "" : reportAs;
    }
}
