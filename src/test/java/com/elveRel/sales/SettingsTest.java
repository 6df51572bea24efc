/*
 * Tests the SystemPreferences screen with the feature set that setup installs. Each test opens the
 * screen through a controller, then calls preference click listeners directly and answers any
 * dialogs they show. It then checks table counts, or re-reads DBOptions with RefreshOptions to see
 * what was saved. One test swaps the features and reopens the screen, because the entries present
 * depend on the features in force when the screen is built. Teardown empties FileProvider's static
 * cache and the feature list, so neither outlives the test.
 */
package com.elveRel.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.support.v4.content.FileProvider;

import com.elveRel.Data.DBAccess;
import com.elveRel.Print.BluetoothDiscovery;
import com.elveRel.sales.Data.Customer;
import com.elveRel.sales.Data.DBOptions;
import com.elveRel.sales.Data.Invoice;
import com.elveRel.sales.Data.Options;
import com.elveRel.sales.Data.Salesman;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * SystemPreferences as MainScreen's Settings menu opens it; the features are those MainScreen
 * sets once a login has passed the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * This holds the controller from the latest open(). A test that calls open() twice replaces
	 * it.
	 */
	private ActivityController<SystemPreferences> controller;

	@Before
	public void startApp() {
		AppStart.start();
		// The features are given as one semicolon-separated string.
		Options.addFeatureList("Print;Credit Card;Email;Signature");
	}

	@After
	public void stop() {
		((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
		Options.clearFeatureList();
		AppStart.stop();
	}

	private SystemPreferences open() {
		controller = Robolectric.buildActivity(SystemPreferences.class).setup();
		return controller.get();
	}

	@SuppressWarnings("deprecation")
	private static Preference pref(SystemPreferences screen, String key) {
		return screen.findPreference(key);
	}

	/**
	 * The click listener is called directly rather than through a view, so a key with no listener
	 * would throw. Idling the main looper lets posted work and dialogs appear before the test goes
	 * on.
	 */
	private static void click(SystemPreferences screen, String key) {
		Preference p = pref(screen, key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void confirm() {
		// Acts on whichever dialog was shown last, so call this right after the click that opened
		// it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static long count(String table) {
		// The table name is concatenated into the SQL; it is only ever passed fixed names here.
		return AppStart.count("Select count(*) from " + table);
	}

	@Test
	public void editsAreSavedToTheOptionsOnLeaving() {
		SystemPreferences screen = open();
		((EditTextPreference) pref(screen, "CompanyName")).setText("Corner Shop");
		((EditTextPreference) pref(screen, "CompanyAddr1")).setText("12 Main St");
		((EditTextPreference) pref(screen, "InvoiceNum")).setText("000500");
		// Edits are saved when leaving the screen, so the options are re-read after it closes.
		screen.onBackPressed();
		assertTrue(screen.isFinishing());

		DBOptions.RefreshOptions();
		assertEquals("Corner Shop", DBOptions.options().getCompanyName());
		assertEquals("12 Main St", DBOptions.options().getCompanyAddr1());
		Invoice next = new Invoice();
		// The stored value 000500 yields 000501 for the next invoice, while the preference still
		// shows 000500 when the screen is reopened.
		next.updateInvoiceNum();
		assertEquals("000501", next.getString(Invoice.INVOICENUM));
		assertEquals("000500", ((EditTextPreference) pref(open(), "InvoiceNum")).getText());
	}

	@Test
	public void demoDataIsImported() {
		SystemPreferences screen = open();
		click(screen, "ImportDemo");
		confirm();
		assertEquals(2, count("Category"));
		assertEquals(3, count("Inventory"));
		assertEquals(2, count("Customer"));
		// Customer id 1 is the first demo customer, because the database starts empty.
		assertEquals("Corner Store", new Customer(1L).getString(Customer.FULLNAME));
		assertEquals(1, AppStart.count("Select count(*) from Inventory where CategoryID = 2"));
	}

	@Test
	public void aBackupIsRestored() {
		Customer cust = new Customer();
		cust.putString(Customer.FULLNAME, "Before");
		cust.updateDB();
		SystemPreferences screen = open();
		// The backup is taken before the rename, so restoring it must bring back "Before".
		click(screen, "BackupDB");
		cust.putString(Customer.FULLNAME, "After");
		cust.updateDB();
		assertEquals("After", new Customer(cust.getID()).getString(Customer.FULLNAME));

		click(screen, "RestoreDB");
		// Item 0 is the first backup listed, and here it is the only one. Restoring ends the
		// screen with result code 99999.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(99999, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		assertEquals("Before", new Customer(cust.getID()).getString(Customer.FULLNAME));
	}

	@Test
	public void eachBackupTakesANewSlotWhileThereIsRoom() throws Exception {
		SystemPreferences screen = open();
		// Four clicks must yield four list entries.
		for (int i = 0; i < 4; i++) click(screen, "BackupDB");
		assertEquals(4, DBAccess.getBackupList().size());
	}

	@Test
	public void clearingInvoicesAndInitializingTheDatabaseAskFirst() {
		Customer cust = new Customer();
		cust.putString(Customer.FULLNAME, "Kept");
		cust.updateDB();
		Invoice inv = new Invoice();
		inv.putLong(Invoice.CUSTOMERID, cust.getID());
		inv.updateDB();
		SystemPreferences screen = open();

		click(screen, "ClearInvoice");
		// Cancelling leaves the invoice in place; confirming deletes invoices but keeps customers,
		// and only initializing the database removes the customer.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(1, count("Invoice"));
		click(screen, "ClearInvoice");
		confirm();
		assertEquals(0, count("Invoice"));
		assertEquals(1, count("Customer"));

		click(screen, "InitializeDatabase");
		confirm();
		assertEquals(0, count("Customer"));
	}

	@Test
	public void theDatabaseIsSentAsAnAttachment() {
		SystemPreferences screen = open();
		click(screen, "SendDB");
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		// Accepts either a chooser that wraps the send intent or the send intent started directly.
		Intent send = Intent.ACTION_CHOOSER.equals(chooser.getAction()) ? (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT) : chooser;
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri attached = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.elveRel.sales.contentprovider", attached.getAuthority());
		assertTrue(attached.getPath(), attached.getPath().endsWith("/" + Options.DBNAME));
	}

	@Test
	public void entriesOpenTheirScreensAndFollowTheFeatures() {
		SystemPreferences screen = open();
		// With the four setup features, both entries are absent; with only "YSP", the printer
		// entry goes and the swiper entry appears.
		assertNull(pref(screen, "MWInformation"));
		assertNull(pref(screen, "UseSwiper"));
		click(screen, "ChangePassword");
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(PasswordEntry.class.getName(), started.getComponent().getClassName());
		assertTrue(started.getBooleanExtra("ChangePassword", false));
		click(screen, "SelectPrinter");
		assertEquals(BluetoothDiscovery.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// not synced: the rep is typed in
		assertNull(pref(screen, "SalesRepList"));
		((EditTextPreference) pref(screen, "SalesID")).setText("JD");
		screen.onBackPressed();
		DBOptions.RefreshOptions();
		assertEquals("JD", DBOptions.options().getSalesID());

		// The features are read when the screen is built, so a new screen is opened after changing
		// them.
		Options.clearFeatureList();
		Options.addFeatureList("YSP");
		screen = open();
		assertNull(pref(screen, "SelectPrinter"));
		assertNotNull(pref(screen, "UseSwiper"));
		click(screen, "MWInformation");
		assertEquals(MWInfo.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void whenSyncedTheRepIsPickedFromTheSyncedList() {
		for (String initial : new String[] { "AB", "JD" }) {
			Salesman rep = new Salesman();
			rep.putString("Initial", initial);
			rep.updateDB();
		}
		// Runs after both Salesman rows are stored; the dialog position comes from indexOf on
		// Options.SalesReps, so the list order does not matter.
		Options.initializeSalesrep();
		// When synced, the typed SalesID entry is replaced by a pick list.
		DBOptions.options().setSyncNoIpp(true);
		DBOptions.options().updateDB();
		SystemPreferences screen = open();
		assertNull(pref(screen, "SalesID"));
		click(screen, "SalesRepList");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Options.SalesReps.indexOf("JD"));
		shadowOf(Looper.getMainLooper()).idle();
		DBOptions.RefreshOptions();
		assertEquals("JD", DBOptions.options().getSalesID());
	}

	@Test
	public void aTaxRateWithASecondPointOrTooManyDigitsIsRefused() {
		SystemPreferences screen = open();
		// The filter acts on the preference's own EditText. Appending ".5" is refused and leaves
		// "8.25". Setting "123456" is refused entirely and leaves the field empty.
		android.widget.EditText rate = ((EditTextPreference) pref(screen, "SalesTax")).getEditText();
		rate.setText("8.25");
		rate.getText().append(".5");
		assertEquals("8.25", rate.getText().toString());
		rate.setText("123456");
		assertEquals("", rate.getText().toString());
	}
}
