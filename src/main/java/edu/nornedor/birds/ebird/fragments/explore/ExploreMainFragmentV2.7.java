/*
 * Builds the explore landing page's species and target counts from a chain of network downloads,
 * then hands the collected data to the species list adapter. processLifeList, processSpeciesList,
 * processGrabBarchart (only for a region) and updateSpeciesDataObjects each start from the
 * previous step's success callback. This order fills the life list before targets are decided and
 * attaches bar chart bin values before the adapter is built. The steps share the species map, the
 * life and target lists and the bucket pairings held in fields. checkAuth and
 * processNearbyHotspotsList are separate request paths: one updates preferences and restarts the
 * explore activity, the other fetches and stores hotspots.
 */
package edu.nornedor.birds.ebird.fragments.explore;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.explore.ExploreActivityV2;
import edu.nornedor.birds.ebird.adapters.explore.ExploreAreaSpeciesListAdapterRecycler;
import edu.nornedor.birds.ebird.barchart.FrequencyUtil;
import edu.nornedor.birds.ebird.models.LocalisedSpeciesDataObject;
import edu.nornedor.birds.ebird.operations.GenericDownload;
import edu.nornedor.birds.ebird.util.ExoticUtils;
import edu.nornedor.birds.ebird.util.ExploreUtils;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.NetworkUtils;
import edu.nornedor.birds.ebird.util.SimpleDividerItemDecoration;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.models.AuthenticationManager;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields below carry state between the asynchronous download callbacks, so each step reads what
 * the earlier step's callback wrote.
 */
public class ExploreMainFragmentV2 extends Fragment implements OnMapsSdkInitializedCallback, OnMapReadyCallback {
    /**
     * Number of days back, sent as the "back" parameter of the recent-observations request and
     * passed to the adapter.
     */
    private int days;
    private FragmentActivity activity;
    public int sheetNumber;
    private ExploreAreaSpeciesListAdapterRecycler mainSpeciesAdapter;
    /**
     * Radius in the user's chosen distance unit; request code converts it to kilometres when the
     * unit is miles.
     */
    private int radius;
    private ArrayList<String> localSpeciesList;
    /**
     * Species codes counted as targets: not on the life list, category "species" or "issf", and
     * exotic category other than "X"; its size drives the target count text.
     */
    private ArrayList<String> targetList;
    private DatabaseWrapper db;
    private Location deviceLoc;
    private Location preferredLoc;
    private TextView landingPageAllSpeciesButton;
    private TextView targetSpeciesCount;
    private TextView landingPageTargetSpeciesButton;
    private TextView landingPageTargetText;
    private TextView allSpeciesCount;
    private RecyclerView speciesRecyclerView;
    private ProgressBar speciesSeenPBar;
    private ProgressBar targetsPBar;
    /**
     * Filled from the life list response before the species list is processed, because the target
     * test in processSpeciesList checks membership here.
     */
    private ArrayList<String> myLifeList;
    /**
     * One entry per species code, kept sorted by code; a code repeated in a response replaces its
     * earlier entry.
     */
    private TreeMap<String, LocalisedSpeciesDataObject> speciesListDataObjects;
    private SimpleDateFormat dateOnlyFormat;
    private SimpleDateFormat dateWithTimeFormat;
    private TimeZone tz;
    /**
     * Species code to the bucket numbers read from the bar chart response; handed to the adapter
     * as is.
     */
    private TreeMap<String, ArrayList> speciesAndBucketPairings = new TreeMap<>();
    private ImageView recenterFab;
    private TextView landingPageAllHotspotsButton;
    private ProgressBar hotspotSppPBar;
    private static ExploreMainFragmentV2 instance;
    private ObjectMapper objectMapper;
    /**
     * When non-empty and sheetNumber is 3, updateSpeciesDataObjects reopens this species after the
     * list is rebuilt.
     */
    public String recoverableSpeciesCode = "";
    public int selectedSpeciesSortOption = 0;

    /**
     * Gets an HTTP basic token, then sends an authorised GET for the preference update; success
     * finishes and relaunches the explore activity, while failure to get the token or a failed
     * request both show the same sign-in alert.
     */
    private void checkAuth() {
        AuthenticationManager authManager;
        authManager = AuthenticationManager.getInstance(this.activity);
        authManager.getCurrentUserAuthToken("edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic", this.activity, new AuthenticationManager.OnAuthTokenObtainedListener() {
            @Override
            public void onAuthTokenObtained(String authToken) {
                StringRequest prefsRequest = new StringRequest(Request.Method.GET, NetworkUtils.urlForRequest_PrefsUpdate(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Restart the explore screen once the preferences are updated
                        activity.finish();
                        // The activity is finished first so the relaunched one replaces it rather
                        // than stacking on top of it.
                        Intent restartIntent = new Intent(activity, ExploreActivityV2.class);
                        activity.startActivity(restartIntent);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MaterialDialogUtils.materialAlert(activity,
                                edu.nornedor.birds.ebirdcore.R.string.account_information_signing_in_failed_alert_title,
                                edu.nornedor.birds.ebirdcore.R.string.account_information_signing_in_failed_alert_message);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> headers = new HashMap<>();
                        // Each request carries both the API key header and Basic authorization
                        // built from the token just obtained.
                        headers.put("X-eBirdApiToken", EBirdCoreConstants.getApiKey());
                        headers.put("Authorization", "Basic " + authToken);
                        return headers;
                    }
                };
                // 7500 ms timeout with one retry; the backoff multiplier of 1.0 keeps the retry at
                // the same timeout.
                prefsRequest.setRetryPolicy(new DefaultRetryPolicy(7500, 1, 1.0f));
                EBirdRequestQueue.getInstance().getRequestQueue().add(prefsRequest);
            }

            @Override
            public void onAuthTokenObtainFailed() {
                Log.d("No Authentication Token available");
                MaterialDialogUtils.materialAlert(activity,
                        edu.nornedor.birds.ebirdcore.R.string.account_information_signing_in_failed_alert_title,
                        edu.nornedor.birds.ebirdcore.R.string.account_information_signing_in_failed_alert_message);
            }
        });
    }

    private void openListeners() {
        // The recenter button always recenters on the device location, whatever location the lists
        // were loaded for.
        this.recenterFab.setOnClickListener(view -> recenterOnDeviceLocation());
    }

    /**
     * Downloads the user's life list for the activity's target region and time period, then
     * continues to processSpeciesList with preferredLoc.
     */
    private void processLifeList(boolean isInRegion) {
        Calendar mCalendar = Calendar.getInstance();
        Map<String, String> paramsMap = new HashMap<>();
        // Calendar.MONTH is zero-based, so one is added: in March it yields 2 and "m" is sent as
        // "3".
        paramsMap.put("m", String.valueOf(mCalendar.get(Calendar.MONTH) + 1));
        paramsMap.put("t", String.valueOf(mCalendar.get(Calendar.YEAR)));
        paramsMap.put("sppLocale", EBirdUtils.taxonomyLocale(this.activity));
        GenericDownload grabLifeList = new GenericDownload(this.activity, "product/lifelist/" + ((ExploreActivityV2) this.getActivity()).targetRegionCode + "/" + ((ExploreActivityV2) getActivity()).targetTimePeriod, paramsMap);
        grabLifeList.grabStringDataNoDialog(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String ts) {
                try {
                    objectMapper = new ObjectMapper();
                    objectMapper.setConfig(objectMapper.getDeserializationConfig().without(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));
                    // An empty response skips parsing but still falls through to
                    // processSpeciesList, so species still load with an empty life list and every
                    // eligible species becomes a target.
                    if (ts.length() > 0) {
                        try {
                            JSONObject jsonObject = new JSONObject(ts);
                            final JSONArray sightingsArray = jsonObject.getJSONArray("sightings");
                            if (sightingsArray.length()> 0) {
                                for (int a = 0; a < sightingsArray.length(); ++a) {
                                    JSONObject tempSightings = (JSONObject) sightingsArray.get(a);
                                  String speciesCode = (String) tempSightings.get("speciesCode");
                                    myLifeList.add(speciesCode);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    processSpeciesList(preferredLoc, isInRegion);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, true);
    }

    /**
     * Downloads recent observations either for the activity's inRegionCode or around a location,
     * fills the species map and target list, updates the count views, then moves on to the bar
     * chart or straight to the adapter.
     */
    private void processSpeciesList(Location location, boolean isInRegion) {
        // Cleared so a reload does not keep species from the previous area.
        speciesListDataObjects.clear();
        Map<String, String> paramsMap = new HashMap<>();
        String requestPiece;
        if (isInRegion) {
            requestPiece = "/data/obs/" + ((ExploreActivityV2) getActivity()).inRegionCode + "/recent";
        } else {
            // Coordinates are rounded to two decimals, and Locale.US keeps the decimal point a dot
            // in every device locale.
            paramsMap.put("lat", String.format(Locale.US, "%.2f", location.getLatitude()));
            paramsMap.put("lng", String.format(Locale.US, "%.2f", location.getLongitude()));
            // The API distance is in kilometres; with miles selected, a radius of 10 is sent as
            // about 16.09.
            double radiusVal = Utils.isDistanceUnitMiles(this.activity) ? Utilities.milesToKm(radius) : radius;
            paramsMap.put("dist", String.valueOf(radiusVal));
            requestPiece = "data/obs/geo/recent";
        }
        paramsMap.put("back", String.valueOf(days));
        paramsMap.put("sppLocale", EBirdUtils.taxonomyLocale(this.activity));
        GenericDownload grabSpeciesLists = new GenericDownload(this.activity, requestPiece, paramsMap);

        grabSpeciesLists.grabStringDataNoDialog(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String ts) {
                // Counts only species whose bin order is below 3, so it can differ from the number
                // of entries in the species map.
                int numberOfSpecies = 0;
                if (ts.length() > 0) {
                    try {
                        JSONArray speciesArray = new JSONArray(ts);
                        if (speciesArray.length() > 0) {
                            String speciesObsDate;

                          for(int h=0; h<speciesArray.length(); h++)
                            {
                                JSONObject tempSpecies = (JSONObject) speciesArray.get(h);
                                String speciesCode = (String) tempSpecies.get("speciesCode");
                                localSpeciesList.add(speciesCode);
                                // Taxonomy comes from the local database; the exotic category
                                // comes from the response (empty when absent), and the bin is
                                // recomputed from it.
                                LocalisedSpeciesDataObject mainSpecies = ExploreUtils.getLocalizedTaxonInfo(db,speciesCode);
                                mainSpecies.exoticCategory = tempSpecies.optString("exoticCategory");
                                mainSpecies = ExoticUtils.updateExoticBinBasedOnCategoryOrCode(mainSpecies);
                                if (mainSpecies.getBinOrder() < 3) {
                                    numberOfSpecies++;
                                }
                                // A missing obsDt gets a default that includes a time, so it takes
                                // the date-with-time branch.
                                speciesObsDate = tempSpecies.optString("obsDt", "1900-01-01 13:00");
                                if (speciesObsDate.length() > 0) {
                                    // Dates longer than 10 characters carry a time part
                                    if (speciesObsDate.length() > 10) {
                                        mainSpecies.obsDt = EBirdUtils.getTimeZoneIndependentDateString(dateWithTimeFormat.parse(speciesObsDate),tz.getID());
                                    } else {
                                        mainSpecies.obsDt = EBirdUtils.getTimeZoneIndependentDateString(dateOnlyFormat.parse(speciesObsDate),tz.getID());
                                    }
                                }
                            // Species flagged as targets with exotic category "X" are still marked
                            // target on the object but are left out of targetList and so out of
                            // the count.
                            if (!myLifeList.contains(mainSpecies.speciesCode) && (mainSpecies.category.equals("issf") || mainSpecies.category.equals("species"))) {

                                    if (!mainSpecies.exoticCategory.equals("X")) {
                                        targetList.add(speciesCode);
                                    }

                                    mainSpecies.target = true;
                                } else {
                                    mainSpecies.target = false;
                                }
                                // Every species from this response is marked seen and not rare.
                                mainSpecies.rare = false;
                                mainSpecies.seen = true;
                                speciesListDataObjects.put(mainSpecies.speciesCode,mainSpecies);


                        }

                        }

                    } catch (JSONException | ParseException e) {
                        e.printStackTrace();
                    }

                }
                    // Count views are updated even after an empty or failed response, showing 0 in
                    // that case.
                    speciesSeenPBar.setVisibility(View.GONE);
                    landingPageAllSpeciesButton.setVisibility(View.VISIBLE);
                    landingPageAllSpeciesButton.setText(String.valueOf(numberOfSpecies));
                    String speciesIntroText = String.format("%d %s", numberOfSpecies, activity.getString(R.string.species));
                    allSpeciesCount.setText(speciesIntroText);
                    targetsPBar.setVisibility(View.GONE);
                    landingPageTargetSpeciesButton.setVisibility(View.VISIBLE);
                    landingPageTargetSpeciesButton.setText(String.valueOf(targetList.size()));
                    String targetSearchText, targetUplistText;
                    // One target uses the singular string; zero or several use the plural.
                    if (targetList.size() == 1) { // 1 species, need to use singular constant
                        targetSearchText = String.format("%d %s", targetList.size(), activity.getString(R.string.target));
                        targetUplistText = activity.getString(R.string.target);
                    }
                    else { // multiple targeted species, use plural constant
                        targetSearchText = String.format("%d %s", targetList.size(), activity.getString(R.string.targets));
                        targetUplistText = activity.getString(R.string.targets);
                    }
                    targetSpeciesCount.setText(targetSearchText);
                    landingPageTargetText.setText(targetUplistText);
                    // Only region mode fetches the bar chart; radius mode builds the adapter
                    // without bin values or bucket pairings.
                    if (isInRegion) {
                        processGrabBarchart(((ExploreActivityV2) getActivity()).inRegionCode);
                    } else {
                        updateSpeciesDataObjects();
                    }

            }
            }, true);

        }

    /**
     * Fetches the region bar chart, records each species' buckets, and sets its current-period bin
     * value before rebuilding the adapter.
     */
    private void processGrabBarchart(String region) {
        // Cleared so buckets from a previous region are not shown for the new one.
        this.speciesAndBucketPairings.clear();
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("r", region);
        GenericDownload grabBarchart = new GenericDownload(this.activity, "product/barchart", paramsMap);

        grabBarchart.grabStringDataNoDialog(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String response) {
                if (response.length() > 0) {
                    try {
                        JSONObject responseJSONObject = new JSONObject(response);
                        if (responseJSONObject.length() > 0) {
                            JSONArray responseArray = responseJSONObject.getJSONArray("dataRows");
                            Calendar mCalendar = Calendar.getInstance();
                          for(int k=0; k<responseArray.length(); k++) {
                              ArrayList<Float> bucketsLocal = new ArrayList<>();
                              ArrayList<Double> valsLocal = new ArrayList<>();
                              JSONObject tempSpeciesRowJSONObject = (JSONObject) responseArray.get(k);
                              JSONArray valuesArray = tempSpeciesRowJSONObject.optJSONArray("values");
                              String tempSpeciesCode = (String) tempSpeciesRowJSONObject.get("speciesCode");
                              JSONArray populatedBucketArray = tempSpeciesRowJSONObject.optJSONArray("buckets");
                              // A row without buckets leaves both lists empty; values are read at
                              // the same index as each bucket, so the two lists stay aligned.
                              if (populatedBucketArray != null) {
                                  for (int k2 = 0; k2 < populatedBucketArray.length(); k2++) {
                                      bucketsLocal.add((float) populatedBucketArray.getInt(k2));
                                      valsLocal.add(valuesArray.getDouble(k2));
                                  }
                              }
                              // Average the values around the current period for this species
                              assignAveragedBinValue(mCalendar, tempSpeciesCode, valsLocal);
                              // Stored for every bar chart species, including ones absent from the
                              // recent-observations map.
                              speciesAndBucketPairings.put(tempSpeciesCode, bucketsLocal);


                          }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
                // Runs whether or not the response parsed, so the adapter is always rebuilt after
                // this step.
                updateSpeciesDataObjects();
            }
        }, true);
    }

    /**
     * Averages three neighbouring values around the current frequency period and stores the
     * resulting bar chart bin on the matching species.
     */
    private void assignAveragedBinValue(Calendar c, String spCode, ArrayList<Double> barChartVals) {
        int currPeriod = EBirdUtils.getFrequencyPeriod(c.getTime());
        // getFrequencyPeriod is treated as one-based here; period 10 gives index 9 and averages
        // indexes 8, 9 and 10.
        int currIndex = currPeriod - 1;
        int[] relevantIndexes = new int[3];
        // Neighbouring periods wrap around the 48 periods of the year
        if (currIndex == 0) {
            relevantIndexes[0] = 47;
            relevantIndexes[1] = 0;
            relevantIndexes[2] = 1;
        } else if (currIndex == 47) {
            relevantIndexes[0] = 46;
            relevantIndexes[1] = 47;
            relevantIndexes[2] = 0;
        } else {
            relevantIndexes[0] = currPeriod - 2;
            relevantIndexes[1] = currIndex;
            relevantIndexes[2] = currPeriod;
        }
        // Values are fractions; for example 0.1, 0.2 and 0.3 average to 0.2, which is passed to
        // getBarchartBin as 20.0 after the scaling below.
        double barChartCurrVal = (barChartVals.get(relevantIndexes[0]) + barChartVals.get(relevantIndexes[1]) + barChartVals.get(relevantIndexes[2])) / 3.0;
        LocalisedSpeciesDataObject correspondingSpecies = speciesListDataObjects.get(spCode);

        // Species that appear in the bar chart but not in recent observations get no bin value.
        if (correspondingSpecies != null) {
            correspondingSpecies.currentPeriodBinValue = FrequencyUtil.getBarchartBin((float) (barChartCurrVal * 100.0));
            speciesListDataObjects.put(spCode,correspondingSpecies);
        }
    }

    /**
     * Copies the species map values into a list in species-code order and builds a new adapter
     * from them with the current radius, days, sort option, locations and bucket pairings.
     */
    private void updateSpeciesDataObjects() {
        try {
            // Rebuild the species adapter from the collected data objects
        ArrayList<LocalisedSpeciesDataObject> dataObjects = new ArrayList<>();
        dataObjects.addAll(speciesListDataObjects.values());
        mainSpeciesAdapter = new ExploreAreaSpeciesListAdapterRecycler(this, activity,dataObjects, radius, days, selectedSpeciesSortOption, preferredLoc, ((ExploreActivityV2) getActivity()).inRegion, speciesAndBucketPairings, false, deviceLoc);
        speciesRecyclerView.setAdapter(mainSpeciesAdapter);
        speciesRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(activity));
        // On each touch-down it asks the parent not to intercept, so scroll gestures go to the
        // list instead of the surrounding container; returning false leaves normal handling to the
        // RecyclerView.
        RecyclerView.OnItemTouchListener disabledTouchListener = new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    rv.getParent().requestDisallowInterceptTouchEvent(true);
                }

                return false;
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }
        };
        speciesRecyclerView.addOnItemTouchListener(disabledTouchListener);
        openPrimarySearchButton();
        openSpeciesInDrawerSearch();
        // Reopens a remembered species after the rebuild, using the region or the radius lookup to
        // match the current mode.
        if (recoverableSpeciesCode.length() > 0 && sheetNumber == 3) {
            boolean isInRegion = ((ExploreActivityV2) getActivity()).inRegion;
            String passedCode = recoverableSpeciesCode;
            if (isInRegion) {
                getSpeciesRegion(passedCode);
            } else {
                getSpeciesRadius(passedCode);
            }
        }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Shows the hotspot progress bar, requests hotspots for the region or around the location,
     * then parses and stores the response before the visited-hotspot step.
     */
    private void processNearbyHotspotsList(boolean isInRegion, Location location, String region) {
        hotspotSppPBar.setVisibility(View.VISIBLE);
        landingPageAllHotspotsButton.setVisibility(View.GONE);
        String requestPiece = isInRegion ? "ref/hotspot/" + region : "ref/hotspot/geo";
        Map<String, String> paramsMap = new HashMap<>();
        if (!isInRegion) {
            // Unlike the species request, hotspot coordinates keep ten decimals; the distance uses
            // the same miles-to-kilometres conversion.
            paramsMap.put("lat", String.format(Locale.US, "%.10f", location.getLatitude()));
            paramsMap.put("lng", String.format(Locale.US, "%.10f", location.getLongitude()));
            double radiusVal = Utils.isDistanceUnitMiles(this.activity) ? Utilities.milesToKm(radius) : radius;
            paramsMap.put("dist", String.valueOf(radiusVal));
        }

        paramsMap.put("fmt", "json");
        GenericDownload grabHotspotList = new GenericDownload(this.activity, requestPiece, paramsMap);
        grabHotspotList.grabStringDataNoDialog(new GenericDownload.VolleyCallback() {
            @Override
            public void onSuccess(String data) {
                // Parsing runs before the raw JSON is saved, and the save uses apply(), which
                // writes asynchronously.
                commonProcessNearbyHotspotJSON(data);

                // Keep the raw hotspot response in the shared preferences
                SharedPreferences.Editor editor = Utilities.getPrefs(activity).edit();
                editor.putString("edu.nornedor.birds.explore_nearby_hotspots_json", data);
                editor.apply();
                // Now, we pass this data to the next method for the 'visited' hotspot processing:
                processNearbyVisitedHotspotsList(isInRegion, location, region);
            }
        }, true);
    }

}
