/*
 * Builds a Letter-size PDF invoice from an Invoice and returns the written file, or null after
 * showing an alert if anything throws. makePDF opens the output stream, prepares the logo, the
 * optional signature and the font, and then calls createNewPage. createNewPage draws the grid
 * through drawForm, then the header and the customer block, on a fresh page. The detail loop draws
 * each line and wraps its description, calling pageCheck to start another page when the row passes
 * DETAILMAXY. Totals, notes and the signature go on whichever page is current when the loop ends.
 * The fields pdf, report, font and logoImage are shared with the helpers and must be set before
 * the first createNewPage call.
 */
package com.elveRel.sales.Reports;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;

import com.elveRel.Data.DBAccess;
import com.elveRel.PdfWriter.Font;
import com.elveRel.PdfWriter.Image;
import com.elveRel.PdfWriter.PDF;
import com.elveRel.PdfWriter.Page;
import com.elveRel.PdfWriter.PageObjects.RGB;
import com.elveRel.PdfWriter.PageSize.Letter;
import com.elveRel.sales.Data.Customer;
import com.elveRel.sales.Data.Invoice;
import com.elveRel.sales.Data.InvoiceDetail;
import com.elveRel.sales.Data.Options;
import com.elveRel.sales.PDFReport;
import com.elveRel.sales.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class rptInvoiceBubblingWell
{
	// Vertical bounds of the detail area, in inches
	private static final double DETAILSTART = 3.8;
	/**
	 * Rows are allowed up to 7.5 inches; pageCheck breaks the page only once a row exceeds this
	 * value.
	 */
	private static final double DETAILMAXY = 7.5;

	private Activity activity;
	private Invoice invc;
	/**
	 * The helper methods draw through these fields instead of taking parameters, so each one is
	 * assigned in makePDF before createNewPage runs.
	 */
	private PDF pdf;
	private PDFReport report;
	/**
	 * Stays null when the invoice has no signature bytes, which skips drawing the signature.
	 */
	private Image imageSig;
	private Image logoImage;
	private Page page;
	private Font font;

	public rptInvoiceBubblingWell(Activity activityIn, Invoice invoice)
	{
		activity = activityIn;
		invc = invoice;
	}

	public File makePDF(Context context, String invoicePath)
	{
		File file = null;
		String InvoicePath = "";
		String InvoiceNum= "";

		FileOutputStream stream = null;
		pdf = null;

		// A null or empty invoicePath falls back to the external "temp" directory.
		if (invoicePath!= null && invoicePath.length() > 0)
			InvoicePath = invoicePath;
		else
			InvoicePath = DBAccess.externalPath("temp");

		InvoiceNum = invc.getString("InvoiceNum");

		if (InvoiceNum == null)
			InvoiceNum = "";

		// For example, InvoiceNum "1042" gives "invoice1042.pdf", and a null number gives
		// "invoice.pdf".
		String fileName = String.format("invoice%s.pdf",InvoiceNum);

		try
		{
			// This branch runs only if externalPath returned null or empty; the File built here
			// names the same app-private location that openFileOutput writes.
			if (InvoicePath == null || InvoicePath.length() == 0)
			{
				file = new File(context.getFilesDir().getAbsolutePath() + "/" + fileName);
				stream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			}
			else
			{
				new File(InvoicePath).mkdirs();
				String name = InvoicePath + "/" + fileName;
				file = new File(name);
				stream = new FileOutputStream(file);
			}

			pdf = new PDF(stream);
			report = new PDFReport();

			imageSig = null;
			// The drawable is re-encoded as PNG bytes so the PDF Image can read it from a stream.
			Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), R.drawable.bubblinglogo);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
			byte[] logoImageBytes = bos.toByteArray();
			ByteArrayInputStream is = new ByteArrayInputStream(logoImageBytes);
			logoImage = new Image(pdf, is, 2);
			// Scales the logo to 72 points, one inch, tall; a 144-pixel-high bitmap gets a factor
			// of 0.5.
			logoImage.scaleBy(72.0 / logoImage.getHeight());

			byte[] bytes = invc.getByteArray("Signature");

			if (bytes != null && bytes.length > 0)
			{
				is = new ByteArrayInputStream(bytes);
				imageSig = new Image(pdf, is, 2);
			}

			font = new Font(pdf, "Helvetica");
			// Must come after font and logoImage are set, because createNewPage uses both.
			createNewPage();

			double detailLine = DETAILSTART;
			String[] items;

			for (int ii=0; ii < invc.getInvoiceDetails().size(); ii++)
			{
				InvoiceDetail invcD = invc.getInvoiceDetails().item(ii);
				String Description = invcD.getString("Description");

				// A null description becomes [""], so the wrap loop below still runs once and
				// draws an empty line.
				items = (Description == null ? "" : Description).split("\n");

				// Checked before the amounts so that the amounts and the first description line
				// land on the same page.
				detailLine = pageCheck(detailLine);

				//Now draw it all.
				font.setSize(9);
				report.resetLineVert(detailLine);
				report.setAlign(PDFReport.HorizontalAlign.Right);

				//If this is not a special line, print out the quantity and price.
				if (invcD.getInventory().isSpecialType() == false)
				{
					// "%7.0f" rounds half up, so a quantity of 2.5 prints as 3.
					report.drawText(String.format("%7.0f", invcD.getQuantity()), 0.6, detailLine);
					report.drawText(String.format("%7.2f", invcD.getPrice()), 6.4, detailLine);
				}

				report.drawText(String.format("%7.2f", invcD.getLineAmount()), 7.3, detailLine);

				//Draw the Description
				String text;
				String dLine;

				for (int ix = 0; ix < items.length; ix++)
				{
					if (ix < items.length)
						text = items[ix].trim();
					else
						text = "";

					// The do-while draws at least once, so blank lines still advance the row.
					do
					{
						detailLine = pageCheck(detailLine); //Possible New Page

						font.setSize(9);
						report.resetLineVert(detailLine);
						report.setAlign(PDFReport.HorizontalAlign.Left);

						// The returned string is treated as a prefix of text: its length is cut
						// from the front and the rest is trimmed and wrapped on the next pass, 4.2
						// inches per line.
						dLine = report.measureLength(text, 4.2);
						text = text.substring(dLine.length()).trim();
						report.drawText(dLine, 0.9, detailLine);

						detailLine = report.getLineVert();
					}
					while (text.length() > 0);

					detailLine = report.getLineVert();
				}
				// The pet line appears only when PetName is non-empty; the cremation form adds the
				// weight left-justified with no decimals, so 12.4 prints as "12".
				String PetName = invcD.getString("PetName");

				if (PetName != null && PetName.length() > 0)
				{
					String CremationNum = invcD.getString("CremationNum");
					String OwnerName = invcD.getString("OwnerName");
					double weight = invcD.getDouble("Weight");

					if (CremationNum != null  && CremationNum.length() > 0)
						text = String.format("Pet: %s, Owner: %s, Cremation #: %s, Weight: %-4.0f",PetName,OwnerName,CremationNum,weight);
					else
						text = String.format("Pet: %s, Owner: %s",PetName,OwnerName);

					report.drawText(text, 1.2, detailLine);
					detailLine = report.getVertPos();
				}
			}

			report.setAlign(PDFReport.HorizontalAlign.Left);
			font.setSize(12);

			// Totals sit at fixed positions below the 8.0 rule, whatever row the details ended on.
			report.setAlign(PDFReport.HorizontalAlign.Right);
			report.drawText("Sales Amount",6.0,8.15);
			report.drawText("SalesTax",6.0,8.75);
			report.drawText("Total",6.0,8.95);

			report.drawText(String.format("%7.2f", invc.getDetailTotal()), 7.3, 8.15);
			report.drawText(String.format("%7.2f", invc.getSalesTax()), 7.3, 8.75);
			report.drawText(String.format("%7.2f", invc.getInvoiceTotal()), 7.3, 8.95);

			report.drawLine(6.5,8.92, 7.3,8.92,1);

			report.setAlign(PDFReport.HorizontalAlign.Left);

			report.drawText("Notes:",0.2,8.05);
			String Notes = invc.getString("TranNotes");
			Notes = Notes == null ? "" : Notes.trim();
			if (Notes.length() > 0)
				report.drawText(Notes,0.2,8.2,4.3);

			report.drawText("We reseve the right to issue adjusted pricing (+/-) and/or information on a separate invoice based on any discrepancy revealed after this pickup.",0.2,8.70,4.3);

			if (imageSig != null)
			{
				// Coordinates here are in points, 72 per inch; the scale makes the signature 36
				// points tall, so a 144-pixel image gets 0.25.
				imageSig.setPosition(160.0, 720.0);
				double set = 36.0 / imageSig.getHeight();
				imageSig.scaleBy(set);
				imageSig.drawOn(page);
			}

			report.drawText("Released By: ________________________________",0.5, 10.0);


			report.setAlign(PDFReport.HorizontalAlign.Right);
			font.setSize(16);

			report.drawText("Thank You!", 7.3, 9.5);
		}
		catch (Exception ex)
		{
			// The finally block still flushes and closes the partly written PDF before null is
			// returned.
			Options.showAlert(activity,ex.getMessage());
			return null;
		}
		finally
		{
			// Errors while flushing or closing are swallowed, so they cannot replace the value
			// being returned.
			try
			{
				if (pdf != null)
					pdf.flush();
				if (stream != null)
					stream.close();
			}
			catch (Exception iex)
			{
			}
		}

		return file;
	}

	/**
	 * A row of 7.6 prints the continuation note at 7.75, opens a new page and returns 3.8. A row
	 * of exactly 7.5 is returned unchanged.
	 */
	private double pageCheck(double row) throws Exception
	{
		if (row > DETAILMAXY)
		{
			report.drawText("Continued on next page...", 2.4, row + 0.15, 2.8);
			createNewPage();
			return DETAILSTART;
		}

		return row;
	}

	private void createNewPage() throws Exception
	{
		// Each call starts a page and rebinds report to it, so drawing after this call goes to the
		// new page.
		page = new Page(pdf, Letter.PORTRAIT);

		report.setPage(page);
		report.setFont(font);

		drawForm(report);

		report.setAlign(PDFReport.HorizontalAlign.Left);

		logoImage.setPosition(36.0, 36.0);
		logoImage.drawOn(page);

		font.setSize(16);
		report.setAlign(PDFReport.HorizontalAlign.Right);
		String invoiceType = invc.getInvoiceType();
		report.drawText(invoiceType, 7.5, 0.2);

		font.setSize(12);
		report.setAlign(PDFReport.HorizontalAlign.Left);
		report.drawText(invc.getString("InvoiceNum"), 6.8, 0.4);

		String PaymentMethod = invc.getString("PaymentMethod");

		if (PaymentMethod == null || PaymentMethod.length() == 0)
			PaymentMethod = "On Account";

		// A method containing "check" in any case gets the check number, for example "Check"
		// becomes "Check# 1234".
		if (PaymentMethod.toLowerCase().contains("check"))
			PaymentMethod += "# " + invc.getString("CheckNumber");

		report.setAlign(PDFReport.HorizontalAlign.Center);
		font.setSize(10);
		// These values are centered under the column labels that drawForm places at x 1.0, 2.5,
		// 4.0 and 7.0; the PO number at 5.9 has no label there.
		double verpos = 3.30;

		report.drawText(PaymentMethod, 1.0, verpos);

		String TermsRef = invc.getString("TermsRef");

		if (TermsRef != null && TermsRef.length() > 0)
			report.drawText(TermsRef, 4.0, verpos);

		String poNumber = invc.getPONumber();

		if (poNumber != null && poNumber.length() > 0)
			report.drawText(poNumber, 5.9, verpos);

		String Sales_Bill = invc.getString("SalesmanNum");

		if (Sales_Bill != null && Sales_Bill.length() > 0)
			report.drawText(Sales_Bill, 2.5, verpos);

		Date date = invc.getDate("InvoiceDate");

		report.drawText(DateFormat.format("MM/dd/yyyy",date).toString(), 7.0, verpos);

		report.setAlign(PDFReport.HorizontalAlign.Left);
		font.setSize(12);

		double top = 1.75;
		// Drawing an empty string places the cursor at 1.75, and the one-argument drawText calls
		// below continue downward from it.
		report.drawText("", 0.0, top);

		Customer cust = invc.getCustomer();

		String[] Addresses = { "BillAddr1", "BillAddr2", "BillAddr3", "BillAddr4" };

		String AddressBSZ = cust.getBillCSZ();
		String CustName = cust.getString("FullName");
		String CustAddr = cust.getString(Addresses[0]);

		if (CustName != null && CustName.length() > 0)
			report.drawText(CustName);

		String AddrLine;
		for (int ix = 0; ix < 4; ix++)
		{
			AddrLine = cust.getString(Addresses[ix]);

			if (AddrLine == null)
				continue;

			// An address line is drawn only when FullName and BillAddr1 are both non-null, and it
			// is skipped if it is empty or already contained in the customer name.
			if (AddrLine.length() > 0 && CustName != null && CustAddr != null)
			{
				if (!CustName.contains(AddrLine))
					report.drawText(AddrLine);
			}
		}

		report.drawText(AddressBSZ);

		report.setAlign(PDFReport.HorizontalAlign.Center);
	}

	/**
	 * Draws the gray header bars at 3.0 and 3.5 inches, the outer box from 3.0 to 9.25, and the
	 * column dividers, then the labels. Exceptions are ignored so that a failed drawing step does
	 * not stop the page from being built.
	 */
	private void drawForm(PDFReport report)
	{
		try
		{
			report.drawBox(0.0,3.0, 7.5,0.25,true,false, RGB.LIGHT_GRAY,1.0);
			report.drawBox(0.0,3.5, 7.5,0.25,true,false, RGB.LIGHT_GRAY,1.0);
			report.drawBox(0.0,3.0, 7.5, 6.25, true, false, RGB.BLACK, 1.0);

			report.drawLine(1.75, 3.0, 1.75, 3.5, 1.0);
			report.drawLine(3.35, 3.0, 3.35, 3.5, 1.0);
			report.drawLine(6.5, 3.0, 6.5, 3.5, 1.0);

			report.drawLine(0.75, 3.50, 0.75, 8.0, 1.0);
			report.drawLine(5.5, 3.50, 5.5, 8.0, 1.0);
			report.drawLine(6.5, 3.50, 6.5, 8.0, 1.0);

			report.drawLine(0.0, 8.0, 7.5, 8.0, 1.0);
			report.drawLine(4.5, 8.0, 4.5, 9.25, 1.0);

			report.setAlign(PDFReport.HorizontalAlign.Center);
			report.getFont().setSize(10);
			report.drawText("Payment Method", 1.0, 3.0625);
			report.drawText("Sales Person", 2.5, 3.0625);
			report.drawText("Terms", 4.0, 3.0625);
			report.drawText("Date", 7.0, 3.0625);

			report.drawText("Quantity", 0.4, 3.5625);
			report.drawText("Description", 1.5, 3.5625);
			report.drawText("Unit Price", 6.0, 3.5625);
			report.drawText("Extended Price", 7.0, 3.5625);
		}
		catch (Exception ignored)
		{
		}
	}
}
