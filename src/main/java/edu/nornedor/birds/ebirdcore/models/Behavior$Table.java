/*
 * DBFlow adapter, in the generated 4.x shape, for the Behavior table.
 * One row is the behaviour counts of one observation, keyed by obsId.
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
 * {@link com.raizlabs.android.dbflow.structure.ModelAdapter} for the {@link Behavior} table.
 */
public final class Behavior$Table extends ModelAdapter<Behavior> {
  /**
   * Holds reusable {@link com.raizlabs.android.dbflow.converter.TypeConverter}
   */
  private final DateConverter global_typeConverterDateConverter;

  /**
   * Primary Key
   */
  public static final Property<Long> _ID = new Property<Long>(Behavior.class, "_ID");

  /**
   * The converter is looked up through the registered adapter at use time, because this static
   * field exists before any adapter instance holds the converter.
   */
  public static final TypeConvertedProperty<Long, Date> createdAt = new TypeConvertedProperty<Long, Date>(Behavior.class, "createdAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((Behavior$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  public static final TypeConvertedProperty<Long, Date> updatedAt = new TypeConvertedProperty<Long, Date>(Behavior.class, "updatedAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((Behavior$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  public static final Property<Long> obsId = new Property<Long>(Behavior.class, "obsId");

  public static final Property<Integer> searching = new Property<Integer>(Behavior.class, "searching");

  public static final Property<Integer> feeding = new Property<Integer>(Behavior.class, "feeding");

  public static final Property<Integer> resting = new Property<Integer>(Behavior.class, "resting");

  public static final Property<Integer> kleptoparasitism = new Property<Integer>(Behavior.class, "kleptoparasitism");

  public static final Property<Integer> associatedVessel = new Property<Integer>(Behavior.class, "associatedVessel");

  public static final Property<Integer> associatedCetaceans = new Property<Integer>(Behavior.class, "associatedCetaceans");

  /**
   * The order here matches the column order of the compiled insert and the update queries.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = {_ID,createdAt,updatedAt,obsId,searching,feeding,resting,kleptoparasitism,associatedVessel,associatedCetaceans};

  @Override
  public final Class<Behavior> getModelClass() {
    return Behavior.class;
  }

  @Override
  public final String getTableName() {
    return "`Behavior`";
  }

  @Override
  public final Behavior newInstance() {
    return new Behavior();
  }

  public Behavior$Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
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
      case "`obsId`": {
        return obsId;
      }
      case "`searching`": {
        return searching;
      }
      case "`feeding`": {
        return feeding;
      }
      case "`resting`": {
        return resting;
      }
      case "`kleptoparasitism`": {
        return kleptoparasitism;
      }
      case "`associatedVessel`": {
        return associatedVessel;
      }
      case "`associatedCetaceans`": {
        return associatedCetaceans;
      }
      default:
        // Thrown for any name that is not a column of this table.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final void updateAutoIncrement(Behavior model, Number id) {
    // Called after an insert to copy the generated row id back into the model.
    model._ID = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(Behavior model) {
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
  public final ModelSaver<Behavior> createSingleModelSaver() {
    return new AutoIncrementModelSaver<Behavior>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, Behavior model) {
    // Dates are stored as the converter's INTEGER value, and a null date stays NULL.
    values.put("`createdAt`", model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    values.put("`updatedAt`", model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    values.put("`obsId`", model.obsId);
    values.put("`searching`", model.searching);
    values.put("`feeding`", model.feeding);
    values.put("`resting`", model.resting);
    values.put("`kleptoparasitism`", model.kleptoparasitism);
    values.put("`associatedVessel`", model.associatedVessel);
    values.put("`associatedCetaceans`", model.associatedCetaceans);
  }

  /**
   * Same as the insert values plus _ID, for writes that must keep an existing id.
   */
  @Override
  public final void bindToContentValues(ContentValues values, Behavior model) {
    values.put("`_ID`", model._ID);
    bindToInsertValues(values, model);
  }

  /**
   * start shifts every index, so with start 1 createdAt binds at 2 and the last column at 10.
   * The order must match getInsertStatementQuery.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Behavior model,
      int start) {
    statement.bindNumberOrNull(1 + start, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(2 + start, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindLong(3 + start, model.obsId);
    statement.bindLong(4 + start, model.searching);
    statement.bindLong(5 + start, model.feeding);
    statement.bindLong(6 + start, model.resting);
    statement.bindLong(7 + start, model.kleptoparasitism);
    statement.bindLong(8 + start, model.associatedVessel);
    statement.bindLong(9 + start, model.associatedCetaceans);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, Behavior model) {
    // _ID takes slot 1, which is why the rest are shifted by one to fit getCompiledStatementQuery.
    statement.bindLong(1, model._ID);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Behavior model) {
    // Slots 1 to 10 fill the SET list and slot 11 fills the WHERE clause; both hold the same _ID.
    statement.bindLong(1, model._ID);
    statement.bindNumberOrNull(2, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(3, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindLong(4, model.obsId);
    statement.bindLong(5, model.searching);
    statement.bindLong(6, model.feeding);
    statement.bindLong(7, model.resting);
    statement.bindLong(8, model.kleptoparasitism);
    statement.bindLong(9, model.associatedVessel);
    statement.bindLong(10, model.associatedCetaceans);
    // The WHERE clause matches the row by its current _ID.
    statement.bindLong(11, model._ID);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Behavior model) {
    statement.bindLong(1, model._ID);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `Behavior`(`createdAt`,`updatedAt`,`obsId`,`searching`,`feeding`,`resting`,`kleptoparasitism`,`associatedVessel`,`associatedCetaceans`) VALUES (?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `Behavior`(`_ID`,`createdAt`,`updatedAt`,`obsId`,`searching`,`feeding`,`resting`,`kleptoparasitism`,`associatedVessel`,`associatedCetaceans`) VALUES (?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `Behavior` SET `_ID`=?,`createdAt`=?,`updatedAt`=?,`obsId`=?,`searching`=?,`feeding`=?,`resting`=?,`kleptoparasitism`=?,`associatedVessel`=?,`associatedCetaceans`=? WHERE `_ID`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Behavior` WHERE `_ID`=?";
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS leaves an existing table unchanged, so new columns need a migration.
    return "CREATE TABLE IF NOT EXISTS `Behavior`(`_ID` INTEGER PRIMARY KEY AUTOINCREMENT, `createdAt` INTEGER, `updatedAt` INTEGER, `obsId` INTEGER, `searching` INTEGER, `feeding` INTEGER, `resting` INTEGER, `kleptoparasitism` INTEGER, `associatedVessel` INTEGER, `associatedCetaceans` INTEGER)";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Behavior model) {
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
    model.obsId = cursor.getLongOrDefault("obsId");
    model.searching = cursor.getIntOrDefault("searching");
    model.feeding = cursor.getIntOrDefault("feeding");
    model.resting = cursor.getIntOrDefault("resting");
    model.kleptoparasitism = cursor.getIntOrDefault("kleptoparasitism");
    model.associatedVessel = cursor.getIntOrDefault("associatedVessel");
    model.associatedCetaceans = cursor.getIntOrDefault("associatedCetaceans");
  }

  @Override
  public final boolean exists(Behavior model, DatabaseWrapper databaseWrapper) {
    // Ids of 0 or below count as unsaved and skip the query.
    return model._ID > 0 && SQLite.selectCountOf()
    .from(Behavior.class).where(getPrimaryConditionClause(model)).hasData(databaseWrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Behavior model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(_ID.eq(model._ID));
    return clause;
  }
}
