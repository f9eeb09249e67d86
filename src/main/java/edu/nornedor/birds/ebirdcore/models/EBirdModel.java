/*
 * Base of the app's database models: the autoincrement key _ID and the createdAt / updatedAt
 * timestamps, kept by save, insert and update (and by the database's timestamp triggers), plus
 * the lookups by the server-side id of a model (its "eBird ID").
 */
package edu.nornedor.birds.ebirdcore.models;

import com.raizlabs.android.dbflow.sql.language.NameAlias;
import com.raizlabs.android.dbflow.sql.language.Operator;
import com.raizlabs.android.dbflow.sql.language.SQLOperator;
import com.raizlabs.android.dbflow.sql.language.SQLite;
import com.raizlabs.android.dbflow.structure.BaseModel;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

import edu.nornedor.birds.ebirdcore.DatabaseUtilities;
import edu.nornedor.birds.ebirdcore.EBirdDatabase;
import edu.nornedor.birds.ebirdcore.errors.ClassNotMappedException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EBirdModel extends BaseModel {

    public long _ID;

    public Date createdAt;

    public Date updatedAt;

    /**
     * A new row (no _ID yet) keeps timestamps the caller set; a saved row gets a new updatedAt.
     */
    @Override
    public boolean save() {
        stampTimes(_ID > 0);
        return super.save();
    }

    @Override
    public boolean save(DatabaseWrapper databaseWrapper) {
        stampTimes(_ID > 0);
        return super.save(databaseWrapper);
    }

    @Override
    public long insert() {
        stampTimes(false);
        return super.insert();
    }

    @Override
    public boolean update() {
        stampTimes(true);
        return super.update();
    }

    private void stampTimes(boolean updating) {
        Date now = new Date();
        if (createdAt == null) {
            createdAt = now;
        }
        if (updating || updatedAt == null) {
            updatedAt = now;
        }
    }

    /**
     * Drops or recreates the database triggers that stamp createdAt / updatedAt of the model's
     * table, so bulk imports can run without them.
     */
    public static void setTimestampTriggersEnabled(Class<?> modelClass, boolean enabled) {
        DatabaseWrapper db = EBirdDatabase.getDatabase();
        if (enabled) {
            DatabaseUtilities.createdTimestampTrigger(db, modelClass);
            DatabaseUtilities.updatedTimestampTrigger(db, modelClass);
        } else {
            DatabaseUtilities.dropTrigger(db, modelClass.getSimpleName() + "InsertTimestampTrigger");
            DatabaseUtilities.dropTrigger(db, modelClass.getSimpleName() + "UpdateTimestampTrigger");
        }
    }

    /**
     * Rows whose archived flag is not set (0 or NULL).
     */
    public static SQLOperator getNotArchivedCondition() {
        return Operator.op(NameAlias.builder("archived").build()).isNot(true);
    }

    /**
     * The stored model of modelClass whose eBird ID column (see
     * EBirdDatabase.getEBirdPrimaryKeyColumnForClass) equals eBirdID, or null.
     */
    public static EBirdModel findByEBirdID(Class<? extends EBirdModel> modelClass, String eBirdID)
            throws ClassNotMappedException {
        String column = EBirdDatabase.getEBirdPrimaryKeyColumnForClass(modelClass);
        if (column == null) {
            throw new ClassNotMappedException(modelClass);
        }
        return SQLite.select().from(modelClass)
                .where(Operator.op(NameAlias.builder(column).build()).eq(eBirdID))
                .querySingle();
    }

    /**
     * Builds a model of modelClass from jsonObject. When the class has an eBird ID column and a
     * stored model has the same ID, that stored model is filled from the JSON and returned
     * instead, so saving it updates its row.
     */
    public static JsonModel findOrCreateByClassWithJSONObject(Class<?> modelClass, JSONObject jsonObject)
            throws JSONException, ClassNotMappedException, NoSuchMethodException,
            InstantiationException, IllegalAccessException, InvocationTargetException {
        if (!JsonModel.class.isAssignableFrom(modelClass)) {
            throw new ClassNotMappedException(modelClass);
        }
        JsonModel model = (JsonModel) modelClass.getDeclaredConstructor().newInstance();
        model.loadFromJsonObject(jsonObject);
        String column = EBirdDatabase.getEBirdPrimaryKeyColumnForClass(modelClass);
        if (column == null || !(model instanceof EBirdModel)) {
            return model;
        }
        Object eBirdID;
        try {
            Field field = findField(modelClass, column);
            field.setAccessible(true);
            eBirdID = field.get(model);
        } catch (NoSuchFieldException e) {
            throw new ClassNotMappedException(modelClass, e);
        }
        if (eBirdID == null) {
            return model;
        }
        @SuppressWarnings("unchecked")
        Object stored = SQLite.select().from((Class<Object>) modelClass)
                .where(Operator.op(NameAlias.builder(column).build()).eq(eBirdID))
                .querySingle();
        if (stored == null) {
            return model;
        }
        ((JsonModel) stored).loadFromJsonObject(jsonObject);
        return (JsonModel) stored;
    }

    private static Field findField(Class<?> modelClass, String name) throws NoSuchFieldException {
        for (Class<?> c = modelClass; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
