/*
 * Renders one invoice as a Letter-size PDF and returns the written file, or null when building it
 * fails. makePDF opens the output file and loads an optional logo and signature image. It then
 * starts the first page and prints the detail rows, the memo, the totals and the signature. While
 * rows are printed, pageCheck moves to a fresh page through createNewPage once a row would fall
 * below the detail area. createNewPage draws the grid through drawForm, then the company header,
 * invoice label, payment strip and sold-to block, so each page repeats them. All text and lines go
 * through the one PDFReport held in pr, whose page, font, alignment and running line position
 * carry over between calls. UseSC, set at the start of makePDF, chooses between two layouts.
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

public class rptInvoice {

    /**
     * Copied from Options.UseShortenedColumns() at the start of each makePDF call; drawForm,
     * createNewPage and the totals block read it to pick the layout.
     */
    private boolean UseSC;

    private Activity  activity;
    private Invoice   invc;
    private PDF       pdf;
    private Font      helveticaFont;
    private Page      page;
    private Image     logoImage;
    private Image     imageSig;
    /**
     * Shared writer that every drawing call goes through; createNewPage points it at each new
     * page, so text drawn afterward lands on the newest page.
     */
    private PDFReport pr;

    /**
     * Lowest baseline a detail row may start on before pageCheck breaks to a new page. The limit
     * is lower when shortened columns are on.
     */
    private static final double DETAILMAXY = (Options.UseShortenedColumns() ?  7.50 : 8.35);


    /**
     * Only stores the activity and invoice; all work happens in makePDF.
     */
    public rptInvoice(Activity activity, Invoice invoice) {
        this.activity = activity;
        invc   = invoice;
    }

    /**
     * Writes to exportPath when it is given, else to DBAccess.externalPath("temp"). If that is
     * also null or empty, it writes to the app's private files directory. The result is null
     * whenever an exception is caught, and an alert shows the message.
     */
    public File makePDF(Context context, String exportPath) {
        String path = exportPath;
        if (path == null || path.length() == 0) {
            path = DBAccess.externalPath("temp");
        }
        String invoiceNum = invc.getString("InvoiceNum");
        if (invoiceNum == null) {
            invoiceNum = "";
        }
        // An InvoiceNum of "1042" gives "invoice1042.pdf"; a null number gives "invoice.pdf".
        String fName = String.format("invoice%s.pdf", invoiceNum);
        File fileReal = null;
        FileOutputStream fout = null;
        pdf = null;
        UseSC = Options.UseShortenedColumns();
        try {
            if (path != null && path.length() != 0) {
                // Creates any missing folders so the FileOutputStream can open. An existing file
                // of the same name is overwritten.
                new File(path).mkdirs();
                path = path + "/" + fName;
                fileReal = new File(path);
                fout = new FileOutputStream(fileReal);
            } else {
                // The File is built from getFilesDir so the returned path matches where
                // openFileOutput writes.
                fileReal = new File(context.getFilesDir().getAbsolutePath() + "/" + fName);
                fout = context.openFileOutput(fName, Context.MODE_PRIVATE );
            }
            pdf = new PDF(fout);
            pr = new PDFReport();
            int sID;
            logoImage = null;
            imageSig = null;
            String papName = DBOptions.options().getLogo();
            File papFile = new File(papName);
            if (papFile.exists()) {
                // Try each image type in turn until the logo loads
                int[] jpegID = {1, 2, 3};
                for (int i = 0; i < jpegID.length; i++) {
                    sID = jpegID[i];
                    try {
                        // A new stream is opened for each attempt, because a failed decode may
                        // already have read part of the previous one.
                        FileInputStream fin = new FileInputStream(papFile);
                        try {
                            logoImage = new Image( pdf, fin, sID);
                        } finally {
                            try { fin.close(); } catch (Exception exC) { }
                        }
                        // Reached only when the Image constructor succeeds. On failure the catch
                        // falls through, clears logoImage and tries the next ID. If all three
                        // fail, the pages carry no logo.
                        break;
                    } catch (Exception ex) { }
                    logoImage = null;
                }
                if (logoImage != null) {
                    // Scales the logo to 72 units high; a 144-unit-high image gets factor 0.5.
                    logoImage.scaleBy(72.0 / logoImage.getHeight());
                }
            }

            byte[] bSig = invc.getByteArray("Signature");
            if (bSig != null && bSig.length > 0) {
                ByteArrayInputStream sin = new ByteArrayInputStream(bSig);
                sID = 2;
                // The signature is decoded with type 2 only. Unlike the logo, a failure here
                // reaches the outer catch and the whole PDF returns null.
                imageSig = new Image( pdf, sin, sID);
            }


            // Must exist before createNewPage, which hands this font to pr.
            helveticaFont = new Font(pdf, "Helvetica");
            createNewPage();

            // Print invoice details.
            double lineY = 3.8;
            for (int i = 0; i < invc.getInvoiceDetails().size(); i++) {
                InvoiceDetail detail = invc.getInvoiceDetails().item(i);
                String inv = detail.getInventory().getString("FullName");
                String[] invLines = inv.split("\n");
                String desc = detail.getString("Description");
                String[] descLines = (desc == null ? "" : desc).split("\n");


                // Checked before the numbers are drawn, so a row's quantity, price and amount land
                // on the same page as its first text line.
                lineY = pageCheck(lineY);
                helveticaFont.setSize(10);
                // Sets pr's running line to lineY; getLineVert later returns the baseline after
                // whatever was drawn.
                pr.resetLineVert(lineY);
                pr.setAlign(PDFReport.HorizontalAlign.Right);
                // Special inventory types print only the line amount, with no quantity or unit
                // price.
                if (!detail.getInventory().isSpecialType()) {
                    pr.drawText(String.format(Options.getQtyFormat(7), detail.getQuantity()),            0.6, lineY);
                    pr.drawText(String.format("%7.2f", detail.getPrice()),          6.4, lineY);
                }
                pr.drawText(String.format("%7.2f", detail.getLineAmount()),       7.3, lineY);

                // Runs for the longer of the two line lists. An item name of 1 line with a 3-line
                // description gives 3 passes, and the item column is empty on passes 2 and 3.
                for (int j = 0; j < invLines.length || j < descLines.length; j++) {
                    String line = "";
                    String dlin = "";
                    if (j < invLines.length ) {
                        line = invLines[j].trim();
                    }
                    if (j < descLines.length) {
                        dlin = descLines[j].trim();
                    }
                    do {
                        lineY = pageCheck(lineY);
                        helveticaFont.setSize(10);
                        pr.resetLineVert(lineY);
                        pr.setAlign(PDFReport.HorizontalAlign.Left);
                        // measureLength yields the leading part of the text that fits the width.
                        // Removing that many characters leaves the rest, which the do-while prints
                        // on the following lines until both columns are used up.
                        String line1 = pr.measureLength(line, 1.825);
                        line = line.substring(line1.length()).trim();
                        String dlin1 = pr.measureLength(dlin, UseSC ? 2.4 : 2.4);
                        dlin = dlin.substring(dlin1.length()).trim();
                        pr.drawText(line1,  0.9, lineY);
                        pr.drawText(dlin1, 2.975, lineY);
                        // Moves lineY to the next baseline after the wrapped piece just drawn.
                        lineY = pr.getLineVert();
                    } while (line.length() > 0 || dlin.length() > 0);
                    lineY= pr.getLineVert();
                }
            }

            pr.setAlign(PDFReport.HorizontalAlign.Left);
            String memo = invc.getString("TranNotes") == null ? "" : invc.getString("TranNotes").trim();
            if (memo.length() != 0) {
                // The two leading line breaks split into two empty strings. For example,
                // "\n\nPaid" splits into "", "" and "Paid", so the memo starts two blank lines
                // below the last detail.
                memo = "\n\n" + memo;
                String[] memoLines = memo.split("\n");
                for (String mLine : memoLines) {
                    do {
                        lineY = pageCheck(lineY);
                        helveticaFont.setSize(10);
                        pr.resetLineVert(lineY);
                        // Each empty memo line still passes through the loop once, drawing nothing
                        // but advancing lineY.
                        String mLine1 = pr.measureLength(mLine, UseSC ? 2.4 : 2.4);
                        mLine = mLine.substring(mLine1.length()).trim();
                        pr.drawText(mLine1, 2.975, lineY);
                        lineY = pr.getLineVert();
                    } while (mLine.length() > 0);
                    lineY = pr.getLineVert();
                }
            }


            // Totals sit at fixed positions below the detail area, whatever lineY reached, and so
            // appear only on the last page.
            helveticaFont.setSize(12);
            pr.setAlign(PDFReport.HorizontalAlign.Right);
            pr.drawText("Sales Amount", 6.0, (UseSC ? 8.15 : 8.90));
            pr.drawText("SalesTax",     6.0, (UseSC ? 8.75 : 9.25));
            pr.drawText("Total",        6.0, (UseSC ? 8.95 : 9.45));
            pr.drawText(String.format("%7.2f", invc.getDetailTotal()),  7.3, (UseSC ? 8.15 : 8.90));
            pr.drawText(String.format("%7.2f", invc.getSalesTax()),     7.3, (UseSC ? 8.75 : 9.25));
            pr.drawText(String.format("%7.2f", invc.getInvoiceTotal()), 7.3, (UseSC ? 8.95 : 9.45));
            // Rule across the amount column between the tax and total lines.
            pr.drawLine( 6.5, (UseSC ? 8.92 : 9.42),  7.3, (UseSC ? 8.92 : 9.42), 1);
            pr.setAlign(PDFReport.HorizontalAlign.Left);

            if (imageSig != null) {
                // Position is given in the image's units, unlike the pr coordinates. The image is
                // then scaled to 60 units high before drawing.
                imageSig.setPosition(98, (UseSC ? 630 : 673));
                double midpt = ((double) 60) / imageSig.getHeight();
                imageSig.scaleBy(midpt);
                imageSig.drawOn(page);
                pr.drawText("X:___________________________________", 0.5,  (UseSC ? 8.85 : 9.45));
            }
        } catch (Exception ex) {
            // Any failure while building shows the message and returns null. The partly written
            // file is left on disk.
            Options.showAlert(activity, ex.getMessage());
            fileReal = null;
        } finally {
            try {
                // Runs in finally so the document is flushed and the stream closed on both success
                // and failure. A flush failure also makes the result null.
                if (pdf != null)      { pdf.flush(); }
            } catch (Exception exF) {
                Options.showAlert(activity, exF.getMessage());
                fileReal = null;
            }
            try {
                if (fout != null)     { fout.close(); }
            } catch (Exception exF) { }
        }
        return fileReal;
    }

    /**
     * Leaves lineY unchanged while it is at or above DETAILMAXY. With full columns, lineY 8.4
     * exceeds 8.35, so the note prints at 8.55, a new page starts, and 3.8 is returned.
     */
    private double pageCheck(double lineY) throws Exception {
        if (lineY > DETAILMAXY) {
            pr.drawText("Continued on next page...", 2.975, lineY + 0.150, 2.8);
            createNewPage();
            lineY = 3.8;
        }
        return lineY;
    }

    /**
     * Needs pdf, pr and helveticaFont already set by makePDF. Each call adds a page and redraws
     * the grid and all header blocks on it.
     */
    private void createNewPage() throws Exception {

        page = new Page( pdf, Letter.PORTRAIT);
        pr.setPage(page);
        pr.setFont(helveticaFont);
        this.drawForm(pr);


        pr.setAlign(PDFReport.HorizontalAlign.Left);



        // Horizontal offset for the header text. With a logo, it is the logo width divided by 72
        // plus 0.20. A logo 144 units wide gives 2.0 + 0.20 = 2.20, so the text starts right of
        // the image.
        double miniMargin = 0;
        if (logoImage != null) {
            double midpt  = logoImage.getWidth() / 72.000;
            miniMargin = midpt + 0.20;
            // Placed at 36,36 in image units, independent of the pr coordinates used for text.
            logoImage.setPosition(36, 36);
            logoImage.drawOn(page);
        }

        // Print company label
        helveticaFont.setSize(18);
        pr.drawText(DBOptions.options().getCompanyName(), miniMargin, 0.20);
        helveticaFont.setSize(11);
        pr.drawText(DBOptions.options().getCompanyAddr1(), miniMargin,  0.45);
        // Tracks the next free header line. Each optional line that is printed pushes it down by
        // 0.13, so absent fields leave no gaps.
        double posY = 0.58;
        if (DBOptions.options().getCompanyAddr2() != null && DBOptions.options().getCompanyAddr2().length() > 0) {
            pr.drawText(DBOptions.options().getCompanyAddr2(), miniMargin,  0.58);
            posY =  0.71;
        }
        if (DBOptions.options().getCompanyCity().length() > 0 || DBOptions.options().getCompanyState().length() > 0 || DBOptions.options().getCompanyZip().length() > 0) {
            pr.drawText(DBOptions.options().getCompanyCity() + " " + DBOptions.options().getCompanyState() + " " + DBOptions.options().getCompanyZip(), miniMargin,  posY);
            posY =  posY + 0.13;
        }
        if (DBOptions.options().getCompanyPhone1() != null && DBOptions.options().getCompanyPhone1().length() > 0) {
            pr.drawText("Ph: " + DBOptions.options().getCompanyPhone1() + "  ", miniMargin, posY);
            posY =  posY + 0.13;
        }
        if (DBOptions.options().getCompanyPhone2() != null && DBOptions.options().getCompanyPhone2().length() > 0) {
            pr.drawText("Fax: " + DBOptions.options().getCompanyPhone2(), miniMargin, posY);
            posY =  posY + 0.13;
        }
        if (DBOptions.options().getCompanyWeb() != null && DBOptions.options().getCompanyWeb().length() > 0) {
            pr.drawText(DBOptions.options().getCompanyWeb(), miniMargin,  posY);
        }

        if (DBOptions.options().getCompanyFootnote() != null && DBOptions.options().getCompanyFootnote().length() > 0) {
            pr.setAlign(PDFReport.HorizontalAlign.Center);
            // Footnote is centered at 4.0 within a width of 7.5 near the page bottom; its height
            // depends on the layout.
            pr.drawText(DBOptions.options().getCompanyFootnote(), 4.0, (UseSC? 9.5 : 10.0) , 7.5);
        }


        // Print invoice label
        helveticaFont.setSize(16);
        pr.setAlign(PDFReport.HorizontalAlign.Right);
        // The big label at top right comes from getInvoiceType; the invoice number is printed
        // beneath it.
        String quoteLabel = invc.getInvoiceType();
        pr.drawText(quoteLabel, 7.5,  0.20);
        helveticaFont.setSize(12);
        pr.setAlign(PDFReport.HorizontalAlign.Left);
        // Print Invoice #
        pr.drawText(invc.getString("InvoiceNum"), 6.8,  0.40);




        // Print Payment labels
        String paymentString = invc.getString("PaymentMethod");
        if (paymentString == null || paymentString.length() == 0) {
            paymentString = "On Account";
        }
        // Any method containing "check", in any case, gets the check number appended, as in
        // "Check# 123".
        if (paymentString.toLowerCase().contains("check")) {
            paymentString = paymentString + "# " + invc.getString("CheckNumber");
        }
        String refString = invc.getString("TermsRef");
        String poString  = invc.getPONumber();
        String saleString = invc.getString("SalesmanNum");
        Date dt = invc.getDate("InvoiceDate");

        pr.setAlign(PDFReport.HorizontalAlign.Center);
        helveticaFont.setSize(12);

        // These values are centered under the payment strip headings that drawForm prints at
        // 3.0625.
        pr.drawText(paymentString, 1.0,  3.30);
        if ( refString != null && refString.length() > 0) {
            pr.drawText(refString, 4.0,  3.30);
        }
        if ( poString != null && poString.length() > 0) {
            pr.drawText(poString, (UseSC ? 5.9 : 6.0),  3.30);
        }
        if ( saleString != null && saleString.length() > 0) {
            pr.drawText(saleString, 2.5,  3.30);
        }
        pr.drawText(DateFormat.format("MM/dd/yyyy", dt).toString(), 7.0,  3.30);
        pr.setAlign(PDFReport.HorizontalAlign.Left);


        helveticaFont.setSize(12);
        // Text drawn after this without a position continues on pr's running line below SOLD TO.
        pr.drawText("SOLD TO", 0, 1.75);
        String []billLines;
        String billCSZ;
        Customer cust = invc.getCustomer();

        String billTest = cust.getString("BillAddr1");
        // Falls back to the shipping address when isBmobileSalesConnected() is false or the first
        // billing line is empty. The city, state and zip line follows the same choice.
        if (!Options.isBmobileSalesConnected() || billTest == null || billTest.length() == 0) {
            billLines = new String[] {
                    "ShipAddr1",
                    "ShipAddr2",
                    "ShipAddr3",
                    "ShipAddr4"
            };
            billCSZ = cust.getShipCSZ();
        } else {
            billLines = new String[] {
                    "BillAddr1",
                    "BillAddr2",
                    "BillAddr3",
                    "BillAddr4"
            };
            billCSZ = cust.getBillCSZ();
        }
        String name  = cust.getString("FullName");
        String addr1 = cust.getString(billLines[0]);
        // Skips the name when the first address line already contains it, so it is not printed
        // twice; with no address line the name is printed.
        if (name != null && (addr1 == null || !addr1.contains(name))) {
            // Skips the name when the first address line already contains it, so it is not printed
            // twice; with no address line the name is printed.
            pr.drawText(name);
        }
        for (String lineName : billLines) {
            addr1 =  cust.getString(lineName);
            if  (addr1 != null && addr1.length() > 0) {
                pr.drawText(addr1);
            }
        }
        pr.drawText(billCSZ);



        // Leaves alignment at Center on return; makePDF sets alignment again before each of its
        // own drawing steps.
        pr.setAlign(PDFReport.HorizontalAlign.Center);

    }

    /**
     * Draws the shaded heading bars, the outer box, the column dividers and the heading text. The
     * two layouts differ in where the detail area ends (8.00 or 8.75), where the item and
     * description divider sits, and the box height. Exceptions are swallowed, so a failure here
     * leaves the grid incomplete without stopping the page.
     */
    private void drawForm(PDFReport pr) {
        try {
            if (UseSC) {
                // Gray bars for payment details and column headings
                pr.drawBox(0.0, 3.00, 7.5, 0.25, true, true, RGB.LIGHT_GRAY, 1.0);
                pr.drawBox(0.0, 3.50, 7.5, 0.25, true, true, RGB.LIGHT_GRAY, 1.0);
                pr.drawBox(0.0, 3.00, 7.5, 6.25, true, false, RGB.BLACK, 1.0);
                pr.drawLine(1.75, 3.00, 1.75, 3.50, 1.0);
                pr.drawLine(3.35, 3.00, 3.35, 3.50, 1.0);
                pr.drawLine(5.35, 3.00, 5.35, 3.50, 1.0);
                pr.drawLine(6.50, 3.00, 6.50, 3.50, 1.0);

                pr.drawLine(.75, 3.5, .75, 8.00, 1.0);
                pr.drawLine(2.25, 3.5, 2.25, 8.00, 1.0);
                pr.drawLine(5.50, 3.5, 5.50, 8.00, 1.0);
                pr.drawLine(6.50, 3.5, 6.50, 8.00, 1.0);
                pr.drawLine(0, 8.00, 7.5, 8.00, 1.0);

                pr.drawLine(4.5, 8.00, 4.5, 9.25, 1.0);
                pr.setAlign(PDFReport.HorizontalAlign.Center);

                pr.getFont().setSize(10);
                pr.drawText("Payment Method",   1.0, 3.0625);
                pr.drawText("Sales Person",     2.5, 3.0625);
                pr.drawText("Terms",            4.0, 3.0625);
                pr.drawText("Purchase Order",   5.9, 3.0625);
                pr.drawText("Date",             7.0, 3.0625);

                pr.drawText("Quantity",       0.40, 3.5625);
                pr.drawText("Item",            1.50, 3.5625);
                pr.drawText("Description",    3.80, 3.5625);
                pr.drawText("Unit Price",     6.00, 3.5625);
                pr.drawText("Extended Price", 7.00, 3.5625);
            } else {
                pr.drawBox(0.0, 3.00, 7.5, 0.25, true, true, RGB.LIGHT_GRAY, 1.0);
                pr.drawBox(0.0, 3.50, 7.5, 0.25, true, true, RGB.LIGHT_GRAY, 1.0);
                pr.drawBox(0.0, 3.00, 7.5, 6.75, true, false, RGB.BLACK, 1.0);
                pr.drawLine(1.75, 3.00, 1.75, 3.50, 1.0);
                pr.drawLine(3.35, 3.00, 3.35, 3.50, 1.0);
                pr.drawLine(5.50, 3.00, 5.50, 3.50, 1.0);
                pr.drawLine(6.50, 3.00, 6.50, 3.50, 1.0);

                pr.drawLine(.75, 3.5, .75, 8.75, 1.0);
                pr.drawLine(2.875, 3.5, 2.875, 8.75, 1.0);
                pr.drawLine(5.50, 3.5, 5.50, 8.75, 1.0);
                pr.drawLine(6.50, 3.5, 6.50, 8.75, 1.0);
                pr.drawLine(0, 8.75, 7.5, 8.75, 1.0);

                pr.drawLine(4.5, 8.75, 4.5, 9.75, 1.0);
                pr.setAlign(PDFReport.HorizontalAlign.Center);

                pr.getFont().setSize(10);
                pr.drawText("Payment Method",   1.0, 3.0625);
                pr.drawText("Sales Person",     2.5, 3.0625);
                pr.drawText("Terms",            4.0, 3.0625);
                pr.drawText("PO",               6.0, 3.0625);
                pr.drawText("Date",             7.0, 3.0625);

                pr.drawText("Quantity",       0.40, 3.5625);
                pr.drawText("Item",            1.75, 3.5625);
                pr.drawText("Description",    4.05, 3.5625);
                pr.drawText("Unit Price",     6.00, 3.5625);
                pr.drawText("Extended Price", 7.00, 3.5625);
            }
        } catch (Exception ex) { }
    }


}
