/*
 * Stand-in for DBFlow 4's BaseModelQueriable, written for this project (no registry serves
 * DBFlow): what a query (From or Where) can do when it is complete: run it on the table's
 * database and map the rows to models through the table's adapter.
 */
package com.raizlabs.android.dbflow.sql.language;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.queriable.AsyncQuery;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseModelQueriable<T> {

    private final Class<T> table;

    BaseModelQueriable(Class<T> table) {
        this.table = table;
    }

    public Class<T> getTable() {
        return table;
    }

    abstract From<T> from();

    /**
     * The SQL with a ? for each value, the values added to args; single limits it to one row.
     */
    abstract String buildQuery(List<Object> args, boolean single);

    private DatabaseWrapper database() {
        return FlowManager.getDatabaseForTable(table).getWritableDatabase();
    }

    public FlowCursor query() {
        return query(database());
    }

    /**
     * A SELECT returns its cursor; a DELETE is run and returns null.
     */
    public FlowCursor query(DatabaseWrapper databaseWrapper) {
        return run(databaseWrapper, false);
    }

    private FlowCursor run(DatabaseWrapper databaseWrapper, boolean single) {
        List<Object> args = new ArrayList<>();
        String sql = buildQuery(args, single);
        if (from().isDelete()) {
            databaseWrapper.execSQL(sql, args.toArray());
            return null;
        }
        return databaseWrapper.rawQueryWithArgs(sql, args.toArray());
    }

    public void execute() {
        execute(database());
    }

    public void execute(DatabaseWrapper databaseWrapper) {
        FlowCursor cursor = query(databaseWrapper);
        if (cursor != null) {
            cursor.close();
        }
    }

    public CursorResult<T> queryResults() {
        return queryResults(database());
    }

    public CursorResult<T> queryResults(DatabaseWrapper databaseWrapper) {
        return new CursorResult<>(FlowManager.getInstanceAdapter(table), query(databaseWrapper));
    }

    public List<T> queryList() {
        return queryList(database());
    }

    public List<T> queryList(DatabaseWrapper databaseWrapper) {
        return queryResults(databaseWrapper).toListClose();
    }

    /**
     * The first row as a model, or null when there is none.
     */
    public T querySingle() {
        return querySingle(database());
    }

    public T querySingle(DatabaseWrapper databaseWrapper) {
        return new CursorResult<>(FlowManager.getInstanceAdapter(table), run(databaseWrapper, true)).toModelClose();
    }

    /**
     * The number of rows the query returns; when it selects columns (such as COUNT(*)), the
     * first column of the first row.
     */
    public long count() {
        return count(database());
    }

    public long count(DatabaseWrapper databaseWrapper) {
        List<Object> args = new ArrayList<>();
        String sql = buildQuery(args, false);
        if (!from().selectsColumns()) {
            sql = "SELECT COUNT(*) FROM (" + sql + ")";
        }
        try (FlowCursor cursor = databaseWrapper.rawQueryWithArgs(sql, args.toArray())) {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
        }
    }

    public boolean hasData() {
        return hasData(database());
    }

    public boolean hasData(DatabaseWrapper databaseWrapper) {
        return count(databaseWrapper) > 0;
    }

    /**
     * Runs the query later on the transaction queue thread.
     */
    public AsyncQuery<T> async() {
        return new AsyncQuery<>(this);
    }

    /**
     * The SQL of the query, with ? in place of values.
     */
    @Override
    public String toString() {
        return buildQuery(new ArrayList<>(), false);
    }
}
