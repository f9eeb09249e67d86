/*
 * Runs two full-screen search dialogs for the explore screen: one over nearby hotspots and one
 * over species seen in the current area. Each dialog inflates its layout, forces the soft keyboard
 * open, builds a header from radius, days and the host activity's region subtitle, and filters its
 * list on every keystroke. When a filter matches nothing, a widen control appears that searches
 * the whole hotspot database, opens the host's right drawer, or opens a web map. Hotspot search
 * keeps parallel name and id lists plus copies so that filtering can be undone, and species search
 * keeps its dialog in a field so closePrimaryDialog can dismiss it from outside.
 */
package edu.nornedor.birds.ebird.fragments.explore;

import android.app.Dialog;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.explore.ExploreActivityV2;
import edu.nornedor.birds.ebird.adapters.explore.ExploreAreaSpeciesListAdapterRecycler;
import edu.nornedor.birds.ebird.adapters.explore.ExploreStringAdapter;
import edu.nornedor.birds.ebird.models.LocalisedSpeciesDataObject;
import edu.nornedor.birds.ebird.util.CustomEditText;
import edu.nornedor.birds.ebird.util.SimpleDividerItemDecoration;
import edu.nornedor.birds.ebird.util.Utils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public class ExploreMainFragmentV2 extends Fragment implements OnMapsSdkInitializedCallback, OnMapReadyCallback {
    /**
     * Static reference through which the working hotspot lists are read and written, and which
     * reset species adapters receive as their owner.
     */
    private static ExploreMainFragmentV2 instance;
    private InputMethodManager imm;
    private FragmentActivity activity;
    private ExploreAreaSpeciesListAdapterRecycler speciesNewAdapter;
    private Location deviceLoc;
    private Dialog primarySearchDialog;
    private CustomEditText inputSpeciesSearch, inputHotspotSearch;
    private ImageView closeSpeciesSearch, closeHotspotSearch;
    private int radius;
    private int days;
    private Location preferredLoc;
    private LinearLayout widenSpeciesSearchToWeb;
    /**
     * Passed unchanged to every species adapter this class builds; its values are raw ArrayLists.
     */
    private TreeMap<String, ArrayList> speciesAndBucketPairings = new TreeMap<>();
    private ExploreStringAdapter newAdapter;
    /**
     * True while the current filter text matched nothing. The hotspot click handler uses it to
     * choose between the working lists and the copies, and every clear or reset sets it back to
     * false.
     */
    private boolean notInRadius;
    private ListView lv;
    private TextView widenSpeciesSearch;
    private TextView widenHotspotSearch;
    /**
     * Parallel lists: entry i of searchHotspotIds is the id of entry i of searchHotspotStrings.
     * The Copy lists keep the sorted originals so resetHotspotSearchStringContainers can restore
     * the working lists after a search changes them.
     */
    private List<String> searchHotspotIds;
    private List<String> searchHotspotIdsCopy;
    private List<String> searchHotspotStrings;
    private List<String> searchHotspotStringsCopy;

    /**
     * Each entry must contain "||", or indexOf returns -1 and substring throws. Sorting the whole
     * "name||id" strings orders the list by name, and equal names are then ordered by id.
     */
    private void newSearchHotspotsDialog(ArrayList<String> searchHotspotStringsAndIds) {
        Utils.logEvent("Explore_Nearby_Hotspots_Search", new Bundle());
        Collections.sort(searchHotspotStringsAndIds);
        List<String> searchHotspotStrings = new ArrayList<>();
        List<String> searchHotspotIds = new ArrayList<>();
        int findDual = 0;
        String temp;
        // each entry is "name||id"
        for (String m : searchHotspotStringsAndIds) {
            // Splits at the first "||" only, so "Lake Park||L123" gives the name "Lake Park" and
            // the id "L123".
            findDual = m.indexOf("||");
            temp = m.substring(0, findDual);
            searchHotspotStrings.add(temp);
            temp = m.substring(findDual + 2);
            searchHotspotIds.add(temp);
        }
        instance.searchHotspotStrings = searchHotspotStrings;
        instance.searchHotspotIds = searchHotspotIds;
        // The copies are separate lists, so clearing the working lists in
        // resetHotspotSearchStringContainers leaves the originals intact.
        searchHotspotStringsCopy = new ArrayList<>();
        searchHotspotStringsCopy.addAll(searchHotspotStrings);
        searchHotspotIdsCopy = new ArrayList<>();
        searchHotspotIdsCopy.addAll(searchHotspotIds);
        // Cached in a field because the listeners below use it later to hide the keyboard.
        // SHOW_FORCED opens the keyboard at once, so the user can type straight into the focused
        // search box.
        imm = (InputMethodManager) (activity.getSystemService(activity.INPUT_METHOD_SERVICE));

        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        // A light theme with no title gives a plain full-screen dialog. It is final so the inner
        // listeners can dismiss it.
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Light);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View f = getLayoutInflater().inflate(R.layout.explore_hotspot_search_fragment, null);
        lv = (ListView) f.findViewById(R.id.list_view);
        inputHotspotSearch = f.findViewById(R.id.inputSearch);

        inputHotspotSearch.requestFocus();
        inputHotspotSearch.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Acting only on ACTION_DOWN makes one press of Back act once. Returning false
                // lets the event carry on, and the lists are restored before dismissing so the
                // next search starts from the originals.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    imm.hideSoftInputFromWindow(closeHotspotSearch.getWindowToken(), 0);
                    resetHotspotSearchStringContainers();
                    dialog.dismiss();
                }
                return false;
            }
        });
        closeHotspotSearch = (ImageView) f.findViewById(R.id.explore_search_close);
        ImageView searchBackArrow = (ImageView) f.findViewById(R.id.exploreSearchBackArrow);
        TextView optionsBar = (TextView) f.findViewById(R.id.exploreSearchOptionsBar);
        boolean isRegionInMiles = Utils.isDistanceUnitMiles(activity);
        // The unit label follows the user's distance setting and is only shown in radius mode.
        String regionUnitMiorKm = isRegionInMiles ? activity.getString(R.string.mi_miles_lowercase) :
                activity.getString(R.string.km_kilometers_lowercase);
        boolean inRegion = ((ExploreActivityV2) getActivity()).inRegion;
        String modifiedOptionsBarString;
        // Region mode leaves out the radius. With days = 7 the header is the last string, " 7" and
        // the plural days string, then two spaces and the region subtitle, all in upper case. With
        // days = 1 the number is dropped and the singular day string is used.
        if (inRegion) {
            modifiedOptionsBarString = String.format("%s%s %s  %s",
                    activity.getString(R.string.last),
                    days > 1 ? (" " + String.valueOf(days)) : "",
                    days > 1 ? activity.getString(R.string.days) : activity.getString(R.string.day),
                    ((ExploreActivityV2) getActivity()).mCustomSubTitleRegion).toUpperCase();
        } else {
            // Radius mode adds a radius group in front. For example, radius 25 in miles gives
            // "25", the mi label and the radius label, then two spaces, then the same days group
            // and subtitle as in region mode.
            modifiedOptionsBarString = String.format("%d %s %s  %s%s %s  %s",
                    radius, regionUnitMiorKm, activity.getString(R.string.radius),
                    activity.getString(R.string.last),
                    days > 1 ? (" " + String.valueOf(days)) : "",
                    days > 1 ? activity.getString(R.string.days) : activity.getString(R.string.day),
                    ((ExploreActivityV2) getActivity()).mCustomSubTitleRegion).toUpperCase();
        }
        optionsBar.setText(modifiedOptionsBarString);
        widenHotspotSearch = (TextView) f.findViewById(R.id.exploreWidenSearch);
        // Reset here because the species dialog shares this flag.
        notInRadius = false;
        newAdapter = new ExploreStringAdapter(activity, instance.searchHotspotStrings);
        lv.setAdapter(newAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Maps the clicked text back to its id by looking it up in a name list. With
                // duplicate names, indexOf returns the first match, so both rows open the first
                // hotspot's id.
                String searchText = String.valueOf(parent.getItemAtPosition(position));
                int searchPos;
                // When no filter match exists the working lists are searched, because
                // searchEntireHotspotDB may have filled them. Otherwise the copies are searched,
                // since they still hold the original order.
                if (notInRadius) {
                    searchPos = instance.searchHotspotStrings.indexOf(searchText);
                } else {
                    searchPos = instance.searchHotspotStringsCopy.indexOf(searchText);
                }
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                if (notInRadius) {
                    // Passes -1d and the current notInRadius value along with the chosen id, then
                    // restores the lists before closing.
                    startHotspotsDetailFragment(instance.searchHotspotIds.get(searchPos), -1d, notInRadius);
                } else {
                    startHotspotsDetailFragment(instance.searchHotspotIdsCopy.get(searchPos), -1d, notInRadius);
                }
                resetHotspotSearchStringContainers();
                dialog.dismiss();
            }
        });
        // Clearing the text calls onTextChanged with an empty filter. The lists are then restored,
        // and a fresh adapter over them replaces any widened results.
        closeHotspotSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lv.setVisibility(View.VISIBLE);
                widenHotspotSearch.setVisibility(View.GONE);

                inputHotspotSearch.setText("");
                resetHotspotSearchStringContainers();
                newAdapter = new ExploreStringAdapter(activity, instance.searchHotspotStrings);
                lv.setAdapter(newAdapter);
                notInRadius = false;
            }
        });
        inputHotspotSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Filters on every change. An empty result hides the list, shows the widen control
                // and marks notInRadius, and any match reverses all three.
                newAdapter.filterData(cs.toString());
                if (newAdapter.getCount() == 0) {
                    lv.setVisibility(View.GONE);
                    widenHotspotSearch.setVisibility(View.VISIBLE);
                    notInRadius = true;
                } else {
                    lv.setVisibility(View.VISIBLE);
                    widenHotspotSearch.setVisibility(View.GONE);
                    notInRadius = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                int textLength = text.length();
                // The clear icon shows only while there is text. INVISIBLE keeps its layout space,
                // so the search box does not shift.
                if (textLength > 0) {
                    closeHotspotSearch.setVisibility(View.VISIBLE);
                } else {
                    closeHotspotSearch.setVisibility(View.INVISIBLE);
                }
            }
        });

        widenHotspotSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the whole current query, not only the last change, to the database search.
                searchEntireHotspotDB(inputHotspotSearch.getText().toString());
            }
        });

        searchBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imm.hideSoftInputFromWindow(closeHotspotSearch.getWindowToken(), 0);
                resetHotspotSearchStringContainers();
                dialog.dismiss();
            }
        });
        // Content is set only after every listener is attached, so show displays a fully wired
        // view.
        dialog.setContentView(f);
        dialog.show();
    }

    /**
     * The dialog lives in primarySearchDialog rather than a local, so closePrimaryDialog and the
     * listeners can reach it.
     */
    private void newSearchSpeciesDialog(TreeMap<String, LocalisedSpeciesDataObject> species) {
        Utils.logEvent("Explore_Nearby_Species_Search", new Bundle());
        imm = (InputMethodManager) (activity.getSystemService(activity.INPUT_METHOD_SERVICE));

        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        primarySearchDialog = new Dialog(activity, android.R.style.Theme_Light);
        primarySearchDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View f = getLayoutInflater().inflate(R.layout.explore_species_search_fragment, null);

        final RecyclerView recyclerView = (RecyclerView) f.findViewById(R.id.list_view);
        // A RecyclerView lays out no rows until it has a layout manager.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        inputSpeciesSearch = f.findViewById(R.id.inputSearch);

        inputSpeciesSearch.requestFocus();
        inputSpeciesSearch.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Unlike hotspot search, nothing needs restoring here, because every reset
                // rebuilds the adapter from thisData.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    imm.hideSoftInputFromWindow(closeSpeciesSearch.getWindowToken(), 0);
                    primarySearchDialog.dismiss();
                }
                return false;
            }
        });
        closeSpeciesSearch = (ImageView) f.findViewById(R.id.explore_search_close);
        ImageView searchBackArrow = (ImageView) f.findViewById(R.id.exploreSearchBackArrow);
        TextView optionsBar = (TextView) f.findViewById(R.id.exploreSearchOptionsBar);
        boolean isRegionInMiles = Utils.isDistanceUnitMiles(activity);
        String regionUnitMiorKm = isRegionInMiles ? activity.getString(R.string.mi_miles_lowercase) :
                activity.getString(R.string.km_kilometers_lowercase);
        boolean inRegion = ((ExploreActivityV2) getActivity()).inRegion;
        String modifiedOptionsBarString;
        if (inRegion) {
            modifiedOptionsBarString = String.format("%s%s %s  %s",
                    activity.getString(R.string.last),
                    days > 1 ? (" " + String.valueOf(days)) : "",
                    days > 1 ? activity.getString(R.string.days) : activity.getString(R.string.day),
                    ((ExploreActivityV2) getActivity()).mCustomSubTitleRegion).toUpperCase();
        } else {
            modifiedOptionsBarString = String.format("%d %s %s  %s%s %s  %s",
                    radius, regionUnitMiorKm, activity.getString(R.string.radius),
                    activity.getString(R.string.last),
                    days > 1 ? (" " + String.valueOf(days)) : "",
                    days > 1 ? activity.getString(R.string.days) : activity.getString(R.string.day),
                    ((ExploreActivityV2) getActivity()).mCustomSubTitleRegion).toUpperCase();
        }
        optionsBar.setText(modifiedOptionsBarString);
        widenSpeciesSearch = (TextView) f.findViewById(R.id.exploreWidenSearch);
        widenSpeciesSearchToWeb = (LinearLayout) f.findViewById(R.id.exploreWidenSearchToWeb);
        notInRadius = false;
        // Values come out in the TreeMap's key order. This snapshot is captured by the listeners
        // below, so every reset rebuilds the unfiltered list from the same data.
        ArrayList<LocalisedSpeciesDataObject> thisData = new ArrayList<>();
        thisData.addAll(species.values());
        // The 0 and true arguments are passed as they stand. The same argument list is repeated in
        // both reset handlers, so any change must be made in all three places.
        speciesNewAdapter = new ExploreAreaSpeciesListAdapterRecycler(this,
                activity, thisData, radius, days, 0, preferredLoc,
                ((ExploreActivityV2) getActivity()).inRegion, speciesAndBucketPairings, true,
                deviceLoc);
        recyclerView.setAdapter(speciesNewAdapter);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(activity));
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                primarySearchDialog.dismiss();
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
        // Resets by building a new adapter instead of clearing the filter on the old one, and
        // passes the shared instance as owner.
        closeSpeciesSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.setVisibility(View.VISIBLE);
                widenSpeciesSearch.setVisibility(View.GONE);
                widenSpeciesSearchToWeb.setVisibility(View.GONE);

                inputSpeciesSearch.setText("");
                speciesNewAdapter = new ExploreAreaSpeciesListAdapterRecycler(instance,
                        activity, thisData, radius, days, 0, preferredLoc,
                        ((ExploreActivityV2) getActivity()).inRegion, speciesAndBucketPairings, true,
                        deviceLoc);
                recyclerView.setAdapter(speciesNewAdapter);
                recyclerView.addItemDecoration(new SimpleDividerItemDecoration(activity));
                notInRadius = false;
            }
        });
        inputSpeciesSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                speciesNewAdapter.filterData(cs.toString());
                // Picks which widen control to show when nothing matches. Outside a region, both
                // days and radius must be at least 30 to offer the web map: radius 50 with days 14
                // offers the drawer, while radius 30 with days 30 offers the web. Inside a region
                // only days decides, so days 29 offers the drawer and days 30 offers the web.
                if (speciesNewAdapter.getItemCount() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    if (!((ExploreActivityV2) getActivity()).inRegion) {
                        if (days >= 30 && radius >= 30) {
                            widenSpeciesSearch.setVisibility(View.GONE);
                            widenSpeciesSearchToWeb.setVisibility(View.VISIBLE);
                        } else {
                            widenSpeciesSearch.setVisibility(View.VISIBLE);
                            widenSpeciesSearchToWeb.setVisibility(View.GONE);
                        }
                    } else if (days < 30) {
                        widenSpeciesSearch.setVisibility(View.VISIBLE);
                        widenSpeciesSearchToWeb.setVisibility(View.GONE);
                    } else {
                        widenSpeciesSearch.setVisibility(View.GONE);
                        widenSpeciesSearchToWeb.setVisibility(View.VISIBLE);
                    }
                    notInRadius = true;
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    widenSpeciesSearch.setVisibility(View.GONE);
                    widenSpeciesSearchToWeb.setVisibility(View.GONE);
                    notInRadius = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                int textLength = text.length();
                if (textLength > 0) {
                    closeSpeciesSearch.setVisibility(View.VISIBLE);
                } else {
                    closeSpeciesSearch.setVisibility(View.INVISIBLE);
                }
            }
        });

        widenSpeciesSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the keyboard before opening the host's right drawer, then closes the
                // search.
                imm.hideSoftInputFromWindow(closeSpeciesSearch.getWindowToken(), 0);
                ((ExploreActivityV2) getActivity()).openRightDrawer();
                primarySearchDialog.dismiss();
            }
        });

        widenSpeciesSearchToWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets the dialog exactly as the close icon does, so the list is unfiltered if
                // the user returns after the web page.
                recyclerView.setVisibility(View.VISIBLE);
                widenSpeciesSearch.setVisibility(View.GONE);
                widenSpeciesSearchToWeb.setVisibility(View.GONE);

                inputSpeciesSearch.setText("");
                speciesNewAdapter = new ExploreAreaSpeciesListAdapterRecycler(instance,
                        activity, thisData, radius, days, 0, preferredLoc,
                        ((ExploreActivityV2) getActivity()).inRegion, speciesAndBucketPairings, true,
                        deviceLoc);
                recyclerView.setAdapter(speciesNewAdapter);
                recyclerView.addItemDecoration(new SimpleDividerItemDecoration(activity));
                notInRadius = false;

                // Opens the map web page through Utilities.openURL with the current activity.
                final String url = "https://ebird.org/map";
                Utilities.openURL(url, activity);
            }
        });

        searchBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back only hides the keyboard and dismisses. Species data needs no restoring.
                imm.hideSoftInputFromWindow(closeSpeciesSearch.getWindowToken(), 0);
                primarySearchDialog.dismiss();
            }
        });
        primarySearchDialog.setContentView(f);
        primarySearchDialog.show();
    }

    /**
     * Does nothing while the activity is finishing. The null check covers calls made before a
     * species dialog was ever opened, and the field keeps its dialog after dismissal.
     */
    public void closePrimaryDialog() {
        if (!activity.isFinishing()) {
            if (primarySearchDialog != null) {
                primarySearchDialog.dismiss();
            }
        }
    }

    /**
     * Clears and refills the working lists in place, so anything holding a reference to them sees
     * the restored contents and order.
     */
    private void resetHotspotSearchStringContainers() {
        instance.searchHotspotStrings.clear();
        instance.searchHotspotStrings.addAll(searchHotspotStringsCopy);
        instance.searchHotspotIds.clear();
        instance.searchHotspotIds.addAll(searchHotspotIdsCopy);
    }
}
