/*
 * Loads the birding locations around a point for a location picker, through the host's
 * LoaderManager: hotspots from the web API (HotspotsRequest, within 10 miles) and the user's
 * personal locations from the database (within the same distance). Each kind arrives at the
 * registered listeners on its own; isLoading stays true until every requested kind has answered.
 */
package edu.nornedor.birds.ebirdcore.loaders;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.raizlabs.android.dbflow.sql.language.CursorResult;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.Where;
import com.raizlabs.android.dbflow.structure.database.transaction.QueryTransaction;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation$Table;
import edu.nornedor.birds.ebirdcore.models.EBirdModel;
import edu.nornedor.birds.ebirdcore.models.LocationBounds;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.network.HotspotsRequest;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationLoader {

    public interface Listener {
        void personalLocationsLoaded(List<BirdingLocation> personalLocations);

        void hotspotsLoaded(List<BirdingLocation> hotspots);

        void loadFailed();
    }

    /** Loader ids in the host's LoaderManager, apart from the hosts' own (which start at 0). */
    private static final int HOTSPOTS_LOADER_ID = 0x10c1;
    private static final int PERSONAL_LOCATIONS_LOADER_ID = 0x10c2;

    private static final String ARG_LOCATION = "edu.nornedor.birds.ebirdcore.loaders.location";

    private final LoaderManager loaderManager;
    private final Context context;
    private final User user;
    private final boolean includeHotspots;
    private final boolean includePersonalLocations;

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /** Ids of the loaders started by the last loadLocations that have not answered yet. */
    private final Set<Integer> pendingLoaderIDs = new HashSet<>();

    public LocationLoader(LoaderManager loaderManager, Context context, User user,
                          boolean includeHotspots, boolean includePersonalLocations) {
        this.loaderManager = loaderManager;
        this.context = context;
        this.user = user;
        this.includeHotspots = includeHotspots;
        this.includePersonalLocations = includePersonalLocations;
    }

    public void registerListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(Listener listener) {
        listeners.remove(listener);
    }

    public boolean isLoading() {
        return !pendingLoaderIDs.isEmpty();
    }

    /**
     * Starts loading the chosen kinds of locations around location, replacing any load still
     * running for an earlier point.
     */
    public void loadLocations(Location location) {
        if (location == null) {
            return;
        }
        Bundle args = new Bundle();
        args.putParcelable(ARG_LOCATION, location);
        if (includeHotspots) {
            pendingLoaderIDs.add(HOTSPOTS_LOADER_ID);
            loaderManager.restartLoader(HOTSPOTS_LOADER_ID, args, hotspotsCallbacks);
        }
        if (includePersonalLocations) {
            pendingLoaderIDs.add(PERSONAL_LOCATIONS_LOADER_ID);
            loaderManager.restartLoader(PERSONAL_LOCATIONS_LOADER_ID, args, personalLocationsCallbacks);
        }
    }

    /**
     * Stops and drops the loaders; nothing more is delivered until the next loadLocations.
     */
    public void resetLoader() {
        pendingLoaderIDs.clear();
        loaderManager.destroyLoader(HOTSPOTS_LOADER_ID);
        loaderManager.destroyLoader(PERSONAL_LOCATIONS_LOADER_ID);
    }

    private final NetworkLoaderCallbacks<List<BirdingLocation>> hotspotsCallbacks =
            new NetworkLoaderCallbacks<List<BirdingLocation>>() {
        @Override
        public Loader<List<BirdingLocation>> onCreateLoader(int id, Bundle args) {
            HotspotsLoader loader = new HotspotsLoader(context, (Location) args.getParcelable(ARG_LOCATION));
            loader.registerErrorListener(this);
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<BirdingLocation>> loader, List<BirdingLocation> hotspots) {
            pendingLoaderIDs.remove(HOTSPOTS_LOADER_ID);
            for (Listener listener : listeners) {
                listener.hotspotsLoaded(hotspots);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<BirdingLocation>> loader) {
            // A reset comes from restartLoader or resetLoader, which keep pendingLoaderIDs
            // themselves, or from the host going away; no list is held here.
            Log.d("Location loader " + loader.getId() + " reset");
        }

        @Override
        public void onLoadFailed(NetworkLoader<List<BirdingLocation>> loader, Exception e) {
            pendingLoaderIDs.remove(HOTSPOTS_LOADER_ID);
            for (Listener listener : listeners) {
                listener.loadFailed();
            }
        }
    };

    private final LoaderManager.LoaderCallbacks<List<BirdingLocation>> personalLocationsCallbacks =
            new LoaderManager.LoaderCallbacks<List<BirdingLocation>>() {
        @Override
        public Loader<List<BirdingLocation>> onCreateLoader(int id, Bundle args) {
            return new NearbyPersonalLocationsLoader(context, user, (Location) args.getParcelable(ARG_LOCATION));
        }

        @Override
        public void onLoadFinished(Loader<List<BirdingLocation>> loader, List<BirdingLocation> personalLocations) {
            pendingLoaderIDs.remove(PERSONAL_LOCATIONS_LOADER_ID);
            for (Listener listener : listeners) {
                listener.personalLocationsLoaded(personalLocations);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<BirdingLocation>> loader) {
            // A reset comes from restartLoader or resetLoader, which keep pendingLoaderIDs
            // themselves, or from the host going away; no list is held here.
            Log.d("Location loader " + loader.getId() + " reset");
        }
    };

    /**
     * Hotspots within 10 miles of a point, from the web API.
     */
    private static class HotspotsLoader extends NetworkLoader<List<BirdingLocation>> {

        private final Location location;

        HotspotsLoader(Context context, Location location) {
            super(context);
            this.location = location;
        }

        @Override
        protected void startRequest() {
            sendRequest(new HotspotsRequest(location, new Response.Listener<List<BirdingLocation>>() {
                @Override
                public void onResponse(List<BirdingLocation> hotspots) {
                    for (BirdingLocation hotspot : hotspots) {
                        hotspot.hotspot = true;
                    }
                    finishLoading(hotspots);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    failLoading(error);
                }
            }));
        }
    }

    /**
     * The user's stored personal locations (not hotspots, not project locations, not archived)
     * within 10 miles of a point.
     */
    private static class NearbyPersonalLocationsLoader extends BaseLocationsDatabaseLoader {

        private final Location location;

        NearbyPersonalLocationsLoader(Context context, User user, Location location) {
            super(context, user);
            this.location = location;
        }

        @Override
        protected void onStartLoading() {
            if (birdingLocationList != null) {
                deliverResult(birdingLocationList);
            } else {
                forceLoad();
            }
        }

        @Override
        protected void onForceLoad() {
            LocationBounds bounds = new LocationBounds(location, EBirdCoreConstants.LOCATION_SEARCH_RADIUS_IN_MILES);
            double west = bounds.getSouthwestBounds().getLongitude();
            double east = bounds.getNortheastBounds().getLongitude();
            // Bounds that cross the 180th meridian hold the longitudes east of west OR west of east.
            OperatorGroup longitudeCondition = bounds.contains180DegreeMeridian()
                    ? OperatorGroup.clause().and(BirdingLocation$Table.longitude.greaterThanOrEq(west))
                            .or(BirdingLocation$Table.longitude.lessThanOrEq(east))
                    : OperatorGroup.clause().and(BirdingLocation$Table.longitude.greaterThanOrEq(west))
                            .and(BirdingLocation$Table.longitude.lessThanOrEq(east));

            Where<BirdingLocation> query = SQLite.select()
                    .from(BirdingLocation.class)
                    .where(BirdingLocation$Table.hotspot.isNot(true),
                            BirdingLocation$Table.projectLoc.isNot(true),
                            EBirdModel.getNotArchivedCondition(),
                            getUserScopingCondition(),
                            BirdingLocation$Table.latitude.greaterThanOrEq(bounds.getSouthwestBounds().getLatitude()),
                            BirdingLocation$Table.latitude.lessThanOrEq(bounds.getNortheastBounds().getLatitude()),
                            longitudeCondition);

            EBirdDatabase.getDbDefinition()
                    .beginTransactionAsync(new QueryTransaction
                            .Builder<>(query)
                            .queryResult(new QueryTransaction.QueryResultCallback<BirdingLocation>() {
                                @Override
                                public void onQueryResult(QueryTransaction<BirdingLocation> transaction, CursorResult<BirdingLocation> tResult) {
                                    birdingLocationList = tResult.toListClose();
                                    deliverResult(birdingLocationList);
                                }
                            }).build())
                    .build()
                    .execute();
        }

        @Override
        protected void onReset() {
            birdingLocationList = null;
        }
    }
}
