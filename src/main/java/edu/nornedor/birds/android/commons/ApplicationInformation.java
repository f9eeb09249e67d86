/*
 * Caches the hosting app's display label and version name, read once from the PackageManager when
 * the first getInstance(Context) call builds the single shared instance. Later calls, with or
 * without a Context, return that same object, so both values stay fixed for the life of the
 * process. The no-argument getInstance is what the library's Log uses to build every tag, so
 * getInstance(Context) has to run before anything logs through it.
 */
package edu.nornedor.birds.android.commons;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * @hide
 *
 * A singleton bitbucket for a few bits of information about the app hosting this library.
 * This class has to be <code>public</code>, even though we might not want it to be, because
 * of its usage in {@link edu.nornedor.birds.android.commons.util.Log}.
 *
 * <p>
 * This must be configured by calling {@link #getInstance(android.content.Context)} before
 * use when the application itself is created (i.e. in the application's Application subclass).
 *
 */

public class ApplicationInformation {

    /**
     * Stays "App" when the package lookup fails or the label is null; every Log tag starts with
     * this value.
     */
    protected String applicationName = "App";
    private String applicationVersion;
    /**
     * Holds the one shared instance; it stays null until getInstance(Context) runs and is never
     * reset afterwards.
     */
    protected static ApplicationInformation applicationInformation;

    /**
     * This singleton class should generally not be instantiated. Log
     * {@link edu.nornedor.birds.android.commons.util.Log} relies upon having a name for the
     * hosting application, so configuration through {@link #getInstance(Context)} is necessary.
     */
    private ApplicationInformation(Context context) {
        // Both lookups read package data through the application context, and no Context is kept
        // once the constructor returns.
        Context appContext = context.getApplicationContext();
        setApplicationName(appContext);

        setApplicationVersion(appContext);
    }

    public static ApplicationInformation getInstance(Context context) {
        // Only the first caller's Context is used; Contexts passed on later calls are ignored.
        if (applicationInformation == null) {
            applicationInformation = new ApplicationInformation(context);
        }
        return applicationInformation;
    }

    /**
     * Returns null if getInstance(Context) has never been called, so callers such as Log fail on
     * first use without that setup.
     */
    public static ApplicationInformation getInstance() {
        return applicationInformation;
    }

    /**
     * @hide
     */
    private void setApplicationName(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            // The first getApplicationLabel call only guards against a null label, so the "App"
            // default survives when no label is set.
            if (pm.getApplicationLabel(applicationInfo) != null) {
                applicationName = pm.getApplicationLabel(applicationInfo).toString();
            }
        } catch (final PackageManager.NameNotFoundException e) {
            //Shouldn't ever happen for the app's own package.
            e.printStackTrace();
        }
    }

    /**
     * @hide
     */
    private void setApplicationVersion(Context context) {
        Log.d(getClass().getSimpleName(), "setApplicationVersion");
        try {
            // If the lookup throws, applicationVersion stays null and getApplicationVersion
            // returns null.
            applicationVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            //  Shouldn't ever happen
        }
        Log.d(getClass().getSimpleName(), "setApplicationVersion: " + applicationVersion);
    }

    /**
     * @return <code>App</code>(default) or the name of app hosting the library.
     */
    public String getApplicationName() {
        return applicationName;
    }
    /**
     * @return The version name of the app hosting the library.
     */
    public String getApplicationVersion() {
        return applicationVersion;
    }
}
