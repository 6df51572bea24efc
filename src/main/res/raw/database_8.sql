CREATE TABLE PriceLevel (_id INTEGER PRIMARY KEY AUTOINCREMENT, PriceLevel TEXT, ProductCode TEXT,
 PercentChange REAL, DollarChange REAL)
