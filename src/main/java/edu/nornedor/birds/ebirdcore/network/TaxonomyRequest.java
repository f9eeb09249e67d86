/*
 * A GET for the eBird taxonomy in a given version and locale, optionally narrowed to categories.
 * The body is handed back as raw bytes rather than parsed. The response listener is told that
 * parsing has begun, and the bytes are then wrapped in a Volley success carrying cache headers.
 */
package edu.nornedor.birds.ebirdcore.network;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import edu.nornedor.birds.ebirdcore.models.Taxonomy;

public class TaxonomyRequest extends EBirdJsonRequest<byte[]> {
    /**
     * Stored so parseNetworkResponse can report the start of parsing. The field uses the raw type,
     * while the constructors take the generic form.
     */
    private EnhancedResponseListener responseListener;

    public TaxonomyRequest(Taxonomy forVersion,
                           String forLocale,
                           EnhancedResponseListener<byte[]> responseListener,
                           Response.ErrorListener errorListener) {
        // Passing null for categories leaves the cat parameter off the URL.
        this(forVersion, forLocale, null, responseListener, errorListener);
    }

    public TaxonomyRequest(Taxonomy forVersion,
                           String forLocale,
                           String forCategories,
                           EnhancedResponseListener<byte[]> responseListener,
                           Response.ErrorListener errorListener) {
        super(Method.GET, urlForRequest(forVersion, forLocale, forCategories), null, responseListener, errorListener);
        this.responseListener = responseListener;
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // Volley calls parseNetworkResponse on a network dispatcher thread, so this notification
        // arrives on that thread, before the response is delivered.
        responseListener.onParseNetworkResponseStart();
        // The body is passed on unchanged, and decoding the JSON is left to the listener.
        byte[] taxonomyJsonResponse = response.data;
        return Response.success(taxonomyJsonResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * forCategories is added to the URL when not null, and forVersion must not be null.
     */
    private static String urlForRequest(Taxonomy forVersion, String forLocale, String forCategories) {
        // For example, version 1, locale en and categories species give the base plus
        // /ref/taxonomy/ebird?fmt=json&locale=en&version=1&cat=species. forVersion.version is read
        // here, so a null forVersion throws before the request exists.
        Uri.Builder builder = EBirdJsonRequest.uriBuilder(EBirdJsonRequest.EBirdApiVersion.VERSION_2_0);
        builder.appendPath("ref")
               .appendPath("taxonomy")
               .appendPath("ebird")
               .appendQueryParameter("fmt","json")
               .appendQueryParameter("locale", forLocale)
               .appendQueryParameter("version", forVersion.version);
        if (forCategories != null) {
            builder.appendQueryParameter("cat", forCategories);
        }
        return builder.build().toString();
    }

    /**
     * Joins eight category names into one comma-separated value, the same form urlForRequest would
     * pass as cat.
     */
    private static String getDefaultCategories() {
        return "domestic,form,hybrid,intergrade,issf,slash,species,spuh";
    }
}
