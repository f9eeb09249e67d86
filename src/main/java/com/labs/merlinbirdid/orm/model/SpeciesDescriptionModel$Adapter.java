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
public final class SpeciesDescriptionModel$Adapter extends ModelAdapter<SpeciesDescriptionModel> {

    /**
     * Returns the model class associated with this {@link ModelAdapter}
     *
     * @return The model class to associate with
     */
    @Override
    public Class<SpeciesDescriptionModel> getModelClass() {
        return SpeciesDescriptionModel.class;
    }

    @Override
    public String getTableName() {
        return SpeciesDescriptionModel$Table.TABLE_NAME;
    }

    @Override
    protected final String getInsertStatementQuery() {
        // Placeholder order is speciesCode, locale, description; bindToStatement binds them as 1,
        // 2 and 3.
        return "INSERT INTO `speciesDescription` (`SPECIESCODE`, `LOCALE`, `DESCRIPTION`) VALUES (?, ?, ?)";
    }

    /**
     * Binds the values in this {@link ModelAdapter} to the {@link android.database.sqlite.SQLiteStatement}
     *
     * @param model     The model
     * @param statement The statement to bind
     */
    @Override
    public void bindToStatement(SQLiteStatement statement, SpeciesDescriptionModel model) {
        // Null strings must be bound as SQL NULL, since bindString does not accept null.
        if (model.speciesCode != null) {
            statement.bindString(1, model.speciesCode);
        } else statement.bindNull(1);
        if (model.locale != null) {
            statement.bindString(2, model.locale);
        } else statement.bindNull(2);
        if (model.description != null) {
            statement.bindString(3, model.description);
        } else statement.bindNull(3);
    }

    /**
     * This will bind the values from the model to the reference of the {@link ModelAdapter}. This is does not insert on duplicate.
     *
     * @param model          The model to query
     * @param contentValues  The content values to save to
     */
    @Override
    public void bindToContentValues(ContentValues contentValues, SpeciesDescriptionModel model) {
        // _id is always written, so an unsaved model carries 0 here.
        contentValues.put(SpeciesDescriptionModel$Table._ID, model._id);
        if (model.speciesCode != null) {
            contentValues.put(SpeciesDescriptionModel$Table.SPECIESCODE, model.speciesCode);
        } else contentValues.putNull(SpeciesDescriptionModel$Table.SPECIESCODE);
        if (model.locale != null) {
            contentValues.put(SpeciesDescriptionModel$Table.LOCALE, model.locale);
        } else contentValues.putNull(SpeciesDescriptionModel$Table.LOCALE);
        if (model.description != null) {
            contentValues.put(SpeciesDescriptionModel$Table.DESCRIPTION, model.description);
        } else contentValues.putNull(SpeciesDescriptionModel$Table.DESCRIPTION);
    }

    /**
     * This will bind the values from the model to the insert of the {@link ModelAdapter}.
     *
     * @param model          The model to query
     * @param contentValues  The content values to save to
     */
    @Override
    public void bindToInsertValues(ContentValues contentValues, SpeciesDescriptionModel model) {
        if (model.speciesCode != null) {
            contentValues.put(SpeciesDescriptionModel$Table.SPECIESCODE, model.speciesCode);
        } else contentValues.putNull(SpeciesDescriptionModel$Table.SPECIESCODE);
        if (model.locale != null) {
            contentValues.put(SpeciesDescriptionModel$Table.LOCALE, model.locale);
        } else contentValues.putNull(SpeciesDescriptionModel$Table.LOCALE);
        if (model.description != null) {
            contentValues.put(SpeciesDescriptionModel$Table.DESCRIPTION, model.description);
        } else contentValues.putNull(SpeciesDescriptionModel$Table.DESCRIPTION);
    }

    /**
     * Determines the existence of a model in the DB.

     * @param model The model to check
     * @return True if the model exists
     */
    @Override
    public boolean exists(SpeciesDescriptionModel model) {
        // 0 means never inserted; ids assigned by SQLite start at 1.
        return model._id > 0;
    }

    /**
     * Given the cursor params, load the cursor into the {@link ModelAdapter}'s POJO.
     *
     * @param cursor The cursor to load results from.
     * @param model  The POJO to load into
     */
    @Override
    public void loadFromCursor(Cursor cursor, SpeciesDescriptionModel model) {
        int index__id = cursor.getColumnIndex(SpeciesDescriptionModel$Table._ID);
        // A column absent from the cursor keeps the field's previous value.
        if (index__id != -1) {
            model._id = cursor.getLong(index__id);
        }
        int indexspeciesCode = cursor.getColumnIndex(SpeciesDescriptionModel$Table.SPECIESCODE);
        if (indexspeciesCode != -1) {
            // Checks isNull explicitly so a NULL column gives a null field and not some other
            // value.
            if (cursor.isNull(indexspeciesCode)) {
                model.speciesCode = null;
            } else {
                model.speciesCode = cursor.getString(indexspeciesCode);
            }
        }
        int indexlocale = cursor.getColumnIndex(SpeciesDescriptionModel$Table.LOCALE);
        if (indexlocale != -1) {
            if (cursor.isNull(indexlocale)) {
                model.locale = null;
            } else {
                model.locale = cursor.getString(indexlocale);
            }
        }
        int indexdescription = cursor.getColumnIndex(SpeciesDescriptionModel$Table.DESCRIPTION);
        if (indexdescription != -1) {
            if (cursor.isNull(indexdescription)) {
                model.description = null;
            } else {
                model.description = cursor.getString(indexdescription);
            }
        }
    }

    /**
     * Update the auto-incrementing primary key in {@param model}
     *
     * @param model    The model to update
     * @param id            The id to update with
     */
    @Override
    public void updateAutoIncrement(SpeciesDescriptionModel model, long id) {
        // Written back after insert; the update and delete lookups key on this value.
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
    public long getAutoIncrementingId(SpeciesDescriptionModel model) {
        return model._id;
    }

    /**
     * The name of the auto-incrementing column in {@link ModelAdapter} if there is one.
     *
     * @return The name of the auto-incrementing column in {@link ModelAdapter}
     */
    @Override
    public String getAutoIncrementingColumnName() {
        return SpeciesDescriptionModel$Table._ID;
    }

    /**
     * Gets the where conditions that will retrieve the {@link Model} object from the database.
     * This will be the primary keys of the database (or the unique IDs) of the {@link Model}
     *
     * @param model The model to get id of
     * @return The query where conditions
     */
    @Override
    public ConditionQueryBuilder<SpeciesDescriptionModel> getPrimaryModelWhere(SpeciesDescriptionModel model) {
        // Rows are identified only by _id; speciesCode and locale together are not constrained to
        // be unique.
        return new ConditionQueryBuilder<SpeciesDescriptionModel>(SpeciesDescriptionModel.class, Condition.column(SpeciesDescriptionModel$Table._ID).is(model._id));
    }

    /**
     * The implementation to get the {@link ConditionQueryBuilder} from a {@link Model}. For inserting {@link ModelAdapter}
     * that don't have auto-incrementing ids, they implement the query builder from the columns of the {@link Model}.
     *
     * @return A new query builder
     */
    @Override
    public ConditionQueryBuilder<SpeciesDescriptionModel> createPrimaryModelWhere() {
        return new ConditionQueryBuilder<SpeciesDescriptionModel>(SpeciesDescriptionModel.class, Condition.column(SpeciesDescriptionModel$Table._ID).is("?"));
    }

    /**
     * The overridden query that will create this table in the DB.
     *
     * @return The overloaded create TABLE query.
     */
    @Override
    public String getCreationQuery() {
        // All text columns are nullable and nothing enforces one description per species and
        // locale.
        return "CREATE TABLE IF NOT EXISTS `speciesDescription`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `speciesCode` TEXT, `locale` TEXT, `description` TEXT);";
    }



    /**
     * @return A new {@link SpeciesDescriptionModel} instance of the table this {@link ModelAdapter} references
     */
    @Override
    public final SpeciesDescriptionModel newInstance() {
        return new SpeciesDescriptionModel();
    }

}
