package com.labs.merlinbirdid.orm.model;

/**
 * This is generated code. Please do not modify the contents of this file.
 * <pre>
 * The table name is: plumage. To retrieve an instance of the {@link ModelAdapter}, use: <code>FlowManager.getAdapter(PlumageModel.class)</code>./>
 * You can also retrieve the table name by doing: <code>FlowManager.getTableName(PlumageModel.class)</code>./>
 * </pre>
 */
public final class PlumageModel$Table {

  /**
   * Must match the table name in the creation query and insert statement hard-coded in
   * PlumageModel$Adapter.
   */
  public static final String TABLE_NAME = "plumage";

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
   * Name: plumageId
   * Column Type: int
   * Default: none
   */
  public static final String PLUMAGEID = "plumageId";

}
