/*
 * Maps BirdingLocation objects onto rows of the `BirdingLocation` SQLite table for the DBFlow
 * library. The static Property constants name each column for building queries, and
 * ALL_COLUMN_PROPERTIES lists them in table order. Writes go through the bind methods, which fill
 * ContentValues or the numbered placeholders of the query strings below in one fixed column order.
 * Reads go through loadFromCursor. Date columns are stored as Long numbers through a single
 * DateConverter taken from the DatabaseHolder at construction, and the date properties reach that
 * same converter by asking FlowManager for this adapter. _ID is an auto-increment key: the insert
 * query without _ID lets SQLite assign it, and updateAutoIncrement writes the new value back into
 * the model.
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

public final class BirdingLocation$Table extends ModelAdapter<BirdingLocation> {
 /**
   * Primary Key
   */
  public static final Property<Long> _ID = new Property<Long>(BirdingLocation.class, "_ID");

  /**
   * Date column held as a Long in the database. The getter keeps no converter of its own: it asks
   * FlowManager for the adapter registered for the model class and returns that adapter's
   * DateConverter, so it works only once FlowManager has created this adapter. updatedAt and
   * lastUsed below follow the same pattern.
   */
  public static final TypeConvertedProperty<Long, Date> createdAt = new TypeConvertedProperty<Long, Date>(
    BirdingLocation.class, "createdAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(Class<?> modelClass) {
        BirdingLocation$Table adapter = (BirdingLocation$Table)FlowManager
            .getInstanceAdapter(modelClass);
        return adapter.global_typeConverterDateConverter;
      }
    });

  public static final TypeConvertedProperty<Long, Date> updatedAt = new TypeConvertedProperty<Long, Date>(
    BirdingLocation.class, "updatedAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(Class<?> modelClass) {
        BirdingLocation$Table adapter = (BirdingLocation$Table)FlowManager
            .getInstanceAdapter(modelClass);
        return adapter.global_typeConverterDateConverter;
      }
    });

  /**
   * Stored as INTEGER 1 or 0. hotspot and projectLoc are handled the same way in every bind method
   * and in loadFromCursor.
   */
  public static final Property<Boolean> archived = new Property<Boolean>(BirdingLocation.class, "archived");

  public static final TypeConvertedProperty<Long, Date> lastUsed = new TypeConvertedProperty<Long, Date>(
    BirdingLocation.class, "lastUsed", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(Class<?> modelClass) {
        BirdingLocation$Table adapter = (BirdingLocation$Table)FlowManager
            .getInstanceAdapter(modelClass);
        return adapter.global_typeConverterDateConverter;
      }
    });

  /**
   * REAL column whose model field is a nullable Double, so a location may lack coordinates;
   * longitude is the same.
   */
  public static final Property<Double> latitude = new Property<Double>(BirdingLocation.class, "latitude");

  public static final Property<Double> longitude = new Property<Double>(BirdingLocation.class, "longitude");

  public static final Property<String> locationID = new Property<String>(BirdingLocation.class, "locationID");

  public static final Property<Boolean> hotspot = new Property<Boolean>(BirdingLocation.class, "hotspot");

  public static final Property<Boolean> projectLoc = new Property<Boolean>(BirdingLocation.class, "projectLoc");

  public static final Property<String> name = new Property<String>(BirdingLocation.class, "name");

  public static final Property<String> lastEdited = new Property<String>(BirdingLocation.class, "lastEdited");

  public static final Property<String> countryCode = new Property<String>(BirdingLocation.class, "countryCode");

  public static final Property<String> subnational1Code = new Property<String>(BirdingLocation.class, "subnational1Code");

  public static final Property<String> subnational2Code = new Property<String>(BirdingLocation.class, "subnational2Code");

  public static final Property<String> countryName = new Property<String>(BirdingLocation.class, "countryName");

  public static final Property<String> subnational1Name = new Property<String>(BirdingLocation.class, "subnational1Name");

  public static final Property<String> subnational2Name = new Property<String>(BirdingLocation.class, "subnational2Name");

  public static final Property<String> checklistID = new Property<String>(BirdingLocation.class, "checklistID");

  /**
   * Holds the _ID of the linked User, or NULL when there is none.
   */
  public static final Property<Long> _userID = new Property<Long>(BirdingLocation.class, "_userID");

  public static final Property<Integer> freqCacheKey = new Property<Integer>(BirdingLocation.class, "freqCacheKey");

  public static final Property<Integer> recommended = new Property<Integer>(BirdingLocation.class, "recommended");

  /**
   * Same order as the columns in getCreationQuery and getCompiledStatementQuery; keep them aligned
   * when adding a column.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{_ID,createdAt,updatedAt,archived,lastUsed,latitude,longitude,locationID,hotspot,projectLoc,name,lastEdited,countryCode,subnational1Code,subnational2Code,countryName,subnational1Name,subnational2Name,checklistID,_userID,freqCacheKey,recommended};

  /**
   * Set once in the constructor from the holder's converter for Date. The cast throws
   * ClassCastException if the registered converter is of another type. Every date write maps a
   * non-null Date through getDBValue, and every read goes through getModelValue.
   */
  private final DateConverter global_typeConverterDateConverter;

  public BirdingLocation$Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    global_typeConverterDateConverter = (DateConverter)holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<BirdingLocation> getModelClass() {
    return BirdingLocation.class;
  }

  @Override
  public final String getTableName() {
    return "`BirdingLocation`";
  }

  @Override
  public final BirdingLocation newInstance() {
    return new BirdingLocation();
  }

  @Override
  public final Property getProperty(String columnName) {
    // Column names are normalised to backtick-quoted form first, so both "latitude" and
    // "`latitude`" reach the "`latitude`" case. A name that matches no column, including a column
    // of another table, ends in the IllegalArgumentException below.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch(columnName) {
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
      case "`lastUsed`": {
        return lastUsed;
      }
      case "`latitude`": {
        return latitude;
      }
      case "`longitude`": {
        return longitude;
      }
      case "`locationID`": {
        return locationID;
      }
      case "`hotspot`": {
        return hotspot;
      }
      case "`projectLoc`": {
        return projectLoc;
      }
      case "`name`": {
        return name;
      }
      case "`lastEdited`": {
        return lastEdited;
      }
      case "`countryCode`": {
        return countryCode;
      }
      case "`subnational1Code`": {
        return subnational1Code;
      }
      case "`subnational2Code`": {
        return subnational2Code;
      }
      case "`countryName`": {
        return countryName;
      }
      case "`subnational1Name`": {
        return subnational1Name;
      }
      case "`subnational2Name`": {
        return subnational2Name;
      }
      case "`checklistID`": {
        return checklistID;
      }
      case "`_userID`": {
        return _userID;
      }
      case "`freqCacheKey`": {
        return freqCacheKey;
      }
      case "`recommended`": {
        return recommended;
      }
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final void updateAutoIncrement(BirdingLocation model, Number id) {
    // Receives the row id that SQLite generated on insert; the Number is narrowed with longValue.
    model._ID = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(BirdingLocation model) {
    return model._ID;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "_ID";
  }

  @Override
  public final ModelSaver<BirdingLocation> createSingleModelSaver() {
    // The library's auto-increment saver drives saving, so the key assigned by the database
    // reaches the model through updateAutoIncrement.
    return new AutoIncrementModelSaver<BirdingLocation>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues contentValues, BirdingLocation model) {
    // Null dates become SQL NULL rather than being passed to the converter. Keys are
    // backtick-quoted column names. _ID is absent here, so an insert built from these values lets
    // the database assign the key.
    contentValues.put("`createdAt`", model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    contentValues.put("`updatedAt`", model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    // archived is a primitive boolean, so this column is always written as 1 or 0 and never as
    // NULL.
    contentValues.put("`archived`", model.archived ? 1 : 0);
    contentValues.put("`lastUsed`", model.lastUsed != null ? global_typeConverterDateConverter.getDBValue(model.lastUsed) : null);
    // latitude and longitude are Double objects and are stored as NULL when absent.
    contentValues.put("`latitude`", model.latitude);
    contentValues.put("`longitude`", model.longitude);
    contentValues.put("`locationID`", model.locationID);
    contentValues.put("`hotspot`", model.hotspot ? 1 : 0);
    contentValues.put("`projectLoc`", model.projectLoc ? 1 : 0);
    contentValues.put("`name`", model.name);
    contentValues.put("`lastEdited`", model.lastEdited);
    contentValues.put("`countryCode`", model.countryCode);
    contentValues.put("`subnational1Code`", model.subnational1Code);
    contentValues.put("`subnational2Code`", model.subnational2Code);
    contentValues.put("`countryName`", model.countryName);
    contentValues.put("`subnational1Name`", model.subnational1Name);
    contentValues.put("`subnational2Name`", model.subnational2Name);
    contentValues.put("`checklistID`", model.checklistID);
    contentValues.put("`_userID`", model._userID);
    // freqCacheKey and recommended are primitive ints, so they are never NULL here.
    contentValues.put("`freqCacheKey`", model.freqCacheKey);
    contentValues.put("`recommended`", model.recommended);
  }

  @Override
  public final void bindToContentValues(ContentValues contentValues, BirdingLocation model) {
    // Adds the key to the columns that bindToInsertValues writes. Order does not matter here
    // because ContentValues is keyed by column name.
    contentValues.put("`_ID`", model._ID);
    bindToInsertValues(contentValues, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, BirdingLocation model,
      int start) {
    // Placeholders are numbered from 1 and shifted by start. With start 0 they match the 21
    // placeholders of getInsertStatementQuery, with createdAt at 1 and recommended at 21.
    // bindToStatement passes 1, so the same values land at 2 to 22 after _ID. Each line must stay
    // in the column order of those queries.
    statement.bindNumberOrNull(1 + start, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(2 + start, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    // Primitive booleans use bindLong with 1 or 0. Nullable fields use the OrNull variants, so a
    // null binds SQL NULL.
    statement.bindLong(3 + start, model.archived ? 1L : 0L);
    statement.bindNumberOrNull(4 + start, model.lastUsed != null ? global_typeConverterDateConverter.getDBValue(model.lastUsed) : null);
    statement.bindDoubleOrNull(5 + start, model.latitude);
    statement.bindDoubleOrNull(6 + start, model.longitude);
    statement.bindStringOrNull(7 + start, model.locationID);
    statement.bindLong(8 + start, model.hotspot ? 1L : 0L);
    statement.bindLong(9 + start, model.projectLoc ? 1L : 0L);
    statement.bindStringOrNull(10 + start, model.name);
    statement.bindStringOrNull(11 + start, model.lastEdited);
    statement.bindStringOrNull(12 + start, model.countryCode);
    statement.bindStringOrNull(13 + start, model.subnational1Code);
    statement.bindStringOrNull(14 + start, model.subnational2Code);
    statement.bindStringOrNull(15 + start, model.countryName);
    statement.bindStringOrNull(16 + start, model.subnational1Name);
    statement.bindStringOrNull(17 + start, model.subnational2Name);
    statement.bindStringOrNull(18 + start, model.checklistID);
    // _userID is a Long that may be null; in that case it is bound as NULL.
    statement.bindNumberOrNull(19 + start, model._userID);
    statement.bindLong(20 + start, model.freqCacheKey);
    statement.bindLong(21 + start, model.recommended);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, BirdingLocation model) {
    // _ID goes in placeholder 1, matching its first place in getCompiledStatementQuery, which is
    // why every other value is shifted by one.
    statement.bindLong(1 , model._ID);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, BirdingLocation model) {
    // Placeholders 1 to 22 fill the SET list of getUpdateStatementQuery, with _ID first, and
    // placeholder 23 fills the WHERE clause. Both use the same _ID, so an update rewrites every
    // column of the matching row without changing its key.
    statement.bindLong(1 , model._ID);
    statement.bindNumberOrNull(2 , model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(3 , model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindLong(4 , model.archived ? 1L : 0L);
    statement.bindNumberOrNull(5 , model.lastUsed != null ? global_typeConverterDateConverter.getDBValue(model.lastUsed) : null);
    statement.bindDoubleOrNull(6 , model.latitude);
    statement.bindDoubleOrNull(7 , model.longitude);
    statement.bindStringOrNull(8 , model.locationID);
    statement.bindLong(9 , model.hotspot ? 1L : 0L);
    statement.bindLong(10 , model.projectLoc ? 1L : 0L);
    statement.bindStringOrNull(11 , model.name);
    statement.bindStringOrNull(12 , model.lastEdited);
    statement.bindStringOrNull(13 , model.countryCode);
    statement.bindStringOrNull(14 , model.subnational1Code);
    statement.bindStringOrNull(15 , model.subnational2Code);
    statement.bindStringOrNull(16 , model.countryName);
    statement.bindStringOrNull(17 , model.subnational1Name);
    statement.bindStringOrNull(18 , model.subnational2Name);
    statement.bindStringOrNull(19 , model.checklistID);
    statement.bindNumberOrNull(20 , model._userID);
    statement.bindLong(21 , model.freqCacheKey);
    statement.bindLong(22 , model.recommended);
    statement.bindLong(23 , model._ID);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, BirdingLocation model) {
    // Only the key is bound, matching the single placeholder of getDeleteStatementQuery.
    statement.bindLong(1 , model._ID);
  }

  @Override
  public final String getInsertStatementQuery() {
    // 21 columns without _ID, bound by bindToInsertStatement with start 0.
    return "INSERT INTO `BirdingLocation`(`createdAt`,`updatedAt`,`archived`,`lastUsed`,`latitude`,`longitude`,`locationID`,`hotspot`,`projectLoc`,`name`,`lastEdited`,`countryCode`,`subnational1Code`,`subnational2Code`,`countryName`,`subnational1Name`,`subnational2Name`,`checklistID`,`_userID`,`freqCacheKey`,`recommended`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // 22 columns with _ID first, bound by bindToStatement.
    return "INSERT INTO `BirdingLocation`(`_ID`,`createdAt`,`updatedAt`,`archived`,`lastUsed`,`latitude`,`longitude`,`locationID`,`hotspot`,`projectLoc`,`name`,`lastEdited`,`countryCode`,`subnational1Code`,`subnational2Code`,`countryName`,`subnational1Name`,`subnational2Name`,`checklistID`,`_userID`,`freqCacheKey`,`recommended`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // 23 placeholders: 22 in SET plus the WHERE key, bound by bindToUpdateStatement.
    return "UPDATE `BirdingLocation` SET `_ID`=?,`createdAt`=?,`updatedAt`=?,`archived`=?,`lastUsed`=?,`latitude`=?,`longitude`=?,`locationID`=?,`hotspot`=?,`projectLoc`=?,`name`=?,`lastEdited`=?,`countryCode`=?,`subnational1Code`=?,`subnational2Code`=?,`countryName`=?,`subnational1Name`=?,`subnational2Name`=?,`checklistID`=?,`_userID`=?,`freqCacheKey`=?,`recommended`=? WHERE `_ID`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `BirdingLocation` WHERE `_ID`=?";
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS makes this a no-op when the table is already present, so it never adds columns
    // to an existing table. Dates and booleans are INTEGER, and coordinates are REAL.
    return "CREATE TABLE IF NOT EXISTS `BirdingLocation`(`_ID` INTEGER PRIMARY KEY AUTOINCREMENT, `createdAt` INTEGER, `updatedAt` INTEGER, `archived` INTEGER, `lastUsed` INTEGER, `latitude` REAL, `longitude` REAL, `locationID` TEXT, `hotspot` INTEGER, `projectLoc` INTEGER, `name` TEXT, `lastEdited` TEXT, `countryCode` TEXT, `subnational1Code` TEXT, `subnational2Code` TEXT, `countryName` TEXT, `subnational1Name` TEXT, `subnational2Name` TEXT, `checklistID` TEXT, `_userID` INTEGER, `freqCacheKey` INTEGER, `recommended` INTEGER)";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, BirdingLocation model) {
    // Columns are read by name, so a cursor from a query that selected only some columns still
    // loads. Any field whose column is missing or NULL gets a default instead.
    model._ID = cursor.getLongOrDefault("_ID");
    // An index of -1 means the cursor has no such column. That case and a NULL value both take the
    // else branch, which still passes null through the converter instead of leaving the field
    // untouched.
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
      // A missing or NULL boolean column reads as false.
      model.archived = false;
    }
    int index_lastUsed = cursor.getColumnIndex("lastUsed");
    if (index_lastUsed != -1 && !cursor.isNull(index_lastUsed)) {
      model.lastUsed = global_typeConverterDateConverter.getModelValue(cursor.getLong(index_lastUsed));
    } else {
      model.lastUsed = global_typeConverterDateConverter.getModelValue(null);
    }
    // The null default keeps an absent coordinate null, which isMissingCoordinates then reports.
    model.latitude = cursor.getDoubleOrDefault("latitude", null);
    model.longitude = cursor.getDoubleOrDefault("longitude", null);
    model.locationID = cursor.getStringOrDefault("locationID");
    int index_hotspot = cursor.getColumnIndex("hotspot");
    if (index_hotspot != -1 && !cursor.isNull(index_hotspot)) {
      model.hotspot = cursor.getBoolean(index_hotspot);
    } else {
      model.hotspot = false;
    }
    int index_projectLoc = cursor.getColumnIndex("projectLoc");
    if (index_projectLoc != -1 && !cursor.isNull(index_projectLoc)) {
      model.projectLoc = cursor.getBoolean(index_projectLoc);
    } else {
      model.projectLoc = false;
    }
    model.name = cursor.getStringOrDefault("name");
    model.lastEdited = cursor.getStringOrDefault("lastEdited");
    model.countryCode = cursor.getStringOrDefault("countryCode");
    model.subnational1Code = cursor.getStringOrDefault("subnational1Code");
    model.subnational2Code = cursor.getStringOrDefault("subnational2Code");
    model.countryName = cursor.getStringOrDefault("countryName");
    model.subnational1Name = cursor.getStringOrDefault("subnational1Name");
    model.subnational2Name = cursor.getStringOrDefault("subnational2Name");
    model.checklistID = cursor.getStringOrDefault("checklistID");
    // The (Long) cast selects the overload with a Long default, so a missing user id stays null
    // instead of becoming a number.
    model._userID = cursor.getLongOrDefault("_userID",(Long)null);
    // int fields take the cursor's default when the column is missing or NULL.
    model.freqCacheKey = cursor.getIntOrDefault("freqCacheKey");
    model.recommended = cursor.getIntOrDefault("recommended");
  }

  @Override
  public final boolean exists(BirdingLocation model, DatabaseWrapper wrapper) {
    // A model whose _ID is 0 or less is reported as absent without any query. Otherwise it counts
    // the rows matching the primary key clause and returns whether there are any.
    return model._ID > 0 && SQLite.selectCountOf()
    .from(BirdingLocation.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(BirdingLocation model) {
    // The only key column is _ID, so the clause is a single equality; exists() above builds its
    // query from it.
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(_ID.eq(model._ID));
    return clause;
  }
}
