/*
 * Keeps one database table's rows in memory as DataRows and writes changes back to the database
 * with DBAccess. Reads (fill, readFromWhere, readFromID, readLinked) run a select, and
 * readFromCursor replaces the rows with the cursor's contents. updateFromCursor instead merges a
 * cursor into the existing rows, matching by id. updateDB and updateDBbyID then delete removed
 * rows, insert or update changed rows, encrypting the listed fields, and save each row's linked
 * data. Column names are captured on the first read and kept until clear(), and where, select and
 * orderBy shape later reads.
 */
package com.elveRel.Data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Subclasses can set parentFieldName and orderBy and override getIdPrefix, since this class never
 * assigns the first two and returns an empty prefix.
 */
public class DataTable {
    /**
     * table name in the local database
     */
    protected String tblName;
    /**
     * Select statement to fill the table with data 
     */
    protected String select;
    /**
     * Field names for table's id
     */
    protected String idField = "_id";
    /**
     * primary key other than the idField
     */
    protected String primaryKey;
    /**
     * Rows of data record in the table
     */
    protected DataRows rows = new DataRows();
    /**
     * names for columns 
     */
    private String[] colNames = new String[0];
    /**
     * names for columns that are not updateable
     */
    private ArrayList<String> nonUpdateable = new ArrayList<String>(); 
    /**
     * last where clause used to read the table
     */
    protected String where;
    /**
     * names for columns that will be encrypted
     */
    protected String[] encryptable;
    /**
     * The name of the field with the parent's ID if the table has one
     */
    protected String parentFieldName;
    /**
     * orderBy 
     */
    protected String orderBy;
    
    public static DataTable getTable(String tableName, String where) {
        // The id field and primary key are null here, so rows made by createNewRow get a null id
        // field name, and readFromPrimaryKey has no key column to use.
        DataTable table = new DataTable(tableName, null, null, "Select * from " + tableName);
        // Reads straight away, so the returned table already holds the rows matching where, and
        // getWhereClause returns that clause.
        table.readFromWhere(where);
        return table;
    }
    
    public DataTable() {
        super();
    }

    /**
     * @param aTableName the name of table
     */
    public DataTable(String aTableName) {
        // Derives the column names from the table name, e.g. "Order" gives id field "OrderID" and
        // primary key "OrderNum", with the default "Select * from Order".
        this(aTableName, aTableName + "ID", aTableName + "Num", null);
    }

    /**
     * @param aTableName the name of table
     * @param aIdField the id field
     * @param aPrimary the primary key
     */
    public DataTable(String aTableName, String aIdField, String aPrimary) {
        this(aTableName, aIdField, aPrimary, null);
    }

    /**
     * @param aTableName the name of the table
     * @param aIdField The field which is part of the primary key if any 
     * @param aPrimary primary key
     * @param aSelect select statement to fill the data table
     */    
    public DataTable(String aTableName, String aIdField, String aPrimary, String aSelect) {
        this(aTableName, aIdField, aPrimary, aSelect, null);
    }
    
    /**
     * @param aTableName the name of the table
     * @param aIdField the id field
     * @param aPrimary primary key
     * @param aSelect select statement to fill the data table
     * @param aEncryptableFields fields to be encrypted when saved
     */
    public DataTable(String aTableName, String aIdField, String aPrimary, String aSelect, String[] aEncryptableFields) {
        // A null or empty select falls back to "Select * from " plus the table name. Rows and
        // column names are reset so the first read captures the columns.
        this();
        this.tblName = aTableName;
        this.idField = aIdField;
        this.primaryKey = aPrimary;
        this.select = aSelect;
        if (aSelect == null || aSelect.length() == 0) {
            this.select = "Select * from " + this.tblName;
        }
        this.encryptable = aEncryptableFields;
        rows = new DataRows();
        colNames = new String[0];
    }
    
    /**
     * @return table name
     */
    public String getTableName() {
        return tblName;
    }

    /**
     * @return primary key
     */
    public String getPrimaryKey() {
        return primaryKey;
    }

    /**
     * @return select string
     */
    public String getSelect() {
        return select;
    }

    /**
     * @return OrderBy
     */
    public String getOrderBy() {
        return orderBy;
    }

    /**
     * @param select
     */
    public void setSelect(String select) {
        this.select = select;
    }

    /**
     * @return list of fields to be encrypted when saved
     */
    public String[] getEncryptable() {
        return encryptable;
    }

    /**
     * @return the last where clause used to read the table
     */
    public String getWhereClause() {
        return where;
    }
    
    /**
     * @return the id field name
     */
    public String getID() {
        return idField;
    }

    /**
     * The row is keyed by idField but is not added to rows; the caller must add it.
     */
    public DataRow createNewRow() {
        DataRow d = new DataRow(idField);
        return d;
    }
 
    public void readLinked(Long parentId, String linkedididField) {
        Cursor c = null; 
        try {
            // The cursor is closed in finally even when readFromCursor throws.
            c = getCursorLinked(parentId, linkedididField); 
            readFromCursor(c);
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }
 
    public void readLinked(Long parentId) {
        // parentFieldName is only set outside this class, so the linked column must be assigned
        // before this overload is used.
        this.readLinked(parentId, parentFieldName);
    }
 
    public Cursor getCursorLinked(Long parentId, String linkedididField) {
        Cursor c = null; 
        try {
            // A null parentId is queried as 0, e.g. field "OrderID" with 42 gives "OrderID = 42"
            // and null gives "OrderID = 0". Locale.US keeps the digits ASCII. An exception from
            // the select is swallowed and null is returned.
            c = DBAccess.select(getSelect(), String.format(Locale.US, "%1$s = %2$d", linkedididField, parentId == null ? 0 : parentId));
        } catch (Exception e) {
        }
        return c;
    }
    
    /**
     * @param id
     */
    public void readFromID(Long id) {
        // The column is getIdPrefix() followed by the id field. The prefix is empty here, so this
        // queries the bare id column unless a subclass overrides the prefix.
        this.readFromID(getSelect(), id, getIdPrefix() + getID());
    }

    /**
     * @param selStmt
     * @param id
     * @param fieldname
     */
    public void readFromID(String selStmt, Long id, String fieldname) {
        Cursor c = null; 
        try {
            // A null id becomes 0, as in getCursorLinked. Failures are swallowed, and rows are
            // left untouched if the select itself throws.
            c = DBAccess.select(selStmt,String.format(Locale.US, "%1$s = %2$d", fieldname, id == null ? 0 : id));
            readFromCursor(c);
        } catch (Exception e) {
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }
    
    /**
     * select the current record from database
     * @param key
     */
    public void readFromPrimaryKey(String key ) {
        String wClause;
        // The key is encrypted before comparison, so the primary key column must hold encrypted
        // values. Single quotes in the encrypted text are then doubled so the literal stays
        // quoted, e.g. a'b becomes 'a''b'.
        key = Encrypt.encrypt(key);
        wClause = String.format("%1$s = '%2$s'", getPrimaryKey(), key.replace("'", "''"));
        readFromWhere(wClause);
    }
    
    public boolean readFromWhere(String wClause) {
        Cursor c = null; 
        // where is recorded before the query runs, so getWhereClause reports the last attempted
        // clause even when the read fails.
        this.where = wClause;
        try {
            // Unlike the readFromID path, this passes orderBy to DBAccess. Any exception makes the
            // method return false; otherwise it returns true.
            c = DBAccess.select(getSelect(), wClause, orderBy);
            readFromCursor(c); 
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return true;
    }
    
    /**
     * Select from databases
     */
    public void fill() {
        Cursor c = null; 
        try {
            StringBuilder sb = new StringBuilder();
            // With select "Select * from Item" and orderBy "Name", the query becomes "Select *
            // from Item Order By Name"; a null or empty orderBy adds nothing.
            sb.append(getSelect());
            if (orderBy != null && orderBy.length() > 0) {
                sb.append(" Order By ");
                sb.append(orderBy);
            }
            c = DBAccess.select(sb.toString());
            readFromCursor(c);
        } catch (Exception e) {
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }
    
    public DataTable fillNew() {
        this.fill();
        return this;
    }
    
    /**
     * Select the first record from databases
     */
    public DataTable fillOne() {
        Cursor c = null; 
        try {
            // orderBy is not applied here, so the single row is whichever the database returns
            // first for the plain select.
            c = DBAccess.select(getSelect() + " Limit 1 ");
            readFromCursor(c);
        } catch (Exception e) {
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return this;
    }
    
    /**
     * @param orderBy
     */
    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * fill according to a query
     * @param query
     */
    public DataTable fill(String query) {
        Cursor c = null; 
        try {
            // The query replaces select permanently, so later fill(), readFromWhere and readFromID
            // calls reuse it rather than the constructor's select.
            this.select = query;
            StringBuilder sb = new StringBuilder();
            sb.append(query);
            if (orderBy != null && orderBy.length() > 0) {
                sb.append(" Order By ");
                sb.append(orderBy);
            }
            
            c = DBAccess.select(sb.toString());
            readFromCursor(c);
        } catch (Exception e) {
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return this;
    }

    /**
     * Removes all rows and column names
     */
    public void clear() {
        this.rows.clear();
        // Emptying colNames makes the next readFromCursor capture the column names again.
        colNames = new String[0];
    }
    
    public void readFromCursor(Cursor c) {
        // Column names are taken only on the first read or after clear(). A later cursor with
        // different columns leaves the old names in place.
        if (colNames == null || colNames.length == 0) {
            colNames = new String[c.getColumnCount()];
            for (int i = 0; i < c.getColumnCount(); i++) {
                colNames[i] = c.getColumnName(i);
            }
        }
        // Existing rows are cleared first, so each read replaces the table's contents rather than
        // appending.
        this.rows.clear();
        DataRow row;
        // An empty cursor is already after the last row once moved to first, so the loop adds
        // nothing and the table ends up empty.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            row = createNewRow();
            row.readFromCursor(c);
            rows.add(row);
            c.moveToNext();
        }
    }
    
    public void updateFromCursor(Cursor c) {
        // Merges by id. E.g. with active ids 1, 2, 3 and cursor ids 2, 4, rows 1 and 3 are
        // deleted, 2 is updated in place and 4 is added as a new row.
        DataRow row;

        // Rows missing from the cursor are deleted, even when the counts match but the ids differ.
        deleteNonCursorRows(c);
        
        c.moveToFirst();
        while (!c.isAfterLast()) {
            row = createNewRow();
            row.readFromCursor(c);
            boolean found = false;
            // The loop does not break on a match, so every active row sharing the id is updated.
            // Rows with a null id never match.
            for (DataRow r : this.rows.getActive()) {
                if (r.id != null && r.id.equals(row.id)) {
                    r.updateFromCursor(c);
                    found = true;
                }
            }
            if (!found) {
                row.updateFromCursor(c);
                rows.add(row);
            }
            c.moveToNext();
        }
    }

    private void deleteNonCursorRows(Cursor c) {
        // The scan runs over a copy so that rows.delete can change the active list without
        // disturbing this iteration.
        ArrayList<DataRow> foundNot = new ArrayList<DataRow>();
        for (DataRow r : this.rows.getActive()) {
            foundNot.add(r);
        }
        
        for (DataRow r : foundNot) {
            boolean found = false;
            // Each active row rescans the cursor from the start, so the cost grows with active
            // rows times cursor rows.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                DataRow row = createNewRow();
                row.readFromCursor(c);
                if (row.id.equals(r.id)) {
                    found = true;
                    break;
                } else
                    c.moveToNext();
            }
            if (!found)
                this.rows.delete(r);
        }
        
    }

    public void addNonUpdateable(String fieldName) {
        // isNonUpdateable matches these names case-insensitively, and a repeated name has no
        // further effect.
        nonUpdateable.add(fieldName);
    }
    
    public ArrayList<String> getNonUpdateable() {
        return nonUpdateable;
    }
    
    protected boolean isNonUpdateable(String fieldName) {
        for (String name : nonUpdateable) {
            if (name.equalsIgnoreCase(fieldName))
                return true;
        }
        return false;
    }

    public boolean updateDB() {
        DataRow aRow;
        // Deletions run first. Each row's linked data is deleted before the row itself. A row with
        // a null id was never stored, so no delete is issued for it. Any delete that does not
        // remove exactly one row logs and stops the save with false. Writes made before a false
        // return are not undone here.
        for (int i = 0; i < this.rows.getDeleted().size(); i++) {
            aRow = this.rows.getDeleted().get(i);
            aRow.deleteLinked();
            if (aRow.id != null && (DBAccess.getDatabase().delete(getTableName(), getID() + " = " + aRow.id, null) != 1)) {
                if (LogWriter.currentLogger != null) {
                    LogWriter.currentLogger.writeLog(String.format("Unable to delete row when from table %s", getTableName()));
                }
                return false;
            }
        }
        for (int i = 0; i < this.rows.size(); i++) {
            aRow = this.rows.item(i);
            // Only rows with current values are written, and beforeSave runs only for them.
            if (aRow.getCurrentValues().size() > 0)
            {
                // beforeSave runs before cv is built, so values it sets are part of this write.
                aRow.beforeSave();
                ContentValues cv = new ContentValues();
                for (Map.Entry<String, Object> s :  aRow.getCurrentValues().valueSet())  {
                    String key = s.getKey();
                    if (isNonUpdateable(key)) continue;
                    // Every value is written as its string form. The encryptable scan stops at the
                    // first null or empty name, e.g. {"Name", "", "Note"} encrypts only Name.
                    String value = aRow.getCurrentValues().getAsString(key);
                    String[] fields = getEncryptable();
                    if (fields != null) {
                        for (int j = 0; j < fields.length; j++) {
                            if (fields[j] == null || fields[j].length() == 0) break;
                            if (fields[j].compareToIgnoreCase(key) == 0) {
                                value = Encrypt.encrypt(value);
                                break;
                            }
                        }
                    }
                    cv.put(key, value);
                }
                // If every changed key is non-updateable, cv is empty, so nothing is written and
                // updateLinked is not called for that row.
                if ( cv.size() > 0) {
                    if (aRow.isNewRow || aRow.id == null) {
                        try {
                            // insertOrThrow returns the new row id, which becomes aRow.id so later
                            // updates and linked saves can refer to it.
                            aRow.id = DBAccess.getDatabase().insertOrThrow(getTableName(), null, cv);
                            aRow.isNewRow=false;
                        } catch (SQLException sql) {
                            if (LogWriter.currentLogger != null) {
                                LogWriter.currentLogger.writeLog(String.format("Unable to insert row in table %s with exception: %s", getTableName(), sql.getMessage()));
                            }
                            return false;
                        }
                    } else {
                        // The update is keyed on the id column equal to aRow.id and must change
                        // exactly one row; zero or several rows count as failure.
                        if(( DBAccess.getDatabase().update(getTableName(), cv, getID() + " = " + aRow.id, null) != 1)) {
                            if (LogWriter.currentLogger != null) {
                                LogWriter.currentLogger.writeLog(String.format("Unable to update row in table %s", getTableName()));
                            }
                            return false;
                        }
                    }
                    // Linked data is saved after the parent's own write, once a newly inserted
                    // parent has its id.
                    if (!aRow.updateLinked()) {
                        return false;
                    }
                }
             }
        }
        return true;
    }

    /**
     * Same flow as updateDB, but deletes and updates match the id column against the row's own
     * id-column value (getLong(getID())) instead of aRow.id. The null check and the insert still
     * use aRow.id.
     */
    public boolean updateDBbyID() {
        DataRow aRow;
        for (int i = 0; i < this.rows.getDeleted().size(); i++) {
            aRow = this.rows.getDeleted().get(i);
            aRow.deleteLinked();
            if (aRow.id != null && (DBAccess.getDatabase().delete(getTableName(), getID() + " = " + aRow.getLong(getID()), null) != 1)) {
                if (LogWriter.currentLogger != null) {
                    LogWriter.currentLogger.writeLog(String.format("Unable to delete row when from table %s", getTableName()));
                }
                return false;
            }
        }
        for (int i = 0; i < this.rows.size(); i++) {
            aRow = this.rows.item(i);
            if (aRow.getCurrentValues().size() > 0)
            {
            
                aRow.beforeSave();
                ContentValues cv = new ContentValues();
                for (Map.Entry<String, Object> s :  aRow.getCurrentValues().valueSet())  {
                    String key = s.getKey();
                    if (isNonUpdateable(key)) continue;
                    String value = aRow.getCurrentValues().getAsString(key);
                    String[] fields = getEncryptable();
                    if (fields != null) {
                        for (int j = 0; j < fields.length; j++) {
                            if (fields[j] == null || fields[j].length() == 0) break;
                            if (fields[j].compareToIgnoreCase(key) == 0) {
                                value = Encrypt.encrypt(value);
                                break;
                            }
                        }
                    }
                    cv.put(key, value);
                }
                if ( cv.size() > 0) {
                    if (aRow.isNewRow || aRow.id == null) {
                        try {
                            aRow.id = DBAccess.getDatabase().insertOrThrow(getTableName(), null, cv);
                            aRow.isNewRow = false;
                        } catch (SQLException sql) {
                            if (LogWriter.currentLogger != null) {
                                LogWriter.currentLogger.writeLog(String.format("Unable to insert row in table %s with exception: %s", getTableName(), sql.getMessage()));
                            }
                            return false;
                        }
                    } else {
                        if(( DBAccess.getDatabase().update(getTableName(), cv, getID() + " = " + aRow.getLong(getID()), null) != 1)) {
                            if (LogWriter.currentLogger != null) {
                                LogWriter.currentLogger.writeLog(String.format("Unable to update row in table %s", getTableName()));
                            }
                            return false;
                        }
                    }
                    if (!aRow.updateLinked()) {
                        return false;
                    }
                }
             }
        }
            return true;
    }
    
    /**
     * @param requestedID
     * @return rows whose id matches requestedID
     */
    public DataRows findID(Long requestedID) {
        return findID(requestedID, this.idField);
    }
    
    /**
     * @param requestedID
     * @param fieldname
     * @return rows whose fieldname value matches requestedID
     */
    public DataRows findID(Long requestedID, String fieldname) {
        // Only active rows are searched. A fieldname equal to idField, ignoring case, compares
        // row.id, and any other field compares that column's value. E.g. findID(null) returns
        // every active row whose id is null.
        DataRows retRows = new DataRows();
        for (DataRow row : this.rows.active) {
            Long value = fieldname.equalsIgnoreCase(idField) ? row.id : (Long) row.getLong(fieldname);
            if (value == null ? requestedID == null : value.equals(requestedID)) {
                retRows.add(row);
            }
        }
        return retRows;
    }
    
    
    /**
     * @return the rows
     */
    public DataRows getRows() {
        return rows;
    }

    /**
     * @return the colNames
     */
    public String[] getColumnNames() {
        return colNames;
    }

    public DataRow getFirstRowAlways() {
        if (this.rows.size() == 0) {
            // An empty table gets a blank row added to rows, so the returned row is saved by
            // updateDB once it holds values.
            this.rows.add(this.createNewRow());
        }
        return this.rows.item(0);    	
    }
    
    public DataRow getFirstRow() {
        if (this.rows.size() > 0) {
            return this.rows.item(0);
        }
        // Returns null for an empty table, unlike getFirstRowAlways.
        return null;
    }
    
    public DataRows select(Filter filter) {
        return this.rows.select(filter);
    }

    public DataRows select(Filter[] filters) {
        return this.rows.select(filters);
    }
    
    public String getIdPrefix() {
        // readFromID prepends this to the id field when building its where clause. Subclasses can
        // override it to qualify the column.
        return "";
    }
        
}
