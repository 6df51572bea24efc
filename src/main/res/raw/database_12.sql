CREATE TABLE Terms (_id INTEGER PRIMARY KEY AUTOINCREMENT, TermsName TEXT, StdDueDays INTEGER, StdDiscountDays INTEGER,
 DiscountPct REAL, DayOfMonthDue INTEGER, DueNextMonthDays INTEGER, DiscountDayOfMonth INTEGER)
