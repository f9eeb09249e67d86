/*
 * Maps Protocol objects to and from rows of the SQLite table `Protocol` for DBFlow. Static
 * Property constants name each column for building queries, and ALL_COLUMN_PROPERTIES lists them
 * in table order. On write, the bind methods turn model fields into statement parameters or
 * ContentValues. Date and nullable Boolean fields go through converters that the constructor
 * fetches from the DatabaseHolder. On read, loadFromCursor turns a row back into fields. The SQL
 * strings and the bind methods must keep the same column order, because placeholders are bound by
 * position. Rows are keyed by the autoincrement `_ID`, and updateAutoIncrement writes a newly
 * assigned key back into the model.
 */
package edu.nornedor.birds.ebirdcore.models;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.annotation.ConflictAction;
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

public final class Protocol$Table extends ModelAdapter<Protocol> {
  /**
   * Key column property; getPrimaryConditionClause builds the row match from it, so every update,
   * delete and exists check goes through `_ID`.
   */
  public static final Property<Long> _ID = new Property<Long>(Protocol.class, "_ID");

  /**
   * The column holds a Long while the model holds a Date. The converter is an instance field set
   * in the constructor, not a static one, so the getter reaches it through the adapter instance
   * that FlowManager registers for the model class. The cast means the getter only works when that
   * adapter is a Protocol$Table.
   */
  public static final TypeConvertedProperty<Long, Date> createdAt = new TypeConvertedProperty<Long, Date>(Protocol.class, "createdAt", true,
      new TypeConvertedProperty.TypeConverterGetter() {
    @Override
    public TypeConverter getTypeConverter(Class<?> modelClass) {
      return ((Protocol$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
    }
  });

  public static final TypeConvertedProperty<Long, Date> updatedAt = new TypeConvertedProperty<Long, Date>(Protocol.class, "updatedAt", true,
      new TypeConvertedProperty.TypeConverterGetter() {
    @Override
    public TypeConverter getTypeConverter(Class<?> modelClass) {
      return ((Protocol$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
    }
  });

  /**
   * archived and principal are primitive booleans on the model, so they need no converter: the
   * bind methods write them directly as 1 or 0.
   */
  public static final Property<Boolean> archived = new Property<Boolean>(Protocol.class, "archived");

  public static final Property<String> protocolID = new Property<String>(Protocol.class, "protocolID");

  public static final Property<String> projId = new Property<String>(Protocol.class, "projId");

  public static final Property<String> name = new Property<String>(Protocol.class, "name");

  public static final Property<String> desc = new Property<String>(Protocol.class, "desc");

  public static final Property<Integer> displayOrder = new Property<Integer>(Protocol.class, "displayOrder");

  public static final Property<Boolean> principal = new Property<Boolean>(Protocol.class, "principal");

  public static final Property<String> fieldsToString = new Property<String>(Protocol.class, "fieldsToString");

  public static final Property<String> requiredFieldsToString = new Property<String>(Protocol.class, "requiredFieldsToString");

  public static final Property<String> obsAuxTypesToString = new Property<String>(Protocol.class, "obsAuxTypesToString");

  public static final Property<String> obsAuxFieldsToString = new Property<String>(Protocol.class, "obsAuxFieldsToString");

  public static final Property<String> subAuxFieldsToString = new Property<String>(Protocol.class, "subAuxFieldsToString");

  public static final Property<String> requiredSubAuxFieldsToString = new Property<String>(Protocol.class, "requiredSubAuxFieldsToString");

  /**
   * Unlike archived and principal, this model field is a boxed Boolean and may be null. It is
   * therefore stored as a nullable Integer through the Boolean converter rather than bound as a
   * plain 1/0.
   */
  public static final TypeConvertedProperty<Integer, Boolean> newSubmissionEnabled = new TypeConvertedProperty<Integer, Boolean>(Protocol.class, "newSubmissionEnabled", true,
      new TypeConvertedProperty.TypeConverterGetter() {
    @Override
    public TypeConverter getTypeConverter(Class<?> modelClass) {
      return ((Protocol$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterBooleanConverter;
    }
  });

  /**
   * Order matches the CREATE TABLE column list and the column list in getCompiledStatementQuery.
   * Keep all three in step when a column is added.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{_ID,createdAt,updatedAt,archived,protocolID,projId,name,desc,displayOrder,principal,fieldsToString,requiredFieldsToString,obsAuxTypesToString,obsAuxFieldsToString,subAuxFieldsToString,requiredSubAuxFieldsToString,newSubmissionEnabled};

  /**
   * Shared by the createdAt and updatedAt getters and by every bind and load step for those
   * columns.
   */
  private final DateConverter global_typeConverterDateConverter;

  private final BooleanConverter global_typeConverterBooleanConverter;

  public Protocol$Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    // The casts assume the holder registers a BooleanConverter for Boolean and a DateConverter for
    // Date. Any other converter type fails here with a ClassCastException.
    global_typeConverterBooleanConverter = (BooleanConverter) holder.getTypeConverterForClass(Boolean.class);
    global_typeConverterDateConverter = (DateConverter) holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<Protocol> getModelClass() {
    return Protocol.class;
  }

  @Override
  public final String getTableName() {
    return "`Protocol`";
  }

  @Override
  public final Protocol newInstance() {
    return new Protocol();
  }

  @Override
  public final ConflictAction getUpdateOnConflictAction() {
    // REPLACE matches the "OR REPLACE" in the update and insert SQL below. A row that breaks a
    // constraint is replaced rather than making the statement fail.
    return ConflictAction.REPLACE;
  }

  @Override
  public final ConflictAction getInsertOnConflictAction() {
    return ConflictAction.REPLACE;
  }

  @Override
  @SuppressWarnings("unchecked")
  public final Property getProperty(String columnName) {
    // Quoting first lets both "name" and "`name`" reach the same case. Any name not listed,
    // including one from another table, throws instead of returning null.
    final String quoted = QueryBuilder.quoteIfNeeded(columnName);
    switch(quoted) {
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
      case "`protocolID`": {
        return protocolID;
      }
      case "`projId`": {
        return projId;
      }
      case "`name`": {
        return name;
      }
      case "`desc`": {
        return desc;
      }
      case "`displayOrder`": {
        return displayOrder;
      }
      case "`principal`": {
        return principal;
      }
      case "`fieldsToString`": {
        return fieldsToString;
      }
      case "`requiredFieldsToString`": {
        return requiredFieldsToString;
      }
      case "`obsAuxTypesToString`": {
        return obsAuxTypesToString;
      }
      case "`obsAuxFieldsToString`": {
        return obsAuxFieldsToString;
      }
      case "`subAuxFieldsToString`": {
        return subAuxFieldsToString;
      }
      case "`requiredSubAuxFieldsToString`": {
        return requiredSubAuxFieldsToString;
      }
      case "`newSubmissionEnabled`": {
        return newSubmissionEnabled;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  @Override
  public final void updateAutoIncrement(Protocol model, Number id) {
    // Stores the key that the database assigned on insert, so later updates and deletes, which all
    // match on `_ID`, find the row.
    model._ID = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(Protocol model) {
    return model._ID;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "_ID";
  }

  @Override
  public final ModelSaver<Protocol> createSingleModelSaver() {
    // Saver for an autoincrement key. The insert SQL without `_ID` lets SQLite assign the key,
    // while the compiled SQL with `_ID` keeps the model's own key.
    return new AutoIncrementModelSaver<>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues contentValues, Protocol model) {
    // A null date is written as SQL NULL directly and never passed to the converter. A set date is
    // written as the converter's Long.
    contentValues.put("`createdAt`", model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    contentValues.put("`updatedAt`", model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    contentValues.put("`archived`", model.archived ? 1 : 0);
    contentValues.put("`protocolID`", model.protocolID);
    contentValues.put("`projId`", model.projId);
    contentValues.put("`name`", model.name);
    contentValues.put("`desc`", model.desc);
    contentValues.put("`displayOrder`", model.displayOrder);
    contentValues.put("`principal`", model.principal ? 1 : 0);
    contentValues.put("`fieldsToString`", model.fieldsToString);
    contentValues.put("`requiredFieldsToString`", model.requiredFieldsToString);
    contentValues.put("`obsAuxTypesToString`", model.obsAuxTypesToString);
    contentValues.put("`obsAuxFieldsToString`", model.obsAuxFieldsToString);
    contentValues.put("`subAuxFieldsToString`", model.subAuxFieldsToString);
    contentValues.put("`requiredSubAuxFieldsToString`", model.requiredSubAuxFieldsToString);
    contentValues.put("`newSubmissionEnabled`", model.newSubmissionEnabled != null ? global_typeConverterBooleanConverter.getDBValue(model.newSubmissionEnabled) : null);
  }

  @Override
  public final void bindToContentValues(ContentValues contentValues, Protocol model) {
    // The full-row form adds `_ID` to the insert values, which leave it out so the database can
    // assign it.
    contentValues.put("`_ID`", model._ID);
    bindToInsertValues(contentValues, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Protocol model, int start) {
    // Positions are 1-based and shifted by start. With start 0, createdAt fills placeholder 1 of
    // the 16 in getInsertStatementQuery. With start 1, as bindToStatement passes, it fills
    // placeholder 2 after `_ID`, matching the 17 placeholders of getCompiledStatementQuery.
    statement.bindNumberOrNull(1 + start, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(2 + start, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindLong(3 + start, model.archived ? 1L : 0L);
    statement.bindStringOrNull(4 + start, model.protocolID);
    statement.bindStringOrNull(5 + start, model.projId);
    statement.bindStringOrNull(6 + start, model.name);
    statement.bindStringOrNull(7 + start, model.desc);
    // displayOrder is a primitive int, so it is bound as a number with no null branch.
    statement.bindLong(8 + start, model.displayOrder);
    statement.bindLong(9 + start, model.principal ? 1L : 0L);
    statement.bindStringOrNull(10 + start, model.fieldsToString);
    statement.bindStringOrNull(11 + start, model.requiredFieldsToString);
    statement.bindStringOrNull(12 + start, model.obsAuxTypesToString);
    statement.bindStringOrNull(13 + start, model.obsAuxFieldsToString);
    statement.bindStringOrNull(14 + start, model.subAuxFieldsToString);
    statement.bindStringOrNull(15 + start, model.requiredSubAuxFieldsToString);
    // A null flag stays NULL in the column, which loadFromCursor maps back through the converter's
    // null handling.
    statement.bindNumberOrNull(16 + start, model.newSubmissionEnabled != null ? global_typeConverterBooleanConverter.getDBValue(model.newSubmissionEnabled) : null);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, Protocol model) {
    // Binding the key at 1 and then passing start 1 shifts every other column one place right, so
    // the 17 values line up with the compiled query's columns.
    statement.bindLong(1, model._ID);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Protocol model) {
    // Fills the 18 placeholders of getUpdateStatementQuery: 17 SET values in column order, then
    // the WHERE key at 18. Both key bindings take the same value, so an update rewrites the row in
    // place without changing its key.
    statement.bindLong(1, model._ID);
    statement.bindNumberOrNull(2, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(3, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindLong(4, model.archived ? 1L : 0L);
    statement.bindStringOrNull(5, model.protocolID);
    statement.bindStringOrNull(6, model.projId);
    statement.bindStringOrNull(7, model.name);
    statement.bindStringOrNull(8, model.desc);
    statement.bindLong(9, model.displayOrder);
    statement.bindLong(10, model.principal ? 1L : 0L);
    statement.bindStringOrNull(11, model.fieldsToString);
    statement.bindStringOrNull(12, model.requiredFieldsToString);
    statement.bindStringOrNull(13, model.obsAuxTypesToString);
    statement.bindStringOrNull(14, model.obsAuxFieldsToString);
    statement.bindStringOrNull(15, model.subAuxFieldsToString);
    statement.bindStringOrNull(16, model.requiredSubAuxFieldsToString);
    statement.bindNumberOrNull(17, model.newSubmissionEnabled != null ? global_typeConverterBooleanConverter.getDBValue(model.newSubmissionEnabled) : null);
    statement.bindLong(18, model._ID);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Protocol model) {
    statement.bindLong(1, model._ID);
  }

  @Override
  public final String getInsertStatementQuery() {
    // Leaves out `_ID`, so the 16 placeholders correspond to positions 1 to 16 of
    // bindToInsertStatement with start 0.
    return "INSERT OR REPLACE INTO `Protocol`(`createdAt`,`updatedAt`,`archived`,`protocolID`,`projId`,`name`,`desc`,`displayOrder`,`principal`,`fieldsToString`,`requiredFieldsToString`,`obsAuxTypesToString`,`obsAuxFieldsToString`,`subAuxFieldsToString`,`requiredSubAuxFieldsToString`,`newSubmissionEnabled`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT OR REPLACE INTO `Protocol`(`_ID`,`createdAt`,`updatedAt`,`archived`,`protocolID`,`projId`,`name`,`desc`,`displayOrder`,`principal`,`fieldsToString`,`requiredFieldsToString`,`obsAuxTypesToString`,`obsAuxFieldsToString`,`subAuxFieldsToString`,`requiredSubAuxFieldsToString`,`newSubmissionEnabled`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // OR REPLACE means a SET value that breaks a constraint replaces the row that conflicts with
    // it instead of failing the update.
    return "UPDATE OR REPLACE `Protocol` SET `_ID`=?,`createdAt`=?,`updatedAt`=?,`archived`=?,`protocolID`=?,`projId`=?,`name`=?,`desc`=?,`displayOrder`=?,`principal`=?,`fieldsToString`=?,`requiredFieldsToString`=?,`obsAuxTypesToString`=?,`obsAuxFieldsToString`=?,`subAuxFieldsToString`=?,`requiredSubAuxFieldsToString`=?,`newSubmissionEnabled`=? WHERE `_ID`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    // One placeholder, filled with the key by bindToDeleteStatement.
    return "DELETE FROM `Protocol` WHERE `_ID`=?";
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS makes this a no-op on an existing table. Dates and Booleans are stored as
    // INTEGER, and the list columns are stored as TEXT. Nothing makes protocolID unique, so
    // several rows can share one.
    return "CREATE TABLE IF NOT EXISTS `Protocol`(`_ID` INTEGER PRIMARY KEY AUTOINCREMENT, `createdAt` INTEGER, `updatedAt` INTEGER, `archived` INTEGER, `protocolID` TEXT, `projId` TEXT, `name` TEXT, `desc` TEXT, `displayOrder` INTEGER, `principal` INTEGER, `fieldsToString` TEXT, `requiredFieldsToString` TEXT, `obsAuxTypesToString` TEXT, `obsAuxFieldsToString` TEXT, `subAuxFieldsToString` TEXT, `requiredSubAuxFieldsToString` TEXT, `newSubmissionEnabled` INTEGER)";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Protocol model) {
    // The OrDefault reads fall back to the cursor's default when the column is absent from the
    // projection or NULL, rather than throwing.
    model._ID = cursor.getLongOrDefault("_ID");
    int index_createdAt = cursor.getColumnIndex("createdAt");
    // A column can be missing from a partial projection (index -1) or NULL. Both cases hand null
    // to the converter, so the model field takes whatever the converter maps null to.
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
      // Any missing or NULL value leaves the primitive field false, so a stored NULL and a stored
      // 0 load the same way.
      model.archived = cursor.getBoolean(index_archived);
    } else {
      model.archived = false;
    }
    model.protocolID = cursor.getStringOrDefault("protocolID");
    model.projId = cursor.getStringOrDefault("projId");
    model.name = cursor.getStringOrDefault("name");
    model.desc = cursor.getStringOrDefault("desc");
    // displayOrder is a primitive int, so a missing or NULL value loads as the cursor's default
    // rather than as null.
    model.displayOrder = cursor.getIntOrDefault("displayOrder");
    int index_principal = cursor.getColumnIndex("principal");
    if (index_principal != -1 && !cursor.isNull(index_principal)) {
      model.principal = cursor.getBoolean(index_principal);
    } else {
      model.principal = false;
    }
    model.fieldsToString = cursor.getStringOrDefault("fieldsToString");
    model.requiredFieldsToString = cursor.getStringOrDefault("requiredFieldsToString");
    model.obsAuxTypesToString = cursor.getStringOrDefault("obsAuxTypesToString");
    model.obsAuxFieldsToString = cursor.getStringOrDefault("obsAuxFieldsToString");
    model.subAuxFieldsToString = cursor.getStringOrDefault("subAuxFieldsToString");
    model.requiredSubAuxFieldsToString = cursor.getStringOrDefault("requiredSubAuxFieldsToString");
    int index_newSubmissionEnabled = cursor.getColumnIndex("newSubmissionEnabled");
    if (index_newSubmissionEnabled != -1 && !cursor.isNull(index_newSubmissionEnabled)) {
      // Read as an int and turned back into a Boolean. A NULL column goes through the converter's
      // null case, so the field can stay null after loading.
      model.newSubmissionEnabled = global_typeConverterBooleanConverter.getModelValue(cursor.getInt(index_newSubmissionEnabled));
    } else {
      model.newSubmissionEnabled = global_typeConverterBooleanConverter.getModelValue(null);
    }
  }

  @Override
  public final boolean exists(Protocol model, DatabaseWrapper wrapper) {
    // A key of 0 or less returns false without touching the database, since no saved row can have
    // it. Otherwise a count query on `_ID` decides, and hasData is true when a row matches.
    return model._ID > 0 && SQLite.selectCountOf()
    .from(Protocol.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Protocol model) {
    OperatorGroup clause = OperatorGroup.clause();
    // `_ID` alone identifies the row. Two rows with the same protocolID are still separate rows to
    // update, delete and exists.
    clause.and(_ID.eq(model._ID));
    return clause;
  }
}
