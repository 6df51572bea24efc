CREATE TABLE Customer (_id INTEGER PRIMARY KEY AUTOINCREMENT, CustomerID INTEGER, FullName TEXT, ItemName TEXT, Contact TEXT,
 BillAddr1 TEXT, BillAddr2 TEXT, BillAddr3 TEXT, BillAddr4 TEXT, BillCity TEXT, BillState TEXT, BillPostalCode TEXT,
 ShipAddr1 TEXT, ShipAddr2 TEXT, ShipAddr3 TEXT, ShipAddr4 TEXT, ShipCity TEXT, ShipState TEXT, ShipPostalCode TEXT,
 Phone TEXT, Fax TEXT, EMail TEXT, TermsRef TEXT, TaxCode TEXT, SalesRepRef TEXT, CreditLimit REAL, TotalBalance REAL,
 PriceLevel TEXT, CustMessage TEXT, ParentID INTEGER, EmailInvoices INTEGER, BarCodeNum TEXT, QBListID TEXT,
 QBEditSequence TEXT, Taxable INTEGER)
