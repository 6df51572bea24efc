/*
 * Maps a SalesTax table row through DBRow, keyed by TaxCode, with the tax code and percent as its
 * fields.
 */
package com.elveRel.sales.Data;

import android.database.Cursor;

import com.elveRel.Data.DBRow;

public class SalesTax extends DBRow
  {
  private static String DBTABLE = "SalesTax";

  public static final String TAXCODE = "TaxCode";
  public static final String TAXPCT = "TaxPct";
  public static final String SQLSELECT = "Select st.* from SalesTax st";

  public SalesTax() {
  	  clear();
  	  }

  /**
   * Loads the row whose st._id matches id, using the shared select.
   */
  public SalesTax(Long id) {
	  readFromID(SQLSELECT, id, "st._id");
  	  }

  /**
   * Closes the cursor after reading, so the caller must not use it again.
   */
  public SalesTax(Cursor c) {
	  ReadFromCursor(c);
	  c.close();
  	  }
  
  public String getTableName() {
  	return DBTABLE;
  	}
  
  
  public String getTaxCode() {
  	  return getString(TAXCODE);  	
    }
  
  public void setTaxCode(String s) {
	  putString(TAXCODE, s);
  }

  public double getTaxPct() {
  	  return getDouble(TAXPCT);
    }
  
  public void setTaxPct(double d) {
	  putDouble(TAXPCT, d);
  }
  
  /**
   * TaxCode is the only column in the encryptable list.
   */
  public String[] getEncryptable() {
	  return new String[] {TAXCODE};
  	}
  
  public String getPrimaryKey() {
	return TAXCODE;
	}
  
  public String getSelect()
	{
	return SQLSELECT;
	}


}
