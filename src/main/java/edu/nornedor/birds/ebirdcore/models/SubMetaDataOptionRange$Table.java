/*
 * DBFlow adapter, in the generated 4.x shape, for the SubMetaDataOptionRange table.
 * One row is the numeric range of an answer option.
 */
package edu.nornedor.birds.ebirdcore.models;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.converter.DateConverter;
import com.raizlabs.android.dbflow.converter.TypeConverter;
import com.raizlabs.android.dbflow.sql.QueryBuilder;
import com.raizlabs.android.dbflow.sql.language.OperatorGroup;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.sql.language.property.IProperty;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.language.property.TypeConvertedProperty;
import com.raizlabs.android.dbflow.sql.saveable.AutoIncrementModelSaver;
import com.raizlabs.android.dbflow.sql.saveable.ModelSaver;
import com.raizlabs.android.dbflow.structure.ModelAdapter;
import com.raizlabs.android.dbflow.structure.database.DatabaseStatement;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.Date;

/**
 * {@link com.raizlabs.android.dbflow.structure.ModelAdapter} for the {@link SubMetaDataOptionRange} table.
 */
public final class SubMetaDataOptionRange$Table extends ModelAdapter<SubMetaDataOptionRange> {
  /**
   * Holds reusable {@link com.raizlabs.android.dbflow.converter.TypeConverter}
   */
  private final DateConverter global_typeConverterDateConverter;

  /**
   * Primary Key
   */
  public static final Property<Long> _ID = new Property<Long>(SubMetaDataOptionRange.class, "_ID");

  /**
   * The converter is looked up through the registered adapter at use time, because this static
   * field exists before any adapter instance holds the converter.
   */
  public static final TypeConvertedProperty<Long, Date> createdAt = new TypeConvertedProperty<Long, Date>(SubMetaDataOptionRange.class, "createdAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((SubMetaDataOptionRange$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  public static final TypeConvertedProperty<Long, Date> updatedAt = new TypeConvertedProperty<Long, Date>(SubMetaDataOptionRange.class, "updatedAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((SubMetaDataOptionRange$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  public static final Property<Integer> questionIdKey = new Property<Integer>(SubMetaDataOptionRange.class, "questionIdKey");

  public static final Property<Integer> optionIdKey = new Property<Integer>(SubMetaDataOptionRange.class, "optionIdKey");

  public static final Property<Integer> minimum = new Property<Integer>(SubMetaDataOptionRange.class, "minimum");

  public static final Property<Integer> maximum = new Property<Integer>(SubMetaDataOptionRange.class, "maximum");

  public static final Property<Integer> steps = new Property<Integer>(SubMetaDataOptionRange.class, "steps");

  public static final Property<Integer> defaultValue = new Property<Integer>(SubMetaDataOptionRange.class, "defaultValue");

  /**
   * The order here matches the column order of the compiled insert and the update queries.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = {_ID,createdAt,updatedAt,questionIdKey,optionIdKey,minimum,maximum,steps,defaultValue};

  @Override
  public final Class<SubMetaDataOptionRange> getModelClass() {
    return SubMetaDataOptionRange.class;
  }

  @Override
  public final String getTableName() {
    return "`SubMetaDataOptionRange`";
  }

  @Override
  public final SubMetaDataOptionRange newInstance() {
    return new SubMetaDataOptionRange();
  }

  public SubMetaDataOptionRange$Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    global_typeConverterDateConverter = (DateConverter) holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Property getProperty(String name) {
    final String quoted = QueryBuilder.quoteIfNeeded(name);
    // Names are quoted first so callers may pass a column name with or without backticks.
    switch (quoted) {
      case "`_ID`": {
        return _ID;
      }
      case "`createdAt`": {
        return createdAt;
      }
      case "`updatedAt`": {
        return updatedAt;
      }
      case "`questionIdKey`": {
        return questionIdKey;
      }
      case "`optionIdKey`": {
        return optionIdKey;
      }
      case "`minimum`": {
        return minimum;
      }
      case "`maximum`": {
        return maximum;
      }
      case "`steps`": {
        return steps;
      }
      case "`defaultValue`": {
        return defaultValue;
      }
      default:
        // Thrown for any name that is not a column of this table.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final void updateAutoIncrement(SubMetaDataOptionRange model, Number id) {
    // Called after an insert to copy the generated row id back into the model.
    model._ID = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(SubMetaDataOptionRange model) {
    return model._ID;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "_ID";
  }

  /**
   * The auto-increment saver lets SQLite assign _ID on insert.
   */
  @Override
  public final ModelSaver<SubMetaDataOptionRange> createSingleModelSaver() {
    return new AutoIncrementModelSaver<SubMetaDataOptionRange>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, SubMetaDataOptionRange model) {
    // Dates are stored as the converter's INTEGER value, and a null date stays NULL.
    values.put("`createdAt`", model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    values.put("`updatedAt`", model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    values.put("`questionIdKey`", model.questionIdKey);
    values.put("`optionIdKey`", model.optionIdKey);
    values.put("`minimum`", model.minimum);
    values.put("`maximum`", model.maximum);
    values.put("`steps`", model.steps);
    values.put("`defaultValue`", model.defaultValue);
  }

  /**
   * Same as the insert values plus _ID, for writes that must keep an existing id.
   */
  @Override
  public final void bindToContentValues(ContentValues values, SubMetaDataOptionRange model) {
    values.put("`_ID`", model._ID);
    bindToInsertValues(values, model);
  }

  /**
   * start shifts every index, so with start 1 createdAt binds at 2 and the last column at 9.
   * The order must match getInsertStatementQuery.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, SubMetaDataOptionRange model,
      int start) {
    statement.bindNumberOrNull(1 + start, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(2 + start, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindLong(3 + start, model.questionIdKey);
    statement.bindLong(4 + start, model.optionIdKey);
    statement.bindLong(5 + start, model.minimum);
    statement.bindLong(6 + start, model.maximum);
    statement.bindLong(7 + start, model.steps);
    statement.bindLong(8 + start, model.defaultValue);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, SubMetaDataOptionRange model) {
    // _ID takes slot 1, which is why the rest are shifted by one to fit getCompiledStatementQuery.
    statement.bindLong(1, model._ID);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, SubMetaDataOptionRange model) {
    // Slots 1 to 9 fill the SET list and slot 10 fills the WHERE clause; both hold the same _ID.
    statement.bindLong(1, model._ID);
    statement.bindNumberOrNull(2, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(3, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindLong(4, model.questionIdKey);
    statement.bindLong(5, model.optionIdKey);
    statement.bindLong(6, model.minimum);
    statement.bindLong(7, model.maximum);
    statement.bindLong(8, model.steps);
    statement.bindLong(9, model.defaultValue);
    // The WHERE clause matches the row by its current _ID.
    statement.bindLong(10, model._ID);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, SubMetaDataOptionRange model) {
    statement.bindLong(1, model._ID);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `SubMetaDataOptionRange`(`createdAt`,`updatedAt`,`questionIdKey`,`optionIdKey`,`minimum`,`maximum`,`steps`,`defaultValue`) VALUES (?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `SubMetaDataOptionRange`(`_ID`,`createdAt`,`updatedAt`,`questionIdKey`,`optionIdKey`,`minimum`,`maximum`,`steps`,`defaultValue`) VALUES (?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `SubMetaDataOptionRange` SET `_ID`=?,`createdAt`=?,`updatedAt`=?,`questionIdKey`=?,`optionIdKey`=?,`minimum`=?,`maximum`=?,`steps`=?,`defaultValue`=? WHERE `_ID`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `SubMetaDataOptionRange` WHERE `_ID`=?";
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS leaves an existing table unchanged, so new columns need a migration.
    return "CREATE TABLE IF NOT EXISTS `SubMetaDataOptionRange`(`_ID` INTEGER PRIMARY KEY AUTOINCREMENT, `createdAt` INTEGER, `updatedAt` INTEGER, `questionIdKey` INTEGER, `optionIdKey` INTEGER, `minimum` INTEGER, `maximum` INTEGER, `steps` INTEGER, `defaultValue` INTEGER)";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, SubMetaDataOptionRange model) {
    // Each column is looked up by name, so a missing column falls back to a default instead of
    // failing.
    model._ID = cursor.getLongOrDefault("_ID");
    int index_createdAt = cursor.getColumnIndex("createdAt");
    if (index_createdAt != -1 && !cursor.isNull(index_createdAt)) {
      model.createdAt = global_typeConverterDateConverter.getModelValue(cursor.getLong(index_createdAt));
    } else {
      model.createdAt = global_typeConverterDateConverter.getModelValue(null);
    }
    int index_updatedAt = cursor.getColumnIndex("updatedAt");
    if (index_updatedAt != -1 && !cursor.isNull(index_updatedAt)) {
      model.updatedAt = global_typeConverterDateConverter.getModelValue(cursor.getLong(index_updatedAt));
    } else {
      model.updatedAt = global_typeConverterDateConverter.getModelValue(null);
    }
    model.questionIdKey = cursor.getIntOrDefault("questionIdKey");
    model.optionIdKey = cursor.getIntOrDefault("optionIdKey");
    model.minimum = cursor.getIntOrDefault("minimum");
    model.maximum = cursor.getIntOrDefault("maximum");
    model.steps = cursor.getIntOrDefault("steps");
    model.defaultValue = cursor.getIntOrDefault("defaultValue");
  }

  @Override
  public final boolean exists(SubMetaDataOptionRange model, DatabaseWrapper databaseWrapper) {
    // Ids of 0 or below count as unsaved and skip the query.
    return model._ID > 0 && SQLite.selectCountOf()
    .from(SubMetaDataOptionRange.class).where(getPrimaryConditionClause(model)).hasData(databaseWrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(SubMetaDataOptionRange model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(_ID.eq(model._ID));
    return clause;
  }
}
