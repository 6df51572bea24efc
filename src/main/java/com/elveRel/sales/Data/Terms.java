/*
 * Maps a row of the Terms table through DBRow, keyed by TermsName, which is also the one column
 * marked for encryption. Only the name has typed accessors; the due-day and discount columns have
 * just their name constants here.
 */
package com.elveRel.sales.Data;

import android.database.Cursor;

import com.elveRel.Data.DBRow;

public class Terms extends DBRow {
    private static String DBTABLE = "Terms";
    public static final String SQLSELECT = "Select t.* from Terms t";
    public static final String TERMNAME = "TermsName";
    public static final String DUENEXTMONTHDAYS = "DueNextMonthDays";
    public static final String DAYOFMONTHDUE = "DayOfMonthDue";
    public static final String STDDUEDAYS = "StdDueDays";
    public static final String STDDISCOUNTDAYS = "StdDiscountDays";
    public static final String DISCOUNTPCT = "DiscountPct";
    public static final String DISCOUNTDAYOFMONTH = "DiscountDayOfMonth";

    public Terms() { clear(); };
    public Terms(Long ID) { readFromID(SQLSELECT, ID, "t._id"); }
    /**
     * Closes the passed cursor after reading from it, so a caller walking a cursor must not hand
     * it in here and then move to the next row.
     */
    public Terms(Cursor Rawcsr) {
        ReadFromCursor(Rawcsr);
        Rawcsr.close();
    }

    public String getTableName() { return DBTABLE; }
    public String getTermName() { return getString(TERMNAME); }
    public void setTermName(String s) { putString(TERMNAME, s); }

    @Override
    public String[] getEncryptable() {
        return new String[]{ TERMNAME };
    }

    @Override
    public String getPrimaryKey() { return TERMNAME; }
    public String getSelect() { return SQLSELECT; }
}
