/*
 * Plain data holder for an invoice header: customer, dates kept as strings, totals, tax, payment
 * and notes fields, with its line items in the InvoiceDetails list.
 */
package com.elveRel.ApiModels;

import java.util.ArrayList;

public class InvoiceApiModel {
    public long InvoiceID;
    public String CustomerNum;
    public String PaymentMethod;
    public double ARPrevBal;
    public double InvoiceTotal;

    public String InvoiceNum;
    public String InvoiceDate;
    public String TermsNum;
    public String TranNotes;
    public double TaxableTotal;
    public double TaxPct;
    public double SalesTax;
    public String SalesTaxCode;
    public String SalesRepNum;
    public String IsQuote;
    public String ShippedDate;

    public double PmtOnAccount;
    public String CheckNumber;
    public String PONumber;
    public String SigBase64;
    public String Notes1;
    public String Notes2;
    public int TransType;
    public String Odometer;
    public int Sent;
    public double DetailTotal;

    /**
     * Starts null, not empty, so code that reads the lines must create or check the list first.
     */
    public ArrayList<InvoiceDetailApiModel> InvoiceDetails;
}
