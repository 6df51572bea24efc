CREATE TABLE DeviceLayout (_id INTEGER PRIMARY KEY AUTOINCREMENT, GridName TEXT, Datamember TEXT, DisplayOrder INTEGER,
 Width INTEGER, Style TEXT, RightJustify INTEGER)
