/*
 * Builds the settings screen from an XML resource and then adjusts its entries. It seeds counters
 * and flags from the DBOptions store, and it enables, disables or removes entries according to
 * feature flags and the connection mode. It also attaches click handlers that run maintenance
 * tasks on the shared database through DBAccess: clearing invoices, reinitializing, importing a
 * picked file or demo JSON, backup, send and restore. Values edited on the screen stay in shared
 * preferences until back or home is pressed, and only then are they copied into DBOptions and
 * written to the database. Nested screens open as dialogs, so their action bar home area is wired
 * to dismiss them.
 */
package com.elveRel.sales;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputFilter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elveRel.Data.DBAccess;
import com.elveRel.Data.DBRow;
import com.elveRel.Data.EditTextNumberFilter;
import com.elveRel.Data.Encrypt;
import com.elveRel.Data.GlobalMethods;
import com.elveRel.Print.BluetoothDiscovery;
import com.elveRel.Scan.SocketScanner.EzPairActivity;
import com.elveRel.Scan.bMobileScanner;
import com.elveRel.sales.Data.Category;
import com.elveRel.sales.Data.Customer;
import com.elveRel.sales.Data.DBOptions;
import com.elveRel.sales.Data.Inventory;
import com.elveRel.sales.Data.Options;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemPreferences extends PreferenceActivity 
{
	/**
	 * Handles looked up in onCreate; most are used only there, to attach a listener or to remove
	 * the entry from the category.
	 */
	private Preference prefClearInvoice;
	private Preference prefInitializeDatabase;
	private Preference prefImportDB;
	private Preference prefSendDB;
	private Preference prefBackupDB;
	private Preference prefRestoreDB;
	private Preference prefImportDemo;
	private Preference prefChangePassword;
	private Preference prefSelectPrinter;
	private Preference prefConnect;
	private Preference prefSalesman;
	private Preference prefSalesrepList;

	
	/**
	 * Request code for the file picker started by showChangeDbLocDialog; onActivityResult acts
	 * only on results that carry it together with RESULT_OK.
	 */
	private static final int PICKFILE_REQUEST_CODE = 1; 	
	/**
	 * Root screen, kept so updateOptions can read every stored value through its shared
	 * preferences.
	 */
	private PreferenceScreen ps;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Options is handed this activity before any of the Options calls below run.
		Options.setActivity(this);
		ActionBar a = getActionBar();
		a.setTitle(R.string.preferences);
		a.setHomeButtonEnabled(true);
		a.setDisplayHomeAsUpEnabled(true);
		// Every findPreference lookup below depends on keys defined in this resource, and a key
		// missing from it yields null, which throws on first use.
		addPreferencesFromResource(R.xml.systempreferences);
		ps = getPreferenceScreen();

		if (Options.isBmobileSalesConnected()) // If it's bMobile Sales connected
		{
			android.preference.Preference oppT = ps.findPreference(getString(R.string.prefkey_salesTax));
			oppT.setEnabled(false);
			oppT.setSummary(R.string.pref_salesTaxSummaryQB); // Explain why it's disabled
		}
		
		// Optional entries are removed through this category, so they are expected to be its
		// children in the XML.
		PreferenceCategory category = (PreferenceCategory) findPreference("prefcategory_all"); 
		
		prefClearInvoice = ps.findPreference(getString(R.string.prefkey_clearInvoice));
		prefClearInvoice.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		    
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				showClearDialog();
				// Returning false leaves the click to the framework's default handling after the
				// dialog is opened.
				return false;
		    }
		});

		EditTextPreference oppS1 = (EditTextPreference)ps.findPreference(getString(R.string.prefkey_salesTax));
		// The tax field's input filter is configured with five decimal places and five
		// whole-number places; EditTextNumberFilter decides what is accepted.
		oppS1.getEditText().setFilters(new InputFilter[] {new EditTextNumberFilter().setDecimalPlaces(5).setWholeNumberPlaces(5)});
		
		EditTextPreference oppS = (EditTextPreference)ps.findPreference(getString(R.string.prefkey_invoiceNum));
		// The counters and the short-invoice flag are seeded from DBOptions rather than left to
		// stored preferences, so the screen shows the database values each time it opens.
		oppS.setText(DBOptions.options().getInvoiceNum());
		
		EditTextPreference oppS2 = (EditTextPreference)ps.findPreference(getString(R.string.prefkey_estimateNum));
		oppS2.setText(DBOptions.options().getEstimateNum());
		
		EditTextPreference oppS5 = (EditTextPreference)ps.findPreference(getString(R.string.prefkey_salesOrderNum));
		oppS5.setText(DBOptions.options().getSalesOrderNum());
		
		CheckBoxPreference oppS4 = (CheckBoxPreference)ps.findPreference(getString(R.string.prefkey_shortinvoice));
		oppS4.setChecked(DBOptions.options().getShortInvoice());  			
		
		// With this feature both hide options are checked and locked; otherwise both stay editable
		// and keep whatever value is stored.
		if (Options.isFeatureActive("Molitor")) 
		{
			CheckBoxPreference oppT = (CheckBoxPreference)ps.findPreference("HideCustBalances");
			oppT.setChecked(true);
			oppT = (CheckBoxPreference)ps.findPreference("HideInvCosts");
			oppT.setChecked(true);
			oppT = (CheckBoxPreference)ps.findPreference("HideCustBalances");
			oppT.setEnabled(false);
			oppT = (CheckBoxPreference)ps.findPreference("HideInvCosts");
			oppT.setEnabled(false);
		} 
		else 
		{ // editable for everyone except Molitor users
			CheckBoxPreference oppT = (CheckBoxPreference)ps.findPreference("HideCustBalances");
			oppT.setEnabled(true);
			oppT = (CheckBoxPreference)ps.findPreference("HideInvCosts");
			oppT.setEnabled(true);
		}
		
		prefInitializeDatabase = ps.findPreference(getString(R.string.prefkey_initializeDatabase));
		prefInitializeDatabase.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		    
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				showInitializeDialog();
				return false;
		    }
		});
		
		prefImportDB = ps.findPreference(getString(R.string.prefkey_importDB));
		prefImportDB.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		    
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				showChangeDbLocDialog();
				return false;
		    }
		});
		
		prefSendDB = ps.findPreference("SendDB");
		prefSendDB.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		    
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				beginSendDB();
				return false;
		    }
		});
		
		prefBackupDB = ps.findPreference(getString(R.string.prefkey_backup));
		prefBackupDB.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			
			@Override
			public boolean onPreferenceClick(Preference preference){
				beginBackup();
				return false;
			}
		});
		
		prefRestoreDB = ps.findPreference(getString(R.string.prefkey_restore));
		prefRestoreDB.setOnPreferenceClickListener(new OnPreferenceClickListener(){
			
			@Override
			public boolean onPreferenceClick(Preference preference){
				beginDBRestore();
				return false;
			}
		});
		
		prefImportDemo = ps.findPreference(getString(R.string.prefkey_importDemo));
		prefImportDemo.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		    
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				showImportDialog();
				return false;
		    }
		});
		
		prefChangePassword = ps.findPreference(getString(R.string.prefkey_changePassword));
		prefChangePassword.setOnPreferenceClickListener(new OnPreferenceClickListener() {
		    
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				// Reuses the password screen, with the ChangePassword extra set to true.
				Intent intent = new Intent(SystemPreferences.this, PasswordEntry.class);
				intent.putExtra("ChangePassword", true);
				startActivity(intent);
				return false;
		    }
		});
		
		// The signature entry stays on screen in both cases but can be edited only while the
		// Signature feature is active.
		if (Options.isFeatureActive("Signature")) {
			android.preference.Preference oppT = ps.findPreference(getString(R.string.prefkey_signatureRequired));
			oppT.setEnabled(true);
		} else {
			android.preference.Preference oppT = ps.findPreference(getString(R.string.prefkey_signatureRequired));
			oppT.setEnabled(false);
		}
		
		prefSelectPrinter = ps.findPreference(getString(R.string.prefkey_selectPrinter));
		
		// Without YSP, both MWInformation and UseSwiper are removed from the category.
		if (Options.isFeatureActive("YSP")) {
			(ps.findPreference("MWInformation")).setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(SystemPreferences.this,  MWInfo.class);
					startActivity(intent);
					return false;
				}
			});

		} else {
			category.removePreference((Preference) ps.findPreference("MWInformation"));
			category.removePreference((Preference) ps.findPreference("UseSwiper"));
		}
		
		if (Options.isFeatureActive("Print")) 
		{
			prefSelectPrinter.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			    
				@Override
				public boolean onPreferenceClick(Preference arg0) 
				{
					// A failure to start discovery is shown as an alert, and the click is reported
					// as unhandled.
					try {
						Intent intent = new Intent(SystemPreferences.this,  BluetoothDiscovery.class);
						startActivity(intent);
						return true;
					} 
					catch (Exception ex) 
					{
						Options.showAlert(SystemPreferences.this, ex.getMessage());
						return false;
					}
			    }
			});
		} 
		else 
		{
			category.removePreference(prefSelectPrinter);
		}
		
		((Preference) ps.findPreference("EZPAIR")).setOnPreferenceClickListener(new OnPreferenceClickListener() {
		    
			@Override
			public boolean onPreferenceClick(Preference arg0) 
			{
				Intent intent = new Intent(SystemPreferences.this, EzPairActivity.class);
				startActivity(intent);
				return false;
		    }
		});
		
		((Preference) ps.findPreference("ResetScanner")).setOnPreferenceClickListener(new OnPreferenceClickListener() {
		    
			@Override
			public boolean onPreferenceClick(Preference arg0) 
			{
				try {
					// Reinitializes the scanner under the app name; any exception is dropped and
					// the click still returns true.
					new bMobileScanner().reinitScanner(getString(R.string.app_name), getApplication());	
				} catch (Exception e) {
					
				}
				return true;
		    }
		});
		
		prefSalesman = ps.findPreference(getString(R.string.prefkey_salesman));
		prefSalesrepList = ps.findPreference(getString(R.string.prefkey_salesreplist));
		
		if (Options.isBmobileSalesConnected()) // IF the app is bMobile Sales connected
		{
			// Leave the sales rep selection UI off and use the sales rep list UI
			category.removePreference(prefSalesman);
			
			// Choosing a rep here is written to the database at once by selectSalesRep, separately
			// from the save that runs on back.
			prefSalesrepList.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					selectSalesRep();
				    return true;
				}
			});
		}
		else // IF the app is not bMobile sales connected, then there's no sales list
		{
			category.removePreference(prefSalesrepList);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Replaces the live database file with the bytes of the picked file.
		if (requestCode == PICKFILE_REQUEST_CODE && resultCode == RESULT_OK)
		{
			Uri fileUri = data.getData();
			
			InputStream is = null;
			OutputStream os = null;
			
			try
			{
				is = getContentResolver().openInputStream(fileUri);
				String filePath = DBAccess.getFullDatabasePath();
				// The path is read first, and the open database is then closed before its file is
				// deleted and recreated, so no open handle points at the file during the copy.
				DBAccess.getDatabase().close();
				
				File altDb = new File(filePath);
				
				if (altDb.exists())
				{
					altDb.delete();
				}
				
				altDb.createNewFile();
				os = new FileOutputStream(altDb);
				
				// Copies in 1024-byte chunks until read returns -1; a 2500-byte file is written as
				// 1024, 1024 and then 452 bytes.
				byte[] buffer = new byte[1024];
				int chunkLength;
				
				while ((chunkLength = is.read(buffer)) != -1)
				{
					os.write(buffer, 0, chunkLength);
				}
				
				// Runs the same check, with the same arguments, that initializeDatabase uses after
				// recreating the database.
				DBAccess.checkDB(this, 15, Options.DBRESOURCES, "MyBmobile.sqldata");
			}
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
				GlobalMethods.showAlert(SystemPreferences.this, "Error", e.getMessage(), false);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				GlobalMethods.showAlert(SystemPreferences.this, "Error", e.getMessage(), false);
			}
			finally
			{
				// Both streams are closed in finally whether or not the copy succeeded; an error
				// while closing is only printed.
				if (is != null)
				{
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				if (os != null)
				{
					try {
						os.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	
	public boolean onPreferenceTreeClick(PreferenceScreen pScreen, Preference pref) 
	{
		// Default handling runs first. When the clicked entry is a nested screen, which is shown
		// as a dialog, its home button is then wired; false reports the click as unhandled.
		super.onPreferenceTreeClick(pScreen, pref);
		
		if (pref instanceof PreferenceScreen)
		{
			initializeActionBar((PreferenceScreen) pref);
		}
		return false;
	}

	/** Sets up the action bar for an {@link PreferenceScreen} */
	public static void initializeActionBar(PreferenceScreen preferenceScreen) 
	{
		// When the screen has no dialog there is nothing to wire, and the method changes nothing.
		final Dialog dialog = preferenceScreen.getDialog();

	    if (dialog != null) 
	    {
			// Initialize the action bar
			dialog.getActionBar().setDisplayHomeAsUpEnabled(true);
	
			// Close the PreferenceScreen dialog when the home button area is clicked
			View homeBtn = dialog.findViewById(android.R.id.home);
	
			if (homeBtn != null) 
			{
			    OnClickListener dismissDialogClickListener = new OnClickListener() 
			    {
					@Override
				    public void onClick(View v) 
					{
						dialog.dismiss();						
				    }
			    };
			    // The dismiss listener goes on the widest view found: the LinearLayout that also
			    // holds the title, else the FrameLayout, else the home view itself.
			    ViewParent homeBtnContainer = homeBtn.getParent();
	
			    // The home button is an ImageView inside a FrameLayout
				if (homeBtnContainer instanceof FrameLayout) 
				{
					ViewGroup containerParent = (ViewGroup) homeBtnContainer.getParent();
	
					if (containerParent instanceof LinearLayout) 
					{
					    // This view also contains the title text, set the whole view as clickable
					    ((LinearLayout) containerParent).setOnClickListener(dismissDialogClickListener);
					} 
					else 
					{
					    // Just set it on the home button
					    ((FrameLayout) homeBtnContainer).setOnClickListener(dismissDialogClickListener);
					}
				} 
				else 
				{
					// The 'If all else fails' default case
					homeBtn.setOnClickListener(dismissDialogClickListener);
				}
			}
	    }
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // Home is routed through onBackPressed so the options are saved on that path as well.
	    case android.R.id.home: {
	    	onBackPressed();
	    	return true;
	    	}
	    }
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onBackPressed() { // save options when the user clicks the back button
		updateOptions();
		super.onBackPressed();
	}
	/**
	 * Hands the full map of shared preference values to DBOptions and then persists them with
	 * updateDB; the two false flags are passed through unchanged.
	 */
	private void updateOptions() // save options when the user clicks the back button
	{
		DBOptions.options().updateOptionsFromPrefs(ps.getSharedPreferences().getAll(), false, false);
		DBOptions.options().updateDB();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Shows Options.SalesReps as a single-choice list with the current rep preselected. The match
	 * ignores case and the last match wins, and a null id or no match leaves index 0; for example,
	 * id bob against Ann, BOB, Cy preselects index 1.
	 */
	private void selectSalesRep()
	{
		
		try
		{
			int index = 0;
			int selectedItem = 0;
			String curSales = "";
			
			curSales = DBOptions.options().getSalesID();
			
			for (String rep : Options.SalesReps)
			{
				if (curSales != null && curSales.equalsIgnoreCase(rep))
				{				
					selectedItem = index;
				}
				
				index++;
			}
			
			// The array keeps the list order, so the tapped index maps straight back into
			// SalesReps.
			final String[] reps = Options.SalesReps.toArray(new String[]{});
			
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle("Select Sales Rep:");
			ab.setSingleChoiceItems(reps, selectedItem,
					new DialogInterface.OnClickListener() {
				    	
				        public void onClick(DialogInterface dialog, int item) 
				        {				        	
			        		dialog.dismiss();
			        		// The choice is saved and written to the database on tap, with no need
			        		// to leave the screen.
			        		DBOptions.options().setSalesID(Options.SalesReps.get(item));
			        		DBOptions.options().updateDB();
				        }
				    });
			
			ab.setNegativeButton("Back", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					
				}
			});
			
			ab.show();
		}
		catch (Exception e)
		{
			// An error while building the list is shown as an alert instead of being thrown.
			Options.showAlert(this, e.getMessage());
		}
	}
	
	/**
	 * After confirmation, detail rows are deleted before their invoices; any failure is only
	 * logged.
	 */
	private void showClearDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Clear Invoices");
		alertDialog.setMessage("Are you sure you want to clear all of the invoices?");
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try
				{
					SQLiteDatabase db = DBAccess.getDatabase();
					db.execSQL("Delete From InvoiceDetail;");
					db.execSQL("Delete From Invoice;");
				}
				catch (Exception ex)
				{
					Log.i("Clear Invoice", ex.toString());
				}
				}
		});
		alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
				}
		});
		alertDialog.show();
	}
	
	/**
	 * Confirmation step before initializeDatabase; Cancel only closes the dialog.
	 */
	private void showInitializeDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Initialize Database");
		alertDialog.setMessage("Are you sure you want to initialize the entire database?\r\n" +
				" This will remove all information and any encryption.");
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				initializeDatabase();
				}
		});
		alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
				}
		});
		alertDialog.show();
	}
	
	/**
	 * Opens the system chooser for any file type; the chosen file comes back in onActivityResult
	 * under PICKFILE_REQUEST_CODE.
	 */
	private void showChangeDbLocDialog(){
		
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		startActivityForResult(Intent.createChooser(intent, "Select the file to import"), PICKFILE_REQUEST_CODE);
	}
	
	/**
	 * Deletes and recreates the database, reloads the options from it, clears both encryption
	 * keys, then resets and reinitializes Options and its sales rep data. The steps run in that
	 * order, and an exception skips the remaining steps and is only logged.
	 */
	private void initializeDatabase() {
		try {
			DBAccess.deleteDatabase();
			DBAccess.checkDB(this, 15, Options.DBRESOURCES, "MyBmobile.sqldata");
			DBOptions.RefreshOptions();
			Encrypt.setEncryptKey((SecretKeySpec)null);
			Encrypt.setDecryptKey(null);
			Options.Reset(this);
			Options.Initialize(this);
			Options.initializeSalesrep();		
		} catch (Exception ex) {
			Log.i("Initialize Database", ex.getMessage());
		}
	}
	
	private void showImportDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setTitle("Use Demo Data");
		alertDialog.setMessage("This will initialize the database and import the demo data.  You will lose all existing data. Are you sure you want to import demo data?");
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				importDemoData();
				}
		});
		alertDialog.setButton2("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
				}
		});
		alertDialog.show();
	}
	
	/**
	 * Starts from a freshly initialized database and then loads three raw JSON arrays in turn:
	 * categories, inventory, then customers.
	 */
	private void importDemoData() {
		initializeDatabase();
		for (int ii = 0; ii < 3; ii++) {
			// A row type and resource id are chosen for each pass; for any other index row stays
			// null and the pass is skipped.
			DBRow row = null;
			int resId = 0;
			switch (ii) {
			case 0:
				row = new Category();
				resId = R.raw.category;
				break;
			case 1:
				row = new Inventory();
				resId = R.raw.inventory;
				break;
			case 2:
				row = new Customer();
				resId = R.raw.customer;
				break;
			}
			if (row != null) {
				try {
					InputStream is = getResources().openRawResource(resId);
					byte[] buffer;
					try {
						// The buffer is sized from available(), and the resource is then decoded
						// as a single JSON array.
						buffer = new byte[is.available()];
						while (is.read(buffer) != -1);
					} finally {
						is.close();
					}
					String jsonTxt  = new String(buffer);
					JSONArray jsonArray = new JSONArray(jsonTxt);
					for (int jj = 0; jj < jsonArray.length(); jj++){
						// One row object is reused for every entry, so it is cleared first to drop
						// the previous entry's fields.
						row.clear();
						JSONObject jsonObj = jsonArray.getJSONObject(jj);
						// When the object carries a non-empty primary key, the existing row is
						// loaded first and the JSON fields are applied over it; otherwise parsing
						// starts from the cleared row.
						String primaryKey = jsonObj.optString(row.getPrimaryKey(), "");
						if (primaryKey.length() > 0) {
							row.readFromPrimaryKey(primaryKey);
						}
						row.parseFromJson(jsonObj);
						// An exception ends the remaining entries of this resource, but the outer
						// loop still moves on to the next resource.
						row.updateDB();
					}
				} catch (Exception ex) {
				}
			}
		}
	}
	
	private void beginBackup() {
		try {
			// Any backup error reaches the user as an alert showing the exception message.
			DBAccess.doBackup();
		} catch (Exception ex) {
			Options.showAlert(this, ex.getMessage());
		} 
	}
	
	private void beginSendDB() {
		try {
			// Send errors are shown with a fixed prefix ahead of the exception message.
			DBAccess.sendDB(this);
		} catch (Exception ex) {
			Options.showAlert(this, "Unable to send database: \n" + ex.getMessage());
		}
	}

	private void beginDBRestore() {
		try {
			// The first entry is preselected; the order comes from getBackupList, while the title
			// says most recent first.
			final ArrayList backups = DBAccess.getBackupList();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Choose Backup to Restore (Most Recent First)" );
			builder.setSingleChoiceItems((String[])backups.toArray(new String[]{}), 0, 
					new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A single tap restores at once, before the dialog is dismissed.
					doRestore((String) backups.get(which));
					dialog.dismiss();
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		} catch (Exception ex) {
			Options.showAlert(this, ex.getMessage());
		} 
	}
	
	/**
	 * Restores the named backup, closes the database, sets result code 99999 for the caller and
	 * finishes this screen; on error the screen stays open and the message is shown.
	 */
	private void doRestore(String filename) {
		try {
			DBAccess.restoreBackup(filename);
			DBAccess.getDatabase().close();
			this.setResult(99999);
			finish();
		} catch (Exception ex) {
			Options.showAlert(this, ex.getMessage());
		}
	}
}
