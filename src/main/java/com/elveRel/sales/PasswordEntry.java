/*
 * Login screen that checks the user's credentials and device license against the sales web service
 * before opening the main screen. onResume fills the fields from saved options, and it skips
 * straight to the main screen while a remembered login is still in date. Pressing OK either
 * authorizes online on a worker thread or, with no connection, compares the input with the saved
 * username and password. Worker results come back through ProgressHandler listeners, which choose
 * a trial, expired-account, license or finish path. finishActivity either opens redirectUrl in a
 * browser or saves the login and starts the main screen.
 */
package com.elveRel.sales;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.Toast;

import com.elveRel.ApiModels.LicenseResultModel;
import com.elveRel.Data.DBAccess;
import com.elveRel.Data.Encrypt;
import com.elveRel.Data.GlobalMethods;
import com.elveRel.Data.WebComms.ProgressHandler;
import com.elveRel.sales.Data.Crypto;
import com.elveRel.sales.Data.DBOptions;
import com.elveRel.sales.Data.Options;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

public class PasswordEntry extends Activity implements View.OnClickListener {

	private EditText txtUserName;
	private EditText txtPassword;
	private EditText txtUrl;
	private CheckBox ckRememberMe;
	private Button btnOK;
	private ProgressHandler ph;
	private ProgressHandler updateAccountHandler;
	/**
	 * When non-empty, finishActivity opens this address in a browser instead of going to the main
	 * screen; most steps clear it before finishing.
	 */
	private String redirectUrl;
	/**
	 * Filled by checkDeviceLicense and reused by changeAccountToDevice, which therefore depends on
	 * that call having run first.
	 */
	private String deviceCode;
	/**
	 * The listener acts on Status -1, 0 and 2; any other value carries on to the main screen.
	 */
	private LicenseResultModel licenseResult;
	private TableRow wsRow;
	private String errMsg = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Options.setActivity(PasswordEntry.this);
		Options.initExceptionHandler();
		DBOptions.options().fill();

		Log.i("PasswordEntry", "OnCreate called");
		setContentView(R.layout.passwordentry);

		txtUserName = (EditText) findViewById(R.id.userName);
		txtPassword = (EditText) findViewById(R.id.oldPassword);
		txtUrl = (EditText) findViewById(R.id.webSiteUrl);
		ckRememberMe = (CheckBox) findViewById(R.id.remember_me);

		btnOK = (Button) findViewById(R.id.button_ok);

		btnOK.setOnClickListener(this);
		findViewById(R.id.btnqbnotice_faq).setOnClickListener(this);
		findViewById(R.id.btnQBFail_register).setOnClickListener(this);
		findViewById(R.id.passwordSalesLogin).setOnClickListener(this);

		findViewById(R.id.main_icon).setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// wsRow is assigned in onResume, which always runs before the user can press the
				// icon.
				wsRow.setVisibility(View.VISIBLE);
				return false;
			}
		});
	}

	@Override
	protected void onResume() {

		Encrypt.initializeCipher(this);
		Toast.makeText(this, "Checking database...", Toast.LENGTH_SHORT).show();

		Options.onResume(this);
		Options.Initialize(this);
		Options.initializeSalesrep();

		wsRow = (TableRow)findViewById(R.id.webService_row);
		
		String userName = DBOptions.options().getQBUsername();
		txtUserName.setText(userName);
		String url = DBOptions.options().getBmobileSalesUrl();
		txtUrl.setText(url);
		// The web service row is shown only when a custom URL is saved; an empty URL or the
		// default portal address hides it.
		if (url.length() > 0 && !url.equalsIgnoreCase("https://portal.example"))
			wsRow.setVisibility(View.VISIBLE);
		else
			wsRow.setVisibility(View.GONE);
		
		// A remembered login stays valid until one day (86,400,000 ms) after the stored time; 0
		// means nothing is remembered.
		long expMillis = DBOptions.options().getLoginExpireDate();
		if (expMillis > 0) {
			Date today = new Date();
			Date expDate = new Date();
			expDate.setTime(expMillis + (1000 * 60 * 60 * 24));;
			if ( today.before(expDate)) {
				Intent intent = new Intent(PasswordEntry.this, MainScreen.class);
				startActivity(intent);
				finish();
			}
		}
		
		// super.onResume still runs after finish(), as Activity requires.
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		DBAccess.closeDatabase();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {

		android.content.Intent intent;

		switch (v.getId()) {

		case R.id.button_ok:

			String userName = txtUserName.getText().toString();
			String password = txtPassword.getText().toString();

			// getText().toString() does not return null here, so the empty-length checks are what
			// turn away a missing field.
			if (userName == null || userName.length() == 0 || password == null || password.length() == 0) {
				Options.showAlert(this, "All fields are required", "");
				return;
			}

			try {
				String siteUrl = ((EditText) findViewById(R.id.webSiteUrl)).getText().toString();
				// An empty URL field saves the default portal address, so every later request has
				// a base URL.
				if (siteUrl != null && siteUrl.length() > 0)
					DBOptions.options().setBmobileSalesUrl(siteUrl);
				else
					DBOptions.options().setBmobileSalesUrl("https://portal.example");

			} catch (Exception ex) {
			}

			ConnManager.initialize(this);
			if (ConnManager.isConnected()) {
				isAuthorized(userName, password);
			} else {
				String qbUser = DBOptions.options().getQBUsername();
				String qbPass = DBOptions.options().getQBPassword();
				// Offline login needs saved credentials, a username that matches ignoring case and
				// a password that matches exactly.
				if (qbUser == null || qbPass == null || qbUser.length() <= 0 || qbPass.length() <= 0
						|| !userName.equalsIgnoreCase(qbUser) || !password.equals(qbPass)) {
					Options.showAlert(this, "Unable to get Internet, is WIFI turned on?");
				} else {
					finishActivity(userName, password);
				}
			}
			break;

		case R.id.btnqbnotice_faq:
			intent = new android.content.Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://help.example/Home/LearnMore"));
			startActivity(intent);
			break;

		case R.id.btnQBFail_register:
			intent = new android.content.Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://portal.example/account/register/"));
			startActivity(intent);
			break;

		case R.id.passwordSalesLogin:
			intent = new android.content.Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://portal.example/account/login/"));
			startActivity(intent);
			break;

		}
	}

	private void isAuthorized(final String name, final String pass) {

		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setCancelable(true);
		dialog.setMessage("Authorizing...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		ph = new ProgressHandler(this, dialog);
		ph.setOnHandlerFinishedListener(new ProgressHandler.OnHandlerFinishedListener() {

			@Override
			public void handlerFinished(boolean isOK) {
				if (isOK) {
					// Checks run in order: trial popup, then expired subscription, then license
					// status; only a case that passes all three reaches finishActivity.
					if (Options.IsTrial) {
						doTrialPopup(name, pass);
						return;
					}
					
					if (Options.SubscriptionStatus != null && Options.SubscriptionStatus.length() > 0) {
						if ( !Options.SubscriptionStatus.equalsIgnoreCase("Active")) {
							Date today = new Date();
							Date expDate = new Date();
							// A subscription that is not Active is still let in until one day
							// after SubscriptionExpire; after that, login is refused.
							expDate.setTime(Options.SubscriptionExpire.getTime() + (1000 * 60 * 60 * 24));;
							if ( today.before(expDate)) {
								
							} else {
								doAccountExpiredPopup();
								return;
							}
						}
					}

					// Clearing the redirect here means the finishActivity call below always opens
					// the main screen.
					redirectUrl = null;
					if (licenseResult != null) {
						// -1 shows the limit message, 0 was already reported through ph.error, and
						// 2 offers to move the account to this device.
						switch (licenseResult.Status) {
						case -1:
							showLimitExceeded();
							return;
						case 0:
							// The license check failed; its message was already reported
							return;
						case 2:
							changeAccountToDevice(name, pass);
							return;
						}
					}

					finishActivity(name, pass);
				}
			}

		});

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					// The password is encrypted before it is sent as a query parameter, and both
					// values are URL-encoded.
					String encPass = Crypto.encrypt(pass, "OAUTH_KEY_PLACEHOLDER");

					String uri = "?email=" + URLEncoder.encode(name) + "&password=" + URLEncoder.encode(encPass);
					Request request = new okhttp3.Request.Builder()
							.url(DBOptions.options().getBmobileSalesUrl() + "/api/accountinfo" + uri)
							.get().addHeader("Accept", "application/json")
							.addHeader("Content-Type", "application/json").build();
					BmobileComm comm = new BmobileComm();
					okhttp3.Response response = com.elveRel.sales.BmobileComm.getNewHttpClient().newCall(request).execute();
					String body = response.body().string();

					redirectUrl = null;
					int status = response.code();

					if (status == 200) {
						JSONObject jObj = new JSONObject(body);
						// Stores the trial flag, end date and status in the shared Options fields
						// that the listener reads on the UI side.
						Options.IsTrial = jObj.getBoolean("IsTrial");
						Options.SubscriptionExpire = Options.parseDate(jObj.getString("EndDate"));
						Options.SubscriptionStatus = jObj.optString("Status", "");
						redirectUrl = DBOptions.options().getBmobileSalesUrl() + "/Account/LoginRedirectToSignup" + uri;
						// The license check runs on this same worker thread, so ph reports only
						// after it has finished.
						checkDeviceLicense(name, pass);
						// A status of 0 means the license check failed
						if (licenseResult.Status == 0) {
							ph.error(licenseResult.Message);
						} else {
							ph.complete(true);
						}
					} else if (status == 404) {
						// A 404 means an invalid login; other failing codes report the body, or
						// the HTTP reason phrase when the body is empty.
						throw new Exception("Login not valid!");
					} else if (body != null && body.length() > 0) {
						throw new Exception(body);
					} else {
						throw new Exception(response.message());
					}

				} catch (IOException e) {
					// Without a network, saved credentials that match still count as success, with
					// no redirect.
					String qbUser = DBOptions.options().getQBUsername();
					String qbPass = DBOptions.options().getQBPassword();
					if (qbUser == null || qbPass == null || qbUser.length() <= 0 || qbPass.length() <= 0
							|| !name.equalsIgnoreCase(qbUser) || !pass.equals(qbPass)) {
						ph.error(e.getMessage());
						ph.complete(false);
					} else {
						redirectUrl = null;
						ph.complete(true);
					}
				} catch (Exception e) {
					ph.error(e.getMessage());
					ph.complete(false);
				}
			}
		});
		dialog.show();
		thread.start();
	}

	private void showLimitExceeded() {
		GlobalMethods.showAlert(this, "License exceeded", licenseResult.Message, true);
	}

	private void changeAccountToDevice(final String name, final String pass) {
		// Goes on only if the user answers Yes to the license message.
		if (!GlobalMethods.getYesNoDialog(this, "Switch Account", licenseResult.Message, "Yes", "No"))
			return;

		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setCancelable(true);
		dialog.setMessage("Authorizing...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		updateAccountHandler = new ProgressHandler(this, dialog);
		updateAccountHandler.setOnHandlerFinishedListener(new ProgressHandler.OnHandlerFinishedListener() {

			@Override
			public void handlerFinished(boolean isOK) {
				if (isOK) {
					finishActivity(name, pass);
				}
			}

		});

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					String uri = "?deviceCode=" + URLEncoder.encode(deviceCode);
					BmobileComm comm = new BmobileComm();
					comm.getOauth(name, pass);
					// POSTs an empty body to the license update endpoint, signed with the OAuth
					// credentials fetched just above.
					Request request = comm.getSignedRequestBuilder("api/license/Update" + uri).post(RequestBody.create(MediaType.parse(""), "")).build();
					okhttp3.Response response = com.elveRel.sales.BmobileComm.getNewHttpClient().newCall(request).execute();

					redirectUrl = null;
					// Any non-200 reply fails with the body text, or the HTTP reason phrase if the
					// body is empty.
					if (response.code() != 200) {
						String msg = response.body().string();
						if (msg == null || msg.length() == 0)
							msg = response.message();
					    throw new Exception(msg);
					}
						
					updateAccountHandler.complete(true);

				} catch (Exception e) {
					updateAccountHandler.error(e.getMessage());
					updateAccountHandler.complete(false);
				}
			}
		});
		dialog.show();
		thread.start();
	}

	/**
	 * Runs on the worker thread. A non-200 reply becomes a Status 0 result carrying the body or
	 * the reason phrase, so the caller reports it as a failure; a 200 reply is parsed from JSON
	 * into licenseResult.
	 */
	private void checkDeviceLicense(String name, String pass) throws Exception {
		deviceCode = getDeviceID();
		String uri = "?deviceCode=" + URLEncoder.encode(deviceCode);
		BmobileComm comm = new BmobileComm();
		comm.getOauth(name, pass);
		Request request = comm.getSignedRequestBuilder("api/license" + uri).get().build();
		okhttp3.Response response = com.elveRel.sales.BmobileComm.getNewHttpClient().newCall(request).execute();
		String msg = response.body().string();

		redirectUrl = null;
		if (response.code() != 200) {
			licenseResult = new LicenseResultModel();
			licenseResult.Status = 0;
			if (msg != null && msg.length() > 0) {
				licenseResult.Message = msg;
			} else {
				licenseResult.Message = response.message();
			}
		} else {
			licenseResult = new Gson().fromJson(msg, LicenseResultModel.class);
		}
	}

	private String getResponseInfo(HttpEntity responseEntity) throws Exception {

		InputStream inputStream = responseEntity.getContent();
		String responseInfo = getStringFromStream(inputStream);
		inputStream.close();
		return responseInfo;
	}

	/**
	 * Appends each line followed by '\n', so input "a\nb" returns "a\nb\n". After a read error it
	 * returns whatever was read so far, and the reader is always closed.
	 */
	String getStringFromStream(InputStream in) {

		BufferedReader reader = null;
		String result = "";
		try {
			String line = null;
			reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			while ((line = reader.readLine()) != null) {
				result += line + '\n';
			}
			return result;
		} catch (Exception ex) {
			return result;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The only button dismisses the dialog, so the user stays on the login screen.
	 */
	private void doAccountExpiredPopup() {
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle("Login is denied");
		dialog.setMessage("Your account status is " + Options.SubscriptionStatus);
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
		dialog.show();
	}

	/**
	 * The trial counts as expired once now is not before SubscriptionExpire plus one day. Buy Now
	 * always hands off to finishActivity. An expired trial's Cancel clears the redirect and stays
	 * here; otherwise Continue clears it and finishes to the main screen.
	 */
	private void doTrialPopup(final String username, final String password) {
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle("Trial License");
		Date today = new Date();
		DateFormat dateFormat = DateFormat.getDateInstance();
		String endDate = dateFormat.format(Options.SubscriptionExpire);
		Date expDate = new Date();
		expDate.setTime(Options.SubscriptionExpire.getTime() + (1000 * 60 * 60 * 24));;
		boolean isExpired = !today.before(expDate);
		
		dialog.setButton(AlertDialog.BUTTON1, "Buy Now", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finishActivity(username, password);
			}

		});
		if ( isExpired ) {
			dialog.setMessage("Your trial is expired.  Select Buy Now to continue.");
			dialog.setButton(AlertDialog.BUTTON2, "Cancel", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					redirectUrl = null;
					dialog.dismiss();
				}
			});
		} else {
			dialog.setMessage("Your free trial will expire on " + endDate + "\nSelect Buy Now or continue to app");
			dialog.setButton(AlertDialog.BUTTON2, "Continue to app", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					redirectUrl = null;
					finishActivity(username, password);
				}
			});
		}
		dialog.show();
	}

	private void finishActivity(String username, String password) {

		// With no redirect, the entered credentials are saved as the offline login before the main
		// screen opens.
		if ( redirectUrl != null && redirectUrl.length() > 0 ) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(redirectUrl));
			startActivity(intent);
		} else {
			DBOptions.options().setQBUsername(username);
			DBOptions.options().setQBPassword(password);
			
			if ( ckRememberMe.isChecked() ) {
				DateFormat dateFormat = DateFormat.getDateInstance();
				// Remember me stores today's date, formatted with the date-only default format and
				// parsed back by Options.parseDate; onResume compares against it.
				Date expDate = Options.parseDate(dateFormat.format(new Date()));
				DBOptions.options().setLoginExpireDate(expDate.getTime());
			} else {
				DBOptions.options().setLoginExpireDate(0);
			}
			// Saves to the database before the screen is left, so onResume sees the new values
			// next time.
			DBOptions.options().updateDB();
			
			Intent intent = new Intent(PasswordEntry.this, MainScreen.class);
			startActivity(intent);
			finish();
			return;
		}
			
	}

	private String getDeviceID() {

		String qbid = "030985467A7A76BCEF12";
		String id = Encrypt.getIMEI();

		// Falls back to ANDROID_ID when no IMEI is available or the value equals "androidID".
		if (id == null || id.length() == 0 || id.equalsIgnoreCase("androidID")) {
			id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		qbid += id.toUpperCase();
		// The fixed prefix keeps qbid at least 20 characters long. The last 20 are grouped
		// 8-4-4-4, e.g. ABCDEFGH12345678WXYZ becomes ABCDEFGH-1234-5678-WXYZ.
		String hashString = qbid.substring(qbid.length() - 20);
		String formated = hashString.substring(0, 8) + "-" + hashString.substring(8, 12) + "-" + hashString.substring(12, 16) + "-"
				+ hashString.substring(16, 20);

		return formated.toUpperCase();
	}
}
