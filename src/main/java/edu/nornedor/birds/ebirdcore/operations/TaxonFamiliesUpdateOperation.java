/*
 * Fetches taxon families for the taxonomy language saved in preferences and rebuilds the local
 * TaxonFamilies table from them. getTaxonFamilies reads the locale, defaulting to en_US, and asks
 * TaxonFamiliesRequest for the data. The callback deletes all existing rows, maps each JSON object
 * with Jackson, fills its limits from taxonOrderBounds and saves it. There is no listener or
 * status, so callers learn nothing about success or failure, and errors are only printed.
 */
package edu.nornedor.birds.ebirdcore.operations;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raizlabs.android.dbflow.sql.language.Delete;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebirdcore.models.TaxonFamilies;
import edu.nornedor.birds.ebirdcore.network.TaxonFamiliesRequest;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxonFamiliesUpdateOperation {
    Activity activity;
    Context context;

    public TaxonFamiliesUpdateOperation(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }


    public void getTaxonFamilies() {

        Log.d("Getting taxon families");

        final ObjectMapper map = new ObjectMapper();

        SharedPreferences prefs = Utilities.getPrefs(activity);
        String ebirdTaxonomyLocale = prefs.getString("edu.nornedor.birds.ebirdcore.preferences.taxonomy.language", "en_US");

        TaxonFamiliesRequest taxonFamiliesRequest = new TaxonFamiliesRequest(activity, context, ebirdTaxonomyLocale);
        taxonFamiliesRequest.grabJsonObjectData(new TaxonFamiliesRequest.VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                // The delete runs synchronously, so it completes before the saves below.
                new Delete().from(TaxonFamilies.class).execute();
                Log.d("Existing Taxon Family data deleted");

                JSONArray json;
                TaxonFamilies taxonFamilies;

                try {
                    json = new JSONArray(result);
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject taxonObject = json.getJSONObject(i);
                        // The mapper fills the object's fields, and the bounds are then read
                        // separately from the same JSON object below.
                        taxonFamilies = map.readValue(taxonObject.toString(), TaxonFamilies.class);

                        JSONArray taxonBounds = taxonObject.getJSONArray("taxonOrderBounds");
                        // Each pair overwrites the same two fields. With bounds [[1,5],[8,9]], the
                        // saved row holds lowerLimit 8 and upperLimit 9. An empty bounds array
                        // leaves both fields as the mapper set them.
                        for (int j = 0; j < taxonBounds.length(); j++) {
                            JSONArray taxonLimits = taxonBounds.getJSONArray(j);
                            // Casting to Number accepts integer and decimal JSON values alike
                            // before converting them to double.
                            Double lowerLimit = ((Number) taxonLimits.get(0)).doubleValue();
                            Double upperLimit = ((Number) taxonLimits.get(1)).doubleValue();
                            taxonFamilies.lowerLimit = lowerLimit;
                            taxonFamilies.upperLimit = upperLimit;
                        }
                        taxonFamilies.save();
                    }

                    Log.d("Taxon families updated");

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (JsonMappingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
