/*
 * Gathers device facts and formats them into an HTML diagnostic block. diagnosticHtml combines the
 * app name and version from ApplicationInformation, build fields, CPU core count and maximum
 * frequency, screen size, density bucket, locale and font scale, then appends the last error saved
 * in the app's preferences. CPU frequency comes from running cat on a sysfs file, and the
 * frequency and density helpers return placeholder text instead of throwing when a lookup fails.
 */
package edu.nornedor.birds.android.commons.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import edu.nornedor.birds.android.commons.ApplicationInformation;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A collection of methods for gathering information about Android devices.
 */

public class SystemInfo {

    public static String diagnosticHtml(Activity activity) {
        SharedPreferences preferences = Utilities.getPrefs(activity);
        // Both keys read "" when nothing was stored, which selects the no-error branch below.
        String lastDate = preferences.getString("LAST_KNOWN_ERROR_DATE", "");
        String lastError = preferences.getString("LAST_KNOWN_ERROR", "");

        // String.format uses the default locale, so the font scale can print with a comma; the app
        // name and version require ApplicationInformation to be configured already.
        String deviceInfo = String.format("====================<br>" +
                        "%s %s<br>%s %s (%s)<br>" +
                        "Android %s<br>" +
                        "CPU: %d core(s) @ %s<br>" +
                        "Available Resolution: %s<br>" +
                        "Screen Density: %s<br>" +
                        "Locale: %s<br>" +
                        "Font Scale: %.1f<br>" +
                        "====================<br><br>",
                ApplicationInformation.getInstance().getApplicationName(),
                ApplicationInformation.getInstance().getApplicationVersion(),
                StringUtils.capitalize(android.os.Build.MANUFACTURER),
                Build.MODEL,
                Build.DEVICE,
                android.os.Build.VERSION.RELEASE,
                cpuCores(),
                cpuFrequencyMax(),
                availableScreenResolution(activity),
                screenDensity(activity),
                localeCode(),
                userFontScale(activity));
        String last = "";
        // Without a saved error, only a line break follows the device block; the date appears only
        // alongside an error.
        if (lastError.length() > 0) {
            last = "Last captured error: " + lastDate + "<br><br>" + lastError + "<br>====================<br><br>";
        } else {
            last += "<br>";
        }
        return deviceInfo + last;
    }

    public static String localeCode() {
        return Locale.getDefault().toString();
    }

    public static float userFontScale(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        return configuration.fontScale;
    }

    public static String availableScreenResolution(Context context) {
        // Width comes first, as in "1080x2280", and both values follow the current display
        // rotation.
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();

        display.getMetrics(metrics);
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    public static String screenDensity(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Only exact bucket values match; densities in between, such as 420, return "Unknown".
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                return "ldpi"; // 120
            case DisplayMetrics.DENSITY_MEDIUM:
                return "mdpi"; // 160
            case DisplayMetrics.DENSITY_TV:
                return "tvdpi"; // 213
            case DisplayMetrics.DENSITY_HIGH:
                return "hdpi"; // 240
            case DisplayMetrics.DENSITY_XHIGH:
                return "xhdpi"; // 320
            case DisplayMetrics.DENSITY_XXHIGH:
                return "xxhdpi"; // 480
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "xxxhdpi"; // 640
            default:
                return "Unknown";
        }
    }

    public static int cpuCores() {
        // Counts the processors available to the JVM at this moment, which can be fewer than the
        // device has.
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Counts cpu entries such as cpu0 and cpu1 under sysfs; a null listing from an unreadable
     * directory throws inside the try and gives -1.
     */
    private static int cpuCoresOldMethod() {
        try {
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    //Check if filename is "cpu", followed by one or more digits
                    if(Pattern.matches("cpu[0-9]+", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }

            //Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            //Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            return files.length;

        } catch (Exception e) {
            return -1;
        }
    }

    public static String cpuFrequencyMax() {
        // Held as a float so the divisions keep fractions: 1800000 becomes "1.8 GHz" and 800000
        // becomes "800.0 MHz".
        float value = readSystemFileAsInt("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        // -1 is the failure value returned by readSystemFileAsInt.
        if (value == -1) return "unknown frequency";
        Log.d(value + "");
        if (value >= 1000000) {
            return String.format("%.1f GHz", (value / 1000000.0f));
        } else if (value >= 1000.0) {
            return String.format("%.1f MHz", (value / 1000.0f));
        } else {
            return String.format("%.1f kHz", value);
        }
    }

    private static int readSystemFileAsInt(final String path) {
        Process process = null;
        InputStream is = null;
        try {
            // Reads the file by running cat in a child process; any exception, including output
            // that does not parse as an int, returns -1.
            final ProcessBuilder builder = new ProcessBuilder("/system/bin/cat", path);
            process = builder.start();
            is = process.getInputStream();
            String output = StringUtils.stringFromInputStream(is);
            return Integer.parseInt(output);
        } catch (final Exception e) {
            return -1;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (final Exception e) {
                    // Nothing more to release.
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
    }
}
