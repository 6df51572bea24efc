/*
 * Keeps an invoice's lines in memory and separates active lines from saved lines that await
 * deletion; saveItems applies both to the database. Unsaved lines carry temporary negative IDs,
 * which lets delete tell them apart from stored rows.
 */
package com.elveRel.sales.Data;

import android.database.Cursor;

import com.elveRel.Data.DBAccess;

import java.util.ArrayList;

public class InvoiceDetails {
	/**
	 * Source of temporary IDs, handing out -1, -2 and so on; each load or copy resets it to 0.
	 */
	private long counter;
	protected ArrayList<InvoiceDetail> active;
	protected ArrayList<InvoiceDetail> deleted;
	
	public InvoiceDetails () {
		counter = 0;
		active = new ArrayList<InvoiceDetail>();
		deleted = new ArrayList<InvoiceDetail>();
	}

	public void add(InvoiceDetail d) {
		// New rows get temporary negative IDs until saved
		if(d.getID() == null || d.getID() == 0) d.setID(--counter);
		active.add(d);
	}
	
	public void delete(InvoiceDetail d) {
		active.remove(d);
		// Only lines that exist in the database are queued for deletion; unsaved lines with
		// negative IDs are simply dropped.
		if(d.getID() >= 0) deleted.add(d);
	}
	
	public void loadItems(Long InvoiceID) {
		active.clear();
		deleted.clear();
		counter = 0;
		if(InvoiceID != null) {
			Cursor cr = InvoiceDetail.GetAllForInvoice(InvoiceID);
		    cr.moveToFirst();
		    while(cr.isAfterLast() == false) {
		    	add(new InvoiceDetail(cr));
			    cr.moveToNext();
		    }
		    cr.close();
		}
	}
	
	public void copyItems(Long CopyID) {
		active.clear();
		deleted.clear();
		counter = 0;
		if(CopyID != null) {
			// Only the line's own columns, each read as a new value, so saving writes them all.
			Cursor cr = DBAccess.getDatabase().rawQuery("Select * from InvoiceDetail where InvoiceID = ?", new String[] { CopyID.toString() });
		    cr.moveToFirst();
		    InvoiceDetail item;
		    while(cr.isAfterLast() == false) {
			    item = new InvoiceDetail();
			    item.makeNewFromCursor(cr);
			    // Clearing the copied ID makes add assign a temporary negative one, so the copies
			    // are saved as new lines rather than over the source rows.
			    item.setID(null);
			    add(item);
			    cr.moveToNext();
		    }
		    cr.close();
		}
	}
	
	/**
	 * Deletions run first even when InvoiceID is null, which is how deleteAll removes rows without
	 * writing any.
	 */
	public void saveItems(Long InvoiceID) {      
		int i;
		for(i = 0; i < deleted.size(); i++) {
			deleted.get(i).deleteDB();
		}
		if(InvoiceID != null) {
			InvoiceDetail item;
			for(i = 0; i < active.size(); i++) {
				item = active.get(i);
				// Temporary IDs are cleared before writing, and each line is tied to the given
				// invoice.
				if(item.getID() < 0) item.setID(null);
				item.putLong(InvoiceDetail.INVOICEID, InvoiceID);
				item.updateDB();
			}
		}
	}
	
	/**
	 * Moves every active line to the deletion queue, then saves with no invoice so that only the
	 * deletions run.
	 */
	public void deleteAll() {
		while(active.size() > 0) {
			delete(active.get(0));
		}
		saveItems(null);
	}
	
	public InvoiceDetail findByID(Long ID) {
		InvoiceDetail d;
		for(int i = 0; i < active.size(); i++) {
			d = active.get(i);
			if(ID == null ? d.getID() == null : ID.equals(d.getID())) return d;
		}
		return null;
	}
	
	public InvoiceDetail item(int i) {
		return active.get(i);
	}
	
	public int size() {
		return active.size();
	}
	
	public ArrayList<InvoiceDetail> getActive() { return active; }
}
