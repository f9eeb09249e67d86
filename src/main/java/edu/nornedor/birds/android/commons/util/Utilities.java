/*
 * Small helpers shared by the apps: the default shared preferences, unit conversions, dialog
 * sizes, the soft keyboard, network and location state, opening a URL or a mail draft, and running
 * work on the main thread now or after a delay.
 */
package edu.nornedor.birds.android.commons.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.preference.PreferenceManager;

/**
 * Stateless static helpers that take everything they need as arguments, so no state is shared
 * between calls and no call order matters. The Android helpers read system services, resources or
 * Build fields through the given Context or Activity. The two posting helpers queue their Runnable
 * on the main looper instead of running it in the caller.
 */
public class Utilities {

    /**
     * Exact length of an international mile in kilometres. Both distance conversions divide or
     * multiply by it, so 10 km gives about 6.214 miles and 1 mile gives 1.609344 km.
     */
    private static final double KM_PER_MILE = 1.609344;
    /**
     * Hectares in one international acre, so 1 acre becomes about 0.4047 ha and 1 ha about 2.471
     * acres.
     */
    private static final double HECTARES_PER_ACRE = 0.40468564224;

    /** The app's default shared preferences, the ones the settings screen writes. */
    public static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static double kmToMiles(double km) {
        return km / KM_PER_MILE;
    }

    public static double milesToKm(double miles) {
        return miles * KM_PER_MILE;
    }

    public static double acreToHectares(double acres) {
        return acres * HECTARES_PER_ACRE;
    }

    public static double hectaresToAcres(double hectares) {
        return hectares / HECTARES_PER_ACRE;
    }

    public static int dpToPx(int dp, Context context) {
        // applyDimension scales dp by the display density and Math.round takes the nearest pixel,
        // so 16 dp at density 2.75 gives 44 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /** Nine tenths of the screen's width, for dialog windows. */
    public static int defaultDialogWidth_90Percent(Context context) {
        // The cast truncates rather than rounds, so a 1081 px wide screen gives 972 (972.9 cut
        // down), the same as a 1080 px one.
        return (int) (context.getResources().getDisplayMetrics().widthPixels * 0.9);
    }

    public static int defaultDialogHeight() {
        // This is the WRAP_CONTENT layout constant, not a pixel size, so the dialog window takes
        // its content's height.
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view's token stands in, because hideSoftInputFromWindow
        // needs a token from this window.
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // showSoftInput needs the view that is to receive the input, so with no focused view the
        // keyboard is not shown.
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static boolean isNetworkConnectionAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        // Having no active network and having no capabilities both end in false. Only a network
        // reporting the internet capability counts, and it need not be validated.
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the GPS or the network provider being enabled is enough, and a missing location
        // service counts as disabled.
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isEmulator() {
        // This is a heuristic match on build strings seen in emulator images, and any single hit
        // gives true.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.contains("sdk");
    }

    public static void openURL(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A non-Activity context, such as the application, can only start an activity with
        // FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** Opens the user's mail app with a draft to the given address. */
    public static void composeMail(String address, String subject, String body, Context context) {
        // ACTION_SENDTO with a bare mailto: URI limits the choice to mail apps. The recipient
        // travels in EXTRA_EMAIL as a one-element array.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void runOnMainThread(Runnable runnable) {
        // The runnable is posted even when the caller is already on the main thread, so it runs
        // later from the queue and never inside this call.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static void runAfterDelay(Runnable runnable, long delayMillis) {
        // A new Handler is made on each call, so this helper gives no way to cancel the posting.
        // The delay is counted on the uptime clock, which stops during deep sleep.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
