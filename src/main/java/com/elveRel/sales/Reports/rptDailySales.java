/*
 * Prints a Daily Sales report through the Report base class: one row per invoice with its number,
 * customer name and detail total plus sales tax, then a bold grand total. initialize opens the
 * cursor and defines the customer column, so it must run before printReport, which reads and
 * closes that cursor.
 */
package com.elveRel.sales.Reports;

import android.content.Context;
import android.database.Cursor;

import com.elveRel.Data.DBAccess;
import com.elveRel.Print.Report;
import com.elveRel.sales.Data.Invoice;

public class rptDailySales extends Report
{
    protected Column cCustomer;
    protected Cursor csr;

    public rptDailySales(Context context, int landscape) { super(context, landscape); }

    @Override
    protected void initialize() {
        super.initialize();
        // The left join keeps invoices with no matching customer; their FullName comes back null.
        csr = DBAccess.select("Select i.*, c.FullName from Invoice i" +
                " left join Customer c on c._id = i.CustomerID", null);
        cCustomer = new Column(1.2, Position.Left, Position.Left);
    }
    @Override
    protected void printReport()
    {
        Double runTotal = 0.0;
        csr.moveToFirst();
        while (! csr.isAfterLast()) {
            // Each Invoice is built from the current joined row, so the FullName column is
            // readable through getString.
            Invoice inv = new Invoice(csr);
            double invTotal = inv.getDetailTotal() + inv.getSalesTax();
            print(cLeft, inv.getString("InvoiceNum"));
            print(cCustomer, inv.getString("FullName"));
            print(cRight, String.format("%7.2f", invTotal));
            nextLine();
            runTotal += invTotal;
            csr.moveToNext();
        }
        // The cursor is closed here, so printReport can run only once per initialize.
        csr.close();
        nextLine();
        setBold(true);
        print(cLeft, "Totals");
        print(cRight, String.format("%7.2f", runTotal), 1);
        setBold(false);
    }
    @Override
    protected void printPageHeader() {
        setFontBig();
        setBold(true);
        print(cCenter, "Daily Sales", 2);
        setFontNormal();

        print(cLeft, "Order #");
        print(cCustomer, "Customer");
        print(cRight, "Amount", 1);
        setBold(false);
    }
    @Override
    protected void printPageFooter() { }
}
