package com.labs.merlinbirdid.orm.model;

/**
 * Table and column names of {@link GroupModel}.
 */
public final class GroupModel$Table {

    public static final String TABLE_NAME = "group";
    public static final String _ID = "_id";
    public static final String GROUPID = "groupId";
}
