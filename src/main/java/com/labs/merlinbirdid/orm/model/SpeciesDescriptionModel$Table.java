package com.labs.merlinbirdid.orm.model;

/**
 * This is generated code. Please do not modify the contents of this file.
 * <pre>
 * The table name is: speciesDescription. To retrieve an instance of the {@link ModelAdapter}, use: <code>FlowManager.getAdapter(SpeciesDescriptionModel.class)</code>./>
 * You can also retrieve the table name by doing: <code>FlowManager.getTableName(SpeciesDescriptionModel.class)</code>./>
 * </pre>
 */
public final class SpeciesDescriptionModel$Table {

  /**
   * Referenced by the adapter; it must match the name in its SQL strings.
   */
  public static final String TABLE_NAME = "speciesDescription";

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
   * Name: locale
   * Column Type: String
   * Default: none
   */
  public static final String LOCALE = "locale";

  /**
   * Primary Key AutoIncremented: false
   * RowID: false
   * Quoted Identifier: false
   * Name: description
   * Column Type: String
   * Default: none
   */
  public static final String DESCRIPTION = "description";

}
