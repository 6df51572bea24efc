/*
 * Robolectric tests that start the app the way Android does and check the login screen and
 * MainScreen it leads to. launch() resolves the launcher activity from the manifest, describe()
 * turns a screen into text for the checks, and alert() runs the main looper until a dialog that is
 * not a progress dialog appears. login() starts the Python portal script, fills the login form
 * with the address it prints and returns the refusal message. The portal process, the static
 * feature list in Options and AppStart are shared across these steps, so stop() resets all three
 * after every test.
 */
package com.elveRel.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elveRel.Data.DBAccess;
import com.elveRel.sales.Data.DBOptions;
import com.elveRel.sales.Data.Options;
import com.elveRel.sales.Data.Salesman;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Calendar;
import java.util.List;

/**
 * The app's start as Android runs it: the launcher activity from the manifest (the login screen,
 * against the portal stand-in stubs/portal/portal_server.py), then MainScreen as the app starts
 * it once a login has passed the licence check.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * The portal process started by login(). It is null in tests that never log in, which is why
	 * stop() checks it.
	 */
	private Process portal;

	@After
	public void stop() {
		// Kills the portal script so that neither the process nor its port outlives the test.
		if (portal != null) portal.destroy();
		// The feature list is static, so clearing it keeps features turned on in one test from
		// showing up in the next.
		Options.clearFeatureList();
		AppStart.stop();
	}

	/** The activity the launcher starts, from the manifest, as Android starts it. */
	private static Activity launch() throws Exception {
		// Finds the activity through the package manager, as a launcher would, instead of naming
		// PasswordEntry directly.
		Context app = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
		// A manifest with no launcher activity, or with two, fails here.
		assertEquals(1, found.size());
		// Names the component in the intent, so the activity receives the same intent an explicit
		// start would give it.
		launcher.setClassName(app, found.get(0).activityInfo.name);
		// setup() takes the activity through create, start and resume, so the screen has its views
		// and values before a test touches it.
		return Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
	}

	/** The texts of the visible views, one a line: what the screen holds. */
	static String describe(View view) {
		// A view that is INVISIBLE or GONE gives "", and so does everything under it, so hidden
		// fields never appear in the text.
		if (view.getVisibility() != View.VISIBLE) return "";
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Shows the text if there is any, otherwise the hint in brackets. For example, an
			// empty EditText with the hint "E-mail" gives "EditText: [E-mail]". Button is a
			// TextView, so buttons appear as "Button: Log In".
			String shown = text.getText().length() > 0 ? text.getText().toString() : (text.getHint() == null ? "" : "[" + text.getHint() + "]");
			// Newlines become spaces so that each view stays on one line. A view with neither text
			// nor hint adds nothing.
			if (shown.length() > 0) out.append(view.getClass().getSimpleName()).append(": ").append(shown.replace('\n', ' ')).append('\n');
		}
		if (view instanceof ViewGroup) {
			// Children are visited in order, so the lines follow the layout order. The check that
			// the E-mail line comes right before the Password line depends on this.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(describe(((ViewGroup) view).getChildAt(i)));
		}
		return out.toString();
	}

	/**
	 * Polls up to 300 times, about 20 ms each, so it gives up after roughly 6 s. It returns the
	 * message of the latest alert dialog, or null if none appeared.
	 */
	private static String alert() throws Exception {
		AlertDialog dialog = null;
		// the progress dialog of a call in the background is one too: wait for what follows it
		for (int i = 0; i < 300 && (dialog == null || dialog instanceof ProgressDialog); i++) {
			// Idling runs the work that background threads have posted to the main thread. The
			// sleep gives those threads time to post it.
			shadowOf(Looper.getMainLooper()).idle();
			dialog = ShadowAlertDialog.getLatestAlertDialog();
			Thread.sleep(20);
		}
		// If only a progress dialog is still showing when the polling stops, its message is what
		// comes back.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/**
	 * Throws ClassCastException if the id belongs to a view that is not an EditText.
	 */
	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Used only for logins the portal refuses. It asserts that the screen stays open and starts
	 * nothing before it returns the message.
	 */
	private String login(String user, String password) throws Exception {
		// Each run gets a free port. stderr is merged into stdout, so if the script fails, its
		// error text becomes the line the assert prints.
		portal = new ProcessBuilder("python3", "stubs/portal/portal_server.py", "src/test/resources/portal/accounts.json",
				"--port", String.valueOf(AppStart.freePort())).redirectErrorStream(true).start();
		// Blocks until the script prints its first line. If the script exits without printing,
		// readLine gives null and startsWith throws.
		String line = new java.io.BufferedReader(new java.io.InputStreamReader(portal.getInputStream())).readLine();
		assertTrue(line, line.startsWith("portal stand-in on "));
		// a device's own id, which the licence request names the device by
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5b3a9f0c2d1e4a67");
		Activity screen = launch();
		screen.findViewById(R.id.main_icon).performLongClick();
		// The part of that first line after the prefix is the portal address, and it is typed in
		// as the web site URL.
		type(screen, R.id.webSiteUrl, line.substring("portal stand-in on ".length()));
		type(screen, R.id.userName, user);
		type(screen, R.id.oldPassword, password);
		screen.findViewById(R.id.button_ok).performClick();
		String message = alert();
		// Together these assert that a refused login keeps the login screen open and starts no
		// activity.
		assertFalse(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
		return message;
	}

	@Test
	public void theLauncherOpensTheLoginScreen() throws Exception {
		Activity screen = launch();
		assertEquals(PasswordEntry.class, screen.getClass());
		String holds = describe(screen.getWindow().getDecorView());
		System.out.println(holds);
		// Both hint lines must be adjacent and in this order: E-mail first, then Password.
		assertTrue(holds, holds.contains("EditText: [E-mail]\nEditText: [Password]\n"));
		assertTrue(holds, holds.contains("Button: Log In"));

		screen.findViewById(R.id.button_ok).performClick();
		// OK pressed with every field empty.
		assertEquals("All fields are required", alert());
	}

	@Test
	public void aColdStartFromTheLauncherBuildsTheDatabase() throws Exception {
		// a new process: DBAccess holds no path yet
		DBAccess.closeDatabase();
		// Reflection clears both static fields so that DBAccess starts with no path, as it would
		// in a new process.
		for (String name : new String[] { "dbPath", "dbName" }) {
			java.lang.reflect.Field field = DBAccess.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		// Removes any "null/null" left in the working directory by earlier runs. The child goes
		// first because File.delete fails on a directory that is not empty. After that, the assert
		// at the end can only fail if this launch created the directory.
		File stray = new File("null");
		new File(stray, "null").delete();
		stray.delete();
		launch();
		assertEquals(15, AppStart.count("Select vers from bMobile"));
		assertFalse(stray.exists());
	}

	@Test
	public void anUnknownAccountIsRefused() throws Exception {
		assertEquals("Login not valid!", login("bob@shop.example", "s3cret"));
	}

	@Test
	public void aKnownAccountStopsAtTheLicenceCheck() throws Exception {
		assertEquals("This device has no licence for this account.", login("ann@shop.example", "s3cret"));
		// A refused licence leaves the expiry date at 0. The remembered-login test shows that a
		// nonzero date sends the launcher straight to MainScreen.
		assertEquals(0, DBOptions.options().getLoginExpireDate());
	}

	@Test
	public void offlineOnlyTheStoredLoginIsAdmitted() throws Exception {
		// The app has to be started before the options can be written. updateDB() saves them so
		// that the launched screen reads them back.
		AppStart.start();
		// the login a passed sign-in stored
		DBOptions.options().setQBUsername("ann@shop.example");
		DBOptions.options().setQBPassword("s3cret");
		DBOptions.options().updateDB();
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network is how the offline state is reached.
		shadowOf(network).setActiveNetworkInfo(null);
		Activity screen = launch();
		type(screen, R.id.userName, "ann@shop.example");
		type(screen, R.id.oldPassword, "wrong");
		screen.findViewById(R.id.button_ok).performClick();
		// Offline, a wrong password gives the no-internet message and not a login error.
		assertEquals("Unable to get Internet, is WIFI turned on?", alert());

		type(screen, R.id.oldPassword, "s3cret");
		screen.findViewById(R.id.button_ok).performClick();
		// With the stored password, the login passes and MainScreen opens without any portal
		// running.
		assertTrue(screen.isFinishing());
		assertEquals(MainScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theHelpButtonsOpenTheirPages() throws Exception {
		Activity screen = launch();
		// buttons and pages are matched by index. The loop runs over buttons, so a missing URL
		// throws ArrayIndexOutOfBoundsException and an extra URL is never checked.
		int[] buttons = { R.id.btnqbnotice_faq, R.id.btnQBFail_register, R.id.passwordSalesLogin };
		String[] pages = { "https://help.example/Home/LearnMore", "https://portal.example/account/register/", "https://portal.example/account/login/" };
		for (int i = 0; i < buttons.length; i++) {
			screen.findViewById(buttons[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// intent from its own click.
			Intent page = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, page.getAction());
			assertEquals(pages[i], page.getDataString());
		}
	}

	/** MainScreen as PasswordEntry starts it after a login that passed. */
	private static MainScreen home() throws Exception {
		AppStart.start();
		// Built with no intent, and setup() runs it through to resume.
		return Robolectric.buildActivity(MainScreen.class).setup().get();
	}

	private static String opened(Activity from, int tile) {
		from.findViewById(tile).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		// Returns null if the click started nothing. For an intent with no component it returns
		// the action and data, for example "android.intent.action.DIAL tel:5555550100". Otherwise
		// it returns the short class name, such as ".CustomerList".
		return next == null ? null : next.getComponent() == null ? next.getAction() + " " + next.getDataString() : next.getComponent().getShortClassName();
	}

	@Test
	public void theHomeTilesOpenTheirScreens() throws Exception {
		MainScreen home = home();
		String holds = describe(home.getWindow().getDecorView());
		assertTrue(holds, holds.contains("TextView: Version: 1.0\n"));
		// The end year comes from the clock, so this check follows the current year.
		assertTrue(holds, holds.contains("Copyright \u00A9 2016-" + Calendar.getInstance().get(Calendar.YEAR)));
		assertEquals(".CustomerList", opened(home, R.id.main_customers));
		assertEquals(".InventoryList", opened(home, R.id.main_products));
		assertEquals(".InvoiceList", opened(home, R.id.main_orders));
		assertEquals(".ReportsMenu", opened(home, R.id.main_reports));
		assertEquals(".BmobileSync", opened(home, R.id.main_sync));
		assertEquals("android.intent.action.DIAL tel:5555550100", opened(home, R.id.main_phone));
		assertEquals("android.intent.action.VIEW http://salessync.example", opened(home, R.id.main_web));
		home.onOptionsItemSelected(new RoboMenuItem(R.id.mnuMain_settings));
		assertEquals(SystemPreferences.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// After AppStart.start(), Print is active. The beta-code test relies on this when it
		// checks that "clear" turns Print off.
		assertTrue(Options.isFeatureActive("Print"));
	}

	@Test
	public void customersAndOrdersWaitForASalesRep() throws Exception {
		MainScreen home = home();
		Salesman rep = new Salesman();
		// A rep with the initial JD is saved and Options reloads the reps. No sales ID has been
		// chosen yet.
		rep.putInitial("JD");
		rep.updateDB();
		Options.initializeSalesrep();
		// Without a chosen rep, the orders tile starts nothing and shows an alert, while the
		// reports tile still opens.
		assertNull(opened(home, R.id.main_orders));
		assertEquals("You must select a Sales Rep from the settings menu!", alert());
		assertEquals(".ReportsMenu", opened(home, R.id.main_reports));
		DBOptions.options().setSalesID("JD");
		// Once the sales ID matches the saved rep, the orders tile opens.
		assertEquals(".InvoiceList", opened(home, R.id.main_orders));
	}

	@Test
	public void aRememberedLoginGoesHomeUntilLogout() throws Exception {
		AppStart.start();
		// A nonzero expiry date is stored. Launching then finishes the login screen at once and
		// goes to MainScreen.
		DBOptions.options().setLoginExpireDate(System.currentTimeMillis());
		DBOptions.options().updateDB();
		Activity login = launch();
		assertTrue(login.isFinishing());
		assertEquals(MainScreen.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

		MainScreen home = Robolectric.buildActivity(MainScreen.class).setup().get();
		home.onOptionsItemSelected(new RoboMenuItem(R.id.mnuMain_logout));
		assertTrue(home.isFinishing());
		// After logout the login screen stays open, so the user has to log in again.
		assertFalse(launch().isFinishing());

		// a restored database (Settings' result 99999) restarts the app at the login screen
		home = Robolectric.buildActivity(MainScreen.class).setup().get();
		home.onOptionsItemSelected(new RoboMenuItem(R.id.mnuMain_settings));
		// Result code 99999 is handed back as if Settings had returned it. The assert below shows
		// that the app schedules an alarm whose saved intent starts PasswordEntry.
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), 99999, null);
		assertTrue(home.isFinishing());
		AlarmManager alarms = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
		assertEquals(PasswordEntry.class.getName(),
				shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aTypedBetaCodeUnlocksNothingWithoutALicence() throws Exception {
		MainScreen home = home();
		// Long-clicking the icon starts GetBeta. It is built with that intent so it runs as if
		// started from home.
		home.findViewById(R.id.main_icon).performLongClick();
		Intent ask = shadowOf(home).getNextStartedActivity();
		GetBeta beta = Robolectric.buildActivity(GetBeta.class, ask).setup().get();
		type(beta, R.id.betaCode, "YSP");
		beta.findViewById(R.id.betaOK).performClick();
		assertFalse(beta.isFinishing());
		// The dialog is read without idling the looper, so it must already be showing when the
		// click returns.
		assertEquals("This beta code is not valid.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// GetBeta's result goes back to home the way Android would deliver it when GetBeta
		// finishes.
		shadowOf(home).receiveResult(ask, shadowOf(beta).getResultCode(), shadowOf(beta).getResultIntent());
		assertFalse(Options.isFeatureActive("YSP"));

		// a code stored before is checked against the licence at the next start, which refuses it
		DBOptions.options().setBetaCode("YSP");
		// A new MainScreen runs the start-up check on the stored code.
		Robolectric.buildActivity(MainScreen.class).setup();
		assertEquals("", DBOptions.options().getBetaCode());
		assertFalse(Options.isFeatureActive("YSP"));

		// the clearing code still goes back and clears the features
		beta = Robolectric.buildActivity(GetBeta.class, ask).setup().get();
		type(beta, R.id.betaCode, "clear");
		beta.findViewById(R.id.betaOK).performClick();
		shadowOf(home).receiveResult(ask, shadowOf(beta).getResultCode(), shadowOf(beta).getResultIntent());
		// "clear" turns off even Print, which AppStart.start() had made active.
		assertFalse(Options.isFeatureActive("Print"));
	}
}
