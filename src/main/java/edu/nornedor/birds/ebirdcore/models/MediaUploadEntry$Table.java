/*
 * Maps MediaUploadEntry objects to and from rows of a single SQLite table through DBFlow's
 * ModelAdapter contract. The static properties and ALL_COLUMN_PROPERTIES describe the columns for
 * query building. The bind methods copy model fields into ContentValues or into statement
 * placeholders that must line up with the SQL strings returned further down. loadFromCursor copies
 * a row back into a model. One DateConverter, fetched from the database holder when the adapter is
 * built, turns createdAt and updatedAt between Date and the Long stored in their INTEGER columns.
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

public final class MediaUploadEntry$Table extends ModelAdapter<MediaUploadEntry> {

  /**
   * Auto-increment primary key; the insert, update, delete and existence code all identify a row
   * by this column.
   */
  public static final Property<Long> _ID = new Property<Long>(MediaUploadEntry.class, "_ID");

  /**
   * The getter casts the adapter that FlowManager holds for the given class to this type and reads
   * its converter, so the class it is handed must map to this adapter; both date properties then
   * share that one DateConverter.
   */
  public static final TypeConvertedProperty<Long, Date> createdAt = new TypeConvertedProperty<Long, Date>(MediaUploadEntry.class, "createdAt", true,
      new TypeConvertedProperty.TypeConverterGetter() {
        @Override
        public TypeConverter getTypeConverter(
            Class<?> typeConverterClass) {
          return ((MediaUploadEntry$Table)FlowManager.getInstanceAdapter(typeConverterClass)).global_typeConverterDateConverter;
        }
      });

  public static final TypeConvertedProperty<Long, Date> updatedAt = new TypeConvertedProperty<Long, Date>(MediaUploadEntry.class, "updatedAt", true,
      new TypeConvertedProperty.TypeConverterGetter() {
        @Override
        public TypeConverter getTypeConverter(
            Class<?> typeConverterClass) {
          return ((MediaUploadEntry$Table)FlowManager.getInstanceAdapter(typeConverterClass)).global_typeConverterDateConverter;
        }
      });

  public static final Property<String> subId = new Property<String>(MediaUploadEntry.class, "subId");

  public static final Property<String> obsId = new Property<String>(MediaUploadEntry.class, "obsId");

  public static final Property<String> speciesCode = new Property<String>(MediaUploadEntry.class, "speciesCode");

  public static final Property<String> fileName = new Property<String>(MediaUploadEntry.class, "fileName");

  public static final Property<String> localFilePath = new Property<String>(MediaUploadEntry.class, "localFilePath");

  public static final Property<String> contentType = new Property<String>(MediaUploadEntry.class, "contentType");

  public static final Property<String> md5sum = new Property<String>(MediaUploadEntry.class, "md5sum");

  public static final Property<Long> fileSize = new Property<Long>(MediaUploadEntry.class, "fileSize");

  public static final Property<String> recorder = new Property<String>(MediaUploadEntry.class, "recorder");

  public static final Property<String> mediaNotes = new Property<String>(MediaUploadEntry.class, "mediaNotes");

  public static final Property<String> assetId = new Property<String>(MediaUploadEntry.class, "assetId");

  public static final Property<String> uploadUrl = new Property<String>(MediaUploadEntry.class, "uploadUrl");

  public static final Property<String> policyJson = new Property<String>(MediaUploadEntry.class, "policyJson");

  public static final Property<Integer> status = new Property<Integer>(MediaUploadEntry.class, "status");

  public static final Property<Integer> attemptCount = new Property<Integer>(MediaUploadEntry.class, "attemptCount");

  public static final Property<String> errorMessage = new Property<String>(MediaUploadEntry.class, "errorMessage");

  public static final Property<Long> submissionId = new Property<Long>(MediaUploadEntry.class, "submissionId");

  /**
   * Listed in the same order as the columns in the CREATE TABLE statement and in the full INSERT
   * built by getCompiledStatementQuery.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[] {
      _ID,
      createdAt,
      updatedAt,
      subId,
      obsId,
      speciesCode,
      fileName,
      localFilePath,
      contentType,
      md5sum,
      fileSize,
      recorder,
      mediaNotes,
      assetId,
      uploadUrl,
      policyJson,
      status,
      attemptCount,
      errorMessage,
      submissionId};

  /**
   * Looked up from the holder once in the constructor; every bind and load of the two date fields
   * goes through it.
   */
  private final DateConverter global_typeConverterDateConverter;

  public MediaUploadEntry$Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    // The cast assumes the holder registered a DateConverter for Date; any other converter type
    // makes construction fail with a ClassCastException.
    global_typeConverterDateConverter = (DateConverter) holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<MediaUploadEntry> getModelClass() {
    return MediaUploadEntry.class;
  }

  @Override
  public final String getTableName() {
    return "`MediaUploadEntry`";
  }

  @Override
  public final MediaUploadEntry newInstance() {
    return new MediaUploadEntry();
  }

  @Override
  @SuppressWarnings("unchecked")
  public final Property getProperty(String columnName) {
    // Quoting first means a plain name and a backticked name give the same property, e.g. "status"
    // and "`status`" both return status.
    columnName = QueryBuilder.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`_ID`":{
        return _ID;
      }
      case "`createdAt`":{
        return createdAt;
      }
      case "`updatedAt`":{
        return updatedAt;
      }
      case "`subId`":{
        return subId;
      }
      case "`obsId`":{
        return obsId;
      }
      case "`speciesCode`":{
        return speciesCode;
      }
      case "`fileName`":{
        return fileName;
      }
      case "`localFilePath`":{
        return localFilePath;
      }
      case "`contentType`":{
        return contentType;
      }
      case "`md5sum`":{
        return md5sum;
      }
      case "`fileSize`":{
        return fileSize;
      }
      case "`recorder`":{
        return recorder;
      }
      case "`mediaNotes`":{
        return mediaNotes;
      }
      case "`assetId`":{
        return assetId;
      }
      case "`uploadUrl`":{
        return uploadUrl;
      }
      case "`policyJson`":{
        return policyJson;
      }
      case "`status`":{
        return status;
      }
      case "`attemptCount`":{
        return attemptCount;
      }
      case "`errorMessage`":{
        return errorMessage;
      }
      case "`submissionId`":{
        return submissionId;
      }
      // A name that matches none of the twenty columns is rejected rather than returning null.
      default:{
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  @Override
  public final void updateAutoIncrement(MediaUploadEntry model, Number id) {
    // Writes the row id assigned by SQLite back into the model, so later updates and deletes that
    // match on _ID target the new row.
    model._ID = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(MediaUploadEntry model) {
    return model._ID;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "_ID";
  }

  @Override
  public final ModelSaver<MediaUploadEntry> createSingleModelSaver() {
    // The auto-increment saver inserts through the statement that leaves out _ID and then records
    // the new id through updateAutoIncrement.
    return new AutoIncrementModelSaver<MediaUploadEntry>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, MediaUploadEntry model) {
    // A null date is stored as SQL NULL instead of being passed to the converter; the _ID column
    // is left out here so an insert lets SQLite choose the key.
    values.put("`createdAt`", model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    values.put("`updatedAt`", model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    values.put("`subId`", model.subId);
    values.put("`obsId`", model.obsId);
    values.put("`speciesCode`", model.speciesCode);
    values.put("`fileName`", model.fileName);
    values.put("`localFilePath`", model.localFilePath);
    values.put("`contentType`", model.contentType);
    values.put("`md5sum`", model.md5sum);
    // fileSize, status, attemptCount and submissionId are primitives, so they are always written
    // as numbers and a model that never set them stores 0.
    values.put("`fileSize`", model.fileSize);
    values.put("`recorder`", model.recorder);
    values.put("`mediaNotes`", model.mediaNotes);
    values.put("`assetId`", model.assetId);
    values.put("`uploadUrl`", model.uploadUrl);
    values.put("`policyJson`", model.policyJson);
    values.put("`status`", model.status);
    values.put("`attemptCount`", model.attemptCount);
    values.put("`errorMessage`", model.errorMessage);
    values.put("`submissionId`", model.submissionId);
  }

  @Override
  public final void bindToContentValues(ContentValues values,
      MediaUploadEntry model) {
    // Unlike bindToInsertValues, this variant also carries the key, then adds the remaining
    // nineteen columns in the same order.
    values.put("`_ID`", model._ID);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement,
      MediaUploadEntry model, int start) {
    // Placeholder numbers follow the column order of getInsertStatementQuery; with start 0,
    // createdAt binds to 1 and submissionId to 19, matching its nineteen placeholders.
    statement.bindNumberOrNull(1 + start, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(2 + start, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindStringOrNull(3 + start, model.subId);
    statement.bindStringOrNull(4 + start, model.obsId);
    statement.bindStringOrNull(5 + start, model.speciesCode);
    statement.bindStringOrNull(6 + start, model.fileName);
    statement.bindStringOrNull(7 + start, model.localFilePath);
    statement.bindStringOrNull(8 + start, model.contentType);
    statement.bindStringOrNull(9 + start, model.md5sum);
    // bindLong is used because the field is a primitive and cannot be null.
    statement.bindLong(10 + start, model.fileSize);
    statement.bindStringOrNull(11 + start, model.recorder);
    statement.bindStringOrNull(12 + start, model.mediaNotes);
    statement.bindStringOrNull(13 + start, model.assetId);
    statement.bindStringOrNull(14 + start, model.uploadUrl);
    statement.bindStringOrNull(15 + start, model.policyJson);
    statement.bindLong(16 + start, model.status);
    statement.bindLong(17 + start, model.attemptCount);
    statement.bindStringOrNull(18 + start, model.errorMessage);
    statement.bindLong(19 + start, model.submissionId);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, MediaUploadEntry model) {
    // The key takes placeholder 1 and the other columns shift by one, so with start 1 createdAt
    // lands on 2 and submissionId on 20, matching the twenty placeholders of
    // getCompiledStatementQuery.
    statement.bindLong(1, model._ID);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement,
      MediaUploadEntry model) {
    // The key is bound twice: placeholder 1 for the SET _ID=? and placeholder 21 for the WHERE
    // _ID=? of getUpdateStatementQuery, so the columns in between run from 2 to 20.
    statement.bindLong(1, model._ID);
    statement.bindNumberOrNull(2, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(3, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindStringOrNull(4, model.subId);
    statement.bindStringOrNull(5, model.obsId);
    statement.bindStringOrNull(6, model.speciesCode);
    statement.bindStringOrNull(7, model.fileName);
    statement.bindStringOrNull(8, model.localFilePath);
    statement.bindStringOrNull(9, model.contentType);
    statement.bindStringOrNull(10, model.md5sum);
    statement.bindLong(11, model.fileSize);
    statement.bindStringOrNull(12, model.recorder);
    statement.bindStringOrNull(13, model.mediaNotes);
    statement.bindStringOrNull(14, model.assetId);
    statement.bindStringOrNull(15, model.uploadUrl);
    statement.bindStringOrNull(16, model.policyJson);
    statement.bindLong(17, model.status);
    statement.bindLong(18, model.attemptCount);
    statement.bindStringOrNull(19, model.errorMessage);
    statement.bindLong(20, model.submissionId);
    // This last binding selects the row to update; leaving it out would leave the WHERE
    // placeholder unbound.
    statement.bindLong(21, model._ID);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, MediaUploadEntry model) {
    // The only placeholder in getDeleteStatementQuery is the key.
    statement.bindLong(1, model._ID);
  }

  @Override
  public final String getInsertStatementQuery() {
    // Omits _ID so SQLite assigns it; the column order here must stay in step with
    // bindToInsertStatement and bindToInsertValues.
    return "INSERT INTO `MediaUploadEntry`(`createdAt`,`updatedAt`,`subId`,`obsId`,`speciesCode`,`fileName`,`localFilePath`,`contentType`,`md5sum`,`fileSize`,`recorder`,`mediaNotes`,`assetId`,`uploadUrl`,`policyJson`,`status`,`attemptCount`,`errorMessage`,`submissionId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Includes _ID as the first column; paired with bindToStatement, which binds the key at 1
    // before the other nineteen values.
    return "INSERT INTO `MediaUploadEntry`(`_ID`,`createdAt`,`updatedAt`,`subId`,`obsId`,`speciesCode`,`fileName`,`localFilePath`,`contentType`,`md5sum`,`fileSize`,`recorder`,`mediaNotes`,`assetId`,`uploadUrl`,`policyJson`,`status`,`attemptCount`,`errorMessage`,`submissionId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // Rewrites every column, including the key itself, for the row whose current _ID matches the
    // trailing placeholder.
    return "UPDATE `MediaUploadEntry` SET `_ID`=?,`createdAt`=?,`updatedAt`=?,`subId`=?,`obsId`=?,`speciesCode`=?,`fileName`=?,`localFilePath`=?,`contentType`=?,`md5sum`=?,`fileSize`=?,`recorder`=?,`mediaNotes`=?,`assetId`=?,`uploadUrl`=?,`policyJson`=?,`status`=?,`attemptCount`=?,`errorMessage`=?,`submissionId`=? WHERE `_ID`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `MediaUploadEntry` WHERE `_ID`=?";
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS keeps an existing table and its rows when this runs again; dates and the
    // numeric fields are stored as INTEGER.
    return "CREATE TABLE IF NOT EXISTS `MediaUploadEntry`(`_ID` INTEGER PRIMARY KEY AUTOINCREMENT, `createdAt` INTEGER, `updatedAt` INTEGER, `subId` TEXT, `obsId` TEXT, `speciesCode` TEXT, `fileName` TEXT, `localFilePath` TEXT, `contentType` TEXT, `md5sum` TEXT, `fileSize` INTEGER, `recorder` TEXT, `mediaNotes` TEXT, `assetId` TEXT, `uploadUrl` TEXT, `policyJson` TEXT, `status` INTEGER, `attemptCount` INTEGER, `errorMessage` TEXT, `submissionId` INTEGER)";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, MediaUploadEntry model) {
    // Columns read by name through the OrDefault helpers fall back to the cursor's default when
    // missing or NULL, so a numeric field becomes 0.
    model._ID = cursor.getLongOrDefault("_ID");
    int index_createdAt = cursor.getColumnIndex("createdAt");
    // A column index of -1 means the cursor lacks the column; in that case and for SQL NULL the
    // converter is given null instead of reading a number.
    if(index_createdAt != -1 && !cursor.isNull(index_createdAt)) {
      model.createdAt = global_typeConverterDateConverter.getModelValue(cursor.getLong(index_createdAt));
    } else {
      model.createdAt = global_typeConverterDateConverter.getModelValue(null);
    }
    int index_updatedAt = cursor.getColumnIndex("updatedAt");
    if(index_updatedAt != -1 && !cursor.isNull(index_updatedAt)) {
      model.updatedAt = global_typeConverterDateConverter.getModelValue(cursor.getLong(index_updatedAt));
    } else {
      model.updatedAt = global_typeConverterDateConverter.getModelValue(null);
    }
    model.subId = cursor.getStringOrDefault("subId");
    model.obsId = cursor.getStringOrDefault("obsId");
    model.speciesCode = cursor.getStringOrDefault("speciesCode");
    model.fileName = cursor.getStringOrDefault("fileName");
    model.localFilePath = cursor.getStringOrDefault("localFilePath");
    model.contentType = cursor.getStringOrDefault("contentType");
    model.md5sum = cursor.getStringOrDefault("md5sum");
    model.fileSize = cursor.getLongOrDefault("fileSize");
    model.recorder = cursor.getStringOrDefault("recorder");
    model.mediaNotes = cursor.getStringOrDefault("mediaNotes");
    model.assetId = cursor.getStringOrDefault("assetId");
    model.uploadUrl = cursor.getStringOrDefault("uploadUrl");
    model.policyJson = cursor.getStringOrDefault("policyJson");
    // status and attemptCount are read as int to match the primitive int fields.
    model.status = cursor.getIntOrDefault("status");
    model.attemptCount = cursor.getIntOrDefault("attemptCount");
    model.errorMessage = cursor.getStringOrDefault("errorMessage");
    model.submissionId = cursor.getLongOrDefault("submissionId");
  }

  @Override
  public final boolean exists(MediaUploadEntry model, DatabaseWrapper databaseWrapper) {
    // An id of 0 or below, as held by a model that was never saved, returns false without
    // querying; otherwise it counts rows with the same _ID.
    return model._ID > 0 && SQLite.selectCountOf()
        .from(MediaUploadEntry.class).where(getPrimaryConditionClause(model)).hasData(databaseWrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(MediaUploadEntry model) {
    OperatorGroup clause = OperatorGroup.clause();
    // Matches on the key alone; exists uses this clause to find the row.
    clause.and(_ID.eq(model._ID));
    return clause;
  }
}
