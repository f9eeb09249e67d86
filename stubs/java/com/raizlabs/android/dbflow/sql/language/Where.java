/*
 * Stand-in for DBFlow 4's Where, written for this project (no registry serves DBFlow): the
 * WHERE, ORDER BY and LIMIT parts of a query. Its methods add to this query and return it.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.sql.language.property.IProperty;

import java.util.ArrayList;
import java.util.List;

public class Where<T> extends BaseModelQueriable<T> {

    private final From<T> from;
    private final OperatorGroup operatorGroup = OperatorGroup.nonGroupingClause();
    private final List<String> orderBys = new ArrayList<>();
    private int limit = -1;

    Where(From<T> from) {
        super(from.getTable());
        this.from = from;
    }

    public Where<T> and(SQLOperator condition) {
        operatorGroup.and(condition);
        return this;
    }

    public Where<T> or(SQLOperator condition) {
        operatorGroup.or(condition);
        return this;
    }

    public Where<T> andAll(SQLOperator... conditions) {
        operatorGroup.andAll(conditions);
        return this;
    }

    public Where<T> orderBy(IProperty property, boolean ascending) {
        orderBys.add(property.getQuery() + (ascending ? " ASC" : " DESC"));
        return this;
    }

    public Where<T> limit(int count) {
        limit = count;
        return this;
    }

    @Override
    From<T> from() {
        return from;
    }

    @Override
    String buildQuery(List<Object> args, boolean single) {
        StringBuilder query = new StringBuilder();
        from.appendTo(query, args);
        if (!operatorGroup.isEmpty()) {
            query.append(" WHERE ");
            operatorGroup.appendConditionToQuery(query, args);
        }
        if (!orderBys.isEmpty()) {
            query.append(" ORDER BY ").append(String.join(", ", orderBys));
        }
        // A single-row build uses a limit of 1 here only for that one query, and a limit of 0
        // stays 0. DBFlow instead sets the query's limit to 1 and keeps it.
        int rows = single && limit != 0 ? 1 : limit;
        if (rows >= 0) {
            query.append(" LIMIT ").append(rows);
        }
        return query.toString();
    }
}
