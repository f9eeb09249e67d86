/*
 * Lets the user pick a new location for a home screen in one of three ways: typing a region name
 * into an autocomplete box backed by a remote region-find request, tapping the current-location or
 * world rows, or using the recent and nearby tabs in a view pager. Each direct choice closes any
 * home screen held in MyEbirdHomeActivity's static field, starts the matching home activity, and
 * finishes this screen. The location from the launching intent is forwarded to
 * MyEbirdAltHomeActivity. On create, the stored recent-locations list is also reloaded, trimmed to
 * the configured limit and written back, and a banner appears while the tracking service runs.
 */
package edu.nornedor.birds.ebird.activities.myebird;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.tabs.TabLayout;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebird.EBirdConstants;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.BaseActivity;
import edu.nornedor.birds.ebird.fragments.myebird.MyEbirdNearbyLocsFragment;
import edu.nornedor.birds.ebird.fragments.myebird.MyEbirdRecentLocsFragment;
import edu.nornedor.birds.ebird.myebird.Geocode;
import edu.nornedor.birds.ebird.myebird.MyEbirdReferencedLocations;
import edu.nornedor.birds.ebird.services.TrackService;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.loaders.LocationLoader;
import edu.nornedor.birds.ebirdcore.models.AuthenticationManager;
import edu.nornedor.birds.ebirdcore.network.EBirdJsonRequest;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyEbirdChangeLocationActivity extends BaseActivity {

   private AutoCompleteTextView actv;
   private SimpleCursorAdapter adapter;

   /**
    * Intent extra key under which the parcelable Location arrives and is passed on to the next
    * screen.
    */
   private static final String LOCATIONS_LOADER_BUNDLE_LOCATION = "edu.nornedor.birds.ebird.bundle.location";

   /**
    * Set to this in onCreate so the anonymous listeners and the filter provider can reach the
    * activity; it is null until onCreate runs.
    */
   private Activity activity;
   private ViewPager pager;
   private TabLayout tabLayout;
   private LinearLayout currentLocationRow;

   private LinearLayout worldRow;

   /**
    * Read from the intent in both onCreate and onResume; null when the caller supplied no location
    * extra.
    */
   private Location aLoc;
   private ImageView searchIcon;
   private LocationLoader locationLoader;
   private SharedPreferences prefs;
   /**
    * Written by the token callback inside the filter query; the request in runQuery is sent only
    * if this is non-null when checked just after the token is requested.
    */
   private String auth;
   /**
    * Split on '/' by urlForRequest into the path segments ref, region and find.
    */
   private String eBirdTypeAheadUrl = "ref/region/find";
   /**
    * Recent locations loaded from and saved to shared preferences; when trimming, entries at the
    * front of the list are removed first.
    */
   private ArrayList<MyEbirdReferencedLocations> recentLocations = new ArrayList<MyEbirdReferencedLocations>();
   private ObjectMapper objectMapper;


   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      activity = this;

      setContentView(R.layout.myebird_change_location);

      Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);
      ActionBar actionBar = getSupportActionBar();
      actionBar.setDisplayHomeAsUpEnabled(true);

      Intent intent = getIntent();
      aLoc = intent.getParcelableExtra(LOCATIONS_LOADER_BUNDLE_LOCATION);
      // Mode 0 is MODE_PRIVATE; these activity preferences are separate from the recent-locations
      // archive file.
      prefs = activity.getPreferences(0);
      actv = (AutoCompleteTextView) findViewById(R.id.MyEbirdSpeciesFilter);

      currentLocationRow = (LinearLayout) findViewById(R.id.my_ebird_current_location);
      worldRow = (LinearLayout) findViewById(R.id.my_ebird_world);

      // Get the location search icon and dim it to half transparency
      searchIcon = (ImageView) findViewById(R.id.my_ebird_current_location_search_icon);
      searchIcon.setAlpha(128);

      // Start the search when 2 or more letters have been typed
      actv.setThreshold(2);

      // bindView pairs from and to by position over the to array, so only name and code are bound;
      // simple_list_item_1 has only text1, so each suggestion shows the name.
      final String[] from = new String[]{"name","code","countryCode","countryName","subnational1Code","subnational1Name","subnational2Code","subnational2Name"};
      final int[] to = new int[]{android.R.id.text1,android.R.id.text2};
      // The cursor starts as null; the filter query provider below supplies a fresh cursor each
      // time the filter runs.
      adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null,from, to, 0);
      // Column 1 of the cursor built in runQuery is name, since column 0 is _id, so picking a
      // suggestion fills the box with the region name.
      adapter.setStringConversionColumn(1);

      FilterQueryProvider provider = new FilterQueryProvider() {

         @Override
         public Cursor runQuery(CharSequence constraint) {
            // A null constraint gives the adapter no cursor, so no suggestions are shown.
            if (constraint == null) {
               return null;
            }

            HashMap<String, String> params = new HashMap();
            params.put("q", constraint.toString());
            // Query parameters are the typed text, a cap of 35 results and includeAncestry=true;
            // their order in the URL follows HashMap iteration and is not fixed.
            params.put("limit", "35");
            params.put("includeAncestry","true");

            // Cursor adapters need an _id column, so it comes first and is filled from a running
            // counter 0, 1, 2 rather than from the response.
            final String[] columns = new String[] { "_id", "name", "code", "countryCode","countryName","subnational1Code","subnational1Name","subnational2Code","subnational2Name"};
            MatrixCursor cursor = new MatrixCursor(columns);

            // The token-type string selects HTTP basic credentials; on success the token is stored
            // in auth, and on failure an error is logged and an alert is shown.
            AuthenticationManager.getInstance(activity).getCurrentUserAuthToken("edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic", activity, new AuthenticationManager.OnAuthTokenObtainedListener() {
               @Override
               public void onAuthTokenObtained(String authToken) {
                  auth = authToken;
               }

               @Override
               public void onAuthTokenObtainFailed() {
                  Log.e("No Authentication Token available");
                  DialogUtils.alert(activity, activity.getString(R.string.auth_error), activity.getString(R.string.auth_error_message));
               }
            });

            // With no stored token, the empty cursor is returned and no suggestions appear for
            // this text.
            if (auth != null) {

               try {
                  // Example: for the text "new", the URL is the version 2.0 base followed by
                  // /ref/region/find, with q=new, limit=35 and includeAncestry=true appended in
                  // map order.
                  HttpURLConnection http = (HttpURLConnection) new URL(urlForRequest(eBirdTypeAheadUrl, params)).openConnection();
                  http.setRequestMethod("GET");

                  // Every request sends the API key header together with the basic auth token.
                  http.setRequestProperty("X-eBirdApiToken", EBirdCoreConstants.getApiKey());
                  http.setRequestProperty("Authorization", "Basic " + auth);

                  try {
                     ObjectMapper mapper = new ObjectMapper();
                     BufferedInputStream in = new BufferedInputStream(http.getInputStream());
                     BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                     // Only the first line of the body is read, and it is parsed as a JSON array
                     // of matches.
                     String jsonResultString = bufferedReader.readLine();
                     JSONArray jsonArray = new JSONArray(jsonResultString);


                     int counter = 0;
                     for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        String code = obj.getString("code");
                        String name = obj.getString("name");
                        // Jackson binds each match's nested location object to a Geocode, which
                        // supplies the country and subnational codes and names.
                        final Geocode loc = mapper.readValue(obj.getJSONObject("location").toString(), Geocode.class);

                        // Values are added in the exact column order: counter, name, code, then
                        // the six Geocode fields; the click handler reads them back at indexes 1
                        // to 8.
                        cursor.newRow()
                                .add(counter)
                                .add(name)
                                .add(code)
                                .add(loc.getCountryCode())
                                .add(loc.getCountryName())
                                .add(loc.getSubnational1Code())
                                .add(loc.getSubnational1Name())
                                .add(loc.getSubnational2Code())
                                .add(loc.getSubnational2Name());

                        counter++;


                     }
                  } finally {
                     // Disconnect runs even if reading or parsing throws; the outer catch then
                     // prints the error, and any rows already added are still returned.
                     http.disconnect();

                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
            return cursor;
         }
      };

      adapter.setFilterQueryProvider(provider);
      actv.setAdapter(adapter);

      actv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // Closes an already open home screen held in MyEbirdHomeActivity's static field before
            // the new one is started.
            if (MyEbirdHomeActivity.activity != null) {
               MyEbirdHomeActivity.activity.finish();
            }
            Intent intent = new Intent(MyEbirdChangeLocationActivity.this.activity, MyEbirdAltHomeActivity.class);
            Bundle b = new Bundle();
            // adapter here is the cursor adapter field, and getItem returns its cursor moved to
            // position i, so each getString reads the clicked row.
            b.putString("MYEBIRD_LOCATION_NAME", ((MatrixCursor) adapter.getItem(i)).getString(1));
            b.putString("MYEBIRD_LOCATION_CODE", ((MatrixCursor) adapter.getItem(i)).getString(2));
            b.putString("MYEBIRD_LOCATION_COUNTRYCODE", ((MatrixCursor) adapter.getItem(i)).getString(3));
            b.putString("MYEBIRD_LOCATION_COUNTRYNAME", ((MatrixCursor) adapter.getItem(i)).getString(4));
            b.putString("MYEBIRD_LOCATION_SUBNAT1CODE", ((MatrixCursor) adapter.getItem(i)).getString(5));
            b.putString("MYEBIRD_LOCATION_SUBNAT1NAME", ((MatrixCursor) adapter.getItem(i)).getString(6));
            b.putString("MYEBIRD_LOCATION_SUBNAT2CODE", ((MatrixCursor) adapter.getItem(i)).getString(7));
            b.putString("MYEBIRD_LOCATION_SUBNAT2NAME", ((MatrixCursor) adapter.getItem(i)).getString(8));
            // The chosen region travels as a nested bundle next to the original location extra.
            intent.putExtra("MYEBIRD_LOCATION_BUNDLE", b);
            intent.putExtra(LOCATIONS_LOADER_BUNDLE_LOCATION, aLoc);
            startActivity(intent);
            // Finishes this picker so it is not left under the newly started screen.
            activity.finish();
         }
      });
         actv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Logs an analytics event on every tap of the search box, then gives the box focus
               // and shows its cursor.
               Utils.logEvent("My_eBird_Location_Search_Used", new Bundle());
               if (view.getId() == actv.getId()) {
                  actv.setFocusable(true);
                  actv.requestFocus();
                  actv.setCursorVisible(true);
               }
            }
         });

         // One clear icon, bounded to its intrinsic size, is shared by the initial setup, the text
         // watcher and the touch hit test.
         final Drawable clearIcon = getResources().getDrawable(R.drawable.ic_clear_black_18dp);
         clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(), clearIcon.getIntrinsicHeight());

         // The right-hand compound drawable is shown only while the box holds text.
         actv.setCompoundDrawables(null, null, actv.getText().toString().equals("") ? null : clearIcon, null);

            // Clear the text when the clear icon at the right edge is tapped
            actv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Index 2 of getCompoundDrawables is the right drawable; when no icon is
                    // shown, touches pass straight through.
                    if (actv.getCompoundDrawables()[2] == null) {
                        return false;
                    }

                    if (event.getAction() != MotionEvent.ACTION_UP) {
                        return false;
                    }

                    // A tap counts when its x falls within the icon width to the left of the right
                    // padding; for example, with width 400, padding 16 and icon 18, it clears when
                    // x is above 366.
                    if (event.getX() > actv.getWidth() - actv.getPaddingRight() - clearIcon.getIntrinsicWidth()) {
                        actv.setText("");
                        actv.setCompoundDrawables(null, null, null, null);
                    }
                    // Returns false in every case, so the view still handles the touch itself,
                    // including focus and clicks.
                    return false;
                }
            });

         actv.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
               // Runs on every edit, including the setText("") from a clear tap, so the icon
               // always tracks whether there is text.
               actv.setCompoundDrawables(null, null, actv.getText().toString().equals("") ? null : clearIcon, null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
         });


      currentLocationRow.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (MyEbirdHomeActivity.activity != null) {
               MyEbirdHomeActivity.activity.finish();
            }
            // The current-location choice starts MyEbirdHomeActivity with no extras, unlike the
            // search and world choices, which forward aLoc.
            Intent intent = new Intent(activity, MyEbirdHomeActivity.class);

            startActivity(intent);
            activity.finish();
         }
      });

      worldRow.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            if (MyEbirdHomeActivity.activity != null) {
               MyEbirdHomeActivity.activity.finish();
            }
            Intent intent = new Intent(activity, MyEbirdAltHomeActivity.class);
            Bundle b = new Bundle();
            // World view is flagged by a boolean inside a bundle that is stored under the same key
            // name as the flag.
            b.putBoolean("MYEBIRD_WORLD_VIEW", true);

            intent.putExtra("MYEBIRD_WORLD_VIEW", b);
            intent.putExtra(LOCATIONS_LOADER_BUNDLE_LOCATION, aLoc);
            startActivity(intent);
            activity.finish();
         }
      });

      pager = (ViewPager) findViewById(R.id.change_location_pager);
      tabLayout = (TabLayout) findViewById(R.id.change_location_tabs);

      FragmentManager fragmentManager = getSupportFragmentManager();
      // This local PagerAdapter shadows the cursor adapter field only for the rest of onCreate.
      PagerAdapter adapter = new PagerAdapter(fragmentManager);
      pager.setAdapter(adapter);
      tabLayout.setupWithViewPager(pager);

      pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
      tabLayout.setTabsFromPagerAdapter(adapter);

      // Reloads, trims and rewrites the stored recent-locations list each time this screen is
      // created.
      loadRecentLocationsArray();

      LinearLayout track_warning = (LinearLayout) findViewById(R.id.track_warning_layout);

      // While the tracking service runs, a banner is shown; tapping it opens the live checklist
      // and closes this screen.
      if (Utils.isServiceRunning(this, TrackService.class)) {
         track_warning.setVisibility(View.VISIBLE);
         track_warning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               startActivity(Utils.gotoLiveCheckList(MyEbirdChangeLocationActivity.this));
               MyEbirdChangeLocationActivity.this.finish();

            }
         });
      } else {
         track_warning.setVisibility(View.GONE);
      }


   }


   /**
    * Returns aLoc as it is, which is null when the intent carried no location.
    */
   public  android.location.Location getLocation() {
         if (aLoc != null) {
            return aLoc;
            }
      else
            return null;

      }



   @Override
   public void onResume() {

      Intent intent = getIntent();
      // Re-reads the location on every resume; getIntent returns the launching intent unless
      // setIntent has replaced it.
      aLoc = intent.getParcelableExtra(LOCATIONS_LOADER_BUNDLE_LOCATION);

      super.onResume();
   }

   /**
    * Starts from the version 2.0 base builder; each slash-separated piece of path becomes a path
    * segment and each map entry a query parameter, with its value cast to String.
    */
   private String urlForRequest(String path, HashMap params) {
      final EBirdJsonRequest.EBirdApiVersion apiVersion = EBirdJsonRequest.EBirdApiVersion.VERSION_2_0;
      final Uri.Builder uriBuilder = EBirdJsonRequest.uriBuilder(apiVersion);
      String[] requestPaths = path.split("\\/");
      for (final String requestPath : requestPaths) {
         uriBuilder.appendPath(requestPath);
      }


      // An empty map adds no query string at all.
      if (!params.isEmpty()) {
         List<String> keys = new ArrayList<String>(params.keySet());
         for (String key : keys) {
            uriBuilder.appendQueryParameter(key, (String)params.get(key));
         }
      }

      return uriBuilder.build().toString();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The up arrow closes this screen; true is returned for every item, marking each one as
      // handled.
      switch (item.getItemId()) {
         case android.R.id.home:
            finish();
            break;
      }
      return true;
   }

   /**
    * Reads Status_0 up to Status_(size-1) as JSON from the RECENT_LOCATIONS_PREFS_ARCHIVE file,
    * drops any entries over the limit from the front, and then saves the list.
    */
   public void loadRecentLocationsArray() {
      objectMapper = new ObjectMapper();
      SharedPreferences sh_Pref = activity.getSharedPreferences("RECENT_LOCATIONS_PREFS_ARCHIVE",Context.MODE_PRIVATE);
      recentLocations.clear();
      int size = sh_Pref.getInt("Status_size", 0);
      for(int i=0; i<size; i++) {

         try {
            // An entry whose parse throws IOException is logged and skipped, so the list can end
            // up shorter than Status_size.
            String refLocation = sh_Pref.getString("Status_" + i, null);

            MyEbirdReferencedLocations location = objectMapper.readValue(refLocation, MyEbirdReferencedLocations.class);
            recentLocations.add(location);

         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      if(recentLocations.size() > EBirdConstants.MYEBIRD_RECENT_LOCATIONS_LIMIT) {
         // Example: if the limit were 10 and 13 entries loaded, excess would be 3, so indexes 0 to
         // 2 are removed and the last 10 are kept.
         int excess = recentLocations.size() - EBirdConstants.MYEBIRD_RECENT_LOCATIONS_LIMIT;
         for(int i=0; i<excess; i++) {
            recentLocations.remove(0);
         }
         // Both branches save, so the stored count and entries are rewritten to match the list as
         // loaded and trimmed.
         saveRecentLocationArray();
      }
      else
         saveRecentLocationArray();
   }

   private boolean saveRecentLocationArray() {
      objectMapper = new ObjectMapper();
      SharedPreferences sharedPreferences = activity.getSharedPreferences("RECENT_LOCATIONS_PREFS_ARCHIVE",Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sharedPreferences.edit();

      // The stored size becomes the new count; keys at or above it left from a longer earlier list
      // remain, but the loader reads only up to Status_size.
      editor.putInt("Status_size", recentLocations.size());

      for (int i = 0; i < recentLocations.size(); i++) {
         // Each entry is removed and then rewritten; if serialization fails, that key is left
         // absent.
         editor.remove("Status_" + i);
         String str = null;
         try {
            str = objectMapper.writeValueAsString(recentLocations.get(i));
            editor.putString("Status_" + i, str);
         } catch (JsonProcessingException e) {
            e.printStackTrace();
         }
      }

      // commit writes synchronously and reports success; loadRecentLocationsArray ignores the
      // result.
      return editor.commit();
   }


   /**
    * Pages are fixed at two: position 0 is the recent-locations fragment and 1 the
    * nearby-locations fragment, with titles from string resources; FragmentStatePagerAdapter may
    * destroy and recreate them as the user pages.
    */
   public class PagerAdapter extends FragmentStatePagerAdapter {
      public PagerAdapter(FragmentManager fragmentManager) {
         super(fragmentManager);
      }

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
      public int getCount() {
         return 2;
      }

      @Override
      public CharSequence getPageTitle(int position) {
         switch (position) {
            case 0:
               return MyEbirdChangeLocationActivity.this.getString(R.string.recent_locations);
            case 1:
               return MyEbirdChangeLocationActivity.this.getString(R.string.nearby_locations);

            default:
               return " ";
         }
      }

   }




   }
