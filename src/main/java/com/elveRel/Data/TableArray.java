/*
 * Holds a base DataTable and a list of tables built from its tblName, idField, primaryKey, select
 * and encryptable settings. Each copy loads through readFromWhere with the base's where text, or
 * through fill when where is null or empty.
 */
package com.elveRel.Data;

import java.util.ArrayList;

public class TableArray {
    protected DataTable baseTable =new DataTable();
    protected ArrayList<DataTable> tArray =new ArrayList<DataTable>();

    public TableArray() {
    }

    public TableArray(DataTable baseTable, int cloneCount) {
        this();
        this.baseTable =baseTable;
        cloneTable(cloneCount);
    }

    /**
     * Counts from 1 to cloneCount, so zero or a negative count adds no tables.
     */
    protected void cloneTable(int cloneCount) {
        for (int i=1; i<=cloneCount; i++) {
            DataTable newTable =new DataTable(baseTable.tblName, baseTable.idField, baseTable.primaryKey, baseTable.select, baseTable.encryptable);
            if ((baseTable.where != null) && (baseTable.where.length() > 0))
                newTable.readFromWhere(baseTable.where);
            else
                newTable.fill();
            tArray.add(newTable);
        }
    }

    /**
     * The index is 0-based into the list of copies; the base table is not in the list.
     */
    public DataTable getTable(int tableIndex) {
        return tArray.get(tableIndex);
    }

    public int getArraySize() {
        return tArray != null && tArray.size() > 0 ? tArray.size() : 0; }

    public DataTable getBase() {
        return baseTable;
    }
}
