/*
 * Drives the card-payment screens in Robolectric against a local HTTP payment process, started
 * only by the tests that need an approving server. Before each test the app's data side is
 * started, the merchant service URL is pointed at a free local port, and a customer and invoice
 * are saved, so that a sale's token and card name land on that invoice. Tests build activities,
 * type into fields and click, then idle the main looper so posted dialogs and results appear
 * before asserting. Tests that need a refusal or an empty reply either leave the port unbound or
 * bind their own HttpServer to it.
 */
package com.elveRel.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import IDTech.MSR.uniMag.Microphone;
import IDTech.MSR.uniMag.StateMachine;

import com.elveRel.Data.Encrypt;
import com.elveRel.sales.Data.Customer;
import com.elveRel.sales.Data.DBOptions;
import com.elveRel.sales.Data.Invoice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Merchant info and card sales against the payment-processor stand-in
 * (stubs/payment/payment_server.py) on a free port of this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {
	/**
	 * Python server process; null unless startServer ran, and destroyed in teardown.
	 */
	private Process server;
	/**
	 * Free port chosen in setup. The hand-built HttpServers bind this port, while startServer
	 * picks a fresh port of its own and rewrites the URL.
	 */
	private int port;

	@Before
	public void startApp() throws Exception {
		// Runs first, so the DBOptions and Invoice calls below have the database and keys it sets
		// up.
		AppStart.start();
		port = AppStart.freePort();
		// Nothing listens here yet, so a sale made without startServer gets a refused connection,
		// which one test relies on.
		DBOptions.options().setMWServiceURL("http://127.0.0.1:" + port);
		DBOptions.options().updateDB();

		// The customer is saved first so that it has an ID for the invoice to point at.
		Customer cust = new Customer();
		cust.putString(Customer.FULLNAME, "Ann Lee");
		cust.updateDB();
		// getInvoice is the shared current invoice that saved() reloads by ID; clear drops
		// whatever an earlier use left in it.
		Invoice inv = Invoice.getInvoice();
		inv.clear();
		inv.putLong(Invoice.CUSTOMERID, cust.getID());
		inv.putString(Invoice.INVOICENUM, "000101");
		inv.setInvoiceType("Invoice");
		// The invoice row must exist for saved() to reload it.
		assertTrue(inv.updateDB());
	}

	@After
	public void stop() {
		// server stays null in tests that never call startServer.
		if (server != null) server.destroy();
		// Wipes the static database, options and keys so the next test starts empty.
		AppStart.stop();
	}

	private void startServer() throws Exception {
		server = AppStart.paymentServer();
	}

	/**
	 * Idles first so a dialog posted to the looper is shown, then returns the latest alert's
	 * message, or null if none has appeared.
	 */
	private static String alert() {
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** CreditCardProcessor as InvoicePayment starts it, for the invoice's amount. */
	private CreditCardProcessor processor() {
		// 24.5 is the sale amount the screen charges.
		return Robolectric.buildActivity(CreditCardProcessor.class, new Intent().putExtra("Amount", 24.5)).setup().get();
	}

	/** Keys a card expiring this December and taps OK. */
	private CreditCardProcessor keyedSale(String number) {
		CreditCardProcessor screen = processor();
		type(screen, R.id.cardHolderName, "Ann Lee");
		type(screen, R.id.cardNumber, number);
		type(screen, R.id.cardCCV, "123");
		type(screen, R.id.cardAddress, "1 Main St");
		type(screen, R.id.cardZip, "12345");
		((android.widget.Spinner) screen.findViewById(R.id.cardExpMonth)).setSelection(11);
		((android.widget.Spinner) screen.findViewById(R.id.cardExpYear)).setSelection(Calendar.getInstance().get(Calendar.YEAR) - 2013);
		// Month position 11 is December, and year position (current year − 2013) is this year, as
		// the method's comment states. The idle after the click lets the reply and any dialog be
		// handled.
		screen.findViewById(R.id.invoicedialogOK).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private static Invoice saved() {
		// Reloads the invoice row from the database, so asserts see what was stored rather than
		// the in-memory object.
		return new Invoice(Invoice.getInvoice().getID());
	}

	@Test
	public void merchantInfoIsSavedOrRefusedWhenIncomplete() {
		MWInfo screen = Robolectric.buildActivity(MWInfo.class).setup().get();
		// An empty key makes the form incomplete.
		type(screen, R.id.etMWKey, "");
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.mnuSave));
		assertEquals("All information is required", alert());
		// A refused save keeps the form open.
		assertTrue(!screen.isFinishing());

		type(screen, R.id.etMWName, "Corner Shop");
		type(screen, R.id.etMWKey, "NEW-KEY");
		type(screen, R.id.etMWSiteID, "88");
		type(screen, R.id.etMWUrl, "pay.example.test");
		type(screen, R.id.etMWRegister, "3");
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.mnuSave));
		assertTrue(screen.isFinishing());
		// Reloads the options so the getters below reflect what the form stored.
		DBOptions.RefreshOptions();
		assertEquals("Corner Shop", DBOptions.options().getMWName());
		assertEquals("NEW-KEY", DBOptions.options().getMWKey());
		assertEquals("88", DBOptions.options().getMWSiteID());
		assertEquals("pay.example.test", DBOptions.options().getMWServiceURL());
		assertEquals("3", DBOptions.options().getRegisterNumber());
	}

	@Test
	public void anApprovedKeyedSaleStoresTheTokenOnTheInvoice() throws Exception {
		startServer();
		CreditCardProcessor screen = keyedSale("4111111111111111");
		assertNull(alert());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		Invoice inv = saved();
		// The token and the card name are stored encrypted; the card name keeps only the last four
		// digits, and the next line proves the stored text is not the plain form.
		assertEquals(16, Encrypt.decrypt(inv.getToken()).length());
		assertEquals("Unknown Type|************1111", Encrypt.decrypt(inv.getCCName()));
		assertNotEquals("Unknown Type|************1111", inv.getCCName());
	}

	@Test
	public void aDeclinedOrIncompleteKeyedSaleIsNotSaved() throws Exception {
		startServer();
		// One digit differs from the approved number, and the server declines it.
		CreditCardProcessor screen = keyedSale("4111111111111112");
		assertEquals("Declined: Invalid card number", alert());
		assertTrue(!screen.isFinishing());

		// A fresh screen with only the number is refused by the screen itself, before any request
		// is made.
		screen = processor();
		type(screen, R.id.cardNumber, "4111111111111111");
		screen.findViewById(R.id.invoicedialogOK).performClick();
		assertEquals("You must input all information", alert());
		// Neither attempt left a token on the invoice.
		assertNull(saved().getToken());
	}

	@Test
	public void withNoProcessorListeningOrAnEmptyReplyAnErrorIsShownAndNothingSaved() throws Exception {
		// startServer is not called, so the request meets a closed port.
		CreditCardProcessor screen = keyedSale("4111111111111111");
		String message = alert();
		assertTrue(message, message != null && message.contains("refused"));
		assertTrue(!screen.isFinishing());

		// a processor that answers with an empty body
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		empty.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// A length of −1 tells HttpExchange to send no body, giving a 200 reply that is
				// empty.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		empty.start();
		try {
			screen = keyedSale("4111111111111111");
			assertEquals("The payment processor sent an empty reply.", alert());
			assertTrue(!screen.isFinishing());
		} finally {
			// Stopping the server frees the port even when an assert fails.
			empty.stop(0);
		}
		assertNull(saved().getToken());
	}

	/**
	 * With the swiper on, the screen starts the audio-jack reader; a plugged-in reader connects,
	 * Swipe starts the swipe, and the recorded swipe of an encrypted card (encrypted.pcm, played
	 * into Robolectric's audio input) goes to the Sale call.
	 */
	@Test
	public void aSwipedCardGoesToTheSaleCall() throws Exception {
		// With the swiper option on, the screen shows Swipe and starts the reader.
		DBOptions.options().setUseSwiper(true);
		startServer();
		// The flag is static and survives earlier tests, so it is reset before waiting on it.
		StateMachine.connectedState = false;
		Microphone.install();
		try {
			CreditCardProcessor screen = processor();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(View.VISIBLE, screen.findViewById(R.id.invoicedialogSwipe).getVisibility());
			// a keyed entry that is refused leaves the reader listening for the swipe
			screen.findViewById(R.id.invoicedialogOK).performClick();
			assertEquals("You must input all information", alert());
			Microphone.play("connect");
			// A headset plug with a microphone is what makes the screen try to connect the reader.
			screen.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
			// Waits up to 400 × 25 ms = 10 s for the reader's handshake.
			for (int i = 0; i < 400 && !StateMachine.connectedState; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(25);
			}
			assertTrue("the reader connected", StateMachine.connectedState);

			screen.findViewById(R.id.invoicedialogSwipe).performClick();
			Microphone.play("encrypted");
			for (int i = 0; i < 400 && !screen.isFinishing(); i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(25);
			}
			assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
			// A swiped card yields a masked name with no trailing digits.
			assertEquals("Unknown Type|************", Encrypt.decrypt(saved().getCCName()));
		} finally {
			// Removing the fake microphone keeps later tests from receiving its audio.
			Microphone.remove();
		}
	}

	/** A swipe with empty tracks is sent; the processor holds its answer until the dialog is seen. */
	@Test
	public void theProcessingDialogShowsWhileASwipeIsCharged() throws Exception {
		// Holds the server's reply until the test has seen the dialog.
		final CountDownLatch answer = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		slow.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The timed wait lets the handler thread finish even if the test never counts
				// down.
				try { answer.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) {}
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			}
		});
		slow.start();
		try {
			CreditCardProcessor screen = processor();
			// Hands card data straight to the screen's reader callback, skipping the audio path.
			screen.onReceiveMsgCardData((byte) 4, new byte[] { 2, 0, 0, 0, 0, 0, 0, 0, (byte) 0x83, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 0, 0, 3 });
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Processing Card", dialogText());
			answer.countDown();
			// Polls for up to 5 s until the dialog text changes.
			for (int i = 0; i < 200 && "Processing Card".equals(dialogText()); i++) {
				Thread.sleep(25);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals("Error: The payment processor sent an empty reply.", dialogText());
			assertTrue(!screen.isFinishing());
		} finally {
			slow.stop(0);
		}
	}

	/**
	 * Null when no dialog exists or the latest one has been dismissed.
	 */
	private static String dialogText() {
		Dialog shown = ShadowDialog.getLatestDialog();
		return shown == null || !shown.isShowing() ? null : ((TextView) shown.findViewById(R.id.TView_Info)).getText().toString();
	}

	@Test
	public void aSwipeThatCannotBeReadIsNotSent() {
		CreditCardProcessor screen = processor();
		screen.onReceiveMsgCardData((byte) 4, new byte[] { 2, 0, 0, 0, 0, 0x20, 0x10, 0, (byte) 0x83, 0, 0x11 });
		shadowOf(Looper.getMainLooper()).idle();
		// The screen stays open and no token is saved, so nothing was charged.
		assertTrue(!screen.isFinishing());
		assertNull(saved().getToken());
	}
}
