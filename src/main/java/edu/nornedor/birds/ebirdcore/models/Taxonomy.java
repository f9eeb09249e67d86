/*
 * One version of the eBird taxonomy, as listed by the taxonomy versions request. The active
 * version is the one whose taxa are loaded into Taxon, LocalizedTaxon and TaxonCode; the latest is
 * the newest the server offers. updateFromNetwork downloads a version in the chosen name language
 * and loads it, reporting progress to a TaxonomyListener.
 */
package edu.nornedor.birds.ebirdcore.models;

import android.content.SharedPreferences;
import android.database.Cursor;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.ApplicationInformation;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;
import edu.nornedor.birds.ebirdcore.network.EnhancedResponseListener;
import edu.nornedor.birds.ebirdcore.network.TaxonomyRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Taxonomy extends ArchivableModel implements JsonModel {

    /** Name language used when none has been chosen in the settings. */
    public static final String DEFAULT_LOCALE = "en_US";

    /** A stored taxonomy is checked against the server again after this many days. */
    private static final int CHECK_INTERVAL_DAYS = 7;

    /** Listeners hear about the import after each batch of this many taxa. */
    private static final int PROGRESS_STEP = 100;

    /** The taxonomy version, for example "2025". */
    public String version;

    /** Set on the newest version the server lists. */
    public boolean latest;

    /** Set on the version whose taxa are loaded. */
    public boolean active;

    /**
     * Receives the outcome of a taxonomy load. success and failure are called from the thread
     * that parses the taxonomy, not from the main thread.
     */
    public static abstract class TaxonomyListener {

        /** The download has finished and parsing starts. */
        public void onParseNetworkResponseStart() {
        }

        public abstract void success(Taxonomy taxonomy);

        public abstract void failure(Taxonomy taxonomy);

        /** current of total taxa have been imported. */
        public void progress(long current, long total) {
        }
    }

    /**
     * Reads one entry of the taxonomy versions list, {"authorityVer": 2025.0, "latest": true}. The
     * active flag is local state and is left alone.
     */
    @Override
    public void loadFromJsonObject(JSONObject jsonObject) throws JSONException {
        Object authorityVersion = jsonObject.has("authorityVer")
                ? jsonObject.get("authorityVer") : jsonObject.get("version");
        version = versionString(authorityVersion);
        latest = jsonObject.optBoolean("latest", false);
    }

    /** 2025.0 becomes "2025" and 2021.5 stays "2021.5", as the taxonomy request expects. */
    private static String versionString(Object value) {
        if (value instanceof Number) {
            BigDecimal number = new BigDecimal(value.toString()).stripTrailingZeros();
            return number.scale() <= 0 ? number.toBigInteger().toString() : number.toPlainString();
        }
        return String.valueOf(value);
    }

    /** Versions are equal when their version strings are. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Taxonomy)) {
            return false;
        }
        String otherVersion = ((Taxonomy) other).version;
        return version != null ? version.equals(otherVersion) : otherVersion == null;
    }

    @Override
    public int hashCode() {
        return version != null ? version.hashCode() : 0;
    }

    @Override
    public String toString() {
        return String.format("Taxonomy version: %s / latest: %b / active: %b", version, latest, active);
    }

    /** The version whose taxa are loaded, or null before the first load. */
    public static Taxonomy getActiveVersion() {
        return SQLite.select().from(Taxonomy.class)
                .where(Taxonomy$Table.active.eq(true))
                .orderBy(Taxonomy$Table.updatedAt, false)
                .querySingle();
    }

    /** The newest version flagged latest, preferring versions the server still lists. */
    public static Taxonomy getLatestVersion() {
        Taxonomy latestVersion = SQLite.select().from(Taxonomy.class)
                .where(Taxonomy$Table.latest.eq(true))
                .and(Taxonomy$Table.archived.eq(false))
                .orderBy(Taxonomy$Table.version, false)
                .querySingle();
        if (latestVersion == null) {
            latestVersion = SQLite.select().from(Taxonomy.class)
                    .where(Taxonomy$Table.latest.eq(true))
                    .orderBy(Taxonomy$Table.version, false)
                    .querySingle();
        }
        return latestVersion;
    }

    /** Removes every taxonomy version and all loaded taxa, names and codes. */
    public static void forceDelete() {
        Delete.tables(TaxonCode.class, LocalizedTaxon.class, Taxon.class, Taxonomy.class);
    }

    /**
     * A check is due after an app update, when no check was recorded, or when the last one is
     * more than CHECK_INTERVAL_DAYS old.
     */
    public static boolean isCheckRequired(SharedPreferences prefs) {
        String lastCheckAppVersion = prefs.getString(EBirdCoreConstants.PREFERENCE_TAXONOMY_LAST_CHECK_APP_VERSION, null);
        String appVersion = ApplicationInformation.getInstance().getApplicationVersion();
        if (lastCheckAppVersion == null || !lastCheckAppVersion.equals(appVersion)) {
            return true;
        }
        return getLastCheckTimestamp(prefs).plusDays(CHECK_INTERVAL_DAYS).isBeforeNow();
    }

    /** Time of the last successful check; the epoch when there was none. */
    public static DateTime getLastCheckTimestamp(SharedPreferences prefs) {
        return new DateTime(prefs.getLong(EBirdCoreConstants.PREFERENCE_TAXONOMY_LAST_CHECK_TIMESTAMP, 0L));
    }

    /**
     * True when taxa of this version are loaded and every one of them has a common name.
     */
    public boolean verifyTaxonomy() {
        if (version == null) {
            return false;
        }
        Cursor cursor = EBirdDatabase.getDatabase().rawQuery(
                "SELECT COUNT(*), COUNT(LT.speciesCode) FROM Taxon T " +
                "LEFT JOIN (SELECT DISTINCT speciesCode FROM LocalizedTaxon) LT ON LT.speciesCode = T.speciesCode " +
                "WHERE T.taxonomyLastSeenIn = ?", new String[]{version});
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            long taxonCount = cursor.getLong(0);
            long namedCount = cursor.getLong(1);
            return taxonCount > 0 && namedCount == taxonCount;
        } finally {
            cursor.close();
        }
    }

    /**
     * Downloads this version in the taxonomy language of the settings (PREFERENCE_TAXONOMY_LANGUAGE)
     * and loads it on a background thread. The listener hears onParseNetworkResponseStart when the
     * download is done, progress while taxa are imported, then success or failure.
     */
    public void updateFromNetwork(SharedPreferences prefs, String categories, final TaxonomyListener listener) {
        final String locale = prefs.getString(EBirdCoreConstants.PREFERENCE_TAXONOMY_LANGUAGE, DEFAULT_LOCALE);
        final Taxonomy taxonomy = this;

        EnhancedResponseListener<byte[]> responseListener = new EnhancedResponseListener<byte[]>() {
            @Override
            public void onParseNetworkResponseStart() {
                if (listener != null) {
                    listener.onParseNetworkResponseStart();
                }
            }

            @Override
            public void onResponse(final byte[] response) {
                // Volley answers on the main thread; the import runs off it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            loadFromInputStream(new ByteArrayInputStream(response), locale, listener);
                        } catch (IOException e) {
                            Log.e("Taxonomy " + version + " could not be read", e);
                            if (listener != null) {
                                listener.failure(taxonomy);
                            }
                        }
                    }
                }).start();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Taxonomy " + version + " download failed", error);
                if (listener != null) {
                    listener.failure(taxonomy);
                }
            }
        };

        TaxonomyRequest request = new TaxonomyRequest(this, locale, categories, responseListener, errorListener);
        EBirdRequestQueue.getInstance().getRequestQueue().add(request);
    }

    /**
     * Loads a taxonomy JSON array (entries with speciesCode, sciName, comName, category,
     * taxonOrder, reportAs and the bandingCodes, comNameCodes and sciNameCodes arrays) into Taxon,
     * LocalizedTaxon and TaxonCode, then makes this version the active one. Runs on the calling
     * thread; the names of other languages and all codes are replaced, taxa are updated by species
     * code and keep their rows.
     */
    public void loadFromInputStream(InputStream inputStream, String locale, TaxonomyListener listener)
            throws IOException {
        String json = readFully(inputStream);
        try {
            importTaxa(new JSONArray(json), locale, listener);
        } catch (Exception e) {
            Log.e("Taxonomy " + version + " could not be loaded", e);
            if (listener != null) {
                listener.failure(this);
            }
            return;
        }
        makeActive();
        if (listener != null) {
            listener.success(this);
        }
    }

    private void importTaxa(JSONArray entries, String locale, TaxonomyListener listener) throws JSONException {
        DatabaseWrapper db = EBirdDatabase.getDatabase();
        Date now = new Date();
        long total = entries.length();

        Map<String, Taxon> storedTaxa = new HashMap<>();
        List<Taxon> taxonList = SQLite.select().from(Taxon.class).queryList();
        for (Taxon stored : taxonList) {
            storedTaxa.put(stored.speciesCode, stored);
        }

        // Bulk rows carry their own timestamps instead of firing a trigger per row.
        setTriggersEnabled(false);
        db.beginTransaction();
        try {
            Delete.table(LocalizedTaxon.class);
            Delete.table(TaxonCode.class);

            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                String speciesCode = entry.getString("speciesCode");

                Taxon taxon = storedTaxa.get(speciesCode);
                if (taxon == null) {
                    taxon = new Taxon();
                    taxon.createdAt = now;
                }
                taxon.loadFromJsonObject(entry);
                taxon.taxonomyLastSeenIn = version;
                taxon.updatedAt = now;
                if (taxon._ID > 0) {
                    taxon.update();
                } else {
                    taxon.save();
                    storedTaxa.put(speciesCode, taxon);
                }

                String commonName = entry.optString("comName", null);
                if (commonName != null) {
                    LocalizedTaxon localizedTaxon = new LocalizedTaxon();
                    localizedTaxon.speciesCode = speciesCode;
                    localizedTaxon.locale = locale;
                    localizedTaxon.commonName = commonName;
                    localizedTaxon.createdAt = now;
                    localizedTaxon.updatedAt = now;
                    localizedTaxon.save();
                }

                for (String code : codesOf(entry)) {
                    TaxonCode taxonCode = new TaxonCode();
                    taxonCode.speciesCode = speciesCode;
                    taxonCode.code = code;
                    taxonCode.createdAt = now;
                    taxonCode.updatedAt = now;
                    taxonCode.save();
                }

                if (listener != null && ((i + 1) % PROGRESS_STEP == 0 || i + 1 == total)) {
                    listener.progress(i + 1, total);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            setTriggersEnabled(true);
        }
    }

    /** The banding, common-name and scientific-name codes of an entry, without repeats. */
    private static Set<String> codesOf(JSONObject entry) {
        Set<String> codes = new LinkedHashSet<>();
        for (String key : new String[]{"bandingCodes", "comNameCodes", "sciNameCodes"}) {
            JSONArray array = entry.optJSONArray(key);
            if (array == null) {
                continue;
            }
            for (int i = 0; i < array.length(); i++) {
                String code = array.optString(i, null);
                if (code != null && !code.isEmpty()) {
                    codes.add(code);
                }
            }
        }
        return codes;
    }

    /** Saves this version as the only active one. */
    private void makeActive() {
        if (_ID <= 0) {
            Taxonomy stored = SQLite.select().from(Taxonomy.class)
                    .where(Taxonomy$Table.version.eq(version))
                    .querySingle();
            if (stored != null) {
                _ID = stored._ID;
                latest = latest || stored.latest;
            }
        }
        List<Taxonomy> activeVersions = SQLite.select().from(Taxonomy.class)
                .where(Taxonomy$Table.active.eq(true))
                .queryList();
        for (Taxonomy other : activeVersions) {
            if (other._ID != _ID) {
                other.active = false;
                other.save();
            }
        }
        active = true;
        archived = false;
        save();
    }

    private static void setTriggersEnabled(boolean enabled) {
        EBirdModel.setTimestampTriggersEnabled(Taxon.class, enabled);
        EBirdModel.setTimestampTriggersEnabled(LocalizedTaxon.class, enabled);
        EBirdModel.setTimestampTriggersEnabled(TaxonCode.class, enabled);
    }

    private static String readFully(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[16384];
        int read;
        try {
            while ((read = inputStream.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
        } finally {
            inputStream.close();
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
