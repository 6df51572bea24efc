/*
 * Forwards a link's connection events and received text to whichever targets have been set. Each
 * of the four public listener fields is an adapter that reads its stored target when the event
 * fires and drops the event while that target is null. The setters can run at any time, and a
 * later call replaces the earlier target. The notify caller and data listener are public fields
 * that are used directly, with no adapter.
 */
package com.evrovan.communal.callback;

import com.evrovan.OnConnectFailListener;
import com.evrovan.OnConnectedListener;
import com.evrovan.OnDataReceive;
import com.evrovan.OnDisconnectListener;
import com.evrovan.OnNotifyIntentCaller;
import com.evrovan.OnReadDataReceive;
import com.evrovan.communal.listener.DataListener;

/**
 * What a connection reports (connected, failed, disconnected, text), handed on to the listeners
 * set through BluetoothConnect. It is also the notify config of a stream (intentBuilder).
 */
public class Callback {
	public interface ConnectedListener { void onConnected(); }
	public interface ConnectFailedListener { void onConnectFailed(); }
	public interface DisconnectedListener { void onDisconnected(); }
	public interface TextListener { void onText(String data); }

	/**
	 * Targets of the adapters below. Each stays null until its setter runs, and while it is null
	 * the matching event is dropped.
	 */
	private OnConnectedListener connected;
	private OnConnectFailListener connectFail;
	private OnDisconnectListener disconnect;
	private OnDataReceive dataReceive;
	private OnReadDataReceive readDataReceive;
	public OnNotifyIntentCaller intentBuilder;
	/** Gets the setting replies ("{x/key/value}" frames) of the link; none while null. */
	public DataListener dataListener;

	/**
	 * Reads the connected field on every call, so a target set after this object was handed out
	 * still gets the event.
	 */
	public ConnectedListener connectedListener = new ConnectedListener() {
		public void onConnected() {
			if (connected != null) connected.Connected();
		}
	};

	public ConnectFailedListener connectFailedListener = new ConnectFailedListener() {
		public void onConnectFailed() {
			if (connectFail != null) connectFail.ConnectFailed();
		}
	};

	public DisconnectedListener disconnectedListener = new DisconnectedListener() {
		public void onDisconnected() {
			if (disconnect != null) disconnect.Disconnected();
		}
	};

	/**
	 * Passes each piece of text through unchanged, as it arrives; nothing is buffered or joined
	 * here.
	 */
	public TextListener textListener = new TextListener() {
		public void onText(String data) {
			if (dataReceive != null) dataReceive.DataReceive(data);
		}
	};

	public void setOnConnectedListener(OnConnectedListener listener) { connected = listener; }
	public void setOnConnectFailListener(OnConnectFailListener listener) { connectFail = listener; }
	public void setOnDisconnectListener(OnDisconnectListener listener) { disconnect = listener; }
	public void setOnDataReceive(OnDataReceive listener) { dataReceive = listener; }
	public void setOnReadDataReceive(OnReadDataReceive listener) { readDataReceive = listener; }
	public void setOnNotifyIntentCaller(OnNotifyIntentCaller caller) { intentBuilder = caller; }
}
