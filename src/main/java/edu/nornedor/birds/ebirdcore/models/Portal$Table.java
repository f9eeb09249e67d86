/*
 * DBFlow adapter, in the generated 4.x shape, for the Portal table.
 * One row is a portal (project) that checklists can be submitted to.
 */
package edu.nornedor.birds.ebirdcore.models;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.converter.BooleanConverter;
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
 * {@link com.raizlabs.android.dbflow.structure.ModelAdapter} for the {@link Portal} table.
 */
public final class Portal$Table extends ModelAdapter<Portal> {
  /**
   * Holds reusable {@link com.raizlabs.android.dbflow.converter.TypeConverter}
   */
  private final DateConverter global_typeConverterDateConverter;

  private final BooleanConverter global_typeConverterBooleanConverter;

  /**
   * Primary Key
   */
  public static final Property<Long> _ID = new Property<Long>(Portal.class, "_ID");

  /**
   * The converter is looked up through the registered adapter at use time, because this static
   * field exists before any adapter instance holds the converter.
   */
  public static final TypeConvertedProperty<Long, Date> createdAt = new TypeConvertedProperty<Long, Date>(Portal.class, "createdAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((Portal$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  public static final TypeConvertedProperty<Long, Date> updatedAt = new TypeConvertedProperty<Long, Date>(Portal.class, "updatedAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((Portal$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  public static final Property<Boolean> archived = new Property<Boolean>(Portal.class, "archived");

  public static final Property<String> portalID = new Property<String>(Portal.class, "portalID");

  public static final Property<String> name = new Property<String>(Portal.class, "name");

  /**
   * Stored as INTEGER through the BooleanConverter, so null stays apart from false.
   */
  public static final TypeConvertedProperty<Integer, Boolean> newSubmissionEnabled = new TypeConvertedProperty<Integer, Boolean>(Portal.class, "newSubmissionEnabled", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((Portal$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterBooleanConverter;
      }
    });

  /**
   * The order here matches the column order of the compiled insert and the update queries.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = {_ID,createdAt,updatedAt,archived,portalID,name,newSubmissionEnabled};

  @Override
  public final Class<Portal> getModelClass() {
    return Portal.class;
  }

  @Override
  public final String getTableName() {
    return "`Portal`";
  }

  @Override
  public final Portal newInstance() {
    return new Portal();
  }

  public Portal$Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    global_typeConverterDateConverter = (DateConverter) holder.getTypeConverterForClass(Date.class);
    global_typeConverterBooleanConverter = (BooleanConverter) holder.getTypeConverterForClass(Boolean.class);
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
      case "`archived`": {
        return archived;
      }
      case "`portalID`": {
        return portalID;
      }
      case "`name`": {
        return name;
      }
      case "`newSubmissionEnabled`": {
        return newSubmissionEnabled;
      }
      default:
        // Thrown for any name that is not a column of this table.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final void updateAutoIncrement(Portal model, Number id) {
    // Called after an insert to copy the generated row id back into the model.
    model._ID = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(Portal model) {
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
  public final ModelSaver<Portal> createSingleModelSaver() {
    return new AutoIncrementModelSaver<Portal>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, Portal model) {
    // Dates are stored as the converter's INTEGER value, and a null date stays NULL.
    values.put("`createdAt`", model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    values.put("`updatedAt`", model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    // Booleans are stored as 1 or 0 and never as NULL.
    values.put("`archived`", model.archived ? 1 : 0);
    values.put("`portalID`", model.portalID);
    values.put("`name`", model.name);
    values.put("`newSubmissionEnabled`", model.newSubmissionEnabled != null ? global_typeConverterBooleanConverter.getDBValue(model.newSubmissionEnabled) : null);
  }

  /**
   * Same as the insert values plus _ID, for writes that must keep an existing id.
   */
  @Override
  public final void bindToContentValues(ContentValues values, Portal model) {
    values.put("`_ID`", model._ID);
    bindToInsertValues(values, model);
  }

  /**
   * start shifts every index, so with start 1 createdAt binds at 2 and the last column at 7.
   * The order must match getInsertStatementQuery.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Portal model,
      int start) {
    statement.bindNumberOrNull(1 + start, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(2 + start, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindLong(3 + start, model.archived ? 1L : 0L);
    statement.bindStringOrNull(4 + start, model.portalID);
    statement.bindStringOrNull(5 + start, model.name);
    statement.bindNumberOrNull(6 + start, model.newSubmissionEnabled != null ? global_typeConverterBooleanConverter.getDBValue(model.newSubmissionEnabled) : null);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, Portal model) {
    // _ID takes slot 1, which is why the rest are shifted by one to fit getCompiledStatementQuery.
    statement.bindLong(1, model._ID);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Portal model) {
    // Slots 1 to 7 fill the SET list and slot 8 fills the WHERE clause; both hold the same _ID.
    statement.bindLong(1, model._ID);
    statement.bindNumberOrNull(2, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(3, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindLong(4, model.archived ? 1L : 0L);
    statement.bindStringOrNull(5, model.portalID);
    statement.bindStringOrNull(6, model.name);
    statement.bindNumberOrNull(7, model.newSubmissionEnabled != null ? global_typeConverterBooleanConverter.getDBValue(model.newSubmissionEnabled) : null);
    // The WHERE clause matches the row by its current _ID.
    statement.bindLong(8, model._ID);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Portal model) {
    statement.bindLong(1, model._ID);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `Portal`(`createdAt`,`updatedAt`,`archived`,`portalID`,`name`,`newSubmissionEnabled`) VALUES (?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `Portal`(`_ID`,`createdAt`,`updatedAt`,`archived`,`portalID`,`name`,`newSubmissionEnabled`) VALUES (?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `Portal` SET `_ID`=?,`createdAt`=?,`updatedAt`=?,`archived`=?,`portalID`=?,`name`=?,`newSubmissionEnabled`=? WHERE `_ID`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Portal` WHERE `_ID`=?";
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS leaves an existing table unchanged, so new columns need a migration.
    // A second row with the same portalID replaces the first instead of adding a duplicate.
    return "CREATE TABLE IF NOT EXISTS `Portal`(`_ID` INTEGER PRIMARY KEY AUTOINCREMENT, `createdAt` INTEGER, `updatedAt` INTEGER, `archived` INTEGER, `portalID` TEXT UNIQUE ON CONFLICT REPLACE, `name` TEXT, `newSubmissionEnabled` INTEGER)";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Portal model) {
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
    int index_archived = cursor.getColumnIndex("archived");
    if (index_archived != -1 && !cursor.isNull(index_archived)) {
      model.archived = cursor.getBoolean(index_archived);
    } else {
      model.archived = false;
    }
    model.portalID = cursor.getStringOrDefault("portalID");
    model.name = cursor.getStringOrDefault("name");
    int index_newSubmissionEnabled = cursor.getColumnIndex("newSubmissionEnabled");
    if (index_newSubmissionEnabled != -1 && !cursor.isNull(index_newSubmissionEnabled)) {
      model.newSubmissionEnabled = global_typeConverterBooleanConverter.getModelValue(cursor.getInt(index_newSubmissionEnabled));
    } else {
      model.newSubmissionEnabled = global_typeConverterBooleanConverter.getModelValue(null);
    }
  }

  @Override
  public final boolean exists(Portal model, DatabaseWrapper databaseWrapper) {
    // Ids of 0 or below count as unsaved and skip the query.
    return model._ID > 0 && SQLite.selectCountOf()
    .from(Portal.class).where(getPrimaryConditionClause(model)).hasData(databaseWrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Portal model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(_ID.eq(model._ID));
    return clause;
  }
}
