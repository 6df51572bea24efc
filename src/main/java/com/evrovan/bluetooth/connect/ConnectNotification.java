/*
 * Fills the NotificationThread fields with Bluetooth icons, titles and notice ids taken from named
 * resources, then posts the connecting or connected notice in the style set in
 * BluetoothConnect.CurrentNotifyStyle.
 */
package com.evrovan.bluetooth.connect;

import android.content.Context;

import com.evrovan.bluetooth.BluetoothConnect;
import com.evrovan.bluetooth.util.ResourceUtil;
import com.evrovan.communal.NotificationThread;
import com.evrovan.communal.StreamThread;

public class ConnectNotification extends NotificationThread{

	public ConnectNotification(Context context, StreamThread _thread) {
		super(context, _thread);

	}

	@Override
	protected void init() {
		
		// These ids go into static fields of NotificationThread, so they are shared by every
		// instance, and its run cancels them by id when it finishes.
		connectingNotifyId = 10;
		
		connectedNotifyId = 11;
		
		connectingIcon = ResourceUtil.getDrawableId(context, "gs_bluetooth_connecting");
		
		connectedIcon = ResourceUtil.getDrawableId(context, "gs_bluetooth_connected");
		
		connectingTitle = ResourceUtil.getString(context, "gs_bluetooth_connecting");
		
		contentText = ResourceUtil.getString(context, "gs_bluetooth_content_text");
		
		connectedTitle = ResourceUtil.getString(context, "gs_bluetooth_connected");
		
		// This ticker has no space between title and text; showConnecting replaces it with a
		// spaced connecting ticker, and showConnected leaves the field as it is.
		tickerText = connectedTitle + contentText;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void showConnecting(){
		
		tickerText = connectingTitle + " " + contentText;
		
		// Style 0 posts nothing, style 1 uses the legacy Notification fields and style 2 uses
		// Notification.Builder; any other value also posts nothing.
		switch (BluetoothConnect.CurrentNotifyStyle) {
		case 0:
     
			break;
		case 1:
			super.showNotification(connectingTitle, contentText, connectingIcon, true, connectingNotifyId);
			
			break;
		case 2:
			super.showNotificationBuilder(connectingTitle, contentText, connectingIcon, true, connectingNotifyId);
			
			break;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void showConnected(){

		switch (BluetoothConnect.CurrentNotifyStyle) {
		case 0:
			
			break;
		case 1:
			// Passing false leaves this notice without the no-clear and ongoing flags.
			super.showNotification(connectedTitle, contentText, connectedIcon, false, connectedNotifyId);
			
			break;
		case 2:
			super.showNotificationBuilder(connectedTitle, contentText, connectedIcon, false, connectedNotifyId);
			
			break;
		}

	}

	

	

}
