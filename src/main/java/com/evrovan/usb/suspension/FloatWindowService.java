/*
 * Runs a background service that keeps a USB device controller open and can show a draggable
 * floating button over other apps. Each start command rebuilds the controller through connectUsb,
 * routes its responses to a UsbResponseHandler and hands it to UsbConnect. If the start intent
 * asks for it, the service then inflates and adds the floating view, but only once per service
 * object. A touch moves the window only after the finger passes a 15 pixel threshold, and the
 * button style and alpha come from FloatWindowPrefs. The controller and the running instance are
 * kept in static fields.
 */
package com.evrovan.usb.suspension;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.elveRel.sales.R;
import com.evrovan.usb.UsbConnect;
import com.evrovan.usbcontroller.UsbDeviceController;

/**
 * 悬浮窗与USB连接服务
 */
public class FloatWindowService extends Service implements View.OnTouchListener {
	private WindowManager windowManager;										//窗口显示管理
	private WindowManager.LayoutParams layoutParams;							//窗口布局设置
	private ViewGroup floatView;												//悬浮视图
	private static final String logTag = FloatWindowService.class.getSimpleName();
	private float touchDownRawX;												//Action_DOWN 的original X
	private float touchDownRawY;												//Action_DOWN 的original Y
	private int windowStartX;													//Action_DOWN 的original window X
	private int windowStartY;													//Action_DOWN 的original window Y
	/**
	 * Set once the view is inflated and set up; show and hide check it, and it stops a later start
	 * from inflating again.
	 */
	private boolean initialized = false;										//判断是否初始化
	Context appContext;										    				//上下文对象
	/**
	 * Static, so it outlives one service object; connectUsb replaces it on every start and
	 * onDestroy closes it.
	 */
	private static UsbDeviceController usbController;
	private Button floatButton;												//悬浮按钮
	/**
	 * Tracks whether floatView is attached, so addView and removeViewImmediate each run only in
	 * the matching state.
	 */
	private boolean windowAdded;												//窗口是否添加
	private static FloatWindowService instance;									//服务单例

	private void connectUsb() {
		if (usbController == null) {
			// The controller matches devices on both ids and starts scanning in its own
			// constructor.
			usbController = new UsbDeviceController(this.getBaseContext(), 1155, 22336);
		} else {
			// close waits for the old transfer thread to finish and unregisters its permission
			// receiver before the new controller scans again.
			usbController.close();
			usbController = null;
			usbController = new UsbDeviceController(this.getBaseContext(), 1155, 22336);
		}
		registerCallback();
	}


	private void registerCallback() {
		// The response handler holds this service, and UsbConnect is handed the same controller.
		usbController.setResponseListener(new UsbResponseHandler(this));
		UsbConnect.setController(usbController);
	}

	/**
	 * 初始化悬浮窗对象和视图坐标、屏幕长宽等参数
	 */
	private void setupFloatWindow() {
		layoutParams = new WindowManager.LayoutParams();
		windowManager = (WindowManager) getApplication().getSystemService(
				Context.WINDOW_SERVICE);
		Log.i(logTag, "mWindowManager--->" + windowManager);
		// 设置window type
		// Android 8 takes only its overlay type from apps.
		layoutParams.type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		// 设置图片格式，效果为背景透明
		layoutParams.format = PixelFormat.RGBA_8888; 
		// 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;  
		// 调整悬浮窗显示的停靠位置为左侧置顶
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;  
		// 以屏幕左上角为原点，设置x、y初始值，相对于gravity
		layoutParams.x = 0;
		layoutParams.y = 0;

		// 设置悬浮窗口长宽数据    
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

		// Measuring with unspecified specs gives the button its natural size before it is added;
		// here the sizes are only logged.
		floatView.measure(
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED));
		Log.i(logTag, "Width/2--->" + floatButton.getMeasuredWidth() / 2);
		Log.i(logTag, "Height/2--->" + floatButton.getMeasuredHeight() / 2);
		// 设置监听浮动窗口的触摸移动
		floatButton.setOnTouchListener(this);
		// 点击
		floatButton.setOnClickListener(new ButtonClickListener(this));

		// Needs floatButton to be found already; setBtnBg also reapplies the saved alpha.
		setBtnBg((FloatWindowPrefs.getBtnBg(appContext)));
	}


	/**
	 * 获取实例
	 * @param context 					上下文
	 * @return
	 */
	public static FloatWindowService getInstance(Context context){
		// Returns what onStartCommand last stored, so the result is null before the first start
		// and after onDestroy.
		return instance;
	}
	
	/**
	 * 启动服务
	 * @param context 				当前上下文
	 * @param show 					是否显示悬浮UI，true为显示
	 */
	public static void startService(Context context, boolean show){
		Intent intent = new Intent(context, FloatWindowService.class);
		// onStartCommand reads this extra with a default of false to decide whether to build and
		// show the window.
		intent.putExtra("isShowWindow", show);
		context.startService(intent);
	}
	
	/**
	 * 停止服务
	 * @param context 					当前上下文
	 */
	public static void stopService(Context context){
		Intent intent = new Intent(context, FloatWindowService.class);
		context.stopService(intent);
	}
	
	/**
	 * 隐藏悬浮窗
	 */
	public void hideFloatWindow(){
		// Removes the view only when it is built and attached, so a repeat call or a call before
		// setup does nothing.
		if(initialized == true && windowAdded == true && floatView != null){
			windowManager.removeViewImmediate(floatView);
			windowAdded = false;
		}
	}
	
	public void usbConnect() {
		connectUsb();
	}

	
	/**
	 * 是否为拖动事件
	 */
	boolean dragged = false;
	
	@Override  
    public boolean onTouch(View v, MotionEvent event) {
		
		float currentX, currentY;
    	
    	switch (event.getAction()) {  
    	//按下
        case MotionEvent.ACTION_DOWN:
        	//获取初始坐标
        	touchDownRawX = event.getRawX();
        	touchDownRawY = event.getRawY();
        	// The window position at touch-down is the base for every move in this gesture.
        	windowStartX = layoutParams.x;
        	windowStartY = layoutParams.y;
        	dragged = false;
            break;  
		//移动事件
        case MotionEvent.ACTION_MOVE:
            currentX = event.getRawX();
            currentY = event.getRawY();
            // 向坐标设置位移变量
            layoutParams.x = Math.round(currentX - touchDownRawX + windowStartX);  
            layoutParams.y = Math.round(currentY - touchDownRawY + windowStartY);  
            // 通知窗口管理程序更新  
            if(Math.abs(event.getRawX() - touchDownRawX) > 15 || 
        			Math.abs(event.getRawY() - touchDownRawY) > 15){
            	// Once travel exceeds 15 px on either axis, the gesture stays a drag until the
            	// next touch-down, so small jitter does not move the window.
            	dragged = true;
            } 
            break;  
        }  
        if (dragged) {
        	// Moves below the threshold still change layoutParams, but they are only pushed to the
        	// window once a drag has started.
        	windowManager.updateViewLayout(floatView, layoutParams);  
		}
        
        // Returning false leaves the event to the button's own handling, including its click
        // listener.
        return false;  
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		windowAdded = false;
		appContext = this;

	}

	private boolean destroyed = false;

	@Override
	public void onDestroy() {
		instance = null;
		hideFloatWindow();
		initialized = false;
		if (usbController != null) {
			usbController.close();
		}
		destroyed = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start command, including repeats, replaces the USB controller before the window
		// logic runs.
		connectUsb();
		instance = this;
		// A null intent counts as not showing.
		boolean show = intent != null && intent.getBooleanExtra("isShowWindow", false);	// 获取是否显示悬浮窗
		// Only the first start with show true builds and adds the window; a later start does not
		// re-add a hidden window.
		if(initialized == false && show == true ){
			LayoutInflater mInflater = LayoutInflater.from(this); 
			floatView = (ViewGroup) mInflater.inflate(R.color.ipptextsmall, null);
    		floatButton = (Button) floatView.findViewById(R.id.float_id);
    		setupFloatWindow();
    		initialized = true;
    		showFloatWindow();
    	}

		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * 显示悬浮窗
	 */
	public void showFloatWindow(){
		// Adds the view only when it is built and not yet attached, so addView never runs twice
		// for the same view.
		if(initialized == true && windowAdded == false && floatView != null){
			windowManager.addView(floatView, layoutParams);
			windowAdded = true;
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	public void sendA() {
		// When the status preference is on, its value is reported as an Integer before the bytes
		// are queued.
		if (FloatWindowPrefs.isStatusEnabled(appContext)) {
			UsbStatusReporter.report(appContext, Integer.valueOf(FloatWindowPrefs.getStatusValue(appContext)));
		}
		// sendBytes only stores the bytes; the transfer thread sends them on its next pass, and a
		// newer call before then replaces them.
		usbController.sendBytes("{a}".getBytes());
	}
	
	/**
	 * 设置窗口背景透明度
	 * @param value
	 */
	public void setAlpha(int value){
		if(floatButton != null){
			// The alpha goes on the background drawable, and it is saved even when no button
			// exists yet.
			floatButton.getBackground().setAlpha(value);
		}
		WindowAlphaStore.saveAlpha(appContext,value);
	}

	/**
	 * @param id 样式id：1、2、3
	 */
	@SuppressLint("NewApi")
	public void setBtnBg(int id){
		if(floatButton != null){
			// Ids outside 1 to 3 keep the current background but still reapply the saved alpha.
			switch (id){
				case 1:
					floatButton.setBackground(getResources().getDrawable(com.elveRel.Data.R.attr.alpha));
					break;
				case 2:
					floatButton.setBackground(getResources().getDrawable(com.elveRel.Data.R.attr.fontProviderFetchStrategy));
					break;
				case 3:
					floatButton.setBackground(getResources().getDrawable(com.elveRel.Data.R.attr.keylines));
					break;
			}
			// The saved alpha is applied to whichever background is now set.
			floatButton.getBackground().setAlpha(FloatWindowPrefs.getAlpha(appContext));
		}
	}
}
