/*
 * Static helpers for the explore screens: calendar and radius math, a species lookup over the
 * local taxonomy tables, sort popups for three list adapters, region name or code resolution from
 * a geocode, header handling for alphabetized species lists, and rows of tappable web links. Each
 * sort popup reads its adapter's current sort field to place a check icon, then on a tap passes
 * the new choice to the adapter so it can re-sort. Each link row sends its tap to one of three
 * private openers, which log an analytics event and then open a page for the region code.
 */
package edu.nornedor.birds.ebird.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.divider.MaterialDivider;
import com.google.maps.android.SphericalUtil;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.adapters.explore.ExploreAreaSpeciesListAdapterRecycler;
import edu.nornedor.birds.ebird.adapters.explore.ExploreAreaSpeciesLocationsAdapterRecycler;
import edu.nornedor.birds.ebird.adapters.explore.ExploreNearbyLocationsAdapterRecycler;
import edu.nornedor.birds.ebird.models.LocalisedSpeciesDataObject;
import edu.nornedor.birds.ebird.myebird.Geocode;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ExploreUtils {

    /**
     * Five category names joined by commas with no spaces. The field is public and not final, so
     * any caller can reassign it for every later reader.
     */
    public static String categories = "species,slash,issf,domestic,form";

    /**
     * Starts from the day-of-year difference and adds the length of every whole year from c2's
     * year up to c1's year, so leap years count 366. Example: c2 on 31 Dec of a 365-day year (day
     * 365) and c1 on 1 Jan of the next year (day 1) give 1 - 365 = -364, and one loop pass adds
     * 365, giving 1. The loop runs only while c2's year is below c1's, so with c1 in an earlier
     * year only the raw day-of-year difference is returned.
     */
    public static int daysApart(Calendar c1, Calendar c2) {
        int daysDifference = c1.get(Calendar.DAY_OF_YEAR) - c2.get(Calendar.DAY_OF_YEAR);

        // Works on a copy of c2's time so the caller's Calendar is never advanced by the loop.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(c2.getTime());

        while (cal1.get(Calendar.YEAR) < c1.get(Calendar.YEAR)) {
            daysDifference += cal1.getActualMaximum(Calendar.DAY_OF_YEAR);
            cal1.add(Calendar.YEAR, 1);
        }
        return daysDifference;
    }

    /**
     * Builds a new raw list of four fixed region codes on each call, so a caller may change its
     * copy without affecting later calls.
     */
    public static ArrayList getDisabledRegionCodes() {
        ArrayList regionCodes = new ArrayList();
        regionCodes.add("US");
        regionCodes.add("CA");
        regionCodes.add("MX");
        regionCodes.add("world");

        return regionCodes;
    }

    /**
     * Get the localized name/info for the provided speciesCode
     *
     * @param db          An open, readable DatabaseWrapper
     * @param speciesCode - species identifier to lookup name information for
     * @return LocalisedSpeciesDataObject holding the localized info of speciesCode
     */
    public static LocalisedSpeciesDataObject getLocalizedTaxonInfo(DatabaseWrapper db, String speciesCode) {
        // The same cursor variable is used for two queries in turn, and each cursor is closed
        // before the next query opens.
        Cursor taxonCursor;
        LocalisedSpeciesDataObject speciesInfo = new LocalisedSpeciesDataObject(speciesCode);
        // Joins the localized name row to the base taxon row on speciesCode. If several rows
        // match, the loop leaves the values of the last row; if none match, the fields keep
        // whatever the constructor set.
        taxonCursor = db.rawQuery("select LT._ID, LT.commonName, T.scientificName, T.category, T.reportAs from LocalizedTaxon LT INNER JOIN Taxon T ON LT.speciesCode = T.speciesCode where LT.speciesCode = ?", new String[]{String.valueOf(speciesInfo.speciesCode)});
        if (taxonCursor.moveToFirst()) {
            do {
                speciesInfo.speciesName = taxonCursor.getString(taxonCursor.getColumnIndexOrThrow("commonName"));
                speciesInfo.sciName = taxonCursor.getString(taxonCursor.getColumnIndexOrThrow("scientificName"));
                speciesInfo.orderId = taxonCursor.getLong(taxonCursor.getColumnIndexOrThrow("_ID"));
                speciesInfo.category = taxonCursor.getString(taxonCursor.getColumnIndexOrThrow("category"));
                speciesInfo.reportAs = taxonCursor.getString(taxonCursor.getColumnIndexOrThrow("reportAs"));
            } while (taxonCursor.moveToNext());
        }
        taxonCursor.close();

        // GROUP_CONCAT is an aggregate, so this query returns exactly one row, and codeList is
        // null when the species has no codes.
        taxonCursor = db.rawQuery("select GROUP_CONCAT(DISTINCT TC.code) codeList from TaxonCode TC where TC.speciesCode = ?", new String[]{String.valueOf(speciesInfo.speciesCode)});
        if (taxonCursor.moveToFirst()) {
            do {
                String data = taxonCursor.getString(taxonCursor.getColumnIndexOrThrow("codeList"));
                if (data == null) {
                    // no codes stored for this species
                    speciesInfo.codeList = new String[]{"sp."};
                } else {
                    // The codes are lowercased and split on commas, so a stored list "ABC,Def"
                    // becomes {"abc", "def"}.
                    speciesInfo.codeList = data.toLowerCase().split(",");
                }
            } while (taxonCursor.moveToNext());
        }
        taxonCursor.close();
        return speciesInfo;
    }

    /**
     * The radius is read as miles when the user prefers miles and as kilometres otherwise, then
     * converted to metres. Points are offset north, east, south and west by that distance, and the
     * bounds are the smallest box holding all four. Example: 10 km gives offsets of 10000 m, so
     * the box is about 20 km on each side around the center.
     */
    public static LatLngBounds getRadiusBounds(Activity context, Location center, int maxDistanceKilometer) {
        boolean isMiles = Utils.isDistanceUnitMiles(context);
        double distanceConverted = isMiles ? Utilities.milesToKm(maxDistanceKilometer) : maxDistanceKilometer;
        double distance = distanceConverted * 1000;
        LatLng location = new LatLng(center.getLatitude(), center.getLongitude());
        LatLng northPoint = SphericalUtil.computeOffset(location, distance, 0);
        LatLng eastPoint = SphericalUtil.computeOffset(location, distance, 90);
        LatLng southPoint = SphericalUtil.computeOffset(location, distance, 180);
        LatLng westPoint = SphericalUtil.computeOffset(location, distance, 270);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        builder.include(northPoint);
        builder.include(eastPoint);
        builder.include(southPoint);
        builder.include(westPoint);

        return builder.build();
    }

    /**
     * Pops the Sort menu from explore hotspot view & sets the callback to process the sort logic
     *
     * @param context           = from activity
     * @param v                 - parent view
     * @param mainHotspotAdapter - layout recyclerview adapter
     */
    public static void exploreHotspotSortPopup(Activity context, View v, ExploreNearbyLocationsAdapterRecycler mainHotspotAdapter) {

        // The three sort popups share the same steps: build the menu, reflectively force icons on,
        // inflate, check the current choice, then set a listener that applies a new choice.
        PopupMenu popup = new PopupMenu(context, v);
        // Force icons to show
        try {
            // setOptionalIconsVisible is looked up by reflection on the menu's runtime class. If
            // it is absent or inaccessible, the exception is only printed and the popup still
            // shows, just without icons.
            final Method setOptionalIconsVisible = popup.getMenu().getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            setOptionalIconsVisible.setAccessible(true);
            setOptionalIconsVisible.invoke(popup.getMenu(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.menu_explore_hotspot_sort, menu);

        MenuItem sortByDiversity = menu.findItem(R.id.sort_by_diversity);
        MenuItem sortByDistance = menu.findItem(R.id.sort_by_distance);
        MenuItem sortByDate = menu.findItem(R.id.sort_by_date);

        // sortFlag 0 is diversity, 1 is distance and 2 is date. Any other value leaves every icon
        // as the menu resource defines it.
        switch (mainHotspotAdapter.sortFlag) {
            case 0:
                sortByDiversity.setIcon(R.drawable.lichen_ic_check);
                sortByDistance.setIcon(R.drawable.ic_empty);
                sortByDate.setIcon(R.drawable.ic_empty);
                break;
            case 1:
                sortByDiversity.setIcon(R.drawable.ic_empty);
                sortByDistance.setIcon(R.drawable.lichen_ic_check);
                sortByDate.setIcon(R.drawable.ic_empty);
                break;
            case 2:
                sortByDiversity.setIcon(R.drawable.ic_empty);
                sortByDistance.setIcon(R.drawable.ic_empty);
                sortByDate.setIcon(R.drawable.lichen_ic_check);
                break;

        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.sort_by_diversity:
                        //sort by species count
                        mainHotspotAdapter.sortFlag = 0;
                        mainHotspotAdapter.sort(0);
                        return true;
                    case R.id.sort_by_distance:
                        //sort by distance
                        mainHotspotAdapter.sortFlag = 1;
                        mainHotspotAdapter.sort(1);
                        return true;
                    case R.id.sort_by_date:
                        //sort by date
                        mainHotspotAdapter.sortFlag = 2;
                        mainHotspotAdapter.sort(2);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    /**
     * Pops the Sort menu from region target species list view & sets the callback to process the sort logic
     *
     * @param context           from activity
     * @param v                 - parent view
     * @param mainSpeciesAdapter - layout recyclerview adapter
     */
    public static void exploreSpeciesSortPopup(Activity context, View v, ExploreAreaSpeciesListAdapterRecycler mainSpeciesAdapter) {
        // The same reflective icon step and check-icon approach as the hotspot popup, for the
        // two-option species sort.
        PopupMenu popup = new PopupMenu(context, v);
        // Force icons to show
        try {
            final Method setOptionalIconsVisible = popup.getMenu().getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            setOptionalIconsVisible.setAccessible(true);
            setOptionalIconsVisible.invoke(popup.getMenu(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.menu_explore_species_sort, menu);

        MenuItem sortByRecent = menu.findItem(R.id.sort_by_recent);
        MenuItem sortByTaxonomy = menu.findItem(R.id.sort_by_taxonomy);

        // sortOption 0 is most recent and 1 is taxonomic order. Other values leave the icons as
        // inflated.
        switch (mainSpeciesAdapter.sortOption) {
            case 0:
                sortByRecent.setIcon(R.drawable.lichen_ic_check);
                sortByTaxonomy.setIcon(R.drawable.ic_empty);
                break;
            case 1:
                sortByRecent.setIcon(R.drawable.ic_empty);
                sortByTaxonomy.setIcon(R.drawable.lichen_ic_check);
                break;
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.sort_by_recent:
                        //sort by recent
                        mainSpeciesAdapter.sortBySortOption(0);
                        return true;
                    case R.id.sort_by_taxonomy:
                        //sort by taxonomical order
                        mainSpeciesAdapter.sortBySortOption(1);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    /**
     * Pops the Sort menu from target-species-locations view & sets the callback to process the sort logic
     *
     * @param context           from activity
     * @param v                 - parent view
     * @param mainSpeciesLocsAdapter - layout recyclerview adapter
     */
    public static void exploreSpeciesLocsSortPopup(Activity context, View v, ExploreAreaSpeciesLocationsAdapterRecycler mainSpeciesLocsAdapter) {

        // Reuses the hotspot sort menu but hides the diversity item, so only distance and date
        // remain.
        PopupMenu popup = new PopupMenu(context, v);
        // Force icons to show
        try {
            final Method setOptionalIconsVisible = popup.getMenu().getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            setOptionalIconsVisible.setAccessible(true);
            setOptionalIconsVisible.invoke(popup.getMenu(), true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(R.menu.menu_explore_hotspot_sort, menu);
        menu.findItem(R.id.sort_by_diversity).setVisible(false);

        MenuItem sortByDistance = menu.findItem(R.id.sort_by_distance);
        MenuItem sortByDate = menu.findItem(R.id.sort_by_date);

        // The numbering is shifted from the hotspot popup: here 0 is distance and 1 is date, while
        // the hotspot adapter uses 1 and 2 for those.
        switch (mainSpeciesLocsAdapter.sortFlag) {
            case 0:
                sortByDistance.setIcon(R.drawable.lichen_ic_check);
                sortByDate.setIcon(R.drawable.ic_empty);

                break;
            case 1:
                sortByDistance.setIcon(R.drawable.ic_empty);
                sortByDate.setIcon(R.drawable.lichen_ic_check);

                break;
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.sort_by_distance:
                        //sort by distance
                        mainSpeciesLocsAdapter.sortFlag = 0;
                        mainSpeciesLocsAdapter.sort(0);
                        return true;
                    case R.id.sort_by_date:
                        //sort by date
                        mainSpeciesLocsAdapter.sortFlag = 1;
                        mainSpeciesLocsAdapter.sort(1);
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();
    }

    /**
     * Dialog to show exploreTargetInfo details
     *
     * @param activity activity
     */
    public static void showTargetsInfo(Activity activity) {
        // A full-screen dialog whose layout is inset for edge-to-edge display. The back icon
        // dismisses it.
        final AlertDialog exploreTargetsInfoDialog = new AlertDialog.Builder(activity, R.style.FullScreenDialogStyle).create();
        final View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_explore_target_info, null);

        LinearLayout rootLayout = dialogView.findViewById(R.id.rootLayout);
        EdgeToEdgeUtil.insetEdges(rootLayout, true, true);

        final ImageView backButton = dialogView.findViewById(R.id.exploreTargetDialogBack);
        final MaterialButton helpDocsLink = dialogView.findViewById(R.id.exploreTargetsHelpLink);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exploreTargetsInfoDialog.dismiss();
            }
        });

        helpDocsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Toast.makeText(activity, "Links coming soon...  ", Toast.LENGTH_SHORT).show();
            }
        });

        exploreTargetsInfoDialog.setView(dialogView);
        exploreTargetsInfoDialog.show();
    }

    /**
     * Retrieve region cached in sp as a String array
     *
     * @param activity context
     * @return String array of Geocode components (country,country code,..etc)
     */
    public static String[] parseCachedRegionGeocode(Activity activity) {
        // Reads the cached geocode string from shared preferences and splits it on commas. Element
        // order follows whatever order was used when the string was written.
        return Utilities.getPrefs(activity).getString("edu.nornedor.birds.explore_region_geocode_string", "").split(",");
    }

    /**
     * Method to return the correct string name or country code
     *
     * @param activity       context
     * @param exploreGeocode - full geocode object ;)
     * @param pathList       - region string converted to array, as used by EB
     * @param rlevel         - region level
     * @param returnName     - toggles return name or return code
     * @return name - String containing the basic name of the current region selected
     */
    public static String getTargetNameOrCode(Activity activity, Geocode exploreGeocode, String[] pathList, int rlevel, boolean returnName) {
        // pathList's length picks the deepest level available (6 allows county, 4 allows state,
        // any other length allows only country), and rlevel picks the level wanted within that
        // limit. A level whose name is null falls back to the next broader level, taking both the
        // name and the code from the level it lands on. Example: length 4 with rlevel 3 is handled
        // as state because of the rlevel >= 2 test. Example: length 6 with rlevel 4 falls to the
        // world branch.
        String name;
        // Stays "world" only on the branches that pick the world name, so asking for the code of
        // the world level returns this value.
        String countrycode = "world";
        if (pathList.length == 6) {
            //county level
            if (rlevel == 3) {
                if (exploreGeocode.subnational2Name != null) {
                    name = exploreGeocode.subnational2Name;
                    countrycode = exploreGeocode.subnational2Code;
                } else if (exploreGeocode.subnational1Name != null) {
                    name = exploreGeocode.subnational1Name;
                    countrycode = exploreGeocode.subnational1Code;
                } else {
                    name = exploreGeocode.countryName;
                    countrycode = exploreGeocode.countryCode;
                }
            }
            //state level
            else if (rlevel == 2) {
                if (exploreGeocode.subnational1Name != null) {
                    name = exploreGeocode.subnational1Name;
                    countrycode = exploreGeocode.subnational1Code;
                } else {
                    name = exploreGeocode.countryName;
                    countrycode = exploreGeocode.countryCode;
                }
            }
            //country level
            else if (rlevel == 1) {
                name = exploreGeocode.countryName;
                countrycode = exploreGeocode.countryCode;
            }
            //world
            else {
                //Is world
                name = activity.getString(R.string.world);

            }
        } else if (pathList.length == 4) {
            //state level
            if (rlevel >= 2) {
                if (exploreGeocode.subnational1Name != null) {
                    name = exploreGeocode.subnational1Name;
                    countrycode = exploreGeocode.subnational1Code;
                } else {
                    name = exploreGeocode.countryName;
                    countrycode = exploreGeocode.countryCode;
                }
            }
            //country level
            else if (rlevel == 1) {
                name = exploreGeocode.countryName;
                countrycode = exploreGeocode.countryCode;
            }
            //world
            else {
                //Is world
                name = activity.getString(R.string.world);
            }

        } else {
            if (rlevel >= 1) {
                name = exploreGeocode.countryName;
                countrycode = exploreGeocode.countryCode;
            } else {
                //Is world
                name = activity.getString(R.string.world);
            }
        }
        return returnName ? name : countrycode;
    }

    /**
     * Create a fake object to handle the alphabet headers for the user in ab Adapter
     *
     * @param alphabet = 0-9 or A or B or C etc
     * @return LocalisedSpeciesDataObject with some fields intentionally blank
     */
    public static LocalisedSpeciesDataObject getFakeLocalisedSpeciesDataObject(String alphabet) {

        // Only the name and header flag are set; every other field keeps the no-argument
        // constructor's default, so list code should check header before reading species data.
        LocalisedSpeciesDataObject fakeObj = new LocalisedSpeciesDataObject();
        fakeObj.speciesName = alphabet;
        fakeObj.header = true;
        return fakeObj;
    }

    /**
     * Create & return a List<LocalisedSpeciesDataObject> with all the header items removed
     *
     * @param listWithHeaders - list containing objects with the header flag set to true for alphabet headers in adapter view
     * @return List<LocalisedSpeciesDataObject> with the headers removed
     */
    public static List<LocalisedSpeciesDataObject> removeAllHeadersFromList(List<LocalisedSpeciesDataObject> listWithHeaders) {
        // Builds a new list that keeps the order of the non-header items; the input list is not
        // changed.
        List<LocalisedSpeciesDataObject> listWithoutHeaders = new ArrayList<LocalisedSpeciesDataObject>();

        for (LocalisedSpeciesDataObject data : listWithHeaders){
            if (!data.header){
                listWithoutHeaders.add(data);
            }
        }

        return listWithoutHeaders;
    }

    /**
     * Create and return a RelativeLayout to nest inside the weblinks scrollview
     * @param activity = context from world,country, or state fragment
     * @param textLabel = text to appear on the link
     * @param region_code = country or state (US-PA), etc.
     * @param webLinkTarget = 1 is needs, 2 is rare birds, or 3 is top100
     * @param childCount = current # of children the parent layout has
     * @param totalCount = expected # of total children
     * @return the clickable link layout
     */
    public static RelativeLayout webLinksLinearLayout(Activity activity, String textLabel, String region_code, int webLinkTarget, int childCount, int totalCount ) {
        final RelativeLayout relativeLayout = new RelativeLayout(activity);
        // -1 is the value of MATCH_PARENT, so these params would fill the parent in both
        // directions.
        int subLayoutHeight = -1;
        int subLayoutWidth = -1;
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(subLayoutHeight, subLayoutWidth);
        // The label needs an id so the divider can be placed BELOW it. The id only has to be
        // unique inside this one RelativeLayout, so each row can reuse it.
        final int id = -99;
        final TextView textView = new TextView(activity);
        textView.setId(id);
        textView.setText(textLabel);

        // This setTextAppearance overload takes only a style id, which needs API 23 or later.
        textView.setTextAppearance(R.style.TextAppearance_Lichen_BodyLarge);

        final ImageView arrowIcon = new ImageView(activity);
        Drawable rightArrow = activity.getResources().getDrawable(R.drawable.ic_browser_view_arrow, null);
        arrowIcon.setImageDrawable(rightArrow);
        arrowIcon.setAlpha(0.6f);

        final MaterialDivider divider = new MaterialDivider(activity);

        RelativeLayout.LayoutParams labelLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        labelLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        labelLayoutParams.setMargins(activity.getResources().getDimensionPixelOffset(R.dimen.space_md),
                activity.getResources().getDimensionPixelOffset(R.dimen.space_sm), activity.getResources().getDimensionPixelOffset(R.dimen.space_md),
                activity.getResources().getDimensionPixelOffset(R.dimen.space_sm));

        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        iconParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        iconParams.setMargins(activity.getResources().getDimensionPixelOffset(R.dimen.space_md),
                activity.getResources().getDimensionPixelOffset(R.dimen.space_sm), activity.getResources().getDimensionPixelOffset(R.dimen.space_md),
                activity.getResources().getDimensionPixelOffset(R.dimen.space_sm));

        RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        dividerParams.addRule(RelativeLayout.BELOW, id);

        textView.setLayoutParams(labelLayoutParams);
        arrowIcon.setLayoutParams(iconParams);
        divider.setLayoutParams(dividerParams);

        relativeLayout.addView(textView);
        relativeLayout.addView(arrowIcon);
        // The divider goes in only when childCount is in the range [0, totalCount - 1). Example:
        // with totalCount 3, rows built with childCount 0 and 1 get a divider and the row with 2
        // does not.
        if (childCount >= 0 && childCount < totalCount -1) {
            //only add divider if !last layout to be added to parent
            relativeLayout.addView(divider);
        }
        relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1 opens needs alerts, 2 opens rare bird alerts and 3 opens the top 100 page. Any
                // other value makes the row do nothing on tap.
                switch (webLinkTarget) {
                    case 1: {
                        openNeedsAlertsURL(region_code, activity);
                        break;
                    }
                    case 2: {
                        openRBAlertsURL(region_code, activity);
                        break;
                    }
                    case 3: {
                        openTop100URL(region_code, activity);
                        break;
                    }

                }
            }
        });
        return relativeLayout;
    }

    /**
     * Logs the event with an empty parameter bundle, then opens the needs-alert page with the
     * region code appended to the path.
     */
    private static void openNeedsAlertsURL(String regioncode, Activity activity) {
        Bundle parameterBundle = new Bundle();
        Utils.logEvent("Explore_Weblink_Needs", parameterBundle);
        Utilities.openURL("https://ebird.org/alert/needs/" + regioncode, activity);
    }

    /**
     * Logs the event with an empty parameter bundle, then opens the rare-bird-alert page with the
     * region code appended to the path.
     */
    private static void openRBAlertsURL(String regioncode, Activity activity) {
        Bundle parameterBundle = new Bundle();
        Utils.logEvent("Explore_Weblink_Alerts", parameterBundle);
        Utilities.openURL("https://ebird.org/alert/rba/" + regioncode, activity);
    }

    /**
     * Uses the device's current calendar year, so the link always asks for the ranking of the
     * present year.
     */
    private static void openTop100URL(String regioncode, Activity activity) {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        Bundle parameterBundle = new Bundle();
        Utils.logEvent("Explore_Weblink_Top100", parameterBundle);
        Utilities.openURL("https://ebird.org/top100?locInfo.regionCode=" + regioncode + "&year=" + year + "&rankedBy=spp", activity);
    }

}
