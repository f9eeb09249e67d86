/*
 * Loads the regional checklist of a birding location: ChecklistLookupRequest finds the checklist
 * for the location's coordinates, ChecklistRequest fetches its taxa, and the checklist is saved
 * with them (replacing the taxa stored for that checklist ID) before it is delivered.
 */
package edu.nornedor.birds.ebirdcore.loaders;

import android.content.Context;
import android.location.Location;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.Checklist;
import edu.nornedor.birds.ebirdcore.models.ChecklistTaxon;
import edu.nornedor.birds.ebirdcore.network.ChecklistLookupRequest;
import edu.nornedor.birds.ebirdcore.network.ChecklistRequest;

import java.util.List;

public class ChecklistNetworkLoader extends NetworkLoader<Checklist> {

    private final BirdingLocation birdingLocation;

    public ChecklistNetworkLoader(BirdingLocation birdingLocation, Context context) {
        super(context);
        this.birdingLocation = birdingLocation;
    }

    @Override
    protected void startRequest() {
        // failLoading can act here because onForceLoad sets loading to true before it calls
        // startRequest, so the load ends at once with the error and no request is queued.
        if (birdingLocation == null || birdingLocation.isMissingCoordinates()) {
            failLoading(new IllegalStateException("The location has no coordinates to look up a checklist for"));
            return;
        }
        Location location = birdingLocation.getLocation();
        sendRequest(new ChecklistLookupRequest(location, new Response.Listener<List<Checklist>>() {
            @Override
            public void onResponse(List<Checklist> checklists) {
                if (checklists == null || checklists.isEmpty()) {
                    failLoading(new Exception("No checklist found for the location"));
                } else {
                    // Only the first checklist of the lookup answer is used; any others are
                    // ignored.
                    loadTaxa(checklists.get(0));
                }
            }
        }, errorListener));
    }

    /**
     * Second step of a load. sendRequest makes the taxa request the current one, so a cancel or
     * reset now stops it rather than the lookup, which has already answered.
     */
    private void loadTaxa(final Checklist checklist) {
        sendRequest(new ChecklistRequest(checklist, new Response.Listener<List<ChecklistTaxon>>() {
            @Override
            public void onResponse(final List<ChecklistTaxon> taxa) {
                // Saving several hundred taxa with their limits stays off the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            checklist.setChecklistTaxonList(taxa);
                            // If the loader was cancelled or reset meanwhile, the checklist is
                            // still saved here, but finishLoading then does nothing because
                            // loading is already false.
                            checklist.save();
                            Log.d("Checklist " + checklist.getChecklistID() + " loaded with " + taxa.size() + " taxa");
                            finishLoading(checklist);
                        } catch (RuntimeException e) {
                            failLoading(e);
                        }
                    }
                }, "ChecklistNetworkLoader").start();
            }
        }, errorListener));
    }

    /**
     * Both requests share this listener, so a lookup error and a taxa error are reported the same
     * way.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            failLoading(error);
        }
    };
}
