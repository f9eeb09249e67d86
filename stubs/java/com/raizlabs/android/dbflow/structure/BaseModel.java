/*
 * Stand-in for DBFlow 4's BaseModel, written for this project (no registry serves DBFlow): a
 * model that saves, inserts, updates, deletes, checks and reloads its own row through the table
 * adapter registered for its class.
 */
package com.raizlabs.android.dbflow.structure;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.database.DatabaseWrapper;

public class BaseModel {

    @SuppressWarnings("unchecked")
    private ModelAdapter<BaseModel> adapter() {
        return FlowManager.getModelAdapter((Class<BaseModel>) getClass());
    }

    /**
     * Updates the row when it exists, inserts it otherwise.
     */
    public boolean save() {
        return adapter().save(this);
    }

    /**
     * save() on the given database, as during a transaction or migration.
     */
    public boolean save(DatabaseWrapper databaseWrapper) {
        return adapter().save(this, databaseWrapper);
    }

    /**
     * Returns the new row id, or -1.
     */
    public long insert() {
        return adapter().insert(this);
    }

    public boolean update() {
        return adapter().update(this);
    }

    public boolean delete() {
        return adapter().delete(this);
    }

    public boolean exists() {
        return adapter().exists(this);
    }

    public void load() {
        adapter().load(this);
    }
}
