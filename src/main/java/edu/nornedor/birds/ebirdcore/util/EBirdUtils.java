/*
 * Shared checklist helpers: the taxonomy locale, the date and time texts that the checklist
 * screens show, count and number parsing, search normalisation of species names, species counting,
 * frequency periods and the static-content path.
 */
package edu.nornedor.birds.ebirdcore.util;

import android.content.Context;
import android.icu.text.DateFormat;
import android.util.Pair;

import edu.nornedor.birds.android.commons.ApplicationInformation;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.R;
import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;
import edu.nornedor.birds.ebirdcore.models.Submission;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class EBirdUtils {

    /** Taxonomy locale used until the user picks one. */
    public static final String DEFAULT_TAXONOMY_LOCALE = "en_US";

    private static final int MAX_DURATION_MINUTES = 24 * 60;

    // region Locale

    /** The locale of the species names (for example "en_US", "es_MX"), as chosen in settings. */
    public static String taxonomyLocale(Context context) {
        return Utilities.getPrefs(context)
                .getString(EBirdCoreConstants.PREFERENCE_TAXONOMY_LANGUAGE, DEFAULT_TAXONOMY_LOCALE);
    }

    // endregion

    // region Dates and times

    /**
     * Checklist times are kept with the zone they were recorded in. This returns the instant whose
     * wall-clock reading in the device zone equals the reading of date in that zone, so the
     * device-zone formatters below show the time as it was where the checklist was made: 07:30 in
     * New York shows as 07:30 on a device in Berlin. A null or empty zone leaves the date as it
     * is; a null date gives null.
     */
    public static Date getTimeZoneIndependentDateString(Date date, String timeZoneId) {
        if (date == null || timeZoneId == null || timeZoneId.isEmpty()) {
            return date;
        }
        Calendar recorded = new GregorianCalendar(TimeZone.getTimeZone(timeZoneId));
        recorded.setTime(date);
        Calendar local = new GregorianCalendar(TimeZone.getDefault());
        local.clear();
        local.set(recorded.get(Calendar.YEAR), recorded.get(Calendar.MONTH),
                recorded.get(Calendar.DAY_OF_MONTH), recorded.get(Calendar.HOUR_OF_DAY),
                recorded.get(Calendar.MINUTE), recorded.get(Calendar.SECOND));
        local.set(Calendar.MILLISECOND, recorded.get(Calendar.MILLISECOND));
        return local.getTime();
    }

    /** Date and time, for example "May 1, 2020, 7:30 AM". */
    public static String submissionDateToString(Date date) {
        return format(date, "yMMMdjmm");
    }

    /** Time first, then the date, for example "7:30 AM, May 1, 2020". */
    public static String submissionDateToStringEmphasisingTime(Date date) {
        if (date == null) return "";
        return format(date, "jmm") + ", " + format(date, "yMMMd");
    }

    /** Date only, for example "May 1, 2020". */
    public static String submissionDateToDateString(Date date) {
        return format(date, "yMMMd");
    }

    /** Time only, for example "7:30 AM" or "07:30" as the locale writes it. */
    public static String submissionDateToTimeString(Date date) {
        return format(date, "jmm");
    }

    /** Date with the weekday, as the checklist lists and headers show it: "Fri, May 1, 2020". */
    public static String checklistsViewDateToString(Date date) {
        return format(date, "EEEyMMMd");
    }

    /** Short date for the checklist header subtitle, for example "May 1, 2020". */
    public static String submissionDateOnlyToReducedString(Date date) {
        return format(date, "yMMMd");
    }

    /** Full date with weekday and month names, for example "Friday, May 1, 2020". */
    public static String submissionDateOnlyToFullString(Date date) {
        return format(date, "EEEEyMMMMd");
    }

    /** Hours and minutes only, for example "7:30 AM". */
    public static String submissionTimeOnlyToReducedString(Date date) {
        return format(date, "jmm");
    }

    /**
     * Formats in the device zone with the locale's own pattern for the given skeleton (ICU, so
     * every locale's pattern letters are understood); "" for a null date.
     */
    private static String format(Date date, String skeleton) {
        if (date == null) return "";
        DateFormat format = DateFormat.getInstanceForSkeleton(skeleton, Locale.getDefault());
        format.setTimeZone(android.icu.util.TimeZone.getTimeZone(TimeZone.getDefault().getID()));
        return format.format(date);
    }

    /**
     * Minutes from the checklist's start until now, as the text for the duration field, or null
     * when that is no valid effort: no start time, a start in the future, or more than 24 hours
     * ago.
     */
    public static String calculateEffortDuration(Submission submission) {
        if (submission == null || submission.startTime == null) {
            return null;
        }
        long minutes = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - submission.startTime.getTime());
        if (minutes < 0 || minutes > MAX_DURATION_MINUTES) {
            return null;
        }
        // A checklist started less than a minute ago still counts as one minute of effort.
        return String.valueOf(Math.max(1, minutes));
    }

    /**
     * The frequency period of a date: each month has four, days 1-7, 8-14, 15-21 and 22 to the
     * end, so 1 January is period 1 and 31 December is period 48. A null date means today.
     */
    public static int getFrequencyPeriod(Date date) {
        Calendar calendar = new GregorianCalendar();
        if (date != null) {
            calendar.setTime(date);
        }
        int week = Math.min((calendar.get(Calendar.DAY_OF_MONTH) - 1) / 7, 3);
        return calendar.get(Calendar.MONTH) * 4 + week + 1;
    }

    // endregion

    // region Counts and numbers

    /**
     * The text of an observation count: "" when there is none, "X" for present without a count
     * (stored as -1), otherwise the number.
     */
    public static String stringCount(Integer count) {
        if (count == null) return "";
        if (count < 0) return "X";
        return Integer.toString(count);
    }

    /** As stringCount, but "+" for a species not yet counted, the label of its count button. */
    public static String stringCountPlus(Integer count) {
        return count == null ? "+" : stringCount(count);
    }

    /**
     * The count typed into a count field: null when blank or not a number, -1 for "X" (present
     * without a count), otherwise the number.
     */
    public static Integer integerCount(String text) {
        if (text == null) return null;
        String trimmed = text.trim();
        if (trimmed.isEmpty()) return null;
        if (trimmed.equalsIgnoreCase("X")) return -1;
        try {
            int count = Integer.parseInt(trimmed);
            return count >= 0 ? count : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The number in the text, or 0 when it is blank or not a number. */
    public static double doubleFromString(String text) {
        if (text == null || text.trim().isEmpty()) return 0;
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Counts the checked taxa (those with a count) of a checklist. first: the species, where the
     * categories in primaryCategories count and a form, subspecies group or intergrade that
     * reports as a species counts as that species, so a species and its subspecies count once.
     * second: the other checked taxa (spuhs, slashes, hybrids, ...), each once.
     */
    public static Pair<Integer, Integer> getCheckedSpeciesCount(List<ObservationTaxon> taxa, List<String> primaryCategories) {
        Set<String> species = new HashSet<>();
        Set<String> others = new HashSet<>();
        int unnamedSpecies = 0;
        int unnamedOthers = 0;
        if (taxa != null) {
            for (ObservationTaxon taxon : taxa) {
                if (taxon == null || taxon.count == null) continue;
                boolean primary = taxon.category != null && primaryCategories != null
                        && primaryCategories.contains(taxon.category);
                if (primary) {
                    String key = !"species".equals(taxon.category) && taxon.reportAs != null && !taxon.reportAs.isEmpty()
                            ? taxon.reportAs : taxon.speciesCode;
                    if (key == null) unnamedSpecies++;
                    else species.add(key);
                } else {
                    if (taxon.speciesCode == null) unnamedOthers++;
                    else others.add(taxon.speciesCode);
                }
            }
        }
        return new Pair<>(species.size() + unnamedSpecies, others.size() + unnamedOthers);
    }

    // endregion

    // region Taxa and text

    /**
     * The list without the uncounted taxa below species level that are hidden while subspecies
     * are off: subspecies groups (issf), intergrades and forms that report as a species. Counted
     * ones stay, so nothing the user entered disappears.
     */
    public static List<ObservationTaxon> trimSubspecies(List<ObservationTaxon> taxa) {
        List<ObservationTaxon> trimmed = new ArrayList<>();
        if (taxa == null) return trimmed;
        for (ObservationTaxon taxon : taxa) {
            if (taxon.count == null && isSubspecies(taxon)) continue;
            trimmed.add(taxon);
        }
        return trimmed;
    }

    private static boolean isSubspecies(ObservationTaxon taxon) {
        String category = taxon.category;
        if ("issf".equals(category) || "intergrade".equals(category)) return true;
        return "form".equals(category) && taxon.reportAs != null && !taxon.reportAs.isEmpty();
    }

    /**
     * The elements as trimmed strings. Field lists stored as "a, b" split into "a" and " b"; this
     * makes contains("b") work on them.
     */
    public static ArrayList<String> trimFrontAndBack(List<?> list) {
        ArrayList<String> trimmed = new ArrayList<>(list.size());
        for (Object element : list) {
            trimmed.add(element == null ? "" : element.toString().trim());
        }
        return trimmed;
    }

    /**
     * A name or query normalised for matching: lower case, accents dropped ("Águila" and "aguila"
     * match), hyphens, slashes and underscores turned into spaces so each part is a word of its
     * own ("black-capped" becomes "black capped"), other punctuation dropped ("Cooper's" becomes
     * "coopers"), runs of spaces collapsed and the ends trimmed. Stored names (filterableSpeciesName)
     * and typed queries both go through this, so they compare like with like.
     */
    public static String getFilterableString(String text) {
        if (text == null) return "";
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        // Only the Latin, Greek and Cyrillic combining accents are dropped; the string is then
        // recomposed, so kana voicing marks and Hangul syllables come back whole.
        String unaccented = Normalizer.normalize(decomposed.replaceAll("[\\u0300-\\u036f]", ""), Normalizer.Form.NFC);
        return unaccented.toLowerCase()
                .replaceAll("[-\\u2010-\\u2015/_]", " ")
                .replaceAll("\\p{P}", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /** The text shown for a checklist's upload status ("complete", "unsubmitted", "queued", ...). */
    public static String mapEBirdSubmissionStatusToUserStatus(Context context, String status) {
        if (status == null) {
            return context.getString(R.string.submission_status_not_submitted);
        }
        switch (status) {
            case "complete":
                return context.getString(R.string.submission_status_submitted);
            case "error":
                return context.getString(R.string.submission_status_error_message);
            case "queued":
            case "waiting":
            case "processing":
            case "continued":
            case "recording":
                return context.getString(R.string.submission_status_in_progress);
            case "unsubmitted":
            case "canceled":
            case "expired":
                return context.getString(R.string.submission_status_not_submitted);
            default:
                return status;
        }
    }

    /** The line added to a checklist's comments telling which app and version sent it. */
    public static String submittedFromTagline(Context context) {
        ApplicationInformation info = ApplicationInformation.getInstance(context);
        String version = info.getApplicationVersion();
        return "Submitted from " + info.getApplicationName() + " for Android"
                + (version != null ? " v" + version : "");
    }

    // endregion

    /** The static-content folder: the release (prod) path, or the test path for other builds. */
    public static String returnAWSpath(boolean isRelease) {
        return EBirdCoreConstants.getAwsPrefix()
                + (isRelease ? EBirdCoreConstants.AWS_PROD_PATH : EBirdCoreConstants.AWS_TEST_PATH);
    }
}
