/*
 * DBFlow adapter, in the generated 4.x shape, for the Centroid table.
 * One row is a filter centroid (a point with a checklist) from a pack or the country list.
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
 * {@link com.raizlabs.android.dbflow.structure.ModelAdapter} for the {@link Centroid} table.
 */
public final class Centroid$Table extends ModelAdapter<Centroid> {
  /**
   * Holds reusable {@link com.raizlabs.android.dbflow.converter.TypeConverter}
   */
  private final DateConverter global_typeConverterDateConverter;

  /**
   * Primary Key
   */
  public static final Property<Long> _ID = new Property<Long>(Centroid.class, "_ID");

  /**
   * The converter is looked up through the registered adapter at use time, because this static
   * field exists before any adapter instance holds the converter.
   */
  public static final TypeConvertedProperty<Long, Date> createdAt = new TypeConvertedProperty<Long, Date>(Centroid.class, "createdAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((Centroid$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  public static final TypeConvertedProperty<Long, Date> updatedAt = new TypeConvertedProperty<Long, Date>(Centroid.class, "updatedAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((Centroid$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  public static final Property<Boolean> archived = new Property<Boolean>(Centroid.class, "archived");

  public static final Property<Double> lat = new Property<Double>(Centroid.class, "lat");

  public static final Property<Double> lng = new Property<Double>(Centroid.class, "lng");

  public static final Property<String> checklistId = new Property<String>(Centroid.class, "checklistId");

  public static final Property<String> checklistName = new Property<String>(Centroid.class, "checklistName");

  public static final Property<Integer> freqCacheKey = new Property<Integer>(Centroid.class, "freqCacheKey");

  public static final Property<Long> packId = new Property<Long>(Centroid.class, "packId");

  public static final Property<String> coreData = new Property<String>(Centroid.class, "coreData");

  /**
   * The order here matches the column order of the compiled insert and the update queries.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = {_ID,createdAt,updatedAt,archived,lat,lng,checklistId,checklistName,freqCacheKey,packId,coreData};

  @Override
  public final Class<Centroid> getModelClass() {
    return Centroid.class;
  }

  @Override
  public final String getTableName() {
    return "`Centroid`";
  }

  @Override
  public final Centroid newInstance() {
    return new Centroid();
  }

  public Centroid$Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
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
      case "`archived`": {
        return archived;
      }
      case "`lat`": {
        return lat;
      }
      case "`lng`": {
        return lng;
      }
      case "`checklistId`": {
        return checklistId;
      }
      case "`checklistName`": {
        return checklistName;
      }
      case "`freqCacheKey`": {
        return freqCacheKey;
      }
      case "`packId`": {
        return packId;
      }
      case "`coreData`": {
        return coreData;
      }
      default:
        // Thrown for any name that is not a column of this table.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final void updateAutoIncrement(Centroid model, Number id) {
    // Called after an insert to copy the generated row id back into the model.
    model._ID = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(Centroid model) {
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
  public final ModelSaver<Centroid> createSingleModelSaver() {
    return new AutoIncrementModelSaver<Centroid>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, Centroid model) {
    // Dates are stored as the converter's INTEGER value, and a null date stays NULL.
    values.put("`createdAt`", model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    values.put("`updatedAt`", model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    // Booleans are stored as 1 or 0 and never as NULL.
    values.put("`archived`", model.archived ? 1 : 0);
    values.put("`lat`", model.lat);
    values.put("`lng`", model.lng);
    values.put("`checklistId`", model.checklistId);
    values.put("`checklistName`", model.checklistName);
    values.put("`freqCacheKey`", model.freqCacheKey);
    values.put("`packId`", model.packId);
    values.put("`coreData`", model.coreData);
  }

  /**
   * Same as the insert values plus _ID, for writes that must keep an existing id.
   */
  @Override
  public final void bindToContentValues(ContentValues values, Centroid model) {
    values.put("`_ID`", model._ID);
    bindToInsertValues(values, model);
  }

  /**
   * start shifts every index, so with start 1 createdAt binds at 2 and the last column at 11.
   * The order must match getInsertStatementQuery.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Centroid model,
      int start) {
    statement.bindNumberOrNull(1 + start, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(2 + start, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindLong(3 + start, model.archived ? 1L : 0L);
    statement.bindDouble(4 + start, model.lat);
    statement.bindDouble(5 + start, model.lng);
    statement.bindStringOrNull(6 + start, model.checklistId);
    statement.bindStringOrNull(7 + start, model.checklistName);
    statement.bindLong(8 + start, model.freqCacheKey);
    statement.bindLong(9 + start, model.packId);
    statement.bindStringOrNull(10 + start, model.coreData);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, Centroid model) {
    // _ID takes slot 1, which is why the rest are shifted by one to fit getCompiledStatementQuery.
    statement.bindLong(1, model._ID);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Centroid model) {
    // Slots 1 to 11 fill the SET list and slot 12 fills the WHERE clause; both hold the same _ID.
    statement.bindLong(1, model._ID);
    statement.bindNumberOrNull(2, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(3, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindLong(4, model.archived ? 1L : 0L);
    statement.bindDouble(5, model.lat);
    statement.bindDouble(6, model.lng);
    statement.bindStringOrNull(7, model.checklistId);
    statement.bindStringOrNull(8, model.checklistName);
    statement.bindLong(9, model.freqCacheKey);
    statement.bindLong(10, model.packId);
    statement.bindStringOrNull(11, model.coreData);
    // The WHERE clause matches the row by its current _ID.
    statement.bindLong(12, model._ID);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Centroid model) {
    statement.bindLong(1, model._ID);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `Centroid`(`createdAt`,`updatedAt`,`archived`,`lat`,`lng`,`checklistId`,`checklistName`,`freqCacheKey`,`packId`,`coreData`) VALUES (?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `Centroid`(`_ID`,`createdAt`,`updatedAt`,`archived`,`lat`,`lng`,`checklistId`,`checklistName`,`freqCacheKey`,`packId`,`coreData`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `Centroid` SET `_ID`=?,`createdAt`=?,`updatedAt`=?,`archived`=?,`lat`=?,`lng`=?,`checklistId`=?,`checklistName`=?,`freqCacheKey`=?,`packId`=?,`coreData`=? WHERE `_ID`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Centroid` WHERE `_ID`=?";
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS leaves an existing table unchanged, so new columns need a migration.
    return "CREATE TABLE IF NOT EXISTS `Centroid`(`_ID` INTEGER PRIMARY KEY AUTOINCREMENT, `createdAt` INTEGER, `updatedAt` INTEGER, `archived` INTEGER, `lat` REAL, `lng` REAL, `checklistId` TEXT, `checklistName` TEXT, `freqCacheKey` INTEGER, `packId` INTEGER, `coreData` TEXT)";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Centroid model) {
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
    model.lat = cursor.getDoubleOrDefault("lat");
    model.lng = cursor.getDoubleOrDefault("lng");
    model.checklistId = cursor.getStringOrDefault("checklistId");
    model.checklistName = cursor.getStringOrDefault("checklistName");
    model.freqCacheKey = cursor.getIntOrDefault("freqCacheKey");
    model.packId = cursor.getLongOrDefault("packId");
    model.coreData = cursor.getStringOrDefault("coreData");
  }

  @Override
  public final boolean exists(Centroid model, DatabaseWrapper databaseWrapper) {
    // Ids of 0 or below count as unsaved and skip the query.
    return model._ID > 0 && SQLite.selectCountOf()
    .from(Centroid.class).where(getPrimaryConditionClause(model)).hasData(databaseWrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Centroid model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(_ID.eq(model._ID));
    return clause;
  }
}
