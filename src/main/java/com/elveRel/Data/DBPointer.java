/*
 * Pairs a record id with its display text, plus optional extra field values and a row; toString
 * returns the display text, so list widgets show it.
 */
package com.elveRel.Data;

public class DBPointer {
    public Long ID;
    public String Display;
    public String[] otherFields = null;
    public DataRow row = null;
    public DBPointer(Long id, String display){
        this.ID = id;
        this.Display = display;
        otherFields = null;
        row = null;
    }
    public DBPointer(Long id, String display, String[] others){
        this.ID = id;
        this.Display = display;
        otherFields = others;
        row = null;
    }

    @Override
    public String toString() {
        return Display;
    }
}
