/*
 * Shows a full-screen filter and sort screen for the user's own checklists, and keeps a live count
 * of the checklists that match on its Show button. onCreateDialog ties every control to the
 * hosting activity's settings object and to the working fields year, month, day, regionKeyString
 * and projectCodeString. Each change then calls updateTotalChecklists, which asks the server for a
 * count, or reads a cached count when offline, and relabels the button. A region can come from a
 * major-region spinner or from a region sub-dialog, which offers a typeahead search, the device's
 * current position turned into a region by a geocode request, and a recent-locations list kept in
 * shared preferences. A saved location can come from a second sub-dialog that lists local database
 * rows and reports back through closeYourLocDialog. Spinners are tagged "hold" before a
 * programmatic selection so that the callback it triggers does not count as a user change.
 */
package edu.nornedor.birds.ebird.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.divider.MaterialDivider;
import com.google.android.material.snackbar.Snackbar;
import com.raizlabs.android.dbflow.sql.language.SQLite;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.MyChecklistsTabbedActivity;
import edu.nornedor.birds.ebird.adapters.LocationListRecyclerAdapter;
import edu.nornedor.birds.ebird.adapters.MyChecklistsHorizontalButtonAdapter;
import edu.nornedor.birds.ebird.adapters.MyChecklistsRecentLocationsAdapterRecycler;
import edu.nornedor.birds.ebird.models.MyChecklistsSortAndFilterSettings;
import edu.nornedor.birds.ebird.myebird.Geocode;
import edu.nornedor.birds.ebird.myebird.MyEbirdReferencedLocations;
import edu.nornedor.birds.ebird.operations.GenericDownloadErrorInterface;
import edu.nornedor.birds.ebird.util.LocationUtils;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.MyChecklistUtils;
import edu.nornedor.birds.ebird.util.NetworkUtils;
import edu.nornedor.birds.ebird.util.ProjectUtils;
import edu.nornedor.birds.ebird.util.SimpleDividerItemDecoration;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.models.AuthenticationManager;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation$Table;
import edu.nornedor.birds.ebirdcore.models.Project;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;
import edu.nornedor.birds.ebirdcore.util.ErrorHandlingUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment allows for users to filter through their list of checklists sorted by their desired search filters.
 */
public class MyChecklistsFilterDialogFragment extends DialogFragment implements
        SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    /**
     * Public and not final. Nothing in this class reads it.
     */
    @NonNull
    public static String TAG = "MyChecklistsFilterDialogFragment";
    /**
     * Set in onCreateDialog to the same object the activity holds, so edits made here change the
     * activity's settings at once. Only the Reset handler replaces it with a new object, and that
     * object reaches the activity only when Show is pressed.
     */
    @Nullable
    private MyChecklistsSortAndFilterSettings filterSettings;
    private View dialogView;
    private TextView sortOrderOne;
    private TextView sortOrderTwo;
    private Spinner yearSpinner;
    private Spinner monthSpinner;
    private Spinner daySpinner;
    private Spinner projectSpinner;
    private Spinner majorRegionSpinner;
    /**
     * The value "-1" here, and in month and day, means no filter. updateTotalChecklists adds a
     * year, m or d parameter only when the value differs from "-1".
     */
    private String year = "-1";
    private String month = "-1";
    private String day = "-1";
    /**
     * Region code used in the count URL. It counts only when a major region, a saved location or a
     * searched region is marked as chosen in filterSettings. Otherwise the request uses "world".
     */
    @NonNull
    private String regionKeyString = "";
    /**
     * Holds "ALL_PROJECTS", which means no project filter, or the decimal project id taken from
     * projectCodes at the spinner position.
     */
    @NonNull
    private String projectCodeString = "";
    /**
     * True while a specific month is chosen. It decides whether the day row is shown.
     */
    private boolean allowDays = false;
    private ImageView searchIcon;
    private View regionView;
    private String auth;
    private SimpleCursorAdapter adapter;
    private AutoCompleteTextView actv;
    private LinearLayout currentLocationRow;
    private LinearLayout subNat2Row;
    private LinearLayout subNat1Row;
    private LinearLayout countryRow;
    private LinearLayout worldRow;
    private TextView subNat2NameField;
    private TextView subNat1NameField;
    private TextView countryNameField;
    /**
     * Region breakdown that the region rows read when tapped. processResults replaces it after a
     * position lookup, and a typeahead pick replaces it too. If it is null when the dialog opens,
     * the subnational and country rows are hidden.
     */
    @Nullable
    public Geocode geocode;
    private TextView regionField;
    private TextView yourLocField;
    /**
     * Relative endpoint for typeahead region search. NetworkUtils.urlForRequest turns it into a
     * full URL together with the query parameters.
     */
    @NonNull
    private String eBirdTypeAheadUrl = "ref/region/find";
    private TextView resetAll;
    @Nullable
    private MaterialButton showChecklists;
    /**
     * In-memory copy of the recent regions. It is filled by loadRecentLocationsArray, changed by
     * safelyAddToRecentLocations, and written back by saveRecentLocationsArray.
     */
    @NonNull
    private List<MyEbirdReferencedLocations> recentLocations = new ArrayList<>();
    private RecyclerView recyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private Dialog mainFilterViewDialog;
    /**
     * Parallel arrays from resources. The spinner position indexes both, so position 2 shows
     * majorRegionNames[2] and filters on majorRegionKeys[2]. Both arrays must keep the same order
     * and length.
     */
    private String[] majorRegionNames;
    private String[] majorRegionKeys;
    @Nullable
    private List<Project> projectList;
    /**
     * Records whether the system permission prompt was already shown by this fragment instance. A
     * second tap without permission shows an explanation dialog instead of asking again.
     */
    private boolean permissionRequested = false;
    /**
     * Last count returned by the server or read from the cache. Show hands the filters to the
     * activity only while it is above zero.
     */
    private int subTotal = 0;
    private TextView monthTitle;
    private TextView yearTitle;
    private TextView dayTitle;
    private TextView majorRegionTitle;
    private RelativeLayout regionTitleContainer;
    private RelativeLayout yourLocTitleContainer;
    private RelativeLayout dayFilterContainer;
    private MaterialDivider dayFilterHRline;

    // project and location spinners
    @Nullable
    private ArrayList<String> projectCodes;
    /**
     * projectCodes and this list are parallel. Index 0 holds the all-projects entry, and each
     * project follows at the same index in both lists.
     */
    @Nullable
    private ArrayList<String> projectNames;
    private LinearLayout projectsContainer;
    private RecyclerView horizontalSortButtonRecyclerView;
    private TextView projectTitle;
    /**
     * Non-null only while the saved-locations dialog is open. The closeYourLocDialog methods
     * dismiss it and then set it back to null.
     */
    @Nullable
    private Dialog yourLocationFilterDialog;
    @Nullable
    private LocationListRecyclerAdapter locationListRecyclerAdapter;
    private RecyclerView yourLocationsRecyclerView;
    @Nullable
    private ObjectMapper objectMapper;
    @Nullable
    private Dialog regionSelectionDialog;
    @Nullable
    private SearchView searchView;
    @Nullable
    private FusedLocationProviderClient fusedLocationClient;
    @Nullable
    public Snackbar determiningLocation;
    @Nullable
    private CancellationTokenSource cancellationTokenSource;
    /**
     * Request code that onRequestPermissionsResult matches to know the result belongs to the
     * location request.
     */
    private static final int REQUEST_CODE_LOCATION = 3;
    /**
     * Rows loaded by showYourLocationsDialog for the current user. A fresh list is read each time
     * that dialog opens.
     */
    @Nullable
    private List<BirdingLocation> allLocations;

    /**
     * Applies the selected saved location as the filter
     *
     * @param yourLocationSelectionId   { String } The selected location
     * @param yourLocationSelectionName { String }
     */
    public void closeYourLocDialog(@NonNull String
                                           yourLocationSelectionId, @NonNull String yourLocationSelectionName) {
        // The dialog is dismissed only while the activity is alive, and the list's search filter
        // is cleared before the reference is dropped. The filter fields below are updated in
        // either case.
        if (!getActivity().isFinishing()) {
            if (yourLocationFilterDialog != null) {
                yourLocationFilterDialog.dismiss();
                //noinspection ConstantConditions
                locationListRecyclerAdapter.filterData("");
                yourLocationFilterDialog = null;
            }
        }
        // The "hold" tag makes the spinner callback fired by setSelection(0) skip its handling.
        // Without it, that callback would set regionCode to the first major-region key and
        // overwrite the saved location chosen below.
        majorRegionSpinner.setTag("hold");
        majorRegionSpinner.setSelection(0);
        yourLocField.setText(yourLocationSelectionName);
        // A yourLocationIndex of 1 makes updateTotalChecklists use regionKeyString. The saved
        // location's id also becomes the region code, so the count is asked for that location.
        filterSettings.yourLocationIndex = 1;
        filterSettings.yourLocationSelectionName = yourLocationSelectionName;
        filterSettings.yourLocationSelectionId = yourLocationSelectionId;
        filterSettings.regionCode = yourLocationSelectionId;
        regionKeyString = yourLocationSelectionId;
        regionField.setText(getActivity().getString(R.string.all_regions));
        updateTotalChecklists();
    }

    /**
     * Closes the spinner backing up to all locations
     */
    public void closeYourLocDialog() {
        // Unlike the other overload, this one reads locationListRecyclerAdapter without checking
        // it, so it assumes the saved-locations dialog was opened at least once.
        if (!getActivity().isFinishing()) {
            if (yourLocationFilterDialog != null) {
                yourLocationFilterDialog.dismiss();
                locationListRecyclerAdapter.filterData("");
                yourLocationFilterDialog = null;
            }
        }
        // Clears the saved-location choice. With yourLocationIndex at 0, the count falls back to
        // "world" unless a major region or a searched region is still marked as chosen.
        yourLocField.setText(getActivity().getString(R.string.all_locations));
        filterSettings.yourLocationIndex = 0;
        filterSettings.yourLocationSelectionName = "";
        filterSettings.yourLocationSelectionId = "";
        filterSettings.regionCode = "";
        updateTotalChecklists();
    }

    /**
     * Shows or hides the day of the month filter
     *
     * @param flip {boolean}
     */
    private void toggleDayView(boolean flip) {
        // Shows or hides the day spinner together with its divider line, so the two never get out
        // of step.
        if (flip) {
            dayFilterHRline.setVisibility(View.VISIBLE);
            dayFilterContainer.setVisibility(View.VISIBLE);
        } else {
            dayFilterHRline.setVisibility(View.GONE);
            dayFilterContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Creates a dialog for the region selection spinner
     */
    private void showRegionSelectionDialog() {
        // Builds a fresh full-screen dialog on each call. Views, adapters and listeners are
        // created again every time rather than reused.
        regionSelectionDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        regionView = this.getLayoutInflater().inflate(R.layout.my_checklists_regions, null);
        // The recent list must be loaded before the adapter is built, because the adapter is
        // handed the same list object.
        loadRecentLocationsArray();
        mAdapter = new MyChecklistsRecentLocationsAdapterRecycler(recentLocations, getActivity(), this);
        recyclerView = regionView.findViewById(R.id.recent_locations_recycler_view);
        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        actv = regionView.findViewById(R.id.regionTypeahead);
        currentLocationRow = regionView.findViewById(R.id.my_ebird_current_location);
        subNat2Row = regionView.findViewById(R.id.my_ebird_subNat2_location);
        subNat1Row = regionView.findViewById(R.id.my_ebird_subNat1_location);
        countryRow = regionView.findViewById(R.id.my_ebird_country_location);
        worldRow = regionView.findViewById(R.id.my_ebird_world);
        searchIcon = regionView.findViewById(R.id.location_search_icon);
        subNat2NameField = regionView.findViewById(R.id.subNat2NameField);
        subNat1NameField = regionView.findViewById(R.id.subNat1NameField);
        countryNameField = regionView.findViewById(R.id.countryNameField);

        // Each row for a subnational level or the country appears only when geocode has a name for
        // that level. For example, a geocode with a country and a subnational1 name but no
        // subnational2 name shows two rows. A NullPointerException thrown while reading geocode is
        // caught and ignored.
        if (geocode != null) {
            try {
                String subNat2Name = geocode.getSubnational2Name();
                if (subNat2Name == null) {
                    subNat2NameField.setText("");
                    subNat2Row.setVisibility(View.GONE);
                } else {
                    subNat2NameField.setText(geocode.getSubnational2Name());
                    subNat2Row.setVisibility(View.VISIBLE);
                }
                String subNat1Name = geocode.getSubnational1Name();
                if (subNat1Name == null) {
                    subNat1NameField.setText("");
                    subNat1Row.setVisibility(View.GONE);
                } else {
                    subNat1NameField.setText(geocode.getSubnational1Name());
                    subNat1Row.setVisibility(View.VISIBLE);
                }
                String countryName = geocode.getCountryName();
                if (countryName == null) {
                    countryNameField.setText("");
                    countryRow.setVisibility(View.GONE);
                } else {
                    countryNameField.setText(geocode.getCountryName());
                    countryRow.setVisibility(View.VISIBLE);
                }
            } catch (NullPointerException e) {
            }
        } else {
            subNat2Row.setVisibility(View.GONE);
            subNat1Row.setVisibility(View.GONE);
            countryRow.setVisibility(View.GONE);
        }

        // 128 out of 255 draws the search icon at about half opacity. The threshold of 2 means
        // suggestions are requested only after two characters are typed.
        searchIcon.setAlpha(128);
        actv.setThreshold(2);
        // The cursor column names bound to the row views. Only the first two are paired with the
        // two view ids.
        String[] from = new String[]{"name", "code", "countryCode", "countryName",
                "subnational1Code", "subnational1Name", "subnational2Code", "subnational2Name"};
        int[] to = new int[]{android.R.id.text1, android.R.id.text2};
        adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1,
                null, from, to, 0);
        // Column 1 of the MatrixCursor built below is "name" (column 0 is "_id"). Picking a
        // suggestion therefore puts the region name into the text field.
        adapter.setStringConversionColumn(1);

        FilterQueryProvider fq = new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // A null constraint yields no cursor. Any other text builds a query that asks for
                // at most 35 matches, each with its ancestry so its country and subnational parts
                // can be filled in.
                if (constraint == null) {
                    return null;
                }
                HashMap<String, String> params = new HashMap<>();
                params.put("q", constraint.toString());
                params.put("limit", "35");
                params.put("includeAncestry", "true");
                int id = 0;
                MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "name", "code",
                        "countryCode", "countryName", "subnational1Code", "subnational1Name", "subnational2Code",
                        "subnational2Name"});

                // The token callback stores the result in the auth field. The request below is
                // sent only if auth is already set when the check runs, which may come from this
                // call or from an earlier one.
                AuthenticationManager am = AuthenticationManager.getInstance(getActivity());
                am.getCurrentUserAuthToken("edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic", getActivity(),
                        new AuthenticationManager.OnAuthTokenObtainedListener() {
                            @Override
                            public void onAuthTokenObtained(final String authToken) {
                                auth = authToken;
                            }

                            @Override
                            public void onAuthTokenObtainFailed() {
                                Log.e("No Authentication Token available");
                                MaterialDialogUtils.materialAlert(getActivity(), getActivity().getString(R.string.auth_error), getActivity().getString(R.string.auth_error_message));
                            }
                        });
                if (auth != null) {
                    try {
                        // The request sends the API key header and Basic authorization built from
                        // the stored token.
                        URL url = new URL(NetworkUtils.urlForRequest(eBirdTypeAheadUrl, params));
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setRequestProperty("X-eBirdApiToken", EBirdCoreConstants.getApiKey());
                        urlConnection.setRequestProperty("Authorization", "Basic " + auth);

                        try {
                            ObjectMapper objectMapper = new ObjectMapper();
                            InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                            // Only the first line of the response is read, and it is parsed as a
                            // JSON array of matches.
                            String result = new BufferedReader(new InputStreamReader(in)).readLine();
                            JSONArray jsonArray = new JSONArray(result);
                            for (int i=0; i<jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String locationCode = jsonObject.getString("code");
                                String locationName = jsonObject.getString("name");
                                // Each match's "location" object is mapped into a Geocode. Its
                                // country and subnational codes and names fill the rest of the
                                // cursor row, after a running _id starting at 0.
                                Geocode geocode = objectMapper.readValue(jsonObject.getJSONObject("location").toString(), Geocode.class);
                                cursor.newRow().add(id++).add(locationName)
                                        .add(locationCode)
                                        .add(geocode.getCountryCode())
                                        .add(geocode.getCountryName())
                                        .add(geocode.getSubnational1Code())
                                        .add(geocode.getSubnational1Name())
                                        .add(geocode.getSubnational2Code())
                                        .add(geocode.getSubnational2Name());
                            }

                        } finally {
                            urlConnection.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Any exception is printed and dropped, so the cursor holds only the rows added
                // before the failure. It may be empty.
                return cursor;
            }
        };

        adapter.setFilterQueryProvider(fq);
        actv.setAdapter(adapter);
        // Rebuilds a Geocode from cursor columns 1 to 8 of the tapped suggestion, in the same
        // order the rows were filled. It then replaces the shared geocode field before applying
        // the choice.
        actv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Geocode geo = new Geocode();
                geo.setLocationName(((MatrixCursor) adapter.getItem(position)).getString(1));
                geo.setLocationCode(((MatrixCursor) adapter.getItem(position)).getString(2));
                geo.setCountryCode(((MatrixCursor) adapter.getItem(position)).getString(3));
                geo.setCountryName(((MatrixCursor) adapter.getItem(position)).getString(4));
                geo.setSubnational1Code(((MatrixCursor) adapter.getItem(position)).getString(5));
                geo.setSubnational1Name(((MatrixCursor) adapter.getItem(position)).getString(6));
                geo.setSubnational2Code(((MatrixCursor) adapter.getItem(position)).getString(7));
                geo.setSubnational2Name(((MatrixCursor) adapter.getItem(position)).getString(8));
                geocode = geo;
                handleRegionSelectionFromTypeahead();
            }
        });

        actv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Log interest
                Bundle parameters = new Bundle();
                Utils.logEvent("My_eBird_Location_Search_Used", parameters);
                // Makes the field focusable and shows the cursor when it is tapped, and logs that
                // the search was used.
                if (view.getId() == actv.getId()) {
                    actv.setFocusable(true);
                    actv.requestFocus();
                    actv.setCursorVisible(true);
                }
            }
        });
        // The clear icon needs explicit bounds because setCompoundDrawables, unlike its
        // intrinsic-bounds variant, draws a drawable only within the bounds it already has. It is
        // shown only while the field has text.
        final Drawable closeIcon = getResources().getDrawable(R.drawable.lichen_ic_close);
        closeIcon.setBounds(0, 0, closeIcon.getIntrinsicWidth(), closeIcon.getIntrinsicHeight());
        //noinspection ConstantConditions
        actv.setCompoundDrawables(null, null, actv.getText().toString().equals("") ? null : closeIcon, null);
        actv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (actv.getCompoundDrawables()[2] == null) {
                    return false;
                }
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                // A lift counts as a tap on the icon when it falls within the icon's width left of
                // the right padding. For example, with a width of 600, right padding of 16 and an
                // icon 48 wide, any x above 536 clears the text.
                if (event.getX() > actv.getWidth() - actv.getPaddingRight() - closeIcon.getIntrinsicWidth()) {
                    actv.setText("");
                    actv.setCompoundDrawables(null, null, null, null);
                }
                // Returning false lets the field go on handling the touch normally, such as
                // placing the cursor or opening suggestions.
                return false;
            }
        });
        actv.addTextChangedListener(new TextWatcher() {
            // Keeps the clear icon in step with the text: it is hidden when the field is empty and
            // shown otherwise.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //noinspection ConstantConditions
                actv.setCompoundDrawables(null, null, actv.getText().toString().equals("") ? null : closeIcon, null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // get current location button
        currentLocationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the permission check first. The position fix comes back later,
                // through getLocation and processResults.
                startLocationServices();
            }
        });

        subNat2Row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The level numbers go from finest to coarsest: 3 for subnational2, 2 for
                // subnational1, 1 for country and 0 for the world. createRecentLoc uses the same
                // numbers.
                handleRegionSelections(geocode.getSubnational2Code(),
                        geocode.getSubnational2Name(), 3);
            }
        });

        subNat1Row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleRegionSelections(geocode.getSubnational1Code(),
                        geocode.getSubnational1Name(), 2);
            }
        });

        countryRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleRegionSelections(geocode.getCountryCode(),
                        geocode.getCountryName(), 1);
            }
        });

        worldRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The world uses the literal code "world", the same key updateTotalChecklists uses
                // when no region is chosen.
                handleRegionSelections("world",
                        getActivity().getString(R.string.world), 0);
            }
        });

        ImageView closeLocationFrag = regionView.findViewById(R.id.dialog_fragment_closer_button);
        closeLocationFrag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regionSelectionDialog.dismiss();
            }
        });
        regionSelectionDialog.setContentView(regionView);
        // Shown on top of the main filter dialog. Picking a region dismisses it through
        // handleRegionSelections or handleRegionSelectionFromTypeahead.
        regionSelectionDialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // getLocation is called once for each granted entry in grantResults. If every entry is
        // denied, nothing happens.
        if (requestCode == REQUEST_CODE_LOCATION) {
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    getLocation();
                }
            }
        }
    }

    /**
     * Start location services
     */
    private void startLocationServices() {
        // first see if we have permission to get the location
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // After the first request has been made, a tap without permission shows a fixed
            // explanation dialog and does not ask the system again.
            if (permissionRequested) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog_Rounded);
                builder.setTitle(R.string.dialog_location_services_permission_error_title);
                builder.setMessage(R.string.dialog_location_services_permission_error_message);
                builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setCancelable(false);
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                permissionRequested = true;
                // Asks for both fine and coarse location. Either one is enough for
                // startLocationServices and getLocation to go ahead.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_LOCATION);
            }
        } else {
            getLocation();
        }
    }

    /**
     * Request location
     */
    private void getLocation() {
        // An indefinite snackbar stays until closeGPS_Actions runs, either from the success or
        // failure paths below or from its Cancel action.
        determiningLocation = Snackbar.make(regionView, getActivity().getString(R.string.determining_position), Snackbar.LENGTH_INDEFINITE);
        determiningLocation.setAction(getActivity().getString(R.string.cancel), new CancelSnackBarListener());
        determiningLocation.show();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        // A new token source is made for each request, and the cancel paths pass it to
        // closeGPS_Actions.
        cancellationTokenSource = new CancellationTokenSource();
        // The permission is checked again here before the fused-location call.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // All good! Our application now requests a current location.
            fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY,
                    cancellationTokenSource.getToken())
                    .addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // In some rare situations this can be null.
                            if (location != null) {
                                // A null location logs and closes the snackbar.
                                processResults(location);
                            } else {
                                // The fused provider can report success with a null Location. This
                                // branch then just closes the progress and cancel state, and no
                                // region is chosen.
                                Log.d("No current location could be found");
                                LocationUtils.closeGPS_Actions(cancellationTokenSource, getActivity(), determiningLocation);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.d("Failed to find current location");
                            LocationUtils.closeGPS_Actions(cancellationTokenSource, getActivity(), determiningLocation);
                        }
                    });
        }
    }

    /**
     * Deliver the location information from the request
     * @param location {@link Location}
     */
    private void processResults(Location location) {
        // Coordinates are formatted with 10 decimals in Locale.US, so the separator is always a
        // period. For example, latitude 42.48 and longitude -76.45 give the path
        // ref/geocode/42.4800000000/-76.4500000000.
        GenericDownloadErrorInterface dataInterface = new GenericDownloadErrorInterface(getActivity(), "ref/geocode/" +
                (String.format(Locale.US, "%.10f", location.getLatitude())) + "/" +
                (String.format(Locale.US, "%.10f", location.getLongitude())));
        dataInterface.grabStringData(new GenericDownloadErrorInterface.VolleyCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    objectMapper = new ObjectMapper();
                    // Unknown JSON properties in the geocode response are ignored rather than
                    // failing the mapping.
                    objectMapper.setConfig(objectMapper.getDeserializationConfig().without(
                            DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));
                    geocode = objectMapper.readValue(result, Geocode.class);
                    // Picks the finest level the response has. For example, a response with no
                    // subnational2 code but with a subnational1 code filters on the subnational1
                    // code at level 2.
                    if (geocode.getSubnational2Code() != null) {
                        handleRegionSelections(geocode.getSubnational2Code(),
                                geocode.getSubnational2Name(), 3);
                    } else if (geocode.getSubnational1Code() != null) {
                        handleRegionSelections(geocode.getSubnational1Code(),
                                geocode.getSubnational1Name(), 2);
                    } else {
                        handleRegionSelections(geocode.getCountryCode(),
                                geocode.getCountryName(), 1);
                    }
                    // The progress snackbar closes only after the region has been applied. If
                    // mapping throws, the exception is only printed and the snackbar stays until
                    // the user cancels it.
                    LocationUtils.closeGPS_Actions(cancellationTokenSource, getActivity(), determiningLocation);
                } catch (IOException | NullPointerException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onError(VolleyError result) {
                // On a network error the progress UI closes first, and then an alert shows the
                // error details.
                LocationUtils.closeGPS_Actions(cancellationTokenSource, getActivity(), determiningLocation);
                MaterialDialogUtils.materialAlertWithSavedError(getActivity(), getActivity().getString(
                        R.string.dialog_downloading_checklist_error_title), getActivity().getString(R.string.generic_download_error),
                        result.toString(), ErrorHandlingUtils.getVolleyErrorResponseMessage(result), "grabStringData");
            }
        }, false, getActivity().getString(R.string.dialog_downloading_checklist_title),
                getActivity().getString(R.string.updating_ebird_progress_title));
    }


    @Override
    public boolean onClose() {
        // Returning false lets the SearchView apply its default close behavior.
        return false;
    }

    /**
     * Cancels the location request and dismisses the progress snackbar.
     */
    public class CancelSnackBarListener implements View.OnClickListener {
        /**
         * Cancel action on the progress snackbar. It runs the same close helper as the failure
         * paths.
         */
        @Override
        public void onClick(@NonNull View v) {
            LocationUtils.closeGPS_Actions(cancellationTokenSource, getActivity(), determiningLocation);
        }
    }

    /**
     * Handles region selection from typeahead
     */
    private void handleRegionSelectionFromTypeahead() {
        // Uses the finest code and name the picked Geocode offers. regionSelectionIndex is set to
        // 1 so the count uses this code, and the other region sources are cleared.
        filterSettings.regionCode = geocode.getFinestResolutionCodeFromAllOptions();
        filterSettings.regionSelectionIndex = 1;
        filterSettings.yourLocationIndex = 0;
        filterSettings.majorRegionSpinnerIndex = 0;
        filterSettings.regionSelectionName = geocode.getFinestResolutionNameFromAllOptions();
        regionField.setText(geocode.getFinestResolutionNameFromAllOptions());
        regionKeyString = geocode.getFinestResolutionCodeFromAllOptions();
        yourLocField.setText(getActivity().getString(R.string.all_locations));
        updateTotalChecklists();
        regionSelectionDialog.dismiss();
        // The level passed to createRecentLoc comes from levelAvailable, so the recent entry
        // matches the level of the region that was applied.
        safelyAddToRecentLocations(createRecentLoc(geocode, geocode.levelAvailable()));
    }

    /**
     * Creates a {@link MyEbirdReferencedLocations} object from a {@link Geocode} object
     * @param geo {@link Geocode} Geocode describing the region closest to the location this was generated from
     * @return {@link MyEbirdReferencedLocations} recent location list data object
     */
    private MyEbirdReferencedLocations createRecentLoc(Geocode geo, int levelAvailable) {
        // Builds the recent-list entry for a level from 0 to 3. Any other level returns null.
        switch (levelAvailable) {
            case 0: return new MyEbirdReferencedLocations("world", getActivity().getString(R.string.world), 0, null, null, geo);
            case 1: return new MyEbirdReferencedLocations(geo.getCountryName(), null, geo.getCountryCode(), 1, null, null, geo);
            case 2: return new MyEbirdReferencedLocations(geo.getSubnational1Name(), geo.getSubnational1Code(), 2, null, null, geo);
            case 3: return new MyEbirdReferencedLocations(geo.getSubnational2Name(), geo.getSubnational1Name(), geo.getSubnational2Code(), 3, null, null, geo);
            default: return null;
        }
    }

    /***
     * Handles region selections
     */
    public void handleRegionSelections(String regionCode, String regionSelectionName, int level) {
        // Shared path for the region rows and for the current-position result. It marks a searched
        // region as chosen and clears the saved-location and major-region choices before the count
        // is refreshed.
        filterSettings.regionCode = regionCode;
        filterSettings.regionSelectionIndex = 1;
        filterSettings.yourLocationIndex = 0;
        filterSettings.majorRegionSpinnerIndex = 0;
        filterSettings.regionSelectionName = regionSelectionName;
        // The "hold" tag keeps the callback from setSelection(0) from replacing regionCode with
        // the first major-region key.
        majorRegionSpinner.setTag("hold");
        majorRegionSpinner.setSelection(0);
        regionField.setText(regionSelectionName);
        regionKeyString = regionCode;
        yourLocField.setText(getActivity().getString(R.string.all_locations));
        updateTotalChecklists();
        regionSelectionDialog.dismiss();
        // The world entry is built directly from the given code and name. Its geocode field may be
        // null when no position or search result exists yet.
        if (regionCode.equals("world")) {
            safelyAddToRecentLocations(new MyEbirdReferencedLocations(regionSelectionName, regionCode,0, null, null, geocode));
        } else {
            safelyAddToRecentLocations(createRecentLoc(geocode, level));
        }
    }

    /**
     * Creates a dialog for the user's saved location spinner
     */
    private void showYourLocationsDialog() {
        // Rebuilds the saved-locations dialog and its list on each call. The adapter receives this
        // fragment and calls back into closeYourLocDialog when a location is picked.
        yourLocationFilterDialog = new Dialog(getActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        View myChecklistYourLocations = this.getLayoutInflater().inflate(R.layout.my_checklists_your_locs, null);
        User currentUser = User.getCurrentUser(getActivity());
        // Reads the current user's saved BirdingLocation rows from the local database, ordered by
        // name.
        allLocations = SQLite.select()
                .from(BirdingLocation.class).where(BirdingLocation$Table._userID.eq(currentUser._ID)).orderBy(BirdingLocation$Table.name, true).queryList();
        locationListRecyclerAdapter = new LocationListRecyclerAdapter(getActivity(), allLocations, this);
        yourLocationsRecyclerView = myChecklistYourLocations.findViewById(R.id.loc_list_recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        yourLocationsRecyclerView.setLayoutManager(mLayoutManager);
        yourLocationsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        yourLocationsRecyclerView.setAdapter(locationListRecyclerAdapter);
        ImageView closeLocationFrag = myChecklistYourLocations.findViewById(R.id.dialog_fragment_closer_button);
        closeLocationFrag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yourLocationFilterDialog.dismiss();
            }
        });
        searchView = myChecklistYourLocations.findViewById(R.id.locListSearchView);
        // Typing in the search box reaches onQueryTextChange, which filters the saved-locations
        // list.
        searchView.setOnQueryTextListener(this);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.onActionViewExpanded();
            }
        });
        // Get reference to SearchView and set theme to Hard
        Utils.applySearchViewHardStyle(searchView, getActivity());
        yourLocationFilterDialog.setContentView(myChecklistYourLocations);
        yourLocationFilterDialog.show();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting only hides the keyboard, because the list is already filtered as the user
        // types.
        searchView.clearFocus();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters the saved-locations list on every keystroke.
        locationListRecyclerAdapter.filterData(newText);
        return false;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Takes the activity's settings object by reference, so every control below writes
        // straight into it.
        filterSettings = ((MyChecklistsTabbedActivity) getActivity()).settings;
        projectCodeString = "ALL_PROJECTS";
        ArrayList<String> sortButtonList = MyChecklistUtils.getHorizontalButtonList(getActivity());
        projectList = ProjectUtils.getAllProjectsUserMayHaveInteractedWith("active",
                User.getCurrentUser(getActivity())._ID);
        List<Project> projectList2 = ProjectUtils.getAllProjectsUserMayHaveInteractedWith("inactive",
                User.getCurrentUser(getActivity())._ID);
        // Active and inactive projects are joined, with the active ones first. Their order sets
        // the spinner order and the indexes stored in projectSpinnerIndex.
        projectList.addAll(projectList2);
        projectCodes = new ArrayList<>();
        projectNames = new ArrayList<>();
        majorRegionNames = getActivity().getResources().getStringArray(R.array.major_region_names);
        majorRegionKeys = getActivity().getResources().getStringArray(R.array.major_region_keys);
        // Back closes only this dialog, the same as the close button.
        mainFilterViewDialog = new Dialog(requireContext(), R.style.FullScreenDialogStyle) {
            @Override
            public void onBackPressed() {
                mainFilterViewDialog.dismiss();
            }
        };
        // create() is called before setContentView and show at the end of this method. The same
        // dialog object is both shown here and returned.
        mainFilterViewDialog.create();
        dialogView = this.getLayoutInflater().inflate(R.layout.my_checklists_filters, null);
        LinearLayout rootLayout = dialogView.findViewById(R.id.rootLayout);
        LinearLayout bottomBar = dialogView.findViewById(R.id.filterBottomBar);
        // Applies system-bar insets to the root layout and pads the bottom bar so the Show button
        // clears the navigation bar.
        EdgeToEdgeUtil.insetEdges(rootLayout, true, false);
        EdgeToEdgeUtil.padBottomBar(bottomBar);
        projectsContainer = dialogView.findViewById(R.id.projectsContainer);
        // The project section appears only when the user has at least one active or inactive
        // project.
        if (projectList.size() > 0) {
            projectsContainer.setVisibility(View.VISIBLE);
        } else {
            projectsContainer.setVisibility(View.GONE);
        }
        horizontalSortButtonRecyclerView = dialogView.findViewById(R.id.hButtonRecyclerView);
        sortOrderOne = dialogView.findViewById(R.id.mychecklistSortOrderButton1);
        sortOrderTwo = dialogView.findViewById(R.id.mychecklistSortOrderButton2);
        yearSpinner = dialogView.findViewById(R.id.myChecklistsFilterYearSpinner);
        yearTitle = dialogView.findViewById(R.id.myChecklistsFilterYear);
        monthSpinner = dialogView.findViewById(R.id.myChecklistsFilterMonthSpinner);
        monthTitle = dialogView.findViewById(R.id.myChecklistsFilterMonth);
        daySpinner = dialogView.findViewById(R.id.myChecklistsFilterDaySpinner);
        dayTitle = dialogView.findViewById(R.id.myChecklistsFilterDay);
        majorRegionSpinner = dialogView.findViewById(R.id.myChecklistsFilterMajorRegionSpinner);
        majorRegionTitle = dialogView.findViewById(R.id.myChecklistsFilterMajorRegion);
        yourLocField = dialogView.findViewById(R.id.myChecklistsFilterYourLocsField);
        yourLocTitleContainer = dialogView.findViewById(R.id.myChecklistsFilterYourLocsContainer);
        regionField = dialogView.findViewById(R.id.myChecklistsFilterRegionField);
        regionTitleContainer = dialogView.findViewById(R.id.myChecklistsFilterRegionContainer);
        projectSpinner = dialogView.findViewById(R.id.myChecklistsFilterPortalSpinner);
        projectTitle = dialogView.findViewById(R.id.myChecklistsFilterPortal);
        dayFilterContainer = dialogView.findViewById(R.id.dayFilterContainer);
        dayFilterHRline = dialogView.findViewById(R.id.dayFilterHRline);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        horizontalSortButtonRecyclerView.setLayoutManager(mLayoutManager);
        MyChecklistsHorizontalButtonAdapter sortButtonRecyclerAdapter = new MyChecklistsHorizontalButtonAdapter(this, sortButtonList);
        final LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        // The horizontal manager replaces the vertical one set just above, so the sort buttons
        // scroll sideways.
        horizontalSortButtonRecyclerView.setLayoutManager(horizontalLayoutManagaer);
        horizontalSortButtonRecyclerView.setAdapter(sortButtonRecyclerAdapter);
        horizontalSortButtonRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        // Restores the saved sort choice, both the scroll position and the highlight.
        // updateFragFromAdapter then sets the matching order labels.
        horizontalSortButtonRecyclerView.getLayoutManager().scrollToPosition(filterSettings.sortChoice);
        sortButtonRecyclerAdapter.setSelectedPosition(filterSettings.sortChoice);
        updateFragFromAdapter(filterSettings.sortChoice);
        resetAll = dialogView.findViewById(R.id.resetAllFiltersButton);
        showChecklists = dialogView.findViewById(R.id.showChecklists);
        // A sortOrderBy of 0 selects the first order label, and any other value selects the
        // second.
        if (filterSettings.sortOrderBy == 0) {
            sortOrderOne.setSelected(true);
        } else {
            sortOrderTwo.setSelected(true);
        }
        sortOrderOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortOrderOne.setSelected(true);
                sortOrderTwo.setSelected(false);
                filterSettings.sortOrderBy = 0;
            }
        });
        sortOrderTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortOrderTwo.setSelected(true);
                sortOrderOne.setSelected(false);
                filterSettings.sortOrderBy = 1;
            }
        });
        // Each spinner gets its saved index first and is then tagged "hold". The first
        // onItemSelected callback, which the spinner fires on its own once laid out, then skips
        // the count refresh.
        List<String> listOfYears = MyChecklistUtils.getListOfYears(getActivity());
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(getActivity(), R.layout.my_checklists_filter_item, listOfYears);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        yearSpinner.setAdapter(yearAdapter);
        yearSpinner.setSelection(filterSettings.yearSpinnerIndex);
        yearSpinner.setTag("hold");
        yearTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yearSpinner.performClick();
            }
        });

        final List<String> listOfMonths = MyChecklistUtils.getListOfMonths(getActivity());
        ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(getActivity(), R.layout.my_checklists_filter_item, listOfMonths);
        monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        monthSpinner.setAdapter(monthAdapter);
        monthSpinner.setSelection(filterSettings.monthSpinnerIndex);
        monthSpinner.setTag("hold");
        monthTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                monthSpinner.performClick();
            }
        });

        // The day row is shown only when a specific month was saved.
        if (filterSettings.monthSpinnerIndex > 0) {
            toggleDayView(true);
        } else {
            toggleDayView(false);
        }
        final List<String> listOfDays = MyChecklistUtils.listOfDays(getActivity());
        ArrayAdapter<String> dayAdapter = new ArrayAdapter<>(getActivity(), R.layout.my_checklists_filter_item, listOfDays);
        dayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        daySpinner.setAdapter(dayAdapter);
        daySpinner.setSelection(filterSettings.daySpinnerIndex);
        daySpinner.setTag("hold");
        dayTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                daySpinner.performClick();
            }
        });

        ArrayAdapter<String> regionAdapter = new ArrayAdapter<>(getActivity(), R.layout.my_checklists_filter_item, majorRegionNames);
        regionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        majorRegionSpinner.setAdapter(regionAdapter);
        majorRegionSpinner.setSelection(filterSettings.majorRegionSpinnerIndex);
        majorRegionSpinner.setTag("hold");
        majorRegionTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                majorRegionSpinner.performClick();
            }
        });

        // Builds the spinner's lists. For example, projects with ids 12 and 40 give the codes
        // "ALL_PROJECTS", "12" and "40" next to the names All projects and the two project names.
        projectCodes.add("ALL_PROJECTS");
        projectNames.add(getString(R.string.all_projects));
        for (Project portal : projectList) {
            projectCodes.add(String.valueOf(portal.projId));
            projectNames.add(portal.name);
        }
        // An empty saved name leaves the field's default text in place.
        if (filterSettings.yourLocationSelectionName.length() > 0) {
            yourLocField.setText(filterSettings.yourLocationSelectionName);
        }
        yourLocField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showYourLocationsDialog();
            }
        });
        yourLocTitleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showYourLocationsDialog();
            }
        });

        if (filterSettings.regionSelectionName.length() > 0) {
            regionField.setText(filterSettings.regionSelectionName);
        }
        regionField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegionSelectionDialog();
            }
        });

        regionTitleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRegionSelectionDialog();
            }
        });

        ArrayAdapter<String> projectAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.my_checklists_filter_item, projectNames);
        projectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        projectSpinner.setAdapter(projectAdapter);
        projectSpinner.setSelection(filterSettings.projectSpinnerIndex);
        projectSpinner.setTag("hold");
        // Sets the project code now, so the first count already respects a saved project before
        // any spinner callback runs.
        projectCodeString = projectCodes.get(filterSettings.projectSpinnerIndex);
        projectTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                projectSpinner.performClick();
            }
        });

        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The "all years" label maps to "-1". Any other label is sent as the year itself.
                String yearString = parent.getItemAtPosition(position).toString();
                if (yearString.equals(getString(R.string.all_years))) {
                    year = String.valueOf(-1); //All years query
                } else {
                    year = yearString;
                }
                filterSettings.yearSpinnerIndex = position;
                filterSettings.yearValue = yearString;
                // The first callback after the "hold" tag only switches it to "okay". Later
                // selections refresh the count.
                if (yearSpinner.getTag().equals("hold")) {
                    yearSpinner.setTag("okay");
                } else {
                    updateTotalChecklists();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String monthString = parent.getItemAtPosition(position).toString();
                // Choosing all months also resets the day to all days, with "hold" set so that
                // this programmatic selection does not trigger a second refresh.
                if (monthString.equals(getString(R.string.all_months))) {
                    month = String.valueOf(-1); //All months query
                    day = String.valueOf(-1); //All days query
                    filterSettings.daySpinnerIndex = 0;
                    daySpinner.setTag("hold");
                    daySpinner.setSelection(0);
                    allowDays = false;
                } else {
                    // The month number is the label's position in the list. For example, the label
                    // at position 3 gives "3".
                    int intMonth = listOfMonths.indexOf(monthString);
                    month = String.valueOf(intMonth);
                    allowDays = true;
                }
                filterSettings.monthSpinnerIndex = position;
                toggleDayView(allowDays);
                if (monthSpinner.getTag().equals("hold")) {
                    monthSpinner.setTag("okay");
                } else {
                    updateTotalChecklists();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String dayString = parent.getItemAtPosition(position).toString();
                if (dayString.equals(getString(R.string.all_days))) {
                    day = String.valueOf(-1); //All days query
                } else {
                    // The day value is the label's position in the day list, the same way months
                    // are handled.
                    int intDay = listOfDays.indexOf(dayString);
                    day = String.valueOf(intDay);
                }
                filterSettings.daySpinnerIndex = position;
                if (daySpinner.getTag().equals("hold")) {
                    daySpinner.setTag("okay");
                } else {
                    updateTotalChecklists();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        majorRegionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the other spinners, a held callback here changes nothing in
                // filterSettings. That matters when other code resets this spinner to 0 to keep
                // its own region choice.
                if (majorRegionSpinner.getTag().equals("hold")) {
                    majorRegionSpinner.setTag("okay");
                } else {
                    filterSettings.majorRegionSpinnerIndex = position;
                    regionKeyString = majorRegionKeys[position];
                    filterSettings.regionCode = regionKeyString;
                    filterSettings.yourLocationIndex = 0;
                    filterSettings.yourLocationSelectionName = "";
                    yourLocField.setText(getActivity().getString(R.string.all_locations));
                    regionField.setText(getActivity().getString(R.string.all_regions));
                    updateTotalChecklists();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        projectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position indexes projectCodes directly, because both lists start
                // with the all-projects entry.
                filterSettings.projectSpinnerIndex = position;
                projectCodeString = projectCodes.get(position);
                filterSettings.projectValue = projectCodeString;
                if (projectSpinner.getTag().equals("hold")) {
                    projectSpinner.setTag("okay");
                } else {
                    updateTotalChecklists();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        resetAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner resets below fire selection callbacks that write into this new
                // settings object. The activity keeps its old object until Show is pressed.
                filterSettings = new MyChecklistsSortAndFilterSettings();
                yearSpinner.setSelection(0);
                monthSpinner.setSelection(0);
                daySpinner.setSelection(0);
                majorRegionSpinner.setSelection(0);
                projectSpinner.setSelection(0);
                yourLocField.setText(getActivity().getString(R.string.all_locations));
                regionField.setText(getActivity().getString(R.string.all_regions));
                horizontalSortButtonRecyclerView.getLayoutManager().scrollToPosition(0);
                sortButtonRecyclerAdapter.setSelectedPosition(0);
                sortOrderOne.setSelected(true);
                sortOrderTwo.setSelected(false);
                // Posted 500 ms later, so it runs after the spinner callbacks queued by the resets
                // above and counts with the values they set.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateTotalChecklists();
                    }
                }, 500);
            }
        });

        showChecklists.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a count of zero, nothing is handed to the activity and the dialog stays
                // open with a toast.
                if (subTotal > 0) {
                    ((MyChecklistsTabbedActivity) Objects.requireNonNull(requireActivity())).updateActionBarTitle(subTotal);
                    ((MyChecklistsTabbedActivity) Objects.requireNonNull(requireActivity())).settings = filterSettings;
                    ((MyChecklistsTabbedActivity) Objects.requireNonNull(requireActivity())).sortAndFilterFunction(filterSettings);
                    mainFilterViewDialog.dismiss();
                } else {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.no_api_data), Toast.LENGTH_LONG).show();
                }
            }
        });

        ImageView closeAdvFrag = dialogView.findViewById(R.id.dialog_fragment_closer_button);
        closeAdvFrag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainFilterViewDialog.dismiss();
            }
        });

        // Rebuilds the working values from the restored spinners, because the held callbacks may
        // not have run yet. If nothing is selected, String.valueOf gives "null", which is not in
        // the lists, and indexOf yields -1, the same as no filter.
        year = String.valueOf(-1);
        month = String.valueOf(-1);
        day = String.valueOf(-1);
        Object savedYear = yearSpinner.getSelectedItem();
        if (savedYear != null && !savedYear.toString().equals(getString(R.string.all_years))) {
            year = savedYear.toString();
        }
        String savedMonth = String.valueOf(monthSpinner.getSelectedItem());
        if (!savedMonth.equals(getString(R.string.all_months))) {
            month = String.valueOf(listOfMonths.indexOf(savedMonth));
            String savedDay = String.valueOf(daySpinner.getSelectedItem());
            if (!savedDay.equals(getString(R.string.all_days))) {
                day = String.valueOf(listOfDays.indexOf(savedDay));
            }
        }
        // The saved region code seeds the count request. It is used only if one of the region
        // choices is marked as chosen.
        regionKeyString = filterSettings.regionCode;
        // Requests the first count so the Show button carries a number as soon as the dialog
        // opens.
        updateTotalChecklists();
        mainFilterViewDialog.setContentView(dialogView);
        mainFilterViewDialog.show();
        return mainFilterViewDialog;
    }

    /**
     * perform action when recycler item is clicked; updates the sort order labels for the chosen sort
     */
    public void updateFragFromAdapter(int sortChoice) {
        if (sortChoice == 0) {
            sortOrderOne.setText(getString(R.string.newest_first));
            sortOrderTwo.setText(getString(R.string.oldest_first));
        } else {
            sortOrderOne.setText(getString(R.string.ascending));
            sortOrderTwo.setText(getString(R.string.descending));
        }
        filterSettings.sortChoice = sortChoice;

    }

    /**
     * update the text on the show-checklists button at the bottom of screen
     */
    public void updateTotalChecklists() {
        // Online, the count comes from the server. Offline, a cached total from shared preferences
        // is used, with 0 when none is stored, and the date, project and region filters are
        // ignored.
        if (Utilities.isNetworkConnectionAvailable(getContext())) {
            HashMap<String, String> checklistCountParams = new HashMap<>();
            if (!year.equals(String.valueOf(-1))) {
                checklistCountParams.put("year", String.valueOf(year));
            }
            if (!month.equals(String.valueOf(-1))) {
                checklistCountParams.put("m", String.valueOf(month));
            }
            if (!day.equals(String.valueOf(-1))) {
                checklistCountParams.put("d", String.valueOf(day));
            }
            if (!projectCodeString.equals("ALL_PROJECTS")) {
                checklistCountParams.put("projectId", projectCodeString);
            }
            String regionKey;
            // For example, with no region source chosen and year "2021", the request is
            // product/region/world/mychecklists/count?year=2021. Choosing a major region swaps
            // "world" for that region's key.
            regionKey = (filterSettings.majorRegionSpinnerIndex > 0 || filterSettings.yourLocationIndex > 0 || filterSettings.regionSelectionIndex > 0) ? regionKeyString : "world";
            GenericDownloadErrorInterface dataInterface = new GenericDownloadErrorInterface(getActivity(),
                    "product/region/" + regionKey + "/mychecklists/count", checklistCountParams);
            dataInterface.grabStringData(new GenericDownloadErrorInterface.VolleyCallback() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // The response's "value" field becomes the count. If it is missing or the
                        // JSON is malformed, the exception is caught and the previous count and
                        // label stay.
                        int value = jsonObject.getInt("value");
                        subTotal = value;
                        // The button is relabeled only while the activity is still running.
                        // subTotal is updated even when it is not.
                        if (DialogUtils.activityRunning(getContext())) {
                            updateShowChecklistsButton(value);
                        }
                    } catch (JSONException e) {
                        // leave the count unchanged
                    }
                }

                @Override
                public void onError(VolleyError result) {
                    // errors are ignored
                }
            }, true);
        } else {
            // Offline fallback: the cached total is shown whatever filters are set.
            int checklistCount = Utilities.getPrefs(getContext()).getInt("edu.nornedor.birds.checklists_total_cache", 0);
            subTotal = checklistCount;
            updateShowChecklistsButton(checklistCount);
        }
    }

    /**
     * set the new value for the show-checklists button
     * @param subTotal {int}
     */
    public void updateShowChecklistsButton(int subTotal) {
        // The count is formatted into the localized "show N checklists" text.
        showChecklists.setText(String.format(getString(R.string.show_num_of_checklists), subTotal));
    }

    /**
     * Adds a location to the recent locations, replacing an existing entry for the same region, and saves the list
     *
     * @param location the referenced location to save as Recent Location
     */
    private void safelyAddToRecentLocations(MyEbirdReferencedLocations location) {
        // Regions are compared by their region field. An existing entry with the same region is
        // removed before the new one is added, so a region appears at most once.
        ArrayList<String> recentsStrings = new ArrayList<>();
        for (MyEbirdReferencedLocations myEbirdReferencedLocations : recentLocations) {
            recentsStrings.add(myEbirdReferencedLocations.region);
        }
        if (recentsStrings.contains(location.region)) {
            int duplitedLocation = recentsStrings.indexOf(location.region);
            recentLocations.remove(duplitedLocation);
        }
        // The list is reversed and the new entry is then appended. For example, a loaded list [B,
        // A] becomes [A, B, C] after adding C, and is saved in that order. The next load reverses
        // it to [C, B, A], with the newest entry first.
        Collections.reverse(recentLocations);
        recentLocations.add(location);
        mAdapter = new MyChecklistsRecentLocationsAdapterRecycler(recentLocations, getActivity(), this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(mAdapter);
        recyclerView.invalidate();
        mAdapter.notifyDataSetChanged();
        saveRecentLocationsArray();
    }

    /**
     * Stores the list as JSON strings under keys Status_0, Status_1 and so on, plus a Status_size
     * count. commit writes synchronously and returns whether the write succeeded.
     */
    private boolean saveRecentLocationsArray() {
        objectMapper = new ObjectMapper();
        SharedPreferences prefs = getActivity().getSharedPreferences("RECENT_LOCATIONS_PREFS_ARCHIVE_VIA_CHECKLISTS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("Status_size", recentLocations.size());
        for (int i = 0; i < recentLocations.size(); i++) {
            // Keys above the new size left from an earlier, longer save are not removed. They are
            // never read, because loading stops at Status_size.
            editor.remove("Status_" + i);
            try {
                editor.putString("Status_" + i, objectMapper.writeValueAsString(recentLocations.get(i)));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }
        return editor.commit();
    }

    /**
     * Replaces the in-memory list with the stored entries. An entry that fails JSON mapping with
     * an IOException is skipped.
     */
    public void loadRecentLocationsArray() {
        objectMapper = new ObjectMapper();
        SharedPreferences prefs = getActivity().getSharedPreferences("RECENT_LOCATIONS_PREFS_ARCHIVE_VIA_CHECKLISTS", Context.MODE_PRIVATE);
        recentLocations.clear();
        int size = prefs.getInt("Status_size", 0);
        for (int i = 0; i < size; i++) {
            try {
                // Each stored entry is mapped back into a MyEbirdReferencedLocations object.
                recentLocations.add(objectMapper.readValue(prefs.getString("Status_" + i, null), MyEbirdReferencedLocations.class));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Entries are saved oldest first, so reversing them puts the most recently added region at
        // the top of the list.
        Collections.reverse(recentLocations);
    }
}
