/*
 * Creates a new customer or edits an existing one, using a form whose fields are tied to Customer
 * columns through the maps table. onCreate reads the CustomerID, ContactURI and ShipToAsBillTo
 * extras, loads the customer or starts a blank one, can prefill it from an Android contact, and
 * then shows the values with populateFields. The sales-tax and terms spinners, filled from the
 * SalesTax and Terms tables, appear only when Options reports a bmobilesales connection. Saving
 * validates with okToSave, copies the form back with saveState, writes through updateDB and
 * returns the customer's ID to the caller.
 */
package com.elveRel.sales;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elveRel.Data.DBAccess;
import com.elveRel.Data.Encrypt;
import com.elveRel.Data.FieldMap;
import com.elveRel.sales.Data.Customer;
import com.elveRel.sales.Data.Options;

import java.util.ArrayList;

public class CustomerEdit extends Activity 
{
	HeaderSetter hs;
	private Customer cust;
	private View baseView;
	private Spinner spnSalesTax;
	private Spinner spnTerms;
	private EditText txtEmail;
	private String[] salesTax;
	private String[] terms;
	/**
	 * Both populateFields and saveState pass this array, so it decides which columns are shown and
	 * which are written back; the two checkbox entries are stored as INTEGER values.
	 */
	private FieldMap[] maps = new FieldMap[] {
			 new FieldMap("FullName", R.id.customer_name, FieldMap.ViewType.EDIT)
			,new FieldMap("Contact", R.id.customer_contact, FieldMap.ViewType.EDIT)
			,new FieldMap("ShipAddr1", R.id.customer_addr1, FieldMap.ViewType.EDIT)
			,new FieldMap("ShipAddr2", R.id.customer_addr2, FieldMap.ViewType.EDIT)
			,new FieldMap("ShipCity", R.id.customer_city, FieldMap.ViewType.EDIT)
			,new FieldMap("ShipState", R.id.customer_state, FieldMap.ViewType.EDIT)
			,new FieldMap("ShipPostalCode", R.id.customer_zip, FieldMap.ViewType.EDIT)
			,new FieldMap("Phone", R.id.customer_phone1, FieldMap.ViewType.EDIT)
			,new FieldMap("Fax", R.id.customer_phone2, FieldMap.ViewType.EDIT)
			,new FieldMap("Taxable", R.id.customer_taxable, FieldMap.ViewType.CHECK, null, FieldMap.FieldType.INTEGER)
			,new FieldMap("EMail", R.id.customer_email, FieldMap.ViewType.EDIT)
			,new FieldMap("EmailInvoices", R.id.customer_emailcopy, FieldMap.ViewType.CHECK, null, FieldMap.FieldType.INTEGER)
	};

	/**
	 * Set from the ShipToAsBillTo extra; when true, saveState copies the name and shipping address
	 * into ItemName and the Bill* columns.
	 */
	private boolean saveShipToAsBillTo = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LayoutInflater layoutInflater = getLayoutInflater();
		baseView = layoutInflater.inflate(R.layout.customeredit,null);
		setContentView(baseView);

		Options.setActivity(this);
		hs = new HeaderSetter(this,baseView);
		hs.setHeaderInfo(R.drawable.hdr_cust, R.drawable.btn_save, R.string.customeredit_header, R.string.save, false);
		txtEmail = (EditText)findViewById(R.id.customer_email);

		// When not connected, the tax and terms rows are hidden and the spinners and arrays are
		// left null; setSpinnerPos and getSpinnerValue test the spinner for null, so they do
		// nothing or return "" in this mode.
		if(!Options.isBmobileSalesConnected())
		{
			findViewById(R.id.customer_salestax_row).setVisibility(View.GONE);
			findViewById(R.id.customer_terms_row).setVisibility(View.GONE);
			spnSalesTax = null;
			spnTerms = null;
			salesTax = null;
			terms = null;
		}
		else
		{
	        findViewById(R.id.customer_salestax_row).setVisibility(View.VISIBLE);
	        findViewById(R.id.customer_terms_row).setVisibility(View.VISIBLE);
	
			spnSalesTax = (Spinner) findViewById(R.id.customer_salestax);
			// getStringArray puts an empty entry at index 0, so position 0 means no value and is
			// the fallback selection.
			salesTax = getStringArray("SalesTax","TaxCode");
			ArrayAdapter<String> salesTaxAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, salesTax);
			salesTaxAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnSalesTax.setAdapter(salesTaxAdapter);
	
			spnTerms = (Spinner) findViewById(R.id.customer_terms);
			terms = getStringArray("Terms","TermsName");
			ArrayAdapter<String> termsAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, terms);
			termsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnTerms.setAdapter(termsAdapter);
		}
		// A blank customer is used so the steps below work without an ID; it is replaced when a
		// CustomerID extra is present.
		cust = new Customer();
		setRequiredLabel(R.id.customer_namelabel);
	
		Bundle b = getIntent().getExtras();
		Long itemID = null;
		Uri contact = null;
		if(b!=null)
		{
			try
			{
				// getLong gives 0 when the key is absent, so 0 is treated the same as no ID, which
				// means a new customer.
				itemID = b.getLong("CustomerID");
				if(itemID==0)
					itemID = null;
			}
			catch(Exception e)
			{
				itemID = null;
			}
			try
			{
				// If the extra is missing or cannot be parsed, the exception is swallowed and
				// contact stays null, so no contact prefill happens.
				contact = Uri.parse(b.getString("ContactURI"));
			}
			catch(Exception e)
			{
			}
			saveShipToAsBillTo = b.getBoolean("ShipToAsBillTo",false);
		}
		
		boolean enableName;
		if(itemID!=null)
		{
			cust = new Customer(itemID);
			hs.setPageText("Edit Customer (* required)");
			// An existing customer's name can be edited only when there is no bmobilesales
			// connection.
			enableName = !Options.isBmobileSalesConnected();
		}
		else
		{
			hs.setPageText("New Customer (* required)");
			enableName = true;
		}
		findViewById(R.id.customer_name).setEnabled(enableName);

		// The contact is read after the customer object is chosen, so its values overwrite those
		// fields, and before populateFields, so they appear in the form.
		if(contact!=null)
			loadCustFromContact(contact);
		
		if(itemID==null)
			cust.putInteger("Taxable",0);
		
		CheckBox chk = (CheckBox)findViewById(R.id.customer_taxable);
		// The Taxable box is locked only for an existing customer, while connected, whose QBListID
		// is non-empty; in every other case it can be clicked.
		if(chk!=null)
			if(itemID==null || !Options.isBmobileSalesConnected() || cust.getString("QBListID")==null || cust.getString("QBListID").length()<=0)
				chk.setClickable(true);
			else
				chk.setClickable(false);
			
		populateFields(cust);
	}

	@Override
	protected void onResume()
	{
	  Options.onResume(this);
	  super.onResume();
	}
	  
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		hs.setActionBar(getMenuInflater(),menu,R.menu.customeredit,null);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Delete is enabled only once the customer has an ID, meaning it has been saved.
		MenuItem mi = menu.findItem(R.id.mnuCustomerEdit_delete);
		if(mi!=null)
			mi.setEnabled(cust.getID()!=null);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.mnuCustomerEdit_delete:
			{
		        // Deletion is refused for a customer that has a QBListID or any invoices;
		        // otherwise a Yes/No dialog asks first, and Yes deletes the row, sets RESULT_OK
		        // without an Intent and closes the screen.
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
								setResult(RESULT_OK);
								finish();
							}
							
						});
				alert.show();			
				return true;
			}
			case R.id.mnuSave:
				// A failed save keeps the screen open; on success the ID read after updateDB is
				// returned, which lets a caller such as CustomerList open the new customer.
				if (!saveCustomer()) return true;
				else
				{
					Intent mIntent = new Intent();
					mIntent.putExtra("CustomerID", cust.getID());
					setResult(RESULT_OK, mIntent);
					finish(); 
				}
				return true;
			case android.R.id.home:
	            onBackPressed();
	            return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs up to four contact queries, for the name, postal address, phone and email, and takes
	 * only the first row of each. Every query catches its own exceptions and closes its cursor, so
	 * a missing row or column leaves those customer fields as they were.
	 */
	private void loadCustFromContact(Uri contactUri)
	{
		ContentResolver cr = getContentResolver();
		Long contactID = null;
		
		Cursor c = cr.query(contactUri, new String[]{ ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME}, null, null, null);
		try
		{
			if (c.moveToFirst())
			{
				contactID = c.getLong(0);
				cust.putString("FullName", c.getString(1));
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			c.close();
		}
		
		// Without a contact ID the detail queries cannot be keyed, so nothing more is read.
		if(contactID==null)
			return;
		String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
		String[] params = new String[]{contactID.toString(), ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE}; 
		c = cr.query(ContactsContract.Data.CONTENT_URI, null, where, params, null);
		try
		{
			if (c.moveToFirst())
			{
				String addr1 = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
				String addr2 = "";
				// STREET can span several lines, and it is split at the first newline; for example
				// "12 Main St\nSuite 4" gives ShipAddr1 "12 Main St" and ShipAddr2 "Suite 4", and
				// any later newlines stay in ShipAddr2.
				if(addr1!=null && addr1.contains("\n"))
				{
					int mark = addr1.indexOf("\n");
					addr2 = addr1.substring(mark+1);
					addr1 = addr1.substring(0,mark);
				}
				cust.putString("ShipAddr1", addr1);
				cust.putString("ShipAddr2", addr2);
				int index = c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
				addr1 = c.getString(index);
				cust.putString("ShipCity", addr1);
				index = c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION);
				addr1 = c.getString(index);
				cust.putString("ShipState", addr1);
				index = c.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE);
				cust.putString("ShipPostalCode", c.getString(index));
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			c.close();
		}

		// Sorting by IS_SUPER_PRIMARY descending puts the contact's default number first, and that
		// is the row taken.
		c = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER}, 
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactID,
				null, 
				ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY + " DESC");
		try
		{
			if (c.moveToFirst()) cust.putString("Phone", c.getString(0));
		}
		catch (Exception e)
		{
		}
		finally
		{
			c.close();
		}

		// Sorting by IS_PRIMARY descending puts the primary email first.
		c = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				null,
				ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + contactID,
				null, 
				ContactsContract.CommonDataKinds.Email.IS_PRIMARY + " DESC");
		try
		{
			if (c.moveToFirst()) cust.putString("EMail", c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
		}
		catch (Exception e)
		{
		}
		finally
		{
			c.close();
		}
		return;
	}

	private void populateFields(Customer c) 
	{
		c.showValues(baseView,maps);
		
		// When the spinners are null these calls do nothing.
		setSpinnerPos(spnSalesTax,c.getTaxCode(),salesTax);
		setSpinnerPos(spnTerms,c.getTerms(),terms);
	}
	
	/**
	 * Copies the form into c; when disconnected, terms and tax code are set to "".
	 */
	private void saveState(Customer c)
	{
		c.saveValues(baseView,maps);
        c.setTerms(getSpinnerValue(spnTerms,terms));
        c.setTaxCode(getSpinnerValue(spnSalesTax,salesTax));
    
        if(saveShipToAsBillTo)
        {
        	c.putString("ItemName", c.getString("FullName"));
        	c.putString("BillAddr1", c.getString("ShipAddr1"));
        	c.putString("BillAddr2", c.getString("ShipAddr2"));
        	c.putString("BillCity", c.getString("ShipCity"));
        	c.putString("BillState", c.getString("ShipState"));
        	c.putString("BillPostalCode", c.getString("ShipPostalCode"));
        }
	}

	/**
	 * Matching ignores case, so a stored "net 30" selects "Net 30"; a null or unmatched value
	 * selects index 0, the blank entry.
	 */
	private void setSpinnerPos(Spinner spinner, String value, String[] options)
	{
		if(spinner!=null)
		{
			if(value!=null)
				for(int i=0; i<options.length; i++)
					if(value.equalsIgnoreCase(options[i]))
					{
						spinner.setSelection(i,true);
						return;
					}
			spinner.setSelection(0,true);
		}
	}

	private String getSpinnerValue(Spinner spinner, String[] options)
	{
		if(spinner!=null)
		{
			int pos = spinner.getSelectedItemPosition();
			// A position outside the array, such as -1 when nothing is selected, yields "".
			if(pos>=0 && pos<options.length)
				return options[pos];
		}
		return "";
	}
	
	/**
	 * Checks run in order: the name is required, a non-empty email must pass Options.checkEmail,
	 * and no other customer may have the same name. Each failure shows an alert and returns false.
	 */
	private boolean okToSave()
	{
		if (!textHasValue(R.id.customer_name,"name")) return false;
		
		String email = txtEmail.getText().toString();
		if(email.length()>0 && !Options.checkEmail(email))
		{
			Options.showAlert(this, "The email address is invalid!");
			return false;
		}
		
		Long itemID = cust.getID();
		// A new customer uses 0 here, so the _id filter below excludes only the row being edited.
		if(itemID==null)
			itemID = 0l;
		
		String query = "Select count(*) from Customer"
				+ " where FullName = '%s' and _id <> %d";

		// FullName is stored encrypted, so the name is compared in that form. Single quotes are
		// doubled so a name like O'Neil stays a single SQL string literal.
		query = String.format(query
				,Encrypt.encrypt(((EditText)findViewById(R.id.customer_name)).getText().toString()).replace("'", "''")
				,itemID
				);
		Cursor c = DBAccess.select(query);
		// The variable is reused to hold the count of matching customers.
		itemID = 0l;
		if(c.moveToFirst())
			itemID = c.getLong(0);
		c.close();
		if(itemID>0)
		{
			Options.showAlert(this, "This customer already exists!");
			return false;
		}
		
		return true;
	}

	private boolean textHasValue(int id, String field)
	{
		String tmp = ((EditText)findViewById(id)).getText().toString();
		// Only the length is tested, so a name made only of spaces counts as a value.
		if (tmp == null || tmp.length() == 0)
		{
			Options.showAlert(this, field + " is required!");
			return false;
		}
		else return true;
	}
	
	private boolean saveCustomer()
	{
		// Validation runs before saveState, so a rejected save leaves cust untouched.
		if(!okToSave()) return false;
		
		saveState(cust);
		
		// Bump the edit sequence from 1 to 2
		String seq = cust.getString("QBEditSequence");
		if(seq!=null && seq.equalsIgnoreCase("1"))
	        cust.putString("QBEditSequence","2");
		
		return cust.updateDB();
	}
	
	private void setRequiredLabel(int controlId)
	{
		TextView view = (TextView)findViewById(controlId);
		// Marks a required field by putting "* " in front of its existing label text.
		if (view != null) view.setText("* " + view.getText().toString());
	}

	private String[] getStringArray(String tableName, String fieldName) 
    {
        // The positional format places the field at %2$s and the table at %1$s; for example
        // ("Terms","TermsName") becomes "Select TermsName from Terms order by TermsName".
        Cursor cursor = DBAccess.select(String.format("Select %2$s from %1$s order by %2$s",tableName,fieldName));

        ArrayList<String> arrayList = new ArrayList<String>();
    	// The leading blank entry makes index 0 mean no value; an empty table gives an array
    	// holding only that entry.
    	arrayList.add("");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) 
        {
        	arrayList.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return arrayList.toArray(new String[]{});
    }
    
}
