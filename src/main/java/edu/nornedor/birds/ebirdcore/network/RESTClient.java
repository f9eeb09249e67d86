/*
 * Gives four static entry points that each ask the AuthenticationManager singleton for the current
 * user's basic-auth token and, inside the token callback, build one eBird request, attach the
 * token and add it to the shared EBirdRequestQueue. The four operations upload a CSV submission,
 * poll an upload's status, continue an upload and create a personal location. Results reach the
 * caller's response listener through Volley, and network errors pass through an
 * ErrorResponseInterceptor wrapped around the caller's error listener. If no token can be
 * obtained, the error listener receives an AuthTokenObtainError directly and no request is queued.
 */
package edu.nornedor.birds.ebirdcore.network;

import android.app.Activity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;

import edu.nornedor.birds.ebirdcore.errors.AuthTokenObtainError;
import edu.nornedor.birds.ebirdcore.models.AuthenticationManager;
import edu.nornedor.birds.ebirdcore.models.BirdingLocation;
import edu.nornedor.birds.ebirdcore.models.UploadInfo;

import java.io.File;
import java.util.List;

public class RESTClient {

    /**
     * Sends csvFile as a multipart upload whose other parts are fmt=json, projID and the API key.
     * The listener receives the parsed SubmissionUploadResponse list, and each element carries a
     * status and an uploadID.
     */
    public static void uploadSubmission(final Activity activity,
                                        final File csvFile,
                                        final String apiKey,
                                        final String projID,
                                        final Response.Listener<List<SubmissionUploadResponse>> responseListener,
                                        final EnhancedErrorResponseListener errorListener) {

        // The request is built only inside the callback below, so the token is already available
        // when it is created.
        final AuthenticationManager manager = AuthenticationManager.getInstance(activity);
        manager.getCurrentUserAuthToken(
                "edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic",
                activity,
                new AuthenticationManager.OnAuthTokenObtainedListener() {
                    @Override
                    public void onAuthTokenObtained(String authToken) {
                        // Wrapping the caller's error listener sends every Volley error for this
                        // request through the interceptor before it reaches the caller.
                        SubmissionUploadRequest request = new SubmissionUploadRequest(responseListener, new ErrorResponseInterceptor(activity, errorListener));
                        // The token is set before queuing because SubmissionUploadRequest reports
                        // that it requires authorization.
                        request.setAuthenticationToken(authToken);
                        request.addPart("fmt", "json");
                        request.addPart("projID", projID);
                        request.addPart("key", apiKey);
                        request.addPart("file", csvFile);
                        EBirdRequestQueue.getInstance().getRequestQueue().add(request);
                    }

                    @Override
                    public void onAuthTokenObtainFailed() {
                        // On this path no request exists, so this error is the caller's only sign
                        // of the failure.
                        errorListener.onErrorResponse(new AuthTokenObtainError());
                    }
                }
        );
    }

    /**
     * Asks for the state of an earlier upload by its uploadID. The listener receives a list of
     * UploadInfo.
     */
    public static void getUploadStatus(final Activity activity,
                                       final String uploadID,
                                       final Response.Listener<List<UploadInfo>> responseListener,
                                       final EnhancedErrorResponseListener errorListener) {
        final AuthenticationManager manager = AuthenticationManager.getInstance(activity);
        manager.getCurrentUserAuthToken(
                "edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic",
                activity,
                new AuthenticationManager.OnAuthTokenObtainedListener() {
                    @Override
                    public void onAuthTokenObtained(String authToken) {
                        UploadStatusRequest request = new UploadStatusRequest(uploadID, responseListener, new ErrorResponseInterceptor(activity, errorListener));
                        request.setAuthenticationToken(authToken);
                        EBirdRequestQueue.getInstance().getRequestQueue().add(request);
                    }

                    @Override
                    public void onAuthTokenObtainFailed() {
                        errorListener.onErrorResponse(new AuthTokenObtainError());
                    }
        });
    }

    /**
     * Uses the same token flow as getUploadStatus but queues a request to the continue endpoint
     * for the given uploadID. The listener receives the resulting UploadInfo list.
     */
    public static void continueUpload(final Activity activity,
                                      final String uploadID,
                                      final Response.Listener<List<UploadInfo>> responseListener,
                                      final EnhancedErrorResponseListener errorListener) {
        final AuthenticationManager manager = AuthenticationManager.getInstance(activity);
        manager.getCurrentUserAuthToken(
                "edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic",
                activity,
                new AuthenticationManager.OnAuthTokenObtainedListener() {
                    @Override
                    public void onAuthTokenObtained(String authToken) {
                        UploadContinueRequest request = new UploadContinueRequest(uploadID, responseListener, new ErrorResponseInterceptor(activity, errorListener));
                        request.setAuthenticationToken(authToken);
                        EBirdRequestQueue.getInstance().getRequestQueue().add(request);
                    }

                    @Override
                    public void onAuthTokenObtainFailed() {
                        errorListener.onErrorResponse(new AuthTokenObtainError());
                    }
        });
    }

    /**
     * Creates a personal location under homeProjID. It is the only operation here that replaces
     * the request's retry policy.
     */
    public static void createPersonalLocation(final Activity activity,
                                              final BirdingLocation birdingLocation,
                                              final String homeProjID,
                                              final Response.Listener<List<BirdingLocation>> responseListener,
                                              final EnhancedErrorResponseListener errorListener) {

        final AuthenticationManager manager = AuthenticationManager.getInstance(activity);
        manager.getCurrentUserAuthToken(
                "edu.nornedor.birds.ebirdcore.authentication.token_type.http_basic",
                activity,
                new AuthenticationManager.OnAuthTokenObtainedListener() {

                    @Override
                    public void onAuthTokenObtained(final String authToken) {
                        CreatePersonalLocationRequest request =
                                new CreatePersonalLocationRequest(
                                        birdingLocation,
                                        homeProjID,
                                        responseListener,
                                        new ErrorResponseInterceptor(activity, errorListener)
                                );
                        request.setAuthenticationToken(authToken);
                        // With a 7500 ms timeout and maxNumRetries of 0, Volley sends the request
                        // once. A response slower than 7.5 s ends in an error and the request is
                        // not sent again.
                        final Integer requestTimeoutMillis = 7500;
                        // no retries for location creation
                        request.setRetryPolicy(new DefaultRetryPolicy(requestTimeoutMillis, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                        EBirdRequestQueue.getInstance().getRequestQueue().add(request);
                    }

                    @Override
                    public void onAuthTokenObtainFailed() {
                        errorListener.onErrorResponse(new AuthTokenObtainError());
                    }
                }
        );
    }
}
