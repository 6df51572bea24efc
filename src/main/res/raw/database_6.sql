CREATE TABLE InvoiceDetail (_id INTEGER PRIMARY KEY AUTOINCREMENT, InvoiceID INTEGER, InventoryID INTEGER,
 Quantity REAL, Price REAL, Discount REAL, LineAmount REAL, Description TEXT)
