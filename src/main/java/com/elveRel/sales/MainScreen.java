/*
 * Runs the app's home screen. onCreate shows the package version, sets up the scanner, wires the
 * tile buttons and logo, and shows the trial expiry when Options.IsTrial is set; it ends by
 * building the enabled feature list in checkForLicense. Tiles and menu items launch other screens,
 * several with request codes, and onActivityResult routes their results back, re-running
 * checkForLicense after the feature and update screens. A long press on the logo opens the
 * beta-code screen, whose result can add to or clear the feature list.
 */
package com.elveRel.sales;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.elveRel.Data.DBAccess;
import com.elveRel.Data.GlobalMethods;
import com.elveRel.Scan.bMobileScanner;
import com.elveRel.sales.Data.DBOptions;
import com.elveRel.sales.Data.Options;

import java.text.DateFormat;
import java.util.Calendar;

public class MainScreen extends Activity implements OnClickListener, OnLongClickListener {
	/**
	 * Request codes matched in onActivityResult; each must stay distinct from the others and from
	 * the 0 used for screens whose results are ignored.
	 */
	private static final int ACTIVITY_PREFERENCES=3;
	private static final int ACTIVITY_CHECKDB=2;
	private static final int ACTIVITY_UPDATEPRO=9;
	private static final int ACTIVITY_CHECKBETA=6;
	private static final int ACTIVITY_GETFEATURE=7;
	
	/**
	 * Semicolon-separated feature names that checkForLicense always adds, whatever the beta code
	 * holds.
	 */
	private static String PROFEATURES =  "Print;Credit Card;Email;Signature";
	
	private TextView lblVers;
	private ImageView mainLogo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainscreen);
		Options.setActivity(this);

		lblVers = (TextView)findViewById(R.id.version);
		// A failed version lookup just leaves the label at its layout text.
		try{
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			String	verText = String.format("Version: %s", info.versionName);  
			lblVers.setText(verText);
		}catch(Exception e){}
		
		try{
			bMobileScanner sc = new bMobileScanner();
			sc.setupScanner(this.getString(R.string.app_name), this.getApplication(), this.getApplication());
		}catch(Exception e){
			e.printStackTrace();
		}
		
		findViewById(R.id.main_customers).setOnClickListener(this);
		findViewById(R.id.main_products).setOnClickListener(this);
		findViewById(R.id.main_orders).setOnClickListener(this);
		findViewById(R.id.main_reports).setOnClickListener(this);
		findViewById(R.id.main_sync).setOnClickListener(this);
		findViewById(R.id.main_menu).setOnClickListener(this);
		findViewById(R.id.main_phone).setOnClickListener(this);
		findViewById(R.id.main_web).setOnClickListener(this);
		
		mainLogo = (ImageView)findViewById(R.id.main_icon);
		mainLogo.setLongClickable(true);
		mainLogo.setOnLongClickListener(this);
		
		if(Options.IsTrial){
			String expMsg = "Your trial will expire on " + DateFormat.getDateInstance().format(Options.SubscriptionExpire);
			TextView tvHeader = (TextView)findViewById(R.id.main_trial);
			tvHeader.setText(expMsg);
			tvHeader.setVisibility(View.VISIBLE);
		}

		try{
			TextView copyText = (TextView)findViewById(R.id.copyright);
			if (copyText != null){
				Calendar cal = GlobalMethods.getDate(0);
				// The end year comes from the calendar returned by GlobalMethods.getDate(0), so
				// the range advances each year without an app update.
				copyText.setText(String.format("Copyright \u00A9 2016-%d\nNorthwind Apps, Ltd.", cal.get(Calendar.YEAR)));
			}
		}catch(Exception ex){
			// do nothing 
		}
		
		checkForLicense();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	
	}

	@Override
	public void onBackPressed() {
		// The database is closed before the default back handling finishes this home screen.
		DBAccess.closeDatabase();
		
		super.onBackPressed();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		switch (requestCode) {
			case ACTIVITY_CHECKBETA:{
				if (resultCode == Activity.RESULT_OK){
					String betaCode = result.getExtras().getString("BetaCode");
					if (betaCode != null && betaCode.length() > 0){
						// A code starting with "-" or equal to "clear" in any case empties the
						// feature list and is stored as an empty string, so "-x" and "CLEAR" both
						// leave no beta code saved.
						if (betaCode.startsWith("-") || betaCode.equalsIgnoreCase("clear")){
							Options.clearFeatureList();
							betaCode = "";
						}
						DBOptions.options().setBetaCode(betaCode);
						Options.addFeatureList(betaCode);
						DBOptions.options().updateDB();
					}
				}
			}
			break;
			case ACTIVITY_GETFEATURE:{
					if (resultCode == Activity.RESULT_OK){
						Bundle extras = result.getExtras(); 
						String flist = extras.getString("bMobileFeatureList");
						Options.addFeature(flist);
					}
					// Runs whatever the result code is, so a cancelled feature screen still
					// rebuilds the list.
					checkForLicense();
			}
			break;
			case ACTIVITY_PREFERENCES: 
			// Result 99999 from the preferences screen means logout: the password screen is
			// scheduled one second ahead through the alarm service, and then this screen finishes.
			// FLAG_CANCEL_CURRENT replaces any pending intent left under the same request code,
			// and recent Android versions require the FLAG_IMMUTABLE flag on pending intents.
			if(resultCode == 99999){
				// Logout: close current activity and start the password entry again shortly after
				Intent mainIntent = new Intent(this, PasswordEntry.class);
				PendingIntent pendIntent = PendingIntent.getActivity(this, 123456, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE); 
					
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendIntent);
									
				this.finish();
			}
			break;
			case ACTIVITY_UPDATEPRO:{
					checkForLicense();
			}
			break;
			case ACTIVITY_CHECKDB:{
				// Result 0 is RESULT_CANCELED, which closes the home screen.
				if (resultCode == 0)
					finish();
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main, menu);
		// The action bar is hidden, so this menu is reached through the menu tile's
		// openOptionsMenu call.
		getActionBar().hide();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.mnuMail_help:
			Intent helpWeb = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.uri_help)));
			startActivity(helpWeb);
			break;
		case R.id.mnuMain_checkUpdate:
			Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.getString(R.string.uri_update)));
			startActivityForResult(webIntent, ACTIVITY_UPDATEPRO);
			break;
		case R.id.mnuMain_logout:
			// A zero expiry marks the login as expired and is persisted before the screen closes;
			// unlike the preferences logout, no password screen is scheduled here.
			DBOptions.options().setLoginExpireDate(0L);
			DBOptions.options().updateDB();
			this.finish();
			break;
		case R.id.mnuMain_settings:
			startActivityForResult(new Intent(this, SystemPreferences.class), ACTIVITY_PREFERENCES);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void onClick(View sel) {

		switch (sel.getId()) {
		case R.id.main_customers:
			if (!checkSalesRep())return;
			startActivityForResult(new Intent(this, CustomerList.class), 0);
			break;
		case R.id.main_products: {
			Intent intent = new Intent(this, InventoryList.class);
			// Customer ID 0 is passed as a long to the product list.
			intent.putExtra("CUSTOMERID", (long)0);
			startActivityForResult(intent, 0);
			break;
		}
		case R.id.main_orders:
			if (!checkSalesRep())return;
			startActivityForResult(new Intent(this, InvoiceList.class), 0);
			break;	
		case R.id.main_reports: 
			startActivityForResult(new Intent(this, ReportsMenu.class), 0);			
			break;
		case R.id.main_sync: 
			// Sync is started without a request code and the method returns at once.
			startActivity(new Intent(this, BmobileSync.class));	
			return;
		case R.id.main_menu:
			openOptionsMenu();
			break;
		case R.id.main_phone:
			Intent	phoneInt = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+this.getString(R.string.main_phone)));
			startActivityForResult(phoneInt, 0);
			break;
		case R.id.main_web:
			Intent	webInt = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+this.getString(R.string.main_web)));
			startActivityForResult(webInt, 0);
			break;
		}

	}
	
	/**
	 * Passes when a sales ID is stored or when no sales reps are loaded. Only a non-empty rep list
	 * with no chosen ID shows the alert, and that blocks the customer and order screens.
	 */
	private boolean checkSalesRep(){
		if(DBOptions.options().getSalesID()!=null && DBOptions.options().getSalesID().length()>0){
			return true;
		}else if(Options.SalesReps==null || Options.SalesReps.size()==0){
			return true;
		}
		Options.showAlert(this, "You must select a Sales Rep from the settings menu!");
		return false;
	}
	
	private void checkForLicense(){
		String betaCode = DBOptions.options().getBetaCode();
		if (betaCode != null && betaCode.length() > 0){
			// An invalid stored code is blanked in the options object; this method does not call
			// updateDB.
			if (GetBeta.isBetaValidLicense(betaCode)){
				String flist = GetBeta.getFeatureList(betaCode);
				Options.addFeatureList(flist);
			}else
				DBOptions.options().setBetaCode("");
		}
		Options.addFeatureList(PROFEATURES);
	}
	
	@Override
	public boolean onLongClick(View v) {
		if (v == mainLogo){
			Intent actInt = new Intent(this, GetBeta.class);
			startActivityForResult(actInt, ACTIVITY_CHECKBETA);
		}
		// Returning false leaves the long press unconsumed.
		return false;
	}
	
}
