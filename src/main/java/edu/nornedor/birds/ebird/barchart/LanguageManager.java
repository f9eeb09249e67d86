package edu.nornedor.birds.ebird.barchart;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;

import edu.nornedor.birds.ebird.EBirdApplication;
import edu.nornedor.birds.ebird.R;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/*
 * This class manages all things related to languages. It includes basic methods (i.e.,
 * isRightToLeft) to more language-specific methods (i.e., fromEbirdLocaleString).
 */
public class LanguageManager {

  public static final String DEFAULT_LOCALE = "en_US";
  
	public static Locale getDeviceLocale() {
		return Locale.getDefault();
	}
	
	public static String getDeviceLocaleString() {
		return getDeviceLocale().toString();
	}

	public static Locale getCommonNameLocale(Context context) {
		String localeString = getCommonNameLocaleString(context);
		try {
			// If the stored value is not a valid Java locale string, it is mapped from eBird
			// syntax and parsed again. If that fails as well, US English is used.
			return LocaleUtils.toLocale(localeString);
		} catch (Exception e) {
			// just try to convert using eBird's syntax
			String javaLocaleString = fromEbirdLocaleString(localeString);
			try {
				return LocaleUtils.toLocale(javaLocaleString);
			} catch (Exception e1) {
				return Locale.US;
			}
		}
	}

	public static String getCommonNameLocaleString(final Context context) {
		String localeString = DEFAULT_LOCALE;
		if (context != null) {
            // The preferences come from the application context, and the passed context is used
            // only to resolve the key. A null context therefore skips the lookup and returns the
            // default.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(EBirdApplication.context);
            localeString = sharedPref.getString(context.getString(R.string.preference_taxonomy_language), DEFAULT_LOCALE);
		}
		return localeString;
	}

	/**
	 * This method creates a valid Java Locale String from an eBird one.
	 * 
	 * @param ebirdLocaleString
	 * @return the Java locale string, or the given string if no conversion
	 *         is known
	 */
	public static String fromEbirdLocaleString(String ebirdLocaleString) {
		if (StringUtils.equals(ebirdLocaleString, "en_HAW")) {
			return "haw_US";
		} else if (StringUtils.equals(ebirdLocaleString, "zh_SIM")) {
			return "zh_CN";
		}

		return ebirdLocaleString;
	}
	
	public static String getLanguageCode(String localeString) {
		// Only the part before the first underscore is kept, so "zh_CN" gives "zh". A string with
		// no underscore comes back whole.
		String languageCode = StringUtils.substringBefore(localeString, "_");
		// Java's legacy codes "iw" and "in" are mapped to the current ISO codes. Hawaiian is
		// reported as English.
		if (StringUtils.equals(languageCode, "iw")) {
			return "he";
		} else if (StringUtils.equals(languageCode, "in")) {
			return "id";
		} else if (StringUtils.equals(languageCode, "haw")) {
			return "en";
		} else {
			return languageCode;
		}
	}

	/**
	 * This method checks the deviceLocale.
	 * 
	 * @return true if the device's locale is written right to left, false
	 *         otherwise.
	 */
	public static boolean isRightToLeftDevice() {
		return isRightToLeft(getDeviceLocale());
	}

	/**
	 * Checks if the provided locale is right to left
	 * 
	 * @param locale
	 * @return true if the locale's layout direction is right to left
	 */
	public static boolean isRightToLeft(Locale locale) {
		return TextUtilsCompat.getLayoutDirectionFromLocale(locale) == ViewCompat.LAYOUT_DIRECTION_RTL;
	}

}
