/*
 * Holds one payment terms record: due and discount day counts, day-of-month settings and a
 * discount percent.
 */
package com.elveRel.ApiModels;

public class TermApiModel {
    public long TermsID;
    public String TermsName;
    public int StdDueDays;
    public int DiscountDayOfMonth;
    public int DueNextMonthDays;
    public int StdDiscountDays;
    public double DiscountPct;
    public int DayOfMonthDue;
}
