/*
 * Stand-in for DBFlow 4's AlterTableMigration, written for this project (no registry serves
 * DBFlow): adds the columns named in onPreMigrate to a model's table with ALTER TABLE ... ADD
 * COLUMN, skipping any column the table already has (for example a table just created whole).
 */
package com.raizlabs.android.dbflow.sql.migration;

import android.database.Cursor;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.SQLiteType;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import java.util.ArrayList;
import java.util.List;

public class AlterTableMigration<TModel> extends BaseMigration {

    private final Class<TModel> table;
    private final List<String> columnNames = new ArrayList<>();
    private final List<SQLiteType> columnTypes = new ArrayList<>();

    public AlterTableMigration(Class<TModel> table) {
        this.table = table;
    }

    public AlterTableMigration<TModel> addColumn(SQLiteType sqLiteType, String columnName) {
        columnNames.add(QueryBuilder.stripQuotes(columnName));
        columnTypes.add(sqLiteType);
        return this;
    }

    @Override
    public void migrate(DatabaseWrapper database) {
        String tableName = FlowManager.getTableName(table);
        List<String> present = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null)) {
            for (String name : cursor.getColumnNames()) {
                present.add(name.toLowerCase());
            }
        }
        for (int i = 0; i < columnNames.size(); i++) {
            String name = columnNames.get(i);
            if (!present.contains(name.toLowerCase())) {
                database.execSQL("ALTER TABLE " + tableName + " ADD COLUMN "
                        + QueryBuilder.quoteIfNeeded(name) + " " + columnTypes.get(i).name());
                present.add(name.toLowerCase());
            }
        }
    }

    /**
     * Forgets the columns, so that onPreMigrate can name them again on a later run.
     */
    @Override
    public void onPostMigrate() {
        columnNames.clear();
        columnTypes.clear();
    }
}
