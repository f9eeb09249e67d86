/*
 * Nearby hotspot record. The constructor sets only the name, id and coordinates, leaving visit
 * data, dates, distance and hierarchical name at Java defaults until they are assigned directly.
 */
package edu.nornedor.birds.ebird.models;

import java.util.Date;

public class NearbyHotspot {
    public String name;
    public String locId;
    public double lat;
    public double lng;
    public boolean locationPrivate;

    public String subId;
    public Date latestObsDt;
    public int numSpeciesAllTime;
    public int count;
    public double distanceFrom;
    public boolean visited;

    public String hierarchicalName;

    public NearbyHotspot(String name, String locId, double lat, double lng) {
        this.name = name;
        this.locId = locId;
        this.lat = lat;
        this.lng = lng;
    }
}
