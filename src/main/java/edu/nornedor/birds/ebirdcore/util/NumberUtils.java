/*
 * Lenient parsing that returns 0 instead of throwing on bad input.
 */
package edu.nornedor.birds.ebirdcore.util;

public class NumberUtils {

    public static Integer integerFromString(String s) {

        Integer i;
        try
        {
            i = Integer.valueOf(s);
        }
        catch (NumberFormatException e)
        {
            // Integer.valueOf(null) throws NumberFormatException, so null, "abc" and "1.5" all
            // give 0, the same as "0".
            i = 0;
        }
        return i;
    }


    public static Double doubleFromString(String s) {

        Double i;
        try
        {
            i = Double.valueOf(s);
        }
        catch (NumberFormatException | NullPointerException e)
        {
            i = 0d;
        }
        return i;
    }
}
