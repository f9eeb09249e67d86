/*
 * Volley request that downloads a ZIP archive, reads each entry as UTF-8 text and imports it into
 * the given pack through PackUtils.importPack. Parsing happens in parseNetworkResponse, which also
 * closes the progress dialog of a PacksActivity or PackWelcomeActivity and returns the string
 * Success; deliverResponse then passes that string to the listener, which PackDownloadRequest
 * checks for Success. Calling cancelAll makes later entries be skipped.
 */
package edu.nornedor.birds.ebird.packs;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import edu.nornedor.birds.android.commons.util.Log;
import edu.nornedor.birds.android.commons.util.Utilities;
import edu.nornedor.birds.ebird.R;
import edu.nornedor.birds.ebird.activities.packs.PackWelcomeActivity;
import edu.nornedor.birds.ebird.activities.packs.PacksActivity;
import edu.nornedor.birds.ebird.util.PackUtils;
import edu.nornedor.birds.ebird.util.Utils;
import edu.nornedor.birds.ebirdcore.models.Pack;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipInputStream;

/**
 * Retrieves a Pack from the Download Pack Request
 *
 */
public class PackZipObjectRequest extends Request<String> {

    private Pack pack;

    private final Response.Listener<String> listener;

    /**
     * Once set, entries not yet reached are read past without import; an entry already being
     * imported is finished.
     */
    private boolean stopProcessing = false;

    private Context activity;

    public PackZipObjectRequest(String url,
                                       Context activity,
                                        Pack pack,
                                       Response.Listener<String> listener,
                                       Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);

        this.listener = listener;

        this.activity = activity;

        this.pack = pack;
    }

    /*
    Cancels internal processing if possible
     */
    public void cancelAll() {
        stopProcessing = true;
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }

    /*
    Cheater zip stream to prevent ZIS from prematurely closing
     */
    class MyZIS extends ZipInputStream {
        public MyZIS(InputStream in) {
            super(in);
        }

        public void myClose() throws IOException {
            super.close();
        }

        /**
         * Closing the readers built on this stream would normally close the stream too; the no-op
         * close keeps it open across entries, and myClose does the real close once at the end.
         */
        @Override
        public void close() throws IOException {}
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {

        try {
            MyZIS zis;

            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(response.data);

            StringBuilder stringBuilder;

            zis = new MyZIS(byteArrayInputStream);

            try {

                // getNextEntry moves to the next entry, skipping any unread part of the current
                // one, and returns null after the last.
                while (zis.getNextEntry() != null) {

                    if (!stopProcessing) {

                        InputStreamReader inputStreamReader;

                        BufferedReader bufferedReader;

                        inputStreamReader = new InputStreamReader(zis, "UTF-8");

                        bufferedReader = new BufferedReader(inputStreamReader);

                        stringBuilder = new StringBuilder();

                        String nextLine;

                        // readLine drops line terminators, so the lines of an entry are joined
                        // with no separator before import.
                        while ((nextLine = bufferedReader.readLine()) != null) {
                            stringBuilder.append(nextLine);
                        }

                        // These closes reach only the no-op close of MyZIS, so the zip stream
                        // stays usable for the next entry.
                        inputStreamReader.close();

                        bufferedReader.close();

                        // Each entry is imported into the same pack, in archive order.
                        PackUtils.importPack(stringBuilder.toString(), pack);
                    }

                }
            } catch(OutOfMemoryError oome) {
                // Running out of memory partway through stops the import with a warning, but the
                // method still goes on to return success. This runs on Volley's network thread, so
                // the toast is shown from the main thread.
                Utilities.runOnMainThread(() -> Toast.makeText(activity, activity.getResources().getString(R.string.memory_low_warning), Toast.LENGTH_LONG).show());
            } finally {
                // The real close runs here whether parsing ended normally, on low memory or on an
                // IOException.
                zis.myClose();

                Bundle bundle = new Bundle();
                // The install event is logged in the finally block, so it is sent even when
                // reading fails.
                bundle.putString("pack_code", pack.regionCode);
                Utils.logEvent("Pack_Installed", bundle);
            }

        } catch (IOException ex) {
            Log.d(ex.getMessage() + "");
            if (activity instanceof PacksActivity) {
                ((PacksActivity) activity).closeProgressDialog();
            } else if (activity instanceof PackWelcomeActivity) {
                ((PackWelcomeActivity) activity).closeDialogAndShowContinue(pack);
            }
            // An IOException closes the dialogs the same way as success but returns a ParseError,
            // so Volley calls the error listener instead of deliverResponse.
            return Response.error(new ParseError());
        }

        if (activity instanceof PacksActivity) {
            ((PacksActivity) activity).closeProgressDialog();
        } else if (activity instanceof PackWelcomeActivity) {
            ((PackWelcomeActivity) activity).closeDialogAndShowContinue(pack);
        }

        // The cache entry comes from the response headers through HttpHeaderParser.
        return Response.success("Success", HttpHeaderParser.parseCacheHeaders(response));
    }

}
