/*
 * Edits the stored merchant payment settings. onCreate inflates the form and fills it from
 * DBOptions; the Save menu item copies the trimmed field text into fields, checks it and writes it
 * back. checkEdits must run before saveValues, because saveValues reads the values checkEdits
 * captured rather than the widgets. Name, key and site ID are required, while the URL and register
 * may be blank and are then saved as empty strings.
 */
package com.elveRel.sales;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.elveRel.sales.Data.DBOptions;
import com.elveRel.sales.Data.Options;

public class MWInfo extends Activity {
	/**
	 * Snapshots of the trimmed field text, filled only by checkEdits and read by saveValues.
	 */
	private String 		mwName		=null;
	private String 		mwKey			=null;
	private String 		mwSiteID=null;
	private String 		mwRegister=null;
	private String		chosenURL	=null;
	private	EditText 	MWName;
	private EditText 	MWKey;
	private EditText 	MWSiteID;
	private EditText 	MWURL;
	private EditText 	MWRegister;
	/**
	 * Host shown in the URL field when no service URL has been stored yet; MWWebComm's default
	 * constructor adds https when the stored value has no scheme.
	 */
	private final String active="ps1.merchantware.net";
	private HeaderSetter headerSetter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Options.setActivity(this);
		LayoutInflater inflater = getLayoutInflater();
		final View layout = inflater.inflate(R.layout.mwinfo, null);
		setContentView(layout);
		
		headerSetter = new HeaderSetter(this, layout);
		headerSetter.setHeaderInfo(R.drawable.hdr_pymnt, R.drawable.btn_save, "Merchant Warehouse Information", "Save", false);
		
		setResources();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		headerSetter.setActionBar(getMenuInflater(), menu, 0, null);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.mnuSave:
			// A failed check leaves the activity open with the user's text intact, so it can be
			// corrected and saved again.
			if(checkEdits()){
				saveValues();
			}else{
				Options.showAlert(this, "All information is required");
			}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void saveValues() {
		DBOptions.options().setMWKey(this.mwKey);
		DBOptions.options().setMWName(this.mwName);
		DBOptions.options().setMWServiceURL(this.chosenURL);
		DBOptions.options().setMWSiteID(this.mwSiteID);
		DBOptions.options().setRegisterNumber(this.mwRegister);
		// The setters change the shared options object first; updateDB then persists all five
		// together before the screen closes.
		DBOptions.options().updateDB();

		finish();
	}

	private void setResources() {
		MWName = (EditText) findViewById(R.id.etMWName);
		MWKey = (EditText) findViewById(R.id.etMWKey);
		MWSiteID = (EditText) findViewById(R.id.etMWSiteID);
		MWURL = (EditText) findViewById(R.id.etMWUrl);
		MWRegister = (EditText) findViewById(R.id.etMWRegister);
		
		String name = DBOptions.options().getMWName();
		String key = DBOptions.options().getMWKey();
		String siteId = DBOptions.options().getMWSiteID();
		String url = DBOptions.options().getMWServiceURL();
		String register = DBOptions.options().getRegisterNumber();
		
		// A stored value that is null or empty leaves the field at its layout default instead of
		// overwriting it.
		if(name != null && name.length() > 0 ){
			MWName.setText(name);
		}
		if(key != null && key.length() > 0 ){
			MWKey.setText(key);
		}
		if(siteId != null && siteId.length() > 0 ){
			MWSiteID.setText(siteId);
		}
		if(url != null && url.length() > 0 ){
			MWURL.setText(url);
		}else{
			MWURL.setText(active);  // default to active
		}
		if(register != null && register.length() > 0 ){
			MWRegister.setText(register);
		}
	}

	private boolean checkEdits() {
		mwName 		= MWName.getText().toString().trim();
		mwKey 		= MWKey.getText().toString().trim();
		mwSiteID 	= MWSiteID.getText().toString().trim();
		chosenURL	= MWURL.getText().toString().trim();
		mwRegister = MWRegister.getText().toString().trim();
		
		// Only these three are required, so a blank URL or register still passes; for example name
		// "A", key "k", site "1" with an empty register returns true.
		if(mwName != null && mwName.length() > 0 ){
			if(mwKey != null && mwKey.length() > 0 ){
				if(mwSiteID != null && mwSiteID.length() > 0 ){
					return true; // we are ok..
				}
			}
		}
		return false;
	}
}
