/*
 * Carries the ATService that created it, so a bound client can reach that instance through
 * getService.
 */
package com.evrovan.bluetooth.connect;

import android.os.Binder;

/**
 * Hands the bound ATService to ATServiceConnection.
 */
public class ATServiceBinder extends Binder {
	private ATService service;

	public ATServiceBinder(ATService service) {
		this.service = service;
	}

	public ATService getService() {
		return service;
	}
}
