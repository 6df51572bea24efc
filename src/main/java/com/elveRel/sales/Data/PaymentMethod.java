/*
 * Maps one row of the PaymentMethod table through DBRow, keyed by the PayMethod column, with
 * accessors for the card flag and the QBOId column.
 */
package com.elveRel.sales.Data;

import android.database.Cursor;

import com.elveRel.Data.DBRow;

public class PaymentMethod extends DBRow
  {
  private static String DBTABLE = "PaymentMethod";

  public static final String PAYMETHOD = "PayMethod";
  public static final String ISCARD = "IsCard";
  public static final String QBOID = "QBOId";
  public static final String SQLSELECT = "Select p.* from PaymentMethod p";
	
public PaymentMethod() {
		clear();
		}
/**
 * The text form is the method name.
 */
public String toString() {
  	  return getPayMethod();  	
    }

public PaymentMethod(Cursor cursor) {
	  ReadFromCursor(cursor);
	  }


public String getTableName() {
	return DBTABLE;
	}

public String getPrimaryKey() {
	return PAYMETHOD;
	}
	
public String getPayMethod() {
	return getString(PAYMETHOD);
	}

/**
 * IsCard is stored as an integer, and only 1 means a card.
 */
public boolean getIsCard() {
	return getInt(ISCARD) == 1;
	}

public void setQBOID(int id) {
	  putInteger(QBOID, id);
  	}

public int getQBOId() {
  	  return getInt(QBOID);
  	  }

public String getSelect()
	{
	return SQLSELECT;
	}
	
}
