/*
 * Stand-in for DBFlow 4's Delete, written for this project (no registry serves DBFlow): DELETE
 * queries, and the helpers that empty whole tables.
 */
package com.raizlabs.android.dbflow.sql.language;

public class Delete {

    /**
     * Deletes the rows of table that match all the conditions (every row when none is given).
     */
    public static <T> void table(Class<T> table, SQLOperator... conditions) {
        new Delete().from(table).where(conditions).execute();
    }

    public static void tables(Class<?>... tables) {
        for (Class<?> table : tables) {
            table(table);
        }
    }

    public <T> From<T> from(Class<T> table) {
        return new From<>(this, table);
    }
}
