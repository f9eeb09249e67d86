/*
 * Does the same table mapping as GroupModel$Adapter, but for a ModelContainer that holds column
 * values by name instead of a GroupModel instance. Each binding method reads a value, casts it to
 * its boxed column type and writes SQL NULL where the value is absent. toModel builds a real
 * GroupModel from the container, and the class defines no cascade over name rows.
 */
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
 * This is generated code. This class represents a {@link ModelContainer} for a
 * {@link GroupModel}.
 */
public final class GroupModel$Container extends ModelContainerAdapter<GroupModel> {

    /**
     * Used to map column names to their types
     */
    private final Map<String, Class<?>> columnMap = new HashMap<>();

    {
        // Column types used by getClassForColumn, and the keys must match the names passed to
        // getValue and put below.
        columnMap.put("_id", long.class);
        columnMap.put("groupId", int.class);
    }

    @Override
    public final Class<?> getClassForColumn(String columnName) {
        // Returns null for a column name that is not in the map.
        return columnMap.get(columnName);
    }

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
        return "group";
    }

    @Override
    public void bindToStatement(SQLiteStatement sqLiteStatement, ModelContainer<GroupModel, ?> modelContainer) {
        // A present value must be an Integer, since a value of another boxed type fails this cast
        // with ClassCastException.
        Integer modelgroupId = (Integer) modelContainer.getValue("groupId");
        if (modelgroupId != null) {
            sqLiteStatement.bindLong(1, (int) modelgroupId);
        } else {
            sqLiteStatement.bindNull(1);
        }
    }

    @Override
    public void bindToContentValues(ContentValues contentValues, ModelContainer<GroupModel, ?> modelContainer) {
        // Absent values for both columns are stored as explicit NULLs rather than left out.
        Long model_id = (Long) modelContainer.getValue("_id");
        if (model_id != null) {
            contentValues.put("_id", (Long) model_id);
        } else {
            contentValues.putNull("_id");
        }

        Integer modelgroupId = (Integer) modelContainer.getValue("groupId");
        if (modelgroupId != null) {
            contentValues.put("groupId", (Integer) modelgroupId);
        } else {
            contentValues.putNull("groupId");
        }
    }

    @Override
    public void bindToInsertValues(ContentValues contentValues, ModelContainer<GroupModel, ?> modelContainer) {
        // Insert values leave out _id entirely, matching the adapter's insert statement.
        Integer modelgroupId = (Integer) modelContainer.getValue("groupId");
        if (modelgroupId != null) {
            contentValues.put("groupId", (Integer) modelgroupId);
        } else {
            contentValues.putNull("groupId");
        }
    }

    @Override
    public boolean exists(ModelContainer<GroupModel, ?> modelContainer) {
        // A container with no _id value does not exist yet.
        Long model_id = (Long) modelContainer.getValue("_id");
        // Besides being present, the _id must be positive, the same rule the adapter applies to a
        // GroupModel.
        return model_id != null && model_id > 0;

    }

    @Override
    public ConditionQueryBuilder<GroupModel> getPrimaryModelWhere(ModelContainer<GroupModel, ?> modelContainer) {
        return new ConditionQueryBuilder<GroupModel>(GroupModel.class, Condition.column("_id").is(modelContainer.getValue("_id")));
    }

    @Override
    public GroupModel toModel(ModelContainer<GroupModel, ?> modelContainer) {
        GroupModel model = new GroupModel();
        // Absent values are skipped, so the new model keeps _id 0 and groupId 0, and such a model
        // then counts as not stored.
        Object value_id = modelContainer.getValue("_id");
        if (value_id != null) {
            model._id = (Long) value_id;
        }

        Object valuegroupId = modelContainer.getValue("groupId");
        if (valuegroupId != null) {
            model.setGroupId((Integer) valuegroupId);
        }

        return model;
    }

    @Override
    public void loadFromCursor(Cursor cursor, ModelContainer<GroupModel, ?> modelContainer) {
        // Only columns present in the cursor are copied, so missing ones leave the container's
        // earlier values in place.
        int index_id = cursor.getColumnIndex("_id");
        if (index_id != -1) {
            modelContainer.put("_id", cursor.getLong(index_id));
        }

        int indexgroupId = cursor.getColumnIndex("groupId");
        if (indexgroupId != -1) {
            modelContainer.put("groupId", cursor.getInt(indexgroupId));
        }
    }

    @Override
    public void updateAutoIncrement(ModelContainer<GroupModel, ?> modelContainer, long increment) {
        modelContainer.put("_id", increment);
    }

    @Override
    public long getAutoIncrementingId(ModelContainer<GroupModel, ?> modelContainer) {
        // The container must hold an _id, because the Long is unboxed to long here.
        return (Long) modelContainer.getValue("_id");
    }
}
