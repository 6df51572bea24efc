/*
 * Maps a row of the SalesRep table onto DBRow, keyed by its Initial column, with SQLSELECT as the
 * base query for every lookup.
 */
package com.elveRel.sales.Data;

import android.database.Cursor;

import com.elveRel.Data.DBRow;

public class Salesman extends DBRow {
    private static String DBTABLE = "SalesRep";
    public static final String INITIAL = "Initial";
    public static final String SQLSELECT = "Select s.* from SalesRep s";

    public Salesman() { clear(); };
    /**
     * The "s._id" column uses the "s" alias declared in SQLSELECT, so the two must change
     * together.
     */
    public Salesman(Long ID) { readFromID(SQLSELECT, ID, "s" + "." + "_id"); }
    public Salesman(Cursor Rawcsr) { ReadFromCursor(Rawcsr); }

    public String getTableName() { return DBTABLE; }

    public String getInitial() { return getString(INITIAL); }
    public void putInitial(String data) { putString(INITIAL, data); }

    /**
     * Initial is listed for encryption as well as being the primary key returned below.
     */
    public String[] getEncryptable(){ return new String[]{ INITIAL }; }

    @Override
    public String getPrimaryKey() { return INITIAL; }
    @Override
    public String getSelect() { return SQLSELECT; }
};
