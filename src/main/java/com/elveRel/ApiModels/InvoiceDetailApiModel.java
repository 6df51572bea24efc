/*
 * Plain data holder for one invoice line, linked to its invoice by InvoiceID: item, quantity,
 * price, discount and line amount, plus extra per-line text fields such as lot number.
 */
package com.elveRel.ApiModels;

public class InvoiceDetailApiModel {
    public long InvoiceDetailID;
    public long InvoiceID;
    public String InventoryNum;
    public String Description;
    public double Quantity;
    public double Price;
    public double Discount;
    public double LineAmount;
    public long LineNumber;
    public String PetName;
    public String OwnerName;
    public String Upc;
    public double Weight;
    public String CremationNum;
    public String TaxcodeNum;
    public String DispCode;

    public String UnitMeasure;
    public String LotNumber;
    public String UserField;
}
