/*
 * Walks whole order flows through the real screens, from InvoiceList through the customer,
 * product, line, payment and card screens, over data seeded in startApp: one taxable customer, a
 * taxed item and an untaxed one, three payment methods, a term and an 8.25 percent tax rate.
 * Navigation is simulated. child() takes the intent a screen last started for a result, starts the
 * target from it and remembers the pair. back() asserts that the child finished, feeds its result
 * to the parent, then pauses and resumes the parent and drains the main looper. A child must be
 * opened through child() before back() is called for it, because back() looks up the request that
 * child() stored. Assertions read both the screens' fields and the rows written to the database.
 */
package com.elveRel.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.elveRel.Data.DBAccess;
import com.elveRel.Scan.bMobileScanConstants;
import com.elveRel.sales.Data.Customer;
import com.elveRel.sales.Data.DBOptions;
import com.elveRel.sales.Data.Inventory;
import com.elveRel.sales.Data.Invoice;
import com.elveRel.sales.Data.PaymentMethod;
import com.elveRel.sales.Data.TaxCode;
import com.elveRel.sales.Data.Terms;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Orders from InvoiceList, as a user takes them: each screen is started from the intent the one
 * before it started, and its result is handed back the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
	/**
	 * Maps each child screen to the intent that started it; back() returns that intent to the
	 * parent as the request the result answers.
	 */
	private final Map<Activity, Intent> requests = new HashMap<Activity, Intent>();
	/**
	 * Controller of every screen started, used by back() to pause and resume a parent and by
	 * stop() to shut every screen down.
	 */
	private final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

	@Before
	public void startApp() {
		AppStart.start();
		// Only items with the TAX code are taxed, so Gadget's lines, with an empty code, add no
		// tax to the totals below.
		assertTrue(new TaxCode().setTaxCode("TAX").setTaxable(true).updateDB());
		Customer ann = new Customer();
		ann.putString(Customer.FULLNAME, "Ann Lee");
		ann.putInteger(Customer.TAXABLE, 1);
		ann.updateDB();
		item("Widget", "WIDGET", 10.00, "TAX");
		item("Gadget", "GADGET", 1.99, "");
		method("Cash", 0);
		method("Check", 0);
		// The 1 flags Visa as a card method, the one that leads to CreditCardProcessor.
		method("Visa", 1);
		Terms net = new Terms();
		net.putString(Terms.TERMNAME, "Net 30");
		net.updateDB();
		// 8.25 percent is the rate a new order starts with.
		DBOptions.options().setSalesTax(8.25);
		DBOptions.options().updateDB();
	}

	@After
	public void stop() {
		// a screen left open would still hear the next test's scans
		for (ActivityController<?> controller : controllers.values()) controller.pause().stop().destroy();
		AppStart.stop();
	}

	private static void item(String name, String code, double price, String tax) {
		Inventory i = new Inventory();
		i.putString(Inventory.FULLNAME, name);
		i.putString(Inventory.ITEMNAME, code);
		i.putDouble(Inventory.SALESPRICE, price);
		i.putString(Inventory.TAXCODE, tax);
		assertTrue(i.updateDB());
	}

	private static void method(String name, int card) {
		PaymentMethod m = new PaymentMethod();
		m.putString(PaymentMethod.PAYMETHOD, name);
		m.putInteger(PaymentMethod.ISCARD, card);
		assertTrue(m.updateDB());
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		// Recorded before returning so back() and stop() can reach this screen's lifecycle.
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** The screen that parent started last, started from that intent. */
	private <T extends Activity> T child(Activity parent, Class<T> cls) {
		// Takes the most recent start-for-result off the parent's queue, so each call sees a
		// started screen only once.
		ShadowActivity.IntentForResult next = shadowOf(parent).getNextStartedActivityForResult();
		// Fails if the parent started a screen other than the one expected.
		assertEquals(cls.getName(), next.intent.getComponent().getClassName());
		T screen = start(cls, next.intent);
		requests.put(screen, next.intent);
		return screen;
	}

	/** Hands child's result back to parent, which then resumes, as Android does. */
	private void back(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		// Delivered before the resume so that the parent's onActivityResult runs ahead of its
		// onResume, in Android's order.
		shadowOf(parent).receiveResult(requests.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		controllers.get(parent).pause().resume();
		// Drains posted main-thread work so the views are current before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void menu(Activity screen, int id) {
		// A bare item carrying only the ID goes straight to the screen's handler without a real
		// menu.
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickRow(ListView list, int row) {
		// Rows exist only after populateItems, and the click reaches the row view's own listener,
		// not the list's item listener.
		shadowOf(list).populateItems();
		list.getChildAt(row).performClick();
	}

	/** Taps an order line, which the list hands to InvoiceEdit's item listener. */
	private static void tapLine(ListView lines, int row) {
		shadowOf(lines).populateItems();
		lines.performItemClick(lines.getChildAt(row), row, row);
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString().trim();
	}

	private static String rowText(ListView list, int row, int id) {
		shadowOf(list).populateItems();
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString().trim();
	}

	private static String alert() {
		// Idles first so a dialog posted by the last action is showing; returns null when no
		// dialog has been shown.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** InvoiceList → new → pick the customer → the new order's screen. */
	private InvoiceEdit newOrder(InvoiceList orders) {
		// On InvoiceList mnuSave starts a new order, and Ann Lee is the only customer, so she is
		// row 0.
		menu(orders, R.id.mnuSave);
		CustomerList customers = child(orders, CustomerList.class);
		clickRow(customers.getListView(), 0);
		back(orders, customers);
		// Picking the customer makes InvoiceList start InvoiceEdit, which is the screen returned.
		return child(orders, InvoiceEdit.class);
	}

	/** Adds the product at that row of InventoryList, with its quantity and discount. */
	private void addLine(InvoiceEdit order, int row, String qty, String discount) {
		// The add button starts InventoryList, whose pick returns to the order, and the order then
		// opens InvoiceDetailEdit for the chosen item.
		order.findViewById(R.id.invoicedetail_additem).performClick();
		InventoryList products = child(order, InventoryList.class);
		clickRow(products.getListView(), row);
		back(order, products);
		InvoiceDetailEdit line = child(order, InvoiceDetailEdit.class);
		((EditText) line.findViewById(R.id.invoicedetail_quantity)).setText(qty);
		((EditText) line.findViewById(R.id.invoicedetail_discount)).setText(discount);
		// Saving finishes the line screen, and the order takes the line in on back().
		menu(line, R.id.mnuSave);
		back(order, line);
	}

	/** Save → InvoicePayment with that method → back to the order. */
	private InvoicePayment pay(InvoiceEdit order, int method) {
		menu(order, R.id.mnuSave);
		// method is a Spinner position; the tests expect 2 to be Check and 3 Visa, and the check
		// number is filled in whatever the method.
		InvoicePayment payment = child(order, InvoicePayment.class);
		((Spinner) payment.findViewById(R.id.payment_method)).setSelection(method);
		((EditText) payment.findViewById(R.id.payment_checknum)).setText("1001");
		return payment;
	}

	private long savedOrder() {
		InvoiceList orders = start(InvoiceList.class, new Intent());
		InvoiceEdit order = newOrder(orders);
		// Row 1 is Widget and row 0 Gadget, so the saved order holds 3 widgets, then 2 gadgets.
		addLine(order, 1, "3", "");
		addLine(order, 0, "2", "");
		InvoicePayment payment = pay(order, 1);
		menu(payment, R.id.mnuSave);
		back(order, payment);
		// The order just saved is still the one Invoice.getInvoice returns.
		return Invoice.getInvoice().getID();
	}

	@Test
	public void aNewOrderIsPricedPaidAndSavedWithTheNextNumber() {
		InvoiceList orders = start(InvoiceList.class, new Intent());
		InvoiceEdit order = newOrder(orders);
		assertEquals("Ann Lee", text(order, R.id.invoice_custName));
		// The first order on a fresh database gets number 000001.
		assertEquals("000001", text(order, R.id.invoice_invoicenum));
		// rows are in name order: Gadget, Widget
		addLine(order, 1, "3", "10");
		// 2.5 × 1.99 is 4.975, shown as 4.98.
		addLine(order, 0, "2.5", "");
		ListView lines = (ListView) order.findViewById(R.id.invoice_detail);
		assertEquals("Widget", rowText(lines, 0, R.id.invoicedetail_fullname));
		assertEquals("27.00", rowText(lines, 0, R.id.invoicedetail_linetotal));
		assertEquals("4.98", rowText(lines, 1, R.id.invoicedetail_linetotal));

		// Reopens the gadget line, which shows its quantity as entered.
		tapLine(lines, 1);
		InvoiceDetailEdit line = child(order, InvoiceDetailEdit.class);
		assertEquals("2.5", ((EditText) line.findViewById(R.id.invoicedetail_quantity)).getText().toString());
		((EditText) line.findViewById(R.id.invoicedetail_quantity)).setText("5");
		menu(line, R.id.mnuSave);
		back(order, line);
		// 5 × 1.99 is 9.95; items come to 27.00 + 9.95 = 36.95; tax is 8.25 percent of the 27.00
		// widget line only, 2.2275 shown as 2.23; the total is 39.18.
		assertEquals("9.95", rowText(lines, 1, R.id.invoicedetail_linetotal));
		assertEquals("36.95", text(order, R.id.invoice_itemtotal));
		assertEquals("2.23", text(order, R.id.invoice_salestax));
		assertEquals("39.18", text(order, R.id.invoice_invoicetotal));

		InvoicePayment payment = pay(order, 2);
		menu(payment, R.id.mnuSave);
		back(order, payment);
		// A saved payment finishes the order screen.
		assertTrue(order.isFinishing());
		assertEquals(1, AppStart.count("Select count(*) from Invoice where InvoiceNum = '000001' and PaymentMethod = 'Check' and CheckNumber = '1001' and InvoiceTotal = 39.18"));
		assertEquals(2, AppStart.count("Select count(*) from InvoiceDetail"));
		// The option keeps the last number used, so it stays 000001 after the save.
		assertEquals("000001", DBOptions.options().getInvoiceNum());

		// the next one, made an estimate, takes the estimate number instead
		order = newOrder(start(InvoiceList.class, new Intent()));
		// The next sales order number is 000002.
		assertEquals("000002", text(order, R.id.invoice_invoicenum));
		((Spinner) order.findViewById(R.id.invoice_invoicetype)).setSelection(2);
		// Idles so the spinner's selection listener runs.
		shadowOf(Looper.getMainLooper()).idle();
		// Position 2, Estimate, switches to the estimates' own sequence, whose first number is
		// 000001.
		assertEquals("000001", text(order, R.id.invoice_invoicenum));
		assertEquals("Estimate", Invoice.getInvoice().getInvoiceType());
	}

	@Test
	public void aSavedOrderIsEditedItsLineDeletedAndThenTheOrderDeleted() {
		long id = savedOrder();
		InvoiceList orders = start(InvoiceList.class, new Intent());
		// The one saved order is listed under its customer.
		assertEquals("Ann Lee", rowText(orders.getListView(), 0, R.id.invoicelist_customer));
		clickRow(orders.getListView(), 0);
		InvoiceEdit order = child(orders, InvoiceEdit.class);
		ListView lines = (ListView) order.findViewById(R.id.invoice_detail);
		// Both saved lines are loaded with the order.
		assertEquals(2, lines.getAdapter().getCount());

		// a phone that writes decimal commas shows the price as "10,00" and saves it as 10
		Locale.setDefault(Locale.GERMANY);
		tapLine(lines, 0);
		InvoiceDetailEdit line = child(order, InvoiceDetailEdit.class);
		((EditText) line.findViewById(R.id.invoicedetail_quantity)).setText("4");
		menu(line, R.id.mnuSave);
		// Restored before back() so the later screens run in US format again.
		Locale.setDefault(Locale.US);
		back(order, line);
		tapLine(lines, 1);
		line = child(order, InvoiceDetailEdit.class);
		menu(line, R.id.mnuInvoiceDetailEdit_delete);
		back(order, line);
		assertEquals(1, lines.getAdapter().getCount());
		InvoicePayment payment = pay(order, 0);
		menu(payment, R.id.mnuSave);
		back(order, payment);
		// The widget line is stored with quantity 4 and price 10, not a misreading of 10,00.
		assertEquals(1, AppStart.count("Select count(*) from InvoiceDetail where InvoiceID = " + id + " and Quantity = 4 and Price = 10"));
		assertEquals(1, AppStart.count("Select count(*) from InvoiceDetail"));

		// The list screen is still open, so its row is tapped again to reopen the order.
		clickRow(orders.getListView(), 0);
		order = child(orders, InvoiceEdit.class);
		menu(order, R.id.mnuInvoiceEdit_delete);
		// Deleting asks for confirmation; the positive button removes the order and its lines.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(order.isFinishing());
		assertEquals(0, AppStart.count("Select count(*) from Invoice"));
		assertEquals(0, AppStart.count("Select count(*) from InvoiceDetail"));
	}

	@Test
	public void taxTermsAndPoDialogsChangeTheOrder() {
		InvoiceEdit order = newOrder(start(InvoiceList.class, new Intent()));
		addLine(order, 1, "1", "");
		// One widget: 8.25 percent of 10.00 is 0.825, shown as 0.83.
		assertEquals("0.83", text(order, R.id.invoice_salestax));

		order.findViewById(R.id.invoice_salestax).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's focused view is the rate field.
		EditText rate = (EditText) shadowOf(dialog).getView().findFocus();
		// A decimal comma is accepted: 5,5 is read as 5.5 percent, giving 0.55 tax and 10.55 in
		// all.
		rate.setText("5,5");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("0.55", text(order, R.id.invoice_salestax));
		assertEquals("10.55", text(order, R.id.invoice_invoicetotal));

		// The PO dialog's view is the EditText itself.
		order.findViewById(R.id.ponum).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("PO-7");
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("PO-7", text(order, R.id.ponum));

		// the terms change only once the app is synced with the desktop
		order.findViewById(R.id.terms).performClick();
		// The first tap only shows the refusal message.
		assertEquals("You must be syncronized with salessync.example to change the terms!", alert());
		// With both sync credentials set, the terms dialog opens.
		DBOptions.options().setQBUsername("ann@shop.example");
		DBOptions.options().setQBPassword("s3cret");
		order.findViewById(R.id.terms).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the terms list is expected to be Net 30, the one term saved.
		shadowOf(dialog).clickOnItem(1);
		assertEquals("Net 30", Invoice.getInvoice().getTerms());
	}

	@Test
	public void aScanAddsTheScannedProduct() {
		InvoiceEdit order = newOrder(start(InvoiceList.class, new Intent()));
		// The trimmed scan value keeps a trailing space and still has to match the WIDGET item
		// code.
		Intent scan = new Intent(bMobileScanConstants.IntentAction)
				.putExtra(bMobileScanConstants.IntentStringExtra, "{\"Scansuccessful\":true,\"TrimmedScanValue\":\"WIDGET \"}");
		LocalBroadcastManager.getInstance(order).sendBroadcast(scan);
		shadowOf(Looper.getMainLooper()).idle();
		// The same scan again raises the existing line instead of adding one: a single line, 2 ×
		// 10.00 = 20.00.
		LocalBroadcastManager.getInstance(order).sendBroadcast(scan);
		shadowOf(Looper.getMainLooper()).idle();
		ListView lines = (ListView) order.findViewById(R.id.invoice_detail);
		assertEquals(1, lines.getAdapter().getCount());
		assertEquals("Widget", rowText(lines, 0, R.id.invoicedetail_fullname));
		assertEquals("20.00", text(order, R.id.invoice_itemtotal));

		// back warns of the scanned, unsaved lines instead of dropping them
		order.onBackPressed();
		assertEquals("You have items on this order.  Are you sure you want to exit without saving?", alert());
		assertFalse(order.isFinishing());
	}

	@Test
	public void aCardPaymentGoesThroughTheProcessorAndSavesTheOrder() throws Exception {
		// AppStart.paymentServer returns a Process, destroyed in finally so that a failing
		// assertion still stops it.
		Process server = AppStart.paymentServer();
		try {
			InvoiceEdit order = newOrder(start(InvoiceList.class, new Intent()));
			// Two widgets are 20.00 and one gadget 1.99, 21.99 together; tax is 8.25 percent of
			// the 20.00, 1.65.
			addLine(order, 1, "2", "");
			addLine(order, 0, "1", "");
			// Position 3 is Visa, the card method, so saving the payment opens
			// CreditCardProcessor.
			InvoicePayment payment = pay(order, 3);
			menu(payment, R.id.mnuSave);
			CreditCardProcessor card = child(payment, CreditCardProcessor.class);
			// 21.99 + 1.65 is 23.639999999999997 unrounded
			assertEquals(23.64, card.getIntent().getDoubleExtra("Amount", 0), 0);
			((EditText) card.findViewById(R.id.cardHolderName)).setText("Ann Lee");
			((EditText) card.findViewById(R.id.cardNumber)).setText("4111111111111111");
			((EditText) card.findViewById(R.id.cardCCV)).setText("123");
			((EditText) card.findViewById(R.id.cardAddress)).setText("1 Main St");
			((EditText) card.findViewById(R.id.cardZip)).setText("12345");
			((Spinner) card.findViewById(R.id.cardExpYear)).setSelection(80);
			// OK sends the charge, then the card screen's result goes back to the payment screen
			// and the payment's result to the order.
			card.findViewById(R.id.invoicedialogOK).performClick();
			back(payment, card);
			back(order, payment);
			assertTrue(order.isFinishing());
			// The card number is stored with the order.
			assertEquals(1, AppStart.count("Select count(*) from Invoice where PaymentMethod = 'Visa' and CreditCardNum is not null"));
			assertEquals(2, AppStart.count("Select count(*) from InvoiceDetail"));
		} finally {
			server.destroy();
		}
	}

	@Test
	public void withASignatureRequiredAnUnsignedPaymentIsRefused() {
		// With a signature required, saving on an empty pad shows an alert and keeps the screen
		// open.
		DBOptions.options().setSignatureRequired(true);
		InvoiceEdit order = newOrder(start(InvoiceList.class, new Intent()));
		addLine(order, 0, "1", "");
		InvoicePayment payment = pay(order, 1);
		menu(payment, R.id.mnuSave);
		assertEquals("A signature is required.", alert());
		assertFalse(payment.isFinishing());

		// The pad is the signature frame's first child; a down event followed by a move draws a
		// stroke, which counts as signed.
		View pad = ((FrameLayout) payment.findViewById(R.id.payment_signature)).getChildAt(0);
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 20, 0));
		menu(payment, R.id.mnuSave);
		back(order, payment);
		assertEquals(1, AppStart.count("Select count(*) from Invoice where Signature is not null"));
	}

	@Test
	public void aCreditCopiesTheLinesOfTheOrderItCredits() {
		long id = savedOrder();
		InvoiceList orders = start(InvoiceList.class, new Intent());
		// Context item 1 at list position 0 makes a credit of the first order; the overridden item
		// supplies the menu info the handler reads.
		orders.onContextItemSelected(new RoboMenuItem(1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		});
		InvoiceEdit order = child(orders, InvoiceEdit.class);
		ListView lines = (ListView) order.findViewById(R.id.invoice_detail);
		assertEquals(2, lines.getAdapter().getCount());
		assertEquals("Credit", order.getActionBar().getTitle().toString());
		// The new screen is titled Credit and its add button is hidden, so it can hold only the
		// copied lines.
		assertEquals(View.INVISIBLE, order.findViewById(R.id.invoicedetail_additem).getVisibility());

		// a child screen comes back and the copied lines stay
		tapLine(lines, 0);
		InvoiceDetailEdit line = child(order, InvoiceDetailEdit.class);
		menu(line, R.id.mnuSave);
		back(order, line);
		// Coming back from a line screen leaves both copied lines in place.
		assertEquals(2, lines.getAdapter().getCount());

		InvoicePayment payment = pay(order, 0);
		menu(payment, R.id.mnuSave);
		back(order, payment);
		long creditID = Invoice.getInvoice().getID();
		// The credit is saved as a new invoice, and the original keeps its own two lines.
		assertTrue(creditID != id);
		assertEquals(2, AppStart.count("Select count(*) from InvoiceDetail where InvoiceID = " + creditID));
		assertEquals(2, AppStart.count("Select count(*) from InvoiceDetail where InvoiceID = " + id));
		// Both invoices hold the same items, quantities and prices.
		assertEquals(linesOf(id), linesOf(creditID));
	}

	/** The order's saved lines as item x quantity @ price; a line with an empty value is left out. */
	private static String linesOf(long invoiceID) {
		// group_concat over no rows gives null, so an invoice without lines returns null.
		Cursor c = DBAccess.select("Select group_concat(InventoryID || ' x ' || Quantity || ' @ ' || Price, '; ') from InvoiceDetail where InvoiceID = " + invoiceID);
		c.moveToFirst();
		String lines = c.getString(0);
		c.close();
		return lines;
	}

	@Test
	public void anEmptyOrderOrAQuantityThatIsNotANumberIsRefused() {
		InvoiceEdit order = newOrder(start(InvoiceList.class, new Intent()));
		menu(order, R.id.mnuSave);
		assertEquals("Nothing to save!", alert());
		// An order without lines is refused before any payment screen is started.
		assertEquals(null, shadowOf(order).peekNextStartedActivityForResult());

		order.findViewById(R.id.invoicedetail_additem).performClick();
		InventoryList products = child(order, InventoryList.class);
		clickRow(products.getListView(), 0);
		back(order, products);
		InvoiceDetailEdit line = child(order, InvoiceDetailEdit.class);
		EditText qty = (EditText) line.findViewById(R.id.invoicedetail_quantity);
		// The field rejects the x and keeps the default 1.0.
		qty.getText().append("x");
		assertEquals("1.0", qty.getText().toString());
		// Text that is not a number is dropped whole, leaving the field empty.
		qty.setText("abc");
		assertEquals("", qty.getText().toString());
		menu(line, R.id.mnuSave);
		back(order, line);
		// A line saved with no quantity is not added to the order.
		assertEquals(0, ((ListView) order.findViewById(R.id.invoice_detail)).getAdapter().getCount());
		menu(order, R.id.mnuSave);
		assertEquals("Nothing to save!", alert());
		// The second refusal also keeps the order screen open.
		assertFalse(order.isFinishing());
	}
}
