/*
 * DBFlow adapter, in the generated 4.x shape, for the Pack table.
 * One row is an offline species pack and its install state.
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
 * {@link com.raizlabs.android.dbflow.structure.ModelAdapter} for the {@link Pack} table.
 */
public final class Pack$Table extends ModelAdapter<Pack> {
  /**
   * Holds reusable {@link com.raizlabs.android.dbflow.converter.TypeConverter}
   */
  private final DateConverter global_typeConverterDateConverter;

  /**
   * Primary Key
   */
  public static final Property<Long> _ID = new Property<Long>(Pack.class, "_ID");

  /**
   * The converter is looked up through the registered adapter at use time, because this static
   * field exists before any adapter instance holds the converter.
   */
  public static final TypeConvertedProperty<Long, Date> createdAt = new TypeConvertedProperty<Long, Date>(Pack.class, "createdAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((Pack$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  public static final TypeConvertedProperty<Long, Date> updatedAt = new TypeConvertedProperty<Long, Date>(Pack.class, "updatedAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((Pack$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  public static final Property<String> packName = new Property<String>(Pack.class, "packName");

  public static final Property<String> url = new Property<String>(Pack.class, "url");

  public static final Property<String> regionCode = new Property<String>(Pack.class, "regionCode");

  public static final TypeConvertedProperty<Long, Date> lastEditedDt = new TypeConvertedProperty<Long, Date>(Pack.class, "lastEditedDt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((Pack$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  public static final Property<Long> packSizeBytes = new Property<Long>(Pack.class, "packSizeBytes");

  public static final Property<Integer> installed = new Property<Integer>(Pack.class, "installed");

  public static final Property<Boolean> nearby = new Property<Boolean>(Pack.class, "nearby");

  public static final Property<Integer> nearbyOrder = new Property<Integer>(Pack.class, "nearbyOrder");

  public static final Property<Boolean> updateAvailable = new Property<Boolean>(Pack.class, "updateAvailable");

  public static final Property<Integer> numCentroids = new Property<Integer>(Pack.class, "numCentroids");

  public static final Property<Integer> numZipEntries = new Property<Integer>(Pack.class, "numZipEntries");

  /**
   * The order here matches the column order of the compiled insert and the update queries.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = {_ID,createdAt,updatedAt,packName,url,regionCode,lastEditedDt,packSizeBytes,installed,nearby,nearbyOrder,updateAvailable,numCentroids,numZipEntries};

  @Override
  public final Class<Pack> getModelClass() {
    return Pack.class;
  }

  @Override
  public final String getTableName() {
    return "`Pack`";
  }

  @Override
  public final Pack newInstance() {
    return new Pack();
  }

  public Pack$Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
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
      case "`packName`": {
        return packName;
      }
      case "`url`": {
        return url;
      }
      case "`regionCode`": {
        return regionCode;
      }
      case "`lastEditedDt`": {
        return lastEditedDt;
      }
      case "`packSizeBytes`": {
        return packSizeBytes;
      }
      case "`installed`": {
        return installed;
      }
      case "`nearby`": {
        return nearby;
      }
      case "`nearbyOrder`": {
        return nearbyOrder;
      }
      case "`updateAvailable`": {
        return updateAvailable;
      }
      case "`numCentroids`": {
        return numCentroids;
      }
      case "`numZipEntries`": {
        return numZipEntries;
      }
      default:
        // Thrown for any name that is not a column of this table.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final void updateAutoIncrement(Pack model, Number id) {
    // Called after an insert to copy the generated row id back into the model.
    model._ID = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(Pack model) {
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
  public final ModelSaver<Pack> createSingleModelSaver() {
    return new AutoIncrementModelSaver<Pack>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, Pack model) {
    // Dates are stored as the converter's INTEGER value, and a null date stays NULL.
    values.put("`createdAt`", model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    values.put("`updatedAt`", model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    values.put("`packName`", model.packName);
    values.put("`url`", model.url);
    values.put("`regionCode`", model.regionCode);
    values.put("`lastEditedDt`", model.lastEditedDt != null ? global_typeConverterDateConverter.getDBValue(model.lastEditedDt) : null);
    values.put("`packSizeBytes`", model.packSizeBytes);
    values.put("`installed`", model.installed);
    // Booleans are stored as 1 or 0 and never as NULL.
    values.put("`nearby`", model.nearby ? 1 : 0);
    values.put("`nearbyOrder`", model.nearbyOrder);
    values.put("`updateAvailable`", model.updateAvailable ? 1 : 0);
    values.put("`numCentroids`", model.numCentroids);
    values.put("`numZipEntries`", model.numZipEntries);
  }

  /**
   * Same as the insert values plus _ID, for writes that must keep an existing id.
   */
  @Override
  public final void bindToContentValues(ContentValues values, Pack model) {
    values.put("`_ID`", model._ID);
    bindToInsertValues(values, model);
  }

  /**
   * start shifts every index, so with start 1 createdAt binds at 2 and the last column at 14.
   * The order must match getInsertStatementQuery.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Pack model,
      int start) {
    statement.bindNumberOrNull(1 + start, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(2 + start, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindStringOrNull(3 + start, model.packName);
    statement.bindStringOrNull(4 + start, model.url);
    statement.bindStringOrNull(5 + start, model.regionCode);
    statement.bindNumberOrNull(6 + start, model.lastEditedDt != null ? global_typeConverterDateConverter.getDBValue(model.lastEditedDt) : null);
    statement.bindNumberOrNull(7 + start, model.packSizeBytes);
    statement.bindNumberOrNull(8 + start, model.installed);
    statement.bindLong(9 + start, model.nearby ? 1L : 0L);
    statement.bindLong(10 + start, model.nearbyOrder);
    statement.bindLong(11 + start, model.updateAvailable ? 1L : 0L);
    statement.bindLong(12 + start, model.numCentroids);
    statement.bindLong(13 + start, model.numZipEntries);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, Pack model) {
    // _ID takes slot 1, which is why the rest are shifted by one to fit getCompiledStatementQuery.
    statement.bindLong(1, model._ID);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Pack model) {
    // Slots 1 to 14 fill the SET list and slot 15 fills the WHERE clause; both hold the same _ID.
    statement.bindLong(1, model._ID);
    statement.bindNumberOrNull(2, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(3, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindStringOrNull(4, model.packName);
    statement.bindStringOrNull(5, model.url);
    statement.bindStringOrNull(6, model.regionCode);
    statement.bindNumberOrNull(7, model.lastEditedDt != null ? global_typeConverterDateConverter.getDBValue(model.lastEditedDt) : null);
    statement.bindNumberOrNull(8, model.packSizeBytes);
    statement.bindNumberOrNull(9, model.installed);
    statement.bindLong(10, model.nearby ? 1L : 0L);
    statement.bindLong(11, model.nearbyOrder);
    statement.bindLong(12, model.updateAvailable ? 1L : 0L);
    statement.bindLong(13, model.numCentroids);
    statement.bindLong(14, model.numZipEntries);
    // The WHERE clause matches the row by its current _ID.
    statement.bindLong(15, model._ID);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Pack model) {
    statement.bindLong(1, model._ID);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `Pack`(`createdAt`,`updatedAt`,`packName`,`url`,`regionCode`,`lastEditedDt`,`packSizeBytes`,`installed`,`nearby`,`nearbyOrder`,`updateAvailable`,`numCentroids`,`numZipEntries`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `Pack`(`_ID`,`createdAt`,`updatedAt`,`packName`,`url`,`regionCode`,`lastEditedDt`,`packSizeBytes`,`installed`,`nearby`,`nearbyOrder`,`updateAvailable`,`numCentroids`,`numZipEntries`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `Pack` SET `_ID`=?,`createdAt`=?,`updatedAt`=?,`packName`=?,`url`=?,`regionCode`=?,`lastEditedDt`=?,`packSizeBytes`=?,`installed`=?,`nearby`=?,`nearbyOrder`=?,`updateAvailable`=?,`numCentroids`=?,`numZipEntries`=? WHERE `_ID`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Pack` WHERE `_ID`=?";
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS leaves an existing table unchanged, so new columns need a migration.
    return "CREATE TABLE IF NOT EXISTS `Pack`(`_ID` INTEGER PRIMARY KEY AUTOINCREMENT, `createdAt` INTEGER, `updatedAt` INTEGER, `packName` TEXT, `url` TEXT, `regionCode` TEXT, `lastEditedDt` INTEGER, `packSizeBytes` INTEGER, `installed` INTEGER, `nearby` INTEGER, `nearbyOrder` INTEGER, `updateAvailable` INTEGER, `numCentroids` INTEGER, `numZipEntries` INTEGER)";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Pack model) {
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
    model.packName = cursor.getStringOrDefault("packName");
    model.url = cursor.getStringOrDefault("url");
    model.regionCode = cursor.getStringOrDefault("regionCode");
    int index_lastEditedDt = cursor.getColumnIndex("lastEditedDt");
    if (index_lastEditedDt != -1 && !cursor.isNull(index_lastEditedDt)) {
      model.lastEditedDt = global_typeConverterDateConverter.getModelValue(cursor.getLong(index_lastEditedDt));
    } else {
      model.lastEditedDt = global_typeConverterDateConverter.getModelValue(null);
    }
    model.packSizeBytes = cursor.getLongOrDefault("packSizeBytes", null);
    model.installed = cursor.getIntOrDefault("installed", null);
    int index_nearby = cursor.getColumnIndex("nearby");
    if (index_nearby != -1 && !cursor.isNull(index_nearby)) {
      model.nearby = cursor.getBoolean(index_nearby);
    } else {
      model.nearby = false;
    }
    model.nearbyOrder = cursor.getIntOrDefault("nearbyOrder");
    int index_updateAvailable = cursor.getColumnIndex("updateAvailable");
    if (index_updateAvailable != -1 && !cursor.isNull(index_updateAvailable)) {
      model.updateAvailable = cursor.getBoolean(index_updateAvailable);
    } else {
      model.updateAvailable = false;
    }
    model.numCentroids = cursor.getIntOrDefault("numCentroids");
    model.numZipEntries = cursor.getIntOrDefault("numZipEntries");
  }

  @Override
  public final boolean exists(Pack model, DatabaseWrapper databaseWrapper) {
    // Ids of 0 or below count as unsaved and skip the query.
    return model._ID > 0 && SQLite.selectCountOf()
    .from(Pack.class).where(getPrimaryConditionClause(model)).hasData(databaseWrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Pack model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(_ID.eq(model._ID));
    return clause;
  }
}
