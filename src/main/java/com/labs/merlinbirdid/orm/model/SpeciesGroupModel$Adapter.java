package com.labs.merlinbirdid.orm.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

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
public final class SpeciesGroupModel$Adapter extends ModelAdapter<SpeciesGroupModel> {

    /**
     * Returns the model class associated with this {@link ModelAdapter}
     *
     * @return The model class to associate with
     */
    @Override
    public Class<SpeciesGroupModel> getModelClass() {
        return SpeciesGroupModel.class;
    }

    @Override
    public String getTableName() {
        return SpeciesGroupModel$Table.TABLE_NAME;
    }

    @Override
    protected final String getInsertStatementQuery() {
        // groupId is bound at index 2 as a long; speciesCode at 1 and may be NULL.
        return "INSERT INTO `speciesGroup` (`SPECIESCODE`, `GROUPID`) VALUES (?, ?)";
    }

    /**
     * Binds the values in this {@link ModelAdapter} to the {@link android.database.sqlite.SQLiteStatement}
     *
     * @param model     The model
     * @param statement The statement to bind
     */
    @Override
    public void bindToStatement(SQLiteStatement statement, SpeciesGroupModel model) {
        if (model.getSpeciesCode() != null) {
            statement.bindString(1, model.getSpeciesCode());
        } else statement.bindNull(1);
        // A primitive int is never null, so an unset group is stored as 0 and not NULL.
        statement.bindLong(2, model.getGroupId());
    }

    /**
     * This will bind the values from the model to the reference of the {@link ModelAdapter}. This is does not insert on duplicate.
     *
     * @param model          The model to query
     * @param contentValues  The content values to save to
     */
    @Override
    public void bindToContentValues(ContentValues contentValues, SpeciesGroupModel model) {
        contentValues.put(SpeciesGroupModel$Table._ID, model._id);
        if (model.getSpeciesCode() != null) {
            contentValues.put(SpeciesGroupModel$Table.SPECIESCODE, model.getSpeciesCode());
        } else contentValues.putNull(SpeciesGroupModel$Table.SPECIESCODE);
        // Always writes groupId, so 0 overwrites any stored value for models with no group set.
        contentValues.put(SpeciesGroupModel$Table.GROUPID, model.getGroupId());
    }

    /**
     * This will bind the values from the model to the insert of the {@link ModelAdapter}.
     *
     * @param model          The model to query
     * @param contentValues  The content values to save to
     */
    @Override
    public void bindToInsertValues(ContentValues contentValues, SpeciesGroupModel model) {
        if (model.getSpeciesCode() != null) {
            contentValues.put(SpeciesGroupModel$Table.SPECIESCODE, model.getSpeciesCode());
        } else contentValues.putNull(SpeciesGroupModel$Table.SPECIESCODE);
        contentValues.put(SpeciesGroupModel$Table.GROUPID, model.getGroupId());
    }

    /**
     * Determines the existence of a model in the DB.

     * @param model The model to check
     * @return True if the model exists
     */
    @Override
    public boolean exists(SpeciesGroupModel model) {
        // True once an insert has assigned an id; a default-constructed model returns false.
        return model._id > 0;
    }

    /**
     * Given the cursor params, load the cursor into the {@link ModelAdapter}'s POJO.
     *
     * @param cursor The cursor to load results from.
     * @param model  The POJO to load into
     */
    @Override
    public void loadFromCursor(Cursor cursor, SpeciesGroupModel model) {
        int index__id = cursor.getColumnIndex(SpeciesGroupModel$Table._ID);
        if (index__id != -1) {
            model._id = cursor.getLong(index__id);
        }
        int indexspeciesCode = cursor.getColumnIndex(SpeciesGroupModel$Table.SPECIESCODE);
        if (indexspeciesCode != -1) {
            // Routes through the setter; SQL NULL maps to a null code.
            if (cursor.isNull(indexspeciesCode)) {
                model.setSpeciesCode(null);
            } else {
                model.setSpeciesCode(cursor.getString(indexspeciesCode));
            }
        }
        int indexgroupId = cursor.getColumnIndex(SpeciesGroupModel$Table.GROUPID);
        // A NULL groupId in the database reads back as 0 through getInt.
        if (indexgroupId != -1) {
            model.setGroupId(cursor.getInt(indexgroupId));
        }
    }

    /**
     * Update the auto-incrementing primary key in {@param model}
     *
     * @param model    The model to update
     * @param id            The id to update with
     */
    @Override
    public void updateAutoIncrement(SpeciesGroupModel model, long id) {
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
    public long getAutoIncrementingId(SpeciesGroupModel model) {
        return model._id;
    }

    /**
     * The name of the auto-incrementing column in {@link ModelAdapter} if there is one.
     *
     * @return The name of the auto-incrementing column in {@link ModelAdapter}
     */
    @Override
    public String getAutoIncrementingColumnName() {
        return SpeciesGroupModel$Table._ID;
    }

    /**
     * Gets the where conditions that will retrieve the {@link Model} object from the database.
     * This will be the primary keys of the database (or the unique IDs) of the {@link Model}
     *
     * @param model The model to get id of
     * @return The query where conditions
     */
    @Override
    public ConditionQueryBuilder<SpeciesGroupModel> getPrimaryModelWhere(SpeciesGroupModel model) {
        // Matches on _id only; the same species and group pair may appear in several rows.
        return new ConditionQueryBuilder<SpeciesGroupModel>(SpeciesGroupModel.class, Condition.column(SpeciesGroupModel$Table._ID).is(model._id));
    }

    /**
     * The implementation to get the {@link ConditionQueryBuilder} from a {@link Model}. For inserting {@link ModelAdapter}
     * that don't have auto-incrementing ids, they implement the query builder from the columns of the {@link Model}.
     *
     * @return A new query builder
     */
    @Override
    public ConditionQueryBuilder<SpeciesGroupModel> createPrimaryModelWhere() {
        return new ConditionQueryBuilder<SpeciesGroupModel>(SpeciesGroupModel.class, Condition.column(SpeciesGroupModel$Table._ID).is("?"));
    }

    /**
     * The overridden query that will create this table in the DB.
     *
     * @return The overloaded create TABLE query.
     */
    @Override
    public String getCreationQuery() {
        // Neither column is unique or indexed, so duplicate species-group links are allowed.
        return "CREATE TABLE IF NOT EXISTS `speciesGroup`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `speciesCode` TEXT, `groupId` INTEGER);";
    }



    /**
     * @return A new {@link SpeciesGroupModel} instance of the table this {@link ModelAdapter} references
     */
    @Override
    public final SpeciesGroupModel newInstance() {
        return new SpeciesGroupModel();
    }

}
