/*
 * Prints an invoice whose detail columns, header titles and footer options come from
 * PrintPreferences. initialize lays the preferred columns out from the right edge of the page
 * toward the left, wrapping onto extra rows when width runs out, then sorts them by row and
 * position. printReport, printPageHeader and getPrintValue all read that shared columnList.
 * setInvoice must be called before printing, since every print method reads invc. getPrintValue
 * adds to userFieldTotal while detail rows print, so the MSRP total is only meaningful after the
 * detail loop.
 */
package com.elveRel.sales.Reports;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;

import com.elveRel.Print.Report;
import com.elveRel.sales.Data.Customer;
import com.elveRel.sales.Data.DBOptions;
import com.elveRel.sales.Data.Invoice;
import com.elveRel.sales.Data.InvoiceDetail;
import com.elveRel.sales.Data.InvoiceDetails;
import com.elveRel.sales.Data.Options;
import com.elveRel.sales.Data.PrintPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class rptInvoiceCustomLayout extends Report
{
	/**
	 * A layout column that also carries the preference field name it prints, its header text and
	 * the row it sits on within each multi-row record; after initialize, row 0 is the first
	 * printed row.
	 */
	private class clsCol extends Report.Column 
	{
		public String name;
		public String title;
		public int line;
		
		public clsCol(double horiz, Position lpos, Position just) 
		{
			super(horiz, lpos, just);
		}
	}

	/**
	 * Footer amount column, placed on the Total column when one is configured, otherwise set by
	 * the fallback at the end of initialize.
	 */
	protected Column cTotal;
	protected Column cTotalDescr;
	protected Column cLineAmount;
	protected Column cShipAddr;
	protected Invoice invc;
	PrintPreferences pPrefs;
	private ArrayList<clsCol> columnList;
	/**
	 * Sum of quantity times the numeric UserField over printed detail rows; reset in initialize
	 * and filled by getPrintValue.
	 */
	private double userFieldTotal;
	
	public rptInvoiceCustomLayout(Context cont, int devId) 
	{
		super(cont, devId);
	}
	public void setInvoice(Invoice i)
	{
		invc = i;
	}

	@Override
	protected void initialize() 
	{
		super.initialize();
		
		userFieldTotal = 0;
		columnList = new ArrayList<rptInvoiceCustomLayout.clsCol>();
		pPrefs = new PrintPreferences();
		// lineNum counts wrapped rows downward from 0: the last preference column sits on row 0
		// and each wrap lowers the row number, so earlier columns end up on earlier rows.
		int lineNum = 0;
		double horiz = pageWidth;
		double newWidth;
		Position just;
		
		// Walks preferences from last to first with horiz as the current right edge. Example with
		// pageWidth 3.0: Total of width 0.8 is placed at 3.0, leaving 2.1; Description of width
		// 1.5 gets left edge 0.6, leaving 0.5; Item of width 1.0 no longer fits, so it wraps to
		// row -1 with left edge 2.0.
		for (int i = pPrefs.getColumnList().size() - 1; i >= 0; i--)
		{
			PrintPreferences.ColumnOrder co = (PrintPreferences.ColumnOrder) pPrefs.getColumnList().get(i);
			just = Position.Left;
			newWidth = horiz;
			// Not enough room left on this row, so layout restarts at the full page width on the
			// previous row number.
			if (horiz - co.width < 0.0)
			{
				newWidth = pageWidth;
				horiz = pageWidth;
				lineNum--;
			}
			// Numeric columns do not subtract their width: horiz stays the anchor, so the
			// right-justified value ends at the current right edge.
			if (Arrays.asList("Quantity", "Price", "Discount", "Total", "UserFieldTotal").contains(co.name)) // numeric fields (move them to the right)
			{
				if (co.name.equalsIgnoreCase("Total"))
				{
					// The footer label sits just left of the Total column and the footer amount
					// uses the Total column's own edge, so totals line up under the detail Total
					// values.
					cTotalDescr = new Column(newWidth - (co.width + 0.1), Position.Left, Position.Right);
					cTotal = new Column(newWidth, Position.Left, Position.Right);
				}
				just = Position.Right;
			}
			else if (co.name.equalsIgnoreCase("UserField")) 
			{
				// A numeric UserField is right-justified like the other numbers; otherwise it is
				// laid out as text from its left edge.
				if (pPrefs.userFieldIsNumeric())
				{
					just = Position.Right;
				}
				else
				{
					horiz -= co.width;
				}
			}
			else // Text based (Item, UPC, Description)
			{
				horiz -= co.width;
			}
			clsCol newcol = new clsCol(horiz, Position.Left, just);
			newcol.name = co.name;
			newcol.title = co.header;
			newcol.line = lineNum;
			// The next column's right edge is this column's right edge less its width and a 0.1
			// gap, taken from newWidth so it is also correct after a wrap.
			horiz = newWidth - (co.width + 0.1);
			columnList.add(newcol);
		}
		
		// Orders by row, then by horizontal position, so printing walks columns left to right, row
		// by row.
		Comparator<clsCol> comp = new Comparator<rptInvoiceCustomLayout.clsCol>() {

			@Override
			public int compare(clsCol first, clsCol second) {
				int c = first.line - second.line;
				if (c == 0) {
					c = Double.compare(first.horizontal, second.horizontal);
				}
				return c;
			}
		};
		// ln starts at the lowest row number, so the first sorted column already counts as the
		// start of a row.
		int ln = lineNum;
		boolean lineReset = true;
		Collections.sort(columnList, comp);
		for (clsCol clm : columnList) 
		{
			if (ln != clm.line)
			{
				ln = clm.line;
				lineReset = true;
			}
			// The first column of each row moves to the left margin when it is left-justified; a
			// right-justified first column keeps its position. In the example above, Item on row
			// -1 and Description on row 0 both move to 0.
			if (lineReset)
			{
				if (clm.justify == Position.Left) 
				{
					clm.horizontal = 0;
				}
				lineReset = false;
			}
			// Shifts row numbers to run from 0 upward: with lineNum -1, row -1 becomes 0 and row 0
			// becomes 1.
			clm.line -= lineNum;
		}
		
		// No Total column in the preferences, so the footer label and amount fall back to fixed
		// right-justified columns.
		if (cTotal == null) 
		{
			cTotalDescr = new Column(0, Position.Right, Position.Right);
			cTotal = new Column(-1, Position.Right, Position.Right);
		}
		cLineAmount = new Column(-0.2, Position.Right, Position.Right);
		cShipAddr = new Column(0.0, Position.Center, Position.Left);
	}

	@Override
	protected void printReport() 
	{
		double invcDetailTot = invc.getDetailTotal();
		double invcSalesTax = invc.getSalesTax();
		double invcTotal = invc.getInvoiceTotal();
		String notes = invc.getString("TranNotes");
		String payment = invc.getString("PaymentMethod");
		String printVal;
		
		setBold(true);
		clsCol currCol;
		int currLine;
		boolean printedLine;

		 // print the headers
		currLine = 0;
		printedLine = false;
		// Titles print on the rows set by initialize; nextLine runs only when the previous row
		// printed something, so a row with no titles takes no space.
		for (clsCol col : columnList) 
		{
			if (currLine != col.line) 
			{
				if (printedLine) 
				{
					nextLine();
				}
				currLine = col.line;
				printedLine = false;
			}
			if (col.title != null && col.title.length() > 0) 
			{
				currCol = col;
				print(currCol, col.title);
				printedLine = true;
			}
		}
		if (printedLine) 
		{
			nextLine();
		}
		
		// print the detail lines
		
		setBold(false);
		double totalQty = 0;
		InvoiceDetails invcDets = invc.getInvoiceDetails();
		// Each detail record prints as one or more rows under the same row-skipping rule as the
		// headers; quantities are summed for the optional total row.
		for (int i = 0; i < invcDets.size(); i++)
		{
			InvoiceDetail det = invcDets.item(i);
			totalQty += det.getQuantity();
			
			currLine = 0;
			for (clsCol col : columnList) 
			{
				if (currLine != col.line) 
				{
					if (printedLine) 
					{
						nextLine();
					}
					currLine = col.line;
					printedLine = false;
				}
				// getPrintValue also updates userFieldTotal for UserField columns, so this loop
				// must finish before the Total MSRP line prints.
				printVal = getPrintValue(col.name, det);
				if (printVal != null && printVal.length() > 0) 
				{
					currCol = col;
					print(currCol, printVal);
					printedLine = true;
				}
			}
			// Ends the record's last row and clears the flag so the next record does not skip a
			// line before its first row.
			if (printedLine) 
			{
				nextLine();
				printedLine = false;
			}
		}
		if (printedLine) 
		{
			nextLine();
		}
		
		if (pPrefs.printQtyTotals())
		{
			setBold(true);
			// Prints the quantity sum under each Quantity column on a single bold row; other
			// columns stay blank.
			for (clsCol c : columnList) 
			{
				if (c.name.equalsIgnoreCase("Quantity")) 
				{
					print(c, String.format("%.2f", totalQty));
				}
			}
			nextLine();
			setBold(false);
		}
		
		nextLine(2);
		
		print(cTotalDescr, "Sub Total");
		print(cTotal, String.format("%.2f", invcDetailTot), 1);
		// With Atlantic sales the tax line is left out, and a Total MSRP line from userFieldTotal
		// follows the total instead.
		if (!Options.isAtlanticSales()) {
			print(cTotalDescr, "Tax");
			print(cTotal, String.format("%.2f", invcSalesTax), 1);
		}
		print(cTotalDescr, "Total");
		print(cTotal, String.format("%.2f", invcTotal), 2);
		
		if (Options.isAtlanticSales()) 
		{
			print(cTotalDescr, "Total MSRP");
			print(cTotal, String.format("%.2f", userFieldTotal), 1);
		}
		
		// Tendered repeats the invoice total; a check payment gets its number appended, so "Check"
		// with number 105 prints "Check# 105".
		if (payment != null && payment.trim().length() > 0) 
		{
			print(cTotalDescr, "Tendered"); 
			print(cTotal, String.format("%.2f", invcTotal), 1);
			if (payment.toUpperCase().contains("CHECK")) 
			{
				payment += "# " + invc.getString("CheckNumber");
			}
			print(cTotalDescr, payment.trim(), 1);
		}
		
		nextLine(2);
		if (notes != null && notes.trim().length() > 0) {
			print(cCenter, "NOTES", 1);
			printWrap(cLeft, notes, pageWidth);
			nextLine(2);
		}
		
		// The stored signature image and its line print only when the byte array is non-empty.
		byte[] sig = invc.getByteArray("Signature");
		if (sig != null && sig.length > 0)
		{
			printImage(sig);
			print(cCenter, "__________________________", 1);
			print(cCenter, "Signature", 2);
		}
		if (pPrefs.printThanks())
		{
			print(cCenter, pPrefs.getValue("PrintThanks", ""), 2);
		}
	}

	/**
	 * Maps a field name, case-insensitively, to display text for one detail; an unknown name gives
	 * an empty string, which the print loop skips. Numbers use two decimals, except
	 * UserFieldTotal.
	 */
	protected String getPrintValue(String fieldName, InvoiceDetail det) 
	{
		String ret = "";
		if (fieldName.equalsIgnoreCase("Item")) {
			ret = det.getInventory().getString("FullName");
		} else if (fieldName.equalsIgnoreCase("Description")) {
			ret = det.getString("Description");
		} else if (fieldName.equalsIgnoreCase("Quantity")) {
			ret = String.format("%.2f", det.getQuantity());
		} else if (fieldName.equalsIgnoreCase("Discount")) {
			ret = String.format("%.2f", det.getDouble("Discount"));
		} else if (fieldName.equalsIgnoreCase("Price")) {
			ret = String.format("%.2f", det.getPrice());
		} else if (fieldName.equalsIgnoreCase("Total")) {
			ret = String.format("%.2f", det.getLineAmount());
		} else if (fieldName.equalsIgnoreCase("UPC")) {
			ret = det.getInventory().getString("UPC");
		} else if (fieldName.equalsIgnoreCase("UserField")) {
			// The UserField text is printed as is. Only with Atlantic sales is it parsed, adding
			// quantity times value to userFieldTotal; a non-numeric value adds 0 and its text
			// still prints.
			ret = det.getString("UserField");
			double num = 0;
			if (Options.isAtlanticSales())
			{
				try {
					num = Double.parseDouble(ret);
				} catch (Exception e) {
					ret = det.getString("UserField");
				}
			}
			
			userFieldTotal += (det.getQuantity() * num);
		} else if (fieldName.equalsIgnoreCase("UserFieldTotal")) {
			// Prints quantity times the numeric UserField through Double.toString, so 2.5 times 4
			// prints "10.0"; a missing or non-numeric value prints "0.00".
			double num = 0;
			ret = "0.00";
			try 
			{
				num = Double.parseDouble(det.getString("UserField"));
				ret = Double.toString(num * det.getQuantity());
			} catch (Exception e) {}
		}
		
		return ret;
	}

	/**
	 * Prints the logo, company block, date with PO number, invoice number with sales rep, then the
	 * customer's bill-to and ship-to addresses as preferences allow.
	 */
	@Override
	protected void printPageHeader() 
	{
		Bitmap b; 
		
		// The logo is decoded from the file path in the options only when that path is non-empty.
		if (DBOptions.options().getLogo() != null && DBOptions.options().getLogo().length() > 0) 
		{
			b = BitmapFactory.decodeFile(DBOptions.options().getLogo());
			printImage(b);
		}

		setFontBig();
		setBold(true);

		print(cCenter, DBOptions.options().getCompanyName(), 1);

		setFontNormal();
		setBold(false);

		String[] info = new String[] { DBOptions.options().getCompanyAddr1(),
				DBOptions.options().getCompanyAddr2(), Options.getCompanyCSZ(),
				DBOptions.options().getCompanyPhone1() };

		// Company lines that are null or empty are skipped, so no blank lines appear.
		for (int i = 0; i < info.length; i++)
		{
			if (info[i] != null && info[i].length() > 0)
			{
				print(cCenter, info[i], 1);
			}
		}

		nextLine();

		Date dt = invc.getDate("InvoiceDate");
		print(cLeft, DateFormat.format("MM/dd/yyyy hh:mm", dt).toString());
		String poNumber = invc.getString("PONumber");
		if (poNumber != null && poNumber.length() > 0) 
		{
			print(cLineAmount, String.format("PO #: %s", poNumber));
		}
		nextLine();
		
		print(cLeft, invc.getString("InvoiceNum"));
		if (DBOptions.options().getSalesID() != null
				&& DBOptions.options().getSalesID().length() > 0) 
		{
			print(cLineAmount,
					String.format("Sales Rep: %s", DBOptions.options()
							.getSalesID()));
		}

		nextLine(2);

		// Customer address info

		Customer cust = invc.getCustomer();

		String fullName = cust.getString("FullName");
		String shipAddr1 = cust.getString("ShipAddr1");
		String shipAddr2 = cust.getString("ShipAddr2");
		String billAddr1 = cust.getString("BillAddr1");
		String billAddr2 = cust.getString("BillAddr2");

		// With both addresses enabled they print side by side: each row prints the bill value at
		// cLeft and the ship value at cShipAddr, and only the second call passes a line count.
		if (pPrefs.printBillAddr() && pPrefs.printShipAddr()) 
		{
			print(cLeft, "Bill To:");
			print(cShipAddr, "Ship To:", 1);
			nextLine();
			print(cLeft, fullName);
			print(cShipAddr, fullName, 1);

			// Nulls become empty strings so the comparisons below cannot throw.
			if (shipAddr1 == null) shipAddr1 = "";
			if (shipAddr2 == null) shipAddr2 = "";

			if (!shipAddr1.equalsIgnoreCase(fullName)) 
			{
				print(cLeft, billAddr1);
				print(cShipAddr, shipAddr1, 1);
			}
			if (shipAddr2.length() > 0 && !shipAddr2.equalsIgnoreCase(shipAddr1)) 
			{
				print(cLeft, billAddr2);
				print(cShipAddr, shipAddr2, 1);
			}
			print(cLeft, cust.getBillCSZ());
			print(cShipAddr, cust.getShipCSZ(), 1);
		} else {
			if (pPrefs.printBillAddr()) 
			{
				print(cLeft, "Bill To:", 1);
				print(cLeft, fullName, 1);
				print(cLeft, billAddr1, 1);
				if (billAddr2 != null && billAddr2.length() > 0) 
				{
					print(cLeft, billAddr2, 1);
				}
				print(cLeft, cust.getBillCSZ(), 1);
			}

			if (pPrefs.printShipAddr()) 
			{
				print(cLeft, "Ship To:", 1);
				print(cLeft, fullName, 1);

				
				print(cLeft, shipAddr1, 1);
				if (shipAddr2 != null && shipAddr2.length() > 0) 
				{
					print(cLeft, shipAddr2, 1);
				}
				print(cLeft, cust.getShipCSZ(), 1);
			}
		}

		nextLine(2);
	}

	@Override
	protected void printPageFooter() {
	}
}
