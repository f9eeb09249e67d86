/*
 * Parses strings to numbers, returning 0 whenever parsing fails, and picks random integers in an
 * inclusive range.
 */
package edu.nornedor.birds.android.commons.util;

import java.text.NumberFormat;
import java.text.ParseException;

public class NumberUtils {

    /**
     * Returns the integer version of a numeric string, or 0 if unsuccessful
     */
    public static Integer integerFromString(String integerString) {
        int value;
        try {
            // Accepts only whole decimal integers: null, "", "12.5" and values outside int range
            // all end up as 0.
            value = Integer.valueOf(integerString);
        } catch (NumberFormatException e) {
            value = 0;
        }
        return value;
    }

    /**
     * Returns the double version of a numeric string, or 0 if unsuccessful
     */
    public static Double doubleFromString(String doubleString) {
        double value;
        // Parses with the default locale and stops at the first unparsable character, so "3.2kg"
        // gives 3.2 and "1,5" reads as 15 in a US locale.
        NumberFormat format = NumberFormat.getInstance();
        try {
            value = format.parse(doubleString).doubleValue();
        } catch (ParseException e) {
            value = 0.0;
        }
        return value;
    }

    public static int randomWithRange(int min, int max) {
        // Both ends are included: min 1, max 6 gives range 6 and results 1 through 6.
        int range = (max - min) + 1;
        return (int)(Math.random() * range) + min;
    }

}
