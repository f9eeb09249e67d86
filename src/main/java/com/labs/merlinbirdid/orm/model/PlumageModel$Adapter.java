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
 * This is generated code. Please do not modify
 * Usage:
 * <pre>
 *     <code> ModelAdapter<Model> adapter = FlowManager.getAdapter<Model>(Model.class); </code>
 *
 *     //or
 *
 *     <code> DeletableAdapter<Model> adapter = FlowManager.getDeletableModelAdapter<Model>(Model.class); </code>
 * </pre>
 * <br/><br/>
 */
public final class PlumageModel$Adapter extends ModelAdapter<PlumageModel> {

    /**
     * Returns the model class associated with this {@link ModelAdapter}
     *
     * @return The model class to associate with
     */
    @Override
    public Class<PlumageModel> getModelClass() {
        return PlumageModel.class;
    }

    @Override
    public String getTableName() {
        return PlumageModel$Table.TABLE_NAME;
    }

    @Override
    protected final String getInsertStatementQuery() {
        // Leaves out _id so SQLite assigns it; placeholder 1 is plumageId, matching
        // bindToStatement.
        return "INSERT INTO `plumage` (`PLUMAGEID`) VALUES (?)";
    }

    /**
     * Binds the values in this {@link ModelAdapter} to the {@link android.database.sqlite.SQLiteStatement}
     *
     * @param model     The model
     * @param statement The statement to bind
     */
    @Override
    public void bindToStatement(SQLiteStatement statement, PlumageModel model) {
        // Index 1 is the only placeholder in the insert statement, so this must stay aligned with
        // getInsertStatementQuery.
        statement.bindLong(1, model.plumageId);
    }

    /**
     * This will bind the values from the model to the reference of the {@link ModelAdapter}. This is does not insert on duplicate.
     *
     * @param model          The model to query
     * @param contentValues  The content values to save to
     */
    @Override
    public void bindToContentValues(ContentValues contentValues, PlumageModel model) {
        // Includes _id here, unlike bindToInsertValues, so an update keeps the row's existing key.
        contentValues.put(PlumageModel$Table._ID, model._id);
        contentValues.put(PlumageModel$Table.PLUMAGEID, model.plumageId);
    }

    /**
     * This will bind the values from the model to the insert of the {@link ModelAdapter}.
     *
     * @param model          The model to query
     * @param contentValues  The content values to save to
     */
    @Override
    public void bindToInsertValues(ContentValues contentValues, PlumageModel model) {
        contentValues.put(PlumageModel$Table.PLUMAGEID, model.plumageId);
    }

    /**
     * Determines the existence of a model in the DB.

     * @param model The model to check
     * @return True if the model exists
     */
    @Override
    public boolean exists(PlumageModel model) {
        // A zero id means the row was never inserted, since the autoincrement key starts at 1; a
        // row given a key other than 0 outside this adapter is taken as already saved.
        return model._id > 0;
    }

    /**
     * Given the cursor params, load the cursor into the {@link ModelAdapter}'s POJO.
     *
     * @param cursor The cursor to load results from.
     * @param model  The POJO to load into
     */
    @Override
    public void loadFromCursor(Cursor cursor, PlumageModel model) {
        int index__id = cursor.getColumnIndex(PlumageModel$Table._ID);
        // Columns missing from a projection leave the field at its current value instead of
        // failing.
        if (index__id != -1) {
            model._id = cursor.getLong(index__id);
        }
        int indexplumageId = cursor.getColumnIndex(PlumageModel$Table.PLUMAGEID);
        if (indexplumageId != -1) {
            model.plumageId = cursor.getInt(indexplumageId);
        }
    }

    /**
     * Update the auto-incrementing primary key in {@param model}
     *
     * @param model    The model to update
     * @param id            The id to update with
     */
    @Override
    public void updateAutoIncrement(PlumageModel model, long id) {
        // Called after an insert so that exists and getPrimaryModelWhere find the new row.
        model._id = id;
    }

    /**
     * The overloaded method to get the auto-incrementing primary key. This should only be called if the
     * {@link ModelAdapter} has specified at least one auto-incrementing column.
     *
     * @param model The model get the id from
     * @return The id of the object
     */
    @Override
    public long getAutoIncrementingId(PlumageModel model) {
        return model._id;
    }

    /**
     * The name of the auto-incrementing column in {@link ModelAdapter} if there is one.
     *
     * @return The name of the auto-incrementing column in {@link ModelAdapter}
     */
    @Override
    public String getAutoIncrementingColumnName() {
        return PlumageModel$Table._ID;
    }

    /**
     * Gets the where conditions that will retrieve the {@link Model} object from the database.
     * This will be the primary keys of the database (or the unique IDs) of the {@link Model}
     *
     * @param model The model to get id of
     * @return The query where conditions
     */
    @Override
    public ConditionQueryBuilder<PlumageModel> getPrimaryModelWhere(PlumageModel model) {
        // Matches on _id only; plumageId is not treated as unique.
        return new ConditionQueryBuilder<PlumageModel>(PlumageModel.class, Condition.column(PlumageModel$Table._ID).is(model._id));
    }

    /**
     * The implementation to get the {@link ConditionQueryBuilder} from a {@link Model}. For inserting {@link ModelAdapter}
     * that don't have auto-incrementing ids, they implement the query builder from the columns of the {@link Model}.
     *
     * @return A new query builder
     */
    @Override
    public ConditionQueryBuilder<PlumageModel> createPrimaryModelWhere() {
        return new ConditionQueryBuilder<PlumageModel>(PlumageModel.class, Condition.column(PlumageModel$Table._ID).is("?"));
    }

    /**
     * The overridden query that will create this table in the DB.
     *
     * @return The overloaded create TABLE query.
     */
    @Override
    public String getCreationQuery() {
        // plumageId has no UNIQUE constraint, so several rows may share one and all of them feed
        // the same names lookup.
        return "CREATE TABLE IF NOT EXISTS `plumage`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `plumageId` INTEGER);";
    }

    /**
     * The delete method of the ModelAdapter. Should only be used for
     * internal implementation.
     *
     * @param model The model to delete from the DB
     */
    @Override
    public final void delete(PlumageModel model) {
        // Child name rows are deleted first, by matching plumageId, and the cache is cleared so a
        // later call does not return the deleted rows.
        new DeleteModelListTransaction<>(ProcessModelInfo.withModels(model.loadNames())).onExecute();
        model.names = null;
        super.delete(model);
    }

    /**
     * The save method of the ModelAdapter. Should only be used for
     * internal implementation.
     *
     * @param model The model to save to the DB
     */
    @Override
    public final void save(PlumageModel model) {
        // Names are saved before the parent; when the cache is empty this first loads them from
        // the database and saves them back unchanged.
        final SaveModelTransaction<PlumageNameModel> transaction = new SaveModelTransaction<>(ProcessModelInfo.withModels(model.loadNames()));
        transaction.onExecute();
        super.save(model);
    }

    /**
     * The insert method of the ModelAdapter. Should only be used for
     * internal implementation.
     *
     * @param model The model to insert to the DB
     */
    @Override
    public final void insert(PlumageModel model) {
        // Same ordering as save: children are written before the plumage row itself.
        final SaveModelTransaction<PlumageNameModel> transaction = new SaveModelTransaction<>(ProcessModelInfo.withModels(model.loadNames()));
        transaction.onExecute();
        super.insert(model);
    }

    /**
     * The update method of the ModelAdapter. Should only be used for
     * internal implementation.
     *
     * @param model The model to update to the DB
     */
    @Override
    public final void update(PlumageModel model) {
        // Same ordering as save, so renamed names are written even if the parent update changes
        // nothing.
        final SaveModelTransaction<PlumageNameModel> transaction = new SaveModelTransaction<>(ProcessModelInfo.withModels(model.loadNames()));
        transaction.onExecute();
        super.update(model);
    }


    /**
     * @return A new {@link PlumageModel} instance of the table this {@link ModelAdapter} references
     */
    @Override
    public final PlumageModel newInstance() {
        return new PlumageModel();
    }

}
