/*
 * Maps Taxon objects to rows of the SQLite table `Taxon` for DBFlow, with nine columns headed by
 * the auto-incremented `_ID`. The SQL getters supply statement text, and the bind methods fill its
 * placeholders in the same column order, so the two must always change together. Date fields pass
 * through one DateConverter taken from the database holder in the constructor, and the static
 * createdAt and updatedAt properties reach it through the adapter instance registered with
 * FlowManager. Insert paths leave `_ID` out so SQLite assigns it, and exists and
 * getPrimaryConditionClause identify a row only by `_ID`.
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
 * {@link com.raizlabs.android.dbflow.structure.ModelAdapter} for the {@link Taxon} table.
 * speciesCode carries the unique index TaxonSpeciesCodeIndex made by DatabaseUtilities.
 */
public final class Taxon$Table extends ModelAdapter<Taxon> {
  /**
   * Holds reusable {@link com.raizlabs.android.dbflow.converter.TypeConverter}
   */
  private final DateConverter global_typeConverterDateConverter;

  /**
   * Primary Key
   */
  public static final Property<Long> _ID = new Property<Long>(Taxon.class, "_ID");

  /**
   * The converter lives on the adapter instance, not in a static field, so this getter looks up
   * the adapter registered for the model class each time it is asked; it only works once
   * FlowManager holds a Taxon$Table for that class.
   */
  public static final TypeConvertedProperty<Long, Date> createdAt = new TypeConvertedProperty<Long, Date>(Taxon.class, "createdAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((Taxon$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  /**
   * Same lookup as createdAt, so both date properties share the one converter instance.
   */
  public static final TypeConvertedProperty<Long, Date> updatedAt = new TypeConvertedProperty<Long, Date>(Taxon.class, "updatedAt", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((Taxon$Table)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  public static final Property<String> speciesCode = new Property<String>(Taxon.class, "speciesCode");

  public static final Property<String> scientificName = new Property<String>(Taxon.class, "scientificName");

  public static final Property<String> category = new Property<String>(Taxon.class, "category");

  public static final Property<Integer> taxonOrder = new Property<Integer>(Taxon.class, "taxonOrder");

  public static final Property<String> reportAs = new Property<String>(Taxon.class, "reportAs");

  public static final Property<String> taxonomyLastSeenIn = new Property<String>(Taxon.class, "taxonomyLastSeenIn");

  /**
   * Same order as the columns in getCreationQuery and getCompiledStatementQuery, starting with
   * `_ID`.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = {_ID,createdAt,updatedAt,speciesCode,scientificName,category,taxonOrder,reportAs,taxonomyLastSeenIn};

  @Override
  public final Class<Taxon> getModelClass() {
    return Taxon.class;
  }

  @Override
  public final String getTableName() {
    return "`Taxon`";
  }

  @Override
  public final Taxon newInstance() {
    return new Taxon();
  }

  public Taxon$Table(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    // Takes whatever converter the holder registered for Date.class; the cast assumes it is a
    // DateConverter. Every date read and write in this adapter goes through this one field.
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
      case "`speciesCode`": {
        return speciesCode;
      }
      case "`scientificName`": {
        return scientificName;
      }
      case "`category`": {
        return category;
      }
      case "`taxonOrder`": {
        return taxonOrder;
      }
      case "`reportAs`": {
        return reportAs;
      }
      case "`taxonomyLastSeenIn`": {
        return taxonomyLastSeenIn;
      }
      default:
        // A name outside the nine columns, for example "commonName", ends here and throws rather
        // than returning null.
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final void updateAutoIncrement(Taxon model, Number id) {
    // Stores the row id SQLite generated for this model; longValue() accepts whatever Number
    // subtype the caller passes.
    model._ID = id.longValue();
  }

  @Override
  public final Number getAutoIncrementingId(Taxon model) {
    return model._ID;
  }

  @Override
  public final String getAutoIncrementingColumnName() {
    return "_ID";
  }

  @Override
  public final ModelSaver<Taxon> createSingleModelSaver() {
    // AutoIncrementModelSaver relies on getAutoIncrementingId and updateAutoIncrement, so a saved
    // Taxon can receive its generated `_ID`.
    return new AutoIncrementModelSaver<Taxon>();
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertValues(ContentValues values, Taxon model) {
    // A null Date is stored as SQL NULL instead of being handed to the converter. `_ID` is left
    // out of these values so SQLite's AUTOINCREMENT assigns it.
    values.put("`createdAt`", model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    values.put("`updatedAt`", model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    values.put("`speciesCode`", model.speciesCode);
    values.put("`scientificName`", model.scientificName);
    values.put("`category`", model.category);
    values.put("`taxonOrder`", model.taxonOrder);
    values.put("`reportAs`", model.reportAs);
    values.put("`taxonomyLastSeenIn`", model.taxonomyLastSeenIn);
  }

  @Override
  public final void bindToContentValues(ContentValues values, Taxon model) {
    // Adds `_ID` and then reuses the insert columns, so the full-row and insert bindings cannot
    // drift apart.
    values.put("`_ID`", model._ID);
    bindToInsertValues(values, model);
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, Taxon model,
      int start) {
    // Slots are offset by start: with start 0 they run 1 to 8, matching the eight placeholders of
    // getInsertStatementQuery, while bindToStatement passes 1 to free slot 1 for `_ID`.
    statement.bindNumberOrNull(1 + start, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(2 + start, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindStringOrNull(3 + start, model.speciesCode);
    statement.bindStringOrNull(4 + start, model.scientificName);
    statement.bindStringOrNull(5 + start, model.category);
    // taxonOrder is a primitive int, so it is always bound as a number, never as NULL.
    statement.bindLong(6 + start, model.taxonOrder);
    statement.bindStringOrNull(7 + start, model.reportAs);
    statement.bindStringOrNull(8 + start, model.taxonomyLastSeenIn);
  }

  @Override
  public final void bindToStatement(DatabaseStatement statement, Taxon model) {
    // With `_ID` in slot 1 and the rest shifted to slots 2 through 9, the bindings match the nine
    // placeholders of getCompiledStatementQuery.
    statement.bindLong(1, model._ID);
    bindToInsertStatement(statement, model, 1);
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, Taxon model) {
    // Slots 1 to 9 follow the SET list of getUpdateStatementQuery, which also writes `_ID` back
    // with its own value.
    statement.bindLong(1, model._ID);
    statement.bindNumberOrNull(2, model.createdAt != null ? global_typeConverterDateConverter.getDBValue(model.createdAt) : null);
    statement.bindNumberOrNull(3, model.updatedAt != null ? global_typeConverterDateConverter.getDBValue(model.updatedAt) : null);
    statement.bindStringOrNull(4, model.speciesCode);
    statement.bindStringOrNull(5, model.scientificName);
    statement.bindStringOrNull(6, model.category);
    statement.bindLong(7, model.taxonOrder);
    statement.bindStringOrNull(8, model.reportAs);
    statement.bindStringOrNull(9, model.taxonomyLastSeenIn);
    // Slot 10 fills the WHERE clause, so the update touches only the row carrying this model's
    // `_ID`.
    statement.bindLong(10, model._ID);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, Taxon model) {
    // Fills the one placeholder of getDeleteStatementQuery.
    statement.bindLong(1, model._ID);
  }

  @Override
  public final String getInsertStatementQuery() {
    // Omits `_ID`, so the new row takes the next AUTOINCREMENT value.
    return "INSERT INTO `Taxon`(`createdAt`,`updatedAt`,`speciesCode`,`scientificName`,`category`,`taxonOrder`,`reportAs`,`taxonomyLastSeenIn`) VALUES (?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getCompiledStatementQuery() {
    // Carries an explicit `_ID`, bound through bindToStatement.
    return "INSERT INTO `Taxon`(`_ID`,`createdAt`,`updatedAt`,`speciesCode`,`scientificName`,`category`,`taxonOrder`,`reportAs`,`taxonomyLastSeenIn`) VALUES (?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `Taxon` SET `_ID`=?,`createdAt`=?,`updatedAt`=?,`speciesCode`=?,`scientificName`=?,`category`=?,`taxonOrder`=?,`reportAs`=?,`taxonomyLastSeenIn`=? WHERE `_ID`=?";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Taxon` WHERE `_ID`=?";
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS makes repeated runs against an existing table harmless; AUTOINCREMENT keeps
    // SQLite from reusing ids of deleted rows.
    return "CREATE TABLE IF NOT EXISTS `Taxon`(`_ID` INTEGER PRIMARY KEY AUTOINCREMENT, `createdAt` INTEGER, `updatedAt` INTEGER, `speciesCode` TEXT, `scientificName` TEXT, `category` TEXT, `taxonOrder` INTEGER, `reportAs` TEXT, `taxonomyLastSeenIn` TEXT)";
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, Taxon model) {
    // Each column is looked up by name, so a column missing from a projection falls back to a
    // default instead of failing.
    model._ID = cursor.getLongOrDefault("_ID");
    // getColumnIndex gives -1 for a column absent from the cursor; that case and a stored NULL
    // both take the else branch.
    int index_createdAt = cursor.getColumnIndex("createdAt");
    if (index_createdAt != -1 && !cursor.isNull(index_createdAt)) {
      model.createdAt = global_typeConverterDateConverter.getModelValue(cursor.getLong(index_createdAt));
    } else {
      // Passing null lets the converter choose the value for an absent or NULL date instead of
      // reading the cell as a number.
      model.createdAt = global_typeConverterDateConverter.getModelValue(null);
    }
    int index_updatedAt = cursor.getColumnIndex("updatedAt");
    if (index_updatedAt != -1 && !cursor.isNull(index_updatedAt)) {
      model.updatedAt = global_typeConverterDateConverter.getModelValue(cursor.getLong(index_updatedAt));
    } else {
      model.updatedAt = global_typeConverterDateConverter.getModelValue(null);
    }
    model.speciesCode = cursor.getStringOrDefault("speciesCode");
    model.scientificName = cursor.getStringOrDefault("scientificName");
    model.category = cursor.getStringOrDefault("category");
    model.taxonOrder = cursor.getIntOrDefault("taxonOrder");
    model.reportAs = cursor.getStringOrDefault("reportAs");
    model.taxonomyLastSeenIn = cursor.getStringOrDefault("taxonomyLastSeenIn");
  }

  @Override
  public final boolean exists(Taxon model, DatabaseWrapper databaseWrapper) {
    // The `_ID > 0` test short-circuits: an unsaved Taxon still at id 0 yields false without any
    // query; otherwise a COUNT over rows matching getPrimaryConditionClause decides.
    return model._ID > 0 && SQLite.selectCountOf()
    .from(Taxon.class).where(getPrimaryConditionClause(model)).hasData(databaseWrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(Taxon model) {
    OperatorGroup clause = OperatorGroup.clause();
    // Only `_ID` is compared, so two rows sharing a speciesCode still count as different models
    // here.
    clause.and(_ID.eq(model._ID));
    return clause;
  }
}
