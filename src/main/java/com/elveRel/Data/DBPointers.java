/*
 * Builds sorted, searchable lists of DBPointer entries from a database cursor or from the active
 * rows of a DataRows set. Each entry pairs a long key with a decrypted display string and optional
 * decrypted extra values. Both builders use the same case-insensitive search, and they sort by
 * display text whenever a display field is given. The list keeps the extra field names so that
 * bMobilesort(String) can later sort on the first of them. Lookup helpers search by pointer ID or
 * by the backing row's id, and select/selectOr filter into new lists.
 */
package com.elveRel.Data;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DBPointers extends ArrayList<DBPointer> {
	static final long serialVersionUID = 1L;
	
	/**
	 * Instances come only from the static builders, convertList and the select methods.
	 */
	private DBPointers() { }
	
	/**
	 * Extra field names given to a builder; only bMobilesort(String) reads them, and they stay
	 * null for lists made by convertList or select.
	 */
	private String[] otherNames;
	
	public static DBPointers getArrayList(String select, String pField, String dField, String searchExpr) {
		return getArrayList(select, pField, dField, searchExpr, null);
	}
	
	public static DBPointers getArrayList(String select, String dField, String searchExpr){
		return getArrayList(select, "_id", dField, searchExpr);
	}

	/**
	 * Runs the query and reads the key column as a long, then decrypts the display column and each
	 * extra column. A row is kept only if it passes the search, and the cursor is closed after the
	 * last row.
	 */
	public static DBPointers getArrayList(String select, String pField, String dField, String searchExpr, String[] otherFields) {
		DBPointers result = new DBPointers();

		Cursor c = DBAccess.select(select);
		c.moveToFirst();

		result.otherNames = otherFields;
		
		// Extra column positions are looked up once before the loop, in otherFields order, so each
		// value lines up with its name.
		int otherFieldPos[] = null;

		if(otherFields != null) {
			otherFieldPos = new int[otherFields.length];
			for(int ii = 0; ii < otherFields.length; ++ii)
				otherFieldPos[ii] = c.getColumnIndex(otherFields[ii]);
		}

		int pFieldPos = c.getColumnIndex(pField);
		// With no display field the position stays 0 but is never read, and dValue stays empty.
		int dFieldPos = (dField != null && dField.length() > 0) ? c.getColumnIndex(dField): 0;

		while(c.isAfterLast() == false) {
			Long pValue = 0L;
			String dValue = "";
			String[] otherValues = null;

			pValue = c.getLong(pFieldPos);

			if(dField != null && dField.length() > 0) {
				String encDValue = c.getString(dFieldPos);
				dValue = Encrypt.decrypt(encDValue);
			}

			boolean searchOK = true;

			if(otherFields != null) {
				int argsPos = 0;

				otherValues = new String[otherFieldPos.length];

				for(int value : otherFieldPos) {
					String encValue = c.getString(value);
					otherValues[argsPos++] = Encrypt.decrypt(encValue);
				}
			}

			// Search is a case-insensitive substring match, so "ann" matches display "Joanna". If
			// the display misses, any non-null extra value may match instead. A null or empty
			// searchExpr keeps every row.
			if(searchExpr != null && searchExpr.length() != 0) {
				searchOK = (dValue != null) && dValue.toUpperCase().contains(searchExpr.toUpperCase());

				if(!searchOK && otherValues != null)
					for(String otherValue : otherValues)
						if(otherValue != null && otherValue.toUpperCase().contains(searchExpr.toUpperCase())) {
							searchOK = true;
							break;
						}
			}

			if(searchOK)
				result.add(new DBPointer(pValue, dValue, otherValues));

			c.moveToNext();
		}

		c.close();

		// Sorting only happens when a display field was read; otherwise the query order is kept.
		if(dField != null && dField.length() > 0)
			result.bMobilesort();
		
		return result;
	}
		
	public static DBPointers getArrayList(DataRows dataRows, String dField, String searchExpr, String[] otherFields) {
		return getArrayList(dataRows, null, dField, searchExpr, otherFields);		
	}
	
	public static DBPointers getArrayList(DataTable dataTable, String dField, String searchExpr, String[] otherFields) {
		return getArrayList(dataTable.getRows(), null, dField, searchExpr, otherFields);		
	}
	
	public static DBPointers getArrayList(DataTable dataTable, String pFields, String dField, String searchExpr, String[] otherFields) {
		return getArrayList(dataTable.getRows(), pFields, dField, searchExpr, otherFields);		
	}
	
	/**
	 * Filters the same way as the cursor builder, but over active rows. The key is the row's id
	 * unless pField names another column, and each pointer keeps its row for findRowPosition.
	 */
	public static DBPointers getArrayList(DataRows dataRows, String pField, String dField, String searchExpr, String[] otherFields) {
		DBPointers result = new DBPointers();

		result.otherNames = otherFields;
		
		for (DataRow row : dataRows.getActive()) {
			Long pValue = row.id;

			if (pField != null && pField.length() > 0)
				pValue = row.getLong(pField);

			String dValue = "";

			if (dField != null && dField.length() > 0)
				dValue = Encrypt.decrypt(row.getString(dField, ""));

			boolean searchOK = true;

			String[] otherValues = null;

			if (otherFields != null) {
				int argsPos = 0;

				otherValues = new String[otherFields.length];

				for (String otherField : otherFields) {
					String encValue = row.getString(otherField);

					otherValues[argsPos++] = Encrypt.decrypt(encValue);
				}
			}

			if (searchExpr != null && searchExpr.length() != 0) {
				searchOK = (dValue != null) && dValue.toUpperCase().contains(searchExpr.toUpperCase());

				if (!searchOK && otherValues != null)
					for (String otherValue : otherValues)
						if (otherValue != null && otherValue.toUpperCase().contains(searchExpr.toUpperCase())) {
							searchOK = true;

							break;
						}
			}

			if (searchOK) {
				DBPointer ptr = new DBPointer(pValue, dValue, otherValues);
				
				ptr.row = row;

				result.add(ptr);
			}
		}

		if (dField != null && dField.length() > 0)
			result.bMobilesort();

		return result;
	}
	
	public void bMobilesort(Comparator<DBPointer> comp){
		Collections.sort(this, comp);
	}
	
	public void bMobilesort(){
		bMobilesort( new Comparator<DBPointer>(){

			@Override
			public int compare(DBPointer lhs, DBPointer rhs) {
				// Compares by Display ignoring case and puts a null Display first: null against
				// "Bob" gives -1, and two nulls give 0.
				if(lhs.Display != null && rhs.Display != null)
					return lhs.Display.compareToIgnoreCase(rhs.Display);
				else if (lhs.Display == null)
					if(rhs.Display == null)
						return 0;
					else
						return -1;
				else
					return 1;
			}});
	}
	
	/**
	 * Any fieldName other than the first extra field name, and any list without extra names,
	 * leaves the order unchanged.
	 */
	public void bMobilesort(String fieldName) {
		// Only the first extra field can be used as sort key
		if(otherNames != null && otherNames.length > 0 && fieldName.equalsIgnoreCase(otherNames[0])) {
			Collections.sort(this, new Comparator<DBPointer>() {
				@Override
				public int compare(DBPointer lhs, DBPointer rhs) {
					return lhs.otherFields[0].compareToIgnoreCase(rhs.otherFields[0]);
				}
			});
		}
	}
	
	/**
	 * Linear scan that returns the index of the first pointer whose ID equals pId, or -1 when none
	 * does.
	 */
	public int findPosition(long pId){
		int result = -1;
		for (DBPointer ptr: this){
			if(ptr.ID == pId){
				result = this.indexOf(ptr);
				break;
			}
		}
		return result;
	}

	/**
	 * Matches on the backing row's id rather than the pointer ID; only the DataRows builder sets
	 * the row.
	 */
	public int findRowPosition(long pId){
		int result = -1;
		for (DBPointer ptr: this){
			if(ptr.row.id == pId){
				result = this.indexOf(ptr);
				break;
			}
		}
		return result;
	}
	
	public DBPointer find(long pId){
		for (DBPointer ptr: this){
			if(ptr.ID == pId){
				return ptr;
			}
		}
		return null;
	}
	
	/**
	 * Copies the element references into a new list; otherNames stays null, so bMobilesort(String)
	 * does nothing on the result.
	 */
	public static DBPointers convertList(ArrayList<DBPointer> source) {
		DBPointers result = new DBPointers();
		for(DBPointer x : source)
			result.add(x);
		
		return result;
	}

	/**
	 * Keeps the pointers that pass every non-null filter; null entries are skipped, so an empty or
	 * all-null array keeps everything.
	 */
	public DBPointers select(Filter[] filters) {
		DBPointers result = new DBPointers();
		for(DBPointer it : this) {
			boolean ok = true;
			for(Filter filter : filters)
				if(filter != null && !filter.compare(it)) {
					ok = false;
					break;
				}

			if(ok)
				result.add(it);
		}

		return result;
	}

	/**
	 * Keeps the pointers that pass at least one non-null filter; an empty or all-null array keeps
	 * nothing.
	 */
	public DBPointers selectOr(Filter[] filters) {
		DBPointers result = new DBPointers();
		for(DBPointer it : this) {
			boolean ok = false;
			for(Filter filter : filters)
				if(filter != null && filter.compare(it)) {
					if(filter.compare(it)) {
						ok = true;
						break;
					}
				}

			if(ok)
				result.add(it);
		}

		return result;
	}
}
