/*
 * Seeds the portal table from the portals JSON raw resource. Each array element becomes a Portal
 * whose ID comes from projId and whose name comes from name, and it is saved through the
 * migration's database wrapper. Every failure is printed and swallowed, so the migration finishes
 * even when nothing is imported.
 */
package edu.nornedor.birds.ebirdcore.migrations;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.migration.BaseMigration;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.R;
import edu.nornedor.birds.ebirdcore.models.Portal;
import edu.nornedor.birds.ebirdcore.util.ResourceReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class M11ImportPortalsMigration extends BaseMigration {

    @Override
    public void migrate(DatabaseWrapper database) {
        // The code treats a null result as a resource that could not be read.
        String portalsJson = ResourceReader.readRawResource(FlowManager.getContext(), R.raw.portals);
        try {
            if (portalsJson != null) {
                try {
                    JSONArray jArray = new JSONArray(portalsJson);
                    for (int i = 0; i < jArray.length(); i++) {
                        Portal portal = new Portal();
                        // Each element is turned back into text and parsed again. A non-object
                        // element, or a missing projId or name, throws JSONException and stops the
                        // loop at that element.
                        JSONObject jsonObject = new JSONObject(jArray.get(i).toString());
                        portal.setPortalID(jsonObject.getString("projId"));
                        portal.setName(jsonObject.getString("name"));
                        Log.d("Importing portal " + portal.getName());
                        portal.save(database);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                throw new Exception("Resource was not loaded, check resource and resource ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
