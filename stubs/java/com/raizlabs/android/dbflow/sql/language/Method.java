/*
 * Stand-in for DBFlow 4's Method, written for this project (no registry serves DBFlow): an SQL
 * function as a selected column; here COUNT.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

public class Method implements IProperty<Method> {

    private final NameAlias nameAlias;

    private Method(String query) {
        nameAlias = NameAlias.rawBuilder(query).build();
    }

    /**
     * COUNT(*), or COUNT of the given columns.
     */
    public static Method count(IProperty... properties) {
        if (properties.length == 0) {
            return new Method("COUNT(*)");
        }
        StringBuilder columns = new StringBuilder();
        for (IProperty property : properties) {
            columns.append(columns.length() == 0 ? "" : ",").append(property.getQuery());
        }
        return new Method("COUNT(" + columns + ")");
    }

    @Override
    public NameAlias getNameAlias() {
        return nameAlias;
    }

    @Override
    public String getQuery() {
        return nameAlias.getQuery();
    }

    @Override
    public Class<?> getTable() {
        return null;
    }
}
