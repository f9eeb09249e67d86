/*
 * A multipart request to the API 1.1 upload/file endpoint. Its JSON array response is parsed into
 * SubmissionUploadResponse objects, and RESTClient.uploadSubmission adds the parts and the token
 * before queuing it.
 */
package edu.nornedor.birds.ebirdcore.network;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.errors.UnrecoverableProcessingError;

import java.util.List;

/**
 * @see {@link edu.nornedor.birds.ebirdcore.network.SubmissionUploadResponse} for response fields.
 *
 */
public class SubmissionUploadRequest extends MultipartUploadRequest<SubmissionUploadResponse> {

    /**
     * Kept here because deliverResponse passes the parsed list straight to it.
     */
    private final Response.Listener<List<SubmissionUploadResponse>> responseListener;

    public SubmissionUploadRequest(Response.Listener<List<SubmissionUploadResponse>> responseListener, Response.ErrorListener errorListener) {
        super(urlForRequest(), responseListener, errorListener);
        this.responseListener = responseListener;
    }

    @Override
    protected boolean requiresAuthorization() {
        return true;
    }

    @Override
    protected Response<List<SubmissionUploadResponse>> parseNetworkResponse(NetworkResponse response) {
        try {
            // Looking the class up by its own name returns SubmissionUploadResponse itself. The
            // catch turns a lookup failure into an UnrecoverableProcessingError response instead
            // of an exception.
            Class<?> responseClass = Class.forName(SubmissionUploadResponse.class.getName());
            return processResponseAsJsonArrayOfClass(response, responseClass);
        } catch (ClassNotFoundException e) {
            return Response.error(new UnrecoverableProcessingError(e));
        }
    }


    @Override
    protected void deliverResponse(List<SubmissionUploadResponse> response) {
        responseListener.onResponse(response);
    }

    /**
     * Appends /upload/file to the API 1.1 base from uriBuilder and logs the resulting URL.
     */
    private static String urlForRequest() {
        Uri.Builder builder = EBirdJsonRequest.uriBuilder(EBirdJsonRequest.EBirdApiVersion.VERSION_1_1);
        builder.appendPath("upload")
                .appendPath("file");
        String urlString = builder.build().toString();
        Log.d("urlString: " + urlString);
        return urlString;
    }
}
