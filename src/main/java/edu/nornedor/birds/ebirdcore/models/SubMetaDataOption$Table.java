/*
 * DBFlow adapter, in the generated 4.x shape, for the SubMetaDataOption table.
 * One row is one answer option of a checklist-details question.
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
 * {@link com.raizlabs.android.dbflow.structure.ModelAdapter} for the {@link SubMetaDataOption} table.
 */
public final class SubMetaDataOption$Table extends ModelAdapter<SubMetaDataOption> {
  /**
   * Holds reusable {@link com.raizlabs.android.dbflow.converter.TypeConverter}
   */
  private final DateConverter global_typeConverterDateConverter;

  /**
   * Primary Key
   */
  public static final Property<Long> _ID = new Property<Long>(SubMetaDataOption.class, "_ID");

  /**
   * The converter is looked up through the registered adapter at use time, because this static
   * field exists before any adapter instance holds the converter.
   */
  public static final TypeConvertedProperty<Long, Date> createdAt = new TypeConvertedProperty<Long, Date>(SubMetaDataOption.class, "createdAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((SubMetaDataOption$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  public static final TypeConvertedProperty<Long, Date> updatedAt = new TypeConvertedProperty<Long, Date>(SubMetaDataOption.class, "updatedAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((SubMetaDataOption$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  public static final Property<Integer> questionIdKey = new Property<Integer>(SubMetaDataOption.class, "questionIdKey");

  public static final Property<Integer> optionIdKey = new Property<Integer>(SubMetaDataOption.class, "optionIdKey");

  public static final Property<Integer> value = new Property<Integer>(SubMetaDataOption.class, "value");

  public static final Property<String> label = new Property<String>(SubMetaDataOption.class, "label");

  public static final Property<Integer> index = new Property<Integer>(SubMetaDataOption.class, "index");

  public static final Property<String> description = new Property<String>(SubMetaDataOption.class, "description");

  public static final Property<Integer> displayOrder = new Property<Integer>(SubMetaDataOption.class, "displayOrder");

  /**
   * The order here matches the column order of the compiled insert and the update queries.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = {_ID,createdAt,updatedAt,questionIdKey,optionIdKey,value,label,index,description,displayOrder};

  @Override
  public final Class<SubMetaDataOption> getModelClass() {
    return SubMetaDataOption.class;
  }

  @Override
  public final String getTableName() {
    return "`SubMetaDataOption`";
  }

  @Override
  public final SubMetaDataOption newInstance() {
    return new SubMetaDataOption();
  }

  public SubMetaDataOption$Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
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
      case "`value`": {
        return value;
      }
      case "`label`": {
        return label;
      }
      case "`index`": {
        return index;
      }
      case "`description`": {
        return description;
      }
      case "`displayOrder`": {
        return displayOrder;
      }
      default:
        // Thrown for any name that is not a column of this table.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final void updateAutoIncrement(SubMetaDataOption model, Number id) {
    // Called after an insert to copy the generated row id back into the model.
    model._ID = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(SubMetaDataOption model) {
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
  public final ModelSaver<SubMetaDataOption> createSingleModelSaver() {
    return new AutoIncrementModelSaver<SubMetaDataOption>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, SubMetaDataOption model) {
    // Dates are stored as the converter's INTEGER value, and a null date stays NULL.
    values.put("`createdAt`", model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    values.put("`updatedAt`", model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    values.put("`questionIdKey`", model.questionIdKey);
    values.put("`optionIdKey`", model.optionIdKey);
    values.put("`value`", model.value);
    values.put("`label`", model.label);
    values.put("`index`", model.index);
    values.put("`description`", model.description);
    values.put("`displayOrder`", model.displayOrder);
  }

  /**
   * Same as the insert values plus _ID, for writes that must keep an existing id.
   */
  @Override
  public final void bindToContentValues(ContentValues values, SubMetaDataOption model) {
    values.put("`_ID`", model._ID);
    bindToInsertValues(values, model);
  }

  /**
   * start shifts every index, so with start 1 createdAt binds at 2 and the last column at 10.
   * The order must match getInsertStatementQuery.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, SubMetaDataOption model,
      int start) {
    statement.bindNumberOrNull(1 + start, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(2 + start, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindLong(3 + start, model.questionIdKey);
    statement.bindLong(4 + start, model.optionIdKey);
    statement.bindLong(5 + start, model.value);
    statement.bindStringOrNull(6 + start, model.label);
    statement.bindLong(7 + start, model.index);
    statement.bindStringOrNull(8 + start, model.description);
    statement.bindLong(9 + start, model.displayOrder);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, SubMetaDataOption model) {
    // _ID takes slot 1, which is why the rest are shifted by one to fit getCompiledStatementQuery.
    statement.bindLong(1, model._ID);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, SubMetaDataOption model) {
    // Slots 1 to 10 fill the SET list and slot 11 fills the WHERE clause; both hold the same _ID.
    statement.bindLong(1, model._ID);
    statement.bindNumberOrNull(2, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(3, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindLong(4, model.questionIdKey);
    statement.bindLong(5, model.optionIdKey);
    statement.bindLong(6, model.value);
    statement.bindStringOrNull(7, model.label);
    statement.bindLong(8, model.index);
    statement.bindStringOrNull(9, model.description);
    statement.bindLong(10, model.displayOrder);
    // The WHERE clause matches the row by its current _ID.
    statement.bindLong(11, model._ID);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, SubMetaDataOption model) {
    statement.bindLong(1, model._ID);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `SubMetaDataOption`(`createdAt`,`updatedAt`,`questionIdKey`,`optionIdKey`,`value`,`label`,`index`,`description`,`displayOrder`) VALUES (?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `SubMetaDataOption`(`_ID`,`createdAt`,`updatedAt`,`questionIdKey`,`optionIdKey`,`value`,`label`,`index`,`description`,`displayOrder`) VALUES (?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `SubMetaDataOption` SET `_ID`=?,`createdAt`=?,`updatedAt`=?,`questionIdKey`=?,`optionIdKey`=?,`value`=?,`label`=?,`index`=?,`description`=?,`displayOrder`=? WHERE `_ID`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `SubMetaDataOption` WHERE `_ID`=?";
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS leaves an existing table unchanged, so new columns need a migration.
    return "CREATE TABLE IF NOT EXISTS `SubMetaDataOption`(`_ID` INTEGER PRIMARY KEY AUTOINCREMENT, `createdAt` INTEGER, `updatedAt` INTEGER, `questionIdKey` INTEGER, `optionIdKey` INTEGER, `value` INTEGER, `label` TEXT, `index` INTEGER, `description` TEXT, `displayOrder` INTEGER)";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, SubMetaDataOption model) {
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
    model.value = cursor.getIntOrDefault("value");
    model.label = cursor.getStringOrDefault("label");
    model.index = cursor.getIntOrDefault("index");
    model.description = cursor.getStringOrDefault("description");
    model.displayOrder = cursor.getIntOrDefault("displayOrder");
  }

  @Override
  public final boolean exists(SubMetaDataOption model, DatabaseWrapper databaseWrapper) {
    // Ids of 0 or below count as unsaved and skip the query.
    return model._ID > 0 && SQLite.selectCountOf()
    .from(SubMetaDataOption.class).where(getPrimaryConditionClause(model)).hasData(databaseWrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(SubMetaDataOption model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(_ID.eq(model._ID));
    return clause;
  }
}
