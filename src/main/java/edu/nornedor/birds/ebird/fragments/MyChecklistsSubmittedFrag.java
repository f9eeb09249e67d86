/*
 * Shows the signed-in user's submitted checklists in a paged RecyclerView by merging summaries
 * built from the local database with pages fetched from the server. Loading runs as a chain:
 * loadSkeletons shows placeholder rows, loadFromInternalDB builds local summaries, grabChecklists
 * requests a server page, loadAndIdentifyNewLocations stores unknown locations, and
 * processServerChecklists merges, sorts, trims and hands rows to the adapter. The fragment shares
 * its sort and filter settings, portal and location maps and deletion candidates with
 * MyChecklistsTabbedActivity, so it only works inside that activity. The page counter and isLoaded
 * flag drive infinite scrolling, while shared preferences carry the downloaded flag and the type
 * of checklist just submitted or edited.
 */
package edu.nornedor.birds.ebird.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Iterables;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.MyChecklistsTabbedActivity;
import edu.nornedor.birds.ebird.adapters.MyChecklistsTabbedSubmittedAdapterRecycler;
import edu.nornedor.birds.ebird.comparators.SubmissionSummaryDateComparator;
import edu.nornedor.birds.ebird.models.MyChecklistsSortAndFilterSettings;
import edu.nornedor.birds.ebird.models.SubmissionSummary;
import edu.nornedor.birds.ebird.operations.GenericDownloadErrorInterface;
import edu.nornedor.birds.ebird.operations.GenericDownloadWithAuthToken;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.MyChecklistUtils;
import edu.nornedor.birds.ebird.util.NetworkUtils;
import edu.nornedor.birds.ebird.util.SubmissionUtils;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.activities.AuthenticationActivity;
import edu.nornedor.birds.ebirdcore.database.SubmissionsDBFetchTask;
import edu.nornedor.birds.ebirdcore.models.AuthenticationManager;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation$Table;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Submission$Table;
import edu.nornedor.birds.ebirdcore.models.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.TreeMap;

import needle.Needle;
import needle.UiRelatedTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyChecklistsSubmittedFrag extends Fragment {

    private View view;
    private Activity activity;
    /**
     * Same object as the activity's settings after onCreateView; sortChoice and sortOrderBy set
     * the request's sort parameters and the comparator direction, and filteringCount() gates the
     * page-one batch fetch and the stale-submission cleanup.
     */
    public MyChecklistsSortAndFilterSettings settings;
    /**
     * Sort keys indexed by settings.sortChoice, so sortChoice must stay within this list's bounds.
     */
    private ArrayList<String> sortByParams;
    private MyChecklistsTabbedSubmittedAdapterRecycler subRecyclerAdapter;
    private List<Submission> submissions = new ArrayList<>();
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayoutManager submittedLayoutManager;
    private LinearLayout goBrdingMessageContainer;
    /**
     * Number of ids per request, for both the location lookups and the getNewKeysViaBatch call;
     * with 12 unknown location ids the lookups go out as batches of 5, 5 and 2.
     */
    private int API_BATCH_SIZE = 5;
    /**
     * A touch release starts the next page once fewer than this many adapter items lie below the
     * last visible one.
     */
    private static final int REFRESH_BUFFER = 20;
    /**
     * Server page number, starting at 1. Page 1 rebuilds the whole list and adapter, while higher
     * pages are appended through addNewItems. Refresh resets it to 1, and both scroll triggers
     * increment it.
     */
    public int page = 1;
    /**
     * Rows shown for page 1, keyed by uploadId (or by i0 to i9 for placeholders), so a later put
     * with the same uploadId replaces the older summary in place.
     */
    private TreeMap<String,SubmissionSummary> allSubmissionSummaryTreeMap;
    /**
     * Mirrors the checklists_downloaded preference; while it is false on page 1, loadSkeletons
     * shows placeholder rows first.
     */
    private boolean firstRunComplete = false;
    /**
     * Position the list scrolls to when local submissions are shown; refresh sets it back to 0.
     */
    public int viewAcceptedSubmissionPosition = 0;
    private String locale;
    /**
     * Summaries for submissions found in the local database, keyed by uploadId. Entries are added
     * only when absent and removed only when the server reports a newer edit.
     */
    private HashMap<String,SubmissionSummary> existingSubmissionSummaryMap;
    /**
     * Summaries parsed from the current server page, keyed by uploadId; after merging on page 1 it
     * holds only the ids that still need fetching in full.
     */
    private HashMap<String,SubmissionSummary> newSubmissionSummaryMap;
    /**
     * Current server page, set by grabChecklists and read by the location and merge steps; it is
     * cleared to null before each request.
     */
    private JSONArray jsonArray;
    /**
     * Keeps a second page from starting while one is loading. Either scroll trigger sets it true;
     * refresh clears it, and so does the step that runs one second after a merge finishes.
     */
    private boolean isLoaded = false;

    /**
     * Inflates the layout, reads shared state and preferences, wires pull-to-refresh, then starts
     * the load chain through loadSkeletons. The cast of requireActivity() means the host must be a
     * MyChecklistsTabbedActivity, or a ClassCastException is thrown.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.tabbed_mychecklists_submitted_frag, container, false);

        activity = getActivity();
        settings = ((MyChecklistsTabbedActivity) Objects.requireNonNull(requireActivity())).settings;
        sortByParams = MyChecklistUtils.getSortListParams();
        existingSubmissionSummaryMap = new HashMap<>();
        newSubmissionSummaryMap = new HashMap<>();
        allSubmissionSummaryTreeMap = new TreeMap<>();
        // Read before loadSkeletons so that a list already downloaded once skips the placeholder
        // rows.
        firstRunComplete = Utilities.getPrefs(activity).getBoolean("edu.nornedor.birds.checklists_downloaded", false);
        // Locale used to pick localized species names in the summaries; it falls back to en_US
        // when the preference is not set.
        locale = Utilities.getPrefs(activity).getString(
                "edu.nornedor.birds.ebirdcore.preferences.taxonomy.language", "en_US");
        
        // Prepare the Swipe Refresher
        swipeRefreshLayout = view.findViewById(R.id.checklistSwiperefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.base_color_primary_default);

        // Get the Layout Containers
        goBrdingMessageContainer = view.findViewById(R.id.go_birding_message);

        // Instantiate the Layout Manager
        submittedLayoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);

        // Set up the Listener behind the Swiper Refresher
        swipeRefreshLayout.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {

            // Without a connection, refresh only stops the spinner and leaves the list as it is.
            // With one, resetting page, position, firstRunComplete and isLoaded makes the reload
            // behave like a first load of page 1, though it goes straight to loadFromInternalDB
            // without placeholder rows.
            public void onRefresh() {

                // Grab new data ONLY if a connection is present
                boolean isConnected = Utilities.isNetworkConnectionAvailable( activity );
                if(isConnected) {
                    viewAcceptedSubmissionPosition = 0;
                    page = 1;
                    firstRunComplete = false;
                    isLoaded = false;
                    loadFromInternalDB();

                } else {

                    // Shut-off refresher circle
                    swipeRefreshLayout.setRefreshing(false);

                }

            }

        } );

        // Prepare Skeletons
        loadSkeletons();
        
        return view;
    }

    /**
     * Handles a return from the submission screens, which leave a type (NEW or EDIT) and an
     * uploadId in preferences. NEW resets the sort and filter settings in the activity and asks it
     * to re-count and re-sort, and EDIT swaps the edited checklist's summary into the list. The
     * type preferences are also cleared when no download has completed yet, so a stale type is not
     * acted on later.
     */
    @Override
    public void onResume() {
        super.onResume();
        firstRunComplete = Utilities.getPrefs(activity).getBoolean("edu.nornedor.birds.checklists_downloaded", false);
        if(firstRunComplete) {
            String subType = Utilities.getPrefs(activity).getString("edu.nornedor.birds.checklists_submission_type", "");
            String uploadId = Utilities.getPrefs(activity).getString("edu.nornedor.birds.checklists_submission_sub_id", "");

            if(subType.equals("NEW")) {
                // Completely reset the list (if someone has submitted a new checklist)
                settings = new MyChecklistsSortAndFilterSettings();
                ((MyChecklistsTabbedActivity)getActivity()).settings = settings;
                ((MyChecklistsTabbedActivity)getActivity()).updateTotalChecklists();
                ((MyChecklistsTabbedActivity)getActivity()).sortAndFilterFunction(settings);
                MyChecklistUtils.cleanoutSubmissionTypePrefs(activity);

            } else if(subType.equals("EDIT")) {
                // Take the old Submission and Replace it in the List
                Submission newSubmission = SQLite.select().from(Submission.class)
                        .where(Submission$Table.uploadId.eq(uploadId)).querySingle();
                // Re-reads the submission by uploadId and puts its summary under the same key, so
                // the old row is replaced instead of a new row being added. If any step here
                // throws a NullPointerException, the type preferences stay set and the replacement
                // is tried again on the next resume.
                try {
                    SubmissionSummary newSubmissionSummary = new SubmissionSummary(newSubmission, locale);
                    allSubmissionSummaryTreeMap.put(newSubmissionSummary.uploadId, newSubmissionSummary);
                    subRecyclerAdapter.updateListOfSummaries(new ArrayList<>(allSubmissionSummaryTreeMap.values()));
                    MyChecklistUtils.cleanoutSubmissionTypePrefs(activity);
                } catch(NullPointerException npe) {
                    // New Submission not added yet?
                }

            }
        } else {
            MyChecklistUtils.cleanoutSubmissionTypePrefs(activity);
        }

    }

    // Prepare Skeletons for the View
    private void loadSkeletons() {

        // If we are on Page 1 AND a refresh hasn't been executed
        if (page == 1 && !firstRunComplete) {
            
            // Ten placeholder summaries keyed i0 to i9 give the shimmer rows something to draw;
            // this adapter is given empty portal and location maps.
            allSubmissionSummaryTreeMap.clear();
            // Initialize the Shimmer View
            for (int i = 0; i < 10; i++) {
                SubmissionSummary blankSubmission = new SubmissionSummary("i"+i);
                allSubmissionSummaryTreeMap.put("i"+i, blankSubmission);
            }

            // A fresh adapter is built over a copy of the placeholder values; later steps install
            // a new adapter instead of updating this one.
            subRecyclerAdapter = new MyChecklistsTabbedSubmittedAdapterRecycler(
                    new ArrayList<>(allSubmissionSummaryTreeMap.values()), activity, this,
                    settings.sortChoice, settings.sortOrderBy, new HashMap<>(), new HashMap<>());
            // Prepare and set the Layout Manager for the RecyclerView
            recyclerView = view.findViewById(R.id.submitted_checklists_recycler_view);
            recyclerView.setLayoutManager(submittedLayoutManager);
            recyclerView.setAdapter(subRecyclerAdapter);

            showShimmer(true);
            
        }

        // Runs on every call, so the local load starts whether or not placeholders were shown.
        loadFromInternalDB();
        
    }

    // Step One: Load Submissions in the Internal Database into Memory
    private void loadFromInternalDB() {

        // Access the Internal Database and retrieve all Submissions of the currently-logged in User
        new SubmissionsDBFetchTask(User.getCurrentUser(activity), true).execute(
                new SubmissionsDBFetchTask.OnPostExecuteListener() {
                    // Receives the current user's submissions from SubmissionsDBFetchTask and
                    // turns each into a summary. It then chooses the next step by connectivity:
                    // online goes on to the server request, and offline shows only local data.
                    @Override
                    public void onPostExecute(List<Submission> mSubmissions) {
                        // Clear out the List Just in Case
                        submissions.clear();

                        submissions.addAll(mSubmissions);

                        // One database handle is shared by every summary built in the loop.
                        DatabaseWrapper databaseWrapper = EBirdDatabase.getDatabase();

                        for (Submission submission : submissions) {

                            // Query template with two %s slots: the locale in the LocalizedTaxon
                            // join and the uploadId in the WHERE clause. SubmissionSummary
                            // receives it together with the database, the submission and the
                            // locale. The LEFT JOIN keeps species that have no name in that
                            // locale.
                            String speciesStatement = "SELECT DISTINCT LT.speciesCode, T.category, T.reportAs, O.count FROM Taxon T, Submission S INNER JOIN Observation O " +
                                    "ON O.speciesCode = T.speciesCode LEFT JOIN LocalizedTaxon LT ON LT.speciesCode = T.speciesCode " +
                                    "AND LT.locale = '%s' WHERE O.submissionId = s._ID AND S.uploadId = '%s' ORDER BY T.taxonOrder";

                            SubmissionSummary newSubmissionSummary = new SubmissionSummary(speciesStatement,
                                    databaseWrapper, submission, locale);

                            // An uploadId already present keeps its earlier summary, so a summary
                            // built on an earlier load is kept even if the local submission has
                            // changed since then.
                            if (!existingSubmissionSummaryMap.containsKey(submission.uploadId)) {
                                existingSubmissionSummaryMap.put(submission.uploadId, newSubmissionSummary);
                            }
                        }

                        boolean isConnected = Utilities.isNetworkConnectionAvailable(activity);
                        if (isConnected) {
                            grabChecklists();
                        } else {

                            displayExistingSubs();
                        }

                    }

                }
        );

    }

    // Grab Existing Subs From the Local DB
    private void displayExistingSubs() {

        // Offline path and server-error fallback. It shows exactly the locally built summaries,
        // with no server data, in the iteration order of the HashMap's values as passed to the
        // adapter.
        ArrayList<SubmissionSummary> exSubSums = new ArrayList<>(existingSubmissionSummaryMap.values());

        // The tree map is rebuilt from local summaries only, so a later EDIT update in onResume
        // works against this set.
        allSubmissionSummaryTreeMap.clear();

        for (SubmissionSummary exSubSum : exSubSums) {

            allSubmissionSummaryTreeMap.put(exSubSum.uploadId, exSubSum);
        }

        // Prepare and set the Adapter for the RecyclerView
        subRecyclerAdapter = new MyChecklistsTabbedSubmittedAdapterRecycler( exSubSums, activity, this,
                settings.sortChoice, settings.sortOrderBy,
                ((MyChecklistsTabbedActivity)getActivity()).allPortalsMap,
                ((MyChecklistsTabbedActivity)getActivity()).allBirdingLocationsMap  );

        // Prepare and set the Layout Manager for the RecyclerView
        recyclerView = view.findViewById( R.id.submitted_checklists_recycler_view );
        recyclerView.setLayoutManager( submittedLayoutManager );
        // Must follow setLayoutManager, because setAdapterPosition scrolls through
        // recyclerView.getLayoutManager().
        setAdapterPosition(viewAcceptedSubmissionPosition);
        recyclerView.setAdapter( subRecyclerAdapter );

        // Stops a spinner started by grabChecklists or by a pull-to-refresh.
        if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);

        // Cleanup after the Load (Shut off the Shimmers)
        showShimmer(false);

        // Initialize our listener Trip Report container animation and method
        setScrollUpListener();

    }

    // Step Two: Make a Server Request for Fresh Data
    public void grabChecklists () {

        // Shows the spinner for the request. It is turned off when the page is empty, after the
        // merge, or once the error dialog leads to displayExistingSubs.
        swipeRefreshLayout.setRefreshing(true);

        // Initialize
        jsonArray = null;

        // Query parameters for the mychecklists endpoint; page selects which server page is
        // returned.
        HashMap<String, String> params = new HashMap<>();

        // Prepare for the "Next" iteration of the recycler (if implemented)
        params.put("page", String.valueOf(page));
        params.put("sortBy", sortByParams.get(settings.sortChoice) );

        // The descending flag reads sortOrderBy the opposite way for the first sort choice. With
        // sortChoice 0, sortOrderBy 1 sends sortsDesc=false and 0 sends true. With sortChoice 2,
        // sortOrderBy 0 sends false and 1 sends true. Values other than 0 and 1 fall to the else
        // branches.
        if (settings.sortChoice > 0) {
            if(settings.sortOrderBy == 0){
                params.put("sortsDesc", "false");
            } else {
                params.put("sortsDesc", "true");
            }
        } else {
            if (settings.sortOrderBy == 1){
                params.put("sortsDesc", "false");
            } else {
                params.put("sortsDesc", "true");
            }
        }

        // Each date filter is sent only when its spinner is off index 0. Month and day are sent as
        // spinner indexes, so index 3 sends m=3, while the year sends the stored yearValue.
        if(settings.yearSpinnerIndex != 0) {
            params.put("year", String.valueOf(settings.yearValue));
        }
        if(settings.monthSpinnerIndex != 0) {
            params.put("m", String.valueOf(settings.monthSpinnerIndex));
        }
        if(settings.daySpinnerIndex != 0) {
            params.put("d", String.valueOf(settings.daySpinnerIndex));
        }

        // ALL_PROJECTS means no project filter, so projectId is omitted.
        if(!settings.projectValue.equals("ALL_PROJECTS")) {
            params.put("projectId", settings.projectValue);
        }

        String regionCode;

        // Any region, major-region or your-location selection puts settings.regionCode in the
        // path; with all three at index 0 the request covers world.
        if( (settings.majorRegionSpinnerIndex > 0) || (settings.yourLocationIndex > 0 ) || (settings.regionSelectionIndex > 0)) {
            regionCode = settings.regionCode;
        } else {
            regionCode = "world";
        }

        GenericDownloadErrorInterface genericDownloadErrorInterface = new GenericDownloadErrorInterface(activity, "product/region/" + regionCode + "/mychecklists", params);

        genericDownloadErrorInterface.grabStringData(new GenericDownloadErrorInterface.VolleyCallback() {
            @Override
            public void onSuccess(String output) {
                try {
                    // Stored in the field because the location and merge steps read the page from
                    // there instead of taking it as an argument.
                    jsonArray = new JSONArray(output);

                    // An empty array arrives as "[]", which is two characters, so only a non-empty
                    // page goes on to the location step. An empty page stops the spinner and
                    // shimmer, leaves the current rows in place and leaves isLoaded unchanged.
                    if (output.length() > 2) {
                        // Step 3: Grab more information about our Locations as necessary
                        loadAndIdentifyNewLocations();

                    } else {
                        // Shut-off refresher circle
                        if (swipeRefreshLayout.isRefreshing())
                            swipeRefreshLayout.setRefreshing(false);

                        showShimmer(false);

                    }
                } catch (JSONException je) {
                    // A response that is not a JSON array ends the chain here.
                    je.printStackTrace();
                }

            }

            @Override
            public void onError(VolleyError volleyError) {
                // A failed request shows a server-issue alert, and confirming it falls back to the
                // locally stored summaries.
                MaterialDialogUtils.materialAlert(activity, activity.
                                getString(R.string.server_issue_title), activity.
                                getString(R.string.server_issue_text), new DialogInterface.
                                OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                displayExistingSubs();

                            }
                        }
                );

            }
        }, true);

    }

    // Step Three...
    // Compare locIds against the ones in our local database (if location is in the DB, grab fully
    // updated information as opposed to the info given in a mychecklists JSON element)
    public void loadAndIdentifyNewLocations() throws JSONException {

        // A set, so a location shared by several checklists on the page is requested only once.
        final HashSet<String> locationIdBatch = new HashSet<>();
        HashMap<String, BirdingLocation> allBlocs = new HashMap<>();
        // This is not populated on the initial load, so an exception handler is in place (see below)
        try {
            // Falls back to the empty map when the activity's location map is null or the activity
            // is gone; in that case every locId counts as unknown and is fetched.
            if (((MyChecklistsTabbedActivity)getActivity()).allBirdingLocationsMap != null) {
                allBlocs = ((MyChecklistsTabbedActivity)getActivity()).allBirdingLocationsMap;
            }
        } catch(NullPointerException npe) {
            // Maps won't exist until later on...
        }
        List<BirdingLocation> toProcess = new ArrayList<>();

        for (int k = 0; k < jsonArray.length(); k++) {
            JSONObject jobj = jsonArray.getJSONObject(k);

            // getString throws JSONException when an entry lacks locId, which aborts the whole
            // step to the caller's catch.
            String locId = jobj.getString("locId");
            BirdingLocation newBl = allBlocs.get(locId);

            if (newBl == null) {
                locationIdBatch.add(locId);
            } else {
                // Known locations only get names they lack, taken from this checklist's stateName,
                // countyName and countryName. optString gives an empty string when a key is
                // missing, and names already set are not overwritten.
                if(newBl.subnational1Name == null){
                    newBl.subnational1Name = jobj.optString("stateName");
                }
                if(newBl.subnational2Name == null){
                    newBl.subnational2Name = jobj.optString("countyName");
                }
                if(newBl.countryName == null){
                    newBl.countryName = jobj.optString("countryName");
                }
                toProcess.add(newBl);
            }
        }

        // Take existing locations and update in background
        updateBlocsInBackground(toProcess);

        // Unknown locations need an authenticated lookup before merging; with none, the merge runs
        // at once.
        if (locationIdBatch.size() > 0) {

            AuthenticationManager.getInstance(activity).getCurrentUserAuthToken(
                    "edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic", activity,
                    new AuthenticationManager.OnAuthTokenObtainedListener() {
                        @Override
                        public void onAuthTokenObtained(String authToken) {

                            // Splits the ids into lists of API_BATCH_SIZE, and each list becomes
                            // one comma-joined request.
                            Iterable<List<String>> locIdsBatch = Iterables.partition(locationIdBatch, API_BATCH_SIZE);
                            for (List<String> locIdBatch : locIdsBatch) {
                                StringBuilder locIdsBuilder = new StringBuilder();
                                for (String locId : locIdBatch) {
                                    locIdsBuilder.append(locId).append(",");
                                }
                                // Drops the trailing comma, so ids a and b give "a,b"; partition
                                // never yields an empty list, so the builder always has at least
                                // one id here.
                                String url = NetworkUtils.urlForRequest_LocIdBatch(locIdsBuilder.substring(0, locIdsBuilder.toString().length() - 1));
                                
                                GenericDownloadWithAuthToken genericDownloadWithAuthToken = new GenericDownloadWithAuthToken(activity, url, authToken);
                                genericDownloadWithAuthToken.grabStringData(new GenericDownloadWithAuthToken.VolleyCallback() {
                                    @Override
                                    public void onSuccess(String output) {
                                        try {
                                            // Shadows the page field; this array holds returned
                                            // locations, not checklists.
                                            JSONArray jsonArray = new JSONArray(output);

                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                                BirdingLocation blocFromJSONObject = new BirdingLocation();
                                                blocFromJSONObject.loadFromJsonObject(jsonObject);

                                                // Checks the database for each location, so one
                                                // already stored by another batch or an earlier load
                                                // is not saved again.
                                                BirdingLocation queryResult = SQLite.select().from(BirdingLocation.class).where(BirdingLocation$Table.locationID.eq(blocFromJSONObject.locationID)).querySingle();

                                                // Save only locations not already stored
                                                if (queryResult == null) {
                                                    blocFromJSONObject.save();
                                                }

                                            }

                                        } catch (JSONException je) {
                                            Log.d(je.getMessage());
                                        }

                                    }
                                }, false);

                            }

                            // Failsafe for Location Container assignment (in case BLOCs around this new sub haven't ALL been added yet)
                            Handler adapterHandler = new Handler();
                            // Runs the merge after a fixed 1000 ms on this thread's Looper,
                            // whether or not every batch request has answered, and has the
                            // activity reload its location container first. A JSONException or
                            // NullPointerException here, such as from the activity being gone,
                            // skips the merge without notice.
                            adapterHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("Delaying by 1 second to let any locId batch threads finish");

                                    try {
                                        ((MyChecklistsTabbedActivity)getActivity()).preloadBirdingLocationsContainer();
                                        processServerChecklists();
                                    } catch(JSONException jse) {
                                    } catch(NullPointerException npe) {
                                    }

                                }
                            }, 1000);

                        }

                        @Override
                        public void onAuthTokenObtainFailed() {
                            Log.e("No Authentication Token available");
                            // Without a token, no batch is sent and no merge runs; dismissing the
                            // alert opens the sign-in screen.
                            MaterialDialogUtils.materialAlert(activity, activity
                                    .getString(R.string.auth_error), activity
                                    .getString(R.string.authentication_full_error_text), ( dialog, which ) -> {
                                        dialog.dismiss();
                                        Intent authenticationIntent = new Intent(activity, AuthenticationActivity.class);
                                        activity.startActivity(authenticationIntent);
                            });
                        }
                    }
            );
        } else {
            processServerChecklists();
        }
    }

    /**
     * Saves the known locations whose names were filled in on a Needle background thread, so the
     * writes do not hold up the merge; the returned 1 and the empty UI step carry nothing.
     */
    private void updateBlocsInBackground(List<BirdingLocation> bLocs) {

        Needle.onBackgroundThread().execute(new UiRelatedTask<Integer >() {

            @Override protected Integer  doWork() {

                for (BirdingLocation  nextBLoc : bLocs) {
                    nextBLoc.save();
                }

                return 1;
            }

            @Override protected void thenDoUiRelatedWork(Integer result) {

            }
        });
    }

    // Step Four: Check local DB agaisnt server checklists to identify newer and/or untracked ones
    public void processServerChecklists() throws JSONException {

        // Collects rows for pages after the first; these are appended to the adapter instead of
        // replacing its list.
        HashMap<String, SubmissionSummary> localAndApiSubsNotInFrag = new HashMap<>();

        // Parse this NEW JSONArray of checklists and compare against the database (to see which
        // are new and which have been updated)
        if (page == 1) {
            // Page 1 starts the visible set from nothing, which also drops the placeholder keys i0
            // to i9.
            allSubmissionSummaryTreeMap.clear();
        }

        newSubmissionSummaryMap.clear();

        ObjectMapper objectMapper = new ObjectMapper();

        SimpleDateFormat localTimeFormatter = new SimpleDateFormat( "yyyy-MM-dd HH:mm", Locale.getDefault() );
        SimpleDateFormat localDateFormatter = new SimpleDateFormat( "yyyy-MM-dd", Locale.getDefault() );
        // One mapper parses every entry. Its date format is switched for each entry because obsDt
        // comes either with or without a time.
        objectMapper.setDateFormat( localTimeFormatter );
        // Ignore unknown properties in the server response
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,false);

        for (int i = 0; i < jsonArray.length(); i++) {

            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String obsDtString = jsonObject.getString("obsDt");

            try {

                // A 10-character obsDt matches yyyy-MM-dd, so it is parsed as a date only and the
                // summary is marked as having no time element. Any other length is parsed as
                // yyyy-MM-dd HH:mm in the device's default locale.
                if (obsDtString.length() == 10) {
                    objectMapper.setDateFormat(localDateFormatter);

                } else {
                    objectMapper.setDateFormat(localTimeFormatter);

                }

                SubmissionSummary serverSubSum = objectMapper.
                        readValue(jsonObject.toString(), SubmissionSummary.class);

                // Any project id marks the checklist as part of a project. getJSONArray throws
                // when projectIds is absent, which aborts the merge to the caller.
                if(jsonObject.getJSONArray("projectIds").length() > 0) {
                    serverSubSum.inProject = true;
                }

                if(obsDtString.length() == 10) {
                    serverSubSum.hasTimeElement = false;
                }

                // A later entry with the same uploadId replaces an earlier one.
                newSubmissionSummaryMap.put(serverSubSum.uploadId, serverSubSum);

            } catch (JsonProcessingException jpe) {
                // An entry that can't be read is left out; the rest of the page still shows.
                jpe.printStackTrace();
            }

        }

        // Keys are copied into lists so the maps can be changed inside the loop below.
        ArrayList<String> existingSubSumIds = new ArrayList<>(existingSubmissionSummaryMap.keySet());
        ArrayList<String> newSubSumIds = new ArrayList<>(newSubmissionSummaryMap.keySet());

        for (String newServerId : newSubSumIds) {

            // Each server id has one of three outcomes: known locally and newer on the server,
            // known and unchanged, or not known locally.
            if (existingSubSumIds.contains(newServerId)) {

                // Convert Server Time to Local Time
                Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                // The server's lastEditedDt goes through MyChecklistUtils with the
                // America/New_York zone id to give a device-local time, which is then compared
                // with the local summary's lastEditedDt.
                calendar.setTime(newSubmissionSummaryMap.get(newServerId).lastEditedDt);
                Date serverLastEditedDt = MyChecklistUtils.
                        getServerTimeConvertedToDeviceLocalTime(calendar, "America/New_York");

                // The server copy is newer than the local one, so it replaces the local one
                if (serverLastEditedDt.after(existingSubmissionSummaryMap.get(newServerId).lastEditedDt)) {

                    // Remove this item from the list (it will be replaced short thereafter)
                    existingSubmissionSummaryMap.remove(newServerId);

                    // Act on this deletion
                    SubmissionUtils.deleteSubmissionViaUploadId(newServerId);

                    // The local summary and its stored submission are removed before this, while
                    // the server summary stays in newSubmissionSummaryMap, so on page 1 it is
                    // fetched again by getNewKeysViaBatch.
                    if(page == 1){
                        allSubmissionSummaryTreeMap.put(newServerId, newSubmissionSummaryMap.get(newServerId));
                    } else {
                        localAndApiSubsNotInFrag.put(newServerId, newSubmissionSummaryMap.get(newServerId));
                    }

                } else {
                    // An unchanged checklist keeps its local summary and is dropped from
                    // newSubmissionSummaryMap, so it is not fetched again. On later pages it is
                    // not dropped, but the fetch below only runs on page 1.
                    if(page == 1) {
                        // This Submission Summary has NOT been modified since the last download,
                        // so keep the local one
                        allSubmissionSummaryTreeMap.put(newServerId, existingSubmissionSummaryMap.get(newServerId));
    
                        // Subsequently, remove this item we can omit from the newSubmissionSummaries list
                        // since it doesn't actually need a remount
                        newSubmissionSummaryMap.remove(newServerId);
                    } else {
                        localAndApiSubsNotInFrag.put(newServerId, existingSubmissionSummaryMap.get(newServerId));
                    }
                }

            } else {
                // This newServerId is not tracked locally, so add this Submission to the list
                if (page == 1) {
                    allSubmissionSummaryTreeMap.put(newServerId, newSubmissionSummaryMap.get(newServerId));
                } else {
                    localAndApiSubsNotInFrag.put(newServerId, newSubmissionSummaryMap.get(newServerId));
                }
            }
        }

        // Process the unique API Calls (if any)
        ArrayList<String> uniqueNewServerIds = new ArrayList<>(newSubmissionSummaryMap.keySet());
        // Full checklists are fetched only for page 1 with no filters active, in batches of
        // API_BATCH_SIZE ids, using the activity's portal and location maps.
        if ((uniqueNewServerIds.size() > 0) && (page == 1) && (settings.filteringCount() == 0)) {

            // Handle all API requests for this unknown server checklists
            SubmissionUtils.getNewKeysViaBatch(activity, uniqueNewServerIds, API_BATCH_SIZE,
                    ((MyChecklistsTabbedActivity)getActivity()).allPortalsMap,
                    ((MyChecklistsTabbedActivity)getActivity()).allBirdingLocationsMap);

        }

        // Sort all returned classes by their obsDt (regardless of these subs were local or remote)
        ArrayList<SubmissionSummary> subSums;
        if(page == 1) {
            subSums = new ArrayList<>(allSubmissionSummaryTreeMap.values());
        } else {
            subSums = new ArrayList<>(localAndApiSubsNotInFrag.values());
        }
        // Local and server summaries are sorted together with SubmissionSummaryDateComparator,
        // which receives sortOrderBy but not sortChoice.
        Collections.sort(subSums, new SubmissionSummaryDateComparator(settings.sortOrderBy));

        // Trim the list to at most page * 100 entries
        int subSumCounts = subSums.size();
        // Keeps at most page × 100 rows by removing from the end. For example, 250 rows on page 2
        // means removing indexes 249 down to 200, which leaves 200; on page 1 the limit is 100.
        if(subSumCounts > (page * 100)) {
            for(int i=subSumCounts;i>page*100;i--){
                subSums.remove(i-1);
            }
        }

        // Page 1 gets a new adapter over the merged list; later pages pass only their own rows to
        // addNewItems.
        if(page == 1) {
             // Prepare and set the Adapter for the RecyclerView
            subRecyclerAdapter = new MyChecklistsTabbedSubmittedAdapterRecycler(
                subSums, activity, this, settings.sortChoice, settings.sortOrderBy,
                ((MyChecklistsTabbedActivity)getActivity()).allPortalsMap,
                ((MyChecklistsTabbedActivity)getActivity()).allBirdingLocationsMap
            );
            
            // Prepare and set the Layout Manager for the RecyclerView
            recyclerView = view.findViewById(R.id.submitted_checklists_recycler_view);
            recyclerView.setLayoutManager(submittedLayoutManager);
            recyclerView.setAdapter(subRecyclerAdapter);
            recyclerView.invalidate();
            subRecyclerAdapter.notifyDataSetChanged();
        } else {
            subRecyclerAdapter.addNewItems(subSums);
        }


        // Stops the spinner, then records in preferences that checklists have downloaded; onResume
        // and the next onCreateView read that flag.
        if (swipeRefreshLayout.isRefreshing())
            swipeRefreshLayout.setRefreshing(false);

        // Checklists have daownloaded, send this out with a Shared Preference...
        setPreference("edu.nornedor.birds.checklists_downloaded", true);

        // Cleanup after the Load (Shut off the Shimmers) w/ 1 Second Buffer to ease transition
        Handler adapterHandler = new Handler();
        // After one second the shimmer is turned off, the scroll listeners are attached and
        // isLoaded is cleared, so the next page can be requested only after this delay.
        adapterHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("My Checklists finished... (delaying by 1 second to let things settle down)");
                showShimmer(false);
                // Initialize our listener Trip Report container animation and method
                setScrollUpListener();
                
                isLoaded = false;
            }
        }, 1000);

        // If there are ids in the submissions table that DON'T match the server ids for the
        // plain vanilla page db table, delete the submission and all associated content

        // Start by going through the initial page
        if(page == 1 && settings.filteringCount() == 0) {
            // Stale-submission cleanup runs only for an unfiltered page 1, and starts by
            // collecting the uploadIds of the shown, trimmed rows.
            ArrayList<String> recyclerViewUploadIds = new ArrayList<>();
            for (SubmissionSummary subSum : subSums) {
                recyclerViewUploadIds.add(subSum.uploadId);
            }
    
            ArrayList<Long> submissionIdsToDelete = new ArrayList<>();
            // Each deletion candidate listed by the activity whose uploadId is not among the shown
            // rows has its _ID queued.
            for (Submission localSub : ((MyChecklistsTabbedActivity) getActivity()).potentialSubsToDelete) {
                if (!recyclerViewUploadIds.contains(localSub.uploadId)) {
                    submissionIdsToDelete.add(localSub._ID);
                }
            }
    
            // Delete the stale submissions after a delay
            if(submissionIdsToDelete.size() > 0) {
                
                Handler deletionHandler = new Handler();
                // The worker call is posted to run 5000 ms later instead of running during the
                // merge.
                deletionHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SubmissionUtils.deleteSubmissionsWorkerCall(activity, submissionIdsToDelete);
                        
                    }
                }, 5000);
            }
        }

    }

    // Add touch and scroll listeners to the RecyclerView
    private void setScrollUpListener() {

        // On a touch release, the next page is requested when the list can still scroll up, fewer
        // than REFRESH_BUFFER items lie below the last visible one and no page is loading. For
        // example, with 100 items and item 85 last visible, 15 is below 20, so page goes up by
        // one. Returning false leaves the touch to the RecyclerView.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    int leftToScroll = subRecyclerAdapter.getItemCount() -
                            submittedLayoutManager.findLastVisibleItemPosition();
                    // isLoaded holds off a second page while one is still loading, as the scroll
                    // listener below does.
                    if (recyclerView.canScrollVertically(-1) && leftToScroll < REFRESH_BUFFER && !isLoaded) {
                        isLoaded = true;
                        page++;
                        swipeRefreshLayout.setRefreshing(true);
                        grabChecklists();
                    }
                }
                return false;
            }
        });
        // Reaching the very bottom while idle also requests the next page, through
        // loadInterimSkeletons, which also shows the shimmer. isLoaded keeps this trigger and the
        // touch trigger from both firing for the same page.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (!recyclerView.canScrollVertically(1) &&
                        recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && !isLoaded) {
                    isLoaded = true;
                    loadInterimSkeletons();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scrolling down hides the activity's trip report container and scrolling up shows
                // it; a dy of 0 changes nothing.
                super.onScrolled(recyclerView, dx, dy);

                // Animate out or in the Trip Report filler gradient here
                if (dy > 0) { // Scrolling down into view
                    ((MyChecklistsTabbedActivity)activity).tripReportContainer.setVisibility(View.GONE);
                } else if (dy < 0) { // Scrolling off-screen
                    ((MyChecklistsTabbedActivity)activity).tripReportContainer.setVisibility(View.VISIBLE);
                }
            }

        });

    }

    /**
     * Advances the page and shows the shimmer before the request, so the placeholder state stays
     * visible until the merge's delayed step turns it off.
     */
    private void loadInterimSkeletons() {
        page++;
        showShimmer(true);
        // Prompt a new API Call
        swipeRefreshLayout.setRefreshing(true);
        grabChecklists();

    }

    /**
     * Forwards to the current adapter, so it acts on whichever adapter the last load step
     * installed.
     */
    private void showShimmer(boolean isEnabled) {
        subRecyclerAdapter.showShimmer(isEnabled);
    }

    /**
     * Written with apply(), so the value is visible in memory at once and saved to disk
     * asynchronously.
     */
    private void setPreference(String key, boolean state){
        SharedPreferences prefs = Utilities.getPrefs(activity);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(key, state);
        prefsEditor.apply();
    }

    /**
     * Takes new sort and filter settings and reloads from the local database, which leads on to a
     * server request when online. page is left unchanged here, so setPage decides which page that
     * request asks for.
     */
    public void updateChecklists(MyChecklistsSortAndFilterSettings sortFilterSettings) {
        settings = sortFilterSettings;
        loadFromInternalDB();
    }

    public void setPage(int input) { page = input; }

    /**
     * Records the position and scrolls to it; recyclerView must already have its layout manager,
     * as displayExistingSubs ensures.
     */
    public void setAdapterPosition(int position) {
        viewAcceptedSubmissionPosition = position;
        recyclerView.getLayoutManager().scrollToPosition(viewAcceptedSubmissionPosition);
    }

}
