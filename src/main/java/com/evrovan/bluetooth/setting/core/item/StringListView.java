/*
 * Edits a space-separated string as a horizontally scrolling row of EditItem fields, followed by a
 * button to add more. init splits the current value into items. getValue joins the items back with
 * single spaces, so the order of the items is the order of the words.
 */
package com.evrovan.bluetooth.setting.core.item;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evrovan.bluetooth.setting.data.value.text.TextConverter;

import java.util.ArrayList;

public class StringListView extends ConfigItemView {

	ArrayList<EditItem> items = new ArrayList<EditItem>();

	LinearLayout itemRow;

	private HorizontalScrollView scrollView;

	/**
	 * Depends on the superclass constructor having set context, since field initializers run after
	 * super().
	 */
	private LinearLayout container = new LinearLayout(this.context);

	public StringListView(Context context) {
		super(context);

		container.setOrientation(LinearLayout.HORIZONTAL);

		scrollView = new HorizontalScrollView(this.context);
		itemRow = new LinearLayout(this.context);
		itemRow.setOrientation(LinearLayout.HORIZONTAL);

		scrollView.addView(itemRow);

		// Weight 1 lets the scroll view take the spare width, leaving room for the add button
		// appended after it.
		scrollView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		container.addView(scrollView);
	}

	/**
	 * Each item keeps the raw word as its value and shows the TextConverter form, drawn at a fixed
	 * width of 96 pixels.
	 */
	final void addItem(String valueStr) {
		EditItem item = new EditItem(this.context);
		this.items.add(item);
		item.setHandler(this.handler);
		item.setDisplayText(TextConverter.convert(valueStr));
		item.setValue(valueStr);
		item.setChangeListener(new ItemChangeListener(this));
		item.init();
		item.getView().setLayoutParams(new LinearLayout.LayoutParams(96,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		item.setFocusListener(new ItemFocusListener(this, item));
		itemRow.addView(item.getView());
	}

	private void populate() {
		// Consecutive spaces give empty words, so "a  b" yields three items: "a", "", "b". An
		// empty value yields one empty item.
		String[] values = this.value.split(" ");
		for (int i = 0; i < values.length; i++) {
			this.addItem(values[i]);
		}
		container.addView(createAddButton());
	}

	private ImageButton createAddButton() {
		ImageButton button = new ImageButton(this.context);
		button.setImageResource(android.R.drawable.ic_input_add);
		button.setOnClickListener(new AddClickListener(this));
		return button;
	}

	@Override
	public String getValue() {

		// Zero items give an empty string; items "a" and "b" give "a b".
		String buffer = "";
		String separator = "";

		for (EditItem item : items) {
			buffer = String.valueOf(buffer) + separator + item.getValue();
			separator = " ";
		}

		return buffer;
	}

	@Override
	public View getView() {
		return container;
	}

	@Override
	public void init() {
		populate();
	}

}
