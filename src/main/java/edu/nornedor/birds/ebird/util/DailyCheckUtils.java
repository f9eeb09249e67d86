/*
 * Runs the app's update checks from one Activity held in static fields. The constructor stores
 * that Activity and builds a shared ProgressDialog, and most static helpers read both, so it must
 * run first. dailyBackgroundTasks fetches an auth token and chains three network-bound workers.
 * getAndProcessUpdateManifest downloads a JSON array of objects whose keys name data sets and
 * whose values are update times; each time is compared with a stamp in SharedPreferences and a
 * fixed cutoff, and a newer one starts a download or update operation and advances the stamp. The
 * dialog helpers post their changes to the UI thread, so network and background callbacks can call
 * them.
 */
package edu.nornedor.birds.ebird.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.raizlabs.android.dbflow.sql.language.Delete;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.SettingsTabActivity;
import edu.nornedor.birds.ebird.operations.GenericDownload;
import edu.nornedor.birds.ebird.services.DailyAtlasBoundaryCheckWorker;
import edu.nornedor.birds.ebird.services.DailyPersLocCheckWorker;
import edu.nornedor.birds.ebird.services.DailyProjectCheckWorker;
import edu.nornedor.birds.ebird.services.TaxonomyWorker;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.models.AuthenticationManager;
import edu.nornedor.birds.ebirdcore.models.Centroid;
import edu.nornedor.birds.ebirdcore.models.Centroid$Table;
import edu.nornedor.birds.ebirdcore.models.EBirdModel;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;
import edu.nornedor.birds.ebirdcore.operations.BreedingCodesUpdateOperation;
import edu.nornedor.birds.ebirdcore.operations.PortalsUpdateOperation;
import edu.nornedor.birds.ebirdcore.operations.ProtocolsUpdateOperation;
import edu.nornedor.birds.ebirdcore.operations.SubMetaDataUpdateOperation;
import edu.nornedor.birds.ebirdcore.util.CommonNameUtils;
import edu.nornedor.birds.ebirdcore.util.EBirdUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import needle.Needle;
import needle.UiRelatedProgressTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyCheckUtils {

  /**
   * The Activity set by the constructor. Dialogs, preferences, WorkManager and the settings screen
   * all go through it, and a static method called before any instance is built finds it null.
   */
  private static Activity instance;
  /**
   * One dialog shared by every step. The constructor builds it, getAndProcessUpdateManifest
   * replaces it with an indeterminate dialog, and the centroid path then reconfigures that same
   * object as a horizontal bar.
   */
  private static ProgressDialog progressDialog;
  /**
   * Minute-precision format used both to parse manifest values and to write the stamps, so a
   * stored stamp and a manifest value compare at the same precision.
   */
  private static SimpleDateFormat updateDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm",
          Locale.US);
  private static int packUpdateCount = 0;


  /**
   * Only stores the Activity and a new dialog in static fields; a later constructor call replaces
   * both for every static method.
   */
  public DailyCheckUtils(Activity inst) {
    instance = inst;
    progressDialog = new ProgressDialog(instance, R.style.AlertDialog_Rounded);
  }

  /**
   * Enqueues the taxonomy worker
   *
   * @param changeInLocale    Locale has changed
   * @param overrideFileCheck ignore module files not changing
   * @param constraints       work constraints
   */
  public static void callCommonTaxonomyWorker(Activity instance, boolean changeInLocale, boolean
          overrideFileCheck,
                                              Constraints constraints) {
    // With overrideFileCheck true, only the override flag is set, so changeInLocale is dropped and
    // no locale_change value is sent. Example: the call (false, true) sends just override=true,
    // which is what handleCommonNames does; (true, false) sends locale_change=true and
    // override=false.
    Data.Builder builder = new Data.Builder();
    if (overrideFileCheck) {
      builder.putBoolean("edu.nornedor.birds.ebird.taxonomy.override", true);
    } else {
      builder.putBoolean("edu.nornedor.birds.ebird.locale_change", changeInLocale);
      builder.putBoolean("edu.nornedor.birds.ebird.taxonomy.override", false);
    }
    // The worker is tagged "auth" like the daily workers and runs only once the caller's
    // constraints are met.
    OneTimeWorkRequest taxonomyWorkRequest = new OneTimeWorkRequest.Builder(TaxonomyWorker.class)
            .addTag("auth")
            .setInputData(builder.build())
            .setConstraints(constraints)
            .build();

    WorkManager.getInstance(instance).enqueue(taxonomyWorkRequest);
  }


  /**
   * Fills the shared dialog as a non-cancelable horizontal bar. It is skipped when the Activity is
   * finishing, because a dialog cannot be shown on a finishing Activity's window.
   */
  private static void openProgressBarDialog(final String title, final String message) {
    if (!instance.isFinishing()) {

      instance.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          progressDialog.setTitle(title);
          progressDialog.setMessage(message);
          // A null format removes the "n/max" counter text, leaving only the percentage.
          progressDialog.setProgressNumberFormat(null);
          progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
          progressDialog.setCancelable(false);
          progressDialog.show();
        }
      });
    }
  }

  /**
   * Posts the dismissal to the UI thread so worker and network callbacks can call it. It does
   * nothing if the dialog is absent or already hidden, or if the Activity is finishing.
   */
  private static void closeProgress() {
    if (!instance.isFinishing()) {
      instance.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // dismiss throws IllegalArgumentException when the dialog's window is no longer
          // attached; the stack trace is printed and the error is swallowed.
          try {
            if (progressDialog != null && progressDialog.isShowing()) {
              progressDialog.dismiss();
            }
          } catch (IllegalArgumentException e) {
            e.printStackTrace();
          }
        }
      });
    }
  }

  /**
   * Sets the bar's maximum on the UI thread, but only while the dialog is showing. The centroid
   * load passes the element count, so each saved row moves the bar one step.
   */
  private static void setPDMax(final int max) {
    if (!instance.isFinishing()) {

      instance.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            if (progressDialog != null && progressDialog.isShowing()) {
              progressDialog.setMax(max);
            }
          } catch (IllegalArgumentException e) {
            e.printStackTrace();
          }
        }
      });

    }
  }

  /**
   * Sets the absolute progress value, not an increment. onProgressUpdate calls it with the running
   * count of saved centroids.
   */
  private static void updatePD(final int progress) {
    if (!instance.isFinishing()) {

      instance.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            if (progressDialog != null && progressDialog.isShowing()) {
              progressDialog.setProgress(progress);
            }
          } catch (IllegalArgumentException e) {
            e.printStackTrace();
          }
        }
      });

    }
  }


  /*****************************
   * Daily functions
   *******************************/

  public static void dailyBackgroundTasks() {

    //First get auth key
    AuthenticationManager.getInstance(instance).getCurrentUserAuthToken(
            "edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic", instance,
            new AuthenticationManager.OnAuthTokenObtainedListener() {

              // All three requests get the same input Data, which holds this token under
              // "authToken".
              @Override
              public void onAuthTokenObtained(String authToken) {

                // Each request waits until a network connection is available.
                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();

                OneTimeWorkRequest persLocCheck;
                OneTimeWorkRequest projectLocCheck;
                OneTimeWorkRequest atlasCheck;
                // One builder is reused, and build() is called for each request, so every request
                // carries the same token.
                Data.Builder builder = new Data.Builder();
                builder.putString("authToken", authToken);
                persLocCheck = new OneTimeWorkRequest.Builder(DailyPersLocCheckWorker.class)
                        .addTag("auth")
                        .setInputData(builder.build())
                        .setConstraints(constraints)
                        .build();

                projectLocCheck = new OneTimeWorkRequest.Builder(DailyProjectCheckWorker.class)
                        .addTag("auth")
                        .setInputData(builder.build())
                        .setConstraints(constraints)
                        .build();

                atlasCheck = new OneTimeWorkRequest.Builder(DailyAtlasBoundaryCheckWorker.class)
                        .addTag("auth")
                        .setInputData(builder.build())
                        .setConstraints(constraints)
                        .build();

                // The project check starts only after the personal location check succeeds, and
                // the atlas check only after that; WorkManager fails the later links if an earlier
                // one fails.
                WorkManager.getInstance(instance)
                        .beginWith(persLocCheck)
                        .then(projectLocCheck)
                        .then(atlasCheck)
                        .enqueue();

              }

              @Override
              public void onAuthTokenObtainFailed() {
                // Without a token no work is enqueued, and the user only sees an alert built from
                // the auth error strings.
                Log.e("No Authentication Token available");
                MaterialDialogUtils.materialAlert(instance, instance.getString(R.string
                                .auth_error),
                        instance.getString(R.string.auth_error_message));
              }
            });

  }


  /**
   * Shows an indeterminate dialog, downloads the manifest without auth and passes each array
   * element to parsePotentialUpdates. The dialog is closed after all entries are handled, and the
   * centroid branch may later reopen it for its own load.
   */
  public static void getAndProcessUpdateManifest() {

    progressDialog = DialogUtils.showIndeterminateProgressDialog(instance, "Checking...", "Checking for any updates");

    // The argument is the literal comparison "release".equals("release"), which always evaluates
    // to true.
    String PATH = EBirdUtils.returnAWSpath("release".equals("release"));

    String UPDATE_MANIFEST_URL = PATH + "mobile/update-manifest-v2.json";

    //default settings
    Calendar cal = Calendar.getInstance();
    // Fixed cutoff built from a millisecond value. Every handled key needs a manifest time
    // strictly after it, so entries at or before the cutoff never trigger an update.
    cal.setTime(new Date(Long.parseLong("1787667989443")));
    final Calendar updateCal = cal;
    Calendar defaultCal = Calendar.getInstance();
    // Fallback stamp used when a preference is empty. Calendar.set keeps the current milliseconds,
    // and the minute format drops them anyway.
    defaultCal.set(2021, 0, 1, 0, 0, 0); //Jan 1st 2021


    new GenericDownload(instance, UPDATE_MANIFEST_URL).grabStringDataNoDialogNoAuth(new GenericDownload
            .VolleyCallback() {
      @Override
      public void onSuccess(String result) {

        try {
          // If the body is not a JSON array, this throws and no key is processed, but the dialog
          // is still closed below.
          JSONArray allUpdateMetaData = new JSONArray(result);

          if (allUpdateMetaData.length() > 0) {

            for (int i = 0; i < allUpdateMetaData.length(); i++) {
              // Each element is expected to be an object that maps data-set names to times.
              JSONObject jsonObj = allUpdateMetaData.optJSONObject(i);
              parsePotentialUpdates(jsonObj, defaultCal, updateCal);
            }
          }

        } catch (JSONException e) {
          e.printStackTrace();
        }
        // Runs after every entry has been handled. A centroid download started above finishes
        // later and shows the dialog again in its own callback.
        closeProgress();


      }
    });


  }


  /**
   * Each key of the object maps to an update date in "yyyy-MM-dd HH:mm" format;
   * the "packs" key is skipped.
   */
  private static void parsePotentialUpdates(JSONObject jsonObj, Calendar defaultCal, Calendar
          updateCal) {
    // Each key is parsed and dispatched on its own, so a bad value skips only that key and the
    // loop goes on.
    Iterator<?> keys = jsonObj.keys();

    while (keys.hasNext()) {
      String key = (String) keys.next();
      try {
        if (!key.equals("packs")) {

          String dateStr = jsonObj.getString(key);
          // A value that does not match "yyyy-MM-dd HH:mm" throws ParseException, and that key is
          // skipped.
          Date dte = updateDateFormat.parse(dateStr);
          Calendar cal = Calendar.getInstance();
          cal.setTime(dte);
          //easy ones first
          handleSimpleUpdateKey(key, cal, defaultCal, updateCal);

        }
      } catch (JSONException | ParseException e) {
        e.printStackTrace();
      }
    }
  }


  /**
   * Decides for one manifest key whether its data set needs refreshing and starts the refresh.
   * Every branch applies the same rule: the manifest time must be after the stored stamp (or the
   * fallback when none is stored), before the current time, and after the fixed cutoff. Example
   * with times on one day: stamp 10:00, manifest 12:00 and now 14:00 gives an update. A manifest
   * time of 15:00 is in the future and waits, and 09:00 is older than the stamp. Keys not in the
   * switch do nothing.
   */
  private static void handleSimpleUpdateKey(final String key, Calendar keyCal, Calendar
          defaultCal, Calendar updateCal) {
    SharedPreferences defaultPreferences = Utilities.getPrefs(instance);

    Calendar compareToThisCal = Calendar.getInstance(Locale.US);
    Calendar nowCal = Calendar.getInstance(Locale.US);
    String updateString;
    boolean needsUpdate;
    switch (key) {
      case "centroids":
        updateString = defaultPreferences.getString(
                "edu.nornedor.birds.centroid_update_date_string", "");
        // An empty preference means the set was never updated, so the fallback time takes the
        // stamp's place.
        if (updateString.length() == 0) {
          updateString = updateDateFormat.format(defaultCal.getTime());
        }
        try {
          compareToThisCal.setTime(updateDateFormat.parse(updateString));

          needsUpdate = false;
          // The before(nowCal) test keeps a future-dated entry from running until its time has
          // passed.
          if (keyCal.after(compareToThisCal) && keyCal.before(nowCal) && keyCal.after(updateCal)) {
            needsUpdate = true;
          }
        } catch (ParseException e) {
          e.printStackTrace();
          needsUpdate = false;
        }
        // close the "Checking..." dialog after a delay
        if (!needsUpdate) {
          Utilities.runAfterDelay(new Runnable() {
            @Override
            public void run() {
              closeProgress();
            }
          }, 5000);
        }
        // The centroid stamp is written in the download callback, not here, and is cleared again
        // if loading into the database fails.
        if (needsUpdate) {
          handleCentroidUpdate(defaultPreferences, keyCal);
        }
        break;
      case "breedingCodes":
        updateString = defaultPreferences.getString(
                "edu.nornedor.birds.breeding_codes_update_date_string",
                "");
        if (updateString.length() == 0) {
          updateString = updateDateFormat.format(defaultCal.getTime());
        }
        try {
          compareToThisCal.setTime(updateDateFormat.parse(updateString));
          if (keyCal.after(compareToThisCal) && keyCal.before(nowCal)) {
            if (keyCal.after(updateCal)) {
              BreedingCodesUpdateOperation updateOperation = new BreedingCodesUpdateOperation();
              updateOperation.setListener(breedingCodesUpdateOperationListener);
              updateOperation.execute();
              // The stamp is written right after execute starts the operation, not in its
              // listener, so the next check skips this set whatever the operation's outcome. The
              // portals, protocols and subMetadata branches do the same.
              updateSharedPrefs(defaultPreferences,
                      "edu.nornedor.birds.breeding_codes_update_date_string",
                      updateDateFormat
                              .format(keyCal.getTime()));
            }
          }
        } catch (ParseException e) {
          e.printStackTrace();
        }
        break;
      case "commonNames":
        updateString = defaultPreferences.getString(
                "edu.nornedor.birds.common_names_update_date_string",
                "");
        if (updateString.length() == 0) {
          updateString = updateDateFormat.format(defaultCal.getTime());
        }
        try {
          compareToThisCal.setTime(updateDateFormat.parse(updateString));
          if (keyCal.after(compareToThisCal) && keyCal.before(nowCal)) {
            if (keyCal.after(updateCal)) {
              // Unlike the other branches, the common-names stamp is written only in the
              // download's success callback.
              handleCommonNames(defaultPreferences, keyCal);
            }
          }
        } catch (ParseException e) {
          e.printStackTrace();
        }
        break;
      case "portals":
        updateString = defaultPreferences.getString(
                        "edu.nornedor.birds.portals_update_date_string",
                "");
        if (updateString.length() == 0) {
          updateString = updateDateFormat.format(defaultCal.getTime());
        }
        try {
          compareToThisCal.setTime(updateDateFormat.parse(updateString));
          if (keyCal.after(compareToThisCal) && keyCal.before(nowCal)) {
            if (keyCal.after(updateCal)) {
              PortalsUpdateOperation operation = new PortalsUpdateOperation();
              operation.setListener(portalsUpdateOperationListener);
              operation.execute();
              updateSharedPrefs(defaultPreferences,
                              "edu.nornedor.birds.portals_update_date_string",
                      updateDateFormat
                              .format(keyCal.getTime()));
            }
          }
        } catch (ParseException e) {
          e.printStackTrace();
        }
        break;
      case "protocols":
        updateString = defaultPreferences.getString(
                        "edu.nornedor.birds.protocols_update_date_string",
                "");
        if (updateString.length() == 0) {
          updateString = updateDateFormat.format(defaultCal.getTime());
        }
        try {
          compareToThisCal.setTime(updateDateFormat.parse(updateString));
          if (keyCal.after(compareToThisCal) && keyCal.before(nowCal)) {
            if (keyCal.after(updateCal)) {
              ProtocolsUpdateOperation updateOperation = new ProtocolsUpdateOperation();
              updateOperation.setListener(protocolUpdateOperationListener);
              updateOperation.execute();
              updateSharedPrefs(defaultPreferences,
                              "edu.nornedor.birds.protocols_update_date_string",
                      updateDateFormat
                              .format(keyCal.getTime()));
            }
          }
        } catch (ParseException e) {
          e.printStackTrace();
        }
        break;
      case "subMetadata":
        updateString = defaultPreferences.getString(
                        "edu.nornedor.birds.submetadata_update_date_string",
                "");
        if (updateString.length() == 0) {
          updateString = updateDateFormat.format(defaultCal.getTime());
        }
        try {
          compareToThisCal.setTime(updateDateFormat.parse(updateString));
          if (keyCal.after(compareToThisCal) && keyCal.before(nowCal)) {
            if (keyCal.after(updateCal)) {
              SubMetaDataUpdateOperation operation = new SubMetaDataUpdateOperation();
              operation.setListener(subMetaDataUpdateOperationListener);
              operation.execute();
              updateSharedPrefs(defaultPreferences,
                              "edu.nornedor.birds.submetadata_update_date_string",
                      updateDateFormat
                              .format(keyCal.getTime()));
            }
          }
        } catch (ParseException e) {
          e.printStackTrace();
        }
        break;
    }// end switch
  }


  /**
   * Downloads the country centroid JSON directly through Volley, then hands the body to a
   * background task that replaces the stored country centroids.
   */
  private static void handleCentroidUpdate(final SharedPreferences defaultPreferences,
                                           final Calendar keyCal) {

    String PATH = EBirdUtils.returnAWSpath("release".equals("release"));

    String resourcePath = "mobile/centroids/country_centroids.json";
    String URL = PATH + resourcePath;
    StringRequest sR = new StringRequest(
            Request.Method.GET,
            URL,
            new Response.Listener<String>() {
              @Override
              public void onResponse(String result) {
                // Asks for the checking dialog to close and reuses the same dialog object as the
                // determinate bar for the database load.
                closeProgress();
                progressDialog.setTitle(instance.getString(R.string.baseline_filter_load_title));
                progressDialog.setMessage(instance.getString(R.string.baseline_filter_load_text));
                progressDialog.setProgressNumberFormat(null);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.show();

                //regardless just stamp it
                updateSharedPrefs(defaultPreferences, "edu.nornedor.birds.centroid_update_date_string",
                        updateDateFormat
                                .format
                                        (keyCal.getTime()));
                // The constructor itself starts the background load, so the object needs no
                // reference; the stamp above is written before that load finishes.
                new InnerCountryCentroidBackgroundTask(instance, result); //loads json into
                // the database
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                closeProgress();
                // Shows an alert with two options. The listener passed here opens
                // SettingsTabActivity, brought to the front if it is already in the task, and
                // finishes the current Activity.
                MaterialDialogUtils.materialAlertWithTwoOptions(instance, instance.getString(R
                                .string.an_error_occurred),
                        instance.getString(R.string.centroid_download_error), new
                                DialogInterface
                                        .OnClickListener() {
                                  @Override
                                  public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent i = new Intent(instance, SettingsTabActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    instance.startActivity(i);
                                    instance.finish();
                                  }
                                },
                        instance.getString(R.string.retry));

              }
            }

    );
    // Sets a 7500 ms initial timeout with Volley's default retry count and backoff multiplier.
    sR.setRetryPolicy(new DefaultRetryPolicy(7500, DefaultRetryPolicy
            .DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    EBirdRequestQueue.getInstance().getRequestQueue().add(sR);
  }


  /**
   * Background loader for the country centroid JSON. All work starts in the constructor, and the
   * fields only hold its inputs.
   */
  private static class InnerCountryCentroidBackgroundTask {
    private String json;
    private Context context;

    public InnerCountryCentroidBackgroundTask(Context context, String json) {
      this.context = context;
      this.json = json;
      // Needle runs doWork on a background thread. It delivers publishProgress values to
      // onProgressUpdate and the result to thenDoUiRelatedWork on the UI thread.
      Needle.onBackgroundThread().execute(new UiRelatedProgressTask<String, Integer>() {
        @Override
        protected String doWork() {
          DatabaseWrapper db = EBirdDatabase.getDatabase();
          ObjectMapper mapper = new ObjectMapper();
          Date tempDate = new Date();

          try {
            List<Centroid> allCentroids = new ArrayList<>();
            // A null body is turned into an exception so that the outer catch clears the stamp.
            if (json == null) {
              throw new Exception("Resource was not loaded, check resource and resource ID");
            }
            JSONArray countryCentroidArr = new JSONArray(json);
            for (int i = 0; i < countryCentroidArr.length(); i++) {
              JSONObject centroidJSONObj = countryCentroidArr.getJSONObject(i);
              // Jackson fills the top-level fields from the element's JSON text.
              Centroid c = mapper.readValue(centroidJSONObj.toString(), Centroid.class);

              // The checklist id and name come from the nested "data" object, and a missing key
              // throws JSONException, which ends the whole load.
              JSONObject jsonObject = centroidJSONObj.getJSONObject("data");
              c.setChecklistId(jsonObject.getString("checklistId"));
              c.setChecklistName(jsonObject.getString("checklistName"));

              // The full element text is kept as core data.
              c.setCoreData(centroidJSONObj.toString());

              allCentroids.add(c);
            }

            // remove the existing country centroids (pack id 0)
            new Delete().from(Centroid.class)
                    .where(Centroid$Table.packId.eq(Long.valueOf(0L))).query();
            // Every element is parsed before the delete above runs, so malformed input throws
            // before any stored country centroid is removed.
            setPDMax(countryCentroidArr.length());
            // Timestamp triggers for Centroid are off during the bulk insert, and createdAt and
            // updatedAt are set by hand to one shared time instead.
            EBirdModel.setTimestampTriggersEnabled(Centroid.class, false);
            try {
              // begin a transaction
              db.beginTransaction();

              int progress = 0;
              for (Centroid c : allCentroids) {
                // Each fresh Centroid gets only the coordinates, the checklist fields and the core
                // data; any other field Jackson read is not copied.
                Centroid nc = new Centroid();
                nc.archived = false;
                nc.createdAt = tempDate;
                nc.updatedAt = tempDate;
                nc.setLat(c.getLat());
                nc.setLng(c.getLng());
                nc.setChecklistId(c.getChecklistId());
                nc.setChecklistName(c.getChecklistName());
                nc.setCoreData(c.getCoreData());
                nc.save();
                progress++;
                publishProgress(progress);
              }

              // An android.database.SQLException from any save skips this line, and endTransaction
              // then rolls back every row inserted in this loop.
              db.setTransactionSuccessful();
            } catch (android.database.SQLException e) {
              // do nothing
            } finally {
              // close transaction
              db.endTransaction();
            }
            EBirdModel.setTimestampTriggersEnabled(Centroid.class, true);
          } catch (Exception io) {
            // Any other failure, such as bad JSON or a mapping error, clears the centroid stamp.
            // The next manifest check then compares against the fallback time and downloads again.
            Log.d(io.toString());
            // problem occurred
            updateSharedPrefs(Utilities.getPrefs(instance),
                    "edu.nornedor.birds.centroid_update_date_string", "");
          }
          // The result is not used; thenDoUiRelatedWork only closes the dialog.
          return "";
        }

        @Override
        protected void onProgressUpdate(Integer progress) {
          // Runs on the UI thread with the number of centroids saved so far.
          updatePD(progress);
        }

        @Override
        protected void thenDoUiRelatedWork(String aString) {
          // Runs on the UI thread after doWork returns, whether the load succeeded or failed.
          closeProgress();
        }

      });
    } // constructor
  }


  /**
   * apply updates the in-memory preferences at once and writes to disk asynchronously, so a read
   * right after sees the new value.
   */
  private static void updateSharedPrefs(SharedPreferences sharedPreferences, String key,
                                        String value) {
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString(key, value);
    editor.apply();
  }

  /**********************
   * Operations
   ***************************************/

  /******************************************************
   * Common names
   ***********************************************/

  private static void handleCommonNames(final SharedPreferences defaultPreferences,
                                        final Calendar keyCal) {
    // Downloads from a relative path resolved by GenericDownload; only a success callback is
    // given.
    GenericDownload genericDownload = new GenericDownload(instance, "/ref/taxa-locales/ebird");
    genericDownload.grabStringDataNoDialog(new GenericDownload.VolleyCallback() {
      @Override
      public void onSuccess(String result) {
        closeProgress();
        // Returns whether the database changed. Only then is the taxonomy worker rerun, with the
        // override flag set, so it ignores module files that did not change.
        boolean dbUpdated = CommonNameUtils.loopThroughCommonNames(instance, result);
        if (dbUpdated) {
          callCommonTaxonomyWorker(instance, false, true, new Constraints.Builder()
                  .setRequiredNetworkType(NetworkType.CONNECTED)
                  .build());
        }
        //regardless just stamp it
        updateSharedPrefs(defaultPreferences, "edu.nornedor.birds.common_names_update_date_string",
                updateDateFormat
                        .format
                                (keyCal.getTime()));
      }

    }, false);

  }


  /**
   * Listener shared by every breeding-code update that the manifest check starts.
   */
  private static BreedingCodesUpdateOperation.BreedingCodesUpdateOperationListener
          breedingCodesUpdateOperationListener =
          new BreedingCodesUpdateOperation.BreedingCodesUpdateOperationListener() {


            @Override
            public void operationDidFinishSuccessfully(BreedingCodesUpdateOperation operation) {
              // Records the language the codes were fetched in, taken from the device's default
              // locale when the operation finishes.
              String currentLocaleLanguage = Locale.getDefault().getLanguage();
              Utilities.getPrefs(instance).edit().putString(
                      "edu.nornedor.birds.ebirdcore.preferences.breeding.code.language",
                      currentLocaleLanguage).apply();

            }

            @Override
            public void operationDidFinishWithErrors(BreedingCodesUpdateOperation operation,
                                                     List<Exception> errors) {
              // Only the first error is logged; an empty list logs nothing.
              if (errors.size() > 0) {
                Exception error = errors.get(0);
                Log.d("error: " + error.toString());
                Log.e("operationDidFinishWithErrors", error);
              }
            }


          };


  /**
   * Closes the shared dialog on either outcome.
   */
  private static PortalsUpdateOperation.PortalsUpdateOperationListener
          portalsUpdateOperationListener = new PortalsUpdateOperation.PortalsUpdateOperationListener() {
    @Override
    public void operationDidFinishSuccessfully(PortalsUpdateOperation operation) {
      closeProgress();
    }

    @Override
    public void operationDidFinishWithErrors(PortalsUpdateOperation operation, List<Exception>
            errors) {
      if (errors.size() > 0) {
        Exception error = errors.get(0);
        Log.d("error: " + error.toString());
        Log.e("operationDidFinishWithErrors", error);
      }
      closeProgress();
    }
  };


  /**
   * Protocol updates only log the first error, and success needs no follow-up.
   */
  private static ProtocolsUpdateOperation.ProtocolsUpdateOperationListener
          protocolUpdateOperationListener = new ProtocolsUpdateOperation.ProtocolsUpdateOperationListener() {

    @Override
    public void operationDidFinishWithErrors(ProtocolsUpdateOperation operation, List<Exception>
            errors) {
      if (errors.size() > 0) {
        Exception error = errors.get(0);
        Log.d("error: " + error.toString());
        Log.e("operationDidFinishWithErrors", error);
      }
    }

    @Override
    public void operationDidFinishSuccessfully(ProtocolsUpdateOperation operation) {

    }

  };


  private static SubMetaDataUpdateOperation.SubMetaDataUpdateOperationListener
          subMetaDataUpdateOperationListener = new SubMetaDataUpdateOperation
          .SubMetaDataUpdateOperationListener() {

    @Override
    public void operationDidFinishSuccessfully(SubMetaDataUpdateOperation operation) {

    }

    @Override
    public void operationDidFinishWithErrors(SubMetaDataUpdateOperation operation, List<Exception>
            errors) {
      if (errors.size() > 0) {
        Exception error = errors.get(0);
        Log.d("error: " + error.toString());
        Log.e("operationDidFinishWithErrors", error);
        // Matches on the error's string form. A Volley NoConnectionError shows a no-connection
        // alert, and a ClientError, which Volley uses for 4xx responses, shows a
        // missing-translation message. A string containing both names shows both alerts.
        if (error.toString().contains("NoConnectionError")) {
          MaterialDialogUtils.materialAlert(instance, instance.getString(R.string
                  .no_internet_connection));
        }

        if (error.toString().contains("ClientError")) {
          MaterialDialogUtils.materialAlert(instance, "Translation of " +
                  "Checklist details " +
                  "questions doesn't exist");
        }
      }

    }

  };


}
