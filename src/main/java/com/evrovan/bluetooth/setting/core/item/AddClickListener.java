package com.evrovan.bluetooth.setting.core.item;

import android.view.View;

/**
 * Adds an empty item to the list.
 */
class AddClickListener implements View.OnClickListener {
	final StringListView owner;

	AddClickListener(StringListView owner) {
		this.owner = owner;
	}

	public void onClick(View view) {
		owner.addItem("");
	}
}
