package com.evrovan.communal;

import android.content.Context;

import com.evrovan.bluetooth.connect.BluetoothReadThread;
import com.evrovan.bluetooth.settings.ConnectSettings;
import com.evrovan.communal.callback.Callback;
import com.evrovan.communal.io.StreamWriter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection's thread: it opens the link and holds its streams; the worker reads, and each send
 * is written by a StreamWriter of its own.
 */
public abstract class StreamThread extends Thread {

	public interface ConnectionHandler {
		void onThreadConnected(StreamThread thread);
	}

	public Context context;
	public Callback callback;
	protected ConnectSettings settings;
	protected InputStream inputStream;
	protected OutputStream outputStream;
	public BluetoothReadThread worker;
	private ConnectStateObserver observer;

	/**
	 * Tells the observer (the connection notice) that the link is up.
	 */
	protected ConnectionHandler connectionHandler = new ConnectionHandler() {
		public void onThreadConnected(StreamThread thread) {
			if (observer != null) observer.connected();
		}
	};

	public StreamThread(Context context, Callback callback) {
		this.context = context;
		this.callback = callback;
	}

	public abstract boolean cancel();

	public InputStream getInputStream() { return inputStream; }
	public OutputStream getOutputStream() { return outputStream; }

	public void setObserver(ConnectStateObserver observer) { this.observer = observer; }

	/**
	 * The callback, when it carries an intent builder for the notice; otherwise null.
	 */
	public Callback getNotifyConfig() {
		return callback != null && callback.intentBuilder != null ? callback : null;
	}

	public void send(String data) {
		send(data.getBytes());
	}

	public void send(byte[] data) {
		new StreamWriter(this, data).start();
	}
}
