/*
 * Row of the speciesDescription table holding a species code, locale and description text.
 */
package com.labs.merlinbirdid.orm.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class SpeciesDescriptionModel extends BaseModel {

    public long _id;

    public String speciesCode;

    public String locale;

    public String description;
}
