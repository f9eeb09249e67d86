/*
 * Stand-in for DBFlow 4's IProperty, written for this project (no registry serves DBFlow): a
 * column (or expression such as COUNT(*)) that a query selects, orders by or compares.
 */
package com.raizlabs.android.dbflow.sql.language.property;

import com.raizlabs.android.dbflow.sql.language.NameAlias;

public interface IProperty<P extends IProperty> {

    NameAlias getNameAlias();

    /**
     * The column as it appears in SQL, for example `Submission`.`_ID`.
     */
    String getQuery();

    Class<?> getTable();
}
