/*
 * String helpers: capitalising, matching a query against the start of any word of a text, taking
 * the first match of a pattern, and reading a stream into a string.
 */
package edu.nornedor.birds.android.commons.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    /** The text with its first character in upper case; null and "" come back as they are. */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) return text;
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * Whether the query starts the text or starts any of its words (a word follows a space), so
     * "rob" and "american rob" both find "american robin".
     */
    public static boolean anyWordStartsWith(String query, String text) {
        if (query == null || text == null) return false;
        return text.startsWith(query) || text.contains(" " + query);
    }

    /** The first part of the text that the pattern matches, or null when none does. */
    public static String match(String text, String pattern) {
        Matcher matcher = Pattern.compile(pattern).matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    /** The stream's lines, read as UTF-8 and joined with newlines; the stream is closed. */
    public static String stringFromInputStream(InputStream in) throws IOException {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (builder.length() > 0) builder.append('\n');
                builder.append(line);
            }
        }
        return builder.toString();
    }
}
