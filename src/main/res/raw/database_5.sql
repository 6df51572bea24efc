CREATE TABLE Invoice (_id INTEGER PRIMARY KEY AUTOINCREMENT, CustomerID INTEGER, InvoiceNum TEXT, InvoiceDate INTEGER,
 IsQuote TEXT, TermsRef TEXT, DetailTotal REAL, TaxableTotal REAL, SalesTax REAL, TaxPct REAL, TaxCode TEXT,
 InvoiceTotal REAL, PONumber TEXT, TransType INTEGER, CheckNumber TEXT, PaymentMethod TEXT, TranNotes TEXT,
 Signature TEXT, SalesmanNum TEXT)
