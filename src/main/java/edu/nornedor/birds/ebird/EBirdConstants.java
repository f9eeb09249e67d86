/*
 * Holds the app's shared constants: preference and cache keys, intent action and extra names,
 * help-bubble flags, thresholds, limits and option lists, plus two static helpers that build fresh
 * lists. No field is ever reassigned, and each key only works if the code that writes a value and
 * the code that reads it use the same constant. listOfBoundaries reads every stored Boundary row
 * through DBFlow on the calling thread, while projectAgnosticProtocols returns a fixed list
 * without touching storage. The only value computed at class load is the track colour, which is
 * parsed once when the class initialises.
 */
package edu.nornedor.birds.ebird;

import android.graphics.Color;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.ebirdcore.models.Boundary;

import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static, so callers reference fields and helpers through the class name. The
 * JavaDoc suppression silences documentation warnings for the many constants that have no doc
 * comment.
 */
@SuppressWarnings("JavaDoc")
public class EBirdConstants {

    // Build Types
    public static final String BUILD_TYPE_DEBUG = "debug";
    public static final String BUILD_TYPE_DEBUG_DATA = "debugData";
    public static final String BUILD_TYPE_SCREENSHOTS = "screenshots";
    // Redirection Intent keys
    public static final String PACK_EXISTING_LOC_INTENT_KEY = "EXISTING_LOCATION";
    /**
     * Intent extras are looked up by exact string, so the sending and receiving screens must both
     * use these constants. A changed value breaks the hand-off silently, because the extra simply
     * reads as absent.
     */
    public static final String PACK_REDIRECTION_INTENT_KEY = "PACK_REDIRECTION";
    public static final String FROM_WELCOME_PACK_INTENT_KEY = "FROM_PACK_WELCOME";
    public static final String EXPLORE_EDIT_BUBBLE = "EXPLORE_EDIT_BUBBLE";
    /**
     * Platform titles
     */
    public static final String iosPlatformTitle = "iOS", androidPlatformTitle = "Android";
    /**
     * These values identify another app for launching: its package name, URI prefixes that open
     * its screens, and store and home pages for when it is not installed.
     */
    public static final String merlinPackageName = "com.labs.merlinbirdid.app";
    public static final String merlinSpeciesDeepLinkPrefix = "merlinbirdid://birds/";
    public static final String merlinSessionsDeepLink = "merlinbirdid://sound-id/sessions";
    public static final String merlinPlayStoreWebLink = "https://play.google.com/store/apps/details?id=com.labs.merlinbirdid.app";
    public static final String merlinPlayStoreDeepLink = "market://details?id=com.labs.merlinbirdid.app";
    public static final String merlinItunesWebLink = "https://itunes.apple.com/us/app/merlin-bird-id-by-cornell/id773457673?mt=8&at=11l4Li";
    public static final String merlinHomePageLink = "http://merlinbirdid.com/";

    public static final String BIRD_SP_CODE = "bird1";


    /**
     * Keys for help bubbles that have been seen
     */
    public static final String ACCEPTED_SCROLL_SPECIES_BUBBLE = "ACCEPTED_SCROLL_SPECIES_BUBBLE";
    /**
     * The stored key is the string value, not the constant name, and several values differ from
     * their names (SEARCH_SPECIES_BUBBLE is stored under a key ending in _1_SEEN). Changing a
     * value makes any flag already saved under the old text unreachable, so that bubble would read
     * as unseen again.
     */
    public static final String REVIEW_SCROLL_SPECIES_BUBBLE = "REVIEW_SCROLL_SPECIES_BUBBLE";
    public static final String FIRST_HIGH_COUNT_BUBBLE = "FIRST_HIGH_COUNT_BUBBLE";
    public static final String SEARCH_SPECIES_BUBBLE = "SEARCH_SPECIES_BUBBLE_1_SEEN";
    public static final String CHECKLISTS_TRIP_REPORTS_BUBBLE = "CHECKLISTS_TRIP_REPORTS_BUBBLE";
    public static final String LIKELY_LISTS_SORT_BUBBLE = "LIKELY_LISTS_SORT_BUBBLE_SEEN";
    public static final String LIKELY_LISTS_CHECKED_BUBBLE = "LIKELY_LISTS_CHECKED_BUBBLE_SEEN";
    public static final String LIKELY_LIST_STATS_BUBBLE = "LIKELY_LIST_STATS_BUBBLE_SEEN";
    public static final String EXPLORE_MAP_BUBBLE = "EXPLORE_MAP_BUBBLE";
    public static final String FIRST_RARE_SPECIES_BUBBLE = "FIRST_RARE_SPECIES_BUBBLE";
    public static final String PACK_SIDE_NAV_BUBBLE = "PACK_SIDE_NAV_BUBBLE_SEEN";
    public static final String SELECT_LOCATION_BUBBLE = "SELECT_LOCATION_BUBBLE_SEEN";
    public static final String TRACK_BUBBLE_1 = "TRACKS_BUBBLE_1_SEEN";
    /**
     * The key text here differs from the constant name. Persisted state follows the text, so
     * renaming the constant is harmless but editing the string is not.
     */
    public static final String TRACK_BUBBLE_2 = "TIMER_DISTANCE_BUBBLE_1_SEEN";
    public static final String BATTERY_SAVER_WARNING_PREFERENCE = "edu.nornedor.birds.battery_saver_warning_preference";
    public static final String TRACK_OFF_WARNING_PREFERENCE = "edu.nornedor.birds.track_off_preference";

    public static final String EDIT_CHECKLISTS_BUBBLE = "EDIT_CHECKLISTS_BUBBLE_SEEN";
    /**
     * Explore keys
     */

    public static final String EXPLORE_NEARBY_HOTSPOTS_JSON = "edu.nornedor.birds.explore_nearby_hotspots_json";
    public static final String EXPLORE_VISITED_HOTSPOTS_JSON = "edu.nornedor.birds.explore_visited_hotspots_json";
    public static final String EXPLORE_HOTSPOT_DATA_CACHE_TIMESTAMP = "edu.nornedor.birds.explore_hotspot_data_timestamp";

    public static final String EXPLORE_REGION_CODE_KEY = "edu.nornedor.birds.explore_region_value_key";
    public static final String EXPLORE_REGION_NAME_KEY = "edu.nornedor.birds.explore_region_key";
    public static final String EXPLORE_TIME_PERIOD_KEY = "edu.nornedor.birds.explore_time_period_key";
    public static final String EXPLORE_RADIUS_KEY = "edu.nornedor.birds.explore_radius_key";
    public static final String EXPLORE_DAYS_KEY = "edu.nornedor.birds.explore_days_key";
    public static final String BREEDING_CODES_UPDATE_DATE_STRING = "edu.nornedor.birds.breeding_codes_update_date_string";
    public static final String COMMON_NAMES_UPDATE_DATE_STRING = "edu.nornedor.birds.common_names_update_date_string";
    /**
     * Type-ahead Filter Limits
     */
    public static final String TYPE_AHEAD_FILTER_LIMIT = "35";
    public static final String TYPE_AHEAD_INCLUDE_ANCESTRY = "true";
    public static final float NEAREST_FILTER_THRESHOLD_DISTANCE = 240;
    public static final String INTENT_ACTION_FINISH = "edu.nornedor.birds.ebird.intent.action.finish";
    public static final String INTENT_EXTRA_SEARCH_LOCATION = "edu.nornedor.birds.ebird.intent.extra.search_location";
    public static final String INTENT_EXTRA_SUBMISSION_ID = "edu.nornedor.birds.ebird.intent.extra.submission.id";
    public static final String INTENT_EXTRA_SUBMISSION_LOCATION_NAME = "edu.nornedor.birds.ebird.intent.extra.submission.location_name";
    public static final String INTENT_EXTRA_SUBMISSION_NEW = "edu.nornedor.birds.ebird.intent.extra.submission.new";
    public static final String INTENT_EXTRA_BIRDING_LOCATION = "edu.nornedor.birds.ebird.intent.extra.birding_location";
    public static final String INTENT_EXTRA_DISPLAY_LOCATION_TYPE = "edu.nornedor.birds.ebird.intent.extra.display_location_type";
    public static final String INTENT_EXTRA_OFFLINE_SUBMISSION_ID = "edu.nornedor.birds.ebird.intent.extra.offline.submission.id";
    public static final String INTENT_EXTRA_CREATING_OFFLINE_SUBMISSION = "edu.nornedor.birds.ebird.intent.extra.offline.submission.id";

    public static final String INTENT_OFFLINE_SUBMISSION_TO_MAP = "edu.nornedor.birds.ebird.intent.offline.submission.to.map";
    public static final String INTENT_OFFLINE_SUBMISSION_FAST_FORWARD = "edu.nornedor.birds.ebird.intent.offline.submission.fast.forward";
    public static final String INTENT_OFFLINE_SUBMISSION_DELETE_DIALOG = "edu.nornedor.birds.ebird.intent.offline.submission.delete.dialog";
    public static final String INTENT_OFFLINE_RAPID_CHECKLIST = "edu.nornedor.birds.ebird.intent.offline.rapid.checklist";
    public static final String INTENT_EXTRA_SCREENSHOTS_LANGUAGE_CODE = "edu.nornedor.birds.ebird.intent.extra.screenshots.language_code";
    /**
     * This is an IANA zone id suitable for TimeZone.getTimeZone. A mistyped id there would quietly
     * yield GMT rather than fail.
     */
    public static final String TZ_NEW_YORK = "America/New_York";
    public static final int DEBUG_UI_DISPLAY_LONG_CLICK_DURATION = 5000;
    /**
     * As a compile-time constant false, code guarded by this flag can be left out by javac.
     * Switching it needs a rebuild, not a runtime change.
     */
    public static final boolean USE_LOCALHOST_FOR_UPDATE_MANIFEST = false;

    /**
     * Submission related. *
     */
    public static final String SUB_METATDATA_UPDATE_DATE_STRING = "edu.nornedor.birds.submetadata_update_date_string";
    public static final String PACK_UPDATE_DATE_STRING = "edu.nornedor.birds.packs_update_date_string";
    public static final String PACK_TAB_PREFERENCE = "edu.nornedor.birds.pack_tab_preference";
    public static final String EBIRD_PACK_LAST_KNOWN_LOCATION = "edu.nornedor.bird.packs_last_known_location";
    public static final String PERSONAL_LOCATIONS_TIMESTAMP = "edu.nornedor.birds.personal_loc_timestamp";
    public static final int TRAVELING_COUNT_LOWER_LIMIT = 60;
    public static final String SUB_METADATA_COMPLETE_BREEDING_ID = "completebreeding";
    public static final String SUB_METADATA_SURVEYED_ID = "surveyed";
    public static final String SUB_METADATA_GROUNDCOVER_ID = "groundcover";
    public static final String RECENT_LOCATIONS_PREFS_ARCHIVE = "RECENT_LOCATIONS_PREFS_ARCHIVE";
    public static final String RECENT_LOCATIONS_PREFS_ARCHIVE_VIA_CHECKLISTS = "RECENT_LOCATIONS_PREFS_ARCHIVE_VIA_CHECKLISTS";
    public static final String RECENT_NO_GPS_CENTROIDS_PREFS_ARCHIVE = "RECENT_NO_GPS_CENTROIDS_PREFS_ARCHIVE";
    public static final String CENTROID_UPDATE_DATE_STRING = "edu.nornedor.birds.centroid_update_date_string";
    public static final String RECENT_SHARING_USERS_PREFS_ARCHIVE = "RECENT_SHARING_USERS_PREFS_ARCHIVE";

    public static final String EXPLORE_REGION_GEOCODE_STRING = "edu.nornedor.birds.explore_region_geocode_string";
    public static final String EXPLORE_REGION_GEOCODE_POSITION = "edu.nornedor.birds.explore_region_geocode_position";
    public static final String EXPLORE_TARGETS_BOOLEAN = "edu.nornedor.birds.explore_targets_boolean";
    public static final String EXPLORE_REGION_SEARCH_LIST_ARCHIVE_ITEMS = "edu.nornedor.birds.explore_region_search_list_archive_items";

    public static final String CHECKLISTS_DOWNLOADED = "edu.nornedor.birds.checklists_downloaded";
    public static final String CHECKLISTS_SUBMISSION_TYPE = "edu.nornedor.birds.checklists_submission_type";
    public static final String CHECKLISTS_SUBMISSION_SUB_ID = "edu.nornedor.birds.checklists_submission_sub_id";
    public static final String CHECKLISTS_TOTAL_CACHE = "edu.nornedor.birds.checklists_total_cache";
    public static final String HAS_ACCEPTED_MEDIA_LICENSE = "edu.nornedor.birds.ebird.has_accepted_media_license";
    public static final String SHARED_AUDIO_URI = "edu.nornedor.birds.ebird.shared_audio_uri";
    public static final String SHARED_AUDIO_LOCAL_PATH = "edu.nornedor.birds.ebird.shared_audio_local_path";
    public static final String SHARED_AUDIO_TRIMMED_PATH = "edu.nornedor.birds.ebird.shared_audio_trimmed_path";
    public static final String SHARED_AUDIO_DATE = "edu.nornedor.birds.ebird.shared_audio_date";
    public static final String SHARED_AUDIO_DURATION_MS = "edu.nornedor.birds.ebird.shared_audio_duration_ms";

    public static final String SHARED_AUDIO_FILE_NAME = "edu.nornedor.birds.ebird.shared_audio_file_name";
    public static final String SHARED_AUDIO_FILE_SIZE = "edu.nornedor.birds.ebird.shared_audio_file_size";
    public static final String SHARED_AUDIO_RECORDER = "edu.nornedor.birds.ebird.shared_audio_recorder";
    public static final String SHARED_AUDIO_MEDIA_NOTES = "edu.nornedor.birds.ebird.shared_audio_media_notes";

    public static final String SHARED_AUDIO_SPECIES_CODE = "edu.nornedor.birds.ebird.shared_audio_species_code";
    public static final String SHARED_AUDIO_SPECIES_NAME = "edu.nornedor.birds.ebird.shared_audio_species_name";
    public static final String SHARED_AUDIO_SPECIES_SCI_NAME = "edu.nornedor.birds.ebird.shared_audio_species_sci_name";
    // Project and protocol migration values
    public static final String PROJECT_MIGRATION_UPDATE_DATE_STRING = "edu.nornedor.birds.project_migration_update_date_string";
    public static final String PROJECTS_SUB_AND_PROTOCOL_MIGRATION = "edu.nornedor.birds.projects_sub_and_protocol_migration";
    public static final String ATLAS_MIGRATION = "edu.nornedor.birds.atlas_migration_complete";
    public static final String PROTOCOLS_CHECKLISTS_DETAIL_CHECK_AFTER_PROJECTS = "edu.nornedor.birds.protocol_checklists_detail_check_after_projects";
    public static final String PROTOCOLS_UPDATE_DATE_STRING = "edu.nornedor.birds.protocols_update_date_string";
    public static final String PACK_ONBOARDING_FLAG = "edu.nornedor.birds.pack_onboarding_flag";
    public static final String PACK_ONBOARDING_FIRST_VISIT_TO_HOME = "edu.nornedor.birds.pack_onboarding_first_visit";
    public static final String PORTALS_UPDATE_DATE_STRING = "edu.nornedor.birds.portals_update_date_string";
    /**
     * The activity is named here as a plain string, so renaming or moving that class will not
     * update this value. Any lookup by this name would then fail at runtime instead of at compile
     * time.
     */
    public static final String PACK_WELCOME_ACTIVITY_CLASSNAME = "edu.nornedor.birds.ebird.activities.packs.PackWelcomeActivity";
    public static final String MERLIN_SOUNDID_BROADCAST_ACTION = "com.labs.merlinbirdid.app.SOUND_ID";
    public static final String AUDIO_SHARE_LEARN_MORE_URL = "https://support.ebird.org/en/support/solutions/articles/48001064062";
    public static final int ATLAS_POLYGON_DISPLAY_DISTANCE = 50;
    public static final int ATLAS_EDGE_DISTANCE_TOLERANCE = 100;
    public static final int CACHED_RECENT_LOCATION_PACK = 999;
    public static final int CACHED_RECENT_LOCATION_PROXIMITY = 5;

    /**
     * The unit, metres, is stated in the name. A fix counts as accurate enough only when its
     * reported accuracy is within 30.0 metres.
     */
    public static final float REQUIRED_GPS_ACCURACY_IN_METERS = 30.0f;
    public static final int GPS_TIME_OUT_INTERVAL = 15;

    public static final int MYEBIRD_LIVE_CHECKLIST_BOTTOM_MARGIN = 190;
    public static final int MYEBIRD_RECENT_LOCATIONS_LIMIT = 25;
    /**
     * These three values go together as a height cut-off with two year defaults, 3 and 5. Which
     * default applies depends on how a caller compares the screen height with 670.
     */
    public static final int MYEBIRD_670_SCREEN_HEIGHT_LIMIT = 670;
    public static final int MYEBIRD_DEFAULT_YEARS_670_SCREEN = 3;
    public static final int MYEBIRD_DEFAULT_YEARS_LARGE_SCREEN = 5;

    /**
     * Color.parseColor runs once during class initialisation. A six-digit hex string yields an
     * opaque colour, so the alpha byte here is 0xFF, and a malformed string would throw there and
     * fail the whole class load.
     */
    public static final int TRACK_COLOUR = Color.parseColor("#4094FF");

    public static final String CHECKLIST_SORT_PREFERENCE = "CHECKLIST_SORT_PREFERENCE";

    /**
     * Both arrays hold five ascending choices, so position 2 gives a radius of 5 and 7 days. As
     * public arrays their elements can still be overwritten by any caller even though the
     * references are final.
     */
    public static final int[] radiusValues = new int[]{1, 2, 5, 10, 30};
    public static final int[] dayValues = new int[]{1, 3, 7, 14, 30};

    /**
     * The portal codes of all stored boundaries
     *
     * @return an {@link ArrayList} of portal codes
     */
    public static ArrayList<String> listOfBoundaries() {
        // A new list is built on every call, so callers may change it without affecting later
        // results.
        final ArrayList<String> portals = new ArrayList<>();
        // This reads every Boundary row with no filter or ordering, synchronously on the caller's
        // thread, so calling it from the UI thread blocks while the query runs.
        List<Boundary> boundaries = SQLite.select().from
                (Boundary.class).queryList();
        // The guard means a null query result yields an empty list instead of a
        // NullPointerException.
        if (boundaries != null) {
            for (Boundary boundary : boundaries) {
                // The portal value is copied as stored, null included, and duplicates are kept.
                // For example, boundaries with portals A, A and B produce [A, A, B] in query
                // order.
                portals.add(boundary.portal);
            }
        }
        // An empty table therefore returns an empty list, never null.
        return portals;
    }

    /**
     * The protocol codes that are not tied to a specific project.
     *
     * @return an {@link ArrayList} of protocol codes
     */
    public static ArrayList<String> projectAgnosticProtocols() {
        // The seven codes are added in a fixed order to a new mutable list on each call. Editing
        // the returned list does not affect later calls.
        final ArrayList<String> protocols = new ArrayList<>();
        protocols.add("P22");
        protocols.add("P21");
        protocols.add("P20");
        protocols.add("P33");
        protocols.add("P54");
        protocols.add("P60");
        protocols.add("P62");
        return protocols;
    }

    /**
     * Declaration order fixes ordinal() values, with NONE at 0 and ALL at 3. Reordering the
     * constants changes those numbers for any code that relies on them.
     */
    @SuppressWarnings("unused")
    public enum DisplayLocationType {
        NONE, PERSONAL_LOCATIONS, HOTSPOTS, ALL
    }


}
