/*
 * Builds a PDF log with one row for each invoice line that carries a cremation number, walking
 * invoices in InvoiceNum order. makePDF opens the output and loops over the lines; each row first
 * passes through pageCheck, which starts a new page via createNewPage once ypos passes DETAILMAXY,
 * and createNewPage redraws the ruled form and headers through drawForm. The pdf, font, pdfReport
 * and pageNum fields are the state these steps share, so makePDF sets them before the first page
 * is created.
 */
package com.elveRel.sales.Reports;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.format.DateFormat;

import com.elveRel.Data.DBAccess;
import com.elveRel.PdfWriter.Font;
import com.elveRel.PdfWriter.PDF;
import com.elveRel.PdfWriter.Page;
import com.elveRel.PdfWriter.PageObjects.RGB;
import com.elveRel.PdfWriter.PageSize.Letter;
import com.elveRel.sales.Data.DBOptions;
import com.elveRel.sales.Data.Invoice;
import com.elveRel.sales.Data.InvoiceDetail;
import com.elveRel.sales.Data.Options;
import com.elveRel.sales.PDFReport;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.GregorianCalendar;

public class rptCremation
{
    /**
     * Positions are in inches (chopString converts to points at 72 per inch); rows start at 0.8,
     * just below the heading band that ends at 0.65.
     */
    private final static double DETAILSTART = 0.8;
    /**
     * Once ypos passes 9.8 a new page begins, keeping rows inside the form's bottom edge at 10.0
     * (0.65 + 9.35).
     */
    private final static double DETAILMAXY = 9.8;
    private final static double DETAILHEIGHT = 0.3;

    private com.elveRel.PdfWriter.PDF pdf;
    private Font font;
    private Page page;
    private PDFReport pdfReport;
    private int pageNum;
    private Activity activity;

    public rptCremation(Activity parentActivity) {
        activity = parentActivity;
    }
    public File makePDF(Context context, String fullPath) {
        File file;
        // A null or empty fullPath falls back to DBAccess.externalPath("temp"); if that is also
        // empty, the file goes to app-private storage.
        String path = (fullPath == null || fullPath.length() <= 0) ? DBAccess.externalPath("temp") : fullPath;
        FileOutputStream fout = null;
        Cursor csr = null;
        pdf = null;
        pageNum = 0;
        try {
            if (path == null || path.length() == 0) {
                file = new File(context.getFilesDir().getAbsolutePath() + "/cremation.pdf");
                fout = context.openFileOutput("cremation.pdf", context.MODE_PRIVATE);
            }
            else {
                new File(path).mkdirs();
                path = path + "/cremation.pdf";
                file = new File(path);
                fout = new FileOutputStream(file);
            }
            pdf = new com.elveRel.PdfWriter.PDF(fout);
            pdfReport = new PDFReport();
            font = new Font(pdf, "Helvetica");
            // Only ids are selected; each invoice is then loaded by id before its detail lines are
            // read.
            csr = DBAccess.select("select _id from Invoice order by InvoiceNum");

            // The first page must exist before any row is drawn, since pdfReport draws onto the
            // page that createNewPage sets.
            createNewPage();
            Invoice oInv = new Invoice();
            double ypos = DETAILSTART;

            csr.moveToFirst();
            while (!csr.isAfterLast()) {
                // One Invoice object is reused for every id, so it is cleared before each load.
                oInv.clear();
                oInv.readFromID(csr.getLong(0));
                for (int i = 0; i < oInv.getInvoiceDetails().size(); i++) {
                    InvoiceDetail oLine = oInv.getInvoiceDetails().item(i);
                    String cremNum = oLine.getString("CremationNum");
                    if (cremNum == null || cremNum.length() == 0) continue;

                    ypos = pageCheck(ypos);
                    // A separator goes just above each row except the first on a page, where ypos
                    // still equals DETAILSTART.
                    if (ypos > DETAILSTART) pdfReport.drawLine(0, ypos-0.05, 7.75, ypos-0.05, 1.0);
                    pdfReport.resetLineVert(ypos);
                    pdfReport.setAlign(PDFReport.HorizontalAlign.Left);
                    font.setSize(12);
                    pdfReport.drawText(cremNum, 0.1, ypos);
                    // Each text is trimmed to its column width in inches, e.g. 1.4 for the pet
                    // name between the rules at 1.0 and 2.5.
                    pdfReport.drawText(chopString(oLine.getString("PetName"), 1.4), 1.1, ypos);
                    pdfReport.drawText(chopString(oLine.getString("OwnerName"), 0.9), 2.8, ypos);
                    pdfReport.drawText(chopString(oInv.getCustomer().bubblingNum(), 0.5), 3.8, ypos);
                    pdfReport.drawText(chopString(oInv.getCustomer().bubblingName(), 1.3), 4.3, ypos);
                    pdfReport.drawText(chopString(oLine.getString("DispCode"), 0.4), 6.85, ypos);
                    pdfReport.setAlign(PDFReport.HorizontalAlign.Right);
                    // Weight is right-aligned and rounded to whole units by %7.0f, e.g. 12.6
                    // prints as 13.
                    pdfReport.drawText(String.format("%7.0f", oLine.getDouble("Weight")), 7.6, ypos);
                    ypos += DETAILHEIGHT;
                }
                csr.moveToNext();
            }
        }
        catch (Exception ex) {
            // On failure the message is shown and null returned; the finally block still closes
            // the cursor and flushes and closes the output.
            Options.showAlert(activity, ex.getMessage());
            return null;
        }
        finally {
            if (csr != null) csr.close();
            try {
                if (pdf != null) pdf.flush();
                if (fout != null) fout.close();
            }
            catch (Exception ignored) {}
        }
        return file;
    }
    /**
     * Drops one character at a time from the end until the font width fits width * 72 points, e.g.
     * 0.5 inch allows 36 points; null or empty input comes back unchanged.
     */
    private String chopString(String s, double width) {
        while (s != null && s.length() > 0 && font.stringWidth(s) > width * 72.0) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
    /**
     * When ypos is past DETAILMAXY, writes a continuation note just below the last row, starts a
     * new page and returns DETAILSTART; otherwise returns ypos unchanged, e.g. 10.1 triggers a
     * break.
     */
    private double pageCheck(double ypos) throws Exception {
        if (ypos > DETAILMAXY) {
            pdfReport.drawText("Continued on next page...", 2.4, ypos + .15, 2.8);
            createNewPage();
            ypos = DETAILSTART;
        }
        return ypos;
    }
    /**
     * pageNum is incremented before the footer is drawn, so the first page reads "Page 1"; the
     * header date is the time the report is built.
     */
    private void createNewPage() throws Exception {
        page = new Page(pdf, Letter.PORTRAIT);
        pdfReport.setPage(page);
        pdfReport.setFont(font);
        pageNum++;

        drawForm(pdfReport);
        Date date = new Date();
        date.setTime(new GregorianCalendar().getTimeInMillis());

        font.setSize(14);
        pdfReport.setAlign(PDFReport.HorizontalAlign.Center);
        pdfReport.drawText("Daily Cremation Log", 4.0, 0.0);

        pdfReport.setAlign(PDFReport.HorizontalAlign.Right);
        pdfReport.drawText("Driver: " + DBOptions.options().getBubblingDriver(), 7.5, 0.0);
        pdfReport.drawText(String.format("Page %d", pageNum), 7.5, 10.0);

        pdfReport.setAlign(PDFReport.HorizontalAlign.Left);
        pdfReport.drawText(DateFormat.format("MM/dd/yyyy", date).toString(), 0.2, 0.0);
    }

    /**
     * Draws the heading band, outer box, vertical column rules and headings; any drawing exception
     * is swallowed, so the page still receives its title and rows.
     */
    private void drawForm(PDFReport pdf)
    {
        try {
            pdf.drawBox(0, 0.4, 7.75, 0.25, true, false, RGB.LIGHT_GRAY, 1.0);
            pdf.drawBox(0, 0.65, 7.75, 9.35, true, false, RGB.BLACK, 1.0);
            pdf.drawLine(1.0, 0.4, 1.0, 10.0, 1);
            pdf.drawLine(2.5, 0.4, 2.5, 10.0, 1);
            pdf.drawLine(2.75, 0.4, 2.75, 10.0, 1);
            pdf.drawLine(3.75, 0.4, 3.75, 10.0, 1);
            pdf.drawLine(4.25, 0.4, 4.25, 10.0, 1);
            pdf.drawLine(5.55, 0.4, 5.55, 10.0, 1);
            pdf.drawLine(6.8, 0.4, 6.8, 10.0, 1);
            pdf.drawLine(7.3, 0.4, 7.3, 10.0, 1);
            pdf.setAlign(PDFReport.HorizontalAlign.Center);
            pdf.getFont().setSize(10);
            pdf.drawText("Crem #", 0.5, 0.5);
            pdf.drawText("Pet Name", 1.75, 0.5);
            pdf.drawText("X", 2.625, 0.5);
            pdf.drawText("Owner", 3.25, 0.5);
            pdf.drawText("Cust #", 4.0, 0.5);
            pdf.drawText("Customer Name", 4.9, 0.5);
            pdf.drawText("Date Rec'd", 6.1, 0.5);
            pdf.drawText("Disp", 7.05, 0.5);
            pdf.drawText("Wt", 7.5, 0.5);
        }
        catch (Exception ex) { }
    }
}
