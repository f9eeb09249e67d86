/*
 * Maps TaxonFamilies objects to rows of the SQLite table `TaxonFamilies`: `_ID`, two dates, an
 * archived flag, groupName, groupOrder and the REAL columns lowerLimit and upperLimit. The SQL
 * getters and bind methods share one column order, so any column change must reach both and
 * ALL_COLUMN_PROPERTIES. archived is stored as the integer 1 or 0 and read back with getBoolean,
 * while the two limits are nullable and keep NULL through save and load. Dates use the
 * DateConverter taken from the database holder at construction, and rows are identified only by
 * the auto-incremented `_ID`.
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
 * {@link com.raizlabs.android.dbflow.structure.ModelAdapter} for the {@link TaxonFamilies} table.
 */
public final class TaxonFamilies$Table extends ModelAdapter<TaxonFamilies> {
  /**
   * Holds reusable {@link com.raizlabs.android.dbflow.converter.TypeConverter}
   */
  private final DateConverter global_typeConverterDateConverter;

  /**
   * Primary Key
   */
  public static final Property<Long> _ID = new Property<Long>(TaxonFamilies.class, "_ID");

  /**
   * Looks the converter up on the TaxonFamilies$Table instance FlowManager has registered, so it
   * needs that adapter to exist first.
   */
  public static final TypeConvertedProperty<Long, Date> createdAt = new TypeConvertedProperty<Long, Date>(TaxonFamilies.class, "createdAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((TaxonFamilies$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  public static final TypeConvertedProperty<Long, Date> updatedAt = new TypeConvertedProperty<Long, Date>(TaxonFamilies.class, "updatedAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        // Hands back the same converter as createdAt.
        return ((TaxonFamilies$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  public static final Property<Boolean> archived = new Property<Boolean>(TaxonFamilies.class, "archived");

  public static final Property<String> groupName = new Property<String>(TaxonFamilies.class, "groupName");

  public static final Property<Integer> groupOrder = new Property<Integer>(TaxonFamilies.class, "groupOrder");

  public static final Property<Double> lowerLimit = new Property<Double>(TaxonFamilies.class, "lowerLimit");

  public static final Property<Double> upperLimit = new Property<Double>(TaxonFamilies.class, "upperLimit");

  /**
   * Same order as the columns of getCreationQuery and getCompiledStatementQuery.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = {_ID,createdAt,updatedAt,archived,groupName,groupOrder,lowerLimit,upperLimit};

  @Override
  public final Class<TaxonFamilies> getModelClass() {
    return TaxonFamilies.class;
  }

  @Override
  public final String getTableName() {
    return "`TaxonFamilies`";
  }

  @Override
  public final TaxonFamilies newInstance() {
    return new TaxonFamilies();
  }

  public TaxonFamilies$Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    // The converter registered for Date.class; the cast assumes it is a DateConverter, and all
    // date reads and writes below use it.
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
      case "`archived`": {
        return archived;
      }
      case "`groupName`": {
        return groupName;
      }
      case "`groupOrder`": {
        return groupOrder;
      }
      case "`lowerLimit`": {
        return lowerLimit;
      }
      case "`upperLimit`": {
        return upperLimit;
      }
      default:
        // An unknown name, for example "familyName", throws here rather than returning null.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final void updateAutoIncrement(TaxonFamilies model, Number id) {
    // Receives the id SQLite generated, so the model afterwards knows its row.
    model._ID = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(TaxonFamilies model) {
    return model._ID;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "_ID";
  }

  @Override
  public final ModelSaver<TaxonFamilies> createSingleModelSaver() {
    // The saver uses getAutoIncrementingId and updateAutoIncrement to give a saved TaxonFamilies
    // its generated `_ID`.
    return new AutoIncrementModelSaver<TaxonFamilies>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, TaxonFamilies model) {
    // Null dates go in as SQL NULL without reaching the converter; `_ID` is left out so SQLite
    // assigns it.
    values.put("`createdAt`", model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    values.put("`updatedAt`", model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    // The column is INTEGER, so true is written as 1 and false as 0; loadFromCursor turns these
    // back into a boolean.
    values.put("`archived`", model.archived ? 1 : 0);
    values.put("`groupName`", model.groupName);
    values.put("`groupOrder`", model.groupOrder);
    // lowerLimit and upperLimit are Double objects, so an unset limit is stored as NULL rather
    // than 0.0.
    values.put("`lowerLimit`", model.lowerLimit);
    values.put("`upperLimit`", model.upperLimit);
  }

  @Override
  public final void bindToContentValues(ContentValues values, TaxonFamilies model) {
    // Adds `_ID` first and reuses the insert columns for the rest.
    values.put("`_ID`", model._ID);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, TaxonFamilies model,
      int start) {
    // With start 0 the slots run 1 to 7 for getInsertStatementQuery; bindToStatement passes 1 so
    // `_ID` fills slot 1 of getCompiledStatementQuery.
    statement.bindNumberOrNull(1 + start, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(2 + start, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    // Same 1 or 0 encoding as bindToInsertValues, so both insert paths store archived alike.
    statement.bindLong(3 + start, model.archived ? 1L : 0L);
    statement.bindStringOrNull(4 + start, model.groupName);
    // groupOrder is a primitive int, so it is never bound as NULL.
    statement.bindLong(5 + start, model.groupOrder);
    // bindDoubleOrNull keeps an unset limit as NULL in the row.
    statement.bindDoubleOrNull(6 + start, model.lowerLimit);
    statement.bindDoubleOrNull(7 + start, model.upperLimit);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, TaxonFamilies model) {
    // `_ID` in slot 1, the other seven columns in slots 2 to 8.
    statement.bindLong(1, model._ID);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, TaxonFamilies model) {
    // Slots 1 to 8 follow the SET list, which also rewrites `_ID` with its own value.
    statement.bindLong(1, model._ID);
    statement.bindNumberOrNull(2, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(3, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindLong(4, model.archived ? 1L : 0L);
    statement.bindStringOrNull(5, model.groupName);
    statement.bindLong(6, model.groupOrder);
    statement.bindDoubleOrNull(7, model.lowerLimit);
    statement.bindDoubleOrNull(8, model.upperLimit);
    // Slot 9 fills the WHERE clause, limiting the update to this model's row.
    statement.bindLong(9, model._ID);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, TaxonFamilies model) {
    statement.bindLong(1, model._ID);
  }

  @Override
  public final String getInsertStatementQuery() {
    // Seven placeholders, no `_ID`, so the row takes the next AUTOINCREMENT value.
    return "INSERT INTO `TaxonFamilies`(`createdAt`,`updatedAt`,`archived`,`groupName`,`groupOrder`,`lowerLimit`,`upperLimit`) VALUES (?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `TaxonFamilies`(`_ID`,`createdAt`,`updatedAt`,`archived`,`groupName`,`groupOrder`,`lowerLimit`,`upperLimit`) VALUES (?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `TaxonFamilies` SET `_ID`=?,`createdAt`=?,`updatedAt`=?,`archived`=?,`groupName`=?,`groupOrder`=?,`lowerLimit`=?,`upperLimit`=? WHERE `_ID`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `TaxonFamilies` WHERE `_ID`=?";
  }

  @Override
  public final String getCreationQuery() {
    // archived is INTEGER and the limits are REAL; IF NOT EXISTS makes running this against an
    // existing table harmless.
    return "CREATE TABLE IF NOT EXISTS `TaxonFamilies`(`_ID` INTEGER PRIMARY KEY AUTOINCREMENT, `createdAt` INTEGER, `updatedAt` INTEGER, `archived` INTEGER, `groupName` TEXT, `groupOrder` INTEGER, `lowerLimit` REAL, `upperLimit` REAL)";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, TaxonFamilies model) {
    // Each column is looked up by name, so a column missing from a projection falls back to a
    // default instead of failing.
    model._ID = cursor.getLongOrDefault("_ID");
    // -1 means the cursor lacks the column; a NULL cell also takes the else branch.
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
    // Looked up explicitly so an absent or NULL flag can be mapped to false rather than read from
    // the cursor.
    int index_archived = cursor.getColumnIndex("archived");
    if (index_archived != -1 && !cursor.isNull(index_archived)) {
      model.archived = cursor.getBoolean(index_archived);
    } else {
      // An archived value that is missing or NULL reads as false.
      model.archived = false;
    }
    model.groupName = cursor.getStringOrDefault("groupName");
    model.groupOrder = cursor.getIntOrDefault("groupOrder");
    // The explicit null default keeps a missing or NULL limit as null instead of 0.0, mirroring
    // bindDoubleOrNull on the write side.
    model.lowerLimit = cursor.getDoubleOrDefault("lowerLimit", null);
    model.upperLimit = cursor.getDoubleOrDefault("upperLimit", null);
  }

  @Override
  public final boolean exists(TaxonFamilies model, DatabaseWrapper databaseWrapper) {
    // A non-positive id returns false with no query; otherwise a COUNT of rows matching the `_ID`
    // clause decides.
    return model._ID > 0 && SQLite.selectCountOf()
    .from(TaxonFamilies.class).where(getPrimaryConditionClause(model)).hasData(databaseWrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(TaxonFamilies model) {
    OperatorGroup clause = OperatorGroup.clause();
    // Only `_ID` is compared, so rows with the same groupName remain distinct models.
    clause.and(_ID.eq(model._ID));
    return clause;
  }
}
