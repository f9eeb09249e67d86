/*
 * Maps Taxonomy rows to and from SQLite for DBFlow. The Property constants name the seven columns
 * for building queries. The bind methods copy a model's fields into ContentValues or compiled
 * statements, and loadFromCursor reads a row back into a model. Inserts leave _ID out so SQLite
 * assigns it, and AutoIncrementModelSaver writes the new key back through updateAutoIncrement.
 * Dates go through the one DateConverter that the constructor takes from the DatabaseHolder, and
 * booleans are stored as integers 0 or 1.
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
 * {@link com.raizlabs.android.dbflow.structure.ModelAdapter} for the {@link Taxonomy} table.
 * The archived, latest and active flags are the ones M23TaxonomyVersionFix resets.
 */
public final class Taxonomy$Table extends ModelAdapter<Taxonomy> {
  /**
   * Holds reusable {@link com.raizlabs.android.dbflow.converter.TypeConverter}
   */
  private final DateConverter global_typeConverterDateConverter;

  /**
   * Primary Key
   */
  public static final Property<Long> _ID = new Property<Long>(Taxonomy.class, "_ID");

  /**
   * The column holds a Long but the property is typed as a Date. Its converter is fetched on
   * demand from the registered adapter instance, because the static initializer has no instance
   * whose converter field it could read.
   */
  public static final TypeConvertedProperty<Long, Date> createdAt = new TypeConvertedProperty<Long, Date>(Taxonomy.class, "createdAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        // The cast expects FlowManager to return this adapter class for Taxonomy; any other
        // adapter type would throw ClassCastException.
        return ((Taxonomy$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  public static final TypeConvertedProperty<Long, Date> updatedAt = new TypeConvertedProperty<Long, Date>(Taxonomy.class, "updatedAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((Taxonomy$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  /**
   * These boolean properties compare against the 0 or 1 that the bind methods store; Taxonomy
   * filters its active and latest versions with them.
   */
  public static final Property<Boolean> archived = new Property<Boolean>(Taxonomy.class, "archived");

  public static final Property<String> version = new Property<String>(Taxonomy.class, "version");

  public static final Property<Boolean> latest = new Property<Boolean>(Taxonomy.class, "latest");

  public static final Property<Boolean> active = new Property<Boolean>(Taxonomy.class, "active");

  /**
   * The order matches the column list of getCompiledStatementQuery and the creation query;
   * getAllColumnProperties hands out this same array rather than a copy.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = {_ID,createdAt,updatedAt,archived,version,latest,active};

  @Override
  public final Class<Taxonomy> getModelClass() {
    return Taxonomy.class;
  }

  @Override
  public final String getTableName() {
    return "`Taxonomy`";
  }

  @Override
  public final Taxonomy newInstance() {
    return new Taxonomy();
  }

  public Taxonomy$Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    // The holder's converter for Date is cast to DateConverter and shared by all date columns of
    // this table.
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
      case "`version`": {
        return version;
      }
      case "`latest`": {
        return latest;
      }
      case "`active`": {
        return active;
      }
      default:
        // An unknown name such as "taxonOrder" reaches this branch instead of producing a null
        // property.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final void updateAutoIncrement(Taxonomy model, Number id) {
    // Receives the key SQLite assigned after an insert; longValue accepts whatever Number type the
    // saver supplies.
    model._ID = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(Taxonomy model) {
    // The primitive _ID is boxed; a model that was never inserted reports 0, which exists treats
    // as absent.
    return model._ID;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "_ID";
  }

  @Override
  public final ModelSaver<Taxonomy> createSingleModelSaver() {
    // This saver inserts without _ID and then stores the generated key on the model.
    return new AutoIncrementModelSaver<Taxonomy>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, Taxonomy model) {
    // A null Date is written as SQL NULL without calling the converter; otherwise getDBValue turns
    // it into a Long.
    values.put("`createdAt`", model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    values.put("`updatedAt`", model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    // Booleans are written as 1 or 0, which loadFromCursor reads back with getBoolean.
    values.put("`archived`", model.archived ? 1 : 0);
    values.put("`version`", model.version);
    values.put("`latest`", model.latest ? 1 : 0);
    values.put("`active`", model.active ? 1 : 0);
  }

  @Override
  public final void bindToContentValues(ContentValues values, Taxonomy model) {
    // Only the full binding includes _ID, ahead of the six insert columns.
    values.put("`_ID`", model._ID);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Taxonomy model,
      int start) {
    // Positions are shifted by start. With start 0 they fill the six placeholders of
    // getInsertStatementQuery, and bindToStatement passes 1 so that _ID takes position 1 and
    // createdAt position 2 of the seven in getCompiledStatementQuery.
    statement.bindNumberOrNull(1 + start, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(2 + start, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindLong(3 + start, model.archived ? 1L : 0L);
    statement.bindStringOrNull(4 + start, model.version);
    statement.bindLong(5 + start, model.latest ? 1L : 0L);
    statement.bindLong(6 + start, model.active ? 1L : 0L);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, Taxonomy model) {
    statement.bindLong(1, model._ID);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Taxonomy model) {
    // Positions 1 to 7 fill the SET list, including _ID, and position 8 fills WHERE. Both take the
    // same _ID, so the key never changes in an update.
    statement.bindLong(1, model._ID);
    statement.bindNumberOrNull(2, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(3, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindLong(4, model.archived ? 1L : 0L);
    statement.bindStringOrNull(5, model.version);
    statement.bindLong(6, model.latest ? 1L : 0L);
    statement.bindLong(7, model.active ? 1L : 0L);
    statement.bindLong(8, model._ID);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Taxonomy model) {
    statement.bindLong(1, model._ID);
  }

  @Override
  public final String getInsertStatementQuery() {
    // _ID is left out so that SQLite picks the next key.
    return "INSERT INTO `Taxonomy`(`createdAt`,`updatedAt`,`archived`,`version`,`latest`,`active`) VALUES (?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    return "INSERT INTO `Taxonomy`(`_ID`,`createdAt`,`updatedAt`,`archived`,`version`,`latest`,`active`) VALUES (?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `Taxonomy` SET `_ID`=?,`createdAt`=?,`updatedAt`=?,`archived`=?,`version`=?,`latest`=?,`active`=? WHERE `_ID`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Taxonomy` WHERE `_ID`=?";
  }

  @Override
  public final String getCreationQuery() {
    // AUTOINCREMENT keeps SQLite from reusing the keys of deleted rows, and IF NOT EXISTS makes
    // running the creation again harmless.
    return "CREATE TABLE IF NOT EXISTS `Taxonomy`(`_ID` INTEGER PRIMARY KEY AUTOINCREMENT, `createdAt` INTEGER, `updatedAt` INTEGER, `archived` INTEGER, `version` TEXT, `latest` INTEGER, `active` INTEGER)";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Taxonomy model) {
    // Each column is looked up by name, so a column missing from a projection falls back to a
    // default instead of failing.
    model._ID = cursor.getLongOrDefault("_ID");
    // getColumnIndex gives -1 when the projection lacks the column. The separate NULL check avoids
    // reading a number out of a NULL cell.
    int index_createdAt = cursor.getColumnIndex("createdAt");
    if (index_createdAt != -1 && !cursor.isNull(index_createdAt)) {
      model.createdAt = global_typeConverterDateConverter.getModelValue(cursor.getLong(index_createdAt));
    } else {
      // For a missing or NULL date, the converter is asked for the model value of null instead of
      // a Date being built.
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
      // Reads back the 0 or 1 written by the bind methods; an absent or NULL cell counts as false.
      model.archived = cursor.getBoolean(index_archived);
    } else {
      model.archived = false;
    }
    // Yields null when the column is absent or NULL.
    model.version = cursor.getStringOrDefault("version");
    int index_latest = cursor.getColumnIndex("latest");
    if (index_latest != -1 && !cursor.isNull(index_latest)) {
      model.latest = cursor.getBoolean(index_latest);
    } else {
      model.latest = false;
    }
    int index_active = cursor.getColumnIndex("active");
    if (index_active != -1 && !cursor.isNull(index_active)) {
      model.active = cursor.getBoolean(index_active);
    } else {
      model.active = false;
    }
  }

  @Override
  public final boolean exists(Taxonomy model, DatabaseWrapper databaseWrapper) {
    // The && short-circuits, so a model with _ID 0 or below is reported absent without a query.
    // Otherwise it counts the rows matching the primary key.
    return model._ID > 0 && SQLite.selectCountOf()
    .from(Taxonomy.class).where(getPrimaryConditionClause(model)).hasData(databaseWrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Taxonomy model) {
    OperatorGroup clause = OperatorGroup.clause();
    // The key alone identifies the row, so exists matches on _ID only.
    clause.and(_ID.eq(model._ID));
    return clause;
  }
}
