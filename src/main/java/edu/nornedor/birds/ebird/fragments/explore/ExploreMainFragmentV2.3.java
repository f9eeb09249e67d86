/*
 * Drives an explore screen made of a Google map and a bottom sheet that switches between four
 * panels: stats, a hotspot list, a species list and a species-locations list. grabServerData
 * resets the panels and starts loading for a location, and setBottomSheetView picks the visible
 * panel, redraws hotspot markers and updates the host activity's title and info menu. Each of the
 * three list search fields gets a TextWatcher that filters its adapter as the user types and shows
 * a no-results message, while the matching close method clears the field and restores the
 * adapter's filter. Panel number, visit-status filter and species option are kept in fields shared
 * across these methods, and every method casts the host activity to ExploreActivityV2, so the
 * fragment must be attached to that activity and its views, adapters, sheet behavior and input
 * manager must be bound first.
 */
package edu.nornedor.birds.ebird.fragments.explore;

import android.graphics.Point;
import android.location.Location;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.explore.ExploreActivityV2;
import edu.nornedor.birds.ebird.adapters.explore.ExploreAreaSpeciesListAdapterRecycler;
import edu.nornedor.birds.ebird.adapters.explore.ExploreAreaSpeciesLocationsAdapterRecycler;
import edu.nornedor.birds.ebird.adapters.explore.ExploreNearbyLocationsAdapterRecycler;
import edu.nornedor.birds.ebird.util.CustomEditText;
import java.util.Objects;

/**
 * Implements the Maps SDK initialization and map-ready callbacks; gmap is null-checked in
 * recenterMap but dereferenced directly elsewhere, so most map work assumes the map is already
 * ready.
 */
public class ExploreMainFragmentV2 extends Fragment implements OnMapsSdkInitializedCallback, OnMapReadyCallback {

    /**
     * Threshold in pixels used by handleRecyclerSearchListener, compared with the sheet's peek
     * height plus 100; it starts at 0 until assigned.
     */
    private int displayMetricValueHeight = 0;
    /**
     * Hotspot visit filter chosen by the chips in setHotspotButtons: 0 all, 1 visited, 2
     * unvisited; it is reapplied whenever the hotspot search is emptied or closed.
     */
    int visitStatus = 0;
    /**
     * True while the stats, hotspot or species panel is shown, and false for the species-locations
     * panel.
     */
    public boolean showingHotspots = true;
    private FragmentActivity activity;
    private ImageView exploreMainMapLegendContainer;
    /**
     * Text placed in the legend dialog by showLegend; it stays empty until assigned.
     */
    private String legendString = "";
    private TextView exploreMainMapLegend;
    private LinearLayout bottomSheet;
    private CustomEditText hotspotRecyclerSearchView, speciesRecyclerSearchView, speciesLocsRecyclerSearchView;
    private LinearLayout spotsView, speciesView, speciesLocsView;
    private ImageButton deleteFromHotspotEditText;
    private ImageButton deleteFromSpeciesEditText;
    private ImageButton deleteFromSpeciesLocsEditText;
    private TextView exploreHotspotCancelButton;
    private TextView exploreSpeciesCancelButton;
    private TextView exploreSpeciesLocsCancelButton;
    private LinearLayout allHotspotsChip, visitedHotspotsChip, unvisitedHotspotsChip;
    private LinearLayout allSpeciesChip, targetSpeciesChip;
    /**
     * Chooses whether the primary search button opens the species list (true) or the hotspot list
     * (false).
     */
    private boolean isSpeciesSearch;
    private LinearLayout explorePrimarySearchButton;

    /**
     * Visible panel as set by setBottomSheetView: 0 stats, 1 hotspots, 2 species, 3 species
     * locations (position -1 also records 3).
     */
    public int sheetNumber;

    private NestedScrollView statsView;
    private TextView noSpeciesResultsFound, noSpeciesLocsResultsFound_A, noSpeciesLocsResultsFound_B, noHotspotResultsFound;
    private TextView exploreSpeciesSortButton, exploreSpeciesLocsSortButton, exploreHotspotsSortButton;
    /**
     * Species chip option, 0 for all and 1 for target, passed straight to the species adapter's
     * filterList.
     */
    public int selectedSpeciesSortOption = 0;
    private int selectedSpeciesFilterOption;

    private BottomSheetBehavior sheetBehavior;

    /**
     * Used to show and hide the soft keyboard for the search fields, so it must be set before any
     * search opens or closes.
     */
    private InputMethodManager imm;

    private MapView mapView;

    /**
     * Device location copied from the host activity in grabServerData and used by
     * recenterOnDeviceLocation; it may be null.
     */
    private Location deviceLoc;
    private Location preferredLoc;
    private ExploreAreaSpeciesListAdapterRecycler mainSpeciesAdapter;
    private ExploreNearbyLocationsAdapterRecycler mainHotspotAdapter;
    private ExploreAreaSpeciesLocationsAdapterRecycler mainSpeciesLocsAdapter;
    private GoogleMap gmap;

    /**
     * Builds a fresh dialog on every call, fills it with legendString, and lets it be dismissed by
     * touching outside or pressing back. The show call is skipped when the activity is finishing,
     * because showing a window for a finishing activity can fail.
     */
    private void showLegend() {
        final BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(activity);
        View sheetView = getActivity().getLayoutInflater().inflate(R.layout.explore_map_legend, null);
        exploreMainMapLegend = sheetView.findViewById(R.id.mapLegendText);
        exploreMainMapLegend.setText(legendString);
        mBottomSheetDialog.setContentView(sheetView);
        mBottomSheetDialog.setCanceledOnTouchOutside(true);
        mBottomSheetDialog.setCancelable(true);
        if (!activity.isFinishing()) {
            mBottomSheetDialog.show();
        }
    }

    /**
     * Turns a search field into editing mode by showing its cursor and swapping the search view
     * for the cancel view. The sheet is expanded only for a small peek height: with
     * displayMetricValueHeight 600, a peek of 650 is below 700 and expands it, while a peek of 800
     * leaves the sheet unchanged.
     */
    private void handleRecyclerSearchListener(CustomEditText customEditText, TextView searchImage, TextView cancelImage) {
        customEditText.setCursorVisible(true);
        searchImage.setVisibility(View.GONE);
        cancelImage.setVisibility(View.VISIBLE);
        if (sheetBehavior.getPeekHeight() < displayMetricValueHeight + 100) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Tells the host activity that a bottom-sheet list is open, both by its action bar icon flag
     * and by the inBottomSheetListView field it reads elsewhere.
     */
    private void keepBottomSheetActiveAndHamburgerInactive() {
        ((ExploreActivityV2) getActivity()).setActionBarIcon(true);
        ((ExploreActivityV2) getActivity()).inBottomSheetListView = true;
    }

    /**
     * Resets the screen and loads data for preferredLoc. Spinners and empty containers are set up
     * before loading, and the primary search button is disabled here so a list cannot be opened
     * mid-load. requireActivity throws IllegalStateException if the fragment is not attached.
     */
    public void grabServerData(Location preferredLoc, boolean shouldRecenterMap) {
        initiateSpinners();
        explorePrimarySearchButton.setEnabled(false);
        setupEmptyContainers();
        this.preferredLoc = preferredLoc;
        this.deviceLoc = ((ExploreActivityV2) Objects.requireNonNull(requireActivity())).getActivityLocation();
        updateRadiusAndDays();
        clearAndDecorateMap();
        // The stored preferredLoc and the host's inRegion flag decide which region is requested;
        // shouldRecenterMap is passed through unchanged.
        getRegion(this.preferredLoc, ((ExploreActivityV2) getActivity()).inRegion, shouldRecenterMap);
    }

    /**
     * Storing the index in sortFlag makes later visit-status filters reuse the same sort, since
     * they pass sortFlag back in.
     */
    public void sortHotspotRecycler(int index) {
        mainHotspotAdapter.sortFlag = index;
        mainHotspotAdapter.sort(index);
    }

    private void openHotspotInDrawerSearch() {
        // Each call registers another watcher on the field, so this is expected to run once per
        // view setup.
        hotspotRecyclerSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence query, int start, int before, int count) {
                // A non-empty query filters by text and shows the message only when nothing
                // matches; an empty query clears the message and goes back to the visit-status
                // filter with the current sort.
                if (query.toString().length()>0) {
                    mainHotspotAdapter.filterData(query.toString());
                    int hotspotListCount = mainHotspotAdapter.getItemCount();
                    if (hotspotListCount == 0) { noHotspotResultsFound.setText(activity.getString(R.string.no_location_search_message)); }
                    else { noHotspotResultsFound.setText(""); }
                }
                else {
                    noHotspotResultsFound.setText("");
                    // If the call with sortFlag throws NullPointerException, it is retried with
                    // sort flag 1.
                    try {
                        mainHotspotAdapter.filterByVisitStatus(visitStatus, mainHotspotAdapter.sortFlag);
                    } catch (NullPointerException nullPointerException) {
                        mainHotspotAdapter.filterByVisitStatus(visitStatus, 1);
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is shown only while the field holds text.
                if (s.toString().length()>0) { deleteFromHotspotEditText.setVisibility(View.VISIBLE); }
                else { deleteFromHotspotEditText.setVisibility(View.GONE); }
            }
        });
    }

    /**
     * Opens the species list (panel 2) or the hotspot list (panel 1), focuses its search field and
     * asks for the keyboard. The chips are reset to "all" (0) each time, which also refilters the
     * chosen adapter.
     */
    private void openPrimarySearchButton() {
        explorePrimarySearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSpeciesSearch) {
                    keepBottomSheetActiveAndHamburgerInactive();
                    setBottomSheetView(2);
                    speciesRecyclerSearchView.requestFocus();
                    imm.showSoftInput(speciesRecyclerSearchView, InputMethodManager.SHOW_IMPLICIT);
                    setSpeciesButtons(0);
                }
                else {
                    keepBottomSheetActiveAndHamburgerInactive();
                    setBottomSheetView(1);
                    hotspotRecyclerSearchView.requestFocus();
                    imm.showSoftInput(hotspotRecyclerSearchView, InputMethodManager.SHOW_IMPLICIT);
                    setHotspotButtons(0);
                }
            }
        });
    }

    private void openSpeciesInDrawerSearch() {
        speciesRecyclerSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence query, int start, int before, int count) {
                // Same pattern as the hotspot watcher, but an empty query restores the adapter's
                // own sortOption instead of a visit filter.
                if (query.toString().length()>0) {
                    mainSpeciesAdapter.filterData(query.toString());
                    int speciesListCount = mainSpeciesAdapter.getItemCount();
                    if (speciesListCount == 0) { noSpeciesResultsFound.setText(activity.getString(R.string.no_species_match_search)); }
                    else { noSpeciesResultsFound.setText(""); }
                }
                else {
                    noSpeciesResultsFound.setText("");
                    try {
                        // If sorting by the stored option throws NullPointerException, sort option
                        // 0 is used instead.
                        mainSpeciesAdapter.sortBySortOption(mainSpeciesAdapter.sortOption);
                    } catch (NullPointerException nullPointerException) {
                        mainSpeciesAdapter.sortBySortOption(0);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length()>0) { deleteFromSpeciesEditText.setVisibility(View.VISIBLE); }
                else { deleteFromSpeciesEditText.setVisibility(View.GONE); }
            }
        });
    }

    private void openSpeciesLocsInDrawerSearch() {
        speciesLocsRecyclerSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence query, int start, int before, int count) {
                // No match shows a two-line message split across the two TextViews; any match or
                // an empty query clears both lines.
                if (query.toString().length()>0) {
                    mainSpeciesLocsAdapter.filterData(query.toString());
                    int speciesListCount = mainSpeciesLocsAdapter.getItemCount();
                    if (speciesListCount == 0) {
                        noSpeciesLocsResultsFound_A.setText(R.string.no_species_message_one);
                        noSpeciesLocsResultsFound_B.setText(R.string.no_species_message_two);
                    }
                    else {
                        noSpeciesLocsResultsFound_A.setText("");
                        noSpeciesLocsResultsFound_B.setText("");
                    }
                }
                else {
                    noSpeciesLocsResultsFound_A.setText("");
                    noSpeciesLocsResultsFound_B.setText("");
                    try {
                        // If sorting by sortFlag throws NullPointerException, flag 0 is used
                        // instead.
                        mainSpeciesLocsAdapter.sort(mainSpeciesLocsAdapter.sortFlag);
                    } catch (NullPointerException nullPointerException) {
                        mainSpeciesLocsAdapter.sort(0);
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length()>0) { deleteFromSpeciesLocsEditText.setVisibility(View.VISIBLE); }
                else { deleteFromSpeciesLocsEditText.setVisibility(View.GONE); }
            }
        });
    }

    /**
     * Leaves hotspot search mode: the keyboard is hidden using the field's window token, the
     * cancel view gives way to the sort button, and the text, focus and cursor are cleared.
     * Emptying the text also fires the watcher's empty branch; the filter is then applied again
     * here with the current visitStatus and sortFlag, and a NullPointerException is only printed.
     */
    public void closeHotspotRecyclerSearch() {
        imm.hideSoftInputFromWindow(hotspotRecyclerSearchView.getWindowToken(),0);
        exploreHotspotCancelButton.setVisibility(View.GONE);
        exploreHotspotsSortButton.setVisibility(View.VISIBLE);
        hotspotRecyclerSearchView.setText("");
        hotspotRecyclerSearchView.clearFocus();
        hotspotRecyclerSearchView.setCursorVisible(false);
        noHotspotResultsFound.setText("");
        try {
            mainHotspotAdapter.filterByVisitStatus(visitStatus,mainHotspotAdapter.sortFlag);
        } catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();
        }
    }

    /**
     * Clears species search mode and reapplies filter option 0 whatever selectedSpeciesSortOption
     * holds; the chip selection is not changed here.
     */
    public void closeSpeciesRecyclerSearch() {
        imm.hideSoftInputFromWindow(speciesRecyclerSearchView.getWindowToken(),0);
        exploreSpeciesCancelButton.setVisibility(View.GONE);
        exploreSpeciesSortButton.setVisibility(View.VISIBLE);
        speciesRecyclerSearchView.setText("");
        speciesRecyclerSearchView.clearFocus();
        speciesRecyclerSearchView.setCursorVisible(false);
        try {
            mainSpeciesAdapter.filterList(0);
        } catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();
        }
    }

    /**
     * Clears species-location search mode and reapplies filter 0 to that adapter; a
     * NullPointerException is only printed.
     */
    public void closeSpeciesLocsRecyclerSearch() {
        imm.hideSoftInputFromWindow(speciesLocsRecyclerSearchView.getWindowToken(),0);
        exploreSpeciesLocsCancelButton.setVisibility(View.GONE);
        exploreSpeciesLocsSortButton.setVisibility(View.VISIBLE);
        speciesLocsRecyclerSearchView.setText("");
        speciesLocsRecyclerSearchView.clearFocus();
        speciesLocsRecyclerSearchView.setCursorVisible(false);
        try {
            mainSpeciesLocsAdapter.filterList(0);
        } catch (NullPointerException nullPointerException) {
            nullPointerException.printStackTrace();
        }
    }

    /**
     * Selects exactly one hotspot chip, stores the matching visitStatus and refilters with the
     * current sortFlag. Any id other than 0, 1 or 2 changes nothing.
     */
    private void setHotspotButtons(int buttonId) {
        switch (buttonId) {
            case 1: {
                allHotspotsChip.setSelected(false);
                visitedHotspotsChip.setSelected(true);
                unvisitedHotspotsChip.setSelected(false);
                visitStatus = 1;
                mainHotspotAdapter.filterByVisitStatus(buttonId, mainHotspotAdapter.sortFlag);
                return;
            }
            case 2:{
                allHotspotsChip.setSelected(false);
                visitedHotspotsChip.setSelected(false);
                unvisitedHotspotsChip.setSelected(true);
                visitStatus = 2;
                mainHotspotAdapter.filterByVisitStatus(buttonId, mainHotspotAdapter.sortFlag);
                return;
            }
            case 0:{
                allHotspotsChip.setSelected(true);
                visitedHotspotsChip.setSelected(false);
                unvisitedHotspotsChip.setSelected(false);
                visitStatus = 0;
                mainHotspotAdapter.filterByVisitStatus(buttonId, mainHotspotAdapter.sortFlag);
            }
        }
    }

    /**
     * Selects one species chip and stores the option in both option fields. For an id other than 0
     * or 1 no chip changes, but filterList still runs with the previous selectedSpeciesSortOption.
     */
    private void setSpeciesButtons(int buttonId) {
        switch (buttonId) {
            case 1: {
                allSpeciesChip.setSelected(false);
                targetSpeciesChip.setSelected(true);
                selectedSpeciesSortOption = 1;
                selectedSpeciesFilterOption = 1;
                break;
            }
            case 0: {
                allSpeciesChip.setSelected(true);
                targetSpeciesChip.setSelected(false);
                selectedSpeciesSortOption = 0;
                selectedSpeciesFilterOption = 0;
                break;
            }
        }
        mainSpeciesAdapter.filterList(selectedSpeciesSortOption);
    }

    /**
     * Switches the bottom sheet panel. Positions 0, 1 and 2 clear the map and replot hotspots, so
     * gmap must be ready for them; the stats and species-location panels collapse the sheet, while
     * the two lists expand it. Example: position 2 shows the species panel, sets sheetNumber 2,
     * titles it species_observed, expands the sheet and hides the info menu. Positions -1 and 3
     * take the same steps, and any other value does nothing.
     */
    public void setBottomSheetView(int viewPosition) {
        boolean inRegion = ((ExploreActivityV2) getActivity()).inRegion;
        // The hotspot title depends on whether the host is exploring a region or the area nearby.
        String hotspotMessage = inRegion ? activity.getString(R.string.explore_a_region) : activity.getString(R.string.explore_nearby);

        switch (viewPosition) {
            case -1: {
                sheetNumber = 3;
                showSpeciesLocs();
                showingHotspots = false;
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                ((ExploreActivityV2) getActivity()).toggleInfoMenu(true, "explore_species");
                break;
            }
            case 0: {
                showStats();
                sheetNumber = 0;
                // Clearing first removes every marker, including any species-location markers, so
                // the replot leaves hotspots only.
                gmap.clear();
                plotHotspots();
                showingHotspots = true;
                ((ExploreActivityV2) getActivity()).setExploreTitle(hotspotMessage, false, 0);
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                ((ExploreActivityV2) getActivity()).toggleInfoMenu(true, "explore_hotspot");
                break;
            }
            case 1: {
                showSpots();
                sheetNumber = 1;
                gmap.clear();
                plotHotspots();
                showingHotspots = true;
                ((ExploreActivityV2) getActivity()).setExploreTitle(hotspotMessage, false, 0);
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                ((ExploreActivityV2) getActivity()).toggleInfoMenu(true, "explore_hotspot");
                break;
            }
            case 2: {
                showSpecies();
                sheetNumber = 2;
                gmap.clear();
                plotHotspots();
                showingHotspots = true;
                ((ExploreActivityV2) getActivity()).setExploreTitle(activity.getString(R.string.species_observed), false,0);
                sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                ((ExploreActivityV2) getActivity()).toggleInfoMenu(false, "explore_species");
                break;
            }
            case 3: {
                sheetNumber = 3;
                showSpeciesLocs();
                showingHotspots = false;
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                ((ExploreActivityV2) getActivity()).toggleInfoMenu(true, "explore_species");
                break;
            }
        }
    }

    /**
     * The four show methods keep exactly one of the four panels visible; the legend button is
     * hidden only for the species-locations panel.
     */
    private void showStats() {
        statsView.setVisibility(View.VISIBLE);
        spotsView.setVisibility(View.GONE);
        speciesView.setVisibility(View.GONE);
        speciesLocsView.setVisibility(View.GONE);
        exploreMainMapLegendContainer.setVisibility(View.VISIBLE);
    }

    private void showSpots() {
        statsView.setVisibility(View.GONE);
        spotsView.setVisibility(View.VISIBLE);
        speciesView.setVisibility(View.GONE);
        speciesLocsView.setVisibility(View.GONE);
        exploreMainMapLegendContainer.setVisibility(View.VISIBLE);
    }

    private void showSpecies() {
        statsView.setVisibility(View.GONE);
        spotsView.setVisibility(View.GONE);
        speciesView.setVisibility(View.VISIBLE);
        speciesLocsView.setVisibility(View.GONE);
        exploreMainMapLegendContainer.setVisibility(View.VISIBLE);
    }

    private void showSpeciesLocs() {
        statsView.setVisibility(View.GONE);
        spotsView.setVisibility(View.GONE);
        speciesView.setVisibility(View.GONE);
        speciesLocsView.setVisibility(View.VISIBLE);
        exploreMainMapLegendContainer.setVisibility(View.GONE);
    }

    /**
     * If deviceLoc is null, reading its coordinates throws NullPointerException and a short
     * generic error toast is shown instead of moving the map.
     */
    private void recenterOnDeviceLocation() {
        try {
            LatLng reCenter = new LatLng(deviceLoc.getLatitude(), deviceLoc.getLongitude());
            recenterMap(reCenter);
        } catch (NullPointerException nullPointerException) {
            Toast.makeText(activity,activity.getString(R.string.generic_download_error),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * recenterMap animates the map to the center point passed to it,
     * keeping the current zoom level.
     */
    private void recenterMap(LatLng center) {
        if (gmap != null) {
            try {
                // Without location permission this throws SecurityException; it is printed and the
                // camera still moves.
                gmap.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            // Reusing the current zoom means only the camera's position changes.
            float zoom = gmap.getCameraPosition().zoom;
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(center, zoom);
            gmap.animateCamera(cu);
        }
    }

    /**
     * Returns a point whose use as the camera target puts center in the middle of the map area
     * above the sheet, at the current projection. Example: map at y 0 with height 1000 and sheet
     * at y 600 give an offset of 300; a center at screen y 500 becomes 500 + 500 - 300 = 700.
     * Moving the camera there shifts content up by 200, so center lands at y 300, the middle of
     * the visible 0 to 600 band.
     */
    private LatLng getOffsetLatLng(LatLng center) {
        Projection projection = gmap.getProjection();
        Point centerPoint = projection.toScreenLocation(center);
        int bottomSheetOffset = (int) ((bottomSheet.getY()-mapView.getY())/2); // takes bottom sheet y pos, mapview start y pos, and divides it by 2 to generate offset
        centerPoint.y = centerPoint.y + mapView.getHeight()/2 - bottomSheetOffset;
        LatLng offsetLatLng = projection.fromScreenLocation(centerPoint);
        return offsetLatLng;
    }

    /**
     * Targeting a point 150 px below center leaves center drawn 150 px above the map's middle
     * after the animation, at the current zoom.
     */
    private void recenterMapWithOffset(LatLng center) {
        // The projection is read from gmap before the null check below, so gmap must already be
        // set when this is called.
        Projection projection = gmap.getProjection();
        Point centerPoint = projection.toScreenLocation(center);
        centerPoint.y = centerPoint.y + 150; // shifts the center point 150 px down the screen
        LatLng offsetLatLng = projection.fromScreenLocation(centerPoint);
        if (gmap != null) {
            try {
                gmap.setMyLocationEnabled(true);
            } catch (SecurityException e) {
                e.printStackTrace();
            }

            float zoom = gmap.getCameraPosition().zoom;
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(offsetLatLng, zoom);
            gmap.animateCamera(cu);
        }
    }
}
