/*
 * Looks up plumage rows and their localized names, and retries a missing or empty name in
 * MerlinDatabase.DEFAULT_LOCALE.
 */
package com.labs.merlinbirdid.orm.dao;

import android.text.TextUtils;
import android.util.Log;

import com.labs.merlinbirdid.orm.MerlinDatabase;
import com.labs.merlinbirdid.orm.model.PlumageModel;
import com.labs.merlinbirdid.orm.model.PlumageNameModel;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;

public class PlumageDao {

    private static final String TAG = "PlumageDao";

    /**
     * Example: plumage 3 requested in de_DE with no German row logs a warning and returns the
     * en_US name. If the requested locale is already en_US, the same query simply runs twice.
     */
    public String getPlumageName(int plumageId, String locale) {
        String name = internalGetPlumageName(plumageId, locale);
        if (TextUtils.isEmpty(name)) {
            Log.w(TAG, "getPlumageName(): falling back to " + MerlinDatabase.DEFAULT_LOCALE);

            name = internalGetPlumageName(plumageId, MerlinDatabase.DEFAULT_LOCALE);
        }
        return name;
    }

    private String internalGetPlumageName(int plumageId, String locale) {
        String name = null;
        PlumageNameModel pnm = new Select().from(PlumageNameModel.class)
                .where(Condition.column("plumageId").is(plumageId))
                .and(Condition.column("locale").is(locale))
                .querySingle();
        if (pnm != null) {
            name = pnm.getName();
        }
        return name;
    }

    /**
     * Returns null when no plumage row has this id.
     */
    public PlumageModel getPlumage(int plumageId) {
        return new Select().from(PlumageModel.class)
                .where(Condition.column("plumageId").is(plumageId))
                .querySingle();
    }


}
