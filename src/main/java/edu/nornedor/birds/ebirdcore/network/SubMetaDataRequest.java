/*
 * Builds a GET for the submission metadata JSON file under the base path from
 * EBirdUtils.returnAWSpath, and marks the request as needing the locale flag.
 */
package edu.nornedor.birds.ebirdcore.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;

import edu.nornedor.birds.ebirdcore.util.EBirdUtils;

public class SubMetaDataRequest extends EBirdJsonApiRequest {

    public SubMetaDataRequest(Response.Listener<NetworkResponse> responseListener, Response.ErrorListener errorListener) {
        super(Request.Method.GET, urlForRequest(), null, responseListener, errorListener);
    }


    private static String urlForRequest() {
        // The two literals are equal, so isRelease is true and returnAWSpath is always called with
        // true.
        boolean isRelease = "release".equals("release");
        String awsPath = EBirdUtils.returnAWSpath(isRelease);
        return awsPath + "mobile/sub_metadata.json";
    }

    @Override
    protected boolean requiresLocaleFlag() {
        return true;
    }

}
