/*
 * Plain data holder for one company record: name, four address lines, city, state, postal code,
 * country, two phones and email.
 */
package com.elveRel.ApiModels;

public class CompanyInfoApiModel {
    public long CompanyInfoID;
    public String CompanyName;
    public String Address1;
    public String Address2;
    public String Address3;
    public String Address4;
    public String City;
    public String State;
    public String Postal;
    public String Country;
    public String Phone1;
    public String Phone2;
    public String Email;
}
