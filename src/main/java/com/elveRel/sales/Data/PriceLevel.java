/*
 * Maps a PriceLevel table row, holding the level name, an optional product code and percent and
 * dollar changes, and computes a customer's price for an item. getLevelPrice first looks for a row
 * matching the customer's level and the item's FullName, then falls back to that level's row with
 * no product code.
 */
package com.elveRel.sales.Data;

import android.database.Cursor;

import com.elveRel.Data.DBRow;
import com.elveRel.Data.GlobalMethods;

public class PriceLevel extends DBRow
  {
  private static String DBTABLE = "PriceLevel";

  public static final String PRICELEVEL = "PriceLevel";
  public static final String PRODUCTCODE = "ProductCode";
  public static final String PERCENTCHANGE = "PercentChange";
  public static final String DOLLARCHANGE = "DollarChange";

  public static final String SQLSELECT = "Select p.* from PriceLevel p";


  
  public PriceLevel() {
	  clear();
	  }

public PriceLevel(Cursor cursor) {
	ReadFromCursor(cursor);
	  }
  
  public String toString() {
  	  return getPricelevel();  	
    }

  public String getTableName() {
  		return DBTABLE;
  	}

  public String getPricelevel() {
  	  return getString(PRICELEVEL);
    }

  public String getProductcode() {
  	  return getString(PRODUCTCODE);
    }

  public double getPercentChange() {
	  return getDouble(PERCENTCHANGE);
  	  }

  public double getDollarChange() {
	  return getDouble(DOLLARCHANGE);
  	  }

  public String getSelect()
	{
	return SQLSELECT;
	}

  /**
   * Returns the price unchanged when the customer has no level or no row matches; single quotes
   * are doubled for the SQL text.
   */
  public static double getLevelPrice(double price, Inventory i, Customer c) {
	  String pLevel = c.getString(PriceLevel.PRICELEVEL);
	  if (pLevel != null && pLevel.length() > 0) {
		  String code = i.getString("FullName");
		  PriceLevel level = new PriceLevel();
		  String sql = String.format("PriceLevel = '%1$s' and ProductCode = '%2$s'", pLevel.replace("'", "''"), code.replace("'", "''"));

		  level.readFromWhere(sql);
		  if (level.getPricelevel() == null)
			  level.readFromWhere(String.format("PriceLevel = '%1$s' and ProductCode is null", pLevel.replace("'", "''")));
		  // A nonzero dollar change replaces the price outright. Otherwise the percent applies and
		  // the result rounds to 2 places, so 10.00 with -15 percent gives 8.50.
		  if (level.getPricelevel() != null) {
			  if (level.getDollarChange() != 0)
				  price = level.getDollarChange();
			  else
				  price = GlobalMethods.roundNumber(price + (price * level.getPercentChange()) / 100, 2);
		  }
	  }
	  
	  return price;
  }
}
