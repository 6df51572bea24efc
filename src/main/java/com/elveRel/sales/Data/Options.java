/*
 * Holds app-wide static state and helpers for the sales app. Initialize loads options and invoice
 * type names, and imports old shared preferences when the options table is nearly empty; onResume
 * opens or creates the database. A crash handler writes a stack trace file and offers to email it
 * through lastActivity, so setActivity must run before a crash can be reported. The blocking
 * dialogs share one static Handler and result flag, and feature codes live in a static list that
 * callers fill from ';'-separated strings. The remaining methods format quantities and dates,
 * increment document numbers and validate e-mail lists.
 */
package com.elveRel.sales.Data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;

import com.elveRel.Data.DBAccess;
import com.elveRel.Data.Encrypt;
import com.elveRel.sales.R;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Options {
	/**
	 * Current database version; onResume passes it along with DBRESOURCES, which holds one raw
	 * resource for each version from 1 to 15.
	 */
	public static final int DBVERS = 15;
	public static final String DBNAME = "MyBmobile.sqldata";
	
    /**
     * Shared by showAlertWait and getYesNoDialog, and each call replaces it. Its handleMessage
     * throws to end the nested Looper.loop that keeps the dialog blocking.
     */
    private static Handler handler;
    
	/**
	 * Answer of the last getYesNoDialog, set by the button listeners before the loop ends.
	 */
	private static boolean mResult;
	private static SharedPreferences prefs;
	private static String prefkey_betaEnabled;
	/**
	 * Set through setActivity; the crash handler uses it for the package name, for the
	 * FileProvider and to start the email chooser.
	 */
	public static Activity lastActivity;
	
	
	/**
	 * Loaded from R.array.invoicetypes in Initialize and indexed by getDefaultInvoiceType.
	 */
	public static String[] InvoiceTypes;
	
	/**
	 * 24 * 60 * 60 * 1000; the next constant holds the same value.
	 */
	public static final long MILLISECONDSPERDAY = 86400000L;
	public static final long MILLISECONDSINDAY = 86400000L;
	public static final String bMobileSalesUrl_Release = "https://vendor.example";
	public static ArrayList<String> SalesReps;
	public static boolean IsTrial;
	public static String SubscriptionStatus;
	public static Date SubscriptionExpire;
	public static boolean remindLater = false;
	public static String tempFolder;
    /**
     * Set to true by showAlert's OK button; nothing in this class resets it.
     */
    static boolean clicked;
    
	// hold onto the exception handler that was already installed so we can do the default behavior.
	private static final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	/**
	 * Installs exceptionHandler as the process default; the previous default was captured when the
	 * class loaded, so it stays as the fallback.
	 */
	public static void initExceptionHandler()			{
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
		}

	private static Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {

		@Override
		public void uncaughtException(Thread arg0, Throwable arg1) {
			File f = null;
			try {
			    Uri uri;
				// The file name is the cause text, or "Error", followed by the current time in
				// milliseconds; the slash replacement keeps a slash in the cause text from being
				// read as a directory separator.
				String explanation = String.format("%s.%s",
						arg1.getCause() == null ? "Error" : arg1.getCause().toString(), Long.toString(GregorianCalendar.getInstance().getTimeInMillis()));
				explanation = explanation.replace("/", ".");
				f = new File(DBAccess.externalPath(null) + "/" + explanation + ".txt");
				if (!f.exists()) {
					f.createNewFile();
				}
				// The trace is written and closed before the intent is built, so the attached file
				// is complete.
				PrintWriter w = new PrintWriter(f);
				arg1.printStackTrace(w);
				w.flush();
				w.close();
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/html");
				// Up to API 23 a plain file Uri is attached; later versions need a content Uri
				// from the FileProvider registered under the package name plus ".contentprovider".
				if (Build.VERSION.SDK_INT<=23) {
                    uri = Uri.fromFile(f);
		        }
		        else {
                    String AuthorityURI = lastActivity.getPackageName() + ".contentprovider";
		            uri = FileProvider.getUriForFile(lastActivity, AuthorityURI, f);
                }
				i.putExtra(Intent.EXTRA_STREAM, uri);
				String[] to = { "support@company.example" };
				i.putExtra(Intent.EXTRA_EMAIL, to);
				i.putExtra(Intent.EXTRA_SUBJECT, "Error Report: " + DBOptions.options().getCompanyName());
				Intent chooser = Intent.createChooser(i, "Select Email Software...");
				lastActivity.startActivity(chooser);
			} catch (Exception e) {
				;
			} finally {
				//pass control on to the handler that was installed before this one.
				defaultHandler.uncaughtException(arg0, arg1);
			}
		}

	};	

	/**
	 * Must run before getDefaultInvoiceType, which indexes InvoiceTypes.
	 */
	public static void Initialize(Activity activity) {
		DBOptions.RefreshOptions();
		tempFolder = DBAccess.externalPath("temp");
		Options.InvoiceTypes = activity.getResources().getStringArray(R.array.invoicetypes);
		//with an unencrypted marker, encryption is switched off while the preferences are imported.
		String checkE = DBOptions.options().getbMobile();
		// The current encrypt cipher and key are saved before they may be cleared, so they can be
		// put back after the import.
		Cipher enc = Encrypt.getEncryptCipher();
		SecretKeySpec k = Encrypt.getEncryptKey();
		if (checkE.compareTo("bMobile")== 0) {
			Encrypt.setEncryptCipher(null);
			Encrypt.setEncryptKey((SecretKeySpec) null);
			Encrypt.setDecryptCipher(null);
			Encrypt.setDecryptKey(null);
		}
		// Two or fewer option rows counts as a fresh options table, so the stored shared
		// preferences are copied into it.
		if (DBOptions.options().getRows().size() <= 2) {
			prefs = getPrefs(activity);
			DBOptions.options().importSPMaps(prefs.getAll());
			
		}
		// Puts back the encrypt cipher and key saved above, whether or not they were cleared.
		Encrypt.setEncryptCipher(enc);
		Encrypt.setEncryptKey(k);
		}
	/**
	 * Caches the default SharedPreferences in the static prefs on first use.
	 */
	private static SharedPreferences getPrefs(Activity activity){
		if(prefs == null){
			prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		}
		return prefs;
	}

	/**
	 * Increments the rightmost digit and turns each 9 passed on the way into 0; other characters
	 * are skipped. "A0099" gives "A0100", "999" wraps to "000" with no extra digit, and null or
	 * empty becomes "000001" and then returns "000002".
	 */
	public static String IncrNum(String number) {
		if (number == null || number.length() == 0)
			number = "000001";
		// digits carry from the right; non-digit characters are skipped
		for (int i = number.length(); i-- > 0;) {
			if (number.charAt(i) >= '0' && number.charAt(i) <= '8') {
				number = number.substring(0, i) + (char) (number.charAt(i) + 1) + number.substring(i + 1);
				break;
			} else if (number.charAt(i) == '9')
				number = number.substring(0, i) + '0' + number.substring(i + 1);
		}
		return number.toString();
	}

	/**
	 * Joins city, state and zip, skipping empty parts. City "Springfield", state "IL" and zip
	 * "12345" give "Springfield, IL  12345"; with no city the result is "IL  12345".
	 */
	public static String getCompanyCSZ() {
		String address = DBOptions.options().getCompanyCity();
		if (address == null)
			address = "";
		String temp = DBOptions.options().getCompanyState();
		if (temp != null && temp.length() > 0) {
			if (address.length() > 0)
				address += ", ";
			address += temp;
		}
		temp = DBOptions.options().getCompanyZip();
		if (temp != null && temp.length() > 0) {
			if (address.length() > 0)
				address += "  ";
			address += temp;
		}
		return address;
	}

	public static String getDefaultInvoiceType() {
		int idx = DBOptions.options().getDefaultInvoiceType();
		// The stored index must lie within InvoiceTypes, or the lookup throws.
		return InvoiceTypes[idx];
	}

	/**
	 * True only when both the QB username and the QB password are non-empty.
	 */
	public static boolean QBSettingsOkay() {
		String qbPass = DBOptions.options().getQBPassword();
		String qbUser = DBOptions.options().getQBUsername();

		return qbUser != null && qbUser.length() > 0 && qbPass != null && qbPass.length() > 0;
	}

	public static boolean isBmobileSalesConnected() {
		DBOptions o = DBOptions.options();
		String qbPass = o.getQBPassword();
		String qbUser = o.getQBUsername();
		// The SyncNoIpp option counts as connected even without QB credentials.
		if(o.getSyncNoIpp()) {
			return true;
		}
		return qbUser != null && qbUser.length() > 0 && qbPass != null && qbPass.length() > 0;
	}

    /**
     * Blocks the caller until OK is pressed by running a nested message loop on the current
     * thread; that thread needs a Looper, since the Handler is created on it.
     */
    public static void showAlertWait(final Context activity, String title, String message) {
        handler= new Handler(){
			@Override
		    public void handleMessage(Message mesg) {
				throw new RuntimeException();
				}
			
			};
            
        AlertDialog alert = new AlertDialog.Builder(activity).create();
        alert.setTitle(title);
        alert.setMessage(message);

        alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	dialog.dismiss();
				// Posting to the handler makes handleMessage throw inside Looper.loop; the
				// exception is caught below and returns control to the caller.
				handler.sendMessage(handler.obtainMessage());
            }   
        });

        alert.show();
        try {Looper.loop();} catch (RuntimeException e) {}
        
    }
    
	public static void onResume(Activity activity) {
		// -1 and 0 lead to checkDB, which receives the version, the per-version raw resources and
		// the file name; 1 only fetches the open database; other states do nothing.
		int dbstate = DBAccess.isDBActive();
		switch (dbstate) {
		case -1:
		case 0:
			DBAccess.checkDB(activity, DBVERS, DBRESOURCES, DBNAME);
			break;
		case 1:
			DBAccess.getDatabase();
			break;
		default:
			break;
		}
	}

	public static final int[] DBRESOURCES = new int[] {
		R.raw.database_1, R.raw.database_2, R.raw.database_3, R.raw.database_4, R.raw.database_5,
		R.raw.database_6,
		R.raw.database_7,
		R.raw.database_8,
		R.raw.database_9,
		R.raw.database_10,
		R.raw.database_11,
		R.raw.database_12,
		R.raw.database_13,
		R.raw.database_14,
		R.raw.database_15
		};

	public static void showAlert(Context context, String body) {
		showAlert(context, body, null);
	}

	/**
	 * Does not block; a null or empty title falls back to "Error".
	 */
	public static void showAlert(Context context, String body, String title) {
		AlertDialog alert = new AlertDialog.Builder(context).create();
		if (title != null && title.length() != 0)
			alert.setTitle(title);
		else
			alert.setTitle("Error");

		alert.setMessage(body);
        alert.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	clicked = true;
            }   
        });
		alert.show();
	}

	//region Feature Codes

	private static ArrayList<String> featureCodes = new ArrayList<String>();

	public static void clearFeatureList() {
		featureCodes.clear();
	}

	/**
	 * Splits on ';' and adds each piece. "A;B;;C" adds A, B and C, since addFeature drops the
	 * empty piece; a trailing ';' leaves an empty rest, which ends the loop.
	 */
	public static void addFeatureList(String list) {
		while (list != null && list.length() > 0) {
			int sc = list.indexOf(';');
			String code;
			if (sc >= 0) {
				code = list.substring(0, sc);
				list = list.substring(sc + 1);
				addFeature(code);
			} else {
				addFeature(list);
				list = null;
			}
		}
	}

	/**
	 * Blank codes, and codes already present when compared without case, are ignored; stored codes
	 * keep any surrounding spaces.
	 */
	public static void addFeature(String code) {
		if (code == null || code.trim().length() == 0)
			return;
		if (isFeatureActive(code))
			return;
		featureCodes.add(code);
	}

	public static boolean isFeatureActive(String code) {
		if (code != null && code.length() > 0) {

			for (String c : featureCodes) {
				if (c.equalsIgnoreCase(code))
					return true;
			}
		}
		return false;
	}

	/**
	 * Shortened columns are on either by feature code or by the ShortInvoice option.
	 */
	public static boolean UseShortenedColumns() {
		return isFeatureActive("ShortenedColumns") || DBOptions.options().getShortInvoice();
	}
	
	//endregion
	
	//region Feature Checks

	public static boolean isBubblingWell() {
		return isFeatureActive("BubblingWell");
	}

	public static boolean isDesktopSync() {
		return isFeatureActive("DesktopSync");
	}
	public static boolean isAtlanticSales() { return isFeatureActive("AtlanticSales"); }
	//endregion

	public static String getQtyFormat(int totalWidth) {
		return getQtyFormat(totalWidth, 0);
	}

	/**
	 * Builds a printf float pattern using the quantity decimals option. Width 8 with 2 decimals
	 * gives "%8.2f", and paramIndex 3 gives "%3$8.2f", which picks the third argument.
	 */
	public static String getQtyFormat(int totalWidth, int paramIndex) {
		String prefix = (paramIndex>0?String.format("%d", paramIndex) + "$":"");
		String fmt = String.format("%1$d.%2$d", totalWidth, DBOptions.options().getQtyDecimals());
		return "%" + prefix + fmt + "f";
	}
	/**
	 * Returns the raw resource text in the platform default charset, or null if reading fails; the
	 * finally block closes the stream either way.
	 */
	public static String readRaw(Activity activity,int rawFile) {
		Resources rs = activity.getResources();
		InputStream reader = rs.openRawResource(rawFile);
		try {
			byte buffer[] = new byte[reader.available()];	
			while (reader.read(buffer) != -1)
				;
			return new String(buffer);			
		} catch (Exception e) {

			return null;
		} finally {
			try {
				reader.close();
			} catch (Exception e) {
			}
		}
		
	}
	
	public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9+._%-+]{1,256}" + "@" + "[a-zA-Z0-9][a-zA-Z0-9-]{0,64}" + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9-]{0,25}" + ")+");
	/**
	 * Null counts as valid. Otherwise the text must be at most 1023 characters and each
	 * ';'-separated address must match the whole pattern, so a space after a ';' or an empty
	 * string fails.
	 */
	public static boolean checkEmail(String input) {
		if (input == null)
			return true;
		if (input.length() > 1023)
			return false;
		String[] emails = input.split(";");
		for (String e : emails) {
			if (!EMAIL_ADDRESS_PATTERN.matcher(e).matches())
				return false;
		}
		return true;
	}
	/**
	 * True when the stored marker is the plain word or decrypts to it with the current key.
	 */
	public static boolean CheckEncryption(Activity activity) {
		
		String check = DBOptions.options().getbMobile();
	
		if (check.compareTo("bMobile") == 0) return true;
		check = Encrypt.decrypt(check);
		
		if (check.compareTo("bMobile") == 0) return true;
		else return false;
		
	}

	/**
	 * Rebuilds SalesReps from rep initials ordered by Initial; on an exception the list keeps the
	 * reps read so far.
	 */
	public static void initializeSalesrep() {
		SalesReps = new ArrayList<String>();
		int i = 0;
		try {
			Cursor c = DBAccess.select("Select s.* from SalesRep s order by Initial", null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Salesman s = new Salesman(c);
				SalesReps.add(s.getInitial());
				c.moveToNext();
			}
			c.close();
		} catch (Exception e) {
			for (; i < 10; i++) {
			}
		}
	}

	//Begin Date parsing
	public static Date parseDate(String d) {
		// Formats are tried in order and the first successful parse wins; a null or unmatched
		// string yields the current time. Because parse may stop before the end of the text, the
		// longer patterns come first so that milliseconds and zones are not dropped.
		String[] pFormats = { "yyyy-MM-dd'T'HH:mm:ss.SSSZ", // "2013-01-01T00:00:00.683-08:00"
				"yyyy-MM-dd'T'HH:mm:ssZ", // "2011-07-08T10:55:41-07:00"
				"yyyy-MM-dd'T'HH:mm:ss.SSS", // "2014-08-13T14:12:51.250"
				"yyyy-MM-dd'T'HH:mm:ss", // "2011-07-08T10:55:41"
				"yyyyMMdd", // "20110708"
				"MMM d, yyyy" // "Jan 1, 2012"
		};
		for (String f : pFormats) {
			try {
				return new SimpleDateFormat(f).parse(d);
			} catch (Exception e) {
			}
		}
		;
		return new Date();
	}

	/**
	 * Formats in the default time zone with no zone suffix.
	 */
	public static String formatDateXML(long l) {
		Date dateToConvert = new Date();
		dateToConvert.setTime(l);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		return df.format(dateToConvert);
	}

	public static void setActivity(Activity activity) {
		lastActivity = activity;
	}

	/**
	 * Removes the company, numbering, email, sync and credential preference keys in one edit and
	 * writes them with commit.
	 */
	public static void Reset(Activity activity) {
		prefs = getPrefs(activity);
		SharedPreferences.Editor e = prefs.edit();
		
		e.remove(activity.getString(R.string.prefkey_companyName));
		e.remove(activity.getString(R.string.prefkey_companyAddr1));
		e.remove(activity.getString(R.string.prefkey_companyAddr2));
		e.remove(activity.getString(R.string.prefkey_companyCity));
		e.remove(activity.getString(R.string.prefkey_companyState));
		e.remove(activity.getString(R.string.prefkey_companyZip));
		e.remove(activity.getString(R.string.prefkey_companyPhone1));
		e.remove(activity.getString(R.string.prefkey_companyPhone2));
		e.remove(activity.getString(R.string.prefkey_companyPhone3));
		e.remove(activity.getString(R.string.prefkey_companyWeb));
		e.remove(activity.getString(R.string.prefkey_companyFootnote));
		e.remove(activity.getString(R.string.prefkey_companyEmail));
		e.remove(activity.getString(R.string.prefkey_salesTax));
		e.remove(activity.getString(R.string.prefkey_invoiceNum));
		e.remove(activity.getString(R.string.prefkey_salesOrderNum));
		e.remove(activity.getString(R.string.prefkey_estimateNum));
		e.remove(activity.getString(R.string.prefkey_signatureRequired));
		e.remove("UseSwiper");
		e.remove(activity.getString(R.string.prefkey_companyEmailCopy));
		e.remove(activity.getString(R.string.prefkey_emailProgram));
		e.remove(activity.getString(R.string.prefkey_emailClass));
		e.remove(activity.getString(R.string.prefkey_logo));
		e.remove(activity.getString(R.string.prefkey_emailSubject));
		e.remove(activity.getString(R.string.prefkey_emailBody));
		e.remove(activity.getString(R.string.prefkey_qtyDecimals));
		e.remove("IPP_DBID");
		e.remove("IPP_REALM");
		e.remove("PrinterCopies");
		e.remove(prefkey_betaEnabled);
		e.remove("bMobileX");
		e.remove("bMobile");
		e.remove("LastSyncCompany");
		e.remove("QBOnline");
		e.remove("AutoBackup");
		e.remove("QBCompany");
		e.remove("QBUsername");
		e.remove("QBPassword");
		e.remove("MWName");
		e.remove("MWKey");
		e.remove("MWSiteID");
		e.remove("MWServiceURL");
		e.commit();
	}

	/**
	 * Checks installation by asking PackageManager for the package; a NameNotFoundException means
	 * it is absent.
	 */
	public static boolean isPrinterShareInstalled(Context context) {
		PackageManager packageManager = context.getPackageManager();
		boolean printerShareIsInstalled;

		try {
			packageManager.getPackageInfo("com.dynamixsoftware.printershare", PackageManager.GET_ACTIVITIES);
			printerShareIsInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			printerShareIsInstalled = false;
		}
		return printerShareIsInstalled;
	}
	/**
	 * Blocks like showAlertWait and returns true for the positive button. Null labels default to
	 * "Yes" and "No", and the dialog cannot be cancelled, so only a button press ends the wait.
	 */
	public static boolean getYesNoDialog(Context a,String title, String mesg, String yes, String no) {
		handler = new Handler(){
			@Override
		    public void handleMessage(Message mesg) {
				throw new RuntimeException();
				}
			};
        AlertDialog.Builder alert = new AlertDialog.Builder(a);
        alert.setTitle(title);
        alert.setMessage(mesg);
        alert.setCancelable(false);
        alert.setPositiveButton((yes == null?"Yes":yes), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int who) {
        		mResult = true;
        		handler.sendMessage(handler.obtainMessage());
        	}
        });
        alert.setNegativeButton((no==null?"No":no), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int who) {
        		mResult = false;
        		handler.sendMessage(handler.obtainMessage());
        	}
        });
        alert.show();
        try {Looper.loop();} catch (RuntimeException e) {}
        return mResult;
	}

}
