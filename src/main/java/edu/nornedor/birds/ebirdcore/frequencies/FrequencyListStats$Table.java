/*
 * Stores FrequencyListStats objects in the FrequencyListStats SQLite table through DBFlow's
 * ModelAdapter contract. Static Property fields name each column for queries. The bind methods
 * fill the placeholders of the fixed INSERT, UPDATE and DELETE strings, loadFromCursor rebuilds a
 * model from a row, and exists looks for a row by its auto-increment _ID. One DateConverter, owned
 * by the adapter instance, carries the two date columns, and the boolean archived is stored as the
 * integers 1 and 0. Each bind method numbers its placeholders to match the column order of its
 * query string, so adding or moving a column means changing all of them together.
 */
package edu.nornedor.birds.ebirdcore.frequencies;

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
 * {@link com.raizlabs.android.dbflow.structure.ModelAdapter} for the {@link FrequencyListStats} table.
 */
public final class FrequencyListStats$Table extends ModelAdapter<FrequencyListStats> {
  /**
   * Holds reusable {@link com.raizlabs.android.dbflow.converter.TypeConverter}
   */
  private final DateConverter global_typeConverterDateConverter;

  /**
   * Primary Key
   */
  public static final Property<Long> _ID = new Property<Long>(FrequencyListStats.class, "_ID");

  /**
   * The static getter cannot see the instance field directly, so it fetches the registered adapter
   * from FlowManager and takes its converter; this works only after FlowManager holds this
   * adapter.
   */
  public static final TypeConvertedProperty<Long, Date> createdAt = new TypeConvertedProperty<Long, Date>(FrequencyListStats.class, "createdAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((FrequencyListStats$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  /**
   * Uses the same adapter-held converter as createdAt, found by the same lookup.
   */
  public static final TypeConvertedProperty<Long, Date> updatedAt = new TypeConvertedProperty<Long, Date>(FrequencyListStats.class, "updatedAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((FrequencyListStats$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  /**
   * Declared as Boolean, but the bind methods write it as 1 or 0 into an INTEGER column.
   */
  public static final Property<Boolean> archived = new Property<Boolean>(FrequencyListStats.class, "archived");

  public static final Property<Integer> period = new Property<Integer>(FrequencyListStats.class, "period");

  public static final Property<String> precision = new Property<String>(FrequencyListStats.class, "precision");

  public static final Property<Double> numCompleteChecklists = new Property<Double>(FrequencyListStats.class, "numCompleteChecklists");

  public static final Property<Integer> freqCacheKey = new Property<Integer>(FrequencyListStats.class, "freqCacheKey");

  /**
   * Kept in the creation query's column order, eight entries, and returned as is by
   * getAllColumnProperties.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = {_ID,createdAt,updatedAt,archived,period,precision,numCompleteChecklists,freqCacheKey};

  @Override
  public final Class<FrequencyListStats> getModelClass() {
    return FrequencyListStats.class;
  }

  @Override
  public final String getTableName() {
    return "`FrequencyListStats`";
  }

  @Override
  public final FrequencyListStats newInstance() {
    return new FrequencyListStats();
  }

  /**
   * The Date converter is fetched once per adapter. The cast throws ClassCastException if the
   * holder's converter for Date is of another type.
   */
  public FrequencyListStats$Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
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
      case "`period`": {
        return period;
      }
      case "`precision`": {
        return precision;
      }
      case "`numCompleteChecklists`": {
        return numCompleteChecklists;
      }
      case "`freqCacheKey`": {
        return freqCacheKey;
      }
      default:
        // Matching is case-sensitive after quoting. For example, "Period" becomes "`Period`",
        // matches no case and throws here.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  /**
   * Stores the id the database assigned on insert; longValue accepts any Number subtype.
   */
  @Override
  public final void updateAutoIncrement(FrequencyListStats model, Number id) {
    model._ID = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(FrequencyListStats model) {
    return model._ID;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "_ID";
  }

  /**
   * Inserts leave _ID to the database, and the saver copies the new id into the model through
   * updateAutoIncrement.
   */
  @Override
  public final ModelSaver<FrequencyListStats> createSingleModelSaver() {
    return new AutoIncrementModelSaver<FrequencyListStats>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  /**
   * Leaves _ID out for the database to assign. archived is written as 1 for true and 0 for false;
   * precision and numCompleteChecklists may be null and are put as they are; null dates become SQL
   * NULL without reaching the converter.
   */
  @Override
  public final void bindToInsertValues(ContentValues values, FrequencyListStats model) {
    values.put("`createdAt`", model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    values.put("`updatedAt`", model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    values.put("`archived`", model.archived ? 1 : 0);
    values.put("`period`", model.period);
    values.put("`precision`", model.precision);
    values.put("`numCompleteChecklists`", model.numCompleteChecklists);
    values.put("`freqCacheKey`", model.freqCacheKey);
  }

  /**
   * Puts _ID ahead of the insert columns, for writes that must keep an existing id.
   */
  @Override
  public final void bindToContentValues(ContentValues values, FrequencyListStats model) {
    values.put("`_ID`", model._ID);
    bindToInsertValues(values, model);
  }

  /**
   * start offsets every slot. With start 0, period fills slot 4 of the seven-placeholder insert
   * query. With start 1 it fills slot 5 of the eight-placeholder compiled query. period and
   * freqCacheKey are primitive ints and always bind a number, while precision and
   * numCompleteChecklists can bind NULL.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, FrequencyListStats model,
      int start) {
    statement.bindNumberOrNull(1 + start, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(2 + start, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindLong(3 + start, model.archived ? 1L : 0L);
    statement.bindLong(4 + start, model.period);
    statement.bindStringOrNull(5 + start, model.precision);
    statement.bindDoubleOrNull(6 + start, model.numCompleteChecklists);
    statement.bindLong(7 + start, model.freqCacheKey);
  }

  /**
   * _ID takes slot 1 and start 1 moves the seven other columns to slots 2 to 8, matching
   * getCompiledStatementQuery.
   */
  @Override
  public final void bindToStatement(DatabaseStatement statement, FrequencyListStats model) {
    statement.bindLong(1, model._ID);
    bindToInsertStatement(statement, model, 1);
  }

  /**
   * Nine placeholders: slots 1 to 8 set every column, _ID included, and slot 9 repeats _ID for the
   * WHERE clause, so the row is found by the model's current _ID.
   */
  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, FrequencyListStats model) {
    statement.bindLong(1, model._ID);
    statement.bindNumberOrNull(2, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(3, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindLong(4, model.archived ? 1L : 0L);
    statement.bindLong(5, model.period);
    statement.bindStringOrNull(6, model.precision);
    statement.bindDoubleOrNull(7, model.numCompleteChecklists);
    statement.bindLong(8, model.freqCacheKey);
    statement.bindLong(9, model._ID);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, FrequencyListStats model) {
    statement.bindLong(1, model._ID);
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `FrequencyListStats`(`createdAt`,`updatedAt`,`archived`,`period`,`precision`,`numCompleteChecklists`,`freqCacheKey`) VALUES (?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `FrequencyListStats`(`_ID`,`createdAt`,`updatedAt`,`archived`,`period`,`precision`,`numCompleteChecklists`,`freqCacheKey`) VALUES (?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `FrequencyListStats` SET `_ID`=?,`createdAt`=?,`updatedAt`=?,`archived`=?,`period`=?,`precision`=?,`numCompleteChecklists`=?,`freqCacheKey`=? WHERE `_ID`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `FrequencyListStats` WHERE `_ID`=?";
  }

  /**
   * IF NOT EXISTS makes repeated creation harmless. archived has no boolean type in SQLite and is
   * kept as INTEGER; numCompleteChecklists is REAL, so whole counts come back as doubles.
   */
  @Override
  public final String getCreationQuery() {
    return "CREATE TABLE IF NOT EXISTS `FrequencyListStats`(`_ID` INTEGER PRIMARY KEY AUTOINCREMENT, `createdAt` INTEGER, `updatedAt` INTEGER, `archived` INTEGER, `period` INTEGER, `precision` TEXT, `numCompleteChecklists` REAL, `freqCacheKey` INTEGER)";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, FrequencyListStats model) {
    // Each column is looked up by name, so a column missing from a projection falls back to a
    // default instead of failing.
    model._ID = cursor.getLongOrDefault("_ID");
    // A date is read as a long and converted only when the column is present (index not -1) and
    // not NULL. Otherwise null is passed to the converter.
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
    // archived is read with getBoolean only when the column is present and not NULL. A missing or
    // NULL value gives false, the same value a new model's primitive field holds.
    int index_archived = cursor.getColumnIndex("archived");
    if (index_archived != -1 && !cursor.isNull(index_archived)) {
      model.archived = cursor.getBoolean(index_archived);
    } else {
      model.archived = false;
    }
    // period and freqCacheKey fall back to the cursor's int default, and precision to its string
    // default. numCompleteChecklists falls back to the explicit null default, so a missing count
    // stays distinguishable from 0.0.
    model.period = cursor.getIntOrDefault("period");
    model.precision = cursor.getStringOrDefault("precision");
    model.numCompleteChecklists = cursor.getDoubleOrDefault("numCompleteChecklists", null);
    model.freqCacheKey = cursor.getIntOrDefault("freqCacheKey");
  }

  /**
   * Models with an _ID of 0 or below were never given a row id, so the method returns false
   * without running the count query.
   */
  @Override
  public final boolean exists(FrequencyListStats model, DatabaseWrapper databaseWrapper) {
    return model._ID > 0 && SQLite.selectCountOf()
    .from(FrequencyListStats.class).where(getPrimaryConditionClause(model)).hasData(databaseWrapper);
  }

  /**
   * The clause holds _ID alone, the only primary key column; exists and DBFlow's lookups by
   * primary key use it.
   */
  @Override
  public final OperatorGroup getPrimaryConditionClause(FrequencyListStats model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(_ID.eq(model._ID));
    return clause;
  }
}
