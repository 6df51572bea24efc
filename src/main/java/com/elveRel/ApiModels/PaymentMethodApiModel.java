/*
 * Holds one payment method name, with IsCard stored as an int.
 */
package com.elveRel.ApiModels;

public class PaymentMethodApiModel {
    public long PaymentMethodID;
    public String PayMethod;
    public int IsCard;
}
