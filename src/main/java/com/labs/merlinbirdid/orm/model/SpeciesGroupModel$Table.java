package com.labs.merlinbirdid.orm.model;

/**
 * This is generated code. Please do not modify the contents of this file.
 * <pre>
 * The table name is: speciesGroup. To retrieve an instance of the {@link ModelAdapter}, use: <code>FlowManager.getAdapter(SpeciesGroupModel.class)</code>./>
 * You can also retrieve the table name by doing: <code>FlowManager.getTableName(SpeciesGroupModel.class)</code>./>
 * </pre>
 */
public final class SpeciesGroupModel$Table {

  /**
   * Must match the table name in the adapter's insert and creation SQL.
   */
  public static final String TABLE_NAME = "speciesGroup";

  /**
   * Primary Key AutoIncremented: true
   * RowID: false
   * Quoted Identifier: false
   * Name: _id
   * Column Type: long
   * Default: none
   */
  public static final String _ID = "_id";

  /**
   * Primary Key AutoIncremented: false
   * RowID: false
   * Quoted Identifier: false
   * Name: speciesCode
   * Column Type: String
   * Default: none
   */
  public static final String SPECIESCODE = "speciesCode";

  /**
   * Primary Key AutoIncremented: false
   * RowID: false
   * Quoted Identifier: false
   * Name: groupId
   * Column Type: int
   * Default: none
   */
  public static final String GROUPID = "groupId";

}
