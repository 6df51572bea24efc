package com.evrovan.bluetooth.setting.core.item;

import android.content.Context;
import android.os.Handler;
import android.view.View;

/**
 * One setting of the scanner as an editable view: its value as the scanner stores it, and the
 * view that edits it once init has built it.
 */
public abstract class ConfigItemView {
	final Context context;
	Handler handler;
	String value = "";

	public ConfigItemView(Context context) {
		this.context = context;
	}

	public void setHandler(Handler handler) { this.handler = handler; }

	public void setValue(String value) { this.value = value; }

	public abstract String getValue();

	public abstract View getView();

	public abstract void init();
}
