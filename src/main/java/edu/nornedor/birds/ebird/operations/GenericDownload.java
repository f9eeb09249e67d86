/*
 * Sends HTTP GET requests through the shared Volley queue and passes each response body, as a
 * string, to a VolleyCallback. Most methods first ask AuthenticationManager for a basic-auth token
 * and build the request inside its listener, sending the token and the API key as headers; the
 * NoAuth variants send only the key. URLs come either from urlForRequest, which joins path onto
 * the versioned API base and may add query parameters, or from path used as a complete URL. One
 * progressDialog field is shared: showcommonDialog sets it and most listeners end by calling
 * closeDialog. Failures never reach the callback; they are logged and sometimes shown in an alert.
 */
package edu.nornedor.birds.ebird.operations;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;

import edu.nornedor.birds.android.commons.util.DialogUtils;
import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.util.MaterialDialogUtils;
import edu.nornedor.birds.ebirdcore.EBirdCoreConstants;
import edu.nornedor.birds.ebirdcore.activities.AuthenticationActivity;
import edu.nornedor.birds.ebirdcore.models.AuthenticationManager;
import edu.nornedor.birds.ebirdcore.network.EBirdJsonRequest;
import edu.nornedor.birds.ebirdcore.network.EBirdRequestQueue;
import edu.nornedor.birds.ebirdcore.util.ErrorHandlingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * Each instance keeps one path, one optional parameter map and one dialog reference, so
 * overlapping calls on the same instance share that dialog, and closeDialog dismisses whichever
 * dialog the most recent show left in the field.
 */
public class GenericDownload {

  /**
   * Used for the dialog, for AuthenticationManager.getInstance, for resource strings and as the
   * host of the alerts. Of the grab methods, only grabStringDataNoDialogNoAuth never reads it, and
   * grabManifestUpdateDataNoAuth touches it only when asked to show a dialog.
   */
  private Activity activity;
  private Context context;
  /**
   * Read by urlForRequest only when a caller passes true; the three-argument constructor is the
   * only one that sets it.
   */
  private Map<String, String> params;
  /**
   * Either a slash-separated path relative to the API base (urlForRequest methods) or a full URL
   * handed straight to the request (manifest, locale and NoAuth methods).
   */
  private String path;

  /**
   * Stays null until showcommonDialog runs with an activity that is not finishing.
   */
  private ProgressDialog progressDialog;

  public GenericDownload(final Activity activity,
                         final String path) {
    this.activity = activity;
    this.path = path;
  }

  /**
   * Leaves activity and params unset, which fits grabStringDataNoDialogNoAuth, the one method that
   * reads neither.
   */
  public GenericDownload(final String path) {
    this.path = path;
  }

  public GenericDownload(final Activity activity,
                         final String path,
                         final Map<String, String> params) {

    this.activity = activity;
    this.path = path;
    this.params = params;
  }

  /**
   * When the activity is already finishing, no dialog is made and the field keeps its previous
   * value, so a later closeDialog may target an older dialog or nothing.
   */
  private void showcommonDialog(Activity _activity) {
    if (!_activity.isFinishing()) {
      progressDialog = DialogUtils.makeIndeterminateProgressDialog(
              _activity,
              _activity.getString(R.string.dialog_downloading_checklist_title),
              _activity.getString(R.string.updating_ebird_progress_title));
      progressDialog.show();
    }
  }

  /**
   * The dialog is shown before the token lookup, so it also covers the time spent getting a token.
   * On a request error this variant only logs and closes the dialog; unlike the JSON variants, it
   * shows no alert. If the token lookup fails, the alert's button opens AuthenticationActivity so
   * the user can sign in again.
   */
  public void grabStringData(final VolleyCallback callback, final boolean innerParams) {
    showcommonDialog(activity);

    final AuthenticationManager authenticationManager =
            AuthenticationManager.getInstance(activity);

    authenticationManager.getCurrentUserAuthToken(
            "edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic",
            activity,
            new AuthenticationManager.OnAuthTokenObtainedListener() {

              @Override
              public void onAuthTokenObtained(final String authToken) {

                // The request is built inside the token listener so that getHeaders can capture
                // authToken; the URL is fixed at this point from path and, when innerParams is
                // true, from params.
                final StringRequest stringRequest = new Utf8StringRequest(Request.Method.GET,
                        urlForRequest(innerParams),
                        new Response.Listener<String>() {
                          @Override
                          public void onResponse(String response) {
                            // The callback runs before the dialog is dismissed, so any UI it opens
                            // appears while the progress dialog is still up.
                            callback.onSuccess(response.toString());
                            closeDialog();
                          }
                        }, new Response.ErrorListener() {
                  @Override
                  public void onErrorResponse(VolleyError error) {
                    Log.d(error.toString());
                    closeDialog();
                  }
                }) {
                  // Volley calls this when it sends the request, so the same two headers go out on
                  // every retry.
                  @Override
                  public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("X-eBirdApiToken", EBirdCoreConstants.getApiKey());
                    headers.put("Authorization", "Basic " + authToken);
                    return headers;
                  }
                };

                // The first attempt gets 7500 ms. With Volley's defaults of one retry and a
                // backoff multiplier of 1, the timeout grows by timeout times multiplier, so the
                // retry gets 7500 + 7500 = 15000 ms before the error listener fires.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                        7500,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                // Add request to the RequestQueue.
                EBirdRequestQueue.getInstance().getRequestQueue().add(stringRequest);
              }

              @Override
              public void onAuthTokenObtainFailed() {
                Log.e("No Authentication Token available");
                closeDialog();
                MaterialDialogUtils.materialAlert(activity, activity.getString(R.string.auth_error),
                        activity.getString(R.string.authentication_full_error_text),
                        new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int id) {
                              // The alert is dismissed before the sign-in screen starts, so it
                              // does not stay behind that activity.
                              dialog.dismiss();
                              Intent intent =
                                      new Intent(activity, AuthenticationActivity.class);
                              activity.startActivity(intent);
                          }
                     });
              }
            });
  }

  /**
   * Shared by every request path, including those where no dialog was shown. The null check keeps
   * the error branches, which always call this, harmless when showDialog was false. A finishing
   * activity's dialog is still dismissed; only a destroyed activity is skipped. The catch covers the
   * IllegalArgumentException that dismiss throws when the dialog's window is no longer attached.
   */
  public void closeDialog() {
    try {
      if (progressDialog != null && progressDialog.isShowing() && !activity.isDestroyed()) {
        progressDialog.dismiss();
      }
    } catch (IllegalArgumentException iae) {
      Log.d(iae.getMessage());
    }

  }

  /**
   * Same flow as grabStringData, but the response is parsed as a JSON array, and a request error
   * also opens an alert that passes Volley's error text and server message to
   * materialAlertWithSavedError, tagged with this method's name.
   */
  public void grabJsonArrayDataWithParams(final VolleyCallback callback, final boolean innerParams) {
    showcommonDialog(activity);

    final AuthenticationManager authenticationManager =
            AuthenticationManager.getInstance(activity);

    authenticationManager.getCurrentUserAuthToken(
            "edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic",
            activity, new AuthenticationManager.OnAuthTokenObtainedListener() {

              @Override
              public void onAuthTokenObtained(final String authToken) {

                // A null request body makes this a plain GET with no JSON payload.
                final JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                        urlForRequest(innerParams),
                        null, new Response.Listener<JSONArray>() {

                  @Override
                  public void onResponse(JSONArray response) {
                    // toString re-serialises the parsed array, so the callback gets compact JSON
                    // text rather than the exact bytes the server sent; a body that is not a JSON
                    // array goes to the error listener instead.
                    callback.onSuccess(response.toString());
                    closeDialog();
                  }
                }, new Response.ErrorListener() {
                  @Override
                  public void onErrorResponse(VolleyError error) {
                    Log.d(error.toString());
                    closeDialog();
                    MaterialDialogUtils.materialAlertWithSavedError(activity,
                            activity.getString(R.string.dialog_downloading_checklist_error_title),
                            activity.getString(R.string.generic_download_error), error.toString(),
                            ErrorHandlingUtils.getVolleyErrorResponseMessage(error),
                            "grabJsonArrayDataWithParams");
                  }
                }){

                  @Override
                  public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("X-eBirdApiToken", EBirdCoreConstants.getApiKey());
                    headers.put("Authorization", "Basic " + authToken);
                    return headers;
                  }
                };

                jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                        7500,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                EBirdRequestQueue.getInstance().getRequestQueue().add(jsonArrayRequest);
              }

              @Override
              public void onAuthTokenObtainFailed() {
                Log.e("No Authentication Token available");
                closeDialog();
                MaterialDialogUtils.materialAlert(activity, activity.getString(R.string.auth_error),
                        activity.getString(R.string.auth_error_message));
              }
            });
  }

  /**
   * Like grabJsonArrayDataWithParams with innerParams fixed to false, so params is never read and
   * the URL is the base plus path only.
   */
  public void grabJsonArrayData(final VolleyCallback callback) {
    showcommonDialog(activity);

    final AuthenticationManager authenticationManager =
            AuthenticationManager.getInstance(activity);

    authenticationManager.getCurrentUserAuthToken(
            "edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic",
            activity, new AuthenticationManager.OnAuthTokenObtainedListener() {

              @Override
              public void onAuthTokenObtained(final String authToken) {

                final JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                        urlForRequest(false),
                        null, new Response.Listener<JSONArray>() {

                  @Override
                  public void onResponse(JSONArray response) {
                    callback.onSuccess(response.toString());
                    closeDialog();
                  }
                }, new Response.ErrorListener() {
                  @Override
                  public void onErrorResponse(VolleyError error) {
                    Log.d(error.toString());
                    closeDialog();
                    MaterialDialogUtils.materialAlertWithSavedError(activity,
                            activity.getString(R.string.dialog_downloading_checklist_error_title),
                            activity.getString(R.string.generic_download_error), error.toString(),
                            ErrorHandlingUtils.getVolleyErrorResponseMessage(error),
                            "grabJsonArrayData");
                  }
                }){

                  @Override
                  public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("X-eBirdApiToken", EBirdCoreConstants.getApiKey());
                    headers.put("Authorization", "Basic " + authToken);
                    return headers;
                  }
                };

                jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                        7500,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                EBirdRequestQueue.getInstance().getRequestQueue().add(jsonArrayRequest);
              }

              @Override
              public void onAuthTokenObtainFailed() {
                Log.e("No Authentication Token available");
                closeDialog();
                MaterialDialogUtils.materialAlert(activity, activity.getString(R.string.auth_error),
                        activity.getString(R.string.auth_error_message));
              }
            });
  }

  /**
   * The flag controls only the query string; path segments are always appended. For path
   * "ref/region/list" and params {fmt=json}, the result is the version 2.0 base followed by
   * /ref/region/list?fmt=json.
   */
  private String urlForRequest(boolean params) {

    Uri.Builder uriBuilder = EBirdJsonRequest.uriBuilder(
            EBirdJsonRequest.EBirdApiVersion.VERSION_2_0);

    // The regex matches a literal slash. Each piece goes through appendPath, which percent-encodes
    // it, so a slash inside one segment can't occur, and characters such as spaces are escaped.
    for(String segment : path.split("\\/")) {
      uriBuilder.appendPath(segment);
    }

    // An empty map adds no query string. Null params with a true flag would throw here, so the
    // flag must be true only for instances built with a map.
    if(params && !this.params.isEmpty()) {
      // Keys are copied into a list before iterating. Parameters appear in the map's own iteration
      // order, and each value is encoded by appendQueryParameter.
      for (String k : new ArrayList<>(this.params.keySet())) {
        uriBuilder.appendQueryParameter(k, this.params.get(k));
      }
    }

    return uriBuilder.build().toString();
  }

  /**
   * path is used as the whole URL here, not run through urlForRequest. The showDialog flag
   * controls both showing the dialog and closing it on success; the error and token-failure
   * branches always call closeDialog.
   */
  public void grabManifestUpdateData(final VolleyCallback callback, final boolean showDialog){

    if(showDialog) {
      showcommonDialog(activity);
    }

    final AuthenticationManager authenticationManager =
            AuthenticationManager.getInstance(activity);

    authenticationManager.getCurrentUserAuthToken(
            "edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic",
            activity, new AuthenticationManager.OnAuthTokenObtainedListener() {
              @Override
              public void onAuthTokenObtained(final String authToken) {

                StringRequest stringRequest = new Utf8StringRequest(Request.Method.GET,
                        path, new Response.Listener<String>() {
                  @Override
                  public void onResponse(String response) {
                    callback.onSuccess(response.toString());
                    // Skipping the close when no dialog was shown leaves alone any dialog that
                    // another call on this instance may have open.
                    if(showDialog) {
                      closeDialog();
                    }
                  }
                }, new Response.ErrorListener() {
                  @Override
                  public void onErrorResponse(VolleyError error) {
                    Log.d(error.toString());
                    closeDialog();
                    MaterialDialogUtils.materialAlertWithSavedError(activity,
                            activity.getString(R.string.dialog_downloading_checklist_error_title),
                            activity.getString(R.string.generic_download_error), error.toString(),
                            ErrorHandlingUtils.getVolleyErrorResponseMessage(error),
                            "grabManifestUpdateData");
                  }
                }) {
                  @Override
                  public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    String key = "X-eBirdApiToken";
                    String value = EBirdCoreConstants.getApiKey();
                    headers.put(key, value);
                    headers.put("Authorization", "Basic " + authToken);
                    return headers;
                  }
                };

                stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                        7500,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                // Add the request to the RequestQueue.
                EBirdRequestQueue.getInstance().getRequestQueue().add(stringRequest);
              }

              @Override
              public void onAuthTokenObtainFailed() {
                Log.e("No Authentication Token available");
                closeDialog();
                MaterialDialogUtils.materialAlert(activity, activity.getString(R.string.auth_error),
                        activity.getString(R.string.auth_error_message));
              }
            });

  }

  /**
   * Makes no token lookup, so the request goes out at once with just the API key header. It uses a
   * longer 12500 ms first timeout, or 25000 ms on the one default retry. Errors are only logged,
   * and no alert is shown.
   */
  public void grabManifestUpdateDataNoAuth(final VolleyCallback callback, final boolean showDialog){

    if(showDialog) {
      showcommonDialog(activity);
    }

    // Built directly on the calling thread instead of inside a token listener, since no authToken
    // is captured.
    StringRequest stringRequest = new Utf8StringRequest(Request.Method.GET,
            path, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        callback.onSuccess(response.toString());
        if(showDialog) {
          closeDialog();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.d(error.toString());
        closeDialog();
      }
    }) {
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<String, String>();
        String key = "X-eBirdApiToken";
        String value = EBirdCoreConstants.getApiKey();
        headers.put(key, value);
        return headers;
      }
    };

    stringRequest.setRetryPolicy(new DefaultRetryPolicy(
            12500,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    // Add the request to the RequestQueue.
    EBirdRequestQueue.getInstance().getRequestQueue().add(stringRequest);

  }

  /**
   * Shows no progress dialog and never calls closeDialog, so it is meant for background refreshes.
   * Errors still raise an alert through the activity, as do token failures, and the timeout is the
   * longer 12500 ms.
   */
  public void grabStringDataNoDialog(final VolleyCallback callback, final boolean innerParams){

    final AuthenticationManager authenticationManager =
            AuthenticationManager.getInstance(activity);

    authenticationManager.getCurrentUserAuthToken(
            "edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic",
            activity,
            new AuthenticationManager.OnAuthTokenObtainedListener() {

              @Override
              public void onAuthTokenObtained(final String authToken) {

                final StringRequest stringRequest = new Utf8StringRequest(Request.Method.GET,
                        urlForRequest(innerParams),
                        new Response.Listener<String>() {
                          @Override
                          public void onResponse(String response) {
                            callback.onSuccess(response.toString());
                          }
                        }, new Response.ErrorListener() {
                  @Override
                  public void onErrorResponse(VolleyError error) {
                    Log.d(error.toString());
                    MaterialDialogUtils.materialAlertWithSavedError(activity,
                            activity.getString(R.string.dialog_downloading_checklist_error_title),
                            activity.getString(R.string.generic_download_error), error.toString(),
                            ErrorHandlingUtils.getVolleyErrorResponseMessage(error),
                            "grabStringDataNoDialog");
                  }
                }) {
                  @Override
                  public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("X-eBirdApiToken", EBirdCoreConstants.getApiKey());
                    headers.put("Authorization", "Basic " + authToken);
                    return headers;
                  }
                };

                stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                        12500,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                // Add request to the RequestQueue.
                EBirdRequestQueue.getInstance().getRequestQueue().add(stringRequest);
              }

              @Override
              public void onAuthTokenObtainFailed() {
                Log.e("No Authentication Token available");
                MaterialDialogUtils.materialAlert(activity, activity.getString(R.string.auth_error),
                        activity.getString(R.string.auth_error_message));
              }
            });
  }

  /**
   * Shows no dialog of its own, yet its listeners call closeDialog, which can only dismiss a
   * dialog that an earlier call on this instance left showing. path is used as the full URL.
   */
  public void grabLocaleSpecificJSONData(final VolleyCallback callback) {
    final AuthenticationManager authenticationManager =
            AuthenticationManager.getInstance(activity);

    authenticationManager.getCurrentUserAuthToken(
            "edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic",
            activity, new AuthenticationManager.OnAuthTokenObtainedListener() {

              @Override
              public void onAuthTokenObtained(final String authToken) {

                final JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET,
                        path,
                        null, new Response.Listener<JSONArray>() {

                  @Override
                  public void onResponse(JSONArray response) {
                    callback.onSuccess(response.toString());
                    closeDialog();
                  }
                }, new Response.ErrorListener() {
                  @Override
                  public void onErrorResponse(VolleyError error) {
                    Log.d(error.toString());
                    closeDialog();
                    MaterialDialogUtils.materialAlertWithSavedError(activity,
                            activity.getString(R.string.dialog_downloading_checklist_error_title),
                            activity.getString(R.string.generic_download_error), error.toString(),
                            ErrorHandlingUtils.getVolleyErrorResponseMessage(error),
                            "grabLocaleSpecificJSONData");
                  }
                }) {

                  @Override
                  public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("X-eBirdApiToken", EBirdCoreConstants.getApiKey());
                    headers.put("Authorization", "Basic " + authToken);
                    // Sends only the language part of the device's default locale, for example
                    // "fr" for a French locale, without the region.
                    headers.put("Accept-Language", Locale.getDefault().getLanguage());
                    return headers;
                  }
                };

                // Uses the shorter 7500 ms first timeout, like the other dialog-bearing JSON
                // requests.
                jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                        7500,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                EBirdRequestQueue.getInstance().getRequestQueue().add(jsonArrayRequest);
              }

              @Override
              public void onAuthTokenObtainFailed() {
                Log.e("No Authentication Token available");
                closeDialog();
                MaterialDialogUtils.materialAlert(activity, activity.getString(R.string.auth_error),
                        activity.getString(R.string.auth_error_message));
              }
            });
  }

  /**
   * Needs no activity, dialog or token, so it works with the path-only constructor. A failure is
   * only logged; the caller gets no signal at all, so it must not wait on the callback.
   */
  public void grabStringDataNoDialogNoAuth(final VolleyCallback callback){

    final StringRequest stringRequest = new Utf8StringRequest(Request.Method.GET,
            path,
            new Response.Listener<String>() {
              @Override
              public void onResponse(String response) {
                callback.onSuccess(response.toString());
              }
            }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.d(error.toString());
      }
    }) {
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("X-eBirdApiToken", EBirdCoreConstants.getApiKey());
        return headers;
      }
    };

    stringRequest.setRetryPolicy(new DefaultRetryPolicy(
            12500,
            DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    // Enqueued straight away; Volley delivers the listener calls on the main thread once the
    // response or error arrives.
    EBirdRequestQueue.getInstance().getRequestQueue().add(stringRequest);
  }

  /**
   * Has only a success hook: on every path a failure is handled inside this class, and the
   * callback is never invoked for it.
   */
  public interface VolleyCallback {
    void onSuccess(String result);
  }

}
