/*
 * Defines three ascending log level constants and an MSG method whose body does nothing.
 */
package com.elveRel.Scan.SocketScanner;

public final class Debug 
{
	final static public int kLevelTrace = 1;
	final static public int kLevelWarning = 2;
	final static public int kLevelError = 3;

	public static void MSG(int level, String strMsg) {
	 }	
}
