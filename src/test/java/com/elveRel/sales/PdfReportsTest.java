/*
 * Checks that an order's PDF and the cremation log are written and offered for sending. Setup
 * stores one customer and one invoice. The invoice has two lines and a PNG signature: 3 widgets at
 * 2.50, and 1 urn at 40.00 that carries a cremation number and a pet name. Each test drives a
 * screen to produce a report, then takes the chooser intent that screen started. It maps the
 * content URI back to the file and runs pdftotext or pdfimages on it as an external process.
 * Teardown empties the static feature list, so a feature one test adds does not reach the next.
 */
package com.elveRel.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.ContextMenu;
import android.widget.AdapterView;

import com.elveRel.sales.Data.Customer;
import com.elveRel.sales.Data.Inventory;
import com.elveRel.sales.Data.Invoice;
import com.elveRel.sales.Data.InvoiceDetail;
import com.elveRel.sales.Data.Options;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * The PDF reports as the app offers them: an order's PDF from InvoiceList's context menu and the
 * cremation log from ReportsMenu. Each file is read back with poppler's pdftotext and pdfimages.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfReportsTest {
	@Before
	public void startApp() throws Exception {
		AppStart.start();
		Customer cust = new Customer();
		cust.putString(Customer.FULLNAME, "Ann Lee");
		cust.updateDB();
		// The invoice total is 3 × 2.50 + 1 × 40.00 = 47.50, which is the figure
		// assertHoldsTheOrder looks for.
		Invoice inv = new Invoice();
		inv.putLong(Invoice.CUSTOMERID, cust.getID());
		inv.putString(Invoice.INVOICENUM, "000201");
		inv.putByteArray(Invoice.SIGNATURE, signature());
		inv.getInvoiceDetails().add(line("Widget", "Blue widget", 3, 2.50));
		// This line has a null description, so its row pattern has no description column between
		// "Urn" and the amounts.
		InvoiceDetail urn = line("Urn", null, 1, 40.00);
		// These fields are set by plain string keys; the cremation log expects "C-17 Rex", and the
		// BubblingWell layout expects "Cremation #: C-17".
		urn.putString("CremationNum", "C-17");
		urn.putString("PetName", "Rex");
		inv.getInvoiceDetails().add(urn);
		inv.calculateInvoiceTotals();
		assertTrue(inv.updateDB());
	}

	@After
	public void stop() throws Exception {
		// FileProvider keeps each authority's roots, which name this test's own data folder
		((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		Options.clearFeatureList();
		AppStart.stop();
	}

	/**
	 * Stores a fresh Inventory row for each line, so the product name shown on a line comes from
	 * that row's FULLNAME.
	 */
	private static InvoiceDetail line(String product, String description, double qty, double price) {
		Inventory item = new Inventory();
		item.putString(Inventory.FULLNAME, product);
		item.updateDB();
		InvoiceDetail line = new InvoiceDetail();
		line.setInventoryID(item.getID());
		line.putString(InvoiceDetail.DESCRIPTION, description);
		line.setQuantity(qty);
		line.setPrice(price);
		return line;
	}

	/** A pen stroke on white, as PNG bytes like InvoicePayment stores. */
	private static byte[] signature() throws Exception {
		// Draws one black diagonal on white; the plain order PDFs count this signature as their
		// single image.
		BufferedImage image = new BufferedImage(200, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 200, 60);
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(4));
		g.drawLine(10, 50, 190, 10);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	/** The PDF that the screen offered to send, copied out through its content URI. */
	private File offered(Activity screen) throws Exception {
		// This reads the next started activity from the shadow, so it must run after the action
		// that offered the report.
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("application/pdf", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// the reports write to the app's files, which the provider serves under "files"
		assertEquals("files", uri.getPathSegments().get(0));
		// Only the last path segment is joined to getFilesDir(), so the report is expected to lie
		// directly in that folder.
		return new File(screen.getFilesDir(), uri.getLastPathSegment());
	}

	private static String run(String... command) throws Exception {
		// Merging stderr into the output lets the assertion message show the tool's errors.
		// Reading everything before waitFor keeps the process from stalling on a full pipe.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(text, 0, p.waitFor());
		return text;
	}

	private static String text(File pdf) throws Exception {
		// With -layout, a table row stays on one text line, so the regexes can match fields
		// separated by runs of spaces; "-" sends the text to stdout.
		return run("pdftotext", "-layout", pdf.getPath(), "-");
	}

	/** Image count, from pdfimages' list (two header lines, then one line an image). */
	private static int images(File pdf) throws Exception {
		// With a header, a dashed rule and three image rows there are 5 lines, and 5 − 2 = 3. With
		// no images only the 2 header lines remain, giving 0.
		return run("pdfimages", "-list", pdf.getPath()).trim().split("\n").length - 2;
	}

	/**
	 * The menu info reports position 0, which is the first row of the list and the only stored
	 * order here.
	 */
	private File orderPdf(int menuItem) throws Exception {
		InvoiceList orders = Robolectric.buildActivity(InvoiceList.class).setup().get();
		orders.onContextItemSelected(new RoboMenuItem(menuItem) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		return offered(orders);
	}

	private static void assertHoldsTheOrder(String text) {
		assertTrue(text, text.contains("000201"));
		assertTrue(text, text.contains("Ann Lee"));
		// (?s) lets .* cross line breaks; the optional unit-price group accepts layouts that
		// either show or omit that column.
		assertTrue(text, text.matches("(?s).*3\\.0 +Widget +Blue widget +(2\\.50 +)?7\\.50.*"));
		assertTrue(text, text.matches("(?s).*1\\.0 +Urn +(40\\.00 +)?40\\.00.*"));
		assertTrue(text, text.contains("47.50"));
	}

	@Test
	public void anOrdersPdfHoldsItsLinesTotalsAndSignature() throws Exception {
		File pdf = orderPdf(3);
		assertHoldsTheOrder(text(pdf));
		assertEquals(1, images(pdf));
	}

	@Test
	public void anOrdersPdfWithDisclosuresCarriesThem() throws Exception {
		// Item 4 differs from item 3 only in adding the disclosure text that this test checks for.
		File pdf = orderPdf(4);
		String text = text(pdf);
		assertHoldsTheOrder(text);
		assertTrue(text, text.contains("All sales are subject to the terms agreed with the seller."));
		assertEquals(1, images(pdf));
	}

	@Test
	public void theBubblingWellInvoiceHasItsLogo() throws Exception {
		// The feature must be added before the screen is built; this layout prints the quantity as
		// "3" and shows the description without the product name.
		Options.addFeature("BubblingWell");
		File pdf = orderPdf(3);
		String text = text(pdf);
		assertTrue(text, text.contains("000201"));
		assertTrue(text, text.contains("Ann Lee"));
		assertTrue(text, text.matches("(?s).*3 +Blue widget +2\\.50 +7\\.50.*"));
		assertTrue(text, text.contains("Cremation #: C-17"));
		// the logo (an image and its transparency mask) and the signature
		assertEquals(3, images(pdf));
	}

	@Test
	public void theCremationLogListsTheNumberedLines() throws Exception {
		ReportsMenu menu = Robolectric.buildActivity(ReportsMenu.class).setup().get();
		// Items have to be populated before performItemClick can click row 3.
		shadowOf(menu.getListView()).populateItems();
		shadowOf(menu.getListView()).performItemClick(3);
		String text = text(offered(menu));
		assertTrue(text, text.matches("(?s).*C-17 +Rex.*"));
		// Only lines that carry a cremation number are listed, so the widget line must be absent.
		assertTrue(text, !text.contains("Blue widget"));
	}
}
