/*
 * Loads group rows and the links from species to groups, and BirdDao uses the link list to tag
 * birds with group ids.
 */
package com.labs.merlinbirdid.orm.dao;

import com.labs.merlinbirdid.orm.model.GroupModel;
import com.labs.merlinbirdid.orm.model.SpeciesGroupModel;
import com.raizlabs.android.dbflow.sql.language.Select;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupDao {

    /**
     * Keys groups by groupId, so if two rows share an id, the later one in query order replaces
     * the earlier. A null query result gives an empty map.
     */
    public Map<Integer, GroupModel> getAllGroups() {
        Map<Integer, GroupModel> map = new HashMap<>();

        List<GroupModel> groups = loadAllGroups();
        if (groups != null) {
            for (GroupModel group : groups) {
                map.put(group.getGroupId(), group);
            }
        }
        return map;
    }

    private List<GroupModel> loadAllGroups() {
        return new Select().from(GroupModel.class).queryList();
    }

    List<SpeciesGroupModel> getAllSpeciesGroup() {
        List<SpeciesGroupModel> list = new Select().from(SpeciesGroupModel.class).queryList();
        return list;
    }
}
