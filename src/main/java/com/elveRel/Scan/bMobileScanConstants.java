/*
 * String constants shared by the scanner code. They cover the local result broadcast, the
 * Bluetooth class and address prefix used to pick a paired scanner, and action names, extra keys
 * and profile names for the DataWedge and CipherLab intents.
 */
package com.elveRel.Scan;

public class bMobileScanConstants {
	//Application specific variables - Intent filter, action, name and extra
	public static String IntentFilter = "BMOBILESCANER";
	public static String IntentAction = "BMOBILESCANRESULT";
	public static String IntentStringExtra = "INFO";
	
	//General scanner specific variables
	public static String EvroVanClass = "1f00";
	public static String EvroVanMac = "50:65:83";
	
	/**
	 * The receiver is registered with CipherLabsAPI but matches incoming actions against
	 * CipherLabsIntent, so these two values must stay equal.
	 */
	static String CipherLabsIntent = "com.cipherlab.barcodebaseapi.PASS_DATA_2_APP";
	static String CipherLabsAPI = "com.cipherlab.barcodebaseapi.PASS_DATA_2_APP";
	static String CipherLabsData = "Decoder_Data";
	
	//Datawedge specific variables - profile and intent filter/extra
	public static String DataWedgeBaseName = ".emdk.datawedge";
	public static String DataWedgeDBStorage = "/enterprise/device/settings/datawedge/autoimport";
	
	//Symbol Datawedge specific variables - profile and intent filter/extra
	public static String SymbolDataWedgeBaseName = ".symbol.datawedge";
	public static String SymbolDataWedgeDBStorage = "/enterprise/device/settings/datawedge/autoimport";

	public static String DataWedgeEndPoint = "datawedge.db";
	public static String DataWedgeRaw = "motoroladatawedge.db";
	
	public static String SymbolDataWedgeRaw = "symboldatawedge.db";
	
	public static String DataWedgeTempEndPoint = "datawedge.tmp";
	
	/**
	 * Profile names are sent in the profile-switch broadcasts at registration; the Receive actions
	 * are matched in the scan receiver.
	 */
	static String DataWedgeProfile = "bmobile_route";
	static String SymbolDataWedgeProfile = "bmobile_route";
	static String DataWedgeIntentAPI = "com.motorolasolutions.emdk.datawedge.api.ACTION_SWITCHTOPROFILE";
	static String DataWedgeReceive = "com.elveRel.Route.SCAN";
	static String SymbolDataWedgeReceive = "com.elveRel.Route.SymbolScan";
	static String DataWedgeIntentExtra = "com.motorolasolutions.emdk.datawedge.api.EXTRA_PROFILENAME";
	static String SymbolDataWedgeIntentAPI = "com.symbol.datawedge.api.ACTION_SWITCHTOPROFILE";
	static String SymbolDataWedgeIntentExtra = "com.symbol.datawedge.api.EXTRA_PROFILENAME";
	static String DataWedgeData = "com.motorolasolutions.emdk.datawedge.data_string";
	static String SymbolDataWedgeData = "com.symbol.datawedge.api.EXTRA_PARAMETER";
}
