/*
 * Maps GroupModel to the SQLite table "group" for DBFlow. It builds the create and insert
 * statements, binds fields to statements and ContentValues, reads rows from cursors and tracks the
 * autoincrement _id. Each save, insert, update or delete first processes the group's localized
 * name rows, so the names are written or removed along with the group.
 */
package com.labs.merlinbirdid.orm.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.runtime.transaction.process.DeleteModelListTransaction;
import com.raizlabs.android.dbflow.runtime.transaction.process.ProcessModelInfo;
import com.raizlabs.android.dbflow.runtime.transaction.process.SaveModelTransaction;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * This is generated code. This module helps construct UPDATE/DELETE/INSERT statements via
 * prepared statements. It also converts {@link com.labs.merlinbirdid.orm.model.GroupModel} into the SQLiteStatement. It is required for each
 * {@link com.raizlabs.android.dbflow.structure.Model}.
 */
public final class GroupModel$Adapter extends ModelAdapter<GroupModel> {

    /**
     * Returns the model class associated with this adapter
     *
     * @return the model class associated with this adapter
     */
    @Override
    public Class<GroupModel> getModelClass() {
        return GroupModel.class;
    }

    /**
     * Returns the table name associated with this adapter
     *
     * @return the table name associated with this adapter.
     */
    @Override
    public String getTableName() {
        // The table name is an SQL keyword, which is why every statement below quotes it in
        // backticks.
        return "group";
    }

    @Override
    protected final String getInsertStatementQuery() {
        // Only groupId is inserted, and _id is left to the AUTOINCREMENT column.
        return "INSERT INTO `group` (`GROUPID`) VALUES (?)";
    }

    @Override
    public void bindToStatement(SQLiteStatement sqLiteStatement, GroupModel model) {
        // Index 1 is the single placeholder in the insert statement above.
        sqLiteStatement.bindLong(1, model.getGroupId());
    }

    @Override
    public void bindToContentValues(ContentValues contentValues, GroupModel model) {
        // Unlike bindToInsertValues, this binding also carries _id.
        contentValues.put("_id", model._id);
        contentValues.put("groupId", model.getGroupId());
    }

    @Override
    public void bindToInsertValues(ContentValues contentValues, GroupModel model) {
        contentValues.put("groupId", model.getGroupId());
    }

    @Override
    public boolean exists(GroupModel model) {
        // A model counts as stored only once it has a positive _id, so a new GroupModel with _id 0
        // is treated as absent.
        return  model._id > 0;

    }

    @Override
    public void loadFromCursor(Cursor cursor, GroupModel model) {
        // getColumnIndex returns -1 when the cursor lacks the column, so a partial projection
        // leaves that field unchanged.
        int index_id = cursor.getColumnIndex("_id");
        if (index_id != -1) {
            model._id = cursor.getLong(index_id);
        }

        int indexgroupId = cursor.getColumnIndex("groupId");
        if (indexgroupId != -1) {
            model.setGroupId(cursor.getInt(indexgroupId));
        }
    }

    @Override
    public void updateAutoIncrement(GroupModel model, long increment) {
        model._id = increment;
    }

    @Override
    public long getAutoIncrementingId(GroupModel model) {
        return model._id;
    }

    @Override
    public String getAutoIncrementingColumnName() {
        return "_id";
    }

    @Override
    public ConditionQueryBuilder<GroupModel> getPrimaryModelWhere(GroupModel model) {
        // Rows are identified by the surrogate _id, not by groupId, and the creation query puts no
        // unique constraint on groupId.
        return new ConditionQueryBuilder<GroupModel>(GroupModel.class, Condition.column("_id").is(model._id));
    }

    @Override
    public ConditionQueryBuilder<GroupModel> createPrimaryModelWhere() {
        return new ConditionQueryBuilder<GroupModel>(GroupModel.class, Condition.column("_id").is("?"));
    }

    /**
     * @return The query that will create the associated table represented by this {@link com.labs.merlinbirdid.orm.model.GroupModel}
     */
    @Override
    public String getCreationQuery() {
        return "CREATE TABLE IF NOT EXISTS `group`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `groupId` INTEGER);";
    }

    @Override
    public final void delete(GroupModel model) {
        // Deletes the name rows first, then clears the cached list so a later loadNames call
        // queries again instead of returning deleted rows. loadNames queries the database when
        // names is null, so stored names are covered even if none were loaded.
        new DeleteModelListTransaction<>(ProcessModelInfo.withModels(model.loadNames())).onExecute();
        model.names = null;
        super.delete(model);
    }

    @Override
    public final void save(GroupModel model) {
        // Saves the group's name rows before the group row itself, and insert and update below
        // follow the same order.
        new SaveModelTransaction<>(ProcessModelInfo.withModels(model.loadNames())).onExecute();
        super.save(model);
    }

    @Override
    public final void insert(GroupModel model) {
        new SaveModelTransaction<>(ProcessModelInfo.withModels(model.loadNames())).onExecute();
        super.insert(model);
    }

    @Override
    public final void update(GroupModel model) {
        new SaveModelTransaction<>(ProcessModelInfo.withModels(model.loadNames())).onExecute();
        super.update(model);
    }

    @Override
    public final GroupModel newInstance() {
        return new GroupModel();
    }

}
