/*
 * Bundles a region and code with a target level, coordinates and a Geocode, all as public fields.
 * The two constructors differ only in whether subNat1 is set.
 */
package edu.nornedor.birds.ebird.myebird;

public class MyEbirdReferencedLocations {
   public String region;
   public String code;
   public Integer targetLevel;
   public Double latitude;
   public Double longitude;
   public Geocode geocode;
    public String subNat1;

    public MyEbirdReferencedLocations() {}

    /**
     * Leaves subNat1 null.
     */
    public MyEbirdReferencedLocations(String region, String code, Integer targetLevel, Double latitude, Double longitude, Geocode geocode) {
        this.region = region;
        this.code = code;
        this.targetLevel = targetLevel;
        this.latitude = latitude;
        this.longitude = longitude;
        this.geocode = geocode;
    }

    /**
     * Region, subNat1 and code are all Strings, so swapping the first three arguments still
     * compiles but stores them in the wrong fields.
     */
    public MyEbirdReferencedLocations(String region, String subNat1, String code, Integer targetLevel, Double latitude, Double longitude, Geocode geocode) {
        this.region = region;
        this.code = code;
        this.targetLevel = targetLevel;
        this.latitude = latitude;
        this.longitude = longitude;
        this.geocode = geocode;
        this.subNat1 = subNat1;
    }
}
