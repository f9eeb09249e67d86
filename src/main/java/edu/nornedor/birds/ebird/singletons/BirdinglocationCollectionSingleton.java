/*
 * Keeps one process-wide map from location ID to BirdingLocation, filled from the database on
 * demand. getInstance creates the single instance lazily under the class lock, and the map stays
 * empty until preloadBirdingLocationsContainer runs.
 */
package edu.nornedor.birds.ebird.singletons;

import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.ebirdcore.models.BirdingLocation;

import java.util.HashMap;
import java.util.List;

public class BirdinglocationCollectionSingleton {
    private static BirdinglocationCollectionSingleton INSTANCE;

    public HashMap<String, BirdingLocation> allBirdingLocationsMap = new HashMap<>();

    private BirdinglocationCollectionSingleton(){

    }

    public static synchronized BirdinglocationCollectionSingleton getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new BirdinglocationCollectionSingleton();
        }
        return (INSTANCE);
    }

    public void preloadBirdingLocationsContainer (){
        List<BirdingLocation> list = SQLite.select().from(BirdingLocation.class).queryList();
        // A fresh map replaces the old one, so rows deleted since the last preload drop out, while
        // a caller still holding the previous map keeps its stale entries.
        allBirdingLocationsMap = new HashMap<>();
        for (BirdingLocation bl : list) {
            // When several rows share a location ID, the first one in query order is kept.
            if(!allBirdingLocationsMap.containsKey(bl.locationID)) {
                allBirdingLocationsMap.put(bl.locationID, bl);
            }
        }

    }


}
