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

    /**
     * When the system property ebird.api.base is set (for example http://127.0.0.1:8080, the
     * stand-in server), it replaces the scheme and host of the given URL; unset, the URL is kept.
     */
    public static String rebase(String url) {
        String base = System.getProperty("ebird.api.base");
        if (base == null || base.isEmpty()) return url;
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return base + (path < 0 ? "" : url.substring(path));
    }
}
