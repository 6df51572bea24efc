package com.evrovan.communal;

import android.app.Service;
import android.content.Context;

import com.evrovan.communal.callback.Callback;
import com.evrovan.usb.notify.NotifyUtil;

/**
 * Base service that holds the current StreamThread and forwards notice and send calls to it. Data
 * is sent only while that thread is alive, and every connect request starts a new StartThread.
 */
public abstract class CommunalService extends Service{

	public Context context;
	
	public 	StreamThread thread = null;
	
	protected Callback callback;
	
	protected NotificationThread notifyThread = null;
	
	public void clearNotify(int id){
		
		NotifyUtil.clear(context, id);
	}
	
	/**
	 * Returns false without sending when there is no thread or the thread has ended; true means
	 * the text was handed to thread.send.
	 */
	public boolean sendText(String data){
		
		if(thread != null && thread.isAlive()){
			thread.send(data);
			return true;
		}else 
			return false;
	}
	
	public boolean sendBytes(byte[] data) {
		
		if(thread != null && thread.isAlive()){
			thread.send(data);
			return true;
		}else
			return false;
	}
	
	public void showNotify(int id){
		
		NotifyUtil.show(context, id);
	}
	
	public boolean isConnected(){
		
		if(thread == null)
			return false;
		else 
			return thread.isAlive();
	}
	
	public void hideNotify(int id){
		
		NotifyUtil.hide(context, id);
	}

	/**
	 * Always returns true, and each call starts another StartThread with no check for one already
	 * running.
	 */
	public boolean startConnect(){
		
		new StartThread(this).start();
		
		return true;
	}

}
