/*
 * Stand-in for DBFlow 4's NameAlias, written for this project (no registry serves DBFlow): a
 * column or table name, optionally qualified by a table name or alias, as it appears in SQL.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.QueryBuilder;

public class NameAlias {

    private final String name;
    private final String tableName;
    private final boolean raw;

    private NameAlias(Builder builder) {
        name = builder.name;
        tableName = builder.tableName;
        raw = builder.raw;
    }

    public static Builder builder(String name) {
        return new Builder(name, false);
    }

    /**
     * A name used as written, unquoted, such as COUNT(*).
     */
    public static Builder rawBuilder(String name) {
        return new Builder(name, true);
    }

    public String name() {
        return name;
    }

    public String tableName() {
        return tableName;
    }

    public Builder newBuilder() {
        Builder builder = new Builder(name, raw);
        builder.tableName = tableName;
        return builder;
    }

    /**
     * For example `S`.`portalID`.
     */
    public String getQuery() {
        String column = raw ? name : QueryBuilder.quoteIfNeeded(name);
        return tableName != null ? QueryBuilder.quoteIfNeeded(tableName) + "." + column : column;
    }

    @Override
    public String toString() {
        return getQuery();
    }

    public static class Builder {

        private final String name;
        private final boolean raw;
        private String tableName;

        Builder(String name, boolean raw) {
            this.name = name;
            this.raw = raw;
        }

        public Builder withTable(String tableName) {
            this.tableName = tableName;
            return this;
        }

        public NameAlias build() {
            return new NameAlias(this);
        }
    }
}
