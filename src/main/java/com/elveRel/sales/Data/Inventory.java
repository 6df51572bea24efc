/*
 * Inventory item row, loaded by a query that left-joins Category to bring in CategoryName. Items
 * can be built empty, from a row id, or from a cursor. The item's Category is loaded on demand and
 * cached until its id changes. Item types are checked case-insensitively to flag Discount and
 * Payment items. The item also lists which columns are encryptable and names FullName as its
 * primary key.
 */
package com.elveRel.sales.Data;

import android.database.Cursor;

import com.elveRel.Data.DBRow;

public  class Inventory extends DBRow {
private Category cat;
/**
 * Left join keeps items with no matching category; their CategoryName is null.
 */
public static final String SQLSELECT="Select i.*, c.CategoryName from Inventory i left join Category c on c._id = i.CategoryID";
/**
 * Item types counted as special by isSpecialType, compared case-insensitively.
 */
public static String[] SpecialTypes = {"Discount", "Payment"}; 
private static String DBTABLE = "Inventory";
	@Override
	public String getTableName()  { return DBTABLE; }
	
	public static final String FULLNAME = "FullName";
	public static final String ITEMNAME = "ItemName";
	public static final String CATEGORYID = "CategoryID";
	public static final String ITEMTYPE = "ItemType";
	public static final String ITEMDESC = "ItemDesc";
	public static final String PARENTID = "ParentID";
	public static final String SALESPRICE = "SalesPrice";
	public static final String PRODUCTCOST = "ProductCost";
	public static final String QUANTITY = "Quantity";
	public static final String QTYONORDER = "QtyOnOrder";
	public static final String UPC = "UPC";
	public static final String TAXCODE = "Taxcode";
	public static final String USERFIELD = "UserField";
	public static final String QBLISTID = "QBListID";
	public static final String QBEDITSEQUENCE = "QBEditSequence";
public Inventory() { super(); clear();cat=null;}
public Inventory(Long id) { 
	super(); 
	// Looks the item up by i._id, the aliased id column in SQLSELECT.
	readFromID(SQLSELECT, id, "i._id");
}
public Inventory(Cursor cur) { super(); ReadFromCursor(cur);}
/**
 * A missing or unparseable CategoryID reads as 0.
 */
public long getCategoryID() { 
	try{
		return getLong(CATEGORYID);
	} catch(Exception e){
		return 0;
	}
}
// reloads the cached category when the category id has changed
public Category getCategory() { 
	if (cat==null || (cat.getID().longValue()!=getCategoryID()))
		cat=new Category(Long.valueOf(getCategoryID())); 
	return cat;
}
/**
 * Also updates the CategoryName value so it matches the new category. The cached cat is left as
 * is; getCategory notices the id change and reloads it.
 */
public void setCategory(Category cat) { putLong(CATEGORYID, cat.getID()); changeHash("CategoryName", cat.getCategoryName());}
public boolean isSpecialType() {
	String type = getString(ITEMTYPE);
	if (type!=null){
		for(String s : SpecialTypes){
			if (type.equalsIgnoreCase(s))
				return true;
		}
	}
	return false;
}
public boolean isDiscount() {
	String type = getString(ITEMTYPE);
	return (type!=null && type.equalsIgnoreCase("Discount"));
}
@Override
public String[] getEncryptable() {
	// CategoryName comes from the joined Category table, not the Inventory columns.
	return new String[] {FULLNAME, ITEMNAME, ITEMTYPE, ITEMDESC, UPC, TAXCODE, USERFIELD, QBLISTID, null, "CategoryName"};
}

@Override
public String getIdPrefix() {	return "i.";}

@Override
public String getPrimaryKey() {return FULLNAME;}
@Override
public String getSelect() {return SQLSELECT;}
}
