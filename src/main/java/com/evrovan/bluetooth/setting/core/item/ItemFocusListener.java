package com.evrovan.bluetooth.setting.core.item;

import android.view.View;

/**
 * Drops an item from its list when it is left empty.
 */
class ItemFocusListener implements View.OnFocusChangeListener {
	final StringListView owner;
	final EditItem item;

	ItemFocusListener(StringListView owner, EditItem item) {
		this.owner = owner;
		this.item = item;
	}

	public void onFocusChange(View view, boolean hasFocus) {
		if (!hasFocus && item.getValue().length() == 0) {
			owner.items.remove(item);
			owner.itemRow.removeView(item.getView());
			owner.value = owner.getValue();
		}
	}
}
