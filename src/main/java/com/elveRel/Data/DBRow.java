/*
 * Maps one table row onto a DataRow of current values and moves it to and from the database
 * through DBAccess. Constructors fix the table, id column, primary-key column, base select and the
 * fields stored encrypted. Reads run the base select with a where clause and load the first row
 * found. InsertDB and updateDB copy the values into ContentValues and encrypt the listed fields on
 * the way. Typed getters and putters, JSON parsing and view binding all act on the same DataRow,
 * so they share state with the database calls.
 */
package com.elveRel.Data;

import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBRow {

	/**
	 * Holds the id and current values; the full constructor rebuilds it so that it uses the final
	 * id field.
	 */
	protected DataRow tRow;
	protected String tblName;
	protected String idField = "_id";

	protected String primaryKey;
	protected String select;
	protected String[] encryptable;
	protected String parentFieldName;
	
	public DBRow(){
        tRow = new DataRow(idField);
        tRow.encryptable = getEncryptable();
	}
	
	public DBRow(String table){
		// Derives the column names from the table name, so "Invoice" gives id field "InvoiceID"
		// and primary key "InvoiceNum".
		this(table, table + "ID", table + "Num");
	}
	
	public DBRow(String table, String idField, String primaryKey) {
		this(table, idField, primaryKey, null, null);
	}
	
	public DBRow(String table, String idField, String primaryKey, String select) {
		this(table, idField, primaryKey, select, null);
	}

	public DBRow(String table, String idField, String primaryKey, String select, String[] encryptable) {
		// this() builds a DataRow with the default "_id" field before the fields below are set.
		// That is why tRow is rebuilt at the end with the real id field and encryptable list.
		this();
		tblName = table;
		this.idField = idField;
		this.primaryKey = primaryKey;
		this.select = select;
		// A null or empty select falls back to selecting every column of the table.
		if(select == null || select.length() == 0) this.select = "Select * from " + tblName;
		this.encryptable = encryptable;
        tRow = new DataRow(this.idField);
        tRow.encryptable = getEncryptable();
	}
	
	public String getTableName(){
		return tblName;
	}
	
	public String getPrimaryKey() {
		return primaryKey;
	}
	
	public String getSelect(){
		return select;
	}
	
	public String[] getEncryptable(){
		return encryptable;
	}
	
	public String getIDField(){
		return idField;
	}
	
	public Long getID(){
		return tRow.id;
	}

	public void setID(Long pID){
		tRow.id = pID;
	}

	/**
	 * Selects the rows whose parentFieldName equals pID, treating a null pID as 0. Any exception
	 * returns null, so callers must handle a null cursor.
	 */
	public Cursor getCursorLinked(Long pID){
		Cursor result = null;
		try{
			result = DBAccess.select(select, 
				String.format(Locale.US, "%1$s = %2$d", parentFieldName, pID != null ? pID : 0));
		} catch (Exception exc){
		}
		return result;
	}
	
	public void readFromID(Long id){
		// The default prefix is empty, so id field "InvoiceID" and id 7 give the clause "InvoiceID
		// = 7".
		readFromID(getSelect(), id, getIdPrefix() + getIDField());
	}
	
	/**
	 * Only the first matching row is loaded, and no match leaves the current values untouched.
	 * Exceptions are swallowed, and finally closes the cursor either way; Locale.US keeps the
	 * number in plain digits.
	 */
	public void readFromID(String select, Long id, String idField){	
		Cursor c = null;
		try{
			c = DBAccess.select(select, 
				String.format(Locale.US, "%1$s = %2$d", idField, id != null ? id : 0));
			c.moveToFirst();
			if (!c.isAfterLast()) this.ReadFromCursor(c);
		} catch (Exception exc){
		} finally {
			if (c!=null && !c.isClosed()) c.close();
		}
	}

	public void readFromPrimaryKey(String primaryKey){
		// The key is encrypted first so it compares against the stored form. Single quotes are
		// then doubled so the value fits inside the SQL string literal.
		primaryKey = Encrypt.encrypt(primaryKey);
		readFromWhere(String.format("%1$s = '%2$s'", this.getPrimaryKey(), primaryKey.replace("'", "''")));
	}
	
	public void readFromWhere(String where){
		Cursor c = null;
		try{
			c = DBAccess.select(getSelect(), where);
			c.moveToFirst();
			if (!c.isAfterLast()) this.ReadFromCursor(c);
		} catch (Exception exc){
		} finally {
			if (c!=null && !c.isClosed()) c.close();
		}
	}
	
	public void clear(){
		tRow.clear();
	}
	
	public void ReadFromCursor(Cursor c){
		tRow.readFromCursor(c);
	}

	/**
	 * Reads the cursor's row as a new one: every value it holds is written when the row is saved.
	 */
	public void makeNewFromCursor(Cursor c){
		tRow.makeNewFromCursor(c);
	}
	
	//Data Wrappers
	public void changeHash(String fieldName, String value){
		tRow.changeHash(fieldName, value);
	}
	
	//database operations
	public boolean InsertDB(){
		// With nothing to write, the call returns true and leaves the id unchanged.
		boolean result = true;
		if (tRow.getCurrentValues().size()> 0){
			ContentValues cv = new ContentValues();

			for(Map.Entry<String, Object> s: tRow.getCurrentValues().valueSet()){
				String key = s.getKey();
				String value = tRow.getCurrentValues().getAsString(key);
				String[] encryptable = getEncryptable();
				// A value is encrypted when its key matches an encryptable entry, ignoring case.
				// The scan stops at the first null or empty entry, so any entries after it are
				// never checked.
				if(encryptable != null)
        			for(String field: encryptable){
        				if(field == null || field.length() == 0)
        					break;
        				if(field.compareToIgnoreCase(key) == 0){
        					value = Encrypt.encrypt(value);
        					break;
        				}
        			}
				// Every value is stored in the string form given by getAsString.
				cv.put(key, value);
			}

			// The returned row id becomes this row's id, and the result is true only when that id
			// is above 0.
			tRow.id = DBAccess.getDatabase().insert(getTableName(), null, cv);
			result = tRow.id > 0;
		}
		return result;
	}
	
	public boolean updateDB(){
		boolean result = true;
		
		if (tRow.getCurrentValues().size() > 0){
			ContentValues cv = new ContentValues();
			
			for(Map.Entry<String, Object> s: tRow.getCurrentValues().valueSet()){
				String key = s.getKey();
				String value = tRow.getCurrentValues().getAsString(key);				
				String[] encryptable = getEncryptable();
        			if(encryptable != null) {
        				for(String field: encryptable){
        					if(field == null || field.length() == 0) {
        						break;
    						}

        					if(field.compareToIgnoreCase(key) == 0) {
        						value = Encrypt.encrypt(value);
        						break;
        					}
        				}
        			}
				cv.put(key, value);
			}
			
			// With no id, the row is found by the column named table + "ID", such as "InvoiceID",
			// using the value held in the current values.
			if(tRow.id == null){
                String cField = getTableName() + "ID";

                boolean exists = false;
                try {
                    Cursor c = DBAccess.select(String.format(Locale.US, "Select * from %1$s where %2$s = %3$d",
                            getTableName(), cField, tRow.getLong(cField)));
                    // moveToFirst is true only when a matching row exists. A failed query leaves
                    // exists false, which leads to an insert.
                    exists = c.moveToFirst();
                    c.close();
                } catch (Exception exc){
                }
                
                if(exists){
                    int aff = DBAccess.getDatabase().update(getTableName(), cv, cField + " = " +
							tRow.getLong(cField), null);
                    result = aff > 0;
				}
				else {
                    // Otherwise a new row is inserted and its returned id is kept.
                    tRow.id = DBAccess.getDatabase().insert(getTableName(), null, cv);
                    result = tRow.id > 0;
				}
			}
			else {
                // With an id, the update targets the id field, and success means at least one row
                // changed.
                int aff = DBAccess.getDatabase().update(getTableName(), cv, getIDField() + " = " +
						tRow.id, null);
				result = aff > 0;
			}
		}

		return result;
	}
	
	public boolean deleteDB(){
		// A row with no id counts as deleted; otherwise the result is true only when the delete
		// removed at least one row.
		return tRow.id == null || DBAccess.getDatabase().delete(getTableName(), getIDField() + " = " + tRow.id, null) > 0;
	}

	public void parseFromJson(JSONObject json){
		JSONArray keys = json.names();
		// names() is null for an object with no keys, so nothing is copied.
		if (keys == null) return;
		
		for(int i= 0; i < keys.length(); ++i){
			try{
				String key = keys.getString(i);
				// Values are stored as unencrypted strings, and the listed fields are encrypted
				// only on save. Any key that throws is skipped.
				tRow.getCurrentValues().put(key, json.getString(key));
			}
			catch(Exception exc){	
			}
		}
		
	}
	
	//Data Readers
	public String getString(String field){
		return tRow.getString(field);
	}
	
	public Date getDate(String field){
		return tRow.getDate(field);
	}
	
	public double getDouble(String field){
		return tRow.getDouble(field);
	}
	
	public long getLong(String field){
		return tRow.getLong(field);
	}
	
	public byte[] getByteArray(String field){
		return tRow.getByteArray(field);
	}
	
	public int getInt(String field){
		return tRow.getInt(field);
	}
	
	public boolean getBoolean(String field){
		return tRow.getBoolean(field);
	}
	
	//Data Writers
	public void putString(String field, String value){
		tRow.putString(field, value);
	}
	
	public void putDate(String field, Date value){
		tRow.putDate(field, value);
	}
	
	public void putDouble(String field, Double value){
		tRow.putDouble(field, value);
	}
	
	public void putLong(String field, Long value){
		tRow.putLong(field, value);
	}
	
	public void putByteArray(String field, byte[] value){
		tRow.putByteArray(field, value);
	}
	
	public void putInteger(String field, Integer value){
		tRow.putInteger(field, value);
	}
	
	public void putBoolean(String field, boolean value){
		tRow.putBoolean(field, value);
	}

	public void showValues(View parentView, FieldMap[] fMap){
		tRow.showValues(parentView, fMap);
	}

	public void saveValues(View parentView, FieldMap[] fMap){
		tRow.saveValues(parentView, fMap);
	}
	
	public View setFocus(View parentView, int ID){
		// Focus is requested only for a view that is found and focusable; the found view, or null,
		// is returned either way.
		View focused = parentView.findViewById(ID);
		if(focused != null && focused.isFocusable())
			focused.requestFocus();
		return focused;
	}
	
	/**
	 * Prefix that readFromID(Long) puts before the id field; it is empty here.
	 */
	public String getIdPrefix(){
		return "";
	}

}
