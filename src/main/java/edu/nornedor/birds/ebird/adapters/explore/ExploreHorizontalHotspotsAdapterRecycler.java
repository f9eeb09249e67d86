/*
 * Feeds a horizontal RecyclerView with one card per nearby location, using a list the constructor
 * sorts with a distance comparator. Each card works in one of two modes chosen by showingHotspots.
 * In hotspot mode it shows all-time, likely and recently seen species counts, filled in by chained
 * network requests. Otherwise it shows how long ago the latest observation was, an individual
 * count and a link to the checklist. Taps on a card close the host's cards and push a detail
 * fragment, and network callbacks check view tags so a recycled holder never receives another
 * card's answer.
 */
package edu.nornedor.birds.ebird.adapters.explore;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.StringUtils;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.explore.ExploreActivityV2;
import edu.nornedor.birds.ebird.activities.explore.ExploreWebView;
import edu.nornedor.birds.ebird.comparators.explore.DistanceComparator;
import edu.nornedor.birds.ebird.fragments.explore.ExploreHotspotDetailFragment;
import edu.nornedor.birds.ebird.fragments.explore.ExploreMainFragmentV2;
import edu.nornedor.birds.ebird.models.LocalisedSpeciesDataObject;
import edu.nornedor.birds.ebird.models.NearbyHotspot;
import edu.nornedor.birds.ebird.operations.GenericDownload;
import edu.nornedor.birds.ebird.util.ExploreUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import me.grantland.widget.AutofitHelper;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Adapter whose item positions index the sorted locList; the host activity must be an
 * ExploreActivityV2 for detail navigation to work.
 */
public class ExploreHorizontalHotspotsAdapterRecycler
        extends RecyclerView.Adapter<ExploreHorizontalHotspotsAdapterRecycler.MyViewHolder> {

    /**
     * Keeps at most one decimal for short distances, e.g. 3.46 formats as "3.5" and 2.0 as "2".
     */
    private DecimalFormat df = new DecimalFormat("#.#");

    /**
     * Same list object the caller passed in, sorted in place by the constructor, so the caller
     * sees the new order too.
     */
    private List<NearbyHotspot> locList;

    private ArrayList<String> myLifeList;

    private FragmentActivity context;

    /**
     * The width is forced onto every card container during binding, which fixes the card size
     * regardless of the layout file.
     */
    private int displayMetricValueWidth, displayMetricValueHeight;

    private boolean showTargets;

    private boolean locationPrivate = false;

    private DatabaseWrapper db;

    /**
     * True for hotspot cards with species counts, false for observation cards with date, count and
     * checklist link; binding branches on it throughout.
     */
    private boolean showingHotspots = true;
    private String speciesCode;
    int radius;
    /**
     * Look-back window in days: used for the timeframe label, the "back" parameter of the
     * recent-observations request and the cutoff in the days-ago text.
     */
    int days;
    private ExploreMainFragmentV2 fragV2;
    /**
     * Captured once at construction, so every bind and request measures against this instant
     * rather than the time the card is bound.
     */
    private Calendar now;

    /**
     * Keyed by species code; the seen count only includes observations whose code is a key here.
     */
    private TreeMap<String, LocalisedSpeciesDataObject> speciesListDataObjects;

    /**
     * Stores the display settings and shared data, grabs the database wrapper and sorts the list
     * before any binding can happen.
     */
    public ExploreHorizontalHotspotsAdapterRecycler(FragmentActivity context, ExploreMainFragmentV2 fragV2, List<NearbyHotspot> locList, ArrayList<String> myLifeList, int radius, int days, int maxTasks, int displayMetricValueWidth, boolean showingHotspots, String speciesCode, TreeMap<String, LocalisedSpeciesDataObject> speciesListDataObjects ,int displayMetricValueHeight) {
        this.locList = locList;
        this.myLifeList = myLifeList;

        // Sorting here means the positions used by onBindViewHolder and getItemAtPosition refer to
        // distance order from the start.
        Collections.sort(this.locList, new DistanceComparator());

        this.context = context;
        this.radius = radius;
        this.days = days;
        this.now = Calendar.getInstance();

        this.displayMetricValueWidth = displayMetricValueWidth;
        this.displayMetricValueHeight = displayMetricValueHeight;
        this.db = EBirdDatabase.getDatabase();
        this.showTargets = false;

        this.showingHotspots = showingHotspots;
        this.speciesCode = speciesCode;
        this.fragV2 = fragV2;
        this.speciesListDataObjects = speciesListDataObjects;
    }

    /**
     * Opens the detail fragment for a location; val becomes "filterOption", which the bind
     * listeners set to 0 for all-time, 1 for likely and 2 for seen species.
     */
    public void startHotspotsDetailFragment(NearbyHotspot nhs, int val) {

        Bundle args = new Bundle();
        args.putString("locId", nhs.locId);
        args.putDouble("distanceFrom", nhs.distanceFrom);
        args.putInt("filterOption", val);
        args.putBoolean("locationPrivate", nhs.locationPrivate);
        args.putString("speciesCode", speciesCode);

        // Records an analytics event with an empty bundle before navigating.
        Utils.logEvent("Explore_Hotspot_From_Map_Card", new Bundle());

        ExploreHotspotDetailFragment expBFragment = new ExploreHotspotDetailFragment();
        expBFragment.setArguments(args);
        androidx.fragment.app.FragmentTransaction transaction = context.getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

        // Uses add rather than replace, so the explore screen stays underneath; the tag lets the
        // fragment be found again by name.
        transaction.add(R.id.fragment_container_explore, expBFragment, "ExploreHotspotDetailFragment");

        // Putting the transaction on the back stack lets the back button remove the detail
        // fragment and return to the cards.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Looks up every view of the card layout once, so binding only sets values and listeners on
     * them.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView hotspotName, hotspotDistance, bottomSheetAllTimeSppCount, bottomSheetSeenSppCount, bottomSheetLikelySppCount, exploreSeenTimeframe, exploreHotspotLatestChecklist, dateRangeTextField, speciesCountTextField;
        public LinearLayout countsContainer, exploreAllTimeSpeciesButton, exploreLikelySpeciesButton, exploreSeenSpeciesButton, exploreHorizontalCardContainer;
        public ImageView hotspotBottomsheetMarker, exploreBottomSheetTargetSymbol;
        public com.google.android.material.button.MaterialButton viewButton, hotspotDirectionContainer;
        public ProgressBar bottomSheetSeenSppPBar, bottomSheetLikelySppPBar;
        public RelativeLayout speciesObservedContainerA, speciesObservedContainerB;

        public MyViewHolder(View view) {
            super(view);

            hotspotName = (TextView) view.findViewById(R.id.hotspotMarkerName);
            // Makes the name shrink its text size to fit the view instead of being cut off.
            AutofitHelper.create(hotspotName);
            hotspotDistance = (TextView) view.findViewById(R.id.hotspotMarkerDistance);
            viewButton = (com.google.android.material.button.MaterialButton) view.findViewById(R.id.hotspotMarkerButton);
            bottomSheetAllTimeSppCount = (TextView) view.findViewById(R.id.explore_all_time_species_count);
            exploreSeenTimeframe = (TextView) view.findViewById(R.id.explore_seen_timeframe);
            bottomSheetLikelySppCount = (TextView) view.findViewById(R.id.explore_likely_species_count);
            bottomSheetSeenSppCount = (TextView) view.findViewById(R.id.explore_seen_species_count);
            bottomSheetLikelySppPBar = (ProgressBar) view.findViewById(R.id.explore_likely_species_pBar);
            bottomSheetSeenSppPBar = (ProgressBar) view.findViewById(R.id.explore_seen_species_pBar);

            hotspotBottomsheetMarker = (ImageView) view.findViewById(R.id.hotspotBottomsheetMarker);
            countsContainer = (LinearLayout) view.findViewById(R.id.explore_counts_container);
            exploreAllTimeSpeciesButton = (LinearLayout) view.findViewById(R.id.explore_all_time_species_button);
            exploreLikelySpeciesButton = (LinearLayout) view.findViewById(R.id.explore_likely_species_button);
            exploreSeenSpeciesButton = (LinearLayout) view.findViewById(R.id.explore_seen_species_button);
            hotspotDirectionContainer = (com.google.android.material.button.MaterialButton) view.findViewById(R.id.hotspotDirectionContainer);
            exploreBottomSheetTargetSymbol = (ImageView) view.findViewById(R.id.exploreBottomSheetTargetSymbol);
            exploreHotspotLatestChecklist = (TextView) view.findViewById(R.id.exploreHotspotLatestChecklist);
            speciesObservedContainerA = (RelativeLayout) view.findViewById(R.id.speciesObservedContainerA);
            speciesObservedContainerB = (RelativeLayout) view.findViewById(R.id.speciesObservedContainerB);
            dateRangeTextField = (TextView) view.findViewById(R.id.dateRangeTextField);
            speciesCountTextField = (TextView) view.findViewById(R.id.speciesCountTextField);

            exploreHorizontalCardContainer = (LinearLayout) view.findViewById(R.id.exploreHorizontalCardContainer);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because the RecyclerView attaches item views itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.explore_hotspot_marker_bottom_sheet, parent, false);

        return new MyViewHolder(itemView);
    }

    /**
     * Fills a card for one location. It does shared work first (width, name, distance, marker),
     * then the mode-specific block, then the directions button.
     */
    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        // Uses the position argument, which is valid for this bind even while an update is
        // pending.
        final NearbyHotspot hotspot = locList.get(position);
        ViewGroup.LayoutParams layoutParams = holder.exploreHorizontalCardContainer.getLayoutParams();
        // Every card gets the same fixed width from the constructor.
        layoutParams.width = displayMetricValueWidth;
        holder.exploreHorizontalCardContainer.setLayoutParams(layoutParams);
        holder.hotspotName.setText(hotspot.name);

        // The stored distance is in kilometres and is converted only when the user prefers miles.
        double distanceFrom = hotspot.distanceFrom;

        if (Utils.isDistanceUnitMiles(context)) {
            distanceFrom = Utilities.kmToMiles(distanceFrom);
        }
        String dist = "";
        // Ten or more units are truncated to a whole number, e.g. 12.7 gives "12 mi". Anything
        // less keeps one decimal, e.g. 3.46 gives "3.5 km".
        if (distanceFrom >= 10) {
            if (Utils.isDistanceUnitMiles(context)) {
                dist = String.format("%d %s", (int) distanceFrom, context.getString(R.string.mi_miles_lowercase));
            } else {
                dist = String.format("%d %s", (int) distanceFrom, context.getString(R.string.km_kilometers_lowercase));
            }
        } else {
            if (Utils.isDistanceUnitMiles(context)) {
                dist = String.format("%s %s", df.format(distanceFrom), context.getString(R.string.mi_miles_lowercase));
            } else {
                dist = String.format("%s %s", df.format(distanceFrom), context.getString(R.string.km_kilometers_lowercase));
            }
        }
        holder.hotspotDistance.setText(dist);
        // The button and the name both open the detail with filter 0, the all-time list.
        holder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAndStartHotspotDetail(hotspot, 0);
            }
        });

        holder.hotspotName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAndStartHotspotDetail(hotspot, 0);
            }
        });

        // Hotspot cards mark visited places red and others blue; observation cards choose a
        // personal or hotspot icon by privacy.
        if (showingHotspots) {
            if (hotspot.visited) {
                holder.hotspotBottomsheetMarker.setImageResource(R.drawable.ic_marker_hotspot_generic_red_24);
            } else {
                holder.hotspotBottomsheetMarker.setImageResource(R.drawable.ic_marker_hotspot_generic_blue_24);
            }
        } else {
            if (hotspot.locationPrivate) {
                holder.hotspotBottomsheetMarker.setImageResource(R.drawable.ic_loc_personal);
            } else {
                holder.hotspotBottomsheetMarker.setImageResource(R.drawable.ic_loc_hotspot);
            }
        }

        if (showingHotspots) {
            // Hotspot mode shows the three count buttons and container A and hides the checklist
            // line and container B. The else branch does the reverse, so a recycled holder always
            // ends up in the right layout.
            holder.exploreAllTimeSpeciesButton.setVisibility(View.VISIBLE);
            holder.exploreLikelySpeciesButton.setVisibility(View.VISIBLE);
            holder.exploreSeenSpeciesButton.setVisibility(View.VISIBLE);
            holder.speciesObservedContainerA.setVisibility(View.VISIBLE);
            holder.exploreHotspotLatestChecklist.setVisibility(View.GONE);
            holder.speciesObservedContainerB.setVisibility(View.GONE);

            // A stored all-time count of 0 is read as unknown and fetched. The view is reset to 0
            // first, so if that fetch fails or returns an empty list, 0 stays on screen.
            holder.bottomSheetAllTimeSppCount.setTag(hotspot.locId);
            if (hotspot.numSpeciesAllTime == 0) {
                holder.bottomSheetAllTimeSppCount.setText(String.valueOf(0));
                processGrabFrequenciesWhereAllTimeCountMissing(hotspot.locId, holder.bottomSheetAllTimeSppCount);
            } else {
                holder.bottomSheetAllTimeSppCount.setText(String.valueOf(hotspot.numSpeciesAllTime));
            }

            String timeframe = "";

            // A one-day window uses the singular label; any other value is formatted into the
            // plural template, e.g. 7 gives the "last 7 days" text.
            if (days == 1) {
                timeframe = context.getString(R.string.last_day);
            } else {
                timeframe = String.format(context.getString(R.string.last_x_days), days);
            }
            holder.exploreSeenTimeframe.setText(timeframe);

            // Clears counts left by a previously bound hotspot so they never show while the new
            // requests run.
            holder.bottomSheetLikelySppCount.setText(String.valueOf(0));
            holder.bottomSheetSeenSppCount.setText(String.valueOf(0));
            // Starts the likely-species fetch. The seen-species fetch starts only after it
            // answers, inside its callback. Responses aim at the holder's views, and are dropped
            // if the holder has since been rebound to another hotspot.
            processGrabFrequenciesForBottomSheet(hotspot, holder.bottomSheetLikelySppPBar, holder.bottomSheetLikelySppCount, holder.bottomSheetSeenSppPBar, holder.bottomSheetSeenSppCount);
            // Each count button opens the detail preset to its own list: all-time 0, likely 1,
            // seen 2.
            holder.exploreAllTimeSpeciesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeAndStartHotspotDetail(hotspot, 0);
                }
            });
            holder.exploreLikelySpeciesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeAndStartHotspotDetail(hotspot, 1);
                }
            });
            holder.exploreSeenSpeciesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeAndStartHotspotDetail(hotspot, 2);
                }
            });
        } else {
            // Observation mode: hides the count buttons and shows the latest-checklist section.
            holder.exploreAllTimeSpeciesButton.setVisibility(View.GONE);
            holder.exploreLikelySpeciesButton.setVisibility(View.GONE);
            holder.exploreSeenSpeciesButton.setVisibility(View.GONE);
            holder.speciesObservedContainerA.setVisibility(View.GONE);
            holder.speciesObservedContainerB.setVisibility(View.VISIBLE);
            holder.exploreHotspotLatestChecklist.setVisibility(View.VISIBLE);

            // The local days shadows the field, so the comparisons below read this.days for the
            // window. With a window of 7: 0 days shows today, 1 shows the singular text, 3 shows
            // "3 days ago", and 10 shows "more than 7 days ago".
            Calendar grabCal = Calendar.getInstance();
            // latestObsDt must be set, since Calendar.setTime throws on null.
            grabCal.setTime(hotspot.latestObsDt);
            int days = ExploreUtils.daysApart(this.now, grabCal);
            // Any difference below 1, including a negative one for an observation after now,
            // counts as today.
            if (days < 1) {
                holder.dateRangeTextField.setText(String.format("%s", StringUtils.capitalize(context.getString(R.string.today))));
            } else if (days <= this.days) {
                if (days > 1) {
                    holder.dateRangeTextField.setText(String.format(context.getString(R.string.x_days_ago), days));
                } else {
                    holder.dateRangeTextField.setText(String.format(context.getString(R.string.x_day_ago), days));
                }
            } else {
                if (this.days > 1) {
                    holder.dateRangeTextField.setText(String.format(context.getString(R.string.more_than_x_days_ago), this.days));
                } else {
                    holder.dateRangeTextField.setText(String.format(context.getString(R.string.more_than_x_day_ago), this.days));
                }
            }
            int count = hotspot.count;
            String indCount = "";
            // A count of 0 is shown as "X" rather than a number.
            if (count == 0) {
                indCount = String.format("%s: %s", context.getString(R.string.count), "X");

            } else {
                indCount = String.format("%s: %s", context.getString(R.string.count), String.valueOf(count));
            }
            holder.speciesCountTextField.setText(indCount);

            // Opens the in-app web view for this checklist, passing its subId inside a bundle
            // under "browser_details".
            holder.speciesObservedContainerB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context,ExploreWebView.class);
                    Bundle bundle = new Bundle ();
                    bundle.putString("checklist_subId", hotspot.subId);
                    intent.putExtra("browser_details",bundle);
                    context.startActivity(intent);
                }
            });
        }

        // Directions are offered in both modes.
        holder.hotspotDirectionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDirectionIntent(hotspot.lat, hotspot.lng, hotspot.name);
            }
        });
    }

    /**
     * Closes the host's open cards before pushing the detail fragment; the cast throws
     * ClassCastException if the host is any other activity.
     */
    private void closeAndStartHotspotDetail(NearbyHotspot nhs, int val) {
        ((ExploreActivityV2) context).closeCardsInFragment();
        startHotspotsDetailFragment(nhs, val);

    }

    @Override
    public int getItemCount() {
        // Number of cards is the size of the sorted list.
        return locList.size();
    }

    /**
     * Fetches the all-time bucket list for a location (no day or month filter) and shows the
     * length of the returned array. An empty body, an empty array or malformed JSON leaves the 0
     * set during binding.
     */
    private void processGrabFrequenciesWhereAllTimeCountMissing(final String locId, final TextView bottomSheetAllTimeSppCount) {
        HashMap map = new HashMap<String, String>();

        map.put("locId", locId);
        map.put("minPrecision", "loc");
        map.put("filterSync", "none");
        map.put("includeSubspecies", "false");

        GenericDownload gd = new GenericDownload(context, "product/geo/bucket-list", map);

        gd.grabStringDataNoDialog(new GenericDownload.VolleyCallback() {

            @Override
            public void onSuccess(String result) {
                // Binding re-tags the view with its current locId, so a reply for a location the
                // holder no longer shows is ignored; equals is used because the tag is a string.
                if (!locId.equals(bottomSheetAllTimeSppCount.getTag())) {
                    return;
                }
                if (result.length() > 0) {
                    try {
                        JSONArray speciesList = new JSONArray(result);
                        if (speciesList.length() > 0) {
                            bottomSheetAllTimeSppCount.setText(String.valueOf(speciesList.length()));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, true);
    }

    /**
     * Starts the likely-species request: the same bucket-list query as the all-time one, narrowed
     * to the day and month of now. It shows a spinner until the reply arrives and then starts the
     * seen-species request.
     */
    private void processGrabFrequenciesForBottomSheet(final NearbyHotspot nhs, final ProgressBar bottomSheetLikelySppPBar, final TextView bottomSheetLikelySppCount, final ProgressBar bottomSheetSeenSppPBar, final TextView bottomSheetSeenSppCount) {
        bottomSheetLikelySppPBar.setVisibility(View.VISIBLE);
        bottomSheetLikelySppCount.setVisibility(View.GONE);
        // Both count views are tagged with the hotspot object here, so the seen-species callback
        // can use the same check later.
        bottomSheetLikelySppCount.setTag(nhs);
        bottomSheetSeenSppCount.setTag(nhs);
        HashMap map = new HashMap<String, String>();

        map.put("locId", nhs.locId);
        map.put("minPrecision", "loc");
        map.put("filterSync", "none");
        map.put("includeSubspecies", "false");
        map.put("d", String.valueOf(now.get(Calendar.DATE)));
        // Calendar.MONTH is zero-based, so March, stored as 2, is sent as "3".
        map.put("m", String.valueOf(now.get(Calendar.MONTH) + 1));

        GenericDownload gd = new GenericDownload(context, "product/geo/bucket-list", map);

        gd.grabStringDataNoDialog(new GenericDownload.VolleyCallback() {

            @Override
            public void onSuccess(String result) {
                // Identity comparison: only the exact hotspot object tagged by the latest bind
                // passes.
                if (bottomSheetLikelySppCount.getTag() != nhs) {
                    return;
                }
                if (result.length() > 0) {
                    try {
                        JSONArray speciesList = new JSONArray(result);
                        if (speciesList.length() > 0) {
                            Calendar now = Calendar.getInstance();
                            int i = 0;
                            // Counts every entry, so i ends equal to the array length, e.g. 42
                            // entries show "42".
                            for (int k = 0; k < speciesList.length(); k++) {
                                i += 1;
                            }

                            bottomSheetLikelySppCount.setText(String.valueOf(i));
                            bottomSheetLikelySppPBar.setVisibility(View.GONE);
                            bottomSheetLikelySppCount.setVisibility(View.VISIBLE);

                        } else {
                            // An empty array only hides the spinner; the count keeps the 0 set
                            // during binding.
                            bottomSheetLikelySppPBar.setVisibility(View.GONE);
                            bottomSheetLikelySppCount.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        bottomSheetLikelySppPBar.setVisibility(View.GONE);
                        bottomSheetLikelySppCount.setVisibility(View.VISIBLE);
                        // Malformed JSON is shown as "??" so it is not mistaken for a real zero.
                        bottomSheetLikelySppCount.setText("??");
                    }
                } else {
                    bottomSheetLikelySppPBar.setVisibility(View.GONE);
                    bottomSheetLikelySppCount.setVisibility(View.VISIBLE);
                }
                // Runs after every branch above, including parse failures. It is skipped only when
                // the tag check returned early, so a recycled holder never starts a request for
                // the old hotspot.
                processGrabSpeciesForBottomSheet(nhs, bottomSheetSeenSppPBar, bottomSheetSeenSppCount);
            }
        }, true);
    }

    /**
     * Requests recent observations at the location over the last days and counts those whose
     * species code is known in speciesListDataObjects. It relies on the tag set by
     * processGrabFrequenciesForBottomSheet.
     */
    private void processGrabSpeciesForBottomSheet(NearbyHotspot nhs, ProgressBar bottomSheetSeenSppPBar, TextView bottomSheetSeenSppCount) {
        bottomSheetSeenSppPBar.setVisibility(View.VISIBLE);
        bottomSheetSeenSppCount.setVisibility(View.GONE);
        HashMap map = new HashMap();

        map.put("sppLocale", EBirdUtils.taxonomyLocale(context));
        map.put("back", String.valueOf(days));
        map.put("detail", "full");
        map.put("includeProvisional", "true");
        map.put("cat", ExploreUtils.categories);

        // The location id is put into the request path; the window, locale, detail level and
        // categories go in the parameters.
        GenericDownload gd = new GenericDownload(context, "data/obs/" + nhs.locId + "/recent", map);

        gd.grabStringDataNoDialog(new GenericDownload.VolleyCallback() {

            @Override
            public void onSuccess(String result) {
                // Same identity check as the likely count, against the tag set before this request
                // was chained.
                if (bottomSheetSeenSppCount.getTag() != nhs) {
                    return;
                }
                if (result.length() > 0) {
                    try {
                        JSONArray speciesList = new JSONArray(result);
                        if (speciesList.length() > 0) {
                            int i = 0;
                            for (int k = 0; k < speciesList.length(); k++) {
                                //only count species in dataset
                                String lastObs = speciesList.getJSONObject(k).getString("speciesCode");
                                LocalisedSpeciesDataObject spp = speciesListDataObjects.get(lastObs);
                                if (spp != null) {
                                    i += 1;
                                }
                            }

                            bottomSheetSeenSppCount.setText(String.valueOf(i));
                            bottomSheetSeenSppPBar.setVisibility(View.GONE);
                            bottomSheetSeenSppCount.setVisibility(View.VISIBLE);
                        } else {
                            bottomSheetSeenSppPBar.setVisibility(View.GONE);
                            bottomSheetSeenSppCount.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        bottomSheetSeenSppPBar.setVisibility(View.GONE);
                        bottomSheetSeenSppCount.setVisibility(View.VISIBLE);
                        bottomSheetSeenSppCount.setText("??");
                    }
                } else {
                    bottomSheetSeenSppPBar.setVisibility(View.GONE);
                    bottomSheetSeenSppCount.setVisibility(View.VISIBLE);
                }
            }
        }, true);
    }

    /**
     * Opens an external map on the point, labelled with the name. The event is logged before each
     * launch attempt. If no app handles the view intent, a second attempt is made for the same
     * address, and if that also fails a toast asks the user to install a mapping app.
     */
    public void createDirectionIntent(double lat, double lng, String name) {

        // Uri.encode keeps spaces and brackets in the name from breaking the query, e.g. "Oak
        // Pond" becomes "Oak%20Pond".
        String format = "http://maps.google.com/maps?q=" + lat + "," + lng + "(" + Uri.encode(name) + ")";
        Uri geoLocation = Uri.parse(format);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, geoLocation);
        try {
            Utils.logEvent("Explore_Nav_From_Map_Card", new Bundle());
            context.startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            try {
                Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, geoLocation);
                Utils.logEvent("Explore_Nav_From_Map_Card", new Bundle());
                context.startActivity(unrestrictedIntent);
            } catch (ActivityNotFoundException innerEx) {
                Toast.makeText(context, R.string.please_install_mapping_app, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns the location at a position in distance-sorted order; positions outside 0 to size-1
     * throw IndexOutOfBoundsException.
     */
    public NearbyHotspot getItemAtPosition(int position) {
        return locList.get(position);
    }

}
