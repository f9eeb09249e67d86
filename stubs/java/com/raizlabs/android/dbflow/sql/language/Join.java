/*
 * Stand-in for DBFlow 4's Join, written for this project (no registry serves DBFlow): one JOIN
 * of a query, for example INNER JOIN `Portal` AS `P` ON (...).
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;

import java.util.List;

public class Join<TModel, TFromModel> {

    public enum JoinType {
        LEFT_OUTER("LEFT OUTER"), INNER("INNER"), CROSS("CROSS"), NATURAL("NATURAL");

        private final String sql;

        JoinType(String sql) {
            this.sql = sql;
        }
    }

    private final From<TFromModel> from;
    private final Class<TModel> table;
    private final JoinType type;
    private String alias;
    private final OperatorGroup onGroup = OperatorGroup.clause();

    Join(From<TFromModel> from, Class<TModel> table, JoinType type) {
        this.from = from;
        this.table = table;
        this.type = type;
    }

    public Join<TModel, TFromModel> as(String alias) {
        this.alias = alias;
        return this;
    }

    public From<TFromModel> on(SQLOperator... onConditions) {
        onGroup.andAll(onConditions);
        return from;
    }

    void appendTo(StringBuilder query, List<Object> args) {
        query.append(' ').append(type.sql).append(" JOIN ").append(FlowManager.getTableName(table));
        if (alias != null) {
            query.append(" AS ").append(NameAlias.builder(alias).build().getQuery());
        }
        if (!onGroup.isEmpty()) {
            query.append(" ON ");
            onGroup.appendConditionToQuery(query, args);
        }
    }
}
