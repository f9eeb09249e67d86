/*
 * Stand-in for DBFlow 4's Select, written for this project (no registry serves DBFlow): the
 * SELECT part of a query; from(table) continues it.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public class Select {

    private final IProperty[] properties;

    public Select(IProperty... properties) {
        this.properties = properties;
    }

    public <T> From<T> from(Class<T> table) {
        return new From<>(this, table);
    }

    boolean hasColumns() {
        return properties.length > 0;
    }

    /**
     * "SELECT a, b" or, with no columns, "SELECT " + allColumns.
     */
    String getQuery(String allColumns) {
        StringBuilder query = new StringBuilder("SELECT ");
        if (properties.length == 0) {
            query.append(allColumns);
        }
        for (int i = 0; i < properties.length; i++) {
            query.append(i == 0 ? "" : ", ").append(properties[i].getQuery());
        }
        return query.toString();
    }
}
