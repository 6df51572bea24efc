/*
 * Plain result object sent as JSON; its fields default to false and empty strings.
 */
package com.elveRel.Scan;

public class bMobilescanResult {
	public boolean Scansuccessful = false; 
	public String failureRetString = "";
	public String OriginalScanValue = "";
	public String TrimmedScanValue = "";
}
