/*
 * Holds one sales tax code with its percentage as a double.
 */
package com.elveRel.ApiModels;

public class SalesTaxApiModel {
    public long SalesTaxID;
    public String TaxCode;
    public double TaxPct;
}
