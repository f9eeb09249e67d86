/*
 * Represents a stored group together with its localized names. The names are queried by groupId on
 * first use and kept in the package-private names list, which the adapter processes on save and
 * delete. getName picks the entry for the requested locale and falls back to
 * MerlinDatabase.DEFAULT_LOCALE.
 */
package com.labs.merlinbirdid.orm.model;

import android.text.TextUtils;
import android.util.Log;

import com.labs.merlinbirdid.orm.MerlinDatabase;
import com.raizlabs.android.dbflow.sql.builder.Condition;
import com.raizlabs.android.dbflow.sql.language.Select;
import com.raizlabs.android.dbflow.structure.BaseModel;

import java.util.List;

public class GroupModel extends BaseModel {

    private static final String TAG = "GroupModel";

    /**
     * Surrogate row key set through the adapter, where 0 means the row is not yet stored.
     */
    long _id;

    private int groupId;

    List<GroupNameModel> names;

    /**
     * Once names is loaded, changing groupId does not reload it.
     */
    List<GroupNameModel> loadNames() {
        if (names == null) {
            names = new Select().from(GroupNameModel.class).where(Condition.column("groupId").is(groupId)).queryList();
        }
        return names;
    }

    public String getName(String locale) {
        loadNames();
        String name = internalGetName(locale);
        if (TextUtils.isEmpty(name)) {
            name = internalGetName(MerlinDatabase.DEFAULT_LOCALE);

            Log.w(TAG, "getName(): falling back to " + MerlinDatabase.DEFAULT_LOCALE);
        }
        return name;
    }

    /**
     * Returns the first entry whose locale matches, or null when names is null or has no match.
     */
    private String internalGetName(String locale) {
        if (names != null) {
            for (GroupNameModel groupName : names) {
                if (TextUtils.equals(locale, groupName.getLocale())) {
                    return groupName.getName();
                }
            }
        }
        return null;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }
}
