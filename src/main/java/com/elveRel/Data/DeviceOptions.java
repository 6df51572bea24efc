/*
 * Keeps device and route settings in public static fields, loaded from the app's default
 * SharedPreferences and mirrored to a devprefs.txt JSON file under the DBAccess external path, so
 * they can be restored when the preferences lack a configured route. initialize must run first to
 * bind prefs. refresh then reads every key, pushes the web service settings into WebComm, and
 * either writes the JSON mirror or tries to restore from it. save writes the fields back to
 * preferences, updates WebComm and rewrites the mirror, with PreferencesModel as the Gson shape
 * used by loadtoModel and loadfromModel.
 */
package com.elveRel.Data;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elveRel.Data.WebComms.WebComm;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class DeviceOptions {
	/**
	 * Each public field below except liscenceText maps to one preference key and one
	 * PreferencesModel field; assignments stay in memory until save() runs, and a later refresh()
	 * reloads them.
	 */
	public static boolean logMemory;
	public static String encryptedLicense;
	public static long demoDate;
	public static boolean isTemporary;
	public static String customCode;
	/**
	 * No method here reads or writes this to preferences or the JSON mirror, so it keeps whatever
	 * callers assign for the life of the process.
	 */
	public static String liscenceText = "";
	public static String webService;
	public static String webService2;
	public static String webUser;
	public static String webPassword;
	public static int webTimeout;
	public static String webCompany;
	public static long routeID;
	public static long shiftID;
	public static long salesrepID;
	public static long truckID;
	public static String btDeviceType;
	public static String btDeviceAddr;
	public static String btDeviceName;
	public static long routeDate;
	public static boolean easyKeyboard;
	public static String emailSW;
	public static String emailCC;
	public static boolean emailSend;
	public static String emailSubject;
	public static String emailBody;
	public static String routePassword;
	public static String wsName;
	public static String salesRepNum;
	public static String shiftNum;
	public static String routeNum;
	public static String lastSyncDate;
	public static boolean tabletDisplay;
	public static boolean autoBkup;
	public static boolean dumpPrinterBytes;
	public static long routeStartTime;
	public static String SODName;
	public static String EODName;
	public static String MDPName;
	public static boolean DisableSaveSend;
	public static boolean AutoSaveInvoice;
	public static int invHistDayOfWeek;
	public static String loadAdjustPassword;
	public static boolean sendInvoices;
	public static boolean sendPresales;
	public static boolean sendPayments;
	public static boolean sendQuotes;
	public static boolean sendForecasts;
	public static boolean sendCallNotes;
	public static boolean canPrint;

	/**
	 * Emptied by refresh and loadfromModel; isFeatureActive searches it.
	 */
	private static ArrayList<String> featureCodes = new ArrayList<String>();

	/**
	 * Bound by initialize. save dereferences it directly, so initialize must run before save; a
	 * null here during refresh lands in refresh's catch block and takes the JSON fallback.
	 */
	private static SharedPreferences prefs;
	
	/**
	 * Key strings shared by refresh and save; renaming one makes already stored values
	 * unreachable, because refresh then returns that key's default. PREF_INVENTORYPICTURESYNCDATE
	 * backs lastSyncDate.
	 */
	private static final String PREF_WEBSERVICE = "webservice";
	private static final String PREF_WEBSERVICE2 = "webservice2";
	private static final String PREF_WEBUSER = "webuser";
	private static final String PREF_WEBPASSWORD = "webpassword";
	private static final String PREF_WEBTIMEOUT = "webtimeout";
	private static final String PREF_WEBCOMPANY = "webcompany";
	private static final String PREF_ROUTEID = "routeid";
	private static final String PREF_SHIFTID = "shiftid";
	private static final String PREF_SALESREPID = "salesrepid";
	private static final String PREF_TRUCKID = "truckid";
	private static final String PREF_BTDEVICETYPE = "btDeviceType";
	private static final String PREF_BTDEVICEADDR = "btDeviceAddr";
	private static final String PREF_BTDEVICENAME = "btDeviceName";
	private static final String PREF_ROUTEDATE = "routedate";
	private static final String PREF_LICENSE = "license";
	private static final String PREF_DEMODATE = "demoDate";
	private static final String PREF_CUSTOMCODE = "customCode";
	private static final String PREF_TABLET = "tabletDisplay";
	private static final String PREF_EMAILSEND = "emailSend";
	private static final String PREF_EMAILCC = "emailCC";
	private static final String PREF_EMAILSW = "emailSW";
	private static final String PREF_EMAILSUBJECT = "emailSubject";
	private static final String PREF_EMAILBODY = "emailBody";
	private static final String PREF_ROUTEPASSWORD = "routePassword";
	private static final String PREF_EASYKEYBOARD = "easyEntryKB";
	private static final String PREF_WSNAME = "WebserviceName";
	private static final String PREF_SALESNUM = "SalesNum";
	private static final String PREF_SHIFTNUM = "ShiftNum";
	private static final String PREF_ROUTENUM = "RouteNum";
	private static final String PREF_INVENTORYPICTURESYNCDATE = "PictureSyncDate";
	private static final String PREF_ISTEMPORARY = "temporaryLicense";
	private static final String PREF_MEMLOG = "memLog";
	private static final String PREF_AUTOBK = "AutoBackup";
	private static final String PREF_DUMPBYTES = "dumpPrinter";
	private static final String PREF_ROUTESTARTTIME = "RouteStartTime";
	private static final String PREF_SODNAME = "SodName";
	private static final String PREF_EODNAME = "EodName";
	private static final String PREF_MDPNAME = "MdpName";
	private static final String PREF_DISABLESAVESEND = "DisableSaveSend";
	private static final String PREF_AUTOSAVEINVOICE = "AutoSaveInvoice";
	private static final String PREF_INVHISTDAYOFWEEK = "InvHistDayOfWeek";
	private static final String PREF_ADJUSTPASSWORD = "LoadAdjustPassword";
	private static final String PREF_SENDINVOICES = "SendInvoices";
	private static final String PREF_SENDPRESALES = "SendPresales";
	private static final String PREF_SENPAYMENTS = "SendPayments";
	private static final String PREF_SENDQUOTES = "SendQuotes";
	private static final String PREF_SENDFORECAST = "SendForecasts";
	private static final String PREF_SENDCALLNOTES = "SendCallNotes";
	private static final String PREF_CANPRINT = "CanPrint";

	
	/**
	 * Passes the activity on to refresh, so a failed JSON restore can call initialize(activity,
	 * false) to rebind the preferences and read them again.
	 */
	public static void initialize(Activity activity) {
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		refresh(true, activity);
	}

	/**
	 * Passes a null activity to refresh, which disables the re-initialize fallback; with
	 * getLatestCopy false the JSON file is never read as a restore source, though it may still be
	 * written.
	 */
	public static void initialize(Activity activity, boolean getLatestCopy) {
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		refresh(getLatestCopy, null);
	}
	
	/**
	 * Restore from the JSON mirror is enabled, but with no activity a failed restore cannot
	 * trigger re-initialization.
	 */
	public static void refresh() {
		refresh(true, null);
	}
	
	/**
	 * Missing keys take these defaults: webTimeout 300, invHistDayOfWeek -1, tabletDisplay,
	 * autoBkup, DisableSaveSend, canPrint and the send flags true, other flags false, numbers 0
	 * and strings empty.
	 */
	public static void refresh(boolean getLatestCopy, Activity activity) {
		try {
			webService = prefs.getString(PREF_WEBSERVICE, "");
			webService2 = prefs.getString(PREF_WEBSERVICE2, "");
			webUser = prefs.getString(PREF_WEBUSER, "");
			webPassword = prefs.getString(PREF_WEBPASSWORD, "");
			webTimeout = prefs.getInt(PREF_WEBTIMEOUT, 300);
			webCompany = prefs.getString(PREF_WEBCOMPANY, "");
			routeID = prefs.getLong(PREF_ROUTEID, 0);
			salesrepID = prefs.getLong(PREF_SALESREPID, 0);
			truckID = prefs.getLong(PREF_TRUCKID, 0);
			shiftID = prefs.getLong(PREF_SHIFTID, 0);
			btDeviceType = prefs.getString(PREF_BTDEVICETYPE, "");
			btDeviceAddr = prefs.getString(PREF_BTDEVICEADDR, "");
			btDeviceName = prefs.getString(PREF_BTDEVICENAME, "");
			routeDate = prefs.getLong(PREF_ROUTEDATE, 0);
			encryptedLicense = prefs.getString(PREF_LICENSE, "");
			demoDate = prefs.getLong(PREF_DEMODATE, 0);
			customCode = prefs.getString(PREF_CUSTOMCODE, "");
			clearFeatureList();
			tabletDisplay = prefs.getBoolean(PREF_TABLET, true);
			emailSend = prefs.getBoolean(PREF_EMAILSEND, false);
			emailCC = prefs.getString(PREF_EMAILCC, "");
			emailSW = prefs.getString(PREF_EMAILSW, "");
			emailSubject = prefs.getString(PREF_EMAILSUBJECT, "");
			emailBody = prefs.getString(PREF_EMAILBODY, "");
			routePassword = prefs.getString(PREF_ROUTEPASSWORD, "");
			easyKeyboard = prefs.getBoolean(PREF_EASYKEYBOARD, false);
			wsName = prefs.getString(PREF_WSNAME, "");
			salesRepNum = prefs.getString(PREF_SALESNUM, "");
			shiftNum = prefs.getString(PREF_SHIFTNUM, "");
			routeNum = prefs.getString(PREF_ROUTENUM, "");
			lastSyncDate = prefs.getString(PREF_INVENTORYPICTURESYNCDATE, "");
			isTemporary = prefs.getBoolean(PREF_ISTEMPORARY, false);
			logMemory = prefs.getBoolean(PREF_MEMLOG, false);
			autoBkup = prefs.getBoolean(PREF_AUTOBK, true);
			dumpPrinterBytes = prefs.getBoolean(PREF_DUMPBYTES, false);
			routeStartTime = prefs.getLong(PREF_ROUTESTARTTIME, 0);
			SODName = prefs.getString(PREF_SODNAME, "");
			EODName = prefs.getString(PREF_EODNAME, "");
			MDPName = prefs.getString(PREF_MDPNAME, "");

			DisableSaveSend = prefs.getBoolean(PREF_DISABLESAVESEND, true);
			AutoSaveInvoice = prefs.getBoolean(PREF_AUTOSAVEINVOICE, false);
			
			// WebComm holds its own copy of the connection settings, so it is updated after every
			// reload; loadtoModel later copies WebComm back into these fields.
			WebComm.webService = webService;
			WebComm.webService2 = webService2;
			WebComm.wsUser = webUser;
			WebComm.wsPassword = webPassword;
			WebComm.wsCompany = webCompany;
			WebComm.webTimeout = webTimeout;
			
			invHistDayOfWeek = prefs.getInt(PREF_INVHISTDAYOFWEEK, -1);
			loadAdjustPassword = prefs.getString(PREF_ADJUSTPASSWORD, "");
			
			sendInvoices = prefs.getBoolean(PREF_SENDINVOICES, true);
			sendPresales = prefs.getBoolean(PREF_SENDPRESALES, true);
			sendPayments = prefs.getBoolean(PREF_SENPAYMENTS, true);
			sendQuotes = prefs.getBoolean(PREF_SENDQUOTES, true);
			sendForecasts = prefs.getBoolean(PREF_SENDFORECAST, true);
			sendCallNotes = prefs.getBoolean(PREF_SENDCALLNOTES, true);
			canPrint = prefs.getBoolean(PREF_CANPRINT, true);
		} catch(Exception e) {
			// A read failure (for example a key stored with another type, which makes
			// SharedPreferences throw ClassCastException, or prefs still null) tries the JSON
			// mirror when getLatestCopy is set. If the restore reports failure, preferences are
			// rebound through the activity when one is known; if it succeeds or is skipped, the
			// fields are reread with getLatestCopy false.
			if(reloadPreferencesFromJSONfailed(getLatestCopy)) {
				if(activity != null)
					initialize(activity, false);
			} else {
				refresh(false, null);
			}
			
		}
		
		// The device counts as configured when either web service URL is non-empty and routeID is
		// non-zero: webService empty, webService2 set and routeID 5 writes the JSON mirror, while
		// routeID 0 goes to the restore branch.
		if((((webService != null && webService.length() > 0) || (webService2 != null && webService2.length() > 0)) && routeID != 0)) {
			savePreferencesToJSON();
		} else {
			// Unconfigured preferences are restored from the mirror when getLatestCopy is set. A
			// reported failure rebinds preferences through the activity if one was given;
			// otherwise one more refresh(false, null) rereads the preferences, which save() may
			// just have filled, without opening the file again.
			if(reloadPreferencesFromJSONfailed(getLatestCopy)) {
				if(activity != null)
					initialize(activity, false);
			} else if(getLatestCopy) {
				refresh(false, null);
			}
		}
	}
	
	/**
	 * Returns true to signal failure. It returns false when getNewestModified is false (nothing is
	 * read), when a saved model was loaded and written back through save(), or when the file holds
	 * a model whose fromSave is false while prefs is bound. Any exception while reading, parsing
	 * or saving is swallowed and yields true; a missing or empty file parses to null and also ends
	 * in the catch, giving true.
	 */
	private static boolean reloadPreferencesFromJSONfailed(boolean getNewestModified) {
		if(getNewestModified) {
			try {
				String path = DBAccess.externalPath(null);
				String fileName = path + "/devprefs.txt";
				File temp = new File(fileName);
				Gson gson = new Gson();
				PreferencesModel pm = gson.fromJson(GetJsonData(temp), PreferencesModel.class);
				if(pm != null && pm.fromSave) {
					if(loadfromModel(pm)) {
						// Writes the restored values into preferences, updates WebComm and
						// rewrites the same JSON file from them.
						save();
						return false;
					}
				} else if(!pm.fromSave && prefs != null) {
					return false;
				} 
			} catch(Exception e) {
			}
			
			return true;
		}
		return false;
	}
	
	/**
	 * Overwrites devprefs.txt with a Gson dump of loadtoModel() and does nothing before initialize
	 * has bound prefs. Errors are printed and dropped: if opening fails the old file remains, but
	 * once it is opened for writing its old contents are already gone.
	 */
	private static void savePreferencesToJSON() {
		if(prefs != null) {
			FileOutputStream fos = null;
			try {
				String path = DBAccess.externalPath(null);
				String fileName = path + "/devprefs.txt";
				File temp = new File(fileName);
				fos = new FileOutputStream(temp);
				Gson gson = new Gson();
				// loadtoModel first copies WebComm's connection settings into this class's fields,
				// so the file reflects WebComm even where the fields differed.
				String json = gson.toJson(loadtoModel());
				if(json != null)
					fos.write(json.getBytes());
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			} finally {
				if(fos != null) {
					try {
						fos.close();
					} catch(IOException e) {
					}
				}
			}
		}
	}
	
	/**
	 * Requires initialize to have bound prefs. apply() updates the in-memory preferences at once
	 * and writes to disk in the background, so a following refresh sees the new values; WebComm
	 * and the JSON mirror are then updated so all three stores agree.
	 */
	public static void save() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_EODNAME, EODName);
		editor.putString(PREF_SODNAME, SODName);
		editor.putString(PREF_MDPNAME, MDPName);
		
		editor.putLong(PREF_ROUTESTARTTIME, routeStartTime);
		editor.putString(PREF_WEBSERVICE, webService);
		editor.putString(PREF_WEBSERVICE2, webService2);
		editor.putString(PREF_WEBUSER, webUser);
		editor.putString(PREF_WEBPASSWORD, webPassword);
		editor.putInt(PREF_WEBTIMEOUT, webTimeout);
		editor.putString(PREF_WEBCOMPANY, webCompany);
		editor.putLong(PREF_ROUTEID, routeID);
		editor.putLong(PREF_SALESREPID, salesrepID);
		editor.putLong(PREF_TRUCKID, truckID);
		editor.putLong(PREF_SHIFTID, shiftID);
		editor.putString(PREF_BTDEVICETYPE, btDeviceType);
		editor.putString(PREF_BTDEVICEADDR, btDeviceAddr);
		editor.putString(PREF_BTDEVICENAME, btDeviceName);
		editor.putLong(PREF_ROUTEDATE, routeDate);
		editor.putString(PREF_LICENSE, encryptedLicense);
		editor.putLong(PREF_DEMODATE, demoDate);
		editor.putString(PREF_CUSTOMCODE, customCode);
		
		editor.putBoolean(PREF_TABLET, tabletDisplay);
		editor.putBoolean(PREF_EMAILSEND, emailSend);
		editor.putString(PREF_EMAILCC, emailCC);
		editor.putString(PREF_EMAILSW, emailSW);
		editor.putString(PREF_EMAILSUBJECT, emailSubject);
		editor.putString(PREF_EMAILBODY, emailBody);
		editor.putString(PREF_ROUTEPASSWORD, routePassword);
		editor.putBoolean(PREF_EASYKEYBOARD, easyKeyboard);
		editor.putString(PREF_WSNAME, wsName);
		editor.putString(PREF_ROUTENUM, routeNum);		
		editor.putString(PREF_SALESNUM, salesRepNum);		
		editor.putString(PREF_SHIFTNUM, shiftNum);	
		editor.putString(PREF_INVENTORYPICTURESYNCDATE, lastSyncDate);
		editor.putBoolean(PREF_ISTEMPORARY, isTemporary);
		editor.putBoolean(PREF_MEMLOG, logMemory);
		editor.putBoolean(PREF_AUTOBK, autoBkup);
		editor.putBoolean(PREF_DUMPBYTES, dumpPrinterBytes);
		editor.putInt(PREF_INVHISTDAYOFWEEK, invHistDayOfWeek);
		editor.putString(PREF_ADJUSTPASSWORD, loadAdjustPassword);
		
		editor.putBoolean(PREF_DISABLESAVESEND, DisableSaveSend);
		editor.putBoolean(PREF_AUTOSAVEINVOICE, AutoSaveInvoice);
		
		editor.putBoolean(PREF_SENDINVOICES, sendInvoices);
		editor.putBoolean(PREF_SENDINVOICES, sendInvoices);
		editor.putBoolean(PREF_SENDPRESALES, sendPresales);
		editor.putBoolean(PREF_SENPAYMENTS, sendPayments);
		editor.putBoolean(PREF_SENDQUOTES, sendQuotes);
		editor.putBoolean(PREF_SENDFORECAST, sendForecasts);
		editor.putBoolean(PREF_SENDCALLNOTES, sendCallNotes);
		editor.putBoolean(PREF_CANPRINT, canPrint);
		
		editor.apply();
		
		WebComm.webService = webService;
		WebComm.webService2 = webService2;
		WebComm.wsUser = webUser;
		WebComm.wsPassword = webPassword;
		WebComm.wsCompany = webCompany;
		WebComm.webTimeout = webTimeout;
		
		savePreferencesToJSON();
	}
	
	private static void clearFeatureList() {
		featureCodes.clear();
	}
	
	/**
	 * Null or empty keys give false; otherwise the match ignores case, so "abc" finds "ABC".
	 */
	public static boolean isFeatureActive(String key) {
		if(key == null || key.length() <= 0)
			return false;
		
		for(String s : featureCodes)
			if(s.equalsIgnoreCase(key))
				return true;
		
		return false;
	}
	
	/**
	 * An empty or null webservice name gives false.
	 */
	public static boolean isExternalWS() {
		return (wsName != null && wsName.length() > 0);
	}
	
	/**
	 * Builds the snapshot written to the JSON mirror and sets fromSave so that
	 * reloadPreferencesFromJSONfailed treats it as restorable. As a side effect it overwrites the
	 * six public connection fields with WebComm's values.
	 */
	private static PreferencesModel loadtoModel() {
		PreferencesModel pm = new PreferencesModel();
		
		pm.fromSave = true;
		
		webService = WebComm.webService;
		webService2 = WebComm.webService2;
		webUser = WebComm.wsUser;
		webPassword = WebComm.wsPassword;
		webCompany = WebComm.wsCompany;
		webTimeout = WebComm.webTimeout;
		
		pm.webService = webService;
		pm.webService2 = webService2;
		pm.webUser = webUser;
		pm.webPassword = webPassword;
		pm.webTimeout = webTimeout;
		pm.webCompany = webCompany;
		pm.routeID = routeID;
		pm.salesrepID = salesrepID;
		pm.truckID = truckID;
		pm.shiftID = shiftID;
		pm.btDeviceType = btDeviceType;
		pm.btDeviceAddr = btDeviceAddr;
		pm.btDeviceName = btDeviceName;
		pm.routeDate = routeDate;
		pm.encryptedLicense = encryptedLicense;
		pm.demoDate = demoDate;
		pm.customCode = customCode;
		pm.tabletDisplay = tabletDisplay;
		pm.emailSend = emailSend;
		pm.emailCC = emailCC;
		pm.emailSW = emailSW;
		pm.emailSubject = emailSubject;
		pm.emailBody = emailBody;
		pm.routePassword = routePassword;
		pm.easyKeyboard = easyKeyboard;
		pm.wsName = wsName;
		pm.salesRepNum = salesRepNum;
		pm.shiftNum = shiftNum;
		pm.routeNum = routeNum;
		pm.lastSyncDate = lastSyncDate;
		pm.isTemporary = isTemporary;
		pm.logMemory = logMemory;
		pm.autoBkup = autoBkup;
		pm.dumpPrinterBytes = dumpPrinterBytes;
		pm.routeStartTime = routeStartTime;
		pm.SODName = SODName;
		pm.EODName = EODName;
		pm.MDPName = MDPName;
		
		pm.DisableSaveSend = DisableSaveSend;
		pm.AutoSaveInvoice = AutoSaveInvoice;
		pm.invHistDayOfWeek = invHistDayOfWeek;
		pm.loadAdjustPassword = loadAdjustPassword;
		
		pm.sendInvoices = sendInvoices;
		pm.sendPresales = sendPresales;
		pm.sendPayments = sendPayments;
		pm.sendQuotes = sendQuotes;
		pm.sendForecasts = sendForecasts;
		pm.sendCallNotes = sendCallNotes;
		pm.canPrint = canPrint;
		
		return pm;
	}

	/**
	 * Copies every persisted field from the parsed model, clears the feature list and pushes the
	 * connection settings to WebComm; its only return is true, so the caller's save() follows each
	 * load.
	 */
	private static boolean loadfromModel(PreferencesModel pm) {
		webService = pm.webService;
		webService2 = pm.webService2;
		webUser = pm.webUser;
		webPassword = pm.webPassword;
		webTimeout = pm.webTimeout;
		webCompany = pm.webCompany;
		routeID = pm.routeID;
		salesrepID = pm.salesrepID;
		truckID = pm.truckID;
		shiftID = pm.shiftID;
		btDeviceType = pm.btDeviceType;
		btDeviceAddr = pm.btDeviceAddr;
		btDeviceName = pm.btDeviceName;
		routeDate = pm.routeDate;
		encryptedLicense = pm.encryptedLicense;
		demoDate = pm.demoDate;
		customCode = pm.customCode;
		clearFeatureList();
		tabletDisplay = pm.tabletDisplay;
		emailSend = pm.emailSend;
		emailCC = pm.emailCC;
		emailSW = pm.emailSW;
		emailSubject = pm.emailSubject;
		emailBody = pm.emailBody;
		routePassword = pm.routePassword;
		easyKeyboard = pm.easyKeyboard;
		wsName = pm.wsName;
		salesRepNum = pm.salesRepNum;
		shiftNum = pm.shiftNum;
		routeNum = pm.routeNum;
		lastSyncDate = pm.lastSyncDate;
		isTemporary = pm.isTemporary;
		logMemory = pm.logMemory;
		autoBkup = pm.autoBkup;
		dumpPrinterBytes = pm.dumpPrinterBytes;
		routeStartTime = pm.routeStartTime;
		SODName = pm.SODName;
		EODName = pm.EODName;
		MDPName = pm.MDPName;
		
		DisableSaveSend = pm.DisableSaveSend;
		AutoSaveInvoice = pm.AutoSaveInvoice;
		
		WebComm.webService = webService;
		WebComm.webService2 = webService2;
		WebComm.wsUser = webUser;
		WebComm.wsPassword = webPassword;
		WebComm.wsCompany = webCompany;
		WebComm.webTimeout = webTimeout;
		
		invHistDayOfWeek = pm.invHistDayOfWeek;
		loadAdjustPassword = pm.loadAdjustPassword;
		
		sendInvoices = pm.sendInvoices;
		sendPresales = pm.sendPresales;
		sendPayments = pm.sendPayments;
		sendQuotes = pm.sendQuotes;
		sendForecasts = pm.sendForecasts;
		sendCallNotes = pm.sendCallNotes;
		canPrint = pm.canPrint;
		
		return true;
	}
	
	/**
	 * Joins the file's lines with no separator and returns an empty string when the file does not
	 * exist; a read error partway keeps the text read so far. Dropping newlines does not break
	 * Gson output, which escapes newlines inside JSON strings.
	 */
	private static String GetJsonData(File f){
		StringBuffer TextData = new StringBuffer("");
		if(f.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				InputStreamReader isr = new InputStreamReader(fis);
				BufferedReader br = new BufferedReader(isr);
		
				String line = br.readLine();
			
				while(line != null) {
					TextData.append(line);
					line = br.readLine();
				}
				isr.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(fis != null) {
					try {
						fis.close();
					} catch(IOException e) {
					}
				}
			}
		}
		return TextData.toString();
	}
	

}
