/*
 * Maps SharedAudioEntry objects to and from rows of the SharedAudioEntry SQLite table as a DBFlow
 * ModelAdapter. Static Property objects name each column for building queries, and
 * ALL_COLUMN_PROPERTIES lists all sixteen in the same order as the creation query. Writes go
 * through bind methods that fill either ContentValues or positional statement parameters, whose
 * numbering must match the SQL strings returned further down; reads go through loadFromCursor.
 * Both Date columns share one DateConverter, taken from the DatabaseHolder in the constructor, and
 * the two converted properties reach it by looking this adapter up through FlowManager.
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

public final class SharedAudioEntry$Table extends ModelAdapter<SharedAudioEntry> {
  /**
   * Autoincrement primary key; it is the only column used in the WHERE clauses for update, delete
   * and existence checks.
   */
  public static final Property<Long> _ID = new Property<Long>(SharedAudioEntry.class, "_ID");

  public static final TypeConvertedProperty<Long, Date> createdAt;

  static {
    // The getter casts the adapter FlowManager returns for typeConverterClass to this class and
    // hands back its DateConverter, so query conditions on this column convert Dates the same way
    // the bind and load methods do.
    createdAt = new TypeConvertedProperty<Long, Date>(SharedAudioEntry.class, "createdAt", true,
      new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(Class<?> typeConverterClass) {
        return ((SharedAudioEntry$Table)FlowManager.getInstanceAdapter(typeConverterClass)).global_typeConverterDateConverter;
      }
    });
  }

  public static final TypeConvertedProperty<Long, Date> updatedAt;

  static {
    // Same converter lookup as createdAt.
    updatedAt = new TypeConvertedProperty<Long, Date>(SharedAudioEntry.class, "updatedAt", true,
      new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(Class<?> typeConverterClass) {
        return ((SharedAudioEntry$Table)FlowManager.getInstanceAdapter(typeConverterClass)).global_typeConverterDateConverter;
      }
    });
  }

  public static final Property<Boolean> archived = new Property<Boolean>(SharedAudioEntry.class, "archived");

  public static final Property<Long> submissionId = new Property<Long>(SharedAudioEntry.class, "submissionId");

  public static final Property<String> speciesCode = new Property<String>(SharedAudioEntry.class, "speciesCode");

  public static final Property<String> speciesName = new Property<String>(SharedAudioEntry.class, "speciesName");

  public static final Property<String> speciesSciName = new Property<String>(SharedAudioEntry.class, "speciesSciName");

  public static final Property<String> fileName = new Property<String>(SharedAudioEntry.class, "fileName");

  public static final Property<Long> fileSize = new Property<Long>(SharedAudioEntry.class, "fileSize");

  public static final Property<Long> durationMs = new Property<Long>(SharedAudioEntry.class, "durationMs");

  public static final Property<Long> dateMs = new Property<Long>(SharedAudioEntry.class, "dateMs");

  public static final Property<String> localPath = new Property<String>(SharedAudioEntry.class, "localPath");

  public static final Property<String> trimmedPath = new Property<String>(SharedAudioEntry.class, "trimmedPath");

  public static final Property<String> mediaNotes = new Property<String>(SharedAudioEntry.class, "mediaNotes");

  public static final Property<String> recorder = new Property<String>(SharedAudioEntry.class, "recorder");

  /**
   * Order mirrors the column order of getCreationQuery and getCompiledStatementQuery.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{_ID,createdAt,updatedAt,archived,submissionId,speciesCode,speciesName,speciesSciName,fileName,fileSize,durationMs,dateMs,localPath,trimmedPath,mediaNotes,recorder};

  private final DateConverter global_typeConverterDateConverter;

  public SharedAudioEntry$Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    // Looked up once per adapter instance; every Date read and write below goes through this
    // converter.
    global_typeConverterDateConverter = (DateConverter)holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<SharedAudioEntry> getModelClass() {
    return SharedAudioEntry.class;
  }

  @Override
  public final String getTableName() {
    return "`SharedAudioEntry`";
  }

  @Override
  public final SharedAudioEntry newInstance() {
    return new SharedAudioEntry();
  }

  @Override
  public final Property getProperty(String columnName) {
    // Quoting first lets both fileName and `fileName` match the backticked cases; any other name
    // throws.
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
      case "`submissionId`": {
        return submissionId;
      }
      case "`speciesCode`": {
        return speciesCode;
      }
      case "`speciesName`": {
        return speciesName;
      }
      case "`speciesSciName`": {
        return speciesSciName;
      }
      case "`fileName`": {
        return fileName;
      }
      case "`fileSize`": {
        return fileSize;
      }
      case "`durationMs`": {
        return durationMs;
      }
      case "`dateMs`": {
        return dateMs;
      }
      case "`localPath`": {
        return localPath;
      }
      case "`trimmedPath`": {
        return trimmedPath;
      }
      case "`mediaNotes`": {
        return mediaNotes;
      }
      case "`recorder`": {
        return recorder;
      }
      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final void updateAutoIncrement(SharedAudioEntry model, Number id) {
    // Called with the row id the database assigned on insert; for example, id 42 sets model._ID to
    // 42L.
    model._ID = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(SharedAudioEntry model) {
    return model._ID;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "_ID";
  }

  @Override
  public final ModelSaver<SharedAudioEntry> createSingleModelSaver() {
    // This saver type is for autoincremented keys and fits getInsertStatementQuery, which leaves
    // _ID out so the database picks it.
    return new AutoIncrementModelSaver<SharedAudioEntry>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, SharedAudioEntry model) {
    // A null Date is stored as SQL NULL rather than passed to the converter.
    values.put("`createdAt`", model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    values.put("`updatedAt`", model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    // The boolean is stored as integer 1 or 0; loadFromCursor turns NULL back into false.
    values.put("`archived`", model.archived ? 1 : 0);
    // Primitive long fields can never be NULL, so an unset submissionId is stored as 0.
    values.put("`submissionId`", model.submissionId);
    values.put("`speciesCode`", model.speciesCode);
    values.put("`speciesName`", model.speciesName);
    values.put("`speciesSciName`", model.speciesSciName);
    values.put("`fileName`", model.fileName);
    values.put("`fileSize`", model.fileSize);
    values.put("`durationMs`", model.durationMs);
    values.put("`dateMs`", model.dateMs);
    values.put("`localPath`", model.localPath);
    values.put("`trimmedPath`", model.trimmedPath);
    values.put("`mediaNotes`", model.mediaNotes);
    values.put("`recorder`", model.recorder);
  }

  @Override
  public final void bindToContentValues(ContentValues values, SharedAudioEntry model) {
    // Puts _ID ahead of the insert values, giving all sixteen columns; bindToInsertValues alone
    // omits the key.
    values.put("`_ID`", model._ID);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, SharedAudioEntry model,
      int start) {
    // Placeholders are numbered from start + 1: with start 0 they fill the fifteen ? of
    // getInsertStatementQuery, while bindToStatement binds _ID at 1 and passes start 1, so
    // createdAt lands at 2 of 16. A new column needs renumbering here, in bindToUpdateStatement
    // and in every SQL string.
    statement.bindNumberOrNull(1 + start, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(2 + start, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindLong(3 + start, model.archived ? 1L : 0L);
    statement.bindLong(4 + start, model.submissionId);
    statement.bindStringOrNull(5 + start, model.speciesCode);
    statement.bindStringOrNull(6 + start, model.speciesName);
    statement.bindStringOrNull(7 + start, model.speciesSciName);
    statement.bindStringOrNull(8 + start, model.fileName);
    statement.bindLong(9 + start, model.fileSize);
    statement.bindLong(10 + start, model.durationMs);
    statement.bindLong(11 + start, model.dateMs);
    statement.bindStringOrNull(12 + start, model.localPath);
    statement.bindStringOrNull(13 + start, model.trimmedPath);
    statement.bindStringOrNull(14 + start, model.mediaNotes);
    statement.bindStringOrNull(15 + start, model.recorder);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, SharedAudioEntry model) {
    // Position 1 is _ID in getCompiledStatementQuery.
    statement.bindLong(1, model._ID);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, SharedAudioEntry model) {
    // Follows getUpdateStatementQuery: _ID at 1 for the SET list, the fifteen other columns at 2
    // to 16, and _ID again at 17 for the WHERE clause, so the key is rewritten with its own value.
    statement.bindLong(1, model._ID);
    statement.bindNumberOrNull(2, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(3, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindLong(4, model.archived ? 1L : 0L);
    statement.bindLong(5, model.submissionId);
    statement.bindStringOrNull(6, model.speciesCode);
    statement.bindStringOrNull(7, model.speciesName);
    statement.bindStringOrNull(8, model.speciesSciName);
    statement.bindStringOrNull(9, model.fileName);
    statement.bindLong(10, model.fileSize);
    statement.bindLong(11, model.durationMs);
    statement.bindLong(12, model.dateMs);
    statement.bindStringOrNull(13, model.localPath);
    statement.bindStringOrNull(14, model.trimmedPath);
    statement.bindStringOrNull(15, model.mediaNotes);
    statement.bindStringOrNull(16, model.recorder);
    statement.bindLong(17, model._ID);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, SharedAudioEntry model) {
    // Fills the single WHERE `_ID`=? placeholder.
    statement.bindLong(1, model._ID);
  }

  @Override
  public final String getInsertStatementQuery() {
    // Leaves out _ID, fifteen placeholders, matching bindToInsertStatement with start 0.
    return "INSERT INTO `SharedAudioEntry`(`createdAt`,`updatedAt`,`archived`,`submissionId`,`speciesCode`,`speciesName`,`speciesSciName`,`fileName`,`fileSize`,`durationMs`,`dateMs`,`localPath`,`trimmedPath`,`mediaNotes`,`recorder`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Includes _ID, sixteen placeholders, matching bindToStatement.
    return "INSERT INTO `SharedAudioEntry`(`_ID`,`createdAt`,`updatedAt`,`archived`,`submissionId`,`speciesCode`,`speciesName`,`speciesSciName`,`fileName`,`fileSize`,`durationMs`,`dateMs`,`localPath`,`trimmedPath`,`mediaNotes`,`recorder`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `SharedAudioEntry` SET `_ID`=?,`createdAt`=?,`updatedAt`=?,`archived`=?,`submissionId`=?,`speciesCode`=?,`speciesName`=?,`speciesSciName`=?,`fileName`=?,`fileSize`=?,`durationMs`=?,`dateMs`=?,`localPath`=?,`trimmedPath`=?,`mediaNotes`=?,`recorder`=? WHERE `_ID`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `SharedAudioEntry` WHERE `_ID`=?";
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS leaves an existing table untouched, so a column added to this string is not
    // added to a table that already exists.
    return "CREATE TABLE IF NOT EXISTS `SharedAudioEntry`(`_ID` INTEGER PRIMARY KEY AUTOINCREMENT, `createdAt` INTEGER, `updatedAt` INTEGER, `archived` INTEGER, `submissionId` INTEGER, `speciesCode` TEXT, `speciesName` TEXT, `speciesSciName` TEXT, `fileName` TEXT, `fileSize` INTEGER, `durationMs` INTEGER, `dateMs` INTEGER, `localPath` TEXT, `trimmedPath` TEXT, `mediaNotes` TEXT, `recorder` TEXT)";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, SharedAudioEntry model) {
    // The OrDefault getters fall back to the cursor's default when the column is absent or NULL.
    model._ID = cursor.getLongOrDefault("_ID");
    int index_createdAt = cursor.getColumnIndex("createdAt");
    // An index of -1 means the cursor has no such column, for example a query that selected only
    // some columns; that case and SQL NULL both go to getModelValue(null).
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
    // Missing or NULL archived values read as false, matching the 0 written for false.
    if (index_archived != -1 && !cursor.isNull(index_archived)) {
      model.archived = cursor.getBoolean(index_archived);
    } else {
      model.archived = false;
    }
    model.submissionId = cursor.getLongOrDefault("submissionId");
    model.speciesCode = cursor.getStringOrDefault("speciesCode");
    model.speciesName = cursor.getStringOrDefault("speciesName");
    model.speciesSciName = cursor.getStringOrDefault("speciesSciName");
    model.fileName = cursor.getStringOrDefault("fileName");
    model.fileSize = cursor.getLongOrDefault("fileSize");
    model.durationMs = cursor.getLongOrDefault("durationMs");
    model.dateMs = cursor.getLongOrDefault("dateMs");
    model.localPath = cursor.getStringOrDefault("localPath");
    model.trimmedPath = cursor.getStringOrDefault("trimmedPath");
    model.mediaNotes = cursor.getStringOrDefault("mediaNotes");
    model.recorder = cursor.getStringOrDefault("recorder");
  }

  @Override
  public final boolean exists(SharedAudioEntry model, DatabaseWrapper wrapper) {
    // A model with _ID 0 or less has never been inserted, so the short-circuit skips the query;
    // otherwise it counts rows with that _ID.
    return model._ID > 0 && SQLite.selectCountOf()
    .from(SharedAudioEntry.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(SharedAudioEntry model) {
    OperatorGroup clause = OperatorGroup.clause();
    // The clause matches on _ID alone, because it is the table's only key column.
    clause.and(_ID.eq(model._ID));
    return clause;
  }
}
