CREATE TABLE PriceLevel (_id INTEGER PRIMARY KEY AUTOINCREMENT, PriceLevelID INTEGER, PriceLevel TEXT, ProductCode TEXT,
 PercentChange REAL, DollarChange REAL)
