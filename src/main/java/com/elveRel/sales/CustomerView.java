/*
 * Loads one customer by the ID extra, puts its full name in the title, fills the layout's views
 * through the field maps, and sets the ship CSZ line from getShipCSZ, since none of the maps feeds
 * that view.
 */
package com.elveRel.sales;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.elveRel.Data.FieldMap;
import com.elveRel.sales.Data.Customer;
import com.elveRel.sales.Data.Options;

/**
 * Shows one customer, the one named by the "CustomerID" extra.
 */
public class CustomerView extends Activity
{
	/**
	 * Each map pairs a customer field name with the view id that shows it.
	 */
	private FieldMap[] maps = new FieldMap[] {
			 new FieldMap("FullName", R.id.customerview_name)
			,new FieldMap("Contact", R.id.customerview_contact)
			,new FieldMap("ShipAddr1", R.id.customerview_addr1)
			,new FieldMap("ShipAddr2", R.id.customerview_addr2)
			,new FieldMap("Phone", R.id.customerview_phone1)
			,new FieldMap("Fax", R.id.customerview_phone2)
			,new FieldMap("EMail", R.id.customerview_email)
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Options.setActivity(this);
		setContentView(R.layout.customerview);

		// Without the extra the ID read is 0.
		Customer cust = new Customer(getIntent().getLongExtra("CustomerID", 0));
		setTitle(cust.getString("FullName"));
		cust.showValues(findViewById(R.id.customerview), maps);
		((TextView)findViewById(R.id.customerview_csz)).setText(cust.getShipCSZ());
	}
}
