/*
 * Holds the app's display label and version name, read once from the package manager into a lazily
 * created singleton. getInstance(Context) builds the instance on first use; the no-argument
 * getInstance only returns it and gives null before that. The name falls back to "eBird" if the
 * label cannot be read, and the version stays null if the package lookup fails.
 */
package edu.nornedor.birds.ebirdcore;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class EBirdApplicationInformation {

    protected static EBirdApplicationInformation eBirdApplicationInformation;
    private String applicationName = "eBird";
    private String applicationVersion;

    private EBirdApplicationInformation(Context context) {

        // Uses the application context so the static instance never keeps an activity alive.
        context = context.getApplicationContext();
        setApplicationName(context);
        setApplicationVersion(context);
    }

    /**
     * Only the first call's context is used; later calls ignore the argument and return the
     * existing instance.
     */
    public static EBirdApplicationInformation getInstance(Context context) {
        if (eBirdApplicationInformation == null) {
            eBirdApplicationInformation = new EBirdApplicationInformation(context);
        }
        return eBirdApplicationInformation;
    }

    public static EBirdApplicationInformation getInstance() {

        return eBirdApplicationInformation;
    }

    private void setApplicationName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            // Replaces the "eBird" default only when the package manager returns a label.
            if (packageManager.getApplicationLabel(applicationInfo) != null) {
                applicationName = packageManager
                        .getApplicationLabel(applicationInfo).toString();
            }
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void setApplicationVersion(Context context) {
        Log.d(getClass().getSimpleName(), "setApplicationVersion");
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // versionName comes from the manifest; if the lookup throws, applicationVersion keeps
            // its null default.
            applicationVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        Log.d(getClass().getSimpleName(), "setApplicationVersion: " + applicationVersion);
    }
    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationVersion() {
        return applicationVersion;
    }
}
