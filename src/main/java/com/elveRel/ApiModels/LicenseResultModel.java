/*
 * Holds a status code, a message, and a limit with in-use count.
 */
package com.elveRel.ApiModels;

public class LicenseResultModel {
    public int Status;
    public String Message;
    public int Limit;
    public int InUse;
}
