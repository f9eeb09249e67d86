/*
 * Parses locale strings of the Java form ("en", "en_US", "en_US_POSIX", "_GB") into Locale objects,
 * strictly, so that a caller can tell a Java locale string from an eBird one.
 */
package edu.nornedor.birds.ebird.barchart;

import java.util.Locale;

public class LocaleUtils {

    /**
     * The language is two or three lower-case letters, the country two upper-case letters or three
     * digits, and a variant may follow the country. Anything else, such as the eBird forms
     * "en_HAW" or "zh_SIM", throws IllegalArgumentException; a null string gives null.
     */
    public static Locale toLocale(String str) {
        if (str == null) {
            return null;
        }
        String[] parts = str.split("_", -1);
        if (parts.length > 3 || str.isEmpty()) {
            throw new IllegalArgumentException("Invalid locale format: " + str);
        }
        String language = parts[0];
        // "_GB" (country only) is allowed, but a lone "_" or "en_" is not.
        if (!(language.isEmpty() && parts.length > 1) && !language.matches("[a-z]{2,3}")) {
            throw new IllegalArgumentException("Invalid locale format: " + str);
        }
        if (parts.length == 1) {
            return new Locale(language);
        }
        String country = parts[1];
        if (!country.matches("[A-Z]{2}|[0-9]{3}") && !(parts.length == 3 && country.isEmpty())) {
            throw new IllegalArgumentException("Invalid locale format: " + str);
        }
        if (parts.length == 2) {
            return new Locale(language, country);
        }
        if (parts[2].isEmpty()) {
            throw new IllegalArgumentException("Invalid locale format: " + str);
        }
        return new Locale(language, country, parts[2]);
    }
}
