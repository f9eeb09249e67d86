/*
 * Saves and reads location rows through DBFlow.
 */
package com.labs.merlinbirdid.orm.dao;

import com.labs.merlinbirdid.orm.model.LocationModel;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;

import java.util.List;

public class LocationDao {

    /**
     * A null location is ignored rather than saved.
     */
    public void save(LocationModel location) {
        if (location != null) {
            location.save();
        }
    }

    /**
     * Returns one row whose name equals the argument, or null when none matches. If several rows
     * match, only one comes back.
     */
    public LocationModel getLocationByName(String name) {
        return new Select().from(LocationModel.class)
                .where(Condition.column("name").is(name))
                .querySingle();
    }

    public List<LocationModel> getAllLocations() {
        return new Select().from(LocationModel.class)
                .queryList();
    }
}
