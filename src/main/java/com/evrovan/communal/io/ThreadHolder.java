package com.evrovan.communal.io;

import android.content.Context;

import com.evrovan.communal.NotificationThread;

/**
 * Keeps a NotificationThread and the context read from that thread's public field at construction,
 * for subclasses such as NotifyHelper.
 */
public class ThreadHolder {
	
	protected Context context;
	
	protected NotificationThread thread;
	
	protected String text = "";
	
	public ThreadHolder(NotificationThread _thread) {
		
		this.thread = _thread;
		
		this.context = _thread.context;
	}

}
