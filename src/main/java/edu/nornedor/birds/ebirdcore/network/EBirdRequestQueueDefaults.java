package edu.nornedor.birds.ebirdcore.network;

/**
 * Holds the API hostname used by uriBuilder.
 */
public class EBirdRequestQueueDefaults {

    /**
     * The hostname is mutable and static; changing it redirects every request built afterwards.
     */
    public static String EBIRD_API_2_0_HOSTNAME = "api.ebird.org";

    public static void initializeDefaults() {
    }
}
