/*
 * Builds a full-screen dialog where the user picks the region for the hosting exotics screen, and
 * passes each choice back to MyEbirdExoticsActivity through its setters before dismissing itself.
 * onCreateDialog reads the current geocode and its finest level from that activity. It shows one
 * row per available level plus rows for world and current location, and sets up a type-ahead
 * search whose filter queries the region-find endpoint and fills a MatrixCursor with the results.
 * A toggle group switches between two child fragments for recent and nearby locations, and refuses
 * the nearby side when no network was found at creation. The host must be MyEbirdExoticsActivity,
 * because every handler casts getActivity() to it.
 */
package edu.nornedor.birds.ebird.fragments.myebird;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.myebird.MyEbirdExoticsActivity;
import edu.nornedor.birds.ebird.myebird.Geocode;
import edu.nornedor.birds.ebird.util.DesignUtils;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.NetworkUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.models.AuthenticationManager;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All setup happens in onCreateDialog; the fields hold views and state that the anonymous
 * listeners created there read later.
 */
public class MyEbirdLocationDialogFragment extends DialogFragment {
    public static String TAG = "MyEbirdLocationDialogFragment";
    private View view;
    private Geocode geocode;
    private Dialog alertDialog;
    private AutoCompleteTextView actv;
    private SimpleCursorAdapter adapter;
    private SharedPreferences prefs;
    /**
     * Relative path handed to NetworkUtils.urlForRequest together with the query parameters built
     * in the filter.
     */
    private String eBirdTypeAheadUrl ="ref/region/find";
    /**
     * Filled by the token callback inside runQuery; a search request is only sent while this is
     * non-null.
     */
    private String auth;
    /**
     * Captured once when the dialog is created and not refreshed, so the nearby tab keeps the
     * answer from opening time.
     */
    private boolean networkAvailable;
    private LinearLayout countryRow, subNat1Row, subNat2Row, worldRow, currentLocationRow;
    private ImageView searchIcon, closeButton;
    private TextView countryNameField, subNat1NameField, subNat2NameField;
    private FrameLayout f1;
    private FrameLayout f2;
    private MyEbirdRecentLocsFragment frag1;
    private MyEbirdNearbyLocsFragment frag2;
    private MaterialButton button1;
    private MaterialButton button2;
    private MaterialButtonToggleGroup materialButtonToggleGroup;
    /**
     * Replaced in onCreateDialog by the activity's value; 4 means subnational 2 is the finest
     * known level, 3 subnational 1, 2 country, anything else none.
     */
    private int targetLevel = 3;
    private String icon_legend_layout;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Fetch Arguments
        icon_legend_layout = getArguments().getString("icon_legend_layout");
        // Build the layout
        alertDialog = new Dialog(requireContext(), R.style.FullScreenDialogStyle) {
            // Dismisses through the stored field, so Back closes the dialog the same way the close
            // button and the row taps do.
            @Override
            public void onBackPressed() {
                // Allows easier access to Back button on phone for users
                alertDialog.dismiss();
            }
        };
        // create() runs before the content view is set; the layout is inflated and attached near
        // the end of onCreateDialog.
        alertDialog.create();

        // Check for network availability
        if (Utilities.isNetworkConnectionAvailable(getActivity())) {
            networkAvailable = true;
        } else {
            networkAvailable = false;
        }

        // Get current geocode and the finest level of the geocode available
        geocode = ((MyEbirdExoticsActivity) getActivity()).getGeocode();
        // The activity decides how fine the current location goes, and the row visibility below
        // follows that level.
        targetLevel = ((MyEbirdExoticsActivity) getActivity()).getTargetLevel();

        // Inflated with a null parent because the view becomes the Dialog's content through
        // setContentView, not part of a fragment container.
        view = getLayoutInflater().inflate(R.layout.myebird_locations_fragment, null);
        LinearLayout root = view.findViewById(R.id.rootLayout);
        // Adjust the padding of the root to compensate for the
        // different behavior on the top of the app in Edge to Edge formats
        EdgeToEdgeUtil.insetEdges(root, true, false);

        // Set up AutoCompleteTextView for search
        actv = view.findViewById(R.id.MyEbirdSpeciesFilter);

        // Set up rows and icons
        currentLocationRow = view.findViewById(R.id.my_ebird_current_location);
        subNat2Row = view.findViewById(R.id.my_ebird_subNat2_location);
        subNat1Row = view.findViewById(R.id.my_ebird_subNat1_location);
        countryRow = view.findViewById(R.id.my_ebird_country_location);
        worldRow = view.findViewById(R.id.my_ebird_world);
        searchIcon = view.findViewById(R.id.my_ebird_current_location_search_icon);

        subNat2NameField = view.findViewById(R.id.subNat2NameField);
        subNat1NameField = view.findViewById(R.id.subNat1NameField);
        countryNameField = view.findViewById(R.id.countryNameField);

        // If geocode itself is null, the first getter throws, the catch swallows it, and all three
        // name fields keep the text from the layout. A null name on a non-null geocode becomes an
        // empty string instead.
        try {
            String subNat2 = geocode.getSubnational2Name();
            if (subNat2 == null) {
                subNat2NameField.setText("");
            } else {
                subNat2NameField.setText(geocode.getSubnational2Name());
            }

            String subNat1 = geocode.getSubnational1Name();
            if (subNat1 == null) {
                subNat1NameField.setText("");
            } else {
                subNat1NameField.setText(geocode.getSubnational1Name());
            }

            String country = geocode.getCountryName();
            if (country == null) {
                countryNameField.setText("");
            } else {
                countryNameField.setText(geocode.getCountryName());
            }
        } catch (NullPointerException e) {
            // catch exception when code isn't returned and we don't display this
            // information
        }

        // Each level shows its own row and every coarser row; for example level 3 hides
        // subnational 2 but shows subnational 1 and country. Levels below 2 leave only world and
        // current location.
        if(targetLevel == 4) {
            subNat2Row.setVisibility(View.VISIBLE);
            subNat1Row.setVisibility(View.VISIBLE);
            countryRow.setVisibility(View.VISIBLE);
        } else if(targetLevel == 3) {
            subNat2Row.setVisibility(View.GONE);
            subNat1Row.setVisibility(View.VISIBLE);
            countryRow.setVisibility(View.VISIBLE);
        } else if(targetLevel == 2) {
            subNat2Row.setVisibility(View.GONE);
            subNat1Row.setVisibility(View.GONE);
            countryRow.setVisibility(View.VISIBLE);
        } else {
            subNat2Row.setVisibility(View.GONE);
            subNat1Row.setVisibility(View.GONE);
            countryRow.setVisibility(View.GONE);
        }

        // Gives control back to the activity's current location and closes without setting a
        // geocode here.
        currentLocationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // we reset to current location and close the dialog
                ((MyEbirdExoticsActivity) getActivity()).resetToCurrentLocation();
                alertDialog.dismiss();
            }
        });

        // Rows map to region indices 3, 2, 1 and 0 for subnational 2, subnational 1, country and
        // world.
        subNat2Row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d();
                // we switch to the subnational 2 region and close the dialog
                ((MyEbirdExoticsActivity) getActivity()).setFragmentRegion(3);
                alertDialog.dismiss();
            }
        });

        // Only this row also pushes the dialog's geocode to the activity before changing the
        // region; the other rows change only the region index.
        subNat1Row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // we switch to the subnational 1 region and close the dialog
                        ((MyEbirdExoticsActivity) getActivity()).setFragmentGeocode(geocode);
                        ((MyEbirdExoticsActivity) getActivity()).setFragmentRegion(2);
                        alertDialog.dismiss();
                    }
                });

        countryRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // we switch to the country region and close the dialog
                        ((MyEbirdExoticsActivity) getActivity()).setFragmentRegion(1);
                        alertDialog.dismiss();
                    }
                });

        worldRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // we switch to the world region and close the dialog
                        ((MyEbirdExoticsActivity) getActivity()).setFragmentRegion(0);
                        alertDialog.dismiss();
                    }
                });

        // set up preferences and icon alpha
        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Half alpha makes the search icon look muted next to the row text.
        searchIcon.setAlpha(.50f);

        // With a threshold of 2, no query runs until at least two characters are typed.
        actv.setThreshold(2);//will start working from second character

        // These column names must match the MatrixCursor columns built in runQuery, which add
        // "_id" in front.
        String[] fromColumns = {"name", "code", "countryCode", "countryName", "subnational1Code", "subnational1Name", "subnational2Code", "subnational2Name"};
        int[] toTextViews = {android.R.id.text1, android.R.id.text2};
        adapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_list_item_1,
                null,
                fromColumns,
                toTextViews,
                0);

        //set which column should be converted to strings when the items are selected from the AutoCompleteTextView
        adapter.setStringConversionColumn(1);  // 1 corresponds to the name column, 0 is the row id


        FilterQueryProvider provider = new FilterQueryProvider() {
            public Cursor runQuery(CharSequence str) {
                // this is the query that will be executed while the user is typing into the AutoCompleteTextView
                // another thread will be created for this, so this will not block the User Interface

                if(str == null) {
                    // A null constraint gives the adapter a null cursor rather than an empty one.
                    return null;
                }

                // For input "Ca" the request carries q=Ca, limit=35 and includeAncestry=true, so
                // at most 35 regions come back, each with its parent regions.
                HashMap<String,String> params = new HashMap<String, String>();
                params.put("q", str.toString());
                params.put("limit", "35");
                params.put("includeAncestry", "true");


                // The leading "_id" column is required by CursorAdapter; it gets the loop index,
                // so ids run 0, 1, 2 in response order.
                MatrixCursor c = new MatrixCursor( new String[] {"_id", "name", "code", "countryCode", "countryName", "subnational1Code", "subnational1Name", "subnational2Code", "subnational2Name"} );
                    // Retrieve user token
                    AuthenticationManager.getInstance(getActivity()).getCurrentUserAuthToken("edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic", getActivity(), new AuthenticationManager.OnAuthTokenObtainedListener() {
                        @Override
                        public void onAuthTokenObtained(String token) {
                            // on success, keep the token for the request
                            auth = token;
                        }

                        @Override
                        public void onAuthTokenObtainFailed() {
                            // display error dialog
                            Log.e("No Authentication Token available");
                            // On failure an alert is shown and auth stays as it was, so no request
                            // goes out unless an earlier token is still stored.
                            MaterialDialogUtils.materialAlert(getActivity(), getActivity().getString(R.string.auth_error), getActivity().getString(R.string.auth_error_message));
                        }
                    });

                    // Without a token the empty cursor is returned and the dropdown shows no
                    // suggestions.
                    if (auth != null) {
                        try {
                            URL url = new URL(NetworkUtils.urlForRequest(eBirdTypeAheadUrl, params));

                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                            conn.setRequestMethod("GET");
                            // Each request carries both the app-wide API key header and the user's
                            // Basic credentials.
                            conn.setRequestProperty("X-eBirdApiToken", EBirdCoreConstants.getApiKey());
                            conn.setRequestProperty("Authorization", "Basic " + auth);
                            try {
                                ObjectMapper mapper = new ObjectMapper();
                                InputStream in = new BufferedInputStream(conn.getInputStream());
                                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                                // Only the first line of the body is read, so the whole JSON array
                                // is expected on a single line.
                                String line = reader.readLine();
                                JSONArray ar = new JSONArray(line);
                                for (int i = 0; i < ar.length(); i++) {
                                    JSONObject jsObj = ar.getJSONObject(i);
                                    String code = jsObj.getString("code");
                                    String name = jsObj.getString("name");
                                    // Jackson maps the nested location object onto Geocode, which
                                    // supplies the country and subnational fields for the row.
                                    Geocode geo = mapper.readValue(jsObj.getJSONObject("location").toString(), Geocode.class);
                                    String countryCode = geo.getCountryCode();
                                    String countryName = geo.getCountryName();
                                    String subnational1Code = geo.getSubnational1Code();
                                    String subnational1Name = geo.getSubnational1Name();
                                    String subnational2Code = geo.getSubnational2Code();
                                    String subnational2Name = geo.getSubnational2Name();

                                    // Values are added in the same order as the cursor's columns:
                                    // id, name, code, country code and name, then subnational 1
                                    // and 2 code and name.
                                    c.newRow()
                                            .add(i)
                                            .add(name)
                                            .add(code)
                                            .add(countryCode)
                                            .add(countryName)
                                            .add(subnational1Code)
                                            .add(subnational1Name)
                                            .add(subnational2Code)
                                            .add(subnational2Name);
                                }

                            } finally {
                                // The connection is closed whether parsing succeeds or throws,
                                // before the outer catch sees the error.
                                conn.disconnect();
                            }

                        } catch (Exception e) {
                            // Any failure is only printed; rows added before the failure stay in
                            // the cursor, so a partial list can still be shown.
                            e.printStackTrace();
                        }

                    }


                return c; // C is what is shown to the user in terms of filtered values
            }
        };

        adapter.setFilterQueryProvider(provider); //set the FilterQueryProvider, to run queries for choices that match the specified text.

        actv.setAdapter(adapter); //finally set up the AutoCompleteTextView with the SimpleCursorAdapter


        // handler for item selected
        actv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pID)
            {
                Utils.logEvent("My_eBird_Location_Search_Used", new Bundle());
                Geocode selectedGeocode = new Geocode();
                // Column indexes follow the cursor layout: 1 name, 2 code, 3 and 4 country, 5 and
                // 6 subnational 1, 7 and 8 subnational 2. For example, getString(2) becomes the
                // location code.
                selectedGeocode.setLocationName(((MatrixCursor) adapter.getItem(pPosition)).getString(1));
                selectedGeocode.setLocationCode(((MatrixCursor) adapter.getItem(pPosition)).getString(2));
                selectedGeocode.setCountryCode(((MatrixCursor) adapter.getItem(pPosition)).getString(3));
                selectedGeocode.setCountryName(((MatrixCursor) adapter.getItem(pPosition)).getString(4));
                selectedGeocode.setSubnational1Code(((MatrixCursor) adapter.getItem(pPosition)).getString(5));
                selectedGeocode.setSubnational1Name(((MatrixCursor) adapter.getItem(pPosition)).getString(6));
                selectedGeocode.setSubnational2Code(((MatrixCursor) adapter.getItem(pPosition)).getString(7));
                selectedGeocode.setSubnational2Name(((MatrixCursor) adapter.getItem(pPosition)).getString(8));
                // now we pass the selected location to the activity and refresh its results
                ((MyEbirdExoticsActivity) getActivity()).setFragmentGeocode(selectedGeocode);
                ((MyEbirdExoticsActivity) getActivity()).setFragmentTargetLevel(selectedGeocode.getFinestResolutionPosition());
                ((MyEbirdExoticsActivity) getActivity()).processDependentResults();
                alertDialog.dismiss();
            }
        });



        actv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    /*This funtion is used for setting the AutoCompleteTextView on click*/
                int id = v.getId();
                // Checks that the click came from the search field itself before making it
                // focusable and showing the cursor.
                if (id == actv.getId()) {
                    //Input field.
                    actv.setFocusable(true);
                    actv.requestFocus();
                    actv.setCursorVisible(true);
                }
            }
        });

        // set up compound drawables, with the AutoCompleteTextView to hold the values
        // the clear icon appears only if the text view already has text

        final Drawable x = getResources().getDrawable(R.drawable.lichen_ic_close);
        // Bounds must be set explicitly because setCompoundDrawables, unlike the intrinsic-bounds
        // variant, draws nothing without them.
        x.setBounds(0,0,x.getIntrinsicWidth(),x.getIntrinsicHeight());
        // The clear icon starts hidden when the field is empty and appears once it holds text.
        actv.setCompoundDrawables(null, null, actv.getText().toString().equals("") ? null : x, null);

        // handler for when there is a touch on the view - clears the search text
        // when the clear icon is tapped

        actv.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                actv.setFocusable(true);
                actv.requestFocus();
                actv.setCursorVisible(true);

                // deactivate if not visible
                if (actv.getCompoundDrawables()[2] == null) {
                    return false;
                }
                // Only the finger lift counts as a tap on the icon, so down and move events are
                // ignored.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                // A tap hits the icon when it lands in the icon's width just inside the right
                // padding. For example, with width 600, right padding 16 and icon width 48, any x
                // above 536 clears the text.
                if (event.getX() > actv.getWidth() - actv.getPaddingRight() - x.getIntrinsicWidth()) {
                    actv.setText("");
                    actv.setCompoundDrawables(null, null, null, null);
                }
                // Always returns false, so the field still handles the touch normally, including
                // cursor placement.
                return false;
            }
        });



        //  handler for when the input changes.  We are removing the clear icon
        // when there is no value
        actv.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-runs on every edit, so the icon shows or hides as the text becomes non-empty
                // or empty.
                actv.setCompoundDrawables(
                        null,
                        null,
                        actv.getText().toString().equals("") ? null : x,
                        null);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }


            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        // Set up segmented button
        f1 = view.findViewById(R.id.fragment1); // frame layout 1
        f2 = view.findViewById(R.id.fragment2); // frame layout 2

        materialButtonToggleGroup = view.findViewById(R.id.toggleButton); // toggle group
        button1 = view.findViewById(R.id.myebird_location_button1); // first button
        button2 = view.findViewById(R.id.myebird_location_button2); // second button

        FragmentManager manager = getChildFragmentManager();
        frag1 = new MyEbirdRecentLocsFragment();
        frag2 = new MyEbirdNearbyLocsFragment();
        // Both child fragments are attached up front in separate containers. Switching tabs only
        // changes container visibility, so neither fragment is rebuilt.
        manager.beginTransaction().replace(R.id.fragment1, frag1, "fragmentone").commit();
        manager.beginTransaction().replace(R.id.fragment2, frag2, "fragmenttwo").commit();

        // Handler that listens for changes to the two buttons in the segmented group
        materialButtonToggleGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // The unchecked event for the button being left is ignored; only the newly checked
                // button drives the change.
                if (isChecked) {
                    if(checkedId == R.id.myebird_location_button1) {
                        f1.setVisibility(View.VISIBLE);
                        f2.setVisibility(View.GONE);
                        // Set button styles
                        button1 = DesignUtils.returnStyledButton(getActivity(), button1, true);
                        button2 = DesignUtils.returnStyledButton(getActivity(), button2, false);

                    } else {
                        // Nearby locations need the network state captured at creation; without it
                        // an alert appears and the toggle is forced back to recent locations.
                        if(networkAvailable) {
                            f1.setVisibility(View.GONE);
                            f2.setVisibility(View.VISIBLE);
                            // Set button styles
                            button1 = DesignUtils.returnStyledButton(getActivity(), button1, false);
                            button2 = DesignUtils.returnStyledButton(getActivity(), button2, true);
                        } else {
                            MaterialDialogUtils.materialAlert(getActivity(), getString(R.string.poor_network_recent_locs_only), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                                dialog.dismiss();
                                            }
                                        });
                            // Checking button1 again fires this listener a second time with
                            // button1's id, which reapplies the recent-locations state.
                            button1.setChecked(true);
                            f1.setVisibility(View.VISIBLE);
                            f2.setVisibility(View.GONE);
                            // Set button styles
                            button1 = DesignUtils.returnStyledButton(getActivity(), button1, true);
                            button2 = DesignUtils.returnStyledButton(getActivity(), button2, false);
                        }
                    }
                }
            }
        });

        // Set the fragment view through the materialButtonToggleGroup click
        button1.setChecked(true);
        f1.setVisibility(View.VISIBLE);
        f2.setVisibility(View.GONE);
        // Set button styles
        button1 = DesignUtils.returnStyledButton(getActivity(), button1, true);
        button2 = DesignUtils.returnStyledButton(getActivity(), button2, false);


        // The close button only dismisses the dialog and leaves the activity's region and geocode
        // unchanged.
        closeButton = (ImageView) view.findViewById(R.id.myEbirdLocChangeCloseButton);

        // set up handler for close button press - we simply close the window
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                alertDialog.dismiss();
            }

        });


        // insert view and show it
        alertDialog.setContentView(view);
        // The dialog is shown here with its content already set and is also returned to the
        // DialogFragment that hosts it.
        alertDialog.show();
        return alertDialog;
    }
}
