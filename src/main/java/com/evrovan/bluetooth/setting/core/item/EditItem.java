/*
 * Shows displayText in a one-line field built by init and copies each edit into value, which
 * getValue returns. Listeners set before init are attached when the field is built. A focus
 * listener set after init is applied to the field at once.
 */
package com.evrovan.bluetooth.setting.core.item;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

/**
 * A setting value typed in a text field; what is typed becomes the value.
 */
public class EditItem extends ConfigItemView {
	private EditText editText;
	private String displayText = "";
	private TextWatcher changeListener;
	private View.OnFocusChangeListener focusListener;

	public EditItem(Context context) {
		super(context);
	}

	public void setDisplayText(String text) { displayText = text; }

	public void setChangeListener(TextWatcher listener) { changeListener = listener; }

	public void setFocusListener(View.OnFocusChangeListener listener) {
		focusListener = listener;
		// Without a field yet, init attaches the stored listener later.
		if (editText != null) editText.setOnFocusChangeListener(listener);
	}

	@Override
	public void init() {
		editText = new EditText(context);
		editText.setSingleLine(true);
		// The field starts with displayText, not value; value changes only once the text is
		// edited.
		editText.setText(displayText);
		editText.setOnFocusChangeListener(focusListener);
		editText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			// Every edit overwrites value; changeListener is added after this watcher.
			public void afterTextChanged(Editable s) { value = s.toString(); }
		});
		if (changeListener != null) editText.addTextChangedListener(changeListener);
	}

	@Override
	public String getValue() { return value; }

	@Override
	public View getView() { return editText; }
}
