/*
 * Reads print settings from the Preferences key/value table and builds the ordered list of invoice
 * columns to print. The constructor fills that list once, so a later change to the table is seen
 * only by a new instance, while the boolean checks query the table on each call.
 */
package com.elveRel.sales.Data;

import android.database.Cursor;

import com.elveRel.Data.DBAccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PrintPreferences {
	public class ColumnOrder  {
		public String name;
		public int sequence;
		public double width;
		public String header;
	}
	public ArrayList<ColumnOrder> getColumnList() {
		return printOrder;
	}
		
	private final String[] cNames = new String[] {
		"Item",
		"Description",
		"Quantity",
		"Price",
		"Discount",
		"Total",
		"UPC",
		"UserField",
		"UserFieldTotal",
	};
	private ArrayList<ColumnOrder> printOrder;
	public PrintPreferences() {
		fillColumnList();
		}
	

	/**
	 * For each name, the key "Print" plus the name holds "include,sequence,width,header".
	 * "1,2,1.5,Qty" adds a column with sequence 2, width 1.5 and header Qty; missing values, and
	 * include flags other than 1, are skipped.
	 */
	private void fillColumnList() {
		printOrder = new ArrayList<ColumnOrder>();
		for (String n : cNames) {
			String value =getValue("Print" + n,"");
			if (value == null || value.length() <= 0)
				continue;
			String[] list = value.split(","); // Boolean, int, double, string
			boolean include = list[0].equalsIgnoreCase("1");
			if (include) {
				ColumnOrder col = new ColumnOrder();
				col.name = n;
				col.sequence = Integer.parseInt(list[1]);
				col.width = Double.parseDouble(list[2]);
				col.header = list[3];
				printOrder.add(col);
			}
		}
		// Sorts the columns by ascending sequence.
		Collections.sort(printOrder,new Comparator<ColumnOrder>() {

			@Override
			public int compare(ColumnOrder arg0, ColumnOrder arg1) {
				return arg0.sequence - arg1.sequence;
			}
		} );
		return;
	}

	public Cursor getPreferenceValue(String name) {
		 // Single quotes are doubled so the name stays inside the SQL literal.
		 String safeName = (name == null ? name : name.replace("'", "''"));
		 return DBAccess.select(String.format("Select OptionsValue from Preferences where OptionsName = '%s'", safeName));
	}
	public String getValue(String name, String defaultValue) {
		Cursor c = getPreferenceValue(name);
		// Uses the first row's value, or returns the default when there is no row.
		String val = (c.moveToFirst() ? c.getString(0) : defaultValue);
		c.close();
		return val;
		
	}


	public boolean PrintPriceOnSalesOrder() {		
		String value = getValue("PrintPriceSO", "0");
		return value.equalsIgnoreCase("1");
		
	}


	public boolean userFieldIsNumeric() {
		String value = getValue("PrintUserFieldTotal","0");
		// PrintUserFieldTotal holds the comma list, so only its leading include flag is checked.
		return value.startsWith("1");
	}
	public boolean printBillAddr() {
		String value = getValue("PrintBillAddr", "0");
		return value.equalsIgnoreCase("1");
	}

	public boolean printShipAddr() {
		String value = getValue("PrintShipAddr", "0");
		return value.equalsIgnoreCase("1");
	}

	public boolean printQtyTotals() {
		String value = getValue("PrintQtyTotal", "0");
		return value.equalsIgnoreCase("1");
	}
	public boolean printThanks() {
		// Any non-empty value counts as on, unlike the checks above, which need "1".
		String value = getValue("PrintThanks", "");
		return (value.length() > 0);
	}

}
