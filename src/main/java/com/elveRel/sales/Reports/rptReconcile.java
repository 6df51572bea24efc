/*
 * Prints a reconciliation list of every invoice with its customer, payment type and amount,
 * followed by subtotals per payment type and a grand total. The constructor loads payment types
 * from the PaymentMethod table behind a fixed "On Account" entry, initialize opens the invoice
 * cursor joined to customer names, and printReport walks that cursor while adding each amount to
 * the matching type's Total.
 */
package com.elveRel.sales.Reports;

import android.content.Context;
import android.database.Cursor;

import com.elveRel.Data.DBAccess;
import com.elveRel.Print.Report;
import com.elveRel.sales.Data.Invoice;
import com.elveRel.sales.Data.PaymentMethod;

import java.util.ArrayList;

public class rptReconcile extends Report 
{

	protected ArrayList<PaymentMethod> payTypes = new ArrayList<PaymentMethod>();
	protected Cursor csr;
	
	protected Column cCustomer;
	protected Column cPaytype;
	
	protected double widthCustomer;
	
	public rptReconcile(Context cont, int deviceID) 
	{
		super(cont, deviceID);
		
		// "On Account" comes first and collects invoices that have no payment method.
		PaymentMethod pt = new PaymentMethod();
		pt.clear();
		pt.putString("PayMethod", "On Account");
		payTypes.add(pt);
		
		// Database types follow in IsCard then name order, which sets the order of the subtotal
		// lines.
		Cursor cursor = DBAccess.select("Select * from PaymentMethod order by IsCard, PayMethod");
		cursor.moveToFirst();
		while (!cursor.isAfterLast())
		{
			pt = new PaymentMethod(cursor);
			payTypes.add(pt);
			cursor.moveToNext();
		}
		cursor.close();
	}

	@Override
	protected void initialize() 
	{
		super.initialize();
		
		csr = DBAccess.select("Select i.*, c.FullName from Invoice i left join Customer c on c._id = i.CustomerID", null);
		cCustomer = new Column(0.8, Position.Left, Position.Left);
		cPaytype = new Column(-1.4, Position.Right, Position.Left);
		widthCustomer = getColumnHorizontal(cPaytype) - getColumnHorizontal(cCustomer) - 0.1;
	}

	@Override
	protected void printReport() 
	{
		String payType;
		double invcTotal;
		double grandTotal = 0;
		
		// Totals are zeroed first so printing again does not add onto earlier sums.
		for (PaymentMethod pt : payTypes) {
			pt.putDouble("Total", 0.0);
		}
		
		csr.moveToFirst();
		while(!csr.isAfterLast())
		{
			Invoice invc = new Invoice(csr);
			// Each invoice's amount is its detail total plus sales tax.
			invcTotal = invc.getDetailTotal() + invc.getSalesTax();
			
			print(cLeft, invc.getString("InvoiceNum"));
			printWrap(cCustomer, invc.getString("FullName"), widthCustomer);

			payType = invc.getString("PaymentMethod");
			if (payType == null || payType.length() == 0) {
				payType = "On Account";
			}
			boolean added = false;
			// Matching is case-insensitive; a type missing from the list is appended with this
			// invoice's amount as its starting total.
			for (PaymentMethod pt : payTypes) {
				if (pt.getPayMethod().equalsIgnoreCase(payType)) {
					pt.putDouble("Total", pt.getDouble("Total") + invcTotal);
					added = true;
					break;
				}
			}
			if (!added) {
				PaymentMethod pt = new PaymentMethod();
				pt.putString("PayMethod", payType);
				pt.putDouble("Total", invcTotal);
				payTypes.add(pt);
			}
			
			print(cPaytype, payType);
			print(cRight, String.format("%7.2f", invcTotal));
			nextLine();
			
			grandTotal += invcTotal;
			csr.moveToNext();
		}
		
		nextLine();
		setBold(true);
		print(cLeft, "Pay Type Totals", 1);
		setBold(false);
		
        for (PaymentMethod pt : payTypes) {
	        invcTotal = pt.getDouble("Total");
	        // Types whose total is zero are left out of the subtotal list.
	        if (invcTotal != 0) {
		        print(cPaytype, pt.getPayMethod());
		        print(cRight, String.format("%10.2f", invcTotal), 1);
	        }
        }
        setBold(true);
        print(cLeft, "Total Sales");
        print(cRight, String.format("%7.2f", grandTotal), 2);
        setBold(false);
	}

	@Override
	protected void printPageHeader() 
	{
		setFontBig();
		setBold(true);
		print(cCenter, "Reconcile", 2);
		setFontNormal();
		
		print(cLeft, "Order #");
		print(cCustomer, "Customer");
		print(cPaytype, "Pay Type");
		print(cRight, "Amount", 1);
		
		setBold(false);
	}

	@Override
	protected void printPageFooter() 
	{
	}

}
