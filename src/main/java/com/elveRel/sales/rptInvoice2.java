/*
 * Builds a letter-size invoice PDF from one Invoice and returns the file it wrote. makePDF opens
 * the output, loads the logo, the optional signature and the font into fields, then calls
 * createNewPage. createNewPage draws the form grid, company header, invoice fields, customer block
 * and disclosure. The detail rows and notes are then wrapped into columns, and pageCheck starts a
 * fresh page through createNewPage whenever the running y passes DETAILMAXY. The fields hold the
 * shared drawing state, so every page repeats the same header. The signature and totals land only
 * on whichever page is current at the end.
 */
package com.elveRel.sales;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;

import com.elveRel.Data.DBAccess;
import com.elveRel.PdfWriter.Font;
import com.elveRel.PdfWriter.Image;
import com.elveRel.PdfWriter.PDF;
import com.elveRel.PdfWriter.Page;
import com.elveRel.PdfWriter.PageObjects.RGB;
import com.elveRel.PdfWriter.PageSize.Letter;
import com.elveRel.sales.Data.Customer;
import com.elveRel.sales.Data.DBOptions;
import com.elveRel.sales.Data.Invoice;
import com.elveRel.sales.Data.InvoiceDetail;
import com.elveRel.sales.Data.Options;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

public class rptInvoice2 {

    /**
     * Lowest y at which a detail or note row may start; it keeps rows above the rule that drawForm
     * draws at 6.25, where the totals area begins.
     */
    private static final double DETAILMAXY = 5.9;
    private Invoice invc;
    private PDFReport pr;
    private PDF pdf;
    private Activity activity;
    private Page page;
    private Font f1;
    private String disclosure;
    private Image image3;
    private Image imageSig;

    public rptInvoice2(Activity activity, Invoice invoice) {
        this.activity = activity;
        this.invc = invoice;
    }

    /**
     * Returns the written file, or null if any step throws, after showing an alert. A null or
     * empty PDFFolder falls back to the external "temp" path; if that is empty too, the file is
     * opened through openFileOutput in the app's private files directory, and pdfFile is built to
     * name that same path.
     */
    public File makePDF(Context context, String PDFFolder) {

        String dir;
        if (PDFFolder != null && PDFFolder.length() > 0) {
            dir = PDFFolder;
        } else {
            dir = DBAccess.externalPath("temp");
        }

        File pdfFile = null;
        FileOutputStream fos = null;
        pdf = null;
        String invoiceNum = invc.getString("InvoiceNum");
        // Example: InvoiceNum "1042" gives "invoice1042.pdf", and a null number gives
        // "invoice.pdf".
        String fnam = String.format("invoice%s.pdf", invoiceNum == null ? "" : invoiceNum);

        try {
            if (dir != null && dir.length() != 0) {
                File fDir = new File(dir);
                // The mkdirs result is not checked; if the directory is still missing, the
                // FileOutputStream constructor throws and the method returns null.
                fDir.mkdirs();
                String path = dir + "/" + fnam;
                pdfFile = new File(path);
                fos = new FileOutputStream(pdfFile);
            } else {
                pdfFile = new File(context.getFilesDir().getAbsolutePath() + "/" + fnam);
                fos = context.openFileOutput(fnam, Context.MODE_PRIVATE);
            }

            pdf = new PDF(fos);
            pr = new PDFReport();

            image3 = null;
            imageSig = null;

            String Logo = DBOptions.options().getLogo();
            File file = new File(Logo);
            if (file.exists()) {
                // try each image mode until the logo loads
                int[] bitsPerComponent = {1, 2, 3};
                for (int bits : bitsPerComponent) {
                    try {
                        FileInputStream in = new FileInputStream(file);
                        try {
                            // Each attempt opens a new stream on the file, because the previous
                            // one was read and then closed; break is reached only when the
                            // constructor returns.
                            image3 = new Image(pdf, in, bits);
                        } finally {
                            try { in.close(); } catch (Exception exC) { }
                        }
                        break;
                    } catch (Exception ex) {
                        image3 = null;
                    }
                }
                // If all three modes fail, image3 stays null, and createNewPage then draws no
                // logo.
                if (image3 != null) {
                    // Scales the logo to a height of 72; for example, a logo 144 high gets a zoom
                    // of 0.5.
                    double zoom = 72.0 / image3.getHeight();
                    image3.scaleBy(zoom);
                }
            }

            byte[] signatureData = invc.getByteArray("Signature");
            if (signatureData != null && signatureData.length > 0) {
                ByteArrayInputStream in1 = new ByteArrayInputStream(signatureData);
                // The signature is tried in mode 2 only, and unlike the logo a failure here
                // reaches the outer catch and aborts the whole PDF.
                imageSig = new Image(pdf, in1, 2);
            }

            // f1 is shared by every page; createNewPage, drawForm and the totals each call setSize
            // before drawing, because the previous step may have left a different size.
            f1 = new Font(pdf, "Helvetica");

            disclosure = context.getString(R.string.disclosures);

            createNewPage();

            // 3.8 is the first detail row, just under the column-caption band that drawForm draws
            // from 3.5 to 3.75; pageCheck resets y to the same value.
            double y = 3.8;
            for (int i=0; i< invc.getInvoiceDetails().size(); i++) {

                InvoiceDetail d = invc.getInvoiceDetails().item(i);

                String itemRnum = d.getInventory().getString("FullName");
                // Item and description are split on newlines, and line j of each is printed side
                // by side; once the shorter array runs out, it contributes blank strings.
                String[] itemRnumArr = itemRnum.split("\n");

                String desc = d.getString("Description");
                String[] descArr = (desc == null ? "" : desc).split("\n");

                // Checked before the quantity and amount are drawn, so they sit on the same page
                // as the first text row of their line.
                y = pageCheck(y);

                pr.resetLineVert(y);
                pr.setAlign(PDFReport.HorizontalAlign.Right);

                double qty = d.getQuantity();
                double cost = d.getLineAmount();

                // Special inventory types print only the extended amount, with no quantity.
                if (!d.getInventory().isSpecialType()) {
                    pr.drawText(String.format(Options.getQtyFormat(7),qty), 0.6, y);
                }
                pr.drawText(String.format("%7.2f", cost), 7.3, y);

                for (int j = 0; j < itemRnumArr.length || j < descArr.length; j++) {

                    String item = "";
                    if (j < itemRnumArr.length)
                        item = itemRnumArr[j].trim();

                    String body = "";
                    if (j < descArr.length)
                        body = descArr[j].trim();

                    // Each pass takes the prefix that measureLength fits into the column width
                    // (1.2 for the item, 4 for the description), removes it, and draws both pieces
                    // on one row, until both strings are used up. If the item fits in one row and
                    // the description needs three, the item column is blank on rows two and three.
                    do {
                        y = pageCheck(y);

                        pr.resetLineVert(y);
                        pr.setAlign(PDFReport.HorizontalAlign.Left);

                        String line1 = pr.measureLength(item, 1.2);
                        item = item.substring(line1.length()).trim();

                        String line2 = pr.measureLength(body, 4);
                        body = body.substring(line2.length()).trim();

                        pr.drawText(line1, 0.9, y);
                        pr.drawText(line2, 2.4, y);
                        // pr advances its own vertical position after drawing, so y follows it.
                        y = pr.getLineVert();

                    } while (item.length() > 0 || body.length() > 0);
                    y = pr.getLineVert();
                }
            }

            pr.setAlign(PDFReport.HorizontalAlign.Left);
            String notes = invc.getString("TranNotes") == null ? "" : invc.getString("TranNotes").trim();
            if (notes.length() > 0) {

                // The two leading newlines split into two empty entries, each drawn as a blank row
                // that separates the notes from the last detail line.
                notes = "\n\n" + notes;
                String[] noteArr = notes.split("\n");

                for (int i = 0; i < noteArr.length; i++) {

                    String body = noteArr[i];

                    do {
                        y = pageCheck(y);

                        pr.resetLineVert(y);

                        String line2 = pr.measureLength(body, 4);
                        body = body.substring(line2.length()).trim();

                        pr.drawText(line2, 2.4, y);
                        y = pr.getLineVert();

                    } while (body.length() > 0);

                    y = pr.getLineVert();
                }
            }
            // The signature is placed at fixed image coordinates (72, 504) and scaled to a height
            // of 60, with a signature line drawn beside it.
            if (imageSig != null) {
                imageSig.setPosition(72, 504);
                double width = 60;
                double zoom = width / imageSig.getHeight();
                imageSig.scaleBy(zoom);
                imageSig.drawOn(page);
                pr.drawText("X:___________________________________", 0.5, 7.15);
            }

            // Labels and figures are drawn after all rows, so they appear only on the last page.
            f1.setSize(12);
            pr.setAlign(PDFReport.HorizontalAlign.Right);
            pr.drawText("Sales Amount", 6.0, 6.4);
            pr.drawText("SalesTax", 6.0, 7.0);
            pr.drawText("Total", 6.0, 7.3);

            f1.setSize(12);
            pr.setAlign(PDFReport.HorizontalAlign.Right);
            pr.drawText(String.format("%7.2f", invc.getDetailTotal()), 7.3, 6.4);
            pr.drawText(String.format("%7.2f", invc.getSalesTax()), 7.3, 7.0);
            pr.drawText(String.format("%7.2f", invc.getInvoiceTotal()), 7.3, 7.3);

            // Rule between the SalesTax figure at 7.0 and the Total at 7.3.
            pr.drawLine(6.5, 7.2, 7.3, 7.2, 1);

        } catch (Exception ex) {
            Options.showAlert(activity, ex.getMessage());
            pdfFile = null;
        } finally {
            // Runs on success and on failure; flush has to come before close, or the buffered
            // document would never reach the stream.
            try {
                if (pdf != null)
                    pdf.flush();
                if (fos != null)
                    fos.close();
            } catch (Exception ignored) {
            }
        }
        return pdfFile;
    }

    /**
     * Returns y unchanged while it is at or under DETAILMAXY. Otherwise it writes the continuation
     * note just below the current row, starts a new page and returns 3.8. Callers must keep the
     * returned value, because the old y belongs to the previous page.
     */
    private double pageCheck(double y) throws Exception {
        if (y > DETAILMAXY) {
            pr.drawText("Continued on next page...", 2.4, y+.15, 2.8);
            y = 3.8;
            createNewPage();
        }
        return y;
    }

    /**
     * Replaces the current page and points pr at it and at f1 before anything is drawn. It reads
     * the options and the invoice again for every page.
     */
    private void createNewPage() throws Exception {

        page = new Page(pdf, Letter.PORTRAIT);
        pr.setPage(page);
        pr.setFont(f1);

        drawForm(pr);

        pr.setAlign(PDFReport.HorizontalAlign.Left);
        if (image3 != null) {
            image3.setPosition(72 / 2, 72 / 2);
            image3.drawOn(page);

            pr.drawText("", 0, .85);
        }

        f1.setSize(16);
        pr.drawText(DBOptions.options().getCompanyName(), 1.5, .20);

        // Company address lines stack 0.20 apart starting at 0.4, and empty lines are skipped so
        // the later ones move up.
        double y = .4;

        f1.setSize(12);
        if (DBOptions.options().getCompanyAddr1().length() > 0) {
            pr.drawText(DBOptions.options().getCompanyAddr1(), 1.5, y);
            y += .20;
        }

        if (DBOptions.options().getCompanyAddr2() != null && DBOptions.options().getCompanyAddr2().length() > 0) {
            pr.drawText(DBOptions.options().getCompanyAddr2(), 1.5, y);
            y += .20;
        }

        if (DBOptions.options().getCompanyCity().length() > 0
                || DBOptions.options().getCompanyState().length() > 0
                || DBOptions.options().getCompanyZip().length() > 0) {
            pr.drawText(DBOptions.options().getCompanyCity() + " " +
                            DBOptions.options().getCompanyState() + " " +
                            DBOptions.options().getCompanyZip(),
                    1.5, y);
        }

        // The contact block starts again at 1.3 along the left edge, below the logo and company
        // name.
        y = 1.3;
        if (DBOptions.options().getCompanyPhone1() != null && DBOptions.options().getCompanyPhone1().length() > 0) {
            pr.drawText("Ph: " + DBOptions.options().getCompanyPhone1() + "  ", 0, y);
            y += .20;
        }

        if (DBOptions.options().getCompanyPhone2() != null && DBOptions.options().getCompanyPhone2().length() > 0) {
            pr.drawText("Fax: " + DBOptions.options().getCompanyPhone2(), 0, y);
            y += .20;
        }

        if (DBOptions.options().getCompanyWeb() != null && DBOptions.options().getCompanyWeb().length() > 0) {
            pr.drawText(DBOptions.options().getCompanyWeb(), 0, y);
            y += .20;
        }

        if (DBOptions.options().getCompanyEmail() != null && DBOptions.options().getCompanyEmail().length() > 0) {
            pr.drawText(DBOptions.options().getCompanyEmail(), 0, y);
            y += .20;
        }

        pr.drawText("License #: ZZ123456", 0, y);

        f1.setSize(20);
        pr.setAlign(PDFReport.HorizontalAlign.Center);
        String invoiceType = invc.getInvoiceType();
        f1.setSize(12);
        pr.setAlign(PDFReport.HorizontalAlign.Right);
        pr.drawText(invoiceType + " #: " + invc.getString("InvoiceNum"), 7.8, .4);

        String paymentMethod = invc.getString("PaymentMethod");
		// An empty method prints "On Account"; any method containing "check" gets the check number
		// appended, so "Check" with "512" gives "Check# 512".
		if (paymentMethod == null || paymentMethod.length()==0) paymentMethod = "On Account";
		if (paymentMethod.toLowerCase().contains("check")) paymentMethod += "# " + invc.getString("CheckNumber");
        pr.setAlign(PDFReport.HorizontalAlign.Center);
        f1.setSize(12);
        // These values are centred on the same x positions as the captions that drawForm draws at
        // 3.0625.
        pr.drawText(paymentMethod, 1, 3.3);

        String salesRep = invc.getString("SalesmanNum");
		if (salesRep != null && salesRep.length() > 0) {
            pr.drawText(salesRep, 2.2, 3.3);
		}

        String terms = invc.getString("TermsRef");
		if (terms != null && terms.length() > 0) {
            pr.drawText(terms, 4, 3.3);
		}

        String poNum = invc.getPONumber();
		if (poNum != null && poNum.length() > 0) {
            pr.drawText(poNum, 5.9, 3.3);
		}

        Date d = invc.getDate("InvoiceDate");
        pr.drawText(DateFormat.format("MM/dd/yyyy", d).toString(), 7 , 3.3);

        pr.setAlign(PDFReport.HorizontalAlign.Left);
        f1.setSize(12);
        // The drawText calls below that pass no coordinates continue downward from this position.
        pr.drawText("SOLD TO", 5, 1);

        Customer customer = invc.getCustomer();

        String billAddr1 = customer.getString("BillAddr1");
        String[] addr;
        String city;
        // The billing address is used only when the connection flag is set and BillAddr1 is
        // non-empty; otherwise the shipping address is used.
        if (Options.isBmobileSalesConnected() && billAddr1 != null && billAddr1.length() != 0) {
            addr = new String[]{"BillAddr1", "BillAddr2", "BillAddr3", "BillAddr4"};
            city = customer.getBillCSZ();
        } else {
            addr = new String[]{"ShipAddr1", "ShipAddr2", "ShipAddr3", "ShipAddr4"};
            city = customer.getShipCSZ();
        }
        String fullName=customer.getString("FullName");
        String line1=customer.getString(addr[0]);
        // The customer name is printed unless the first address line already contains it.
        if (fullName != null) {
            if (line1 == null || !line1.contains(fullName))
                pr.drawText(fullName);
        }

        // Null or empty address lines are skipped, so the block has no gaps.
        for (String name : addr) {
            String addrLine = customer.getString(name);
            if (addrLine != null && addrLine.length() > 0)
                pr.drawText(addrLine);
        }
        pr.drawText(city);

        f1.setSize(8);
        pr.setAlign(PDFReport.HorizontalAlign.Left);
        // The disclosure text is drawn at 8 points on every page, starting at y 8, below the form.
        pr.drawText(disclosure, 0, 8, 7.5);
    }

    /**
     * Draws the grey caption bands at 3 and 3.5, the outlined body box, the column dividers and
     * the captions. Any exception is swallowed, so a failure here leaves the page without its grid
     * but does not stop the PDF. It leaves f1 at size 10, which the caller then resets.
     */
    private void drawForm(PDFReport pr) {
        try {
            pr.drawBox(0, 3, 7.5, .25, true, true, RGB.LIGHT_GRAY, 1);
            pr.drawBox(0, 3.5, 7.5, .25, true, true, RGB.LIGHT_GRAY, 1);
            pr.drawBox(0, 3.25, 7.5, 4.25, true, false, RGB.BLACK, 1);
            pr.drawLine(1.75, 3, 1.75, 3.5, 1);
            pr.drawLine(2.65, 3, 2.65, 3.5, 1);
            pr.drawLine(5.35, 3, 5.35, 3.5, 1);
            pr.drawLine(6.5, 3, 6.5, 3.5, 1);

            pr.drawLine(0.75, 3.5, 0.75, 6.25, 1);
            pr.drawLine(2.25, 3.5, 2.25, 6.25, 1);
            pr.drawLine(6.5, 3.5, 6.5, 6.25, 1);
            pr.drawLine(0, 6.25, 7.5, 6.25, 1);

            pr.drawLine(4.75, 6.25, 4.75, 7.5, 1);

            pr.setAlign(PDFReport.HorizontalAlign.Center);
            pr.getFont().setSize(10);
            pr.drawText("Payment Method", 1, 3.0625);
            pr.drawText("Sales Rep", 2.2, 3.0625);
            pr.drawText("Terms", 4, 3.0625);
            pr.drawText("Purchase Order", 5.9, 3.0625);
            pr.drawText("Date", 7, 3.0625);

            pr.drawText("Quantity", .4, 3.5625);
            pr.drawText("Item", 1.5, 3.5625);
            pr.drawText("Description", 3.8, 3.5625);
            pr.drawText("Extended Price", 7, 3.5625);

        } catch (Exception ignored) {
        }
    }

}
