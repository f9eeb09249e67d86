/*
 * Maps ChecklistTaxonLimit objects to the `ChecklistTaxonLimit` SQLite table through DBFlow's
 * ModelAdapter. The static properties name each column for building typed queries. The instance
 * methods bind a model's fields to insert, update and delete statements and read them back from a
 * cursor. Dates go through the DateConverter that the database holder supplies at construction, so
 * createdAt and updatedAt are stored as INTEGER columns. The `_ID` column autoincrements: the
 * plain insert query leaves it out, and the new row id is written back into the model afterwards.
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
 * {@link com.raizlabs.android.dbflow.structure.ModelAdapter} for the {@link ChecklistTaxonLimit} table.
 */
public final class ChecklistTaxonLimit$Table extends ModelAdapter<ChecklistTaxonLimit> {
  /**
   * Holds reusable {@link com.raizlabs.android.dbflow.converter.TypeConverter}
   */
  private final DateConverter global_typeConverterDateConverter;

  /**
   * Primary Key
   */
  public static final Property<Long> _ID = new Property<Long>(ChecklistTaxonLimit.class, "_ID");

  /**
   * The getter finds the registered adapter instance at call time, because this static field
   * exists before any adapter instance or converter does; the cast holds only when modelClass is
   * ChecklistTaxonLimit.
   */
  public static final TypeConvertedProperty<Long, Date> createdAt = new TypeConvertedProperty<Long, Date>(ChecklistTaxonLimit.class, "createdAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((ChecklistTaxonLimit$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  /**
   * Resolves its converter the same way as createdAt, so both date columns share the single
   * DateConverter instance.
   */
  public static final TypeConvertedProperty<Long, Date> updatedAt = new TypeConvertedProperty<Long, Date>(ChecklistTaxonLimit.class, "updatedAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((ChecklistTaxonLimit$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  /**
   * A boxed Long, so the column may hold NULL; ChecklistTaxon.save fills it with the owning
   * taxon's `_ID`, and ChecklistTaxon.delete removes rows by it.
   */
  public static final Property<Long> _checklistTaxonID = new Property<Long>(ChecklistTaxonLimit.class, "_checklistTaxonID");

  public static final Property<Integer> month = new Property<Integer>(ChecklistTaxonLimit.class, "month");

  public static final Property<Integer> day = new Property<Integer>(ChecklistTaxonLimit.class, "day");

  public static final Property<Integer> number = new Property<Integer>(ChecklistTaxonLimit.class, "number");

  /**
   * The order matches the column order of the creation query and the compiled insert query.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = {_ID,createdAt,updatedAt,_checklistTaxonID,month,day,number};

  @Override
  public final Class<ChecklistTaxonLimit> getModelClass() {
    return ChecklistTaxonLimit.class;
  }

  @Override
  public final String getTableName() {
    return "`ChecklistTaxonLimit`";
  }

  @Override
  public final ChecklistTaxonLimit newInstance() {
    return new ChecklistTaxonLimit();
  }

  public ChecklistTaxonLimit$Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    // Throws ClassCastException at construction if the holder's converter for Date is of another
    // type.
    global_typeConverterDateConverter = (DateConverter) holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Property getProperty(String columnName) {
    final String quoted = QueryBuilder.quoteIfNeeded(columnName);
    // Names are quoted first so callers may pass either the bare or the quoted column name.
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
      case "`_checklistTaxonID`": {
        return _checklistTaxonID;
      }
      case "`month`": {
        return month;
      }
      case "`day`": {
        return day;
      }
      case "`number`": {
        return number;
      }
      default:
        // Any unknown name, including a column of another table, throws here instead of yielding
        // null; for example, both "month" and "`month`" return the month property.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final void updateAutoIncrement(ChecklistTaxonLimit model, Number id) {
    // Called once an insert has produced a row id, so the in-memory model learns its primary key.
    model._ID = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(ChecklistTaxonLimit model) {
    return model._ID;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "_ID";
  }

  @Override
  public final ModelSaver<ChecklistTaxonLimit> createSingleModelSaver() {
    // This saver runs the insert query without `_ID` and then calls updateAutoIncrement with the
    // id SQLite assigned.
    return new AutoIncrementModelSaver<ChecklistTaxonLimit>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, ChecklistTaxonLimit model) {
    // A null date is bound as SQL NULL and is not passed to the converter.
    values.put("`createdAt`", model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    values.put("`updatedAt`", model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    values.put("`_checklistTaxonID`", model._checklistTaxonID);
    // month, day and number are primitive ints, so they are always written as numbers, never as
    // NULL.
    values.put("`month`", model.month);
    values.put("`day`", model.day);
    values.put("`number`", model.number);
  }

  @Override
  public final void bindToContentValues(ContentValues values, ChecklistTaxonLimit model) {
    // Puts `_ID` on top of the insert values, for writes that must carry an existing key.
    values.put("`_ID`", model._ID);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, ChecklistTaxonLimit model,
      int start) {
    // With start 0 these are positions 1 to 6, the six placeholders of the insert query; with
    // start 1 they are positions 2 to 7 of the compiled query.
    statement.bindNumberOrNull(1 + start, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(2 + start, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindNumberOrNull(3 + start, model._checklistTaxonID);
    statement.bindLong(4 + start, model.month);
    statement.bindLong(5 + start, model.day);
    statement.bindLong(6 + start, model.number);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, ChecklistTaxonLimit model) {
    // Position 1 takes `_ID`, then the other six columns follow at offset 1, matching the seven
    // columns of getCompiledStatementQuery.
    statement.bindLong(1, model._ID);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, ChecklistTaxonLimit model) {
    // `_ID` is bound twice: at position 1 for SET `_ID`=? and at position 8 for WHERE `_ID`=?. A
    // model with `_ID` 5 therefore rewrites row 5 and keeps its id.
    statement.bindLong(1, model._ID);
    statement.bindNumberOrNull(2, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(3, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindNumberOrNull(4, model._checklistTaxonID);
    statement.bindLong(5, model.month);
    statement.bindLong(6, model.day);
    statement.bindLong(7, model.number);
    statement.bindLong(8, model._ID);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, ChecklistTaxonLimit model) {
    // Deletion is keyed by the primary key alone, so the other fields of the model have no effect.
    statement.bindLong(1, model._ID);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `ChecklistTaxonLimit`(`createdAt`,`updatedAt`,`_checklistTaxonID`,`month`,`day`,`number`) VALUES (?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `ChecklistTaxonLimit`(`_ID`,`createdAt`,`updatedAt`,`_checklistTaxonID`,`month`,`day`,`number`) VALUES (?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `ChecklistTaxonLimit` SET `_ID`=?,`createdAt`=?,`updatedAt`=?,`_checklistTaxonID`=?,`month`=?,`day`=?,`number`=? WHERE `_ID`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `ChecklistTaxonLimit` WHERE `_ID`=?";
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS makes repeated calls harmless. `_checklistTaxonID` has no SQL constraint, so
    // the rows stay linked to their taxon only by value.
    return "CREATE TABLE IF NOT EXISTS `ChecklistTaxonLimit`(`_ID` INTEGER PRIMARY KEY AUTOINCREMENT, `createdAt` INTEGER, `updatedAt` INTEGER, `_checklistTaxonID` INTEGER, `month` INTEGER, `day` INTEGER, `number` INTEGER)";
  }

  /**
   * Runs for each row of a query result and overwrites every field of the given model.
   */
  @Override
  public final void loadFromCursor(FlowCursor cursor, ChecklistTaxonLimit model) {
    // Each column is looked up by name, so a column missing from a projection falls back to a
    // default instead of failing.
    model._ID = cursor.getLongOrDefault("_ID");
    // getColumnIndex gives -1 when the projection lacks the column. A missing column and a NULL
    // value both reach getModelValue(null), which DBFlow's DateConverter turns into a null Date.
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
    // The explicit null default leaves a missing or NULL link as null instead of 0.
    model._checklistTaxonID = cursor.getLongOrDefault("_checklistTaxonID", (Long) null);
    // A missing month, day or number column reads as 0.
    model.month = cursor.getIntOrDefault("month");
    model.day = cursor.getIntOrDefault("day");
    model.number = cursor.getIntOrDefault("number");
  }

  @Override
  public final boolean exists(ChecklistTaxonLimit model, DatabaseWrapper databaseWrapper) {
    // The `_ID > 0` test runs first. An unsaved model whose `_ID` is 0 therefore counts as absent
    // without any query being run; otherwise a count query on its key decides.
    return model._ID > 0 && SQLite.selectCountOf()
    .from(ChecklistTaxonLimit.class).where(getPrimaryConditionClause(model)).hasData(databaseWrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(ChecklistTaxonLimit model) {
    OperatorGroup clause = OperatorGroup.clause();
    // The clause is only `_ID` = model._ID, the same key used by update and delete.
    clause.and(_ID.eq(model._ID));
    return clause;
  }
}
