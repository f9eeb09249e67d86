package com.labs.merlinbirdid.orm.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.builder.ConditionQueryBuilder;
import com.raizlabs.android.dbflow.structure.container.ModelContainer;
import com.raizlabs.android.dbflow.structure.container.ModelContainerAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * This is generated code. Please do not modify
 * Usage:
 * <pre>
 *     <code> ModelContainerAdapter<Model> adapter = (ModelContainerAdapter<Model>) FlowManager.getContainerAdapter<Model>(Model.class); </code>
 * </pre>
 * <br/><br/>
 */
public final class PlumageModel$Container extends ModelContainerAdapter<PlumageModel> {

    /**
     * Maps each column key to its Java type; the keys are the same literals passed to getValue and
     * put below.
     */
    private final Map<String, Class<?>> columnMap = new HashMap<>();

    public PlumageModel$Container() {
        columnMap.put("_id", long.class);
        columnMap.put("plumageId", int.class);
    }

    /**
     * @return The class for the column name specified.
     */
    @Override
    public final Class<?> getClassForColumn(String columnName) {
        // Returns null for any column name that is not registered.
        return columnMap.get(columnName);
    }

    @Override
    public Class<PlumageModel> getModelClass() {
        return PlumageModel.class;
    }

    @Override
    public String getTableName() {
        return PlumageModel$Table.TABLE_NAME;
    }

    /**
     * Binds the values in this {@link ModelAdapter} to the {@link android.database.sqlite.SQLiteStatement}
     *
     * @param modelContainer The model to bind to the statement
     * @param statement The statement to bind
     */
    @Override
    public void bindToStatement(SQLiteStatement statement, ModelContainer<PlumageModel, ?> modelContainer) {

        // The cast expects an Integer; a value of another boxed type throws ClassCastException. A
        // missing value binds SQL NULL.
        Integer modelplumageId = (Integer)modelContainer.getValue("plumageId");
        if (modelplumageId !=null ) {
            statement.bindLong(1, modelplumageId);
        } else statement.bindNull(1);
    }

    /**
     * This will bind the values from the model to the reference of the {@link ModelAdapter}. This is does not insert on duplicate.
     *
     * @param modelContainer The model to query
     * @param contentValues  The content values to save to
     */
    @Override
    public void bindToContentValues(ContentValues contentValues, ModelContainer<PlumageModel, ?> modelContainer) {
        // A null _id is written as NULL, unlike the model adapter, which always writes a
        // primitive.
        Long model_id = (Long)modelContainer.getValue("_id");
        if (model_id !=null ) {
            contentValues.put(PlumageModel$Table._ID, model_id);
        } else contentValues.putNull(PlumageModel$Table._ID);

        Integer modelplumageId = (Integer)modelContainer.getValue("plumageId");
        if (modelplumageId !=null ) {
            contentValues.put(PlumageModel$Table.PLUMAGEID, modelplumageId);
        } else contentValues.putNull(PlumageModel$Table.PLUMAGEID);
    }

    /**
     * This will bind the values from the model to the insert of the {@link ModelAdapter}.
     *
     * @param modelContainer The model to query
     * @param contentValues  The content values to save to
     */
    @Override
    public void bindToInsertValues(ContentValues contentValues, ModelContainer<PlumageModel, ?> modelContainer) {

        Integer modelplumageId = (Integer)modelContainer.getValue("plumageId");
        if (modelplumageId !=null ) {
            contentValues.put(PlumageModel$Table.PLUMAGEID, modelplumageId);
        } else contentValues.putNull(PlumageModel$Table.PLUMAGEID);
    }

    /**
     * Determines the existence of a model in the DB.
     *
     * @param modelContainer The model to check
     * @return True if the model exists
     */
    @Override
    public boolean exists(ModelContainer<PlumageModel, ?> modelContainer) {
        // A container with no _id value does not exist yet.
        Long model_id = (Long) modelContainer.getValue("_id");
        return model_id != null && model_id > 0;
    }

    /**
     * The implementation to get the {@link ConditionQueryBuilder} from a {@link Model}. For inserting {@link ModelAdapter}
     * that don't have auto-incrementing ids, they implement the query builder from the columns of the {@link Model}.
     *
     * @param modelContainer The model to convert into query builder
     * @return A new query builder
     */
    @Override
    public ConditionQueryBuilder<PlumageModel> getPrimaryModelWhere(ModelContainer<PlumageModel, ?> modelContainer) {
        // Passes the raw value, so a missing _id builds a condition with a null value.
        return new ConditionQueryBuilder<PlumageModel>(PlumageModel.class, Condition.column(PlumageModel$Table._ID).is(modelContainer.getValue("_id")));
    }

    /**
     * Helper method to convert {@link ModelContainer} to {@link Model}.
     * @param modelContainer
     * @return
     */
    @Override
    public PlumageModel toModel(ModelContainer<PlumageModel, ?> modelContainer) {
        PlumageModel model = new PlumageModel();

        Object value_id = modelContainer.getValue("_id");
        if (value_id != null) {
            // Fields with null values keep Java defaults, 0 for both.
            model._id = ((Long) value_id).longValue();
        }
        Object valueplumageId = modelContainer.getValue("plumageId");
        if (valueplumageId != null) {
            model.plumageId = ((Integer) valueplumageId).intValue();
        }
        return model;
    }

    /**
     * Given the cursor params, load the cursor into the {@link ModelAdapter}'s POJO.
     *
     * @param cursor The cursor to load results from.
     * @param modelContainer  The POJO to load into
     */
    @Override
    public void loadFromCursor(Cursor cursor, ModelContainer<PlumageModel, ?> modelContainer) {
        int index__id = cursor.getColumnIndex(PlumageModel$Table._ID);
        if (index__id != -1) {
            // Stores boxed Long and Integer values so that the casts in the other methods succeed.
            modelContainer.put("_id", cursor.getLong(index__id));
        }
        int indexplumageId = cursor.getColumnIndex(PlumageModel$Table.PLUMAGEID);
        if (indexplumageId != -1) {
            modelContainer.put("plumageId", cursor.getInt(indexplumageId));
        }
    }

    /**
     * Update the auto-incrementing primary key in {@param model}
     *
     * @param modelContainer    The {@link ModelContainer} to update
     * @param id            The id to update with
     */
    @Override
    public void updateAutoIncrement(ModelContainer<PlumageModel, ?> modelContainer, long id) {
        modelContainer.put("_id", id);
    }

    /**
     * The overloaded method to get the auto-incrementing primary key. This should only be called if the
     * {@link ModelAdapter} has specified at least one auto-incrementing column.
     *
     * @param modelContainer The model container to get id from
     * @return The id of the object
     */
    @Override
    public long getAutoIncrementingId(ModelContainer<PlumageModel, ?> modelContainer) {
        // Throws NullPointerException when _id is absent.
        return (Long)modelContainer.getValue("_id");
    }

}
