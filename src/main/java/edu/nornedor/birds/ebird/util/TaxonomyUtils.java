/*
 * Declares shared string constants and an enum naming the stages of a taxonomy update; it has no
 * behavior of its own.
 */
package edu.nornedor.birds.ebird.util;

public class TaxonomyUtils {
    /**
     * The first two constants and the locale and override keys are dotted names under the app
     * package. The type and progress keys are plain upper-case strings equal to their own names.
     */
    public static final String TAXONOMY_UPDATE_NOTIFICATION = "edu.nornedor.birds.ebird.notifications.taxonomy_update";
    public static final String TAXONOMY_CATEGORIES_INTENT_KEY = "edu.nornedor.birds.ebird.taxonomy.categories";
    public static final String TAXONOMY_UPDATE_NOTIFICATION_TYPE = "TAXONOMY_UPDATE_NOTIFICATION_TYPE";
    public static final String TAXONOMY_UPDATE_PROGRESS_CURRENT_COUNT = "TAXONOMY_UPDATE_PROGRESS_CURRENT_COUNT";
    public static final String TAXONOMY_UPDATE_PROGRESS_TOTAL_COUNT = "TAXONOMY_UPDATE_PROGRESS_TOTAL_COUNT";
    public static final String TAXONOMY_LOCALE_CHANGE_INTENT_KEY = "edu.nornedor.birds.ebird.locale_change";
    public static final String TAXONOMY_UPDATE_OVERRIDE = "edu.nornedor.birds.ebird.taxonomy.override";

    // stages reported by taxonomy update notifications
    public enum TaxonomyUpdateNotificationType{
        /**
         * The stages run from choosing a full load or an update check, through version check,
         * download and update, each with a completion and a failure outcome.
         */
        WILL_LOAD_FULL_TAXONOMY,
        WILL_CHECK_FOR_UPDATES,
        WILL_NOT_CHECK_FOR_UPDATES,
        VERSION_CHECK_DID_COMPLETE,
        VERSION_CHECK_DID_FAIL,
        WILL_DOWNLOAD,
        DOWNLOAD_DID_COMPLETE,
        DOWNLOAD_DID_FAIL,
        WILL_UPDATE,
        UPDATE_IN_PROGRESS,
        UPDATE_DID_COMPLETE,
        UPDATE_DID_FAIL,
        PROJECTS_COMPLETE
    }
}
