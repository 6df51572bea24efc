/*
 * Holds one invoice, estimate or sales order row with the customer name joined in, plus its detail
 * lines and customer, both loaded lazily. A shared instance serves as the current invoice and is
 * reloaded through loadFromID. calculateInvoiceTotals removes zero-quantity lines, prices each
 * line and applies tax. updateDB then saves the header, the lines under the saved ID, and any
 * newly assigned number back to the options counters. Call updateInvoiceNum before updateDB so
 * that a fresh number is both stored on the row and recorded in the counters.
 */
package com.elveRel.sales.Data;

import android.database.Cursor;

import com.elveRel.Data.DBAccess;
import com.elveRel.Data.DBRow;

public class Invoice extends DBRow {
    private final static String DBTABLE = "Invoice";

    public static final String CUSTOMERID = "CustomerID";
    public static final String DETAILTOTAL = "DetailTotal";
    public static final String INVOICETOTAL = "InvoiceTotal";
    public static final String INVOICENUM = "InvoiceNum";
    public static final String INVOICEDATE = "InvoiceDate";
    public static final String ISQUOTE = "IsQuote";
    public static final String TERMSREF = "TermsRef";
    public static final String TAXABLETOTAL = "TaxableTotal";
    public static final String SALESTAX = "SalesTax";
    public static final String TAXPCT = "TaxPct";
    public static final String TAXCODE = "TaxCode";
    public static final String PONUMBER = "PONumber";
    public static final String TRANSTYPE = "TransType";
    public static final String CHECKNUMBER = "CheckNumber";
    public static final String PAYMENTMETHOD = "PaymentMethod";
    public static final String TRANNOTES= "TranNotes";
    public static final String SIGNATURE = "Signature";
    public static final String SALESMANNUM = "SalesmanNum";

    /**
     * The left join keeps invoices whose customer row is absent; FullName then reads as null.
     */
    public static final String SQLSELECT = "Select i.*, c.FullName from Invoice i " +
            "left join Customer c on c._id = i.CustomerID";

    /**
     * Built lazily by getInvoiceDetails or copyInvoiceDetails. clear resets it to null, so the
     * next access reloads the lines for the current ID.
     */
    private InvoiceDetails details;
    /**
     * One invoice is shared across callers. loadFromID replaces its contents instead of creating a
     * new object, so anyone holding the reference sees the new row.
     */
    private static Invoice mInvoice;
    public static void loadFromID(Long ID) {
        getInvoice().clear();
        getInvoice().readFromID(SQLSELECT, ID, "i._id");
    }
    public static Invoice getInvoice() {
        if(mInvoice == null) mInvoice = new Invoice();
        return mInvoice;
    }
    /**
     * Set only by updateInvoiceNum when it generates a number. updateDB reads it to know the
     * number must be written back to the options counter.
     */
    private boolean saveNextInvoiceNum;
    private Customer cust;

    public Invoice() {
        clear();
    }

    /**
     * Reads through the joined select, keyed by the qualified i._id because Customer also has an
     * _id column.
     */
    public Invoice(long ID) {
        clear();
        readFromID(SQLSELECT, ID, "i._id");
    }

    public Invoice(Cursor cr) {
        clear();
        ReadFromCursor(cr);
    }

    /**
     * The header is written first because the detail lines need this invoice's ID. Lines are saved
     * only if the header save succeeded.
     */
    public boolean updateDB() {
        boolean ok = super.updateDB();

        if(ok) {
            // Save the detail lines of this invoice
            getInvoiceDetails().saveItems(getID());
            // Only the counter for this invoice's type is advanced. An Estimate updates the
            // estimate counter, a Sales Order the sales order counter, and any other type the
            // invoice counter.
            if(saveNextInvoiceNum) {
                String num = getString(INVOICENUM);
                if(num != null && num.length() > 0) {
                    String key = getInvoiceType();
                    if(key.equalsIgnoreCase("Estimate")) {
                        DBOptions.options().setEstimateNum(num);
                    } else if(key.equalsIgnoreCase("Sales Order")) {
                        DBOptions.options().setSalesOrderNum(num);
                    } else {
                        DBOptions.options().setInvoiceNum(num);
                    }
                }
            }
        }

        return ok;
    }

    /**
     * Lines are removed only after the header delete succeeds.
     */
    public boolean deleteDB() {
        boolean ok = super.deleteDB();
        if(ok) {
            getInvoiceDetails().deleteAll();
        }
        return ok;
    }

    /**
     * Dropping the cached lines and customer makes them reload for whatever row is read next.
     * Resetting the flag means a loaded invoice does not rewrite the counters on save.
     */
    public void clear() {
        super.clear();
        details = null;
        cust = null;
        saveNextInvoiceNum = false;
    }

    /**
     * Does nothing if the invoice already has a number. Otherwise it takes the last number stored
     * for its type, passes it to Options.IncrNum and stores the result; the counter itself changes
     * only when updateDB succeeds.
     */
    public void updateInvoiceNum() {
        String num = getString(INVOICENUM);
        if(num == null || num.length() == 0) {
            String type = getInvoiceType();
            // getInvoiceType already fills an empty type, so this default is a second guard.
            if(type == null || type.length() == 0) {
                type = "Invoice";
            }
            if(type.equalsIgnoreCase("Estimate")) {
                num = Options.IncrNum(DBOptions.options().getEstimateNum());
            } else if(type.equalsIgnoreCase("Sales Order")) {
                num = Options.IncrNum(DBOptions.options().getSalesOrderNum());
            } else {
                num = Options.IncrNum(DBOptions.options().getInvoiceNum());
            }
            putString(INVOICENUM, num);
            saveNextInvoiceNum = true;
        }
    }

    /**
     * Any failure reading the column, such as a missing value, yields 0.
     */
    public long getCustomerID() {
        try {
            return getLong(CUSTOMERID);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reloads the customer when the cached one has a different ID, so a direct change to
     * CustomerID is picked up on the next call.
     */
    public Customer getCustomer() {
        if(cust == null || cust.getID() != getCustomerID()) {
            cust = new Customer(getCustomerID());
        }

        if(cust == null) {
            cust = new Customer();
        }

        return cust;
    }

    /**
     * FullName is also written into the row's values so the joined name matches the new customer
     * without rereading.
     */
    public void setCustomer(Customer cust) {
        putLong(CUSTOMERID, cust.getID());
        changeHash("FullName", cust.getString("FullName"));
        this.cust = cust;
    }

    /**
     * Copies lines only when no list is cached yet. If details were already loaded, the cached
     * list is returned and CopyThisID is ignored.
     */
    public InvoiceDetails copyInvoiceDetails(Long CopyThisID) {
        if(details == null) {
            details = new InvoiceDetails();
            details.copyItems(CopyThisID);
        }

        return details;
    }

    /**
     * Loads the lines for the current ID on first use; call clear or readFromID to force a reload.
     */
    public InvoiceDetails getInvoiceDetails() {
        if(details == null) {
            details = new InvoiceDetails();
            details.loadItems(getID());
        }

        return details;
    }

    /**
     * Shared by all invoices so that consecutive lines with the same inventory tax code reuse one
     * lookup.
     */
    private static TaxCode lastTaxCode;
    public void calculateInvoiceTotals() {
        double mInvoiceTotal = 0;
        double mDetailTotal = 0;
        double mTaxableTotal = 0;
        double mSalesTax = 0;
        double mTaxPct = 0;
        if(lastTaxCode == null) {
            lastTaxCode = new TaxCode();
        }
        InvoiceDetails details = getInvoiceDetails();
        // Loop through getting rid of empty rows
        for(int i = 0; i < details.size();) {
            InvoiceDetail d = details.item(i);
            if(d.getDouble(InvoiceDetail.QUANTITY) == 0) {
                details.delete(d);
            } else i++;
        }

        for(int i = 0; i < details.size(); i++) {
            InvoiceDetail d = details.item(i);
            // Rounds to cents: quantity 2 at a net price of 4.99 gives round(998.0) / 100 = 9.98.
            // getPrice has already applied the line discount.
            double lineamount = Math.round(d.getQuantity() * 100 * d.getPrice()) / 100.0;
            d.putDouble("LineAmount", lineamount);

            String code;
            mDetailTotal += lineamount;
            code = d.getInventory().getString("Taxcode");
            if(code != null && code.length() > 0) {
                // Reloads only when the code changes. The code is then compared again, so a lookup
                // that fails to load the code leaves the line untaxed.
                if(!code.equalsIgnoreCase(lastTaxCode.getString("TaxCode"))) {
                    lastTaxCode.readFromPrimaryKey(code);
                }
                if(code.equalsIgnoreCase(lastTaxCode.getString("TaxCode")) && lastTaxCode.getTaxable() == true) {
                    mTaxableTotal += lineamount;
                }
            }
        }
        Customer cust = getCustomer();
        mTaxPct = getTaxPct();

        // In this mode the percentage comes from the SalesTax row named by the invoice's tax code
        // and is stored on the invoice; with no code, the tax is 0.
        if(Options.isBmobileSalesConnected()) {
            SalesTax tax = new SalesTax();
            String code = getTaxCode();
            if(code != null && code.length() > 0) {
                tax.readFromPrimaryKey(code);
                mTaxPct = tax.getTaxPct();
                setTaxPct(mTaxPct);
            } else mTaxPct = 0;
        }
        // TaxPct is a percentage: a taxable total of 123.45 at 8 gives round(987.6) / 100 = 9.88.
        mSalesTax = Math.round(mTaxableTotal * mTaxPct) / 100.0;
        // A customer whose Taxable flag is 0 pays no tax, although TaxableTotal and TaxPct are
        // still stored.
        if(cust.getInt("Taxable") == 0) {
            mSalesTax = 0;
        }
        mInvoiceTotal = mDetailTotal + mSalesTax;

        putDouble(INVOICETOTAL, mInvoiceTotal);
        putDouble(DETAILTOTAL, mDetailTotal);
        putDouble(TAXABLETOTAL, mTaxableTotal);
        putDouble(TAXPCT, mTaxPct);
        putDouble(SALESTAX, mSalesTax);

    }

    public double getInvoiceTotal() {
        return getDouble(INVOICETOTAL);
    }

    public double getSalesTax() {
        return getDouble(SALESTAX);
    }

    public double getTaxableTOtal() {
        return getDouble(TAXABLETOTAL);
    }

    public double getDetailTotal() {
        return getDouble(DETAILTOTAL);
    }

    /**
     * Sums quantities, not amounts, over the active lines only.
     */
    public double getDetailQuantityTotal() {
        double mDetailTotal = 0;
        InvoiceDetails details = getInvoiceDetails();
        for(int i = 0; i < details.size(); i++) {
            InvoiceDetail d = details.item(i);
            mDetailTotal += d.getQuantity();
        }
        return mDetailTotal;
    }

    /**
     * An empty or blank type is written back as "Invoice", so reading the type can modify the row.
     */
    public String getInvoiceType() {
        String str = getString(ISQUOTE);

        if(str == null || str.trim().length() == 0) {
            str = "Invoice";
            putString(ISQUOTE, "Invoice");
        }

        return str;
    }

    public void setInvoiceType(String type) {
        putString(ISQUOTE, type);
    }

    public String getTerms() {
        return getString(TERMSREF);
    }

    public void setTerms(String term) {
        putString(TERMSREF, term);
    }

    /**
     * Looks up the Terms row by name and returns 0 when no terms are set or no row matches.
     */
    public long getTermsID() {
        String terms = getTerms();
        long termID = 0;
        if(terms != null && terms.length() != 0) {
            // Quotes are doubled so the name cannot break out of the SQL literal
            Cursor cr = DBAccess.select(String.format(
                    "Select _id from Terms where TermsName = '%s'", terms.replace("'", "''")));
            if(cr.moveToFirst()) {
                termID = cr.getLong(0);
            }
            cr.close();
        }
        return termID;
    }

    public String getTaxCode() {
        return getString(TAXCODE);
    }

    public void setTaxCode(String taxCode) {
        putString(TAXCODE, taxCode);
    }

    public double getTaxPct() { return getDouble(TAXPCT); }
    public void setTaxPct(double pct) { putDouble(TAXPCT, pct); }

    public String getPONumber() { return getString(PONUMBER); }
    public void setPONumber(String ponumber) { putString(PONUMBER, ponumber); }

    /**
     * The token is stored in the CreditCardNum column.
     */
    public void setToken(String token) {
        putString("CreditCardNum", token);
    }
    public String getToken() {
        return getString("CreditCardNum");
    }

    public void setCCName(String name) {
        putString("CreditCardName", name);
    }
    public String getCCName() {
        return getString("CreditCardName");
    }

    public String getTableName() { return DBTABLE; }
    public String getPrimaryKey() { return "";}
    public String[] getEncryptable() {
        return new String[]{
                null,
                "FullName",
        };
    }
    public String getSelect() {
        return SQLSELECT;
    }

    /**
     * Matches the alias given to Invoice in SQLSELECT.
     */
    public String getIdPrefix () { return "i."; }

    /**
     * Returns an empty PaymentMethod when no method is set, never null.
     */
    public PaymentMethod getPaymentMethod(){
        PaymentMethod payment = new PaymentMethod();
        String method = getString(PAYMENTMETHOD);
        if(method != null && method.length() > 0){
            payment.readFromPrimaryKey(method);
        }
        return payment;
    }

    /**
     * Clearing first drops the previous row's cached lines and customer before the new row is
     * read.
     */
    public void readFromID(Long ID){
        clear();
        super.readFromID(ID);
    }

}
