/*
 * Holds a place picked in an explore search: county, state and country names and codes,
 * coordinates, and a region code and name. All of them are null after the no-argument constructor.
 */
package edu.nornedor.birds.ebird.models;

import edu.nornedor.birds.ebird.myebird.Geocode;

public class ExploreSearchLocation {
    public String subnational2Name;
    public String subnational2Code;
    public String subnational1Name;
    public String subnational1Code;
    public String countryName;
    public String countryCode;
    public Double latitude;
    public Double longitude;
    public String regionCode;
    public String regionName;

    public ExploreSearchLocation(){

    }

    /**
     * Copies the six administrative fields from geocode, which must be non-null. The coordinates
     * and the region pair come from the arguments.
     */
    public ExploreSearchLocation(Geocode geocode, Double latitude, Double longitude, String regionName, String regionCode){
        this.subnational2Name = geocode.subnational2Name;
        this.subnational2Code = geocode.subnational2Code;
        this.subnational1Name = geocode.subnational1Name;
        this.subnational1Code = geocode.subnational1Code;
        this.countryName = geocode.countryName;
        this.countryCode = geocode.countryCode;

        this.latitude = latitude;
        this.longitude = longitude;
        this.regionCode = regionCode;
        this.regionName = regionName;
    }

}
