/*
 * Static front end to the Bluetooth service, shared by every caller in the process. BindService
 * creates the callback, the service intent and the connection, then binds through the application
 * context. Sending, connecting, stopping and charge setters reach the service through that
 * connection, and listener setters go to the callback. Until BindService has run, those calls
 * silently do nothing because the static fields are still null. The charge getters read
 * ChargeSettings directly, so they work without a binding.
 */
package com.evrovan.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evrovan.OnConnectFailListener;
import com.evrovan.OnConnectedListener;
import com.evrovan.OnDataReceive;
import com.evrovan.OnDisconnectListener;
import com.evrovan.OnNotifyIntentCaller;
import com.evrovan.OnReadDataReceive;
import com.evrovan.bluetooth.connect.ATService;
import com.evrovan.bluetooth.connect.ATServiceCallback;
import com.evrovan.bluetooth.connect.ATServiceConnection;
import com.evrovan.communal.callback.Callback;
import com.evrovan.usb.control.ChargeSettings;

public class BluetoothConnect {

	public static int CurrentNotifyStyle = 1;

	private static Intent myServiceIntent = null;
	private static ATServiceConnection myBluetoothServiceConn = null;
	public static Callback BaseInterface = null;

	/**
	 * Each call replaces the stored callback, intent and connection. BIND_AUTO_CREATE creates the
	 * service if it is not running. The result is the platform's answer to the bind request, not
	 * proof of a completed connection.
	 */
	public static boolean BindService(Context mContext) {
		BaseInterface = new ATServiceCallback(mContext);
		myServiceIntent = new Intent(mContext, ATService.class);
		myBluetoothServiceConn = new ATServiceConnection();
		return mContext.getApplicationContext().bindService(myServiceIntent,
				myBluetoothServiceConn, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The message is dropped without error unless the connection reports the service as bound.
	 */
	public static void BluetoothSend(String str) {

		if (myBluetoothServiceConn != null
				&& myBluetoothServiceConn.isServiceBound()) {
			myBluetoothServiceConn.getService().send(str);

		}
	}

	public static void BluetoothSend(byte[] str) {

		if (myBluetoothServiceConn != null
				&& myBluetoothServiceConn.isServiceBound()) {
			myBluetoothServiceConn.getService().send(str);

		}
	}

	/**
	 * Acts only when the connection already holds a service object but isServiceBound() reports
	 * false; otherwise it does nothing.
	 */
	public static void Connect() {

		if (myBluetoothServiceConn != null
				&& myBluetoothServiceConn.getService() != null
				&& !myBluetoothServiceConn.isServiceBound()) {
			myBluetoothServiceConn.getService().connect();
		}
	}

	/**
	 * The listener setters below only forward to the callback made by BindService; listeners set
	 * before binding are discarded.
	 */
	public static void SetOnConnectFailListener(
			OnConnectFailListener connectFailIn) 
	{
		if (BaseInterface != null) {
			BaseInterface.setOnConnectFailListener(connectFailIn);
		}
	}

	public static void SetOnConnectedListener(OnConnectedListener conn) {
		if (BaseInterface != null) {
			BaseInterface.setOnConnectedListener(conn);
		}
	}

	public static void SetOnDataReceive(OnDataReceive listenerIn) {
		if (BaseInterface != null) {
			BaseInterface.setOnDataReceive(listenerIn);
		}
	}

	public static void SetOnDisconnectListener(OnDisconnectListener disconn) {
		if (BaseInterface != null) {
			BaseInterface.setOnDisconnectListener(disconn);
		}
	}

	public static void SetOnNotifyIntentCaller(OnNotifyIntentCaller caller) {
		if (BaseInterface != null) {
			BaseInterface.setOnNotifyIntentCaller(caller);
		}
	}

	public static void SetOnReadDataReceive(OnReadDataReceive in) {
		if (BaseInterface != null) {
			BaseInterface.setOnReadDataReceive(in);
		}
	}

	/**
	 * Any exception, including one from a null intent before binding, is logged and not rethrown.
	 */
	public static void Stop(Context mContext) {
		try {
			mContext.stopService(myServiceIntent);
			if (myBluetoothServiceConn != null
					&& myBluetoothServiceConn.isServiceBound()) {
				myBluetoothServiceConn.getService().stop();
			}
		} catch (Exception e) {
			Log.e("BluetoothConnect", e.toString());
		}
	}

	public static void UnBindService(Context mContext) {
		// Unbinds from the application context, as BindService bound there. The static fields are
		// kept, so isConnected then depends on the connection's own state.
		if (myBluetoothServiceConn != null && myBluetoothServiceConn != null) {
			mContext.getApplicationContext().unbindService(
					myBluetoothServiceConn);
		}
	}

	public static int getChargeWarn(Context context) {
		return ChargeSettings.getChargeWarn(context);
	}

	public static int getFastCharge(Context context) {
		return ChargeSettings.getFastCharge(context);
	}

	public static int getNormalCharge(Context context) {
		return ChargeSettings.getNormalCharge(context);
	}

	/**
	 * Reports false before BindService; afterwards it mirrors the connection's isServiceBound().
	 */
	public static boolean isConnected() {

		if (myBluetoothServiceConn != null) {
			return myBluetoothServiceConn.isServiceBound();
		} else {
			return false;
		}
	}

	/**
	 * Unlike the getters, the charge setters need a live service object and are ignored without
	 * one.
	 */
	public static void setChargeWarn(int value) {
		if (myBluetoothServiceConn != null
				&& myBluetoothServiceConn.getService() != null) {
			myBluetoothServiceConn.getService().setChargeWarn(value);
		}
	}

	public static void setFastCharge(int value) {
		if (myBluetoothServiceConn != null
				&& myBluetoothServiceConn.getService() != null) {
			myBluetoothServiceConn.getService().setFastCharge(value);
		}
	}

	public static void setNormalCharge(int value) {
		if (myBluetoothServiceConn != null
				&& myBluetoothServiceConn.getService() != null) {
			myBluetoothServiceConn.getService().setNormalCharge(value);
		}
	}

}
