/*
 * Plain holder for one life-list location, with private fields reached through getters and
 * setters. It also has one method that formats the place for display. Unlike Geocode, it keeps no
 * subnational2 code, only the name. Nothing is validated, so any field may be null.
 */
package edu.nornedor.birds.ebird.myebird;

/**
 * Class to store information about lifelist locations
 */

public class LifeListLocation {
    private String locID;
    private String name;
    private String subnational1Code;
    private String subnational1Name;
    private String subnational2Name;
    private String countryCode;
    private String countryName;
    private String hierarchicalName;

    public String getLocID() {
        return locID;
    }

    public void setLocID(String locID) {
        this.locID = locID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSubnational1Code() {
        return subnational1Code;
    }

    public void setSubnational1Code(String subnational1Code) {
        this.subnational1Code = subnational1Code;
    }

    public String getSubnational1Name() {
        return subnational1Name;
    }

    public void setSubnational1Name(String subnational1Name) {
        this.subnational1Name = subnational1Name;
    }

    public String getSubnational2Name() {
        return subnational2Name;
    }

    public void setSubnational2Name(String subnational2Name) {
        this.subnational2Name = subnational2Name;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getHierarchicalName() {
        return hierarchicalName;
    }

    public void setHierarchicalName(String hierarchicalName) {
        this.hierarchicalName = hierarchicalName;
    }

    /**
     * Null parts are skipped, and the country appears as its code, not its name. With
     * showLocationName true, name "Park", subnational2Name "County", subnational1Name "State" and
     * countryCode "US", the result is "Park\nCounty, State, US". If countryCode is null, the text
     * ends with ", ". If every field is null, it returns an empty string.
     */
    public String getTwoLineHierarchicalName(boolean showLocationName) {
        StringBuilder value = new StringBuilder();
        if (showLocationName && name != null) {
            value.append(name).append("\n");
        }
        if (subnational2Name != null) {
            value.append(subnational2Name).append(", ");
        }
        if (subnational1Name != null) {
            value.append(subnational1Name).append(", ");
        }
        if (countryCode != null) {
            value.append(countryCode);
        }
        return value.toString();
    }

}
