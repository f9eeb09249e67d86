/*
 * Maps Observation objects to and from rows of the `Observation` SQLite table for DBFlow. The
 * static Property fields name each column for query building, and ALL_COLUMN_PROPERTIES lists them
 * in table order. Writes go through the bind methods. Their parameter positions must line up with
 * the placeholders of the matching query string. Insert and content-values binding leave out `_ID`
 * so SQLite assigns it, while the compiled and update forms include it. Reads go through
 * loadFromCursor. Both Date columns share one DateConverter obtained in the constructor, which the
 * static createdAt and updatedAt properties reach through the registered adapter instance.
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
 * {@link com.raizlabs.android.dbflow.structure.ModelAdapter} for the {@link Observation} table.
 */
public final class Observation$Table extends ModelAdapter<Observation> {
  /**
   * Holds reusable {@link com.raizlabs.android.dbflow.converter.TypeConverter}
   */
  private final DateConverter global_typeConverterDateConverter;

  /**
   * Primary Key
   */
  public static final Property<Long> _ID = new Property<Long>(Observation.class, "_ID");

  /**
   * createdAt is stored as an INTEGER column holding the converter's Long value. The getter
   * fetches the adapter registered for the model class and casts it to this adapter, so the
   * converter is resolved from that instance when needed rather than held in a static field.
   */
  public static final TypeConvertedProperty<Long, Date> createdAt = new TypeConvertedProperty<Long, Date>(Observation.class, "createdAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((Observation$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  /**
   * Same converter lookup as createdAt, sharing the single DateConverter held by the adapter
   * instance.
   */
  public static final TypeConvertedProperty<Long, Date> updatedAt = new TypeConvertedProperty<Long, Date>(Observation.class, "updatedAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((Observation$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  public static final Property<String> comments = new Property<String>(Observation.class, "comments");

  public static final Property<Boolean> requiresConfirmation = new Property<Boolean>(Observation.class, "requiresConfirmation");

  public static final Property<Boolean> confirmed = new Property<Boolean>(Observation.class, "confirmed");

  public static final Property<Integer> count = new Property<Integer>(Observation.class, "count");

  public static final Property<String> speciesCode = new Property<String>(Observation.class, "speciesCode");

  public static final Property<String> breedingCode = new Property<String>(Observation.class, "breedingCode");

  public static final Property<String> extraCounts = new Property<String>(Observation.class, "extraCounts");

  public static final Property<String> flightCounts = new Property<String>(Observation.class, "flightCounts");

  public static final Property<Integer> photoCount = new Property<Integer>(Observation.class, "photoCount");

  public static final Property<Integer> videoCount = new Property<Integer>(Observation.class, "videoCount");

  public static final Property<Integer> audioCount = new Property<Integer>(Observation.class, "audioCount");

  public static final Property<Long> submissionId = new Property<Long>(Observation.class, "submissionId");

  /**
   * Order matches the column order of getCreationQuery and getCompiledStatementQuery; a new column
   * has to be added to all three in the same position.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = {_ID,createdAt,updatedAt,comments,requiresConfirmation,confirmed,count,speciesCode,breedingCode,extraCounts,flightCounts,photoCount,videoCount,audioCount,submissionId};

  @Override
  public final Class<Observation> getModelClass() {
    return Observation.class;
  }

  @Override
  public final String getTableName() {
    return "`Observation`";
  }

  @Override
  public final Observation newInstance() {
    return new Observation();
  }

  public Observation$Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    // The holder's converter for Date.class is cast to DateConverter, so a different converter
    // type registered for Date would fail here with a ClassCastException; every Date binding and
    // cursor read below uses this one instance.
    global_typeConverterDateConverter = (DateConverter) holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Property getProperty(String name) {
    // quoteIfNeeded adds backticks when they are missing, so both count and `count` reach the same
    // case; matching is case-sensitive and any other name throws.
    final String quoted = QueryBuilder.quoteIfNeeded(name);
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
      case "`comments`": {
        return comments;
      }
      case "`requiresConfirmation`": {
        return requiresConfirmation;
      }
      case "`confirmed`": {
        return confirmed;
      }
      case "`count`": {
        return count;
      }
      case "`speciesCode`": {
        return speciesCode;
      }
      case "`breedingCode`": {
        return breedingCode;
      }
      case "`extraCounts`": {
        return extraCounts;
      }
      case "`flightCounts`": {
        return flightCounts;
      }
      case "`photoCount`": {
        return photoCount;
      }
      case "`videoCount`": {
        return videoCount;
      }
      case "`audioCount`": {
        return audioCount;
      }
      case "`submissionId`": {
        return submissionId;
      }
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final void updateAutoIncrement(Observation model, Number id) {
    // Stores the row id generated by SQLite back into the model; longValue() accepts any Number,
    // e.g. an Integer 7 becomes 7L.
    model._ID = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(Observation model) {
    return model._ID;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "_ID";
  }

  @Override
  public final ModelSaver<Observation> createSingleModelSaver() {
    // Saves take the auto-increment path, which reads and writes the key through
    // getAutoIncrementingId and updateAutoIncrement above.
    return new AutoIncrementModelSaver<Observation>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, Observation model) {
    // A null Date stays SQL NULL and never reaches the converter; otherwise the Date is stored as
    // the converter's Long value.
    values.put("`createdAt`", model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    values.put("`updatedAt`", model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    values.put("`comments`", model.comments);
    // Booleans are stored as 1 or 0, which loadFromCursor reads back with getBoolean.
    values.put("`requiresConfirmation`", model.requiresConfirmation ? 1 : 0);
    values.put("`confirmed`", model.confirmed ? 1 : 0);
    values.put("`count`", model.count);
    values.put("`speciesCode`", model.speciesCode);
    values.put("`breedingCode`", model.breedingCode);
    values.put("`extraCounts`", model.extraCounts);
    values.put("`flightCounts`", model.flightCounts);
    values.put("`photoCount`", model.photoCount);
    values.put("`videoCount`", model.videoCount);
    values.put("`audioCount`", model.audioCount);
    values.put("`submissionId`", model.submissionId);
  }

  @Override
  public final void bindToContentValues(ContentValues values, Observation model) {
    // Puts `_ID` ahead of the insert values, for callers that need the full row including the key.
    values.put("`_ID`", model._ID);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Observation model,
      int start) {
    // Parameters are numbered from 1 + start. With start 0 this fills the 14 placeholders of
    // getInsertStatementQuery. With start 1, from bindToStatement, it fills positions 2 through
    // 15, after `_ID`.
    statement.bindNumberOrNull(1 + start, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(2 + start, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindStringOrNull(3 + start, model.comments);
    // The confirmation flags are primitive booleans, so they are always bound as 1L or 0L and
    // never as NULL.
    statement.bindLong(4 + start, model.requiresConfirmation ? 1L : 0L);
    statement.bindLong(5 + start, model.confirmed ? 1L : 0L);
    statement.bindNumberOrNull(6 + start, model.count);
    statement.bindStringOrNull(7 + start, model.speciesCode);
    statement.bindStringOrNull(8 + start, model.breedingCode);
    statement.bindStringOrNull(9 + start, model.extraCounts);
    statement.bindStringOrNull(10 + start, model.flightCounts);
    statement.bindNumberOrNull(11 + start, model.photoCount);
    statement.bindNumberOrNull(12 + start, model.videoCount);
    statement.bindNumberOrNull(13 + start, model.audioCount);
    statement.bindNumberOrNull(14 + start, model.submissionId);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, Observation model) {
    // `_ID` takes parameter 1 of getCompiledStatementQuery, so the other values shift by one; e.g.
    // submissionId lands at 14 + 1 = 15.
    statement.bindLong(1, model._ID);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Observation model) {
    // Parameters 1 to 15 follow the SET list of getUpdateStatementQuery, which includes `_ID`
    // itself, and parameter 16 is the WHERE key. As a result `_ID` is bound twice with the same
    // value.
    statement.bindLong(1, model._ID);
    statement.bindNumberOrNull(2, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(3, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindStringOrNull(4, model.comments);
    statement.bindLong(5, model.requiresConfirmation ? 1L : 0L);
    statement.bindLong(6, model.confirmed ? 1L : 0L);
    statement.bindNumberOrNull(7, model.count);
    statement.bindStringOrNull(8, model.speciesCode);
    statement.bindStringOrNull(9, model.breedingCode);
    statement.bindStringOrNull(10, model.extraCounts);
    statement.bindStringOrNull(11, model.flightCounts);
    statement.bindNumberOrNull(12, model.photoCount);
    statement.bindNumberOrNull(13, model.videoCount);
    statement.bindNumberOrNull(14, model.audioCount);
    statement.bindNumberOrNull(15, model.submissionId);
    statement.bindLong(16, model._ID);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Observation model) {
    statement.bindLong(1, model._ID);
  }

  @Override
  public final String getInsertStatementQuery() {
    // Leaves out `_ID` so SQLite generates it; its 14 placeholders are filled by
    // bindToInsertStatement with start 0.
    return "INSERT INTO `Observation`(`createdAt`,`updatedAt`,`comments`,`requiresConfirmation`,`confirmed`,`count`,`speciesCode`,`breedingCode`,`extraCounts`,`flightCounts`,`photoCount`,`videoCount`,`audioCount`,`submissionId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Puts `_ID` first among 15 placeholders, filled by bindToStatement.
    return "INSERT INTO `Observation`(`_ID`,`createdAt`,`updatedAt`,`comments`,`requiresConfirmation`,`confirmed`,`count`,`speciesCode`,`breedingCode`,`extraCounts`,`flightCounts`,`photoCount`,`videoCount`,`audioCount`,`submissionId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `Observation` SET `_ID`=?,`createdAt`=?,`updatedAt`=?,`comments`=?,`requiresConfirmation`=?,`confirmed`=?,`count`=?,`speciesCode`=?,`breedingCode`=?,`extraCounts`=?,`flightCounts`=?,`photoCount`=?,`videoCount`=?,`audioCount`=?,`submissionId`=? WHERE `_ID`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Observation` WHERE `_ID`=?";
  }

  @Override
  public final String getCreationQuery() {
    // `_ID` is INTEGER PRIMARY KEY AUTOINCREMENT, so SQLite assigns it when an insert omits it.
    // Every other column is nullable, and booleans and Dates are kept as INTEGER.
    return "CREATE TABLE IF NOT EXISTS `Observation`(`_ID` INTEGER PRIMARY KEY AUTOINCREMENT, `createdAt` INTEGER, `updatedAt` INTEGER, `comments` TEXT, `requiresConfirmation` INTEGER, `confirmed` INTEGER, `count` INTEGER, `speciesCode` TEXT, `breedingCode` TEXT, `extraCounts` TEXT, `flightCounts` TEXT, `photoCount` INTEGER, `videoCount` INTEGER, `audioCount` INTEGER, `submissionId` INTEGER)";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Observation model) {
    model._ID = cursor.getLongOrDefault("_ID");
    // getColumnIndex returns -1 when the cursor does not carry the column. Such a column, or a
    // NULL value, gives the Date field whatever the converter returns for null, and gives the
    // boolean fields false.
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
    // The OrDefault reads cover the same absent-or-NULL cases for the remaining columns without
    // explicit index checks.
    model.comments = cursor.getStringOrDefault("comments");
    int index_requiresConfirmation = cursor.getColumnIndex("requiresConfirmation");
    if (index_requiresConfirmation != -1 && !cursor.isNull(index_requiresConfirmation)) {
      model.requiresConfirmation = cursor.getBoolean(index_requiresConfirmation);
    } else {
      model.requiresConfirmation = false;
    }
    int index_confirmed = cursor.getColumnIndex("confirmed");
    if (index_confirmed != -1 && !cursor.isNull(index_confirmed)) {
      model.confirmed = cursor.getBoolean(index_confirmed);
    } else {
      model.confirmed = false;
    }
    // Boxed numeric fields get null as their default, so a missing or NULL value stays distinct
    // from a stored 0.
    model.count = cursor.getIntOrDefault("count", null);
    model.speciesCode = cursor.getStringOrDefault("speciesCode");
    model.breedingCode = cursor.getStringOrDefault("breedingCode");
    model.extraCounts = cursor.getStringOrDefault("extraCounts");
    model.flightCounts = cursor.getStringOrDefault("flightCounts");
    model.photoCount = cursor.getIntOrDefault("photoCount", null);
    model.videoCount = cursor.getIntOrDefault("videoCount", null);
    model.audioCount = cursor.getIntOrDefault("audioCount", null);
    model.submissionId = cursor.getLongOrDefault("submissionId", null);
  }

  @Override
  public final boolean exists(Observation model, DatabaseWrapper databaseWrapper) {
    // An `_ID` of 0 or less is treated as not saved and returns false without a query; otherwise a
    // COUNT filtered on the primary key decides.
    return model._ID > 0 && SQLite.selectCountOf()
    .from(Observation.class).where(getPrimaryConditionClause(model)).hasData(databaseWrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Observation model) {
    // The row's identity is `_ID` = model._ID alone, and exists relies on it.
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(_ID.eq(model._ID));
    return clause;
  }
}
