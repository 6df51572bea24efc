/*
 * Sets up the scanner under the app name when the application starts and shuts it down on
 * termination; exceptions from either call are ignored.
 */
package com.elveRel.sales;

import android.app.Application;

import com.elveRel.Scan.bMobileScanner;

public class bMobileSalesApplication extends Application {

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		try{
			new bMobileScanner().setupScanner(getString(R.string.app_name), this, this);
			
		}
		catch (Exception ex)
		{}
		
	}
	
	@Override
	public void onTerminate()
	{
		super.onTerminate();
		
		try {
			new bMobileScanner().killScanner();
		}
		catch (Exception ex)
		{}
	}
}
