CREATE TABLE Category (_id INTEGER PRIMARY KEY AUTOINCREMENT, CategoryName TEXT)
//
CREATE TABLE Inventory (_id INTEGER PRIMARY KEY AUTOINCREMENT, InventoryID INTEGER, FullName TEXT, ItemName TEXT, CategoryID INTEGER,
 ItemType TEXT, ItemDesc TEXT, ParentID INTEGER, SalesPrice REAL, ProductCost REAL, Quantity REAL, QtyOnOrder REAL,
 UPC TEXT, Taxcode TEXT, UserField TEXT, QBListID TEXT, QBEditSequence TEXT)
