/*
 * Shows background-task progress in a ProgressDialog by turning each public call into a Handler
 * message, so the dialog is only touched on the thread that built this object. The error and
 * complete calls report success or failure to the optional listener, then cancel the dialog and
 * drop it. After that, later progress messages find no dialog and do nothing. Any exception thrown
 * while a message is handled is swallowed.
 */
package com.elveRel.Data.WebComms;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.elveRel.Data.GlobalMethods;

public class ProgressHandler {
	/**
	 * Message codes carried in Message.what; arg1 holds the success flag (1 or 0) for COMPLETE or
	 * the number for CHANGEMAXIMUM and SETPROGRESS, and obj holds the text for ERROR,
	 * CHANGEMESSAGE and CHANGEMAXIMUM.
	 */
	private static final int COMPLETE = 0;
	private static final int CHANGEMESSAGE = 1;
	private static final int CHANGEMAXIMUM = 2;
	private static final int NEXTPROGRESS = 3;
	private static final int SETPROGRESS = 4;
	private static final int ERROR = -1;
	
	private Context ctx;
	
	/**
	 * Set to null once ERROR or COMPLETE is handled, so every branch below checks it before use.
	 */
	private ProgressDialog pg;
	private Handler ph;
	private OnHandlerFinishedListener listener; 
	
	public ProgressHandler(Context ctx, ProgressDialog pg) {
		this.ctx = ctx;
		this.pg = pg;
		
		setupHandler();
	}
	
	public Context getContext() { return this.ctx; }
	
	public interface OnHandlerFinishedListener
	{
		public abstract void handlerFinished(boolean success);
	}	
	
	private void setupHandler() {
		// The no-argument Handler binds to the Looper of the thread running the constructor, so
		// this object must be built on a thread with a Looper, normally the UI thread, for dialog
		// updates to work.
		ph = new Handler() {
            @Override
            public void handleMessage(Message msg) {
            	try
            	{
            		switch (msg.what)
            		{
            		// The listener hears false before the dialog is cancelled, and the alert then
            		// shows the text passed to error().
            		case ERROR:
            			if (ProgressHandler.this.listener != null)
            				ProgressHandler.this.listener.handlerFinished(false);
            			if (ProgressHandler.this.pg != null)
            			{
            				pg.cancel();
            				ProgressHandler.this.pg = null;
            			}
            			
            			GlobalMethods.showAlert(ProgressHandler.this.ctx, null, (String)msg.obj, false);
            			break;
            		case COMPLETE:
            			if (ProgressHandler.this.listener != null)
            				ProgressHandler.this.listener.handlerFinished(msg.arg1 != 0 ? true : false);
            			if (ProgressHandler.this.pg != null)
            			{
            				pg.cancel();
            				ProgressHandler.this.pg = null;
            			}
            			
            			break;
            		case CHANGEMESSAGE:
            			if (pg != null)
            			{
            				pg.setMessage((String)msg.obj);
            				// Resetting to 0 of 1 makes the bar read empty for the new step until
            				// changeMaximum or setProgress gives a real range.
            				pg.setMax(1);
            				pg.setProgress(0);
            			}
            			
            			break;
            		case CHANGEMAXIMUM:
            		case NEXTPROGRESS:
            			// Both codes share one case; CHANGEMAXIMUM starts a new range, e.g.
            			// changeMaximum("Uploading", 5) gives 0 of 5, and each NEXTPROGRESS adds
            			// one step.
            			if (msg.what == CHANGEMAXIMUM)
            			{
            				if (pg != null)
            				{
		            			pg.setMax(msg.arg1);
		            			pg.setMessage((String)msg.obj);
		            			pg.setProgress(0);
            				}
            			}
            			else if (pg != null)
            				pg.incrementProgressBy(1);
            			
            			break;
            		case SETPROGRESS:
            			if (pg != null)
            				pg.setProgress(msg.arg1);
            			
            			break;
            		}
            	}
            	catch (Exception e)
            	{}
            }
        };
	}
	
	public Handler getHandler() { return this.ph; }
	
	public void setOnHandlerFinishedListener(OnHandlerFinishedListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Cancels the dialog directly on the calling thread, without notifying the listener or
	 * clearing pg.
	 */
	public void cancel()
	{
		if (pg != null)
			pg.cancel();
	}
	
	public ProgressDialog getProgressDialog() { return pg; }
	
	public void error(String message) { sendMessage(ERROR, message); }
	public void complete(boolean isFinished) { sendMessage(COMPLETE, isFinished ? 1 : 0); }
	public void complete() { complete(true); }
	public void changeMessage(String message) { sendMessage(CHANGEMESSAGE, message); }
	public void changeMaximum(String message, int i) { sendMessage(CHANGEMAXIMUM, i, message); }
	public void nextProgress() { sendMessage(NEXTPROGRESS); }
	public void setProgress(int i) { sendMessage(SETPROGRESS, i); }
	
	private void sendMessage(int what) { ph.sendMessage(ph.obtainMessage(what)); }
	private void sendMessage(int what, int arg1) { ph.sendMessage(ph.obtainMessage(what, arg1, 0)); }
	private void sendMessage(int what, Object obj) { ph.sendMessage(ph.obtainMessage(what, obj)); }
	private void sendMessage(int what, int arg1, Object obj) { ph.sendMessage(ph.obtainMessage(what, arg1, 0, obj)); }
}
