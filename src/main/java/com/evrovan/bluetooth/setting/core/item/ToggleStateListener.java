/*
 * Keeps a ToggleItem's state string and button label in step with the toggle. A checked toggle
 * shows the open label and sets state to "1", and an unchecked one shows the close label and sets
 * state to "0".
 */
package com.evrovan.bluetooth.setting.core.item;

import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.evrovan.bluetooth.util.ResourceUtil;

class ToggleStateListener implements CompoundButton.OnCheckedChangeListener {
	final ToggleItem owner;

	ToggleStateListener(ToggleItem owner) {
		this.owner = owner;
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean checked) {

		// Labels are looked up by resource name on each change, so they follow the current locale.
		ToggleButton toggle = this.owner.toggleButton;
		if (checked) {
			toggle.setText(ResourceUtil.getString(this.owner.context,
					"gs_condition_open"));
			this.owner.state = "1";
		} else {
			toggle.setText(ResourceUtil.getString(this.owner.context,
					"gs_condition_close"));
			this.owner.state = "0";
		}
	}
}
