package com.elveRel.Data;

/**
 * One condition on a named field, used to pick rows held in memory (DataRows, DBPointers).
 */
public class Filter {
	public enum operator { equal }
	public enum fieldType { ftString }

	private String fieldName;
	private Object value;

	/**
	 * Only "equal" on strings is asked for, so op and type pick nothing else yet.
	 */
	public Filter(String fieldName, operator op, fieldType type, Object value) {
		this.fieldName = fieldName;
		this.value = value;
	}

	/**
	 * Exact, case-sensitive match; a null value matches only a missing field.
	 */
	public boolean compare(DataRow row) {
		return matches(row.getString(fieldName));
	}

	/**
	 * A pointer is judged by its row when it has one, otherwise by its display text.
	 */
	public boolean compare(DBPointer pointer) {
		if (pointer.row != null) return compare(pointer.row);
		return matches(pointer.Display);
	}

	private boolean matches(String fieldValue) {
		if (value == null || fieldValue == null) return value == null && fieldValue == null;
		return fieldValue.equals(value.toString());
	}
}
