/*
 * Holds the core module's shared constants: preference, bundle and intent keys, protocol,
 * behavior, flight, distance and oil codes, and submission statuses. It also has a few static
 * helpers that pick values by build type. getBaseEBirdUrl and getApiKey compare
 * BuildConfig.BUILD_TYPE only with BUILD_TYPE_RELEASE, so a release build gets the first value and
 * every other build type, debug and dbSeed included, gets the second. Both URL helpers pass their
 * result through EBirdRequestQueueDefaults.rebase before returning, so callers get the rebased
 * value rather than the raw host string or AWS_PREFIX.
 */
package edu.nornedor.birds.ebirdcore;

import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueueDefaults;

import java.util.ArrayList;

public class EBirdCoreConstants {

    /**
     * Returns the base URL for the application
     *
     * @return The base URL for this application instance
     */
    public static String getBaseEBirdUrl() {
        final String baseUrl;
        // Only the release string passes this test; for example, a build whose BUILD_TYPE is
        // "debug" fails it and takes the test host.
        if (BuildConfig.BUILD_TYPE.equals(BUILD_TYPE_RELEASE))
            baseUrl = "https://ebird.org";
        else
            baseUrl = "https://test.ebird.org";
        // The chosen host has no trailing slash, so any path a caller appends needs its own
        // leading one. rebase runs last, so it sees the build-specific host.
        return EBirdRequestQueueDefaults.rebase(baseUrl);
    }

    /**
     * Uses the same release-only test as getBaseEBirdUrl, so a build gets its key and host from
     * the same branch as long as both checks stay alike.
     */
    public static String getApiKey() {
        if (BuildConfig.BUILD_TYPE.equals(BUILD_TYPE_RELEASE))
            return "YOUR_EBIRD_API_KEY";
        else
            return "YOUR_EBIRD_TEST_API_KEY";
    }

    /**
     * If any of these key strings is changed, values saved under the old string are no longer
     * found through the constant.
     */
    public static final String PREFERENCES_FILE_NAME = "edu.nornedor.birds.ebirdcore_preferences";

    public static final String PREFERENCE_ACTIVE_USER_CHANGED                = "edu.nornedor.birds.ebirdcore.preferences.accounts.active_username_changed";
    public static final String PREFERENCE_BREEDING_CODE_LANGUAGE             = "edu.nornedor.birds.ebirdcore.preferences.breeding.code.language";
    public static final String PREFERENCE_TAXONOMY_LANGUAGE                  = "edu.nornedor.birds.ebirdcore.preferences.taxonomy.language";
    public static final String PREFERENCE_TAXONOMY_LAST_CHECK_TIMESTAMP      = "edu.nornedor.birds.ebirdcore.preferences.taxonomy.last_check_timestamp";
    public static final String PREFERENCE_TAXONOMY_LAST_CHECK_APP_VERSION    = "edu.nornedor.birds.ebirdcore.preferences.taxonomy.last_check_app_version";
    public static final String PREFERENCE_REMEMBERED_PROJECTS_BOOLEAN        = "edu.nornedor.birds.ebirdcore.preferences.remembered.projects.boolean";
    public static final String PREFERENCE_REMEMBERED_PROJECTS_LIST           = "edu.nornedor.birds.ebirdcore.preferences.remembered.projects.list";

    public static final String AUTH_TOKEN_TYPE_HTTP_BASIC = "edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic";

    /**
     * The same constant must be used to put and to get each birding-location field, or the reader
     * finds nothing under the key.
     */
    public static final String BUNDLE_BIRDING_LOCATION_ID          = "edu.nornedor.birds.ebirdcore.bundle.birding_location.id";
    public static final String BUNDLE_BIRDING_LOCATION_LOCATION_ID = "edu.nornedor.birds.ebirdcore.bundle.birding_location.location_id";
    public static final String BUNDLE_BIRDING_LOCATION_CHECKLIST_ID = "edu.nornedor.birds.ebirdcore.bundle.birding_location.checklist_id";
    public static final String BUNDLE_BIRDING_LOCATION_NAME        = "edu.nornedor.birds.ebirdcore.bundle.birding_location.name";
    public static final String BUNDLE_BIRDING_LOCATION_LATITUDE    = "edu.nornedor.birds.ebirdcore.bundle.birding_location.latitude";
    public static final String BUNDLE_BIRDING_LOCATION_LONGITUDE   = "edu.nornedor.birds.ebirdcore.bundle.birding_location.longitude";
    public static final String BUNDLE_BIRDING_LOCATION_HOTSPOT     = "edu.nornedor.birds.ebirdcore.bundle.birding_location.hotspot";

    public static final int LOCATION_SEARCH_RADIUS_IN_MILES = 10;


    public static final String INTENT_EXTRA_ACTIVITY_TO_START_ON_COMPLETION = "edu.nornedor.birds.ebirdcore.intent.extra.ACTIVITY_TO_START_ON_COMPLETION";

    public static final String EFFORT_FIELD_DURATION = "duration";
    public static final String EFFORT_FIELD_AREA     = "area";
    public static final String EFFORT_FIELD_DISTANCE = "distance";

    /**
     * Protocol IDs are compared as exact strings, including the leading "P", so each value here
     * must match the ID it is checked against character for character.
     */
    public static final String PROTOCOL_ID_STATIONARY = "P21";
    public static final String PROTOCOL_ID_TRAVELING  = "P22";
    public static final String PROTOCOL_ID_AREA       = "P23";
    public static final String PROTOCOL_ID_INCIDENTAL = "P20";
    public static final String PROTOCOL_ID_PELAGIC    = "P60";
    public static final String PROTOCOL_ID_HISTORIC   = "P62";
    public static final String PROTOCOL_ID_CAC_COMMON_BIRDS = "P67";
    public static final String PROTOCOL_ID_PROALAS_2 = "P73";
    public static final String PROTOCOL_ID_ISS = "P74";
    public static final String PROTOCOL_ID_PROALAS__MINI_TRANSECT = "P81";
    public static final String PROTOCOL_ID_PROALAS_3 = "P82";
    public static final String PROTOCOL_ID_OBF = "P83";
    public static final String PROTOCOL_ID_MSP = "P84";
    public static final String PROTOCOL_ID_TEST_ISS = "P85";

    public static final String BEHAVIOR_CODE_SEARCHING  = "searching";
    public static final String BEHAVIOR_CODE_RESTING    = "resting";
    public static final String BEHAVIOR_CODE_FEEDING    = "feeding";
    public static final String BEHAVIOR_CODE_KLEPTO     = "klepto";
    public static final String BEHAVIOR_CODE_VESSEL     = "vessel";
    public static final String BEHAVIOR_CODE_CETACEANS  = "cetaceans";
    /**
     * Holds the six behavior codes in the order they are declared above. A new BEHAVIOR_CODE_
     * constant needs an entry here too before it appears in this list.
     */
    public static final String[] BEHAVE_AUX_CODES = {
            BEHAVIOR_CODE_SEARCHING,
            BEHAVIOR_CODE_RESTING,
            BEHAVIOR_CODE_FEEDING,
            BEHAVIOR_CODE_KLEPTO,
            BEHAVIOR_CODE_VESSEL,
            BEHAVIOR_CODE_CETACEANS,
    };

    public static final String FLIGHT_CODE_NORTH = "north";
    public static final String FLIGHT_CODE_SOUTH = "south";
    public static final String FLIGHT_CODE_EAST  = "east";
    public static final String FLIGHT_CODE_WEST  = "west";
    /**
     * Holds the four flight codes in declaration order, as BEHAVE_AUX_CODES does for behavior.
     */
    public static final String[] FLIGHT_AUX_CODES = {
            FLIGHT_CODE_NORTH,
            FLIGHT_CODE_SOUTH,
            FLIGHT_CODE_EAST,
            FLIGHT_CODE_WEST,
    };

    public static final String DISTANCE_CODE_WITHIN     = "within";
    public static final String DISTANCE_CODE_WITHIN_2   = "within-2";
    public static final String DISTANCE_CODE_OUTSIDE    = "outside";

    public static final int    RECENT_LOCATIONS_LIMIT = 250;

    /**
     * Each METHOD_CODE_ constant is paired with the FIELD_NAME_ constant on the next line, in four
     * pairs.
     */
    public static final String METHOD_CODE_BREEDINGCODE    = "api_breeding_code";
    public static final String FIELD_NAME_BREEDINGCODE     = "breeding_code";

    public static final String METHOD_CODE_DISTANCE_BAND   = "ebird_distanceBand";
    public static final String FIELD_NAME_DISTANCE_BAND    = "distanceBand";

    public static final String METHOD_CODE_RAM_FLIGHT      = "ebird_ramFlight";
    public static final String FIELD_NAME_RAM_FLIGHT       = "ramFlight";

    public static final String METHOD_CODE_RAM_BEHAVIOR    = "ebird_ramBehavior";
    public static final String FIELD_NAME_RAM_BEHAVIOR     = "ramBehavior";

    public static final String EDIT_MODE_FLAG = "EDIT_MODE";

    public static final String TOGGLE_CHECKED_TAXA_ON_CHECKLIST = "TOGGLED_CHECKLIST";

    /**
     * Ends in a slash, and AWS_TEST_PATH and AWS_PROD_PATH start without one, so joining them
     * gives a single separator. For example, the prefix plus AWS_PROD_PATH ends in
     * ".../content/current/prod/eBirdCommon/lib/".
     */
    public static final String AWS_PREFIX = "https://is-ebird-web-static-content-prod.s3.amazonaws.com/content/";
    public static final String AWS_TEST_PATH = "current/test/eBirdCommon/lib/";
    public static final String AWS_PROD_PATH = "current/prod/eBirdCommon/lib/";

    /**
     * AWS_PREFIX, or the stand-in server's base in its place when ebird.api.base is set.
     */
    public static String getAwsPrefix() {
        return EBirdRequestQueueDefaults.rebase(AWS_PREFIX);
    }

    /**
     * These JSON keys ("locId", "checklistId") differ from the column names that
     * EBirdDatabase.getEBirdPrimaryKeyColumnForClass returns ("locationID", "checklistID"), so one
     * cannot be used in place of the other.
     */
    public static final String JSON_KEY_FOR_LOC_ID_CONNECTING_EBIRDMODEL_TO_REQUEST       = "locId";
    public static final String JSON_KEY_FOR_CHECKLIST_ID_CONNECTING_EBIRDMODEL_TO_REQUEST = "checklistId";

    public static final double MOST_LIKELY_CUT_OFF_THRESHOLD = 6.0;
    public static final int    FREQUENCY_EXPANSION_THRESHOLD = 25;

    /**
     * Only BUILD_TYPE_RELEASE is compared in this class; dbSeed and debug both fall into the
     * non-release branch of getBaseEBirdUrl and getApiKey.
     */
    public static final String BUILD_TYPE_DB_SEED = "dbSeed";
    public static final String BUILD_TYPE_DEBUG = "debug";
    public static final String BUILD_TYPE_RELEASE = "release";



    /* Submission status Values */

    public static final String SUBMISSION_STATUS_UNSUBMITTED = "unsubmitted";
    public static final String SUBMISSION_STATUS_RECORDING   = "recording";
    public static final String SUBMISSION_STATUS_QUEUED      = "queued";
    public static final String SUBMISSION_STATUS_PROCESSING  = "processing";
    public static final String SUBMISSION_STATUS_COMPLETE    = "complete";
    public static final String SUBMISSION_STATUS_CANCELED    = "canceled";
    public static final String SUBMISSION_STATUS_CONTINUED   = "continued";
    public static final String SUBMISSION_STATUS_EXPIRED     = "expired";
    public static final String SUBMISSION_STATUS_WAITING     = "waiting";
    public static final String SUBMISSION_STATUS_ERROR       = "error";

    public static final String SUBMISSION_ERROR_BAD_SHARING_USERNAME = "loginname_not_found";
    public static final String SUBMISSION_ERROR_DUPLICATE = "duplicate_submission_detected";

    /**
     * Each oil code joins two parts with a pipe; for example, "oiled|sick" has "oiled" before the
     * bar and "sick" after it.
     */
    public static final String OIL_CODE_1_UNK_UNK = "unk|unk";
    public static final String OIL_CODE_2_OILED_NOSICK = "oiled|nosick";
    public static final String OIL_CODE_3_OILED_SICK = "oiled|sick";
    public static final String OIL_CODE_4_NONE_UNK = "none|unk";


    /**
     * Builds a new list on every call, so a caller can change it without affecting what the next
     * caller gets. The five categories come back in the order added, starting with "issf".
     */
    public static final ArrayList<String> getPrimarySpeciesForFrequencyLabels(){
        ArrayList<String> primaryCategories = new ArrayList<>();
        primaryCategories.add("issf");
        primaryCategories.add("species");
        primaryCategories.add("form");
        primaryCategories.add("intergrade");
        primaryCategories.add("domestic");
        return primaryCategories;
    }

}
