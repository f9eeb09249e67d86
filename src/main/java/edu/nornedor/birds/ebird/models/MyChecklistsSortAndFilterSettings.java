/*
 * Sort and filter state for a checklist list screen, mostly spinner positions plus the values they
 * picked. Both constructors start from index 0, year "-1", region "world", project "ALL_PROJECTS"
 * and empty names. toString(boolean) serialises the state either for preferences or as a
 * space-separated list of indices, and filteringCount sums the indices.
 */
package edu.nornedor.birds.ebird.models;

public class MyChecklistsSortAndFilterSettings {

    public int sortChoice;
    public int sortOrderBy;

    // Date filtering
    public int yearSpinnerIndex;
    public int monthSpinnerIndex;
    public int daySpinnerIndex;
    public String yearValue;

    // Region Filtering
    public int majorRegionSpinnerIndex;

    public int yourLocationIndex;
    public int regionSelectionIndex;
    public String yourLocationSelectionName;
    public String yourLocationSelectionId;
    public String regionSelectionName;
    public String regionCode;

    public int projectSpinnerIndex;
    public String projectValue;


    public MyChecklistsSortAndFilterSettings(){
        //init all as ALL basically
        this.sortChoice = 0;
        this.sortOrderBy = 0;
        // Date Spinners
        this.yearSpinnerIndex = 0;
        this.monthSpinnerIndex = 0;
        this.daySpinnerIndex = 0;
        this.yearValue = "-1";
        // RegionSpinners
        this.majorRegionSpinnerIndex = 0;
        this.yourLocationIndex = 0;
        this.regionSelectionIndex = 0;
        this.yourLocationSelectionName = "";
        this.yourLocationSelectionId = "";
        this.regionSelectionName = "";
        this.regionCode = "world";
        //project Spinner
        this.projectSpinnerIndex = 0;
        this.projectValue = "ALL_PROJECTS";

    }



    /**
     * The string values and regionSelectionIndex are always set to their defaults here, and only
     * the eight indices come from the arguments. As a result, yearValue stays "-1" whatever
     * yearSpinnerIndex is given.
     */
    public MyChecklistsSortAndFilterSettings(int sortChoice,
                                             int sortOrderBy,
                                             int yearSpinnerIndex,
                                             int monthSpinnerIndex,
                                             int daySpinnerIndex,
                                             int projectSpinnerIndex,
                                             int majorRegionSpinnerIndex,
                                             int yourLocationIndex) {
        this.yearValue = "-1";
        this.regionSelectionIndex = 0;
        this.yourLocationSelectionName = "";
        this.yourLocationSelectionId = "";
        this.regionSelectionName = "";
        this.regionCode = "world";
        this.projectValue = "ALL_PROJECTS";

        this.sortChoice = sortChoice;
        this.sortOrderBy = sortOrderBy;
        this.yearSpinnerIndex = yearSpinnerIndex;
        this.monthSpinnerIndex = monthSpinnerIndex;
        this.daySpinnerIndex = daySpinnerIndex;

        this.projectSpinnerIndex = projectSpinnerIndex;

        this.majorRegionSpinnerIndex = majorRegionSpinnerIndex;
        this.yourLocationIndex = yourLocationIndex;
    }


    /**
     * With forPrefs, the output joins yearValue, the month and day indices, the major region index
     * and projectValue with "^", giving "-1^0^0^0^ALL_PROJECTS" for defaults; the sort, year
     * index, location and region selection are left out. Otherwise nine indices are joined by
     * spaces, giving "0 0 0 0 0 0 0 0 0" for defaults.
     */
    public String toString(boolean forPrefs) {
        // Date Selection
        if (forPrefs) {
            String date = this.yearValue + "^";
            date += this.monthSpinnerIndex + "^";
            date += this.daySpinnerIndex + "^";

            String region = this.majorRegionSpinnerIndex + "^";

            String project = this.projectValue;
            return date + region + project;
        } else {
            String filterSettings = this.sortChoice + " ";
            filterSettings += this.sortOrderBy + " ";
            filterSettings += this.yearSpinnerIndex + " ";
            filterSettings += this.monthSpinnerIndex + " ";
            filterSettings += this.daySpinnerIndex + " ";

            filterSettings += this.majorRegionSpinnerIndex + " ";
            filterSettings += this.yourLocationIndex + " ";
            filterSettings += this.regionSelectionIndex + " ";

            filterSettings += this.projectSpinnerIndex;

            return filterSettings;
        }
    }

    /**
     * Returns the sum of nine indices rather than a count of active filters: year index 2 and
     * month index 3 give 5. With non-negative indices, 0 means every spinner is at its first
     * entry.
     */
    public int filteringCount() {
        int count = 0;
        count += this.sortChoice;
        count += this.sortOrderBy;

        count += this.yearSpinnerIndex;
        count += this.monthSpinnerIndex;
        count += this.daySpinnerIndex;

        count += this.majorRegionSpinnerIndex;

        count += this.yourLocationIndex;
        count += this.regionSelectionIndex;

        count += this.projectSpinnerIndex;
        return count;
    }
}
