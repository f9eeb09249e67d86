/*
 * Keeps explore filter choices: radius and day indices starting at 0, a radius-or-location mode
 * flag, and a Geocode.
 */
package edu.nornedor.birds.ebird.models;

import edu.nornedor.birds.ebird.myebird.Geocode;

public class ExploreSortAndFilterSettings{
    public int radiusIndex = 0;
    public int dayIndex = 0;
    public boolean radiusMode = false; //false = location mode
    public Geocode settingsGeocode;

    public ExploreSortAndFilterSettings(){
    }



}
