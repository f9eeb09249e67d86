/*
 * DBFlow adapter, in the generated 4.x shape, for the LocationTrack table.
 * One row is one GPS point of a checklist's track, keyed to the submission by submissionID.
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
 * {@link com.raizlabs.android.dbflow.structure.ModelAdapter} for the {@link LocationTrack} table.
 */
public final class LocationTrack$Table extends ModelAdapter<LocationTrack> {
  /**
   * Holds reusable {@link com.raizlabs.android.dbflow.converter.TypeConverter}
   */
  private final DateConverter global_typeConverterDateConverter;

  /**
   * Primary Key
   */
  public static final Property<Long> _ID = new Property<Long>(LocationTrack.class, "_ID");

  /**
   * The converter is looked up through the registered adapter at use time, because this static
   * field exists before any adapter instance holds the converter.
   */
  public static final TypeConvertedProperty<Long, Date> createdAt = new TypeConvertedProperty<Long, Date>(LocationTrack.class, "createdAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((LocationTrack$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  public static final TypeConvertedProperty<Long, Date> updatedAt = new TypeConvertedProperty<Long, Date>(LocationTrack.class, "updatedAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((LocationTrack$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  public static final Property<Double> lat = new Property<Double>(LocationTrack.class, "lat");

  public static final Property<Double> lon = new Property<Double>(LocationTrack.class, "lon");

  public static final Property<Float> accuracy = new Property<Float>(LocationTrack.class, "accuracy");

  public static final Property<Long> time = new Property<Long>(LocationTrack.class, "time");

  public static final Property<Long> submissionID = new Property<Long>(LocationTrack.class, "submissionID");

  public static final Property<Integer> valid = new Property<Integer>(LocationTrack.class, "valid");

  public static final Property<Double> elevation = new Property<Double>(LocationTrack.class, "elevation");

  public static final Property<String> trackJson = new Property<String>(LocationTrack.class, "trackJson");

  /**
   * The order here matches the column order of the compiled insert and the update queries.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = {_ID,createdAt,updatedAt,lat,lon,accuracy,time,submissionID,valid,elevation,trackJson};

  @Override
  public final Class<LocationTrack> getModelClass() {
    return LocationTrack.class;
  }

  @Override
  public final String getTableName() {
    return "`LocationTrack`";
  }

  @Override
  public final LocationTrack newInstance() {
    return new LocationTrack();
  }

  public LocationTrack$Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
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
      case "`lat`": {
        return lat;
      }
      case "`lon`": {
        return lon;
      }
      case "`accuracy`": {
        return accuracy;
      }
      case "`time`": {
        return time;
      }
      case "`submissionID`": {
        return submissionID;
      }
      case "`valid`": {
        return valid;
      }
      case "`elevation`": {
        return elevation;
      }
      case "`trackJson`": {
        return trackJson;
      }
      default:
        // Thrown for any name that is not a column of this table.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final void updateAutoIncrement(LocationTrack model, Number id) {
    // Called after an insert to copy the generated row id back into the model.
    model._ID = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(LocationTrack model) {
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
  public final ModelSaver<LocationTrack> createSingleModelSaver() {
    return new AutoIncrementModelSaver<LocationTrack>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, LocationTrack model) {
    // Dates are stored as the converter's INTEGER value, and a null date stays NULL.
    values.put("`createdAt`", model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    values.put("`updatedAt`", model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    values.put("`lat`", model.lat);
    values.put("`lon`", model.lon);
    values.put("`accuracy`", model.accuracy);
    values.put("`time`", model.time);
    values.put("`submissionID`", model.submissionID);
    values.put("`valid`", model.valid);
    values.put("`elevation`", model.elevation);
    values.put("`trackJson`", model.trackJson);
  }

  /**
   * Same as the insert values plus _ID, for writes that must keep an existing id.
   */
  @Override
  public final void bindToContentValues(ContentValues values, LocationTrack model) {
    values.put("`_ID`", model._ID);
    bindToInsertValues(values, model);
  }

  /**
   * start shifts every index, so with start 1 createdAt binds at 2 and the last column at 11.
   * The order must match getInsertStatementQuery.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, LocationTrack model,
      int start) {
    statement.bindNumberOrNull(1 + start, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(2 + start, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindDouble(3 + start, model.lat);
    statement.bindDouble(4 + start, model.lon);
    statement.bindDouble(5 + start, model.accuracy);
    statement.bindLong(6 + start, model.time);
    statement.bindLong(7 + start, model.submissionID);
    statement.bindLong(8 + start, model.valid);
    statement.bindDouble(9 + start, model.elevation);
    statement.bindStringOrNull(10 + start, model.trackJson);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, LocationTrack model) {
    // _ID takes slot 1, which is why the rest are shifted by one to fit getCompiledStatementQuery.
    statement.bindLong(1, model._ID);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, LocationTrack model) {
    // Slots 1 to 11 fill the SET list and slot 12 fills the WHERE clause; both hold the same _ID.
    statement.bindLong(1, model._ID);
    statement.bindNumberOrNull(2, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(3, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindDouble(4, model.lat);
    statement.bindDouble(5, model.lon);
    statement.bindDouble(6, model.accuracy);
    statement.bindLong(7, model.time);
    statement.bindLong(8, model.submissionID);
    statement.bindLong(9, model.valid);
    statement.bindDouble(10, model.elevation);
    statement.bindStringOrNull(11, model.trackJson);
    // The WHERE clause matches the row by its current _ID.
    statement.bindLong(12, model._ID);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, LocationTrack model) {
    statement.bindLong(1, model._ID);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `LocationTrack`(`createdAt`,`updatedAt`,`lat`,`lon`,`accuracy`,`time`,`submissionID`,`valid`,`elevation`,`trackJson`) VALUES (?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `LocationTrack`(`_ID`,`createdAt`,`updatedAt`,`lat`,`lon`,`accuracy`,`time`,`submissionID`,`valid`,`elevation`,`trackJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `LocationTrack` SET `_ID`=?,`createdAt`=?,`updatedAt`=?,`lat`=?,`lon`=?,`accuracy`=?,`time`=?,`submissionID`=?,`valid`=?,`elevation`=?,`trackJson`=? WHERE `_ID`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `LocationTrack` WHERE `_ID`=?";
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS leaves an existing table unchanged, so new columns need a migration.
    return "CREATE TABLE IF NOT EXISTS `LocationTrack`(`_ID` INTEGER PRIMARY KEY AUTOINCREMENT, `createdAt` INTEGER, `updatedAt` INTEGER, `lat` REAL, `lon` REAL, `accuracy` REAL, `time` INTEGER, `submissionID` INTEGER, `valid` INTEGER, `elevation` REAL, `trackJson` TEXT)";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, LocationTrack model) {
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
    model.lat = cursor.getDoubleOrDefault("lat");
    model.lon = cursor.getDoubleOrDefault("lon");
    model.accuracy = cursor.getFloatOrDefault("accuracy");
    model.time = cursor.getLongOrDefault("time");
    model.submissionID = cursor.getLongOrDefault("submissionID");
    model.valid = cursor.getIntOrDefault("valid");
    model.elevation = cursor.getDoubleOrDefault("elevation");
    model.trackJson = cursor.getStringOrDefault("trackJson");
  }

  @Override
  public final boolean exists(LocationTrack model, DatabaseWrapper databaseWrapper) {
    // Ids of 0 or below count as unsaved and skip the query.
    return model._ID > 0 && SQLite.selectCountOf()
    .from(LocationTrack.class).where(getPrimaryConditionClause(model)).hasData(databaseWrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(LocationTrack model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(_ID.eq(model._ID));
    return clause;
  }
}
