/*
 * Holds one sales rep record: a numeric ID and Initial text.
 */
package com.elveRel.ApiModels;

public class SalesRepApiModel {
    public long SalesRepID;
    public String Initial;
}
