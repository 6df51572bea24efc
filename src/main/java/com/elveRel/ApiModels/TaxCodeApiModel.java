/*
 * Holds one tax code, its percentage and a taxable flag.
 */
package com.elveRel.ApiModels;

public class TaxCodeApiModel {
    public long TaxCodeID;
    public String SalesTaxCode;
    public double TaxPct;
    public String TaxCode1;
    public boolean Taxable;
}
