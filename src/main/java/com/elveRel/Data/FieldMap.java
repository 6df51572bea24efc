package com.elveRel.Data;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Binds one column of a row to one view of a layout: setField shows the value, getValue reads it
 * back for DataRow.saveValues.
 */
public class FieldMap {
	public enum ViewType { TEXT, EDIT, CHECK, TOGGLE, SPINNER, BUTTON }
	public enum FieldType { STRING, DOUBLE, INTEGER, DATE }

	private String fieldName;
	private int viewId;
	private ViewType viewType;
	private String format;
	private FieldType fieldType;

	public FieldMap(String fieldName, int viewId) {
		this(fieldName, viewId, ViewType.TEXT, null, null);
	}

	public FieldMap(String fieldName, int viewId, String format) {
		this(fieldName, viewId, ViewType.TEXT, format, null);
	}

	public FieldMap(String fieldName, int viewId, ViewType viewType) {
		this(fieldName, viewId, viewType, null, null);
	}

	/**
	 * A null field type follows the format: "%10.2f" gives DOUBLE, "%d" INTEGER, none STRING.
	 */
	public FieldMap(String fieldName, int viewId, ViewType viewType, String format, FieldType fieldType) {
		this.fieldName = fieldName;
		this.viewId = viewId;
		this.viewType = viewType;
		this.format = format;
		this.fieldType = fieldType;
		if (fieldType == null) {
			if (format != null && format.endsWith("f"))
				this.fieldType = FieldType.DOUBLE;
			else if (format != null && format.endsWith("d"))
				this.fieldType = FieldType.INTEGER;
			else
				this.fieldType = FieldType.STRING;
		}
	}

	public String getFieldName() { return fieldName; }
	public int getViewId() { return viewId; }
	public ViewType getViewType() { return viewType; }
	public FieldType getFieldType() { return fieldType; }
	public int getViewVis() { return View.VISIBLE; }
	public void setFormat(String format) { this.format = format; }

	public void setField(View parent, DBRow row) {
		setField(parent, row.tRow);
	}

	/**
	 * Check and toggle views show 1 as checked, spinners select the stored position, the rest show
	 * the value as text, formatted when a format is set.
	 */
	public void setField(View parent, DataRow row) {
		View v = parent.findViewById(viewId);
		if (v == null) return;
		if (v instanceof CompoundButton && (viewType == ViewType.CHECK || viewType == ViewType.TOGGLE)) {
			((CompoundButton) v).setChecked(row.getInt(fieldName, 0) == 1);
		} else if (v instanceof Spinner) {
			((Spinner) v).setSelection(row.getInt(fieldName, 0));
		} else if (v instanceof TextView) {
			((TextView) v).setText(getText(row));
		}
	}

	private String getText(DataRow row) {
		if (row.isNull(fieldName)) return "";
		switch (fieldType) {
		case DOUBLE:
			return format == null ? row.getString(fieldName) : String.format(format, row.getDouble(fieldName)).trim();
		case INTEGER:
			return format == null ? row.getString(fieldName) : String.format(format, row.getLong(fieldName)).trim();
		case DATE:
			Date d = row.getDate(fieldName);
			return format == null ? DateFormat.getDateInstance().format(d) : new SimpleDateFormat(format).format(d);
		default:
			return format == null ? row.getString(fieldName) : String.format(format, row.getString(fieldName));
		}
	}

	public void setValue(View parent, String value) {
		View v = parent.findViewById(viewId);
		if (v instanceof TextView) ((TextView) v).setText(value);
	}

	/**
	 * Null when the view is missing. Checks give a Boolean, INTEGER fields an Integer (a spinner's
	 * position), DATE fields a Date, the others the text.
	 */
	public Object getValue(View parent) {
		View v = parent.findViewById(viewId);
		if (v == null) return null;
		if (v instanceof CompoundButton && (viewType == ViewType.CHECK || viewType == ViewType.TOGGLE))
			return ((CompoundButton) v).isChecked();
		if (v instanceof Spinner) {
			Spinner sp = (Spinner) v;
			if (fieldType == FieldType.INTEGER) return sp.getSelectedItemPosition();
			return sp.getSelectedItem() == null ? null : sp.getSelectedItem().toString();
		}
		if (!(v instanceof TextView)) return null;
		String text = ((TextView) v).getText().toString();
		try {
			switch (fieldType) {
			case INTEGER:
				return Integer.parseInt(text.trim());
			case DATE:
				return format == null ? DateFormat.getDateInstance().parse(text) : new SimpleDateFormat(format).parse(text);
			default:
				return text;
			}
		} catch (Exception e) {
			return null;
		}
	}
}
