/*
 * Represents a row of the TaxCode table through DBRow, exposing the taxable flag, the TaxPct rate
 * and the sales-tax code, with the TaxCode column as primary key. The setters return this so a new
 * row can be built in one chained expression, and the cursor constructor closes the cursor after
 * reading from it.
 */
package com.elveRel.sales.Data;

import android.database.Cursor;

import com.elveRel.Data.DBRow;

public class TaxCode extends DBRow {
    private static String DBTABLE = "TaxCode";
    public static final String SQLSELECT = "Select t.* from TaxCode t";
    public static final String TAXABLE = "Taxable";
    public static final String TAXCODE = "TaxCode";
    public static final String TAXRATE = "TaxPct";
    public static final String SALESTAXCODE = "SalesTaxCode";

    public TaxCode() { clear(); };
    public TaxCode(Long ID) { readFromID(SQLSELECT, ID, "t" + "." + "_id"); }
    /**
     * Takes ownership of the cursor: it is closed once the row is read, so a caller must not keep
     * iterating or reuse it afterwards.
     */
    public TaxCode(Cursor Rawcsr) {
        ReadFromCursor(Rawcsr);
        Rawcsr.close();
    }

    public String getTableName() { return DBTABLE; }
    public double getTaxRate() { return getDouble(TAXRATE); }
    public boolean getTaxable() { return getBoolean(TAXABLE); }
    public String getSalesTaxCode() { return getString(SALESTAXCODE); }
    public String getTaxCode() { return getString(TAXCODE); }

    public TaxCode setTaxCode(String code) { putString(TAXCODE, code); return this; }
    public TaxCode setTaxRate(double rate) { putDouble(TAXRATE, rate); return this; }
    public TaxCode setSalesTaxCode(String salestaxcode) { putString(SALESTAXCODE, salestaxcode); return this; }
    /**
     * The flag is stored as 1 or 0 in the Taxable column and read back by getTaxable through
     * getBoolean.
     */
    public TaxCode setTaxable(boolean yn) {
        putInteger(TAXABLE, yn ? 1 : 0);
        return this;
    }

    @Override
    public String getPrimaryKey() { return TAXCODE; }
    /**
     * readFromPrimaryKey compares the encrypted code, so the code is stored encrypted too.
     */
    @Override
    public String[] getEncryptable() { return new String[] { TAXCODE }; }
    @Override
    public String getSelect() { return SQLSELECT; }
};
