package com.evrovan.bluetooth.setting.core.item;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps a list's value in step with its items as they are edited.
 */
class ItemChangeListener implements TextWatcher {
	final StringListView owner;

	ItemChangeListener(StringListView owner) {
		this.owner = owner;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	public void onTextChanged(CharSequence s, int start, int before, int count) { }

	public void afterTextChanged(Editable s) {
		owner.value = owner.getValue();
	}
}
