/*
 * Maps one row of the Category table onto DBRow, whose column store holds the single CategoryName
 * value; a row starts empty, is loaded by _id through the c-aliased select, or is read from a
 * cursor.
 */
package com.elveRel.sales.Data;

import android.database.Cursor;

import com.elveRel.Data.DBRow;

public class Category
  extends DBRow
{
  private static String DBTABLE = "Category";
  public static final String SQLSELECT = "Select c.* from Category c";
  public static final String CATEGORYNAME = "CategoryName";
  
  public Category()
  {
    clear();
  }
  
  public Category(Long ID) { readFromID(SQLSELECT, ID, "c._id"); }
  
  /**
   * Reads the cursor's current row and then closes the cursor, so the caller must not use that
   * cursor afterwards.
   */
  public Category(Cursor cursor)
  {
    ReadFromCursor(cursor);
    cursor.close();
  }
  
  public String getTableName()
  {
    return DBTABLE;
  }
  
  public String getCategoryName() { return getString(CATEGORYNAME); }
  
  public void setCategoryName(String name) { putString(CATEGORYNAME, name); }
  
  public String[] getEncryptable()
  {
    return new String[] { CATEGORYNAME };
  }
  
  public String getPrimaryKey()
  {
    return CATEGORYNAME;
  }
  
  public String getSelect() { return SQLSELECT; }
}
