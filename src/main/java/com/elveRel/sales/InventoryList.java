/*
 * Reruns the same inventory query, with the search text as a filter on FullName, on every
 * search-box edit and on each resume, and replaces the adapter each time. Prices are not stored
 * but worked out as each row is drawn, from the item's sales price and the customer chosen in
 * onCreate. Clicks return a result only when the screen was started to pick.
 */
package com.elveRel.sales;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elveRel.Data.DBPointers;
import com.elveRel.Data.DBRow;
import com.elveRel.Data.DataRow;
import com.elveRel.Data.FieldMap;
import com.elveRel.Data.bMobileArrayAdapter;
import com.elveRel.sales.Data.Customer;
import com.elveRel.sales.Data.Inventory;
import com.elveRel.sales.Data.Options;
import com.elveRel.sales.Data.PriceLevel;

/**
 * Lists products filtered by the search box, each at its price for the "CUSTOMERID" extra's price
 * level (0 for none). When started with ACTION_PICK, a row click returns that item's
 * "InventoryID" to the caller.
 */
public class InventoryList extends ListActivity
{
	private EditText txtSearch;
	private Customer cust;
	private String action;
	DBPointers listData;
	private FieldMap[] maps = new FieldMap[]{
			new FieldMap("FullName", R.id.inventory_fullname),
			new FieldMap("ItemDesc", R.id.inventory_desc)
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Options.setActivity(this);
		setContentView(R.layout.customerlist);
		setTitle(R.string.inventorylist_header);

		txtSearch = (EditText)findViewById(R.id.search_text);
		action = getIntent().getAction();
		// getAction is null for a plain start; an empty string lets the click handler compare
		// without a null check.
		if(action==null) action = "";
		long customerID = getIntent().getLongExtra("CUSTOMERID", 0);
		// With no customer ID a new empty Customer is used, so the price lookup always gets a
		// customer object.
		cust = customerID > 0 ? new Customer(customerID) : new Customer();

		txtSearch.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			// Runs after each edit, so every keystroke requeries and rebuilds the list.
			public void afterTextChanged(Editable s)
			{
				fillData();
			}
		});
	}

	@Override
	protected void onResume()
	{
		Options.onResume(this);
		// Refilled on each resume, so the list is rebuilt whenever the screen comes back to the
		// front.
		fillData();
		super.onResume();
	}

	private void fillData()
	{
		String searchText = txtSearch.getText().toString();
		// An empty box passes null rather than "" as the search text.
		if (searchText.length() == 0) searchText = null;

		// Kept in a field because the click handler reads the clicked row's ID from it by index.
		listData = DBPointers.getArrayList("Select i.* from Inventory i", "FullName", searchText);
		bMobileArrayAdapter adapter = new bMobileArrayAdapter(this, R.layout.inventorylistrow, listData, new Inventory(), maps);
		adapter.setOnFormatListener(new bMobileArrayAdapter.OnFormatListener()
		{
			public void formatComplete(View view, DataRow dRow, DBRow dbRow)
			{
				Inventory item = (Inventory)dbRow;
				// Computed per drawn row from the sales price field and the customer's level; the
				// result shows with two decimals, so 12.5 appears as 12.50.
				double price = PriceLevel.getLevelPrice(item.getDouble(Inventory.SALESPRICE), item, cust);
				((TextView)view.findViewById(R.id.inventory_price)).setText(String.format("%.2f", price));
			}
		});
		adapter.setOnRowClickedListener(new bMobileArrayAdapter.OnRowClickedListener()
		{
			public void clicked(int rowIndex)
			{
				// Outside ACTION_PICK a click does nothing.
				if(action.equalsIgnoreCase(Intent.ACTION_PICK))
				{
					Intent mIntent = new Intent();
					// rowIndex indexes listData, the same list the adapter was built from.
					mIntent.putExtra("InventoryID", listData.get(rowIndex).ID.longValue());
					setResult(RESULT_OK, mIntent);
					finish();
				}
			}
		});
		setListAdapter(adapter);
	}
}
