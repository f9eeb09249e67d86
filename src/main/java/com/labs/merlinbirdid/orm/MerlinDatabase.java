/*
 * Database name, schema version and the locale that the lookup methods fall back to.
 */
package com.labs.merlinbirdid.orm;

public class MerlinDatabase {

    public static final String NAME = "merlin";

    public static final int VERSION = 1;

    public static final String DEFAULT_LOCALE = "en_US";
}
