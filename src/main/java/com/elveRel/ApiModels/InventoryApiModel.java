/*
 * Plain data holder for one inventory item: identifiers, descriptions, on-hand and on-order
 * quantities, cost, sales price, tax code and category.
 */
package com.elveRel.ApiModels;

public class InventoryApiModel {
    public long InventoryID;
    public String FullName;
    public String UPC;
    public String ItemType;
    public String ItemName;
    public String ItemDesc;
    public double QtyOnOrder;
    public double Quantity;
    public double ProductCost;
    public double SalesPrice;
    public String UserField;

    public String Taxcode;
    public long CategoryID;
}
