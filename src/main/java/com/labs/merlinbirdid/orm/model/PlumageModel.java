/*
 * Row of the plumage table holding a plumage id, with its localized names read lazily from the
 * PlumageNameModel rows sharing that id; getName picks the name for a locale and falls back to
 * en_US.
 */
package com.labs.merlinbirdid.orm.model;

import android.text.TextUtils;
import android.util.Log;

import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.List;

public class PlumageModel extends BaseModel {

    private static final String TAG = "PlumageModel";


    long _id;

    int plumageId;


    List<PlumageNameModel> names;


    /**
     * Queries only while names is null and then caches the list, so later calls skip the database
     * even if plumageId has changed since.
     */
    List<PlumageNameModel> loadNames() {
        if (names == null) {
            names = new Select()
                    .from(PlumageNameModel.class)
                    .where(Condition.column("plumageId").is(this.plumageId))
                    .queryList();
        }
        return names;

    }

    public String getName(String locale) {
        loadNames();

        String name = internalGetName(locale);

        // A missing or empty name for the locale leads to a second lookup for en_US, which can
        // itself return null.
        if (TextUtils.isEmpty(name)) {
            name = internalGetName("en_US");
            Log.w(TAG, "getName(): falling back to en_US");
        }
        return name;

    }

    private String internalGetName(String locale) {
        if (names != null)
            for (PlumageNameModel plumageName : names) {
                if (TextUtils.equals(locale, plumageName.getLocale())) {
                    return plumageName.getName();
                }
            }
        return null;
    }

    public int getPlumageId() {
        return plumageId;
    }

    public void setPlumageId(int plumageId) {
        this.plumageId = plumageId;
    }

}
