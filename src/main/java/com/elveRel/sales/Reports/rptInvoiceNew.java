/*
 * Prints an invoice in a fixed four-column layout of item, quantity, price and amount.
 * printPageHeader prints company details, date, PO number and sales rep, the ship-to customer and
 * column headings; printReport prints two rows per detail; printPageFooter adds notes, totals,
 * payment details, signature and a closing message. The invoice is passed to the constructor and
 * read by every print method.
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

import java.util.Date;

public class rptInvoiceNew extends Report {

	protected Column cItem;
	protected Column cQty;
	protected Column cPrice;
	protected Column cLineAmount;
	protected Invoice invc;
	protected double widthItem;
	protected double widthDescription;

	public rptInvoiceNew(Context cont, Invoice i, int deviceID) 
	{
		super(cont, deviceID);
		invc = i;
	}

	@Override
	protected void initialize() 
	{
		super.initialize();
		
		cItem = cLeft;
		// Amount, price and quantity are right-justified columns at offsets -0.2, -0.8 and -1.4;
		// the item column reuses cLeft.
		cLineAmount = new Column(-0.2, Position.Right, Position.Right);
		cPrice = new Column(-0.8, Position.Right, Position.Right);
		cQty = new Column(-1.4, Position.Right, Position.Right);
		
		// Description wrap width is the distance from the item column to the quantity column less
		// 0.5, keeping wrapped text short of the quantity column.
		widthItem = getColumnHorizontal(cQty) - getColumnHorizontal(cItem) - 0.5;
	}

	@Override
	protected void printReport() {
		
		InvoiceDetails invcDets = invc.getInvoiceDetails();
		for (int i = 0; i < invcDets.size(); i++) {
			InvoiceDetail det = invcDets.item(i);
			print(cLeft, det.getInventory().getString("FullName"));
			// Quantity uses the width-10 format from Options and money uses %10.2f; trim strips
			// the padding before printing.
			print(cQty, String.format(Options.getQtyFormat(10), det.getQuantity()).trim());
			print(cPrice, String.format("%10.2f", det.getPrice()).trim());
			print(cLineAmount, String.format("%10.2f", det.getLineAmount()).trim());

			nextLine();

			// The description wraps on its own rows beneath the item row.
			printWrap(cLeft, det.getString("Description"), widthItem);
			nextLine();
		}
	}

	@Override
	protected void printPageHeader() {
		// Print company name and info

		Bitmap b;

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
				DBOptions.options().getCompanyPhone1(),
				DBOptions.options().getCompanyPhone2(),
				DBOptions.options().getCompanyPhone3(),
				DBOptions.options().getCompanyWeb() };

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

		// SOLD TO info

		print(cLeft, "SOLD TO:");
		nextLine();

		Customer cust = invc.getCustomer();

		String fullName = cust.getString("FullName");
		String shipAddr1 = cust.getString("ShipAddr1");
		String shipAddr2 = cust.getString("ShipAddr2");

		print(cLeft, fullName, 1);

		if (shipAddr1 == null) shipAddr1 = "";
		if (shipAddr2 == null) shipAddr2 = "";

		if (!shipAddr1.equalsIgnoreCase(fullName)) 
		{
			print(cLeft, shipAddr1, 1);
		}
		if (shipAddr2.length() > 0 && !shipAddr2.equalsIgnoreCase(shipAddr1)) 
		{
			print(cLeft, shipAddr2, 1);
		}

		print(cLeft, cust.getShipCSZ(), 1);

		nextLine(1);

		setBold(true);
		print(cItem, "Item");
		print(cQty, "Qty");
		print(cPrice, "Price");
		print(cLineAmount, "Amount");
		nextLine();
		setBold(false);
	}

	@Override
	protected void printPageFooter() 
	{
		nextLine();
		String notes = invc.getString("TranNotes");
		// Notes get a "Notes:" heading after two blank lines and wrap at the full page width.
		if (notes != null && notes.trim().length() > 0) 
		{
			notes = "\n\nNotes:\n" + notes.trim(); 
			printWrap(cLeft, notes, pageWidth);
			nextLine();
		}
		
		setBold(true);
		nextLine();

		// Sub-total and tax rows appear only when the sales tax is non-zero; the total always
		// prints.
		if (invc.getSalesTax() != 0) 
		{
			print(cPrice, "Sub-total");
			print(cLineAmount, String.format("%10.2f", invc.getDetailTotal()));
			nextLine();

			print(cPrice, "Sales Tax");
			print(cLineAmount, String.format("%10.2f", invc.getSalesTax()));
			nextLine();
		}
		print(cPrice, "Total");
		print(cLineAmount, String.format("%10.2f", invc.getInvoiceTotal()));
		nextLine();

		// show paid by info at the bottom of the ticket
		String paidBy;
		
		paidBy = invc.getString("PaymentMethod");

		// An empty or missing payment method prints "Charge to Account"; a check payment gets its
		// check number appended.
		if (paidBy != null && paidBy.length() != 0) 
		{
			if (paidBy.toLowerCase().contains("check")) 
			{
				paidBy += "# " + invc.getString("CheckNumber");
			}

			print(cCenter, String.format("Paid by: %s", paidBy));
			try
			{
				// If getCCName returns null, the contains call throws and the catch skips the card
				// line.
				String ccName = invc.getCCName();
			
				if (ccName.contains("|"))
				{
					// The card info is everything after the first "|":
					// "Name|1234" gives "1234". It is printed only for credit payments.
					String cardInfo = ccName.substring(ccName.indexOf("|") + 1);
	
					if (paidBy.toLowerCase().contains("credit") && cardInfo != null && cardInfo.length() > 0) 
					{
						nextLine();
						print(cCenter, "Card: " + cardInfo);
					}
				}
			}
			catch(NullPointerException ne)
			{
			}
			
		} else {
			print(cCenter, "Charge to Account");
		}

		nextLine(2);
		setBold(false);
		
		byte[] sig = invc.getByteArray("Signature");
		if (sig != null && sig.length > 0)
		{
			printImage(sig);
			print(cCenter, "__________________________", 1);
			print(cCenter, "Signature", 2);
		}

		setBold(true);
		// Print the "Thank you" or Footnote

		if (DBOptions.options().getCompanyFootnote() != null
				&& DBOptions.options().getCompanyFootnote().length() > 0) 
		{
			// A company footnote wraps at width 3.5 and replaces the default thank-you line.
			printWrap(cLeft, DBOptions.options().getCompanyFootnote(), 3.5);
			nextLine();
		} else {
			print(cCenter, "Thank you for your business!", 1);
		}
		setBold(false);
	}
}
