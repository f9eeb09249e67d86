/*
 * Builds the short list of suggested birding locations for a submission, plus the helpers around
 * it. recommendedList copies the available locations and pulls the submission's own location out
 * of the "RS" entries. It takes a reference point from the track's bounding-box center, or else
 * from the given fix. It then sorts the remaining locations into distance bands, and name prefixes
 * shared within a band can add a matching hotspot. The comparators order locations by distance, or
 * by recommended value and then distance. The other methods show a map legend, show a tooltip over
 * the map, and test whether a location name is stored.
 */
package edu.nornedor.birds.ebird.util;

import android.app.Activity;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation$Table;
import edu.nornedor.birds.ebirdcore.models.LocationTrack;
import edu.nornedor.birds.ebirdcore.models.Submission;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state beyond the band constants; every method is static.
 */
public class RecommendedUtils {

    /* The recommended list is drawn from locations (besides the submitted location) in the following order
      1. locations within the 100-m band
      2. locations within the 500-m band
      3. locations within the 2-km band
      4. the submitted location
      */
    private static final int BAND_100_DISTANCE = 100;
    /**
     * Distances are in metres as returned by Location.distanceTo. Each band is half-open, so
     * exactly 100 m falls in the second band, exactly 500 m in the third, and 2000 m or more in
     * none.
     */
    private static final int BAND_500_DISTANCE = 500;
    private static final int BAND_2000_DISTANCE = 2000;

    /**
     * Returns a map keyed by locationID whose insertion order is the display order. userSub and
     * its location must be non-null, and loc must be non-null when trackPoints is null or empty.
     * The result can be empty when nothing lies within 2 km and latestLoc is null.
     */
    public static LinkedHashMap<String, BirdingLocation>
        recommendedList(List<LocationTrack> trackPoints, Location loc, LinkedHashMap<String, BirdingLocation> availLoc, Submission userSub) {

        // process trackPoints if NOT null and find out the geographic center of the polygon
        // iterate through all the available locations and see if the distance(between the location and geographic center) falls into...
        // (a) the 100-m band, (b) the 500-m band,  or (c) 2 km band
        HashMap<String, BirdingLocation> locations = new HashMap<>(availLoc);

        // locations meant to hold three dfferent bands
        ArrayList<BirdingLocation> tmpSortedLoc = new ArrayList<>();
        ArrayList<BirdingLocation> tmpSortedLoc_2nd = new ArrayList<>();
        ArrayList<BirdingLocation> tmpSortedLoc_3rd = new ArrayList<>();
        // Key of the "RS" entry that matches the submission; it stays at its initial value when
        // none matches.
        String tmpLoc = "";

        // Location used in a last resort of displaying location names in a menu
        ArrayList<BirdingLocation> tmpSortedLoc_near = new ArrayList<>();

        // The submission's own location, kept out of the bands and re-added at a fixed place in
        // the result.
        BirdingLocation latestLoc = null;

        // A LinkedHashMap, so the order of put calls is the order shown; putting a key that is
        // already present replaces the value but keeps its first position.
        LinkedHashMap<String, BirdingLocation> recommendedList = new LinkedHashMap<>();

        // looking for the submission's location among the "RS" entries and remove the other "RS" entries
        ArrayList<String> tmpList = new ArrayList<>();
        // The "RS" keys are split in two: the one whose _ID equals the submission location's _ID
        // becomes latestLoc, and every other one is dropped. If several match, the last one met in
        // HashMap order wins. Removal waits until after the loop, because changing the map while
        // iterating keySet would throw ConcurrentModificationException.
        for(String s : locations.keySet()) {
            if(s.startsWith("RS")){
                if(locations.get(s)._ID == userSub.getLocation()._ID) //found the most recent used location
                    tmpLoc = s;
                else
                    tmpList.add(s);
            }
        }

        latestLoc = locations.get(tmpLoc); //temporarily hold the latest used location here
        locations.remove(tmpLoc); //locations should hold only non-"RS" locations now
        for(String s : tmpList) //remove all other "RS" locations
            locations.remove(s);

        // calculate geographic center of a polygon given track points and treat it as the user's current location
        Location UserLoc;

        // The reference point is the middle of the track's bounding box, not a weighted centroid;
        // with no track, the given fix is used as is.
        if(trackPoints!=null && trackPoints.size()>0) {
            LatLng polyCenter = getPolygonCenterPoint(trackPoints);
            UserLoc = getLocationFromLatLng(polyCenter);
        } else { //use user's GPS location
            UserLoc = loc;
        }

        //find out whether each location falls into one of the bands
        for(BirdingLocation entry : locations.values()) {

            // distanceTo is recomputed in each test, and a location 2000 m or more away matches no
            // branch and is never recommended. Example: 80 m goes to the first list, 350 m to the
            // second and 1200 m to the third.
            if (entry.getLocation().distanceTo(UserLoc) < BAND_100_DISTANCE) {
                tmpSortedLoc.add(entry);
            }
            else if (entry.getLocation().distanceTo(UserLoc) >= BAND_100_DISTANCE && entry.getLocation().distanceTo(UserLoc) < BAND_500_DISTANCE ) {
                tmpSortedLoc_2nd.add(entry);
            }
            else if (entry.getLocation().distanceTo(UserLoc) >= BAND_500_DISTANCE && entry.getLocation().distanceTo(UserLoc) < BAND_2000_DISTANCE ) {
                tmpSortedLoc_3rd.add(entry);
            }
        }

        //make sure that latestLoc, i.e., the last used location, is not counted in any of the bands
        if(tmpSortedLoc.contains(latestLoc)){
            // contains and remove use equals, so this only matters when the same location is also
            // stored under a non-"RS" key; when latestLoc is null, nothing is removed.
            tmpSortedLoc.remove(latestLoc);
        }
        if(tmpSortedLoc_2nd.contains(latestLoc)){
            tmpSortedLoc_2nd.remove(latestLoc);
        }
        if(tmpSortedLoc_3rd.contains(latestLoc)){
            tmpSortedLoc_3rd.remove(latestLoc);
        }

        // Count of locations under 500 m; it chooses between the near branch and the 2-km fallback
        // below.
        int nearLocSize = tmpSortedLoc.size();
        nearLocSize += tmpSortedLoc_2nd.size();

        //gather all the locs falling into (a)100M and (b) 500M bands and use this, instead of tmpSortedLoc, as the last resort in constructing a List
        tmpSortedLoc_near.addAll(tmpSortedLoc);
        // Prefixes are counted over this combined list, so the 100 m and 500 m bands share one
        // prefix tally.
        tmpSortedLoc_near.addAll(tmpSortedLoc_2nd);

        // sort each band by its distance from UserLoc (from near to far)
        Collections.sort(tmpSortedLoc_near, new DistanceComparatorFromLocation(UserLoc));
        // Sorting each band nearest first makes the capped loops below take the closest entries.
        Collections.sort(tmpSortedLoc, new DistanceComparatorFromLocation(UserLoc));
        Collections.sort(tmpSortedLoc_2nd, new DistanceComparatorFromLocation(UserLoc));
        Collections.sort(tmpSortedLoc_3rd, new DistanceComparatorFromLocation(UserLoc));

        // A name counts as PREFIX--SUFFIX or PREFIX—SUFFIX, and its prefix is everything before
        // the separator. Example: "Park--North" and "Park—East" both give "Park".
        final String dashStr = "--";
        final String emDashStr = "\u2014";
        List<String> locStrVector = new ArrayList<String>(); // contains all the location names whose format is PREFIX --/— SUFFIX
        List<String> locStrVector_far = new ArrayList<String>(); // contains all the location names whose format is PREFIX --/— SUFFIX
        List<String> locPrefixStrVector = new ArrayList<String>(); //contains all the PREFIX
        List<String> locPrefixStrVector_far = new ArrayList<String>(); //contains all the PREFIX

        //detect locations that have "--" or "—" in their names with the purpose of recommending locations that have a common prefix
        for(BirdingLocation l : tmpSortedLoc_near) {
            if(l.name.contains(dashStr) || l.name.contains(emDashStr)) {
                locStrVector.add(l.name);

                if (l.name.contains(dashStr)) {
                    // "--" is tested first, so when a name holds both separators it decides the
                    // prefix even if the em dash comes earlier: "A—B--C" gives "A—B".
                    locPrefixStrVector.add(l.name.substring(0, l.name.indexOf(dashStr))); //get PREFIX of PREFIX--SUFFIX format
                } else {
                    locPrefixStrVector.add(l.name.substring(0, l.name.indexOf(emDashStr))); //get PREFIX of PREFIX—SUFFIX format
                }
            }
        }
        // Same extraction for the 500 m to 2 km band, kept separate so that far prefixes never add
        // hotspots to a near list.
        for(BirdingLocation l : tmpSortedLoc_3rd) {
            if(l.name.contains(dashStr) || l.name.contains(emDashStr)) {
                locStrVector_far.add(l.name);

                if (l.name.contains(dashStr)) {
                    locPrefixStrVector_far.add(l.name.substring(0, l.name.indexOf(dashStr))); //get PREFIX of PREFIX--SUFFIX format
                } else {
                    locPrefixStrVector_far.add(l.name.substring(0, l.name.indexOf(emDashStr))); //get PREFIX of PREFIX—SUFFIX format
                }
            }
        }

        //find frequency of each prefix occurrence
        Set<String> locPrefixStrVectorSet = new HashSet<>(locPrefixStrVector); //remove duplicates
        Set<String> locPrefixStrVectorSet_far = new HashSet<>(locPrefixStrVector_far); //remove duplicates
        // Keyed by prefix, with the occurrence count as value. Example: prefixes [Park, Park,
        // Park, Lake] give Park -> 3 and Lake -> 1.
        Map<String, Integer> tmpMap = new HashMap<>();
        Map<String, Integer> tmpMap_far = new HashMap<>();

        for(String s : locPrefixStrVectorSet) {
            tmpMap.put(s, Collections.frequency(locPrefixStrVector, s)); //key: the prefix, value: # occurrence
        }
        for(String s : locPrefixStrVectorSet_far) {
            tmpMap_far.put(s, Collections.frequency(locPrefixStrVector_far, s)); //key: the prefix, value: # occurrence
        }

        //now find out the location names of value > 2, meaning # of locations with similar prefix > 2, e.g., >= 3
        Set<String> locPrefix = new HashSet<>(); //contains all the PREFIX that occur 3+ times
        Set<String> locPrefix_far = new HashSet<>(); //contains all the PREFIX that occur 3+ times

        // Counts of 3 or more qualify; in the example above, only Park enters locPrefix.
        for(String i : tmpMap.keySet()) {
            if(tmpMap.get(i) > 2)
                locPrefix.add(i);
        }
        for(String i : tmpMap_far.keySet()) {
            if(tmpMap_far.get(i) > 2)
                locPrefix_far.add(i);
        }

        // Near locations take priority, and the 2-km band is used only when nothing lies under 500
        // m.
        if(nearLocSize > 0) {
            // A single location under 100 m, with nothing from 100 to 500 m, is returned alone and
            // without latestLoc.
            if(tmpSortedLoc.size() ==1 && tmpSortedLoc_2nd.size() == 0) { //found only 1 loc w/i 100m band
                recommendedList.put(tmpSortedLoc.get(0).locationID, tmpSortedLoc.get(0));
                return recommendedList;
            } else if(tmpSortedLoc.size() ==0 && tmpSortedLoc_2nd.size() == 1) { //found only 1 loc w/i 500m band
                // If latestLoc is null or has no locationID, control falls through to the end of
                // the method and the list holds only this one entry.
                recommendedList.put(tmpSortedLoc_2nd.get(0).locationID, tmpSortedLoc_2nd.get(0));

                //make sure that latestLoc, i.e., the last used location, is included in the list
                if(latestLoc != null && latestLoc.locationID != null) {
                    recommendedList.put(latestLoc.locationID, latestLoc);
                    return recommendedList;
                }
            } else if(nearLocSize >= 2) {//found 2 or more locs w/i either 100m or 500m bands
                // size counts puts and caps the distance-ordered picks at 3, taken from the 100 m
                // band first and then the 500 m band. Example: bands [A, B] and [C, D] give A, B,
                // C.
                int size = 0;
                for(BirdingLocation l : tmpSortedLoc){
                    if(size < 3) {
                        recommendedList.put(l.locationID, l);
                        size++;
                    }
                }
                for(BirdingLocation l : tmpSortedLoc_2nd){
                    if(size < 3) {
                        recommendedList.put(l.locationID, l);
                        size++;
                    }
                }
                // size is at most 3 here, so at most one hotspot is added, for a total of 4. A
                // candidate must be a hotspot whose whole name equals a qualifying prefix. It is
                // looked up in the working copy, so it may lie at any distance.
                if(size < 4) {
                    //still have spots available for a list, add hotspots named after a prefix
                    //shared by 3+ nearby locations
                    for(String prefix_near : locPrefix) {
                        for (BirdingLocation l : locations.values()) {
                            if (l.name.equals(prefix_near)  && l.hotspot && size < 4) {
                                recommendedList.put(l.locationID, l);
                                size++;
                            }
                        }
                    }

                }

                //make sure that latestLoc, i.e., the last used location, is included in the list
                if(latestLoc != null && latestLoc.locationID != null) {
                    // latestLoc is appended after the nearby picks, giving up to 5 entries. When
                    // latestLoc is null, the same check at the end of the method fails too, so the
                    // list returns without it.
                    recommendedList.put(latestLoc.locationID, latestLoc);
                    return recommendedList;
                }
            }
        } else { //i.e., nothing within the 100m and 500m bands
            // In the 2-km fallback latestLoc is put first, so it leads the list here, unlike in
            // the near branch where it trails. Example: one location at 900 m and a known
            // latestLoc give [latestLoc, that location].
            if(tmpSortedLoc_3rd.size() > 0 && tmpSortedLoc_3rd.size() == 1) {
                //make sure that latestLoc, i.e., the last used location, is included in the list
                if(latestLoc != null && latestLoc.locationID != null) {
                    recommendedList.put(latestLoc.locationID, latestLoc);
                }
                recommendedList.put(tmpSortedLoc_3rd.get(0).locationID, tmpSortedLoc_3rd.get(0));
                return recommendedList;
            } else if(tmpSortedLoc_3rd.size() >= 2) {
                //make sure that latestLoc, i.e., the last used location, is included in the list
                if(latestLoc != null && latestLoc.locationID != null) {
                    recommendedList.put(latestLoc.locationID, latestLoc);
                }
                // Same caps as the near branch: at most the 3 nearest far locations, then at most
                // one hotspot named after a prefix shared by 3 or more far names.
                int size_far = 0;

                for(BirdingLocation l : tmpSortedLoc_3rd){
                    if(size_far < 3) {
                        recommendedList.put(l.locationID, l);
                        size_far++;
                    }
                }

                if(size_far < 4) {
                    //still have spots available for a list, add hotspots named after a prefix
                    //shared by 3+ locations in the 2km band
                    for(String prefix_far : locPrefix_far) {
                        for (BirdingLocation l : locations.values()) {
                            if (l.name.equals(prefix_far)  && l.hotspot && size_far < 4) {
                                recommendedList.put(l.locationID, l);
                                size_far++;
                            }
                        }
                    }
                }

               return recommendedList;
            }
        }

        //make sure that latestLoc, i.e., the last used location, is included in the list
        if(latestLoc != null && latestLoc.locationID != null) {
            // Reached when no location lies within 2 km, or when a near branch had no usable
            // latestLoc. The list is then latestLoc alone, empty, or the near picks unchanged.
            recommendedList.put(latestLoc.locationID, latestLoc);
        }

        return recommendedList;
    }

    /**
     * Returns the middle of the smallest lat/lng box holding every track point, not their average,
     * so points clustered at one end still give the box middle. LatLngBounds.Builder.build throws
     * IllegalStateException when nothing was included, so trackPoints must be non-empty, as
     * recommendedList checks.
     */
    public static LatLng getPolygonCenterPoint(List<LocationTrack> trackPoints) {

        ArrayList<LatLng> centerPoint = new ArrayList<LatLng>();

        for(LocationTrack track : trackPoints) {
            LatLng l = new LatLng(track.getLat(), track.getLon());
            centerPoint.add(l);
        }

        LatLng centerLoc;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < centerPoint.size(); i++) {
            builder.include(centerPoint.get(i));
        }
        LatLngBounds bounds = builder.build();
        centerLoc = bounds.getCenter();

        return centerLoc;
    }

    /**
     * Convert LatLng object to Location object
     */
    public static Location getLocationFromLatLng(LatLng latlng){
        // Only latitude and longitude are set, which is all distanceTo needs; time, accuracy and
        // altitude stay unset.
        Location loc = new Location("");

        loc.setLatitude(latlng.latitude);
        loc.setLongitude(latlng.longitude);

        return loc;
    }

    /**
     * Builds an unsaved placeholder whose name repeats its locationID; all other fields keep their
     * defaults.
     */
    public static BirdingLocation getEmptyLoc(String locationID){
        BirdingLocation loc = new BirdingLocation();
        loc.locationID = locationID;
        loc.name = locationID;
        return loc;
    }

    /**
     * Orders locations nearest first from the point given at construction. Equal distances compare
     * as 0, and since Collections.sort is stable, ties keep their earlier order.
     */
    public static class DistanceComparatorFromLocation implements Comparator<BirdingLocation> {
        private Location aLoc;

        public DistanceComparatorFromLocation(Location uLoc) {
            this.aLoc = uLoc;
        }

        @Override
        public int compare(BirdingLocation left, BirdingLocation right) {
            // Distances are recomputed on each comparison rather than cached.
            if (left.getLocation().distanceTo(aLoc) < right.getLocation().distanceTo(aLoc)) {
                return -1;
            }
            else if (left.getLocation().distanceTo(aLoc) > right.getLocation().distanceTo(aLoc)) {
                return 1;
            }
            else {
                return 0;
            }
        }
    }

    /**
     * Puts higher recommended values first, then breaks ties by distance ascending. Example:
     * recommended 1 at 900 m sorts before recommended 0 at 50 m.
     */
    public static class RecommendedAndDistanceComparator implements Comparator<BirdingLocation> {
        private Location aLoc;

        public RecommendedAndDistanceComparator(Location uLoc) {
            this.aLoc = uLoc;
        }

        @Override
        public int compare(BirdingLocation left, BirdingLocation right) {
            // right is compared against left, which reverses the natural order and gives
            // descending recommended values.
            Integer recommendedResult = Integer.valueOf(right.recommended).compareTo(Integer.valueOf(left.recommended));
            if (recommendedResult == 0) {
                return Float.valueOf(left.getLocation().distanceTo(aLoc)).compareTo(Float.valueOf(right.getLocation().distanceTo(aLoc)));
            } else {
                return recommendedResult;
            }
        }
    }

    /**
     * Inflated with a null parent, so the root layout params from the XML are not applied; the
     * sheet is shown at once and is dismissed by the user.
     */
    public static void showMapLegend(Activity activity) {
        BottomSheetDialog legend = new BottomSheetDialog(activity);
        View v = activity.getLayoutInflater().inflate(R.layout.tabbed_select_loc_map_legend, null);
        legend.setContentView(v);
        legend.show();
    }

    /**
     * Shows a tooltip centered on the map image, with an arrow and an overlay. A touch inside or
     * outside closes it, and it dismisses itself after 15000 ms. Its width is capped at the screen
     * width in pixels minus 150.
     */
    public static void handleBlueAlert(Activity activity, ImageView map){
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();

        Tooltip.TooltipView tv = Tooltip.make(activity,
                new Tooltip.Builder(101)
                        .anchor(map, Tooltip.Gravity.CENTER)
                        .closePolicy(new Tooltip.ClosePolicy()
                                .insidePolicy(true, false)
                                .outsidePolicy(true, false), 15000)
                        .text(activity.getString(R.string.drill_into_map_request))
                        .maxWidth(metrics.widthPixels - 150)
                        .withStyleId(R.style.ToolTipLayoutCustomStyle)
                        .withArrow(true)
                        .withOverlay(true)
                        .build()
        );

        tv.show();
    }

    /**
     * Checks to see if a particular location name exists already in the query
     * @param aName is the {@link BirdingLocation#name} being check for presence
     * @return true if it exists, false otherwise
     */
    public static boolean locNameExists(String aName) {
        // Matches the name column by equality through DBFlow; querySingle gives null when no row
        // matches, so any single match returns true.
        BirdingLocation result = SQLite.select()
                .from(BirdingLocation.class)
                .where(BirdingLocation$Table.name.eq(aName))
                .querySingle();
        return result != null;
    }
}
