/*
 * Represents one invoice line, read with its inventory item, description and category names joined
 * in. Its price is net of a percentage discount, and its inventory item is cached until the line's
 * InventoryID changes.
 */
package com.elveRel.sales.Data;

import android.database.Cursor;

import com.elveRel.Data.DBAccess;
import com.elveRel.Data.DBRow;

import java.util.Locale;

public class InvoiceDetail extends DBRow {

	private final static String DBTABLE = "InvoiceDetail";
	//fields
	public static final String INVOICEID = "InvoiceID";
	public static final String INVENTORYID = "InventoryID";
	public static final String QUANTITY = "Quantity";
	public static final String SALESPRICE = "Price";
	public static final String LINEAMOUNT = "LineAmount";
	public static final String DISCOUNT = "Discount";
	public static final String DESCRIPTION = "Description";

	public static final String SQLSELECT =
			"Select d.*, i.FullName, i.ItemDesc, c.CategoryName from InvoiceDetail d " +
			"left join Inventory i on i._id = d.InventoryID " +
			"left join Category c on c._id = i.CategoryID";

	/**
	 * A null invoice ID becomes 0 in the filter. Locale.US keeps the number in plain ASCII digits
	 * inside the SQL text.
	 */
	public static Cursor GetAllForInvoice(Long invoiceID) {
		    return DBAccess.select(SQLSELECT, String.format(Locale.US, "d.InvoiceID = %d",
        		(invoiceID == null ? 0 : invoiceID)));
	}
	
	/**
	 * Cached item, replaced by getInventory when it no longer matches InventoryID.
	 */
	private Inventory inv;

	public InvoiceDetail() {
	    clear();
	}

	public InvoiceDetail(Long ID) {
		readFromID(SQLSELECT, ID, "d._id");
	}
	
	public InvoiceDetail(Cursor cr) {
	    ReadFromCursor(cr);
	}

	/**
	 * Any failure reading InventoryID yields 0.
	 */
	public long getInventoryID() {
		try {
		return this.getLong(INVENTORYID);
		} catch (Exception e) { return 0; }
	}
	
	public Inventory getInventory() {
		if(inv == null || inv.getID() != getInventoryID()) {
			inv = new Inventory(getInventoryID());
		}
		return inv;
	}
	
	public double getQuantity() {
		return this.getDouble(QUANTITY);
	}
	
	/**
	 * Discount is a percentage rounded to cents: a price of 20.00 with discount 15 gives
	 * round(300.0) / 100 = 3.00 off, returning 17.00.
	 */
	public double getPrice() {
		double price = this.getDouble(SALESPRICE);
		double discount = this.getDouble(DISCOUNT);
		discount = Math.round(price * discount) / 100.0;
		return price - discount;
	}
	
	public double getLineAmount() {
		return this.getDouble(LINEAMOUNT);
	}

	public void setInventoryID(long id) { putLong(INVENTORYID, id); }
	public void setQuantity(double q) { putDouble(QUANTITY, q); }
	public void setPrice(double p) { putDouble(SALESPRICE, p);}

	public String getTableName() {
		return DBTABLE;
	}

	public String getPrimaryKey() {
		return "";
	}

	public String getSelect() {
		return SQLSELECT ;
	}

	public String[] getEncryptable() {
		return new String[]{
				DESCRIPTION,
				null,
				"FullName",
				"ItemDesc",
				"CategoryName"
		};
	}

	/**
	 * Matches the d alias used for InvoiceDetail in SQLSELECT.
	 */
	public String getIdPrefix () { return "d.";}
	
}
