/*
 * Lists customers by FullName, filtered by a search box, and opens the screens for viewing,
 * editing and creating customers. fillData rebuilds listData and the adapter on every search-text
 * change, on resume, and when a child activity returns; row clicks and context-menu actions turn
 * list positions into IDs through listData. When the activity is started with ACTION_PICK, tapping
 * a row returns its CustomerID to the caller instead of opening CustomerView. A new customer can
 * be started blank or from a picked contact, and after a successful create the new customer's view
 * opens.
 */
package com.elveRel.sales;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.elveRel.Data.DBPointer;
import com.elveRel.Data.DBPointers;
import com.elveRel.Data.FieldMap;
import com.elveRel.Data.bMobileArrayAdapter;
import com.elveRel.sales.Data.Customer;
import com.elveRel.sales.Data.Options;

public class CustomerList extends ListActivity 
{
    HeaderSetter hs;
    private EditText txtSearch;
	private Customer cust;
	/**
	 * Stored as "" when the intent has no action, so the equalsIgnoreCase checks never run on
	 * null.
	 */
	private String action;
	
	/**
	 * Request codes that onActivityResult uses to tell the child activities apart.
	 */
	private static final int ACTIVITY_FINDCONTACT = 1;
	private static final int ACTIVITY_VIEWCUSTOMER = 2;
	private static final int ACTIVITY_NEWCUSTOMER = 3;
	private static final int ACTIVITY_EDITCUSTOMER = 4;
    /**
     * Replaced by every fillData call; adapter positions index into it, so click and context
     * handlers must read the current list.
     */
    DBPointers listData;
	private FieldMap[] maps = new FieldMap[]{
			new FieldMap("FullName", R.id.customer_customername)
	};

	@Override
  	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Options.setActivity(this);

		LayoutInflater layoutInflater = getLayoutInflater();
		View baseView = layoutInflater.inflate(R.layout.customerlist,null);
		hs = new HeaderSetter(this,baseView);
		hs.setHeaderInfo(R.drawable.hdr_cust, R.drawable.btn_add, R.string.customerlist_header, 0, true);
		setContentView(baseView);

		txtSearch = (EditText)findViewById(R.id.search_text);
		  
	    action = getIntent().getAction();
	    if(action==null) action = "";

        // Long-pressing a row opens the context menu, which onCreateContextMenu inflates only for
        // the list view.
        registerForContextMenu(getListView());
        
        txtSearch.addTextChangedListener(new TextWatcher() 
        {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void afterTextChanged(Editable s)
			{
				// Every change to the search text queries the database again.
				fillData();
			}
		});
	}
	
	@Override
	protected void onResume()
	{
	  Options.onResume(this);
	  // Refreshing on resume shows changes made in other screens.
	  fillData();
	  super.onResume();
	}

	private void fillData()
	{
		EditText txt = txtSearch;
		String searchText = null;
		
		if (txt != null)
		{
			String tmp = txt.getText().toString();
			// An empty box leaves searchText null rather than "".
			if (tmp.length() != 0) searchText = tmp;
		}
		
		listData = DBPointers.getArrayList("Select c.* from Customer c", "FullName", searchText);
		bMobileArrayAdapter adapter = new bMobileArrayAdapter(this,R.layout.customerlistrow, listData, new Customer(), maps);
		adapter.setOnRowClickedListener(new bMobileArrayAdapter.OnRowClickedListener()
		{
			// Handles a row click the same way as onListItemClick: in pick mode it returns the ID
			// and closes, otherwise it opens the customer's view.
			public void clicked(int rowIndex)
			{
				DBPointer ptr = listData.get(rowIndex);
				
				if(action.equalsIgnoreCase(Intent.ACTION_PICK))
				{
					// Caller used pick, so return the customer ID
					Intent mIntent = new Intent();
					mIntent.putExtra("CustomerID", ptr.ID);
					setResult(RESULT_OK, mIntent);
					finish();  // Make sure we return to the caller
				}
				else
					startCustomerViewActivity(ptr.ID);
			}
		});
		setListAdapter(adapter);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		hs.setActionBar(getMenuInflater(),menu,R.menu.customerlist,null);
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent i;
	    switch (item.getItemId())
	    {
	    case R.id.mnuCustomerList_new:
	    {
			i = new Intent(CustomerList.this, CustomerEdit.class);
			// True, so CustomerEdit copies the shipping address and name into the billing fields
			// when it saves.
			i.putExtra("ShipToAsBillTo", true);
			startActivityForResult(i, ACTIVITY_NEWCUSTOMER);
			return true;
	    }
	    case R.id.mnuSave:
	    {
			i = new Intent(CustomerList.this, CustomerEdit.class);
			i.putExtra("ShipToAsBillTo", true);
			startActivityForResult(i, ACTIVITY_NEWCUSTOMER);
			break;
	    }
	    case R.id.mnuCustomerList_contact:
		{
			// Opens the system contact picker; the chosen contact is handled under
			// ACTIVITY_FINDCONTACT.
			i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			startActivityForResult(i, ACTIVITY_FINDCONTACT);
			return true;
		}
		case android.R.id.home:
	        onBackPressed();
	        return true;
	    }

	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		switch (v.getId())
		{
			case android.R.id.list:
				super.onCreateContextMenu(menu, v, menuInfo);
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.list_context, menu);
	    }		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent i;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// info.position indexes the listData built by the most recent fillData.
		DBPointer ptr = listData.get(info.position);

        switch (item.getItemId())
        {
        case R.id.mnuEdit:
        	i = new Intent(this, CustomerEdit.class);
	        // False, so editing keeps the customer's existing billing fields.
	        i.putExtra("ShipToAsBillTo", false);
	        i.putExtra("CustomerID", ptr.ID);
	        startActivityForResult(i, ACTIVITY_EDITCUSTOMER);
	        return true;
        case R.id.mnuDelete:
        {
        	// Kept in a field so the Yes listener can reach it; the same delete restrictions apply
        	// here as in CustomerEdit.
        	cust = new Customer(ptr.ID);
            
            if(cust.getString("QBListID")!=null)
            {
				Options.showAlert(this, "bmobilesales.com items can not be deleted!");
				return true;
            }
	
            if(cust.invoiceCount()>0)
            {
				Options.showAlert(this, "Customers with invoices can not be deleted!");
				return true;
            }
	
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setTitle("Delete Customer");
			alert.setMessage("Are you sure you want to delete?");
			alert.setCancelable(false);
			
			alert.setButton2("No"
					,new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
						}
					});
			alert.setButton("Yes"
					,new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							cust.deleteDB();
							dialog.dismiss();
							// Reloads the list so the deleted customer disappears.
							fillData();
						}
						
					});
			alert.show();			
	        return true;
        }
        }
        return super.onContextItemSelected(item);

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
	  switch (requestCode)
	  {
	    case ACTIVITY_FINDCONTACT:
	    {
	    	if (resultCode == RESULT_OK)
	    	{
	    		Intent i = new Intent(this, CustomerEdit.class);
	    		// The contact URI is passed as a string, which CustomerEdit parses to prefill a
	    		// new customer.
	    		i.putExtra("ContactURI",intent.getData().toString());
	            i.putExtra("ShipToAsBillTo", true);
	    		startActivityForResult(i, ACTIVITY_NEWCUSTOMER);
	    	}
	    	
	      break;
	    }
	    case ACTIVITY_NEWCUSTOMER:
	    {
	    	// Refreshes so a newly created customer shows up, then opens its view when a positive
	    	// CustomerID comes back; any failure while reading the extra is ignored, leaving just
	    	// the refresh.
	    	super.onActivityResult(requestCode, resultCode, intent);
	    	fillData();
	        if(resultCode==RESULT_OK)
	        {
	        	Long id = 0l;
	        	try
	        	{
	        		id = intent.getLongExtra("CustomerID",0);
	        		if(id>0)
	        			startCustomerViewActivity(id);
	        	}
	        	catch (Exception err)
	        	{}
	        }
	      break;
	    }
	    default:
	    {
	    	// Results from the view and edit screens only trigger a refresh.
	    	fillData();
	      break;
	    }
	  }
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);

		DBPointer ptr = listData.get(position);
		if(action.equalsIgnoreCase(Intent.ACTION_PICK))
		{
			// Caller used pick, so return the customer ID
			Intent mIntent = new Intent();
			mIntent.putExtra("CustomerID", ptr.ID);
			setResult(RESULT_OK, mIntent);
			finish();  // Make sure we return to the caller
		}
		else
			startCustomerViewActivity(ptr.ID);
	}

	private void startCustomerViewActivity(long ID)
	{
		Intent i = new Intent();
        i.putExtra("CustomerID", ID);
        i.setClass(CustomerList.this, CustomerView.class);
        // Started for a result, so returning from the view falls into the default branch of
        // onActivityResult and refreshes the list.
        startActivityForResult(i, ACTIVITY_VIEWCUSTOMER);
	}
}
