package edu.nornedor.birds.ebirdcore.models;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.converter.DateConverter;
import com.raizlabs.android.dbflow.converter.TypeConverter;
import com.raizlabs.android.dbflow.sql.language.property.Property;
import com.raizlabs.android.dbflow.sql.language.property.TypeConvertedProperty;
import com.raizlabs.android.dbflow.structure.QueryModelAdapter;
import com.raizlabs.android.dbflow.structure.database.FlowCursor;

import java.util.Date;

/**
 * {@link com.raizlabs.android.dbflow.structure.QueryModelAdapter} for the {@link DisplaySubmission}
 * query model. It owns no table: it fills a DisplaySubmission from the columns of any query that
 * names them, for example
 * SELECT S._ID, S.startTime, S.status, S.uploadId, L.name AS locationName,
 * COUNT(O._ID) AS speciesCount FROM Submission S LEFT JOIN BirdingLocation L ON L._ID = S._locationID
 * LEFT JOIN Observation O ON O.submissionId = S._ID GROUP BY S._ID.
 */
public final class DisplaySubmission$QueryTable extends QueryModelAdapter<DisplaySubmission> {
  /**
   * Holds reusable {@link com.raizlabs.android.dbflow.converter.TypeConverter}
   */
  private final DateConverter global_typeConverterDateConverter;

  public static final Property<Long> _ID = new Property<Long>(DisplaySubmission.class, "_ID");

  /**
   * The converter is looked up through the registered adapter at use time, because this static
   * field exists before any adapter instance holds the converter.
   */
  public static final TypeConvertedProperty<Long, Date> startTime = new TypeConvertedProperty<Long, Date>(DisplaySubmission.class, "startTime", true,
    new TypeConvertedProperty.TypeConverterGetter() {
      @Override
      public TypeConverter getTypeConverter(
          Class<?> modelClass) {
        return ((DisplaySubmission$QueryTable)FlowManager.getInstanceAdapter(modelClass)).global_typeConverterDateConverter;
      }
    });

  public static final Property<String> status = new Property<String>(DisplaySubmission.class, "status");

  public static final Property<String> uploadId = new Property<String>(DisplaySubmission.class, "uploadId");

  public static final Property<String> locationName = new Property<String>(DisplaySubmission.class, "locationName");

  public static final Property<Integer> speciesCount = new Property<Integer>(DisplaySubmission.class, "speciesCount");

  public DisplaySubmission$QueryTable(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
    super(databaseDefinition);
    global_typeConverterDateConverter = (DateConverter) holder.getTypeConverterForClass(Date.class);
  }

  @Override
  public final Class<DisplaySubmission> getModelClass() {
    return DisplaySubmission.class;
  }

  @Override
  public final DisplaySubmission newInstance() {
    return new DisplaySubmission();
  }

  @Override
  public final void loadFromCursor(FlowCursor cursor, DisplaySubmission model) {
    // Columns missing from the query keep their defaults.
    model._ID = cursor.getLongOrDefault("_ID");
    int index_startTime = cursor.getColumnIndex("startTime");
    if (index_startTime != -1 && !cursor.isNull(index_startTime)) {
      model.startTime = global_typeConverterDateConverter.getModelValue(cursor.getLong(index_startTime));
    } else {
      model.startTime = global_typeConverterDateConverter.getModelValue(null);
    }
    model.status = cursor.getStringOrDefault("status");
    model.uploadId = cursor.getStringOrDefault("uploadId");
    model.locationName = cursor.getStringOrDefault("locationName");
    model.speciesCount = cursor.getIntOrDefault("speciesCount");
  }
}
