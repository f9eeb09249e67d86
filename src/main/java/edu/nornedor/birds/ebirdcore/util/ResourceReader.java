/*
 * Reads a raw resource (the bundled JSON data sets) into a string.
 */
package edu.nornedor.birds.ebirdcore.util;

import android.content.Context;
import android.content.res.Resources;

import edu.nornedor.birds.android.commons.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ResourceReader {

    /**
     * The whole resource decoded as UTF-8, or null when the context is null, the id names no
     * resource or the read fails; callers treat null as "resource not loaded".
     */
    public static String readRawResource(Context context, int resourceId) {
        if (context == null) {
            return null;
        }
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Resources.NotFoundException | IOException e) {
            Log.e("Could not read raw resource " + resourceId, e);
            return null;
        }
    }
}
