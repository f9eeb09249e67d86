/*
 * Stand-in for DBFlow 4's QueryBuilder, written for this project (no registry serves DBFlow):
 * here only its helpers that put SQL names in backquotes.
 */
package com.raizlabs.android.dbflow.sql;

public class QueryBuilder {

    /**
     * "name" becomes "`name`", "a.b" becomes "`a`.`b`"; a quoted name is returned as it is.
     */
    public static String quoteIfNeeded(String name) {
        if (name != null && !isQuoted(name)) {
            return "`" + name.replace(".", "`.`") + "`";
        }
        return name;
    }

    public static boolean isQuoted(String name) {
        return name.startsWith("`") && name.endsWith("`");
    }

    public static String stripQuotes(String name) {
        if (name != null && isQuoted(name)) {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }
}
