/*
 * Holds one place as a country, a first-level subdivision (subnational1), a second-level
 * subdivision (subnational2) and an optional location, each as a name and a code. Fields are
 * public and also exposed through getters and setters. The derived getters judge how finely the
 * place is resolved by checking which fields are null, and their @JsonIgnore tags keep them out of
 * Jackson's JSON properties. There is no shared state beyond the fields, and no call order is
 * required.
 */
package edu.nornedor.birds.ebird.myebird;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class Geocode {
    /**
     * No constructor sets this field, so it stays null until the setter or a direct assignment
     * fills it.
     */
    public String hierarchicalName;
    public String subnational2Name;
    public String subnational2Code;
    public String subnational1Name;
    public String subnational1Code;
    public String countryName;
    public String countryCode;
    public String locationName;
    public String locationCode;

    public Geocode() {}

    /**
     * Leaves locationName, locationCode and hierarchicalName null.
     */
    public Geocode(String subnational2Name, String subnational2Code, String subnational1Name, String subnational1Code, String countryName,
                   String countryCode) {
        this.subnational2Name = subnational2Name;
        this.subnational2Code = subnational2Code;
        this.subnational1Name = subnational1Name;
        this.subnational1Code = subnational1Code;
        this.countryName = countryName;
        this.countryCode = countryCode;
    }

    public Geocode(String subnational2Name, String subnational2Code,
                   String subnational1Name, String subnational1Code,
                   String countryName, String countryCode,
                   String locationName, String locationCode) {

        this.subnational2Name = subnational2Name;
        this.subnational2Code = subnational2Code;
        this.subnational1Name = subnational1Name;
        this.subnational1Code = subnational1Code;
        this.countryName = countryName;
        this.countryCode = countryCode;
        this.locationName = locationName;
        this.locationCode = locationCode;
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

    public String getSubnational1Name() {
        return subnational1Name;
    }

    public void setSubnational1Name(String subnational1Name) {
        this.subnational1Name = subnational1Name;
    }

    public String getSubnational1Code() {
        return subnational1Code;
    }

    public void setSubnational1Code(String subnational1Code) {
        this.subnational1Code = subnational1Code;
    }

    /**
     * Falls back only as far as subnational1Code, so it returns null when both subdivision codes
     * are null. It never falls back to the country.
     */
    @JsonIgnore
    public String getFinestResolutionCode() {
        if (subnational2Code == null) {
            return subnational1Code;
        } else {
            return subnational2Code;
        }
    }

    public String getSubnational2Code() {
        return subnational2Code;
    }

    public void setSubnational2Code(String subnational2Code) {
        this.subnational2Code = subnational2Code;
    }

    /**
     * Decides by the name fields, not the code fields. A geocode with subnational2Code set but
     * subnational2Name null therefore returns subnational1Name.
     */
    @JsonIgnore
    public String getFinestResolutionName() {
        if (subnational2Name == null) {
            return subnational1Name;
        } else {
            return subnational2Name;
        }
    }

    public String getSubnational2Name() {
        return subnational2Name;
    }

    public void setSubnational2Name(String subnational2Name) {
        this.subnational2Name = subnational2Name;
    }

    public String getHierarchicalName() {
        return hierarchicalName;
    }

    public void setHierarchicalName(String hierarchicalName) {
        this.hierarchicalName = hierarchicalName;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getLocationCode() {
        return locationCode;
    }

    public void setLocationCode(String locationCode) {
        this.locationCode = locationCode;
    }

    /**
     * Emits comma-separated fields for the levels that have codes. For example, with only
     * subnational1 set it gives "Name1,Code1,CountryName,CountryCode". A null field prints as
     * "null" through string concatenation.
     */
    @Override
    public String toString() {
        if (subnational2Code == null && subnational1Code == null) {
            String str = "";
            str += countryName + "," + countryCode;
            return str;
        } else if (subnational2Code == null) {
            String str = "";
            // In this branch subnational2Code is null, so getFinestResolutionCode yields
            // subnational1Code. The name comes from the name-based check in
            // getFinestResolutionName.
            str += getFinestResolutionName() + "," + getFinestResolutionCode() + "," + countryName + "," + countryCode;
            return str;
        } else {
            String str = "";
            str += subnational2Name + "," + subnational2Code + "," + subnational1Name + "," + subnational1Code + "," +
                    countryName + "," + countryCode;

            return str;
        }
    }

    private String noNull(String str) {
        if (str == null) return "";
        return str;
    }

    // 1 = country, 2 = subnational1, 3 = subnational2
    @JsonIgnore
    public int getFinestResolutionPosition() {
        // Returns 1 even when countryCode is also null, whereas levelAvailable returns 0 in that
        // case.
        if (subnational2Code == null && subnational1Code == null) {
            return 1;
        } else if (subnational2Code == null) {
            return 2;
        } else {
            return 3;
        }
    }

    /**
     * Tries subnational2Code, then subnational1Code, then countryCode. It is null only when all
     * three codes are null.
     */
    @JsonIgnore
    public String getFinestResolutionCodeFromAllOptions() {
        if (subnational2Code != null) {
            return subnational2Code;
        } else if (subnational1Code != null) {
            return subnational1Code;
        } else
            return countryCode;
    }

    /**
     * The level is chosen by codes, and the parts are joined with ", ". With subnational1Code "A"
     * and no subnational2Code, it gives "Name1, CountryName".
     */
    @JsonIgnore
    public String getFinestResolutionNameFromAllOptions() {
        if (subnational2Code == null && subnational1Code == null) {
            return countryName;
        } else if (subnational2Code == null) {
            return getFinestResolutionName() + ", " + countryName;
        } else
            return (subnational2Name + ", " + subnational1Name + ", " + countryName);
    }

    // 3 = subnational2, 2 = subnational1, 1 = country, 0 = none
    public int levelAvailable() {
        // Checks the codes from finest to coarsest, and also checks countryCode, so an empty
        // geocode gives 0.
        if (subnational2Code != null)
            return 3;
        else if (subnational1Code != null)
            return 2;
        else if (countryCode != null)
            return 1;
        else
            return 0;
    }
}
