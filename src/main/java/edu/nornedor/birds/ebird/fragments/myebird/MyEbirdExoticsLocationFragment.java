/*
 * Lets the user pick the region that the hosting MyEbirdExoticsActivity reports on. The user can
 * choose a level of the current location or search the region lookup service. onCreateView reads
 * the activity's geocode and target level, fills the name fields and shows only the rows that
 * level allows. Each row click hands a region level back to the activity and pops this fragment
 * off the back stack. Typed text drives a background query whose rows feed a cursor-backed
 * suggestion list, and picking a suggestion passes a new Geocode and level to the activity. A
 * two-tab pager below lists recent and nearby locations.
 */
package edu.nornedor.birds.ebird.fragments.myebird;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.tabs.TabLayout;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.myebird.MyEbirdExoticsActivity;
import edu.nornedor.birds.ebird.myebird.Geocode;
import edu.nornedor.birds.ebird.util.NetworkUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.models.AuthenticationManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment for user to change the current location for re-running the view
 * - contains a search bar
 * - options for choosing one of 4 location levels from current location:
 * -- sub nat'l2
 * -- sub nat'l1
 * -- country
 * -- world
 *
 */
public class MyEbirdExoticsLocationFragment extends Fragment {
    public static final String TAG = "MyEbirdExoticsLocationFragment";
    /**
     * Read from the activity when the view is created; it fills the three name fields and is
     * handed back as-is by the subnational-1 row.
     */
    private Geocode geocode;
    private AutoCompleteTextView actv;
    private SharedPreferences prefs;
    private LinearLayout currentLocationRow;
    private LinearLayout subNat2Row;
    private LinearLayout subNat1Row;
    private LinearLayout countryRow;
    private LinearLayout worldRow;
    private TextView countryNameField;
    private TextView subNat1NameField;
    private TextView subNat2NameField;
    private ImageView closeButton;
    private SimpleCursorAdapter adapter;
    private ImageView searchIcon;
    private View view;

    /**
     * Relative service path that NetworkUtils.urlForRequest combines with the query parameters to
     * form the full request URL.
     */
    private String eBirdTypeAheadUrl = "ref/region/find";
    /**
     * Last token delivered to the auth listener; it persists across queries, and while it is null
     * every query returns an empty cursor.
     */
    private String auth;
    /**
     * Replaced in onCreateView by the activity's level, which decides which location rows are
     * visible.
     */
    private int targetLevel = 3; //this is set for the original default
    private ViewPager pager;
    private TabLayout tabLayout;

    /**
     * Supplies the pager's two tabs: page 0 is recent locations and page 1 is nearby locations;
     * because getCount returns 2, the default branches are never reached.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The base adapter calls this whenever it needs a page instance, so each call builds a new
         * fragment.
         */
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new MyEbirdRecentLocsFragment();
                case 1:
                    return new MyEbirdNearbyLocsFragment();
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.recent_locations);
                case 1:
                    return getString(R.string.nearby_locations);
                default:
                    return " ";
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching; the fragment framework attaches the returned view itself.
        view = inflater.inflate(R.layout.myebird_locations_fragment, container, false);

        // record the "before" settings
        geocode = ((MyEbirdExoticsActivity) getActivity()).getGeocode();
        // The geocode and level both come from the host, so this fragment works only inside
        // MyEbirdExoticsActivity; every handler below casts getActivity() to it.
        targetLevel = ((MyEbirdExoticsActivity) getActivity()).getTargetLevel();

        closeButton = (ImageView) view.findViewById(R.id.myEbirdLocChangeCloseButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //return back to the activity that requested this
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        actv = (AutoCompleteTextView) view.findViewById(R.id.MyEbirdSpeciesFilter);

        currentLocationRow = (LinearLayout) view.findViewById(R.id.my_ebird_current_location);
        subNat2Row = (LinearLayout) view.findViewById(R.id.my_ebird_subNat2_location);
        subNat1Row = (LinearLayout) view.findViewById(R.id.my_ebird_subNat1_location);
        countryRow = (LinearLayout) view.findViewById(R.id.my_ebird_country_location);
        worldRow = (LinearLayout) view.findViewById(R.id.my_ebird_world);

        searchIcon = (ImageView) view.findViewById(R.id.my_ebird_current_location_search_icon);

        subNat2NameField = (TextView) view.findViewById(R.id.subNat2NameField);
        subNat1NameField = (TextView) view.findViewById(R.id.subNat1NameField);
        countryNameField = (TextView) view.findViewById(R.id.countryNameField);

        // A null geocode throws on the first call and is caught, so the three fields keep whatever
        // text the layout gives them; null names become empty strings.
        try {
            if (geocode.getSubnational2Name() == null) subNat2NameField.setText("");
            else subNat2NameField.setText(geocode.getSubnational2Name());
            if (geocode.getSubnational1Name() == null) subNat1NameField.setText("");
            else subNat1NameField.setText(geocode.getSubnational1Name());
            if (geocode.getCountryName() == null) countryNameField.setText("");
            else countryNameField.setText(geocode.getCountryName());
        } catch (NullPointerException e) { //do nothing
        }

        //show only the location rows available for the target level
        if (targetLevel == 4) {
            // Level 4 shows all three rows, 3 hides subnational-2, 2 leaves only country, and any
            // other value, such as 1 or 0, shows none; the current-location and world rows are
            // left as laid out.
            subNat2Row.setVisibility(View.VISIBLE);
            subNat1Row.setVisibility(View.VISIBLE);
            countryRow.setVisibility(View.VISIBLE);
        } else if (targetLevel == 3) {
            subNat2Row.setVisibility(View.GONE);
            subNat1Row.setVisibility(View.VISIBLE);
            countryRow.setVisibility(View.VISIBLE);
        } else if (targetLevel == 2) {
            subNat2Row.setVisibility(View.GONE);
            subNat1Row.setVisibility(View.GONE);
            countryRow.setVisibility(View.VISIBLE);
        } else {
            subNat2Row.setVisibility(View.GONE);
            subNat1Row.setVisibility(View.GONE);
            countryRow.setVisibility(View.GONE);
        }

        //*********** ON-CLICK HANDLERS FOR THE LOCATION ROWS ***********
        //if current location is selected, then just return the default "main ebird filter" view
        currentLocationRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //restart the activity with the current defaults
                Intent MainEbirdIntent = new Intent(getActivity(), MyEbirdExoticsActivity.class);
                // Starting a new instance and then finishing this one leaves only the fresh
                // activity, so Back does not return to the old one.
                startActivity(MainEbirdIntent);
                getActivity().finish();
                return;
            }
        });
        // Each row reports a region one below the lowest level at which it is shown: subnational-2
        // sends 3, subnational-1 sends 2, country sends 1 and world sends 0.
        subNat2Row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d();

                ((MyEbirdExoticsActivity) getActivity()).setFragmentRegion(3);

                //pop this fragment
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        // Only this row also passes a geocode back, the one read from the activity in
        // onCreateView, before setting the region.
        subNat1Row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((MyEbirdExoticsActivity) getActivity()).setFragmentGeocode(geocode);
                ((MyEbirdExoticsActivity) getActivity()).setFragmentRegion(2);
                //pop this fragment
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        countryRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MyEbirdExoticsActivity) getActivity()).setFragmentRegion(1);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        worldRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MyEbirdExoticsActivity) getActivity()).setFragmentRegion(0);
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        //************* LOCATION FILTER ****************
        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);

        //set search icon opacity
        searchIcon.setAlpha(128);

        // set up the auto-complete text view
        // will respond after two characters are entered
        actv.setThreshold(2);

        // establish the adapter that will be used to populate the drop down
        String[] from = new String[]{"name", "code", "countryCode", "countryName",
                "subnational1Code", "subnational1Name", "subnational2Code", "subnational2Name"};
        // The adapter pairs from and to entries by position, and the simple_list_item_1 layout has
        // only text1, so each suggestion row displays the name column.
        int[] to = new int[]{android.R.id.text1, android.R.id.text2};

        // Starts with no cursor, because the filter supplies a new one per query; flag 0 registers
        // no content observer.
        adapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.simple_list_item_1, null, from, to,
                0);
        // Index 1 is name in the query's column order, so picking a suggestion puts its name, not
        // its code, into the text box.
        adapter.setStringConversionColumn(1); //set the content of the actual value

        // set up the query that will return the data to populate the list.
        // This queries the eBird region lookup service
        FilterQueryProvider provider = new FilterQueryProvider() {
            // CursorAdapter filtering calls this on a worker thread, which keeps the blocking HTTP
            // call below off the UI thread; a null constraint returns a null cursor and so an
            // empty list.
            public Cursor runQuery(CharSequence constraint) {
                Cursor c = null;
                if (constraint == null) return c;

                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("q", constraint.toString());
                // The query asks for at most 35 suggestions; each result is expected to carry a
                // location object, which is read below.
                parameters.put("limit", "35");
                parameters.put("includeAncestry", "true");

                // CursorAdapter requires the _id column; this order fixes the indexes 1 to 8 that
                // onItemClick reads back.
                String[] columns = new String[]{"_id", "name", "code", "countryCode", "countryName",
                        "subnational1Code", "subnational1Name", "subnational2Code", "subnational2Name"};
                MatrixCursor matrixCursor = new MatrixCursor(columns);

                // The listener only stores the token in auth; the check below sees whatever auth
                // holds once this call returns, whether the token was just delivered or came from
                // an earlier query.
                AuthenticationManager.getInstance(getActivity()).getCurrentUserAuthToken("edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic", getActivity(), new AuthenticationManager.OnAuthTokenObtainedListener() {
                    @Override
                    public void onAuthTokenObtained(String token) {
                        auth = token;
                    }

                    @Override
                    public void onAuthTokenObtainFailed() {
                        Log.e("No Authentication Token available");
                        DialogUtils.alert(getActivity(), getActivity().getString(R.string.auth_error), getActivity().getString(R.string.auth_error_message));
                    }
                });

                //without credentials, return an empty result
                if (auth != null) {
                    try {
                        String urlString = NetworkUtils.urlForRequest(eBirdTypeAheadUrl, parameters);
                        URL url = new URL(urlString);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        // Every request carries both the API key header and Basic credentials
                        // built from the stored token.
                        connection.setRequestProperty("X-eBirdApiToken", EBirdCoreConstants.getApiKey());
                        connection.setRequestProperty("Authorization", "Basic " + auth);
                        try {
                            ObjectMapper mapper = new ObjectMapper();
                            BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                            // the response is a single-line JSON array
                            String response = new BufferedReader(new InputStreamReader(in)).readLine();
                            // A parse failure jumps to the outer catch, which still returns the
                            // rows added before it.
                            JSONArray results = new JSONArray(response);
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject result = results.getJSONObject(i);
                                String code = result.getString("code");
                                String name = result.getString("name");
                                // Jackson maps the nested location JSON onto Geocode to supply the
                                // country and subnational codes and names.
                                Geocode location = mapper.readValue(result.getJSONObject("location").toString(), Geocode.class);
                                // Row _id is the result index, so result i gets id i; values are
                                // added in the column order declared above.
                                matrixCursor.newRow().add(Integer.valueOf(i)).add(name).add(code)
                                        .add(location.getCountryCode()).add(location.getCountryName())
                                        .add(location.getSubnational1Code()).add(location.getSubnational1Name())
                                        .add(location.getSubnational2Code()).add(location.getSubnational2Name());
                            }
                        } finally {
                            // Runs whether parsing finishes or throws, so the connection is
                            // released either way.
                            connection.disconnect();
                        }
                    } catch (Exception e) {
                        // Any failure, such as a malformed URL or a network error, is only logged,
                        // and the cursor is still returned, possibly empty.
                        e.printStackTrace();
                    }
                }
                return matrixCursor;
            }
        };
        adapter.setFilterQueryProvider(provider);

        actv.setAdapter(adapter);

        // set up the action that will happen when a suggested item is selected
        actv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Reads the clicked row by column index: 1 is name, 2 is code, 3 and 4 are the country
            // code and name, 5 and 6 are subnational-1, and 7 and 8 are subnational-2. The geocode
            // and its finest-resolution level go to the activity before processDependentResults is
            // called, and the fragment is popped only after that.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // transfer the region name and code
                Geocode geocode = new Geocode();
                geocode.setLocationName(((MatrixCursor) adapter.getItem(position)).getString(1));
                geocode.setLocationCode(((MatrixCursor) adapter.getItem(position)).getString(2));
                geocode.setCountryCode(((MatrixCursor) adapter.getItem(position)).getString(3));
                geocode.setCountryName(((MatrixCursor) adapter.getItem(position)).getString(4));
                geocode.setSubnational1Code(((MatrixCursor) adapter.getItem(position)).getString(5));
                geocode.setSubnational1Name(((MatrixCursor) adapter.getItem(position)).getString(6));
                geocode.setSubnational2Code(((MatrixCursor) adapter.getItem(position)).getString(7));
                geocode.setSubnational2Name(((MatrixCursor) adapter.getItem(position)).getString(8));

                ((MyEbirdExoticsActivity) getActivity()).setFragmentGeocode(geocode);
                ((MyEbirdExoticsActivity) getActivity()).setFragmentTargetLevel(geocode.getFinestResolutionPosition());

                ((MyEbirdExoticsActivity) getActivity()).processDependentResults();

                //pop this fragment
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Every click logs a usage event, then makes the field focusable, focused and showing its
        // cursor.
        actv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.logEvent("My_eBird_Location_Search_Used", new Bundle());
                if (view.getId() == actv.getId()) {
                    actv.setFocusable(true);
                    actv.requestFocus();
                    actv.setCursorVisible(true);
                    return;
                }
            }
        });

        //if the search string is not "", set an "x" that will clear the search string
        final Drawable clearIcon = getResources().getDrawable( R.drawable.ic_clear_black_18dp);
        // setCompoundDrawables uses the drawable's bounds as given, so they are set to the
        // intrinsic size first; empty bounds would draw nothing.
        clearIcon.setBounds(0,0, clearIcon.getIntrinsicWidth(),clearIcon.getIntrinsicHeight());
        // Puts the clear icon in the right-hand slot only when the field already holds text.
        actv.setCompoundDrawables(null,null, actv.getText().toString().equals("") ? null : clearIcon, null);
        actv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Slot 2 is the right-hand drawable; with no clear icon showing, the touch is not
                // inspected.
                if (actv.getCompoundDrawables()[2] == null) return false;

                if (event.getAction() != MotionEvent.ACTION_UP) return false;

                // The hit area is a strip one icon wide just inside the right padding. For
                // example, with width 600, right padding 20 and icon width 36, an ACTION_UP at any
                // x above 544 clears the text.
                if (event.getX() > actv.getWidth() - actv.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                    actv.setText("");
                    actv.setCompoundDrawables(null,null,null, null);
                }
                // Returning false lets the view's own touch handling still run after this check.
                return false;
            }
        });

        actv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Keeps the clear icon in step with the text on every edit, including the clear
                // done by the touch listener.
                actv.setCompoundDrawables(null,null, actv.getText().toString().equals("") ? null : clearIcon, null);
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        //set up pagerAdapter
        pager = view.findViewById(R.id.change_location_pager);
        tabLayout = view.findViewById(R.id.change_location_tabs);
        // The pager's fragments are managed by this fragment's child fragment manager.
        FragmentManager fragmentManager = getChildFragmentManager();
        // Using the child manager means the page fragments are removed along with this fragment.
        PagerAdapter adapterViewPager = new PagerAdapter(fragmentManager);
        pager.setAdapter(adapterViewPager);
        // Tab labels come from getPageTitle through setupWithViewPager.
        tabLayout.setupWithViewPager(pager);
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        return view;
    }

}
