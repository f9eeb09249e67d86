/*
 * Stand-in for DBFlow 4's SQLite, written for this project (no registry serves DBFlow): where
 * SELECT and DELETE queries start.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public class SQLite {

    /**
     * SELECT of the given columns, or of every column when none is given.
     */
    public static Select select(IProperty... properties) {
        return new Select(properties);
    }

    public static Select selectCountOf(IProperty... properties) {
        return new Select(Method.count(properties));
    }

    public static Delete delete() {
        return new Delete();
    }
}
