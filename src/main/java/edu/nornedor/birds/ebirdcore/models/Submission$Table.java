/*
 * Maps Submission objects to and from the SQLite `Submission` table through DBFlow's ModelAdapter.
 * Static Property fields name each column for query building. The date and boolean columns find
 * their converters by looking up the adapter registered with FlowManager. Write paths copy model
 * fields either into ContentValues or into numbered statement parameters, in a fixed column order
 * that must match the SQL strings returned by the query getters; reads come back through
 * loadFromCursor. The `_ID` key is autoincrementing: the plain insert omits it, and
 * updateAutoIncrement copies the generated key back onto the model.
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

public final class Submission$Table extends ModelAdapter<Submission> {

  /**
   * Primary key
   */
  public static final Property<Long> _ID = new Property<Long>(Submission.class, "_ID");

  /**
   * Stored as a Long and exposed as a Date; the getter casts the adapter registered for the model
   * class to Submission$Table and reads its dateConverter, so the converter is found when the
   * property is used and the cast fails if another adapter is registered.
   */
  public static final TypeConvertedProperty<Long, Date> createdAt = new TypeConvertedProperty<Long, Date>(Submission.class, "createdAt",true,
      new TypeConvertedProperty.TypeConverterGetter() {
        @Override
        public TypeConverter getTypeConverter(Class<?> modelClass) {
          return ((Submission$Table) FlowManager.getInstanceAdapter(modelClass)).dateConverter;
        }
      });

  public static final TypeConvertedProperty<Long, Date> updatedAt = new TypeConvertedProperty<Long, Date>(Submission.class, "updatedAt",true,
      new TypeConvertedProperty.TypeConverterGetter() {
        @Override
        public TypeConverter getTypeConverter(Class<?> modelClass) {
          return ((Submission$Table) FlowManager.getInstanceAdapter(modelClass)).dateConverter;
        }
      });

  /**
   * Stored as an Integer and exposed as a Boolean through the adapter's booleanConverter, found
   * the same way as for the date columns.
   */
  public static final TypeConvertedProperty<Integer, Boolean> allReported = new TypeConvertedProperty<Integer, Boolean>(Submission.class, "allReported",true,
      new TypeConvertedProperty.TypeConverterGetter() {
        @Override
        public TypeConverter getTypeConverter(Class<?> modelClass) {
          return ((Submission$Table) FlowManager.getInstanceAdapter(modelClass)).booleanConverter;
        }
      });

  public static final Property<String> comments = new Property<String>(Submission.class, "comments");

  public static final TypeConvertedProperty<Long, Date> startTime = new TypeConvertedProperty<Long, Date>(Submission.class, "startTime",true,
      new TypeConvertedProperty.TypeConverterGetter() {
        @Override
        public TypeConverter getTypeConverter(Class<?> modelClass) {
          return ((Submission$Table) FlowManager.getInstanceAdapter(modelClass)).dateConverter;
        }
      });

  public static final Property<String> timeZone = new Property<String>(Submission.class, "timeZone");

  public static final Property<Double> distance = new Property<Double>(Submission.class, "distance");

  public static final Property<Integer> duration = new Property<Integer>(Submission.class, "duration");

  public static final Property<Integer> observers = new Property<Integer>(Submission.class, "observers");

  public static final Property<String> protocolId = new Property<String>(Submission.class, "protocolId");

  public static final Property<String> status = new Property<String>(Submission.class, "status");

  public static final Property<String> uploadId = new Property<String>(Submission.class, "uploadId");

  /**
   * A plain Boolean property with no converter; the bind methods write 1 or 0 directly and
   * loadFromCursor reads it with getBoolean.
   */
  public static final Property<Boolean> hasNonChecklistBirds = new Property<Boolean>(Submission.class, "hasNonChecklistBirds");

  public static final Property<Boolean> offline = new Property<Boolean>(Submission.class, "offline");

  public static final Property<Double> area = new Property<Double>(Submission.class, "area");

  public static final Property<Long> _locationID = new Property<Long>(Submission.class, "_locationID");

  public static final Property<Long> _userID = new Property<Long>(Submission.class, "_userID");

  public static final Property<String> portalID = new Property<String>(Submission.class, "portalID");

  public static final Property<String> buddies = new Property<String>(Submission.class, "buddies");

  public static final Property<Double> originalLat = new Property<Double>(Submission.class, "originalLat");

  public static final Property<Double> originalLng = new Property<Double>(Submission.class, "originalLng");

  public static final Property<Integer> recommended = new Property<Integer>(Submission.class, "recommended");

  /**
   * Like allReported, this column holds an integer in the table and a Boolean on the model,
   * converted through booleanConverter.
   */
  public static final TypeConvertedProperty<Integer, Boolean> soundId = new TypeConvertedProperty<Integer, Boolean>(Submission.class, "soundId",true,
      new TypeConvertedProperty.TypeConverterGetter() {
        @Override
        public TypeConverter getTypeConverter(Class<?> modelClass) {
          return ((Submission$Table) FlowManager.getInstanceAdapter(modelClass)).booleanConverter;
        }
      });

  public static final Property<Integer> numSpecies = new Property<Integer>(Submission.class, "numSpecies");

  public static final Property<String> userDisplayName = new Property<String>(Submission.class, "userDisplayName");

  public static final Property<String> projectsList = new Property<String>(Submission.class, "projectsList");

  /**
   * Lists all 27 columns, `_ID` first, in the same order as the creation, compiled-insert and
   * update queries.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{_ID,createdAt,updatedAt,allReported,comments,startTime,timeZone,distance,duration,observers,protocolId,status,uploadId,hasNonChecklistBirds,offline,area,_locationID,_userID,portalID,buddies,originalLat,originalLng,recommended,soundId,numSpecies,userDisplayName,projectsList};

  /**
   * Filled once in the constructor; the static date properties reach this field through
   * FlowManager.getInstanceAdapter, so it is available only after this adapter is built.
   */
  private final DateConverter dateConverter;

  private final BooleanConverter booleanConverter;

  public Submission$Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    // The casts assume the holder registered a DateConverter for Date and a BooleanConverter for
    // Boolean; any other converter type throws ClassCastException here.
    dateConverter = (DateConverter) holder.getTypeConverterForClass(Date.class);
    booleanConverter = (BooleanConverter) holder.getTypeConverterForClass(Boolean.class);
  }

  @Override
  public final Class<Submission> getModelClass() {
    return Submission.class;
  }

  @Override
  public final String getTableName() {
    return "`Submission`";
  }

  @Override
  public final Submission newInstance() {
    return new Submission();
  }

  @Override
  public final Property getProperty(String name) {
    // Adds backticks to a name that lacks them, so both "status" and "`status`" reach the `status`
    // case below.
    name = QueryBuilder.quoteIfNeeded(name);
    switch (name) {
      case "`_ID`": {
        return _ID;
      }
      case "`createdAt`": {
        return createdAt;
      }
      case "`updatedAt`": {
        return updatedAt;
      }
      case "`allReported`": {
        return allReported;
      }
      case "`comments`": {
        return comments;
      }
      case "`startTime`": {
        return startTime;
      }
      case "`timeZone`": {
        return timeZone;
      }
      case "`distance`": {
        return distance;
      }
      case "`duration`": {
        return duration;
      }
      case "`observers`": {
        return observers;
      }
      case "`protocolId`": {
        return protocolId;
      }
      case "`status`": {
        return status;
      }
      case "`uploadId`": {
        return uploadId;
      }
      case "`hasNonChecklistBirds`": {
        return hasNonChecklistBirds;
      }
      case "`offline`": {
        return offline;
      }
      case "`area`": {
        return area;
      }
      case "`_locationID`": {
        return _locationID;
      }
      case "`_userID`": {
        return _userID;
      }
      case "`portalID`": {
        return portalID;
      }
      case "`buddies`": {
        return buddies;
      }
      case "`originalLat`": {
        return originalLat;
      }
      case "`originalLng`": {
        return originalLng;
      }
      case "`recommended`": {
        return recommended;
      }
      case "`soundId`": {
        return soundId;
      }
      case "`numSpecies`": {
        return numSpecies;
      }
      case "`userDisplayName`": {
        return userDisplayName;
      }
      case "`projectsList`": {
        return projectsList;
      }
      default: {
        // Any name that is not one of the 27 columns lands here, including a name spelled in a
        // different case, since the switch compares exact strings.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  @Override
  public final void updateAutoIncrement(Submission model, Number id) {
    // Stores the key the database generated; id must not be null, and its value is narrowed to a
    // long.
    model._ID = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(Submission model) {
    // Boxes the primitive _ID; an unsaved model reports its default value rather than null.
    return model._ID;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "_ID";
  }

  @Override
  public final ModelSaver<Submission> createSingleModelSaver() {
    // The saver treats `_ID` as an autoincrement key and writes the new key back through
    // updateAutoIncrement.
    return new AutoIncrementModelSaver<Submission>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, Submission model) {
    // Leaves out `_ID` so the database can assign it. Each converted field is checked for null
    // first, so a null Date or Boolean is stored as SQL NULL and the converter is never given
    // null.
    values.put("`createdAt`", model.createdAt != null ? dateConverter.getDBValue(model.createdAt) : null);
    values.put("`updatedAt`", model.updatedAt != null ? dateConverter.getDBValue(model.updatedAt) : null);
    values.put("`allReported`", model.allReported != null ? booleanConverter.getDBValue(model.allReported) : null);
    values.put("`comments`", model.comments);
    values.put("`startTime`", model.startTime != null ? dateConverter.getDBValue(model.startTime) : null);
    values.put("`timeZone`", model.timeZone);
    values.put("`distance`", model.distance);
    values.put("`duration`", model.duration);
    values.put("`observers`", model.observers);
    values.put("`protocolId`", model.protocolId);
    values.put("`status`", model.status);
    values.put("`uploadId`", model.uploadId);
    // Primitive booleans can't be null, so they are always written as 1 or 0.
    values.put("`hasNonChecklistBirds`", model.hasNonChecklistBirds ? 1 : 0);
    values.put("`offline`", model.offline ? 1 : 0);
    values.put("`area`", model.area);
    values.put("`_locationID`", model._locationID);
    values.put("`_userID`", model._userID);
    values.put("`portalID`", model.portalID);
    values.put("`buddies`", model.buddies);
    values.put("`originalLat`", model.originalLat);
    values.put("`originalLng`", model.originalLng);
    values.put("`recommended`", model.recommended);
    values.put("`soundId`", model.soundId != null ? booleanConverter.getDBValue(model.soundId) : null);
    values.put("`numSpecies`", model.numSpecies);
    values.put("`userDisplayName`", model.userDisplayName);
    values.put("`projectsList`", model.projectsList);
  }

  @Override
  public final void bindToContentValues(ContentValues values, Submission model) {
    // Puts the key first and then the same 26 columns as an insert, for writes that must carry the
    // existing `_ID`.
    values.put("`_ID`", model._ID);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Submission model,
      int start) {
    // Each position is offset by start. With start 0 the fields fill the 26 placeholders of the
    // insert query, so createdAt goes to 1. bindToStatement passes 1, so createdAt goes to 2,
    // after `_ID` at 1. The order here must match both INSERT strings.
    statement.bindNumberOrNull(1 + start, model.createdAt != null ? dateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(2 + start, model.updatedAt != null ? dateConverter.getDBValue(model.updatedAt) : null);
    statement.bindNumberOrNull(3 + start, model.allReported != null ? booleanConverter.getDBValue(model.allReported) : null);
    statement.bindStringOrNull(4 + start, model.comments);
    statement.bindNumberOrNull(5 + start, model.startTime != null ? dateConverter.getDBValue(model.startTime) : null);
    statement.bindStringOrNull(6 + start, model.timeZone);
    // Primitive fields are bound as they are, so an unset distance or duration is stored as 0, not
    // NULL.
    statement.bindDouble(7 + start, model.distance);
    statement.bindLong(8 + start, model.duration);
    statement.bindLong(9 + start, model.observers);
    statement.bindStringOrNull(10 + start, model.protocolId);
    statement.bindStringOrNull(11 + start, model.status);
    statement.bindStringOrNull(12 + start, model.uploadId);
    statement.bindLong(13 + start, model.hasNonChecklistBirds ? 1L : 0L);
    statement.bindLong(14 + start, model.offline ? 1L : 0L);
    statement.bindDouble(15 + start, model.area);
    // The foreign keys are boxed Longs, so a missing link is bound as SQL NULL.
    statement.bindNumberOrNull(16 + start, model._locationID);
    statement.bindNumberOrNull(17 + start, model._userID);
    statement.bindStringOrNull(18 + start, model.portalID);
    statement.bindStringOrNull(19 + start, model.buddies);
    statement.bindDouble(20 + start, model.originalLat);
    statement.bindDouble(21 + start, model.originalLng);
    statement.bindLong(22 + start, model.recommended);
    statement.bindNumberOrNull(23 + start, model.soundId != null ? booleanConverter.getDBValue(model.soundId) : null);
    statement.bindLong(24 + start, model.numSpecies);
    statement.bindStringOrNull(25 + start, model.userDisplayName);
    statement.bindStringOrNull(26 + start, model.projectsList);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, Submission model) {
    // Fills position 1 of the compiled query, which is the only one of the two insert queries that
    // lists `_ID`.
    statement.bindLong(1, model._ID);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Submission model) {
    // Positions 1 to 27 follow the SET list, and position 28 is the WHERE key. Both hold
    // model._ID, so the row keeps its key and every other column is overwritten.
    statement.bindLong(1, model._ID);
    statement.bindNumberOrNull(2, model.createdAt != null ? dateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(3, model.updatedAt != null ? dateConverter.getDBValue(model.updatedAt) : null);
    statement.bindNumberOrNull(4, model.allReported != null ? booleanConverter.getDBValue(model.allReported) : null);
    statement.bindStringOrNull(5, model.comments);
    statement.bindNumberOrNull(6, model.startTime != null ? dateConverter.getDBValue(model.startTime) : null);
    statement.bindStringOrNull(7, model.timeZone);
    statement.bindDouble(8, model.distance);
    statement.bindLong(9, model.duration);
    statement.bindLong(10, model.observers);
    statement.bindStringOrNull(11, model.protocolId);
    statement.bindStringOrNull(12, model.status);
    statement.bindStringOrNull(13, model.uploadId);
    statement.bindLong(14, model.hasNonChecklistBirds ? 1L : 0L);
    statement.bindLong(15, model.offline ? 1L : 0L);
    statement.bindDouble(16, model.area);
    statement.bindNumberOrNull(17, model._locationID);
    statement.bindNumberOrNull(18, model._userID);
    statement.bindStringOrNull(19, model.portalID);
    statement.bindStringOrNull(20, model.buddies);
    statement.bindDouble(21, model.originalLat);
    statement.bindDouble(22, model.originalLng);
    statement.bindLong(23, model.recommended);
    statement.bindNumberOrNull(24, model.soundId != null ? booleanConverter.getDBValue(model.soundId) : null);
    statement.bindLong(25, model.numSpecies);
    statement.bindStringOrNull(26, model.userDisplayName);
    statement.bindStringOrNull(27, model.projectsList);
    statement.bindLong(28, model._ID);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Submission model) {
    // The single placeholder of the delete query is the row key.
    statement.bindLong(1, model._ID);
  }

  @Override
  public final String getInsertStatementQuery() {
    // Lists 26 columns and 26 placeholders without `_ID`; the column order must match
    // bindToInsertStatement with start 0.
    return "INSERT INTO `Submission`(`createdAt`,`updatedAt`,`allReported`,`comments`,`startTime`,`timeZone`,`distance`,`duration`,`observers`,`protocolId`,`status`,`uploadId`,`hasNonChecklistBirds`,`offline`,`area`,`_locationID`,`_userID`,`portalID`,`buddies`,`originalLat`,`originalLng`,`recommended`,`soundId`,`numSpecies`,`userDisplayName`,`projectsList`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Lists the same columns with `_ID` added first, for 27 placeholders bound by bindToStatement.
    return "INSERT INTO `Submission`(`_ID`,`createdAt`,`updatedAt`,`allReported`,`comments`,`startTime`,`timeZone`,`distance`,`duration`,`observers`,`protocolId`,`status`,`uploadId`,`hasNonChecklistBirds`,`offline`,`area`,`_locationID`,`_userID`,`portalID`,`buddies`,`originalLat`,`originalLng`,`recommended`,`soundId`,`numSpecies`,`userDisplayName`,`projectsList`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // The 28th placeholder, in the WHERE clause, picks the row by its current `_ID`.
    return "UPDATE `Submission` SET `_ID`=?,`createdAt`=?,`updatedAt`=?,`allReported`=?,`comments`=?,`startTime`=?,`timeZone`=?,`distance`=?,`duration`=?,`observers`=?,`protocolId`=?,`status`=?,`uploadId`=?,`hasNonChecklistBirds`=?,`offline`=?,`area`=?,`_locationID`=?,`_userID`=?,`portalID`=?,`buddies`=?,`originalLat`=?,`originalLng`=?,`recommended`=?,`soundId`=?,`numSpecies`=?,`userDisplayName`=?,`projectsList`=? WHERE `_ID`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Submission` WHERE `_ID`=?";
  }

  @Override
  public final String getCreationQuery() {
    // Dates and booleans are stored as INTEGER and doubles as REAL. IF NOT EXISTS makes a repeat
    // run do nothing, so it never changes a table that already exists.
    return "CREATE TABLE IF NOT EXISTS `Submission`(`_ID` INTEGER PRIMARY KEY AUTOINCREMENT, `createdAt` INTEGER, `updatedAt` INTEGER, `allReported` INTEGER, `comments` TEXT, `startTime` INTEGER, `timeZone` TEXT, `distance` REAL, `duration` INTEGER, `observers` INTEGER, `protocolId` TEXT, `status` TEXT, `uploadId` TEXT, `hasNonChecklistBirds` INTEGER, `offline` INTEGER, `area` REAL, `_locationID` INTEGER, `_userID` INTEGER, `portalID` TEXT, `buddies` TEXT, `originalLat` REAL, `originalLng` REAL, `recommended` INTEGER, `soundId` INTEGER, `numSpecies` INTEGER, `userDisplayName` TEXT, `projectsList` TEXT)";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Submission model) {
    // Columns are looked up by name, so a cursor from a narrower select still works: a column that
    // is missing or NULL gets the cursor's default value instead.
    model._ID = cursor.getLongOrDefault("_ID");
    // An index of -1 means the cursor has no such column; that case and a NULL value both fall
    // through to the converter's mapping of null.
    int index_createdAt = cursor.getColumnIndex("createdAt");
    if (index_createdAt != -1 && !cursor.isNull(index_createdAt)) {
      model.createdAt = dateConverter.getModelValue(cursor.getLong(index_createdAt));
    } else {
      // Passing null lets the converter decide the value of an absent date, instead of reading a
      // number that is not there.
      model.createdAt = dateConverter.getModelValue(null);
    }
    int index_updatedAt = cursor.getColumnIndex("updatedAt");
    if (index_updatedAt != -1 && !cursor.isNull(index_updatedAt)) {
      model.updatedAt = dateConverter.getModelValue(cursor.getLong(index_updatedAt));
    } else {
      model.updatedAt = dateConverter.getModelValue(null);
    }
    int index_allReported = cursor.getColumnIndex("allReported");
    if (index_allReported != -1 && !cursor.isNull(index_allReported)) {
      model.allReported = booleanConverter.getModelValue(cursor.getInt(index_allReported));
    } else {
      model.allReported = booleanConverter.getModelValue(null);
    }
    model.comments = cursor.getStringOrDefault("comments");
    int index_startTime = cursor.getColumnIndex("startTime");
    if (index_startTime != -1 && !cursor.isNull(index_startTime)) {
      model.startTime = dateConverter.getModelValue(cursor.getLong(index_startTime));
    } else {
      model.startTime = dateConverter.getModelValue(null);
    }
    model.timeZone = cursor.getStringOrDefault("timeZone");
    model.distance = cursor.getDoubleOrDefault("distance");
    model.duration = cursor.getIntOrDefault("duration");
    model.observers = cursor.getIntOrDefault("observers");
    model.protocolId = cursor.getStringOrDefault("protocolId");
    model.status = cursor.getStringOrDefault("status");
    model.uploadId = cursor.getStringOrDefault("uploadId");
    int index_hasNonChecklistBirds = cursor.getColumnIndex("hasNonChecklistBirds");
    if (index_hasNonChecklistBirds != -1 && !cursor.isNull(index_hasNonChecklistBirds)) {
      model.hasNonChecklistBirds = cursor.getBoolean(index_hasNonChecklistBirds);
    } else {
      // The primitive flag can't hold null, so a missing or NULL column reads as false.
      model.hasNonChecklistBirds = false;
    }
    int index_offline = cursor.getColumnIndex("offline");
    if (index_offline != -1 && !cursor.isNull(index_offline)) {
      model.offline = cursor.getBoolean(index_offline);
    } else {
      model.offline = false;
    }
    model.area = cursor.getDoubleOrDefault("area");
    // The explicit null default keeps an unset link as null rather than 0; Submission's getters
    // only query when this key is non-null.
    model._locationID = cursor.getLongOrDefault("_locationID", null);
    model._userID = cursor.getLongOrDefault("_userID", null);
    model.portalID = cursor.getStringOrDefault("portalID");
    model.buddies = cursor.getStringOrDefault("buddies");
    model.originalLat = cursor.getDoubleOrDefault("originalLat");
    model.originalLng = cursor.getDoubleOrDefault("originalLng");
    model.recommended = cursor.getIntOrDefault("recommended");
    int index_soundId = cursor.getColumnIndex("soundId");
    if (index_soundId != -1 && !cursor.isNull(index_soundId)) {
      model.soundId = booleanConverter.getModelValue(cursor.getInt(index_soundId));
    } else {
      model.soundId = booleanConverter.getModelValue(null);
    }
    model.numSpecies = cursor.getIntOrDefault("numSpecies");
    model.userDisplayName = cursor.getStringOrDefault("userDisplayName");
    model.projectsList = cursor.getStringOrDefault("projectsList");
  }

  @Override
  public final boolean exists(Submission model, DatabaseWrapper wrapper) {
    // A key of 0 or below counts as not stored and skips the query. Otherwise it counts the rows
    // that match the primary key, and hasData is true when that count is above zero.
    return model._ID > 0 && SQLite.selectCountOf()
    .from(Submission.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Submission model) {
    // Builds a clause with one condition, `_ID` equal to the model's key, which exists uses to
    // find the stored row.
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(_ID.eq(model._ID));
    return clause;
  }
}
