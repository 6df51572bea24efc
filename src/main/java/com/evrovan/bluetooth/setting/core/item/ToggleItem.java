/*
 * Mirrors a toggle button into state, which getValue returns instead of value; value only sets the
 * starting position.
 */
package com.evrovan.bluetooth.setting.core.item;

import android.content.Context;
import android.view.View;
import android.widget.ToggleButton;

/**
 * An on/off setting: "1" when on, "0" when off.
 */
public class ToggleItem extends ConfigItemView {
	ToggleButton toggleButton;
	String state = "0";

	public ToggleItem(Context context) {
		super(context);
	}

	@Override
	public void init() {
		toggleButton = new ToggleButton(context);
		ToggleStateListener listener = new ToggleStateListener(this);
		toggleButton.setOnCheckedChangeListener(listener);
		// setChecked fires the listener only on a change, so the listener is called directly and
		// also runs when value isn't "1" and the button stays off.
		toggleButton.setChecked("1".equals(value));
		listener.onCheckedChanged(toggleButton, toggleButton.isChecked());
	}

	@Override
	public String getValue() { return state; }

	@Override
	public View getView() { return toggleButton; }
}
