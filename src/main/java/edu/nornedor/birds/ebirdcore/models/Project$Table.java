/*
 * Maps Project objects to and from the `Project` SQLite table through DBFlow's ModelAdapter. The
 * static Property objects name each column for query building, and the adapter methods copy a
 * model's fields into SQL statements or ContentValues and read them back from a cursor. Date
 * fields pass through one DateConverter taken from the DatabaseHolder in the constructor, and
 * booleans are stored as INTEGER 0 or 1. Parameters are bound by position, so each bind method
 * must keep the same column order as the SQL string it pairs with.
 */
package edu.nornedor.birds.ebirdcore.models;

import android.content.ContentValues;

import com.raizlabs.android.dbflow.annotation.ConflictAction;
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

public final class Project$Table extends ModelAdapter<Project> {
  /**
   * Primary key column; the creation query declares it INTEGER PRIMARY KEY AUTOINCREMENT, so
   * SQLite assigns its value on insert.
   */
  public static final Property<Long> _ID = new Property<Long>(Project.class, "_ID");

  /**
   * The converter is looked up when the property needs it rather than stored here, because this
   * static field exists before any adapter instance has its DateConverter.
   */
  public static final TypeConvertedProperty<Long, Date> createdAt = new TypeConvertedProperty<Long, Date>(Project.class, "createdAt", true,
      new TypeConvertedProperty.TypeConverterGetter() {
        @Override
        public TypeConverter getTypeConverter(Class<?> table) {
          // Fetches the adapter registered for the table and casts it to Project$Table to reach
          // its instance converter; the cast assumes the registered adapter for Project is this
          // class.
          return ((Project$Table)FlowManager.getInstanceAdapter(table)).global_typeConverterDateConverter;
        }
      });

  public static final TypeConvertedProperty<Long, Date> updatedAt = new TypeConvertedProperty<Long, Date>(Project.class, "updatedAt", true,
      new TypeConvertedProperty.TypeConverterGetter() {
        @Override
        public TypeConverter getTypeConverter(Class<?> table) {
          return ((Project$Table)FlowManager.getInstanceAdapter(table)).global_typeConverterDateConverter;
        }
      });

  /**
   * Boolean columns are stored as INTEGER 0 or 1 by the bind methods and read back with false as
   * the fallback.
   */
  public static final Property<Boolean> archived = new Property<Boolean>(Project.class, "archived");

  public static final Property<Long> userId = new Property<Long>(Project.class, "userId");

  /**
   * Held as an int on the model but bound with bindLong, which widens it without loss.
   */
  public static final Property<Integer> projId = new Property<Integer>(Project.class, "projId");

  public static final Property<String> name = new Property<String>(Project.class, "name");

  public static final Property<String> status = new Property<String>(Project.class, "status");

  public static final Property<String> privacy = new Property<String>(Project.class, "privacy");

  public static final Property<String> accessType = new Property<String>(Project.class, "accessType");

  public static final Property<Boolean> placeRestricted = new Property<Boolean>(Project.class, "placeRestricted");

  public static final Property<String> projectImage = new Property<String>(Project.class, "projectImage");

  /**
   * The Project list fields have no columns of their own; this column and the other three ToString
   * columns hold their comma-joined text forms.
   */
  public static final Property<String> protocolsToString = new Property<String>(Project.class, "protocolsToString");

  public static final Property<String> subAuxFieldsToString = new Property<String>(Project.class, "subAuxFieldsToString");

  public static final Property<String> requiredSubAuxFieldsToString = new Property<String>(Project.class, "requiredSubAuxFieldsToString");

  public static final Property<String> projectTypesToString = new Property<String>(Project.class, "projectTypesToString");

  public static final Property<Boolean> userHasJoinedProject = new Property<Boolean>(Project.class, "userHasJoinedProject");

  public static final Property<Boolean> personalLocationCreationAllowed = new Property<Boolean>(Project.class, "personalLocationCreationAllowed");

  public static final Property<String> gridType = new Property<String>(Project.class, "gridType");

  /**
   * Shared by the createdAt and updatedAt columns in every bind and load method. It is also
   * reached by the static property getters through FlowManager.
   */
  private final DateConverter global_typeConverterDateConverter;

  @Override
  public final Class<Project> getModelClass() {
    return Project.class;
  }

  @Override
  public final String getTableName() {
    return "`Project`";
  }

  public Project$Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    // Casts whatever converter the holder registered for Date; a converter of another class would
    // throw ClassCastException when the adapter is built.
    global_typeConverterDateConverter = (DateConverter)holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Project newInstance() {
    return new Project();
  }

  @Override
  public final ConflictAction getUpdateOnConflictAction() {
    // REPLACE makes a conflicting update overwrite the existing row instead of failing, matching
    // the UPDATE OR REPLACE text below.
    return ConflictAction.REPLACE;
  }

  @Override
  public final ConflictAction getInsertOnConflictAction() {
    // Matches the INSERT OR REPLACE statements, so inserting a row whose `_ID` already exists
    // replaces that row.
    return ConflictAction.REPLACE;
  }

  @Override
  public final Property getProperty(String name) {
    // Wraps the name in backticks unless it is already quoted, so both "projId" and "`projId`"
    // reach the same case. The switch is case-sensitive, so "ProjID" falls to the default.
    final String nameRemoved = QueryBuilder.quoteIfNeeded(name);
    switch (nameRemoved) {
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
      case "`userId`": {
        return userId;
      }
      case "`projId`": {
        return projId;
      }
      case "`name`": {
        // Qualified with the class name because the method parameter `name` hides the static
        // field.
        return Project$Table.name;
      }
      case "`status`": {
        return status;
      }
      case "`privacy`": {
        return privacy;
      }
      case "`accessType`": {
        return accessType;
      }
      case "`placeRestricted`": {
        return placeRestricted;
      }
      case "`projectImage`": {
        return projectImage;
      }
      case "`protocolsToString`": {
        return protocolsToString;
      }
      case "`subAuxFieldsToString`": {
        return subAuxFieldsToString;
      }
      case "`requiredSubAuxFieldsToString`": {
        return requiredSubAuxFieldsToString;
      }
      case "`projectTypesToString`": {
        return projectTypesToString;
      }
      case "`userHasJoinedProject`": {
        return userHasJoinedProject;
      }
      case "`personalLocationCreationAllowed`": {
        return personalLocationCreationAllowed;
      }
      case "`gridType`": {
        return gridType;
      }
      default: {
        // Reached for any column not in this table, so callers cannot get a property of another
        // model's table by mistake.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  @Override
  public final void updateAutoIncrement(Project model, Number id) {
    // Called after an insert with the key SQLite assigned; longValue narrows any Number type to
    // the model's long field.
    model._ID = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(Project model) {
    return model._ID;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "_ID";
  }

  @Override
  @SuppressWarnings("unchecked")
  public final ModelSaver<Project> createSingleModelSaver() {
    // AutoIncrementModelSaver leaves `_ID` out of inserts and writes the new key back into the
    // model through updateAutoIncrement.
    return new AutoIncrementModelSaver();
  }

  /**
   * Same order as the columns in the creation query, with `_ID` first.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{_ID,createdAt,updatedAt,archived,userId,projId,name,status,privacy,accessType,placeRestricted,projectImage,protocolsToString,subAuxFieldsToString,requiredSubAuxFieldsToString,projectTypesToString,userHasJoinedProject,personalLocationCreationAllowed,gridType};

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, Project model) {
    // A null date is stored as SQL NULL instead of being passed to the converter; otherwise
    // getDBValue turns the Date into a Long.
    values.put("`createdAt`", model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    values.put("`updatedAt`", model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    // Booleans become 1 for true and 0 for false.
    values.put("`archived`", model.archived ? 1 : 0);
    // userId and projId are primitives on the model, so they always bind a number and never NULL.
    values.put("`userId`", model.userId);
    values.put("`projId`", model.projId);
    values.put("`name`", model.name);
    values.put("`status`", model.status);
    values.put("`privacy`", model.privacy);
    values.put("`accessType`", model.accessType);
    values.put("`placeRestricted`", model.placeRestricted ? 1 : 0);
    values.put("`projectImage`", model.projectImage);
    values.put("`protocolsToString`", model.protocolsToString);
    values.put("`subAuxFieldsToString`", model.subAuxFieldsToString);
    values.put("`requiredSubAuxFieldsToString`", model.requiredSubAuxFieldsToString);
    values.put("`projectTypesToString`", model.projectTypesToString);
    values.put("`userHasJoinedProject`", model.userHasJoinedProject ? 1 : 0);
    values.put("`personalLocationCreationAllowed`", model.personalLocationCreationAllowed ? 1 : 0);
    values.put("`gridType`", model.gridType);
  }

  @Override
  public final void bindToContentValues(ContentValues values, Project model) {
    // Puts `_ID` first, then adds the other 18 columns through bindToInsertValues, so both paths
    // share one list of fields.
    values.put("`_ID`", model._ID);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Project model,
      int start) {
    // Positions are offset by start. With start 1, as bindToStatement passes, createdAt lands at 2
    // after `_ID` at 1 and gridType at 19, which matches the 19 placeholders of
    // getCompiledStatementQuery. With start 0 the 18 positions match getInsertStatementQuery.
    statement.bindNumberOrNull(1 + start, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(2 + start, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindLong(3 + start, model.archived ? 1L : 0L);
    statement.bindLong(4 + start, model.userId);
    // The int projId is widened to long for binding.
    statement.bindLong(5 + start, model.projId);
    statement.bindStringOrNull(6 + start, model.name);
    statement.bindStringOrNull(7 + start, model.status);
    statement.bindStringOrNull(8 + start, model.privacy);
    statement.bindStringOrNull(9 + start, model.accessType);
    statement.bindLong(10 + start, model.placeRestricted ? 1L : 0L);
    statement.bindStringOrNull(11 + start, model.projectImage);
    statement.bindStringOrNull(12 + start, model.protocolsToString);
    statement.bindStringOrNull(13 + start, model.subAuxFieldsToString);
    statement.bindStringOrNull(14 + start, model.requiredSubAuxFieldsToString);
    statement.bindStringOrNull(15 + start, model.projectTypesToString);
    statement.bindLong(16 + start, model.userHasJoinedProject ? 1L : 0L);
    statement.bindLong(17 + start, model.personalLocationCreationAllowed ? 1L : 0L);
    statement.bindStringOrNull(18 + start, model.gridType);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, Project model) {
    // Fills position 1 with `_ID` before the shared insert binding shifts everything else up by
    // one.
    statement.bindLong(1, model._ID);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Project model) {
    // Positions 1 to 19 fill the SET list in the order of getUpdateStatementQuery. Position 20 is
    // the WHERE key, so `_ID` is bound twice and the row keeps its own key.
    statement.bindLong(1, model._ID);
    statement.bindNumberOrNull(2, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(3, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindLong(4, model.archived ? 1L : 0L);
    statement.bindLong(5, model.userId);
    statement.bindLong(6, model.projId);
    statement.bindStringOrNull(7, model.name);
    statement.bindStringOrNull(8, model.status);
    statement.bindStringOrNull(9, model.privacy);
    statement.bindStringOrNull(10, model.accessType);
    statement.bindLong(11, model.placeRestricted ? 1L : 0L);
    statement.bindStringOrNull(12, model.projectImage);
    statement.bindStringOrNull(13, model.protocolsToString);
    statement.bindStringOrNull(14, model.subAuxFieldsToString);
    statement.bindStringOrNull(15, model.requiredSubAuxFieldsToString);
    statement.bindStringOrNull(16, model.projectTypesToString);
    statement.bindLong(17, model.userHasJoinedProject ? 1L : 0L);
    statement.bindLong(18, model.personalLocationCreationAllowed ? 1L : 0L);
    statement.bindStringOrNull(19, model.gridType);
    // The WHERE `_ID`=? parameter; it selects the row to update.
    statement.bindLong(20, model._ID);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Project model) {
    // The only parameter of getDeleteStatementQuery is the primary key.
    statement.bindLong(1, model._ID);
  }

  @Override
  public final String getInsertStatementQuery() {
    // Leaves out `_ID`, giving 18 columns and 18 placeholders, so SQLite picks the next key.
    return "INSERT OR REPLACE INTO `Project`(`createdAt`,`updatedAt`,`archived`,`userId`,`projId`,`name`,`status`,`privacy`,`accessType`,`placeRestricted`,`projectImage`,`protocolsToString`,`subAuxFieldsToString`,`requiredSubAuxFieldsToString`,`projectTypesToString`,`userHasJoinedProject`,`personalLocationCreationAllowed`,`gridType`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Includes `_ID` explicitly, giving 19 columns and 19 placeholders; a row with that key is
    // replaced instead of rejected.
    return "INSERT OR REPLACE INTO `Project`(`_ID`,`createdAt`,`updatedAt`,`archived`,`userId`,`projId`,`name`,`status`,`privacy`,`accessType`,`placeRestricted`,`projectImage`,`protocolsToString`,`subAuxFieldsToString`,`requiredSubAuxFieldsToString`,`projectTypesToString`,`userHasJoinedProject`,`personalLocationCreationAllowed`,`gridType`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    // Twenty placeholders in total: nineteen for SET and one for the WHERE key.
    return "UPDATE OR REPLACE `Project` SET `_ID`=?,`createdAt`=?,`updatedAt`=?,`archived`=?,`userId`=?,`projId`=?,`name`=?,`status`=?,`privacy`=?,`accessType`=?,`placeRestricted`=?,`projectImage`=?,`protocolsToString`=?,`subAuxFieldsToString`=?,`requiredSubAuxFieldsToString`=?,`projectTypesToString`=?,`userHasJoinedProject`=?,`personalLocationCreationAllowed`=?,`gridType`=? WHERE `_ID`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Project` WHERE `_ID`=?";
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS lets this run against a database that already has the table. AUTOINCREMENT
    // stops SQLite from reusing keys of deleted rows. No column besides `_ID` is declared NOT NULL
    // or UNIQUE.
    return "CREATE TABLE IF NOT EXISTS `Project`(`_ID` INTEGER PRIMARY KEY AUTOINCREMENT, `createdAt` INTEGER, `updatedAt` INTEGER, `archived` INTEGER, `userId` INTEGER, `projId` INTEGER, `name` TEXT, `status` TEXT, `privacy` TEXT, `accessType` TEXT, `placeRestricted` INTEGER, `projectImage` TEXT, `protocolsToString` TEXT, `subAuxFieldsToString` TEXT, `requiredSubAuxFieldsToString` TEXT, `projectTypesToString` TEXT, `userHasJoinedProject` INTEGER, `personalLocationCreationAllowed` INTEGER, `gridType` TEXT)";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Project model) {
    // The OrDefault getters return a default value when the column is missing from the result or
    // is NULL, so a partial projection still loads.
    model._ID = cursor.getLongOrDefault("_ID");
    int index_createdAt = cursor.getColumnIndex("createdAt");
    // An index of -1 means the query did not select this column. Both that case and a stored NULL
    // go through getModelValue(null), which leaves the date null.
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
    int index_archived = cursor.getColumnIndex("archived");
    if(index_archived != -1 && !cursor.isNull(index_archived)) {
      model.archived = cursor.getBoolean(index_archived);
    } else {
      // A missing or NULL flag reads as false, the same as a stored 0.
      model.archived = false;
    }
    model.userId = cursor.getLongOrDefault("userId");
    // projId uses the int getter, matching the model's int field even though the column is bound
    // as a long.
    model.projId = cursor.getIntOrDefault("projId");
    model.name = cursor.getStringOrDefault("name");
    model.status = cursor.getStringOrDefault("status");
    model.privacy = cursor.getStringOrDefault("privacy");
    model.accessType = cursor.getStringOrDefault("accessType");
    int index_placeRestricted = cursor.getColumnIndex("placeRestricted");
    if(index_placeRestricted != -1 && !cursor.isNull(index_placeRestricted)) {
      model.placeRestricted = cursor.getBoolean(index_placeRestricted);
    } else {
      model.placeRestricted = false;
    }
    // The ToString columns are copied into the string fields only; the model's list fields are not
    // filled from them here.
    model.projectImage = cursor.getStringOrDefault("projectImage");
    model.protocolsToString = cursor.getStringOrDefault("protocolsToString");
    model.subAuxFieldsToString = cursor.getStringOrDefault("subAuxFieldsToString");
    model.requiredSubAuxFieldsToString = cursor.getStringOrDefault("requiredSubAuxFieldsToString");
    model.projectTypesToString = cursor.getStringOrDefault("projectTypesToString");
    int index_userHasJoinedProject = cursor.getColumnIndex("userHasJoinedProject");
    if(index_userHasJoinedProject != -1 && !cursor.isNull(index_userHasJoinedProject)) {
      model.userHasJoinedProject = cursor.getBoolean(index_userHasJoinedProject);
    } else {
      model.userHasJoinedProject = false;
    }
    int index_personalLocationCreationAllowed = cursor.getColumnIndex("personalLocationCreationAllowed");
    if(index_personalLocationCreationAllowed != -1 && !cursor.isNull(index_personalLocationCreationAllowed)) {
      model.personalLocationCreationAllowed = cursor.getBoolean(index_personalLocationCreationAllowed);
    } else {
      model.personalLocationCreationAllowed = false;
    }
    model.gridType = cursor.getStringOrDefault("gridType");
  }

  @Override
  public final boolean exists(Project model, DatabaseWrapper wrapper) {
    // A key of 0 or less cannot be a stored row, since SQLite autoincrement keys start at 1, so
    // the count query is skipped. A freshly constructed Project is therefore treated as new.
    return model._ID > 0 && SQLite.selectCountOf()
    .from(Project.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Project model) {
    OperatorGroup clause = OperatorGroup.clause();
    // Identity rests on `_ID` alone, so several rows may share the same projId, and nothing in
    // this table prevents that.
    clause.and(_ID.eq(model._ID));
    return clause;
  }
}
