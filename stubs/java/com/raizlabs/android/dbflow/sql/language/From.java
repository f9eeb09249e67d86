/*
 * Stand-in for DBFlow 4's From, written for this project (no registry serves DBFlow): the
 * "... FROM table [AS alias] [JOIN ...]" part of a SELECT or DELETE. With joins and no columns
 * chosen it selects only the FROM table's columns, so rows map cleanly to that table's model.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;

import java.util.ArrayList;
import java.util.List;

public class From<T> extends BaseModelQueriable<T> {

    private final Select select;
    private String alias;
    private final List<Join<?, T>> joins = new ArrayList<>();

    From(Select select, Class<T> table) {
        super(table);
        this.select = select;
    }

    /**
     * The delete argument is ignored in this stub, and a null select is what marks the query as a
     * DELETE, whereas DBFlow's From keeps the Delete it was started from as its query base.
     */
    From(Delete delete, Class<T> table) {
        super(table);
        this.select = null;
    }

    public From<T> as(String alias) {
        this.alias = alias;
        return this;
    }

    public <J> Join<J, T> join(Class<J> table, Join.JoinType joinType) {
        Join<J, T> join = new Join<>(this, table, joinType);
        joins.add(join);
        return join;
    }

    public Where<T> where(SQLOperator... conditions) {
        return new Where<>(this).andAll(conditions);
    }

    public Where<T> orderBy(IProperty property, boolean ascending) {
        return new Where<>(this).orderBy(property, ascending);
    }

    public Where<T> limit(int count) {
        return new Where<>(this).limit(count);
    }

    boolean isDelete() {
        return select == null;
    }

    boolean selectsColumns() {
        return select != null && select.hasColumns();
    }

    @Override
    From<T> from() {
        return this;
    }

    @Override
    String buildQuery(List<Object> args, boolean single) {
        return new Where<>(this).buildQuery(args, single);
    }

    void appendTo(StringBuilder query, List<Object> args) {
        String tableName = FlowManager.getTableName(getTable());
        String quotedAlias = alias != null ? NameAlias.builder(alias).build().getQuery() : null;
        if (select == null) {
            query.append("DELETE");
        } else {
            query.append(select.getQuery(joins.isEmpty() ? "*" : (quotedAlias != null ? quotedAlias : tableName) + ".*"));
        }
        query.append(" FROM ").append(tableName);
        if (quotedAlias != null) {
            query.append(" AS ").append(quotedAlias);
        }
        for (Join<?, T> join : joins) {
            join.appendTo(query, args);
        }
    }
}
