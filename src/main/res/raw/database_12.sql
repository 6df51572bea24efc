CREATE TABLE Terms (_id INTEGER PRIMARY KEY AUTOINCREMENT, TermsID INTEGER, TermsName TEXT, StdDueDays INTEGER, StdDiscountDays INTEGER,
 DiscountPct REAL, DayOfMonthDue INTEGER, DueNextMonthDays INTEGER, DiscountDayOfMonth INTEGER)
//
CREATE TABLE CustomerInvoices (_id INTEGER PRIMARY KEY AUTOINCREMENT, CustomerInvoicesID INTEGER, CustomerID INTEGER,
 RefNumber TEXT, TxnDate INTEGER, BalanceRemaining REAL)
