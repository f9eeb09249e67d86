/*
 * Row of the speciesGroup table linking a species code to an integer group id; the adapter reads
 * and writes both fields through these accessors.
 */
package com.labs.merlinbirdid.orm.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class SpeciesGroupModel extends BaseModel {


    long _id;

    private String speciesCode;

    private int groupId;

    public String getSpeciesCode() {
        return speciesCode;
    }

    public void setSpeciesCode(String speciesCode) {
        this.speciesCode = speciesCode;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }


}
