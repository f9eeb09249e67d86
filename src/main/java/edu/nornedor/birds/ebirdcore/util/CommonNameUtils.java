/*
 * Keeps the CommonNames table (the languages that species names are available in) in step with
 * the bundled language list and the server's taxa-locales list.
 */
package edu.nornedor.birds.ebirdcore.util;

import android.content.Context;

import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.CommonNames;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonNameUtils {

    /**
     * Replaces the table with the languages of source, a JSON array of {"code", "name", ...}
     * objects, written through the given database (a migration's own handle). Unreadable JSON
     * leaves the table as it was.
     */
    public static void populateCommonNames(String source, DatabaseWrapper database) {
        if (source == null) {
            Log.e("Common names resource was not loaded");
            return;
        }
        try {
            JSONArray languages = new JSONArray(source);
            database.execSQL("DELETE FROM CommonNames");
            Date now = new Date();
            for (int i = 0; i < languages.length(); i++) {
                JSONObject language = languages.getJSONObject(i);
                CommonNames commonNames = new CommonNames();
                commonNames.code = language.getString("code");
                commonNames.name = language.optString("name", commonNames.code);
                commonNames.archived = false;
                commonNames.createdAt = now;
                commonNames.updatedAt = now;
                commonNames.save(database);
            }
            Log.d("Common names imported: " + languages.length());
        } catch (JSONException e) {
            Log.e("Could not read the common names list", e);
        }
    }

    /**
     * Merges the server's taxa-locales answer (a JSON array of {"code", "name", "lastUpdate"})
     * into the table: new languages are added, renamed ones renamed, languages the server no
     * longer lists archived, and a language whose lastUpdate is newer than the stored row is
     * stamped anew. Returns true when the species names of the taxonomy locale in use changed
     * (its language is new or was updated), that is when the taxonomy must be loaded again.
     */
    public static boolean loopThroughCommonNames(Context context, String json) {
        if (json == null) return false;
        String currentLocale = EBirdUtils.taxonomyLocale(context);
        boolean currentLocaleChanged = false;
        try {
            JSONArray languages = new JSONArray(json);
            Map<String, CommonNames> stored = new HashMap<>();
            List<CommonNames> rows = SQLite.select().from(CommonNames.class).queryList();
            for (CommonNames row : rows) {
                stored.put(row.code, row);
            }

            Date now = new Date();
            for (int i = 0; i < languages.length(); i++) {
                JSONObject language = languages.getJSONObject(i);
                String code = language.getString("code");
                String name = language.optString("name", code);
                Date lastUpdate = parseDate(language.optString("lastUpdate", null));

                CommonNames row = stored.remove(code);
                boolean namesUpdated;
                if (row == null) {
                    row = new CommonNames();
                    row.code = code;
                    row.createdAt = now;
                    namesUpdated = true;
                } else {
                    namesUpdated = row.archived
                            || (lastUpdate != null && (row.updatedAt == null || lastUpdate.after(row.updatedAt)));
                    if (!namesUpdated && name.equals(row.name)) {
                        continue;
                    }
                }
                row.name = name;
                row.archived = false;
                row.updatedAt = now;
                row.save();
                if (namesUpdated && code.equals(currentLocale)) {
                    currentLocaleChanged = true;
                }
            }

            // Whatever is left was not in the answer.
            for (CommonNames row : stored.values()) {
                if (!row.archived) {
                    row.archived = true;
                    row.updatedAt = now;
                    row.save();
                }
            }
        } catch (JSONException e) {
            Log.e("Could not read the taxa locales answer", e);
            return false;
        }
        return currentLocaleChanged;
    }

    /** Reads "2021-06-01 10:30", "2021-06-01T10:30:00" or "2021-06-01"; null when unreadable. */
    private static Date parseDate(String text) {
        if (text == null || text.isEmpty()) return null;
        String normalised = text.replace('T', ' ');
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm", "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(normalised);
            } catch (ParseException ignored) {
                // try the next pattern
            }
        }
        return null;
    }
}
