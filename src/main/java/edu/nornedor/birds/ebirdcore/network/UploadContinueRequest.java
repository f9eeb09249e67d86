/*
 * A POST to the API 1.1 upload/continue endpoint for one uploadID. It requires authorization, and
 * its JSON array response is parsed into UploadInfo objects. RESTClient.continueUpload sets the
 * token on it and adds it to the queue.
 */
package edu.nornedor.birds.ebirdcore.network;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.ebirdcore.errors.UnrecoverableProcessingError;
import edu.nornedor.birds.ebirdcore.models.UploadInfo;

import java.util.List;

public class UploadContinueRequest extends EBirdJsonArrayRequest<UploadInfo> {

    public UploadContinueRequest(String uploadID, Response.Listener<List<UploadInfo>> responseListener, Response.ErrorListener errorListener) {
        // The uploadID travels only in the query string built by urlForRequest.
        super(Request.Method.POST, urlForRequest(uploadID), null, responseListener, errorListener);
    }

    @Override
    protected boolean requiresAuthorization() {
        return true;
    }

    @Override
    protected Response<List<UploadInfo>> parseNetworkResponse(NetworkResponse response) {
        try {
            // The lookup resolves to UploadInfo itself, and a lookup failure becomes an
            // UnrecoverableProcessingError response instead of a thrown exception.
            Class<?> responseClass = Class.forName(UploadInfo.class.getName());
            return processResponseAsJsonArrayOfClass(response, responseClass);
        } catch (ClassNotFoundException e) {
            return Response.error(new UnrecoverableProcessingError(e));
        }
    }

    /**
     * For uploadID abc this gives the API 1.1 base plus /upload/continue?fmt=json&uploadID=abc.
     */
    private static String urlForRequest(String uploadID) {
        Uri.Builder builder = EBirdJsonRequest.uriBuilder(EBirdJsonRequest.EBirdApiVersion.VERSION_1_1);
        builder.appendPath("upload")
                .appendPath("continue")
                .appendQueryParameter("fmt","json")
                .appendQueryParameter("uploadID", uploadID);
        String urlString = builder.build().toString();
        // Logs the full URL, including the uploadID, at debug level.
        Log.d(urlString);
        return urlString;
    }
}
