/*
 * A GET to the API 1.1 upload/status endpoint for one uploadID. It requires authorization and
 * parses the response into a list of UploadInfo. It differs from UploadContinueRequest only in
 * method, path segment and the absence of URL logging.
 */
package edu.nornedor.birds.ebirdcore.network;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import edu.nornedor.birds.ebirdcore.errors.UnrecoverableProcessingError;
import edu.nornedor.birds.ebirdcore.models.UploadInfo;

import java.util.List;

public class UploadStatusRequest extends EBirdJsonArrayRequest<UploadInfo> {

    public UploadStatusRequest(String uploadID, Response.Listener<List<UploadInfo>> responseListener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, urlForRequest(uploadID), null, responseListener, errorListener);
    }

    @Override
    protected boolean requiresAuthorization() {
        return true;
    }

    @Override
    protected Response<List<UploadInfo>> parseNetworkResponse(NetworkResponse response) {
        try {
            // The lookup resolves to UploadInfo itself, so only a lookup failure takes the
            // UnrecoverableProcessingError branch.
            Class<?> responseClass = Class.forName(UploadInfo.class.getName());
            return processResponseAsJsonArrayOfClass(response, responseClass);
        } catch (ClassNotFoundException e) {
            return Response.error(new UnrecoverableProcessingError(e));
        }
    }

    /**
     * For uploadID abc this gives the API 1.1 base plus /upload/status?fmt=json&uploadID=abc.
     */
    private static String urlForRequest(String uploadID) {
        Uri.Builder builder = EBirdJsonRequest.uriBuilder(EBirdJsonRequest.EBirdApiVersion.VERSION_1_1);
        builder.appendPath("upload")
                .appendPath("status")
                .appendQueryParameter("fmt","json")
                .appendQueryParameter("uploadID", uploadID);
        return builder.build().toString();
    }
}
