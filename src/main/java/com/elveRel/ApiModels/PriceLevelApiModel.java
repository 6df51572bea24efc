/*
 * Holds one price level with a percent and dollar change.
 */
package com.elveRel.ApiModels;

public class PriceLevelApiModel {
    public long PriceLevelID;
    public String FullName;
    public String PriceLevel1;
    public double PercentChange;
    public double DollarChange;
}
