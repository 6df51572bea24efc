/*
 * Plain data holder for one customer: identity, contact details, balance and credit figures,
 * separate ship and bill address blocks, and codes for terms, price level, tax and sales rep.
 * Fields are public with no logic, so unset numbers read as zero, strings as null and Active as
 * false.
 */
package com.elveRel.ApiModels;

public class CustomerApiModel {
    public long CustomerID;
    public String FullName;
    public String Phone;
    public String Fax;
    public String QBEditSequence;

    public double TotalBalance;
    public double CreditLimit;
    public String TermsNum;
    public String PriceLevel;

    public String ItemName;
    public String Contact;
    public String SalesTaxNum;
    public String TaxCodeNum;
    public String ShipAddr1;
    public String ShipAddr2;
    public String ShipAddr3;
    public String ShipAddr4;
    public String ShipCity;
    public String ShipState;
    public String ShipPostalCode;
    public String BillAddr1;
    public String BillAddr2;
    public String BillAddr3;
    public String BillAddr4;
    public String BillCity;
    public String SalesRepNum;
    public String EMail;
    public String BillPostalCode;
    public boolean Active;
    public String BillState;
}
