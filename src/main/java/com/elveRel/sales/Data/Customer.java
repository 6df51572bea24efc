/*
 * Wraps one Customer row on DBRow, with column-name constants for billing, shipping, contact and
 * accounting fields. Besides plain getters, it formats city, state and postal lines and counts the
 * customer's invoices with a direct query. When DBOptions reports QBO mode, it also resolves
 * stored terms and tax references to names in the Terms and SalesTax tables. FullName is split
 * into a leading number and a name at the first separator.
 */
package com.elveRel.sales.Data;

import android.database.Cursor;

import com.elveRel.Data.DBAccess;
import com.elveRel.Data.DBRow;

import java.util.Locale;

public class Customer
  extends DBRow
{
  private static String DBTABLE = "Customer";
  public static final String SQLSELECT = "Select c.* from Customer c";
  public static final String FULLNAME = "FullName";
  public static final String ITEMNAME = "ItemName";
  public static final String CONTACT = "Contact";
  public static final String BILLADDR1 = "BillAddr1";
  public static final String BILLADDR2 = "BillAddr2";
  public static final String BILLADDR3 = "BillAddr3";
  public static final String BILLADDR4 = "BillAddr4";
  public static final String BILLCITY = "BillCity";
  public static final String BILLSTATE = "BillState";
  public static final String BILLPOSTALCODE = "BillPostalCode";
  public static final String SHIPADDR1 = "ShipAddr1";
  public static final String SHIPADDR2 = "ShipAddr2";
  public static final String SHIPADDR3 = "ShipAddr3";
  public static final String SHIPADDR4 = "ShipAddr4";
  public static final String SHIPCITY = "ShipCity";
  public static final String SHIPSTATE = "ShipState";
  public static final String SHIPPOSTALCODE = "ShipPostalCode";
  public static final String PHONE = "Phone";
  public static final String FAX = "Fax";
  public static final String EMAIL = "EMail";
  public static final String TERMSREF = "TermsRef";
  public static final String TAXCODE = "TaxCode";
  public static final String SALESREPREF = "SalesRepRef";
  public static final String CREDITLIMIT = "CreditLimit";
  public static final String TOTALBALANCE = "TotalBalance";
  public static final String PRICELEVEL = "PriceLevel";
  public static final String CUSTMESSAGE = "CustMessage";
  public static final String PARENTID = "ParentID";
  public static final String EMAILINVOICES = "EmailInvoices";
  public static final String BARCODENUM = "BarCodeNum";
  public static final String QBLISTID = "QBListID";
  public static final String QBEDITSEQUENCE = "QBEditSequence";
  public static final String TAXABLE = "Taxable";
  
  public Customer()
  {
    clear();
  }
  
  public Customer(Long ID) { readFromID(SQLSELECT, ID, "c._id"); }
  
  public Customer(Cursor cursor)
  {
    ReadFromCursor(cursor);
  }
  
  public String getTableName()
  {
    return DBTABLE;
  }
  
  /**
   * Joins city, state and postal code and skips the empty parts. City Austin, state TX and postal
   * 78701 give "Austin, TX  78701", with two spaces before the code; with no city the result is
   * "TX  78701".
   */
  public String getBillCSZ() {
    String ret = getString(BILLCITY);
    if (ret == null)
      ret = "";
    String state = getString(BILLSTATE);
    if ((state != null) && (state.length() > 0)) {
      if (ret.length() > 0)
        ret = ret + ", ";
      ret = ret + state;
    }
    String postal = getString(BILLPOSTALCODE);
    if ((postal != null) && (postal.length() > 0)) {
      if (ret.length() > 0)
        ret = ret + "  ";
      ret = ret + postal;
    }
    return ret;
  }
  
  /**
   * Same joining rules as getBillCSZ, applied to the ship columns.
   */
  public String getShipCSZ() {
    String ret = getString(SHIPCITY);
    if (ret == null)
      ret = "";
    String state = getString(SHIPSTATE);
    if ((state != null) && (state.length() > 0)) {
      if (ret.length() > 0)
        ret = ret + ", ";
      ret = ret + state;
    }
    String postal = getString(SHIPPOSTALCODE);
    if ((postal != null) && (postal.length() > 0)) {
      if (ret.length() > 0)
        ret = ret + "  ";
      ret = ret + postal;
    }
    return ret;
  }
  
  /**
   * Counts by walking the cursor once from first row to after-last, filtered on this customer's
   * _id; an empty result gives 0.
   */
  public int invoiceCount() {
    Cursor c = DBAccess.select("Select i.*, c.FullName from Invoice i left join Customer c on c._id = i.CustomerID", String.format(Locale.US, "i.CustomerID = %d", new Object[] { getID() }));
    int ret = 0;
    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
      ret++;
    c.close();
    return ret;
  }
  
  public String getTerms()
  {
    String ret = getString(TERMSREF);
    // In QBO mode TermsRef holds a Terms _id, which goes into the SQL with its single quotes
    // doubled. If no row matches, the stored reference is returned unchanged.
    if (DBOptions.options().getIsQBO()) {
      String id = (ret == null) ? null : ret.replace("'", "''");
      Cursor c = DBAccess.select(String.format("Select TermsName from Terms where _id = '%s'", new Object[] { id }));
      if ((c.getCount() > 0) && (c.moveToFirst())) {
        ret = c.getString(0);
      }
      c.close();
    }
    return ret;
  }
  
  public String getTaxCode() {
    String ret = getString(TAXCODE);
    // Same lookup as getTerms: in QBO mode the stored tax code id is mapped to SalesTax.TaxCode.
    if (DBOptions.options().getIsQBO()) {
      String id = (ret == null) ? null : ret.replace("'", "''");
      Cursor c = DBAccess.select(String.format("Select TaxCode from SalesTax where _id = '%s'", new Object[] { id }));
      if ((c.getCount() > 0) && (c.moveToFirst())) {
        ret = c.getString(0);
      }
      c.close();
    }
    return ret;
  }
  
  public boolean isTaxable()
  {
    // Only a stored 1 counts as taxable; 0 or any other value gives false.
    return getInt(TAXABLE) == 1;
  }
  
  public void setTerms(String text) {
    putString(TERMSREF, text);
  }
  
  public void setTaxCode(String text) { putString(TAXCODE, text); }
  

  /**
   * These characters end the leading number in bubblingNum and are stripped in bubblingName. None
   * of them are letters, so the case-insensitive compare works as an exact match.
   */
  private String[] sep = { ".", ",", "-" };
  
  // Leading part of the full name up to the first separator
  public String bubblingNum() {
    String ret = "";
    String s = getString(FULLNAME);
    int pos = 0;
    // Walks the name one character at a time, and FullName must not be null. For 12.Smith it stops
    // at the dot and gives 12; a name with no separator is returned whole.
    while (pos < s.length()) {
      String sub = s.substring(pos, pos + 1);
      for (String it : sep) {
        if (sub.equalsIgnoreCase(it))
          return ret;
      }
      ret = ret + sub;
      pos++;
    }
    return ret;
  }
  
  // Rest of the full name after the leading part, without leading separators
  public String bubblingName() {
    String ret = getString(FULLNAME);
    // Cuts off the bubblingNum prefix, then drops every leading separator. For 12.-Smith the
    // result is Smith, and a name with no separator gives an empty string.
    ret = ret.substring(bubblingNum().length());
    while (ret.length() > 0) {
      String sub = ret.substring(0, 1);
      boolean found = false;
      for (String it : sep) {
        if (sub.equalsIgnoreCase(it)) {
          found = true;
          break;
        }
      }
      if (!found)
        return ret;
      ret = ret.substring(1);
    }
    return ret;
  }
  
  public String getSelect() {
    return SQLSELECT;
  }
  
  public String[] getEncryptable() {
    // Lists 27 text columns; numeric and flag columns such as CreditLimit, TotalBalance, ParentID
    // and Taxable are left out.
    return new String[] { FULLNAME, ITEMNAME, CONTACT, BILLADDR1, BILLADDR2, BILLADDR3, BILLADDR4, BILLCITY, BILLSTATE, BILLPOSTALCODE, SHIPADDR1, SHIPADDR2, SHIPADDR3, SHIPADDR4, SHIPCITY, SHIPSTATE, SHIPPOSTALCODE, PHONE, FAX, EMAIL, TERMSREF, TAXCODE, SALESREPREF, PRICELEVEL, CUSTMESSAGE, BARCODENUM, QBLISTID };
  }
  


  public String getPrimaryKey()
  {
    // FullName, not _id, is reported as the primary key, the same way Category reports its name
    // column.
    return FULLNAME;
  }
}
