/*
 * Gathers device and OS facts as strings for a diagnostics report, and diagnosticHtml joins them
 * into one HTML block with <br> line breaks. Each helper queries the platform on its own. The CPU
 * readers fall back to -1 or "unknown frequency" when a system file cannot be read.
 */
package edu.nornedor.birds.ebirdcore.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import edu.nornedor.birds.ebirdcore.EBirdApplicationInformation;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Pattern;

public class SystemInfo {

    // Returns some diagnostics including basic device and OS info
    public static String diagnosticHtml(Activity activity) {
        // The arguments fill the format in order, so %d gets the int core count, which may be -1,
        // and %.1f gets the font scale, e.g. 1.0. Formatting uses the default locale, so the
        // decimal separator can be a comma.
        return String.format(
                "====================<br>"
                + "%s %s<br>" // Application name & version
                + "%s %s (%s)<br>" // Device manufacturer, model & device codename
                + "Android %s<br>" // OS version
                + "CPU: %d core(s) @ %s<br>"
                + "Available Resolution: %s<br>"
                + "Screen Density: %s<br>"
                + "Locale: %s<br>"
                + "Font Scale: %.1f<br>"
                + "====================<br><br><br>",
                EBirdApplicationInformation.getInstance().getApplicationName(),
                EBirdApplicationInformation.getInstance().getApplicationVersion(),
                StringUtils.capitalize(Build.MANUFACTURER), Build.MODEL, Build.DEVICE,
                Build.VERSION.RELEASE,
                cpuCores(),
                cpuFrequencyMax(),
                availableScreenResolution(activity),
                screenDensity(activity),
                localeCode(),
                userFontScale(activity)
        );
    }


    // Returns the currently set locale or language code, eg en_US, es_MX, etc.
    public static String localeCode() {
        // Locale.toString joins language and country with an underscore, and gives just the
        // language when no country is set.
        return Locale.getDefault().toString();
    }


    // Returns the user's current font scale setting
    public static float userFontScale(Context context) {
        return context.getResources().getConfiguration().fontScale;
    }


    public static String availableScreenResolution(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        // Fills the metrics from the default display and reports pixel width, then height, e.g.
        // "1080x1920".
        display.getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        return width + "x" + height;
    }


    public static String screenDensity(Activity activity) {
        String density = "Unknown";
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Only the listed buckets get names; any other densityDpi, such as 420 or 560, stays
        // "Unknown".
        switch (metrics.densityDpi)
        {
            case DisplayMetrics.DENSITY_LOW:
                density = "ldpi";
                break;
            case DisplayMetrics.DENSITY_TV:
                density = "tvdpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                density = "mdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                density = "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                density = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                density = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                density = "xxxhdpi";
                break;
        }
        return density;
    }


    public static String cpuFrequencyMax() {
        String frequencyString;
        // The sysfs value is in kHz, and -1 means the read failed.
        float frequency = readSystemFileAsInt(
                "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        if (frequency == -1)
        {
            frequencyString = "unknown frequency";
        }
        else
        {
            Log.d(frequency + "");

            // Scaling from kHz: 1800000 becomes "1.8 GHz" and 800000 becomes "800.0 MHz"; below
            // 1000 the raw value prints as kHz.
            if (frequency >= 1E6f)
            {
                frequency = frequency / 1E6f;
                frequencyString = String.format("%.1f GHz", frequency);
            }
            else if (frequency >= 1E3f)
            {
                frequency = frequency / 1E3f;
                frequencyString = String.format("%.1f MHz", frequency);
            }
            else
            {
                frequencyString = String.format("%.1f kHz", frequency);
            }
        }
        return frequencyString;
    }


    private static int readSystemFileAsInt(final String pSystemFile) {
        // Stays -1 unless starting cat, reading its output and parsing all succeed; every
        // exception is swallowed.
        int ret = -1;
        Process process = null;
        try
        {
            // Reads the file by running cat in a child process, then parses its whole output as
            // one decimal int.
            process = new ProcessBuilder(new String[]{"/system/bin/cat", pSystemFile})
                    .start();

            InputStream in = process.getInputStream();
            String content = StringUtils.stringFromInputStream(in);
            ret = Integer.parseInt(content);
        }
        catch (Exception e)
        {
        }
        finally
        {
            // Closes the output stream and kills the child whether or not parsing worked; close
            // errors are ignored.
            if (process != null)
            {
                try
                {
                    process.getInputStream().close();
                }
                catch (Exception e)
                {
                }
                process.destroy();
            }
        }
        return ret;
    }


    // Get the number of CPU cores
    public static int cpuCores() {
        // API 17 and later ask the runtime; older releases count the CPU entries in sysfs.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                ? Runtime.getRuntime().availableProcessors() : cpuCoresOldMethod();
    }


    private static int cpuCoresOldMethod() {
        int cores;
        try
        {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");

            // Filter to only list the devices we care about
            class CpuFilter implements FileFilter {
                /**
                 * Matches names like cpu0 or cpu12, but not cpufreq or cpuidle.
                 */
                @Override
                public boolean accept(File pathname) {
                    //Check if filename is "cpu", followed by one or more digits
                    if (Pattern.matches("cpu[0-9]+", pathname.getName()))
                    {
                        return true;
                    }
                    return false;
                }
            }

            // Returns pathnames for files and directory
            File[] files = dir.listFiles(new CpuFilter());

            // Return the number of cores (virtual CPU devices)
            cores = files.length;
        }
        catch (Exception e)
        {
            // listFiles returns null if the directory cannot be read. The NullPointerException
            // that follows lands here along with any other failure, giving -1.
            cores = -1;
        }
        return cores;
    }
}
