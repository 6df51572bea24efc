/*
 * Runs the notice side of one connection. It starts the given StreamThread, has the subclass post
 * the connecting notice, registers a ConnectStateObserver, and waits for the stream thread to end.
 * It then releases the helper and cancels both notice ids. The constructor builds the tap intent
 * first and then calls the subclass's init, which runs before any subclass constructor body. Both
 * notice styles share one PendingIntent and the tickerText field.
 */
package com.evrovan.communal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evrovan.bluetooth.util.ResourceUtil;
import com.evrovan.communal.io.ThreadHolder;
import com.evrovan.bluetooth.connect.ATService;
import com.evrovan.usb.notify.NotifyHelper;

public abstract class   NotificationThread extends Thread{

	protected Intent intent = null;
	
	protected PendingIntent pendingIntent = null;
	
	public Context context;
	
	public String tickerText;
	
	protected ThreadHolder holder;
	
	public String contentText;
	
	protected StreamThread stream;
	
	protected String connectedTitle;
	
	protected String connectingTitle;
	
	protected int connectedIcon;
	
	protected int connectingIcon;
	
	/**
	 * Because these ids are static, the last init to run sets them for every instance, and each
	 * run's cleanup cancels those values.
	 */
	protected static int connectingNotifyId;
	
	protected static int connectedNotifyId;
	
	protected NotificationManager notificationManager = null;
	
	public NotificationThread(Context _context,StreamThread _thread) {
		
		this.context = _context;
		
		this.stream = _thread;
		
		// The helper is built from this object before the intent and init have run, so at that
		// point only context and stream are set.
		holder = new NotifyHelper(this);
		
		initNotifyIntent();
		
		init();
	}
	
	protected abstract void init();
	
	/**
	 * The tap target is chosen in this order: the stream's notify config builder applied to an
	 * ATService intent, then the gs_website resource opened in the stock browser activity, then
	 * the plain ATService intent. If reading the resource throws, the ATService intent is kept.
	 */
	private void initNotifyIntent(){
		
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		
		intent = new Intent(context, ATService.class);
		
		if(stream.getNotifyConfig() != null){
			
			intent = stream.getNotifyConfig().intentBuilder.build(intent);
		
		}else{
			
			try {
				
				 String url = ResourceUtil.getString(context,"gs_website");
		
				if(url != null){
					
					intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
					
					intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
				}
			} catch (Exception localException) {}
		}
		
		pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
	}

	/**
	 * Builds the notice with the legacy Notification fields and setLatestEventInfo; posting again
	 * with the same id replaces the earlier notice.
	 */
	protected void showNotification(String contentTitle, 
			String contentText, int icon, boolean ongoing, int id){
		
		long when = System.currentTimeMillis();
		
		Notification notification = new Notification();
		
		notification.icon = icon;
		
		notification.when = when;
		
		notification.setLatestEventInfo(context, contentTitle, contentText, pendingIntent);
		
		// A notice passed with ongoing true gets both flags and cannot be swiped away.
		if (ongoing) {
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
		}
		
		notification.tickerText = tickerText;
		
		notificationManager.notify(id, notification);
	}
	
	public abstract void showConnecting();
	
	/**
	 * Does the same as showNotification through Notification.Builder; the flags and the ticker are
	 * set on the built notification rather than through the builder.
	 */
	protected void showNotificationBuilder(String contentTitle, 
			String contentText, int icon, boolean ongoing,int id){
	
		long when = System.currentTimeMillis();
		
		Notification.Builder builder = new Notification.Builder(context);
		
		builder.setSmallIcon(icon);
		
		builder.setWhen(when);
		
		builder.setContentIntent(pendingIntent);
		
		builder.setContentText(contentText);
		
		builder.setContentTitle(contentTitle);
		
		Notification notification = builder.build();
		
		if (ongoing) {
			notification.flags |= Notification.FLAG_NO_CLEAR;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
		}
		
		notification.tickerText = tickerText;
		
		notificationManager.notify(id, notification);
	}

	public abstract void showConnected();
	
	/**
	 * The notice thread lives as long as the stream thread, because join blocks until that thread
	 * ends. Exceptions are only printed, and the finally block cancels both ids however run ends.
	 */
	@Override
	public void run() {
		
		try {
			
			stream.start();
			
			showConnecting();
			
			/*流线程结束时 通知线程也随之结束*/
			stream.setObserver(new ConnectStateObserver(this));
			
			stream.join();
			
		}catch (Exception exception) {

			System.out.println(exception.toString());
			
		}finally{
			
			// ThreadHolder itself has no release method, so the holder is checked as a
			// NotifyHelper before release is called.
			if (holder != null && holder instanceof NotifyHelper)
				((NotifyHelper) holder).release();

			notificationManager.cancel(connectedNotifyId);
			
			notificationManager.cancel(connectingNotifyId);
			
		}

	}

}
