/*
 * Shows a checklist that was already uploaded, with actions to share it, open it in a browser or
 * edit it. The submission comes from an ID extra; failing that, it comes from a subId query
 * parameter on the launching URI, in which case the checklist may be downloaded first and the
 * database polled until it appears. Editing runs as a chain of asynchronous steps:
 * getSubmissionForEdit downloads the latest JSON and handleSubChecklistForEditJSON builds a fresh
 * Submission and resolves its portal and location. setUpLocChecklist then starts the checklist
 * loader, onLoadFinished saves the location, and handleObsChecklistForEditJSON saves observations
 * and tracks before SubmissionActivity opens in edit mode. The fields bLoc, classSub,
 * classJsonObject, fastForward, deleteDialog and progressDialog carry state between these steps.
 * While TrackService runs, a banner fed by two local broadcast receivers replaces the edit menu.
 */
package edu.nornedor.birds.ebird.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.SQLException;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.fragments.AcceptedSubmissionFragment;
import edu.nornedor.birds.ebird.operations.GenericDownload;
import edu.nornedor.birds.ebird.services.TrackService;
import edu.nornedor.birds.ebird.util.BreedingCodeUtils;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebird.util.NetworkUtils;
import edu.nornedor.birds.ebird.util.SubmissionUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.database.CheckedTaxaDBFetchTask;
import edu.nornedor.birds.ebirdcore.edits.EditSubmissionDownloadRequest;
import edu.nornedor.birds.ebirdcore.loaders.ChecklistNetworkLoader;
import edu.nornedor.birds.ebirdcore.loaders.NetworkLoader;
import edu.nornedor.birds.ebirdcore.loaders.NetworkLoaderCallbacks;
import edu.nornedor.birds.ebirdcore.models.AuthenticationManager;
import edu.nornedor.birds.ebirdcore.models.Behavior;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation$Table;
import edu.nornedor.birds.ebirdcore.models.Checklist;
import edu.nornedor.birds.ebirdcore.models.EBirdModel;
import edu.nornedor.birds.ebirdcore.models.LocationTrack;
import edu.nornedor.birds.ebirdcore.models.Observation;
import edu.nornedor.birds.ebirdcore.models.ObservationTaxon;
import edu.nornedor.birds.ebirdcore.models.Portal;
import edu.nornedor.birds.ebirdcore.models.Portal$Table;
import edu.nornedor.birds.ebirdcore.models.Submission;
import edu.nornedor.birds.ebirdcore.models.Submission$Table;
import edu.nornedor.birds.ebirdcore.models.SubmissionSession;
import edu.nornedor.birds.ebirdcore.models.User;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;
import edu.nornedor.birds.ebirdcore.util.EdgeToEdgeUtil;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the results of the location checklist loader through NetworkLoaderCallbacks, which is
 * the step between building the edited submission and importing its observations.
 */
public class AcceptedSubmissionActivity extends BaseActivity implements NetworkLoaderCallbacks<Checklist> {
    /**
     * The loader ID passed to initLoader in setUpLocChecklist and checked in onCreateLoader; any
     * other ID yields no loader.
     */
    private static final int CHECKLIST_LOADER_ID = 0;
    /**
     * Holds this activity, so anonymous callbacks and dialogs can reach it without a qualified
     * this.
     */
    private Activity activity;

    private MenuItem editMetaData;
    private Submission submission;
    /**
     * Zero means the launching intent carried no ID extra, and the value must then be resolved
     * from the URI's subId.
     */
    private long submissionID;
    private SubmissionSession submissionSession;
    private ProgressDialog progressDialog;
    private AcceptedSubmissionFragment fragment;
    /**
     * The downloaded checklist JSON is parked here until the loader finishes, because
     * onLoadFinished has no other way to reach it.
     */
    private JSONObject classJsonObject;
    /**
     * The Submission built from the download, kept with classJsonObject for onLoadFinished.
     */
    private Submission classSub;
    /**
     * The birding location of the checklist being edited. onCreateLoader reads it, so it must be
     * set before setUpLocChecklist starts the loader.
     */
    private BirdingLocation bLoc;
    private TextView lastUpdated;
    private boolean displaySciName;
    private String locale;
    private String preferredNameDisplay;
    /**
     * False while TrackService is running. It greys out the edit menu item and is passed on to the
     * fragment.
     */
    public boolean enableMenus = true;
    /**
     * Recorded by getSubmissionForEdit and forwarded as an extra to SubmissionActivity when
     * editing starts.
     */
    private boolean fastForward = false;
    public boolean toMap = false;
    /**
     * Besides being forwarded, this flag makes handleObsChecklistForEditJSON delete the
     * submission's tracks after import.
     */
    public boolean deleteDialog = false;
    private ImageView trackWarningClockIcon, trackWarningMapIcon;
    private TextView trackWarningClockText, trackWarningMapText;
    /**
     * The upload ID is appended to this prefix for both the share text and the browser link.
     */
    public static final String GO_TO_CHECKLIST_URL = "https://ebird.org/checklist/";
    /**
     * Set when the submission was found from the URI, so that up and back return to FeatureStart
     * and not to whatever launched this screen.
     */
    private boolean sourceWasDeepLink = false;
    private CollapsingToolbarLayout collToolbar;

    /**
     * Every path that finds a submission ID ends in doRestOfOnCreate, which sets the layout. Until
     * then the activity shows no content of its own.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        // A missing extra gives the default 0, which is treated as "no ID".
        submissionID = getIntent().getLongExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", 0);
        if (submissionID == 0) { //It's possible the user opened this via a universal deep link
            Uri uri = getIntent().getData();
            if (uri != null && uri.getQueryParameter("subId") != null) {
                // Surrounding whitespace is trimmed so that the value matches the stored uploadId
                // exactly.
                final String checklistId = uri.getQueryParameter("subId").trim();
                // querySingle returns the first row with this uploadId, or null if none is stored
                // yet.
                Submission matchingSubmission = SQLite.select()
                        .from(Submission.class)
                        .where(Submission$Table.uploadId.eq(checklistId))
                        .querySingle();
                if (matchingSubmission != null) { //the checklist to open is already in the database, open it
                    submissionID = matchingSubmission._ID;
                    sourceWasDeepLink = true;
                    doRestOfOnCreate();
                } else { //the checklist to open is not in the local database, download and parse it
                    SubmissionUtils.getSingleChecklistFromDeepLink(activity, checklistId);
                    // The download is not awaited. The lookup runs every 2000 ms until the
                    // checklist is stored, or the screen is gone (the download's error dialog
                    // closes it).
                    new Handler().postDelayed(new Runnable() { //Wait until the checklist has finished downloading to do our part
                        @Override
                        public void run() {
                            Submission matchingSubmission = SQLite.select()
                                    .from(Submission.class)
                                    .where(Submission$Table.uploadId.eq(checklistId))
                                    .querySingle();
                            if (matchingSubmission != null) { //the checklist to open is already in the database, open it
                                submissionID = matchingSubmission._ID;
                                sourceWasDeepLink = true;
                                doRestOfOnCreate();
                            } else if (!isDestroyed()) {
                                // Here this is the Runnable itself, so reposting it reruns the
                                // same lookup after a further 2000 ms.
                                new Handler().postDelayed(this, 2000);
                            }
                        }
                    }, 2000);
                }
            }
        } else { //We have the proper ID number, let's go
            doRestOfOnCreate();
        }
    }

    /**
     * Needs submissionID to be set first. It loads the submission session, builds the toolbar and
     * title, reads the name display preferences, starts the asynchronous taxa fetch and decides
     * whether the tracking banner is shown.
     */
    private void doRestOfOnCreate() {
        submissionSession = new SubmissionSession(submissionID);
        submission = submissionSession.getSubmission();

        setContentView(R.layout.activity_accepted_submission);
        EdgeToEdgeUtil.insetEdges((CoordinatorLayout)findViewById(R.id.acceptedCoordinator), true, true);
        lastUpdated = (TextView)findViewById(R.id.lastUpdated);
        // The update time is shown in the submission's own time zone, not the device's.
        String last_update = activity.getString(R.string.edits_last_update, EBirdUtils.submissionDateToStringEmphasisingTime(EBirdUtils.getTimeZoneIndependentDateString(submission.updatedAt, submission.timeZone)));
        lastUpdated.setText(last_update);
        MaterialToolbar toolbar = findViewById(R.id.acceptedToolbar);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setHomeAsUpIndicator(R.drawable.lichen_ic_arrow_left);

        // The date line is converted with the submission's time zone, while the time line is
        // formatted straight from startTime.
        String dateLine = EBirdUtils.checklistsViewDateToString(EBirdUtils.getTimeZoneIndependentDateString(submission.startTime, submission.timeZone));
        String timeLine = EBirdUtils.submissionTimeOnlyToReducedString(submission.startTime);

        collToolbar = findViewById(R.id.acceptedCollapsingToolbar);
        // The title is HTML, with the date in bold dark text followed by the time in grey.
        collToolbar.setTitle(Html.fromHtml("<b><font color=\"#131B1B\">"+dateLine+"</font></b> <font color=\"#879292\">" + timeLine + "</font> "));
        // The fragment comes from the layout and must be found before setUpData, because the fetch
        // callback writes into it.
        fragment = (AcceptedSubmissionFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

        // When the preference is "both", the alternate setting decides whether scientific names
        // come first. Otherwise the plain scientific-name setting decides.
        preferredNameDisplay = Utils.getPreferredNameDisplay(this);
        if (preferredNameDisplay.equals(getString(R.string.both))) {
            displaySciName = Utils.getAlternatePreferredNameDisplay(this);
        } else {
            displaySciName = Utils.isDisplayNameScientific(this);
        }
        locale = EBirdUtils.taxonomyLocale(this);

        // Runs asynchronously. The taxa reach the session and the fragment only when the fetch
        // completes, after the rest of this method has run.
        setUpData();

        RelativeLayout trackWarningLayout = (RelativeLayout)findViewById(R.id.track_warning_layout);
        trackWarningClockText = (TextView) findViewById(R.id.trackWarningClockText);
        trackWarningMapText = (TextView) findViewById(R.id.trackWarningMapText);
        trackWarningClockIcon = (ImageView) findViewById(R.id.trackWarningClockIcon);
        trackWarningMapIcon = (ImageView) findViewById(R.id.trackWarningMapIcon);
        trackWarningClockIcon.setColorFilter(activity.getResources().getColor(R.color.base_color_icon_info), PorterDuff.Mode.SRC_IN);
        trackWarningMapIcon.setColorFilter(activity.getResources().getColor(R.color.base_color_icon_info), PorterDuff.Mode.SRC_IN);

        // The bottom spacer gets 60 dp of margin while the banner is shown, to leave room for it,
        // and 0 otherwise.
        LinearLayout spacer = findViewById(R.id.exploreBottomPaddingSpace);
        LinearLayout.LayoutParams spacerParams  = (LinearLayout.LayoutParams) spacer.getLayoutParams();

        // An active tracking session takes priority: the banner sends the user back to the live
        // checklist, and editing here is turned off.
        if (Utils.isServiceRunning(activity, TrackService.class)) { //Is the TrackService running?
            trackWarningLayout.setVisibility(View.VISIBLE);
            trackWarningLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { //If we are tracking, kick the user back into the tracking UI
                    startActivity(Utils.gotoLiveCheckList(activity));
                    activity.finish();
                }
            });
            enableMenus = false;
            spacerParams.bottomMargin = Utils.convertDpToPx(60, getResources().getDisplayMetrics());
        } else {
            trackWarningLayout.setVisibility(View.GONE);
            enableMenus = true;
            spacerParams.bottomMargin = Utils.convertDpToPx(0, getResources().getDisplayMetrics());
        }

        // Lets the fragment apply the same editing rule as the options menu.
        fragment.setEnableMenus(enableMenus);
        setUpFinishBroadcastReceiver();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reads enableMenus when the menu is built. A disabled edit item keeps its icon at alpha
        // 64 of 255, about a quarter of full opacity.
        getMenuInflater().inflate(R.menu.menu_accepted_checklist, menu);
        editMetaData = menu.findItem(R.id.edit_link);

        if (!enableMenus) {
            editMetaData.getIcon().setAlpha(64);
            editMetaData.setEnabled(false);
        } else {
            editMetaData.getIcon().setAlpha(255);
            editMetaData.setEnabled(true);
        }

        return true;
    }

    /**
     * Every branch returns true, so each selected item counts as handled here.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.share_link) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The shared text is the checklist URL built from the submission's uploadId.
            String linkToChecklist = GO_TO_CHECKLIST_URL + submission.uploadId;
            sendIntent.putExtra(Intent.EXTRA_TEXT, linkToChecklist);
            sendIntent.putExtra(Intent.EXTRA_TITLE, "Share checklist");
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, null));
        }
        if (id == R.id.browser_link) {
            Bundle eventBundle = new Bundle();
            // Logs an analytics event with an empty bundle before opening the web checklist.
            Utils.logEvent("View_Web_Checklist", eventBundle);
            Utilities.openURL(GO_TO_CHECKLIST_URL + submission.uploadId, this);

        }
        if (id == R.id.edit_link) {
            // Hands the edit request to the fragment. kickInEditingFromTrackEditing and
            // kickInDeletionFromMapView call the same method with other flag combinations.
            fragment.handleEditingChecklist(true, false, false);
        }

        if (id == android.R.id.home) {
            // For a submission reached through the URI, FeatureStart is brought to the front so
            // that up leads to the checklists view. This activity finishes either way.
            if (sourceWasDeepLink) { //We need to go 'up' to the checklists view
                Intent intent = new Intent(this, FeatureStart.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                finish();
            }
            activity.finish();
        }
        return true;
    }

    /**
     * Fetches the checked taxa for this submission in the background, using the chosen name
     * display and taxonomy locale, and stores them in both the session and the fragment on
     * completion.
     */
    private void setUpData() {
        CheckedTaxaDBFetchTask fetchTask = new CheckedTaxaDBFetchTask();
        fetchTask.execute(submission._ID, displaySciName, locale, new CheckedTaxaDBFetchTask.OnPostExecuteListener() {
            public void onPostExecute(List<ObservationTaxon> checkedTaxa) {
                submissionSession.setCheckedTaxa(checkedTaxa);
                fragment.setTaxa(checkedTaxa);
            }
        });
    }

    /**
     * Starts the edit chain. The two flags are stored on fields because they are needed only after
     * several asynchronous steps, and checkAuth reuses them when it retries. A progress dialog
     * stays up until the download succeeds or fails.
     */
    public void getSubmissionForEdit(final String uploadID, boolean final_fast_forward, boolean final_delete_dialog) {
        this.fastForward = final_fast_forward;
        this.deleteDialog = final_delete_dialog;
        progressDialog = DialogUtils.showIndeterminateProgressDialog(this, "Edit checklist", "Downloading latest version...");

        final EditSubmissionDownloadRequest request = new EditSubmissionDownloadRequest(this, uploadID);
        request.grabJsonObjectData(new EditSubmissionDownloadRequest.VolleyCallback() {
            public void onSuccess(String result) {
                // The dialog is dismissed only while the activity is not finishing. Parsing runs
                // in either case.
                if (!activity.isFinishing()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
                // Continues with the raw response body. A parse failure there only logs, since the
                // dialog is already gone.
                handleSubChecklistForEditJSON(result, uploadID);
            }

            public void onError(VolleyError error) {
                if (!activity.isFinishing()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
                // The status defaults to 500 so that a response with no networkResponse is
                // reported as a server problem. In that case the server alert is shown once,
                // from the catch.
                int statusCode = 500;
                try {
                    // A missing networkResponse throws here. For example, a timeout with no
                    // response goes to the catch and shows the server alert. A 503 shows the same
                    // alert below, and a 404 reaches the unknown-error branch.
                    statusCode = error.networkResponse.statusCode;
                } catch (Exception ex) {
                    MaterialDialogUtils.materialAlert(activity, getString(R.string.server_problem_title), getString(R.string.server_problem_message));
                    return;
                }
                if (statusCode >= 500) {
                    MaterialDialogUtils.materialAlert(activity, getString(R.string.server_problem_title), getString(R.string.server_problem_message));
                } else {
                    // Throwable.toString returns just the class name only when the message is
                    // null, so this matches an AuthFailureError that has no message.
                    boolean authExceptionOccurred = error.toString().equals("com.android.volley.AuthFailureError");
                    if (authExceptionOccurred) {
                        MaterialDialogUtils.materialAlert(activity, activity.getString(R.string.auth_error), activity.getString(R.string.authentication_error_text), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The same upload ID is carried into the password dialog so that a
                                // successful sign-in can restart the download.
                                handleUpdatingPasswordAndRefresh(activity, uploadID);
                            }
                        });
                    } else {
                        MaterialDialogUtils.materialAlert(activity, getString(R.string.unknown_error), getString(R.string.unknown_error_occurred));
                    }
                }
            }
        });
    }

    /**
     * Prompts for a new password. Update saves it through the current user and then verifies it
     * with checkAuth, while Cancel only closes the dialog and ends the edit attempt.
     */
    private void handleUpdatingPasswordAndRefresh(final Activity activity, final String subId) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog alertDialog = builder.create();

        LayoutInflater inflater = activity.getLayoutInflater();
        View updatePasswordDialogView = inflater.inflate(R.layout.dialog_update_password, null);

        final TextInputEditText passwordEditText = (TextInputEditText) updatePasswordDialogView.findViewById(R.id.updatePasswordEditText);
        // The field keeps the default typeface while the transformation method masks the typed
        // characters.
        passwordEditText.setTypeface(Typeface.DEFAULT);
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

        alertDialog.setView(updatePasswordDialogView);

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.update).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String newPassword = passwordEditText.getText().toString();

                // The new password is stored before checkAuth requests a token, so the token
                // request can use it.
                User.getCurrentUser(activity).changePassword(newPassword, activity);
                dialog.dismiss();
                checkAuth(subId);
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.cancel).toUpperCase(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Checks the stored credentials by obtaining an HTTP Basic token and sending an authenticated
     * GET. Success reruns getSubmissionForEdit with the saved flags, and any failure shows the
     * sign-in failed alert.
     */
    private void checkAuth(final String subId) {
        AuthenticationManager.getInstance(activity).getCurrentUserAuthToken("edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic", activity, new AuthenticationManager.OnAuthTokenObtainedListener() {
            @Override
            public void onAuthTokenObtained(final String authToken) {

                StringRequest stringRequest = new StringRequest(Request.Method.GET, NetworkUtils.urlForRequest_PrefsUpdate(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response body is ignored; a successful reply alone shows the
                        // credentials work.
                        getSubmissionForEdit(subId, fastForward, deleteDialog);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MaterialDialogUtils.materialAlert(activity, edu.nornedor.birds.ebirdcore.R.string.account_information_signing_in_failed_alert_title, edu.nornedor.birds.ebirdcore.R.string.account_information_signing_in_failed_alert_message);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // Each request carries the API key header plus the Basic token.
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("X-eBirdApiToken", EBirdCoreConstants.getApiKey());
                        headers.put("Authorization", "Basic " + authToken);
                        return headers;
                    }
                };
                // Volley waits 7500 ms for the first try. With one retry and a backoff multiplier
                // of 1.0, the timeout grows by 7500 ms, so the retry waits 15000 ms.
                DefaultRetryPolicy policy = new DefaultRetryPolicy(7500, 1, 1.0F);
                stringRequest.setRetryPolicy(policy);
                EBirdRequestQueue.getInstance().getRequestQueue().add(stringRequest);
            }

            @Override
            public void onAuthTokenObtainFailed() {
                Log.d("No Authentication Token available");
                MaterialDialogUtils.materialAlert(activity, edu.nornedor.birds.ebirdcore.R.string.account_information_signing_in_failed_alert_title, edu.nornedor.birds.ebirdcore.R.string.account_information_signing_in_failed_alert_message);
            }
        });
    }

    /**
     * Turns the downloaded checklist JSON into a new local Submission. Local copies of the same
     * upload are pruned first, then the portal and location are resolved. If the location is not
     * stored, it is downloaded before the loader step continues. Missing required keys end in a
     * JSONException and an error alert.
     */
    private void handleSubChecklistForEditJSON(String JsonString, final String uploadID) {
        // obsDt is parsed with this pattern in the device's default time zone, which is also
        // stored as the submission's time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(JsonString);
        } catch (JSONException e) {
            Log.d(e.getMessage());
        }

        if (jsonObject != null) {
            // Runs before the new Submission is saved, so the kept older row and the new one are
            // the only local copies of this upload afterwards.
            deleteDuplicateSubmissions(uploadID);
            try {
                final Submission sub = new Submission();
                // Marks the object as not yet a stored row.
                sub._ID = -1;
                sub.uploadId = uploadID;
                sub.protocolId = jsonObject.getString("protocolId");

                TimeZone tz =  TimeZone.getDefault();
                sub.timeZone = tz.getID();
                Date startDate = null;
                try {
                    startDate = simpleDateFormat.parse(jsonObject.getString("obsDt"));
                } catch (ParseException e) {
                    Log.d(e.getMessage());
                }
                // Stays null if obsDt does not match the pattern, because the ParseException is
                // only logged.
                sub.startTime = startDate;

                if (jsonObject.has("effortDistanceKm")) {
                    // The distance is stored in miles and set only when the key is present.
                    sub.distance = Utilities.kmToMiles(jsonObject.getDouble("effortDistanceKm"));
                }
                if (jsonObject.has("subAuxAi")) {
                    // Only a non-empty subAuxAi array sets soundId. Leaving the key out, or
                    // sending an empty array, leaves the field untouched.
                    if (jsonObject.getJSONArray("subAuxAi").length() > 0) {
                        sub.soundId = true;
                    }
                }
                if (jsonObject.has("durationHrs")) {
                    // Hours are turned into whole minutes, truncated. For example, 1.5 becomes 90,
                    // and 0.26 becomes 15.60 and then 15.
                    sub.duration = BigDecimal.valueOf(jsonObject.getDouble("durationHrs")).multiply(BigDecimal.valueOf(60)).intValue();
                }

                sub.comments = jsonObject.optString("comments", "");
                // getBoolean throws if allObsReported is missing, which sends the method to the
                // error alert below.
                sub.allReported = jsonObject.getBoolean("allObsReported");
                sub.setUser(User.getCurrentUser(activity));//We know it will belong to the current logged in user
                // Missing values default to 1 observer and 0 species.
                sub.observers = jsonObject.optInt("numObservers", 1);
                sub.numSpecies = jsonObject.optInt("numSpecies", 0);
                sub.userDisplayName = jsonObject.optString("userDisplayName", "");

                // optDouble returns NaN when effortAreaHa is absent.
                sub.area = jsonObject.optDouble("effortAreaHa");

                // optString gives the text form of the value, or "" if absent. Text of two
                // characters or fewer is dropped, so an empty array, which serialises as "[]",
                // leaves projectsList unset.
                String projIds = jsonObject.optString("projectIds").toString();
                if(projIds.length()>2){
                    sub.projectsList = projIds;
                }

                sub.status = "processing";//all of the submissions being handled here will be downloaded, therefore they must have already been saved

                //lets grab the portal and the location and associate them here
                Portal p = SQLite.select().from(Portal.class).where(Portal$Table.portalID.is(jsonObject.getString("projId"))).querySingle();
                sub.setPortal(p);
                bLoc = SQLite.select()
                        .from(BirdingLocation.class)
                        .where(BirdingLocation$Table.locationID.is(jsonObject.getString("locId")))
                        .querySingle();
                // On this branch the submission is not saved here. It is first saved in
                // onLoadFinished, after the downloaded location has been stored.
                if (bLoc == null) {//Couldn't find in database, download it and install it
                    bLoc = new BirdingLocation();
                    // A final copy is needed so the anonymous callback can capture the JSON.
                    final JSONObject finalJsonObject = jsonObject;
                    // Requests the location's info for the locId given in the checklist JSON.
                    GenericDownload gd = new GenericDownload(this, "ref/location/info/" + jsonObject.getString("locId"));
                    gd.grabStringData(new GenericDownload.VolleyCallback() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                // The downloaded JSON fills the same bLoc instance that
                                // onCreateLoader will later read.
                                bLoc.loadFromJsonObject(new JSONObject(result));
                                bLoc.save();
                                classJsonObject = finalJsonObject;
                                classSub = sub;
                                setUpLocChecklist();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                MaterialDialogUtils.materialAlert(activity, R.string.dialog_downloading_checklist_error_title, R.string.dialog_downloading_checklist_error_message);
                            }
                        }
                    }, false); //don't use cached results -- not in database to begin with so nothing to cache
                } else {//location is already in the database, let's check our checklist

                    // The location is already stored, so the submission can be linked and saved at
                    // once.
                    sub.setLocation(bLoc);
                    sub.save();
                    classJsonObject = jsonObject;
                    classSub = sub;
                    setUpLocChecklist();
                }
            } catch (JSONException e) {
                Log.d(e.getMessage());
                MaterialDialogUtils.materialAlert(activity, R.string.dialog_downloading_checklist_error_title, R.string.dialog_downloading_checklist_error_message);
            }
        } else {
            Log.d("Cannot read checklist from server.");
        }
    }

    /**
     * May be called from a network callback, so showing the dialog is posted to the UI thread. If
     * a loader with this ID already exists, LoaderManager reuses it instead of creating a new one.
     */
    private void setUpLocChecklist() {
        progressDialog = DialogUtils.makeIndeterminateProgressDialog(this, getString(R.string.dialog_downloading_checklist_title), getString(R.string.dialog_downloading_checklist_message));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        });
        getSupportLoaderManager().initLoader(AcceptedSubmissionActivity.CHECKLIST_LOADER_ID, null, this);
    }

    /**
     * Imports the submission's auxiliary data and GPS track. Each coordinate is a JSON array read
     * as longitude, latitude, elevation and time, in that order. The method throws JSONException
     * on malformed data, which its caller turns into the error alert.
     */
    public void handleTrack(JSONObject jsonObject, Submission sub) throws JSONException{
        if (jsonObject.has("subAux")) {
            SubmissionUtils.handleSubAuxForEditJSON(jsonObject, sub);
        }
        if (jsonObject.has("track")) {
            JSONObject trackJson = jsonObject.getJSONObject("track");
            if (trackJson.has("geometry")) {
                JSONObject geoJson = trackJson.getJSONObject("geometry");
                if (geoJson.has("coordinates")) {
                    Date date = new Date();
                    DatabaseWrapper writableDb = EBirdDatabase.getDatabase();
                    // The timestamp triggers are turned off so that the createdAt and updatedAt
                    // values set below are kept. The finally block always turns them back on.
                    EBirdModel.setTimestampTriggersEnabled(LocationTrack.class, false);
                    JSONArray coordinatesJson = geoJson.getJSONArray("coordinates");
                    try {
                        // All points go into one transaction. On an SQLException none are
                        // committed, and the error is logged and passed on.
                        writableDb.beginTransaction();
                        for (int idx = 0; idx < coordinatesJson.length(); ++idx) {
                            JSONArray locationJson = coordinatesJson.getJSONArray(idx);
                            LocationTrack locationTrack = new LocationTrack();
                            locationTrack.setSubmissionID(sub._ID);
                            locationTrack.setLon(locationJson.getDouble(0));
                            locationTrack.setLat(locationJson.getDouble(1));
                            locationTrack.setElevation(locationJson.getDouble(2));
                            locationTrack.setTime(locationJson.getLong(3));
                            // Imported points get a fixed accuracy of 1 and are marked valid.
                            locationTrack.setAccuracy(1.f);
                            locationTrack.setValid(1);
                            locationTrack.createdAt = date;
                            locationTrack.updatedAt = date;
                            locationTrack.save();
                        }
                        writableDb.setTransactionSuccessful();
                    } catch (SQLException e) {
                        Log.d(e.getMessage());
                        // Rethrowing as JSONException lets the caller handle a database failure
                        // with the same alert as bad JSON.
                        throw new JSONException(e.getMessage());
                    } finally {
                        // A JSONException from a bad coordinate skips setTransactionSuccessful, so
                        // the transaction ends without being marked successful.
                        writableDb.endTransaction();
                        EBirdModel.setTimestampTriggersEnabled(LocationTrack.class, true);
                    }
                }
            }
        }
    }

    /**
     * Saves one Observation per element of "obs". The obsAux entries are folded into distance,
     * flight and behaviour counts. The track is then imported and SubmissionActivity opens in edit
     * mode, which finishes this screen. On a JSONException the dialog is dismissed and an alert
     * shown, and this screen stays open.
     */
    private void handleObsChecklistForEditJSON(JSONObject jsonObject, Submission sub) {
        String[] flightCodes = EBirdCoreConstants.FLIGHT_AUX_CODES;
        String[] behaveCodes = EBirdCoreConstants.BEHAVE_AUX_CODES;
        // Only breeding codes found in this set are kept on an observation.
        Set<String> hebrewBreedingCodes = BreedingCodeUtils.getHebrewCodes().keySet();
        try {
            JSONArray obsArray = jsonObject.getJSONArray("obs");

            for(int i=0; i<obsArray.length(); i++){
                // Each element is re-parsed from its string form into its own JSONObject.
                final String fetchedData = obsArray.get(i).toString();

                JSONObject currentObs = new JSONObject(fetchedData);
                Observation newObs = new Observation();
                newObs.speciesCode = currentObs.getString("speciesCode");
                String asString = (currentObs.getString("howManyStr"));
                // A count of "X" is stored as -1. Any other value must be an integer string.
                if (asString.equals("X"))
                    asString = "-1";
                newObs.count = Integer.valueOf(asString);
                JSONArray objAuxArray;
                newObs.comments = currentObs.optString("comments", "");

                objAuxArray = currentObs.optJSONArray("obsAux");
                ArrayList<Behavior> behaveList = new ArrayList<Behavior>();

                if(objAuxArray!=null) {

                    // Fixed slots hold the aux values: 3 distance bands that default to "", 4
                    // flight codes and 6 behaviour codes that default to "0". Flight and behaviour
                    // slots are indexed by each code's position in its constant array.
                    String[] tempHB = new String[3];
                    Arrays.fill(tempHB,"");
                    String[] tempFL = new String[4];
                    Arrays.fill(tempFL,"0");
                    String[] tempBV = new String[6];
                    Arrays.fill(tempBV,"0");

                    // These flags record whether any aux of each kind appeared, so the matching
                    // field is written only when the server sent that kind.
                    boolean db = false;
                    boolean fl = false;
                    boolean bh = false;

                    for(int k=0; k<objAuxArray.length(); k++){
                        JSONObject obsAux = objAuxArray.getJSONObject(k);
                        String tempObsAux = obsAux.getString("fieldName");
                        if(tempObsAux.equals("breeding_code")){

                            newObs.breedingCode = obsAux.optString("auxCode", "");
                            // A code missing from the Hebrew code set is blanked, not kept.
                            if (!hebrewBreedingCodes.contains(newObs.breedingCode)){
                                newObs.breedingCode = "";
                            }

                        } else if(tempObsAux.equals("distanceBand")){
                            String auxCode = obsAux.optString("auxCode", "");
                            if(auxCode.equals("within")){tempHB[0] = obsAux.optString("value", "");}
                            if(auxCode.equals("within-2")){tempHB[1] = obsAux.optString("value", "");}
                            if(auxCode.equals("outside")){tempHB[2] = obsAux.optString("value", "");}

                            db = true;
                        }else if(tempObsAux.equals("ramFlight")){
                            String auxCode = obsAux.optString("auxCode", "");
                            for (int z=0; z<flightCodes.length; z++) {
                                if (auxCode.equals(flightCodes[z])) {
                                    tempFL[z] = obsAux.optString("value", "");
                                }
                            }

                            fl = true;
                        }else if(tempObsAux.equals("ramBehavior")){
                            String auxCode = obsAux.optString("auxCode", "");
                            for(int r=0; r<behaveCodes.length; r++){
                                if(auxCode.equals(behaveCodes[r])){
                                    tempBV[r] = obsAux.optString("value", "");
                                }
                            }
                            bh = true;
                        }
                    }


                    if(db){
                        List<String> tempList = new ArrayList<String>();
                        for (int c=0; c<3; c++){
                            tempList.add(tempHB[c]);
                        }
                        // List.toString joins the values with ", ". For example, only a "within"
                        // value of "3" gives "[3, , ]".
                        newObs.extraCounts = tempList.toString();
                    }

                    if(fl){
                        List<String> tempList = new ArrayList<String>();
                        for (int c=0; c<4; c++){
                            tempList.add(tempFL[c]);
                        }
                        // Unset flight slots stay "0". For example, one value of 2 in the second
                        // slot gives "[0, 2, 0, 0]".
                        newObs.flightCounts = tempList.toString();
                    }

                    if(bh){
                        List<String> tempList = new ArrayList<String>();
                        for (int c=0; c<6; c++){
                            tempList.add(tempBV[c]);
                        }
                        ArrayList<String> tem = new ArrayList<String>(tempList);
                        // All six behaviour slots together become one Behavior object, which is
                        // saved once the observation has an ID.
                        behaveList.add(SubmissionUtils.getBehaveObjectFromFields(tem));
                    }
                }

                JSONObject mediaCCount = currentObs.optJSONObject("mediaCounts");
                if(mediaCCount!=null) {
                    // optInt gives 0 for any missing media type.
                    newObs.photoCount = mediaCCount.optInt("P");
                    newObs.videoCount = mediaCCount.optInt("V");
                    newObs.audioCount = mediaCCount.optInt("A");
                }

                newObs.associateSubmission(sub);
                // The observation must be saved before its behaviours, because handleSavingBehaves
                // needs newObs._ID.
                newObs.save();
                SubmissionUtils.handleSavingBehaves(behaveList, newObs._ID);
            }

            // Runs after all observations are saved, and its JSONException shares the catch below.
            handleTrack(jsonObject, sub);

            if(deleteDialog){
                // This also removes any points that handleTrack has just imported for this
                // submission.
                Utils.deleteTracks(sub._ID);
            }

            Intent intentSubmission = new Intent(activity, SubmissionActivity.class);
            //here is where we forward to tracks view or checklist view by including or excluding the boolean
            intentSubmission.putExtra("TRACK_ENABLED", false);
            intentSubmission.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.id", sub._ID);
            // The extras tell SubmissionActivity to open this submission in edit mode with the
            // flags gathered earlier.
            intentSubmission.putExtra("ORIGIN", 1);
            // The location was set on the submission in onLoadFinished, before this method was
            // called.
            intentSubmission.putExtra("edu.nornedor.birds.ebird.intent.extra.submission.location_name", sub.getLocation().name);
            intentSubmission.putExtra("EDIT_MODE", true);
            intentSubmission.putExtra("edu.nornedor.birds.ebird.intent.offline.submission.fast.forward", fastForward);
            intentSubmission.putExtra("edu.nornedor.birds.ebird.intent.offline.submission.to.map", toMap);
            intentSubmission.putExtra("edu.nornedor.birds.ebird.intent.offline.submission.delete.dialog", deleteDialog);

            if (!activity.isFinishing()) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
            // This screen finishes once the editor has started, so going back does not return to
            // the old read-only view.
            startActivity(intentSubmission);
            finish();
        } catch (JSONException e){
            Log.d(e.getMessage());
            if (!activity.isFinishing()) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
            MaterialDialogUtils.materialAlert(activity, R.string.dialog_downloading_checklist_error_title, R.string.dialog_downloading_checklist_error_message);
        }


    }

    /**
     * Only CHECKLIST_LOADER_ID is served. The loader reads bLoc, which
     * handleSubChecklistForEditJSON has already set.
     */
    @Override
    public Loader<Checklist> onCreateLoader(int id, Bundle args) {
        if (id == CHECKLIST_LOADER_ID) {
            Log.d("Calling new CheckListLoader");
            return new ChecklistNetworkLoader(bLoc, this);
        }
        return null;
    }

    /**
     * The loaded checklist is saved on the location, and the location is then linked to classSub
     * and saved. Both rows must exist before the observations are attached to the submission.
     */
    public void onLoadFinished(Loader<Checklist> loader, Checklist result) {
        bLoc.setChecklist(result);
        bLoc.setUser(User.getCurrentUser(this));
        bLoc.save();
        classSub.setLocation(bLoc);
        classSub.save();
        sendFinishBroadcast();

        // Uses the JSON and Submission parked on the fields before the loader started.
        handleObsChecklistForEditJSON(classJsonObject, classSub);
    }

    /**
     * Only closes the progress dialog, if it is still showing.
     */
    public void onLoaderReset(Loader<Checklist> loader) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * The dialog is dismissed on the UI thread, while the alert call below runs on whatever thread
     * delivers the failure.
     */
    @Override
    public void onLoadFailed(NetworkLoader<Checklist> loader, final Exception e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d(e.getMessage());
                if (!activity.isFinishing()) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                }
            }
        });

        MaterialDialogUtils.materialAlert(this, R.string.dialog_downloading_checklist_error_title, R.string.dialog_downloading_checklist_error_message);
    }

    /**
     * Loads every local submission with this upload ID, sorted by updatedAt with the ascending
     * flag set, and deletes all but the first. With 3 rows it deletes indexes 2 and 1 and keeps
     * index 0; with 0 or 1 rows it deletes nothing.
     */
    private void deleteDuplicateSubmissions(String upID){
        List<Submission> oldSubmissions = SQLite.select()
                .from(Submission.class)
                .where(Submission$Table.uploadId.is(upID))
                .orderBy(Submission$Table.updatedAt, true)
                .queryList();

        for (int z=oldSubmissions.size(); z>1; z--){
            Submission temp = oldSubmissions.get(z-1);
            Log.d();
            SubmissionUtils.deleteSubmission(temp);
        }
    }

    public SubmissionSession getSubmissionSession() {
        return submissionSession;
    }

    /**
     * Updates the banner's distance from tracking broadcasts. A missing extra shows 0, and the
     * unit is shortened to the first two characters of the preferred unit name, so that name needs
     * at least two characters.
     */
    private BroadcastReceiver mTracksReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            double uniqueDistance = intent.getDoubleExtra("unique_distance", 0);

            trackWarningMapText.setText(String.format("%s %s",
                    Utils.distanceStringInPreferredUnit(uniqueDistance, activity),
                    Utils.getPreferredDistanceUnit(activity).substring(0,2)));
        }
    };
    /**
     * Milliseconds are cut down to whole seconds before formatting. For example, 125900 ms is
     * shown as 125 seconds.
     */
    private BroadcastReceiver mElapsedTimerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long elapsedMilliseconds = intent.getLongExtra("long_time", 0);
            trackWarningClockText.setText(Utils.getDurationString((int)(elapsedMilliseconds / 1000), true));
        }
    };

    /**
     * Called from onPause, onStop and onDestroy, so it can run more than once per visible period.
     * An IllegalArgumentException from unregistering is logged.
     */
    public void stopAllReceivers(){
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mTracksReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mElapsedTimerReceiver);
        } catch (IllegalArgumentException e){
            Log.d(e.getMessage());
        }
    }

    @Override
    protected void onPause() {
        stopAllReceivers();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the banner updates only while the screen
        // is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mTracksReceiver, new IntentFilter("tracks_update"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mElapsedTimerReceiver, new IntentFilter("timer_update"));
    }

    @Override
    public void onStop() {
        stopAllReceivers();
        super.onStop();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        if (sourceWasDeepLink) { //We need to go 'up' to the checklists view
            Intent intent = new Intent(this, FeatureStart.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            finish();
        }
        activity.finish();
    }

    @Override
    public void onDestroy() {
        stopAllReceivers();
        super.onDestroy();
    }

    /**
     * Starts editing with the second flag set. The fragment decides what that flag means.
     */
    public void kickInEditingFromTrackEditing() {
        fragment.handleEditingChecklist(true, true, false);
    }

    /**
     * Starts editing with the third flag set. The fragment decides what that flag means.
     */
    public void kickInDeletionFromMapView() {
        fragment.handleEditingChecklist(true, false, true);
    }
}
