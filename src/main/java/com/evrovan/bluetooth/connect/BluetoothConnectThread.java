/*
 * Opens an RFCOMM socket to one Bluetooth device using the serial port profile UUID, and tries up
 * to three times. On success it hands the socket's streams to a read thread and then watches that
 * thread. The callback listeners hear of failure, connection and disconnection, and the inherited
 * connection handler is told once the read thread has started. cancel closes the socket and stops
 * the worker.
 */
package com.evrovan.bluetooth.connect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.evrovan.bluetooth.settings.ConnectSettings;
import com.evrovan.communal.StreamThread;
import com.evrovan.communal.callback.Callback;

import java.io.IOException;
import java.util.UUID;

public class BluetoothConnectThread extends StreamThread {
	
	private String TAG = "ATConnectThread";
	
	protected static final UUID SPP_UUID = UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB");//SPP 串口服务 UUID
	protected BluetoothDevice device = null;
	
	
	private BluetoothReadThread readThread = null;
	
	protected BluetoothSocket socket = null;
	
	public BluetoothConnectThread(BluetoothDevice bDevice,Context context,Callback callback) {
		
		super(context,callback);
		
		settings = new ConnectSettings();
		
		this.device = bDevice;
	}

	/**
	 * On a failed connect the socket is closed before the exception is rethrown, so a failed
	 * attempt leaves no socket open; inputStream and outputStream are set only after a successful
	 * connect.
	 */
	private void connectSocket() throws IOException{
		
		socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		
		try {
			socket.connect();
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException closeException) {
				closeException.printStackTrace();
			}
			throw e;
		}
		
		inputStream = socket.getInputStream();
		
		outputStream = socket.getOutputStream();
	}
	
	/**
	 * Returns false only when closing the socket throws, and in that case the worker is left
	 * running; otherwise it stops the worker and blocks the caller for one second before returning
	 * true.
	 */
	@Override
	public boolean cancel() {
		
		try {
			
			if(socket != null)
				socket.close();

		} catch (Exception localIOException) {
			return false;
		}
		
		if(worker != null)
			worker.setRunning(false);
	
		try {
			Thread.sleep(1000L);
		} catch (InterruptedException localInterruptedException) {

			localInterruptedException.printStackTrace();
		}
		
		return true;
	}
	
	
	@Override
	public void run() {
		
		// Attempts i = 0, 1 and 2 each wait 200 ms after a failure; the third failure (i == 2)
		// fires onConnectFailed and returns without starting a read thread.
		for(int i=0;true;i++){
			
			try {
				
				connectSocket();
				
				break;
				
			} catch (Exception exception) {
				
				try {
					
					Thread.sleep(200);
				} catch (InterruptedException localInterruptedException) {
					
					localInterruptedException.printStackTrace();
				}
				
				exception.printStackTrace();
				
				Log.e(TAG, "connect failed" + i);
				
				if (i == 2) {
					if(callback != null)
						callback.connectFailedListener.onConnectFailed();
					
					return;
				}
			}
		}

		if(callback != null)
			callback.connectedListener.onConnected();
		
		readThread = new BluetoothReadThread(this);
		
		readThread.start();

		connectionHandler.onThreadConnected(this);
		
		//等待读线程结束 然后通知连接已断开
		while(true){

			try {
				// Polls every 500 ms; once the read thread has ended, onDisconnected fires and run
				// returns. An interrupt only restarts the poll.
				if(!readThread.isAlive()){
					
					if(callback != null)
						callback.disconnectedListener.onDisconnected();
					
					return;
				}
				
				Thread.sleep(500);
				
			} catch (InterruptedException localInterruptedException) {

				localInterruptedException.printStackTrace();
			}
		}
	}

}
