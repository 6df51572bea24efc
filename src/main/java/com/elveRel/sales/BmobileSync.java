/*
 * Runs a two-way sync between the local SQLite sales data and a remote sync server over a TCP
 * socket, driven by commands the server sends. A sync button opens a progress dialog and starts a
 * background thread in doCommandLoop, which connects, sends a handshake and then polls a one-slot
 * mailbox (cmd1/data1) that the tcp reader fills through processCommand. processInstruction
 * handles each command: picking the company, exporting unsent invoices and locally created
 * customers as XML, writing incoming table rows through DBRow, erasing tables, clearing sent
 * orders and finishing. Worker code never touches views; it posts Messages to messageHandler,
 * which updates the dialog on the UI thread.
 */
package com.elveRel.sales;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.elveRel.Data.DBAccess;
import com.elveRel.Data.DBRow;
import com.elveRel.Data.JSONHandler;
import com.elveRel.sales.Data.Customer;
import com.elveRel.sales.Data.DBOptions;
import com.elveRel.sales.Data.Inventory;
import com.elveRel.sales.Data.Invoice;
import com.elveRel.sales.Data.InvoiceDetail;
import com.elveRel.sales.Data.Options;
import com.elveRel.sales.Data.SalesTax;
import com.elveRel.sales.Data.TaxCode;
import com.elveRel.sales.Data.Terms;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BmobileSync extends Activity implements View.OnClickListener{
	HeaderSetter headerSetter;
	// Threading and communication stuff
	private Dialog progress = null;
	/**
	 * Built in onCreate on the UI thread, so handleMessage runs there; each worker-side helper
	 * (changeMessage, showError, company select, completion) posts through it.
	 */
	private Handler messageHandler = null;
	/**
	 * Op codes travel in Message.arg1; for opShowCompanySelect, arg2 picks hide (0) or show (any
	 * other value).
	 */
	private static final int opChangeMessage = 0, opComplete = 1, opError = 3, opShowCompanySelect = 4;
	/**
	 * COMPLETE and ERROR are sent back as response commands; ERROR is also matched as an incoming
	 * command in processInstruction.
	 */
	private static final String COMPLETE = "Complete", ERROR = "Error", WAITING = "Waiting for updates...";
	
	// Company select stuff
	private int[] companySelectViews = new int[]{R.id.syncCompany, R.id.syncOK};
	
	// Variables used in dialog
	TextView txtMessage;
	/**
	 * Both are bound to views of the progress dialog in onClick and stay null until a sync is
	 * started.
	 */
	Spinner spnCompany;
	
	/**
	 * Set in doCommandLoop and nulled by shutdown; the command loop stops once it is null.
	 */
	private tcp connection = null;
	private Thread thr = null;
	/**
	 * Counts DATA commands, wrapping from 20 back to 1.
	 */
	private int dataCount = 0;
	
	
	
	SQLiteDatabase db;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Options.setActivity(this);
		View root = this.getLayoutInflater().inflate(R.layout.bmobile_sync, null);
		this.setContentView(root);

		headerSetter = new HeaderSetter(this, root);
		headerSetter.setHeaderInfo(R.drawable.hdr_orders, 0, "My bMobile Sync", null, false);
		
		findViewById(R.id.btnSyncAll).setOnClickListener(this);
		ActionBar ab = getActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		View btn = findViewById(R.id.btnSyncPartial);
		// The partial-sync button is offered only after a company has been recorded by an earlier
		// COMPANYSELECTED.
		if(DBOptions.options().getLastSyncCompany() == null || DBOptions.options().getLastSyncCompany().length() == 0){
			btn.setVisibility(View.GONE);
		}else{
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(this);
		}
		
		db = DBAccess.getDatabase();
		final Context c = this;
		messageHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.arg1){
				case opChangeMessage:
					// After shutdown the dialog is gone, so late status messages are dropped
					// rather than written to a stale TextView.
					if(progress != null){
						txtMessage.setText((String)msg.obj);
					}
					break;
				case opShowCompanySelect:
					if(msg.arg2 == 0){  // Hide selection
						showCompanySelect(false);
					}else{
						if(progress != null){
							showCompanySelect(true);
							// obj holds the company names parsed from the START command.
							String[] companies = (String[])msg.obj;
							ArrayAdapter<String> adapter = new ArrayAdapter<String>(BmobileSync.this, android.R.layout.simple_spinner_item, companies);
							adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
							spnCompany.setAdapter(adapter);
							txtMessage.setText("Choose QB Company:");
						}
					}
					break;
				case opError:
					// Closes the socket and the progress dialog before the alert, so the dialog
					// does not stay up behind it.
					shutdown();
					if(c != null){
						AlertDialog.Builder builder = new AlertDialog.Builder(c);
						builder.setMessage((String)msg.obj);
						AlertDialog alertDialog = builder.create();
						alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						alertDialog.show();
					}
					break;
				case opComplete:
					// ALLDONE path: closes everything and leaves the activity.
					shutdown();
					BmobileSync.this.finish();
					break;
				}
			}
		};
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	
	@Override
	protected void onResume() {
		Options.onResume(this);
		super.onResume();
	}

	/**
	 * One-slot mailbox between the tcp reader (writer) and doCommandLoop (reader); volatile so
	 * each thread sees the other's writes without locking.
	 */
	private volatile String cmd1 = null, data1 = null;
	
	/**
	 * Runs on thr. Connects with a 30-second timeout, pings every 20 seconds, sends the handshake,
	 * then checks the mailbox every 100 ms until the connection is closed or gone.
	 */
	private void doCommandLoop(boolean doAll){
		try {
			InetSocketAddress sockaddr = new InetSocketAddress(DBOptions.options().getSyncServer(), DBOptions.options().getSyncPort());
			Socket s = new Socket();
			s.connect(sockaddr, 30000); 
			connection = new tcp(s);
			connection.Start();
			connection.setPingSeconds(20);
			
			// Handshake string sent to the sync server; a partial sync is flagged twice
			String platform = "Android\t2009.3\t" + (doAll ? "" : "partial" ) + "\tAndroid";
			if(!doAll)
				platform += "partial";
			connection.SendCommand(platform, null);
		} catch (Exception e) {
			// On a connect or send failure shutdown nulls connection, so the loop below is
			// skipped.
			showError(e.getMessage());
			shutdown();
		}
		while(connection != null && connection.IsAlive){
			if(cmd1 != null){
				// Copy and clear the slot before handling, so processCommand can queue the next
				// command while this one runs.
				String c = cmd1, d = data1;
				cmd1 = null;
				data1 = null;
				processInstruction(c, d);
			}
			try {
				Thread.sleep(100);
			} catch (Exception e) { }
		}
		shutdown();
		
	}
	
	/**
	 * Tables the server may fill. eraseAll 0 marks tables cleared by ERASEDATA (Customer,
	 * Inventory); 1 marks those cleared by ERASEPROFILE. The fifth argument is an alternate
	 * incoming name, so "Invoices" lands in CustomerInvoices and "Product" in Inventory;
	 * Customer's ItemName column is read from the sync key CompanyName.
	 */
	private tblUpdate[] updateableTables = 
		new tblUpdate[]{
			new tblUpdate("SalesRep", "Initial", 1, null, null, null),
			new tblUpdate("Terms", "TermsName", 1, new Terms(), null, null),
			new tblUpdate("PaymentMethod", "Paymethod", 1, null,null, null),
			new tblUpdate("SalesTax", "TaxCode", 1, new SalesTax(), null, null),
			new tblUpdate("TaxCode", "TaxCode", 1, new TaxCode(), null, null),
			new tblUpdate("PriceLevel", "PriceLevel", 1, null, null, null),
			new tblUpdate("Customer", "CompanyName", 0, new Customer(), null, new fieldXlate[]{new fieldXlate("CompanyName", "ItemName")}),
			new tblUpdate("CustomerInvoices", "RefNumber", 1, null, "Invoices", null),
			new tblUpdate("Inventory", "ItemName", 0, new Inventory(), "Product", null)
		};
	
	/*
	 * A fieldXlate defines a translation between the database and sync field names 
	 */
	private class fieldXlate{
		public final String syncField;  // Field name as defined in the bMobile Sync...
		public final String dbField;    // Field name as defined in the local db...
		public fieldXlate(String syncField, String dbField){
			this.syncField = syncField;
			this.dbField = dbField;
		}
	}
	
	
	/*
	 * A tableUpdate includes relevant information for updating via sync
	 */
	private class tblUpdate{
		public final String tblName;
		public final String dispField;
		/**
		 * Alternate incoming table name; the constructor turns null into "".
		 */
		public final String oldTableName;
		public final int eraseAll;
		/**
		 * Reused for every row of this table; when null, callers make a new DBRow per command.
		 */
		public final DBRow row;
		public final fieldXlate[] xlate;
		public tblUpdate(String tblName, String dispField, int eraseAll, DBRow row, String oldName, fieldXlate[] xlate){
			this.tblName = tblName;
			this.dispField = dispField;
			this.eraseAll = eraseAll;
			this.row = row;
			this.oldTableName = oldName == null ? "" : oldName;
			this.xlate = xlate;
		}
	}
	
	/**
	 * Matches the command name case-insensitively and returns after one branch. It runs on the
	 * command-loop thread, except when the OK button of the company picker calls it on the UI
	 * thread.
	 */
	private void processInstruction(String cmd, String data){
		if(cmd.equalsIgnoreCase("COMPANYSELECTED")){
			try {
				
				// arg2 0 hides the company picker, whether a prompt picked the company or it was
				// chosen automatically.
				Message msg = messageHandler.obtainMessage();
				msg.arg1 = opShowCompanySelect;
				msg.arg2 = 0;
				messageHandler.sendMessage(msg);
				
				// Record the selected company...
				DBOptions.options().setLastSyncCompany(data);
				DBOptions.options().updateDB();
				
				changeMessage("Sending Orders...");
				// The export XML goes back as the data of the COMPLETE response.
				sendResponse(COMPLETE, exportData(data));
				
			} catch (Exception e) {
				showError("Error during start: \n " + e.getMessage());
			}
			return;
		}
		if(cmd.equalsIgnoreCase("START")){
			// Startup message...  data holds the company files found on the server
			try {
				changeMessage("Parsing Company Info...");
				JSONHandler jh = JSONHandler.parseData(data, "QBCompanies", null);
				// A parse error or an empty company list cancels the sync on the server before the
				// error is shown.
				if(jh.errCode != 0 || jh.JArray.size() <= 0){
					// Handle the errors...
					sendResponse("Cancel");
					showError("Operation canceled!  Error when processing companies!");
					return;
				}
				String[] companies = new String[jh.JArray.size()];
				String currComp = DBOptions.options().getLastSyncCompany();
				// A case-insensitive match with the last synced company selects it at once, with
				// no prompt.
				for(int i = 0; i < jh.JArray.size(); i++){
					companies[i] = jh.JArray.get(i).getString("CompanyName");
					if(companies[i].equalsIgnoreCase(currComp)){
						// This is the user's company for synching...
						processInstruction("COMPANYSELECTED", currComp);
						return;
					}
				}
				// With no remembered match, a single company is taken without asking; with two or
				// more the user chooses.
				if(companies.length == 1){
					// Only one company, so select it
					processInstruction("COMPANYSELECTED", companies[0]);
					return;
				}
				
				// We need to ask the user which company to sync...
				Message msg = messageHandler.obtainMessage();
				msg.arg1 = opShowCompanySelect;
				msg.arg2 = 1;
				msg.obj = companies;
				messageHandler.sendMessage(msg);
			} catch (Exception e) {
				showError("Error during start: \n " + e.getMessage());
			}
			return;
		}
		if(cmd.equalsIgnoreCase("DATA")){
			// Incremental data information...
			if(++dataCount > 20) dataCount = 1;
			return;
		}
		if(cmd.equalsIgnoreCase("PREFERENCES")){
			changeMessage("Updating preferences...");
			try {
				// Each property of each parsed object, except schema and DeletedCustomers, is
				// written into the Preferences table; OptionName and OptionValue from the server
				// go to the OptionsName and OptionsValue columns.
				JSONHandler jh = JSONHandler.parseData(data, "NewDataSet", null);
				for(JSONObject jo : jh.JArray){
					JSONArray names = jo.names();
					for(int i = 0; i < names.length(); i++){
						String name = names.getString(i);
						if(name.equalsIgnoreCase("schema") || name.equalsIgnoreCase("DeletedCustomers")) continue;
						tblUpdate tu =
							new tblUpdate("Preferences", null, 1, null, "Preferences",
									new fieldXlate[] {
										new fieldXlate("OptionName", "OptionsName"),
										new fieldXlate("OptionValue","OptionsValue")
								});
						DBRow dbr = tu.row;
						if(dbr == null)
							dbr = new DBRow(tu.tblName, null, null);
						// "where 1 = 0" returns no rows, but the cursor still reports the table's
						// column names.
						Cursor c = DBAccess.select("Select * from " + tu.tblName + " where 1 = 0");
						ArrayList<String> fldNames = new ArrayList<String>();
						for(int j = 0; j < c.getColumnCount(); j++) 
							fldNames.add(c.getColumnName(j));
						c.close();
						// A property holds either an array of records or a single object; both
						// paths go through updateDbr.
						JSONArray ja = jo.optJSONArray(name);
						if(ja != null){
							for(int j = 0; j < ja.length(); j++){
								updateDbr(dbr, ja.getJSONObject(j), fldNames, name, tu);
							}
						}
						else
							updateDbr(dbr, jo.optJSONObject(name), fldNames, name, tu);
					}
				}
			} catch (Exception e) {
				sendResponse(ERROR, e.getMessage());
				showError(e.getMessage());
				return;
			}
			sendResponse(COMPLETE);
			return;
		}
		if(cmd.equalsIgnoreCase("ERASEDATA")){
			// Processes where quickbooks wants arbitrary data to be cleared
			changeMessage("Erasing existing data...");
			// Only tables flagged eraseAll 0 are cleared here.
			tblUpdate tu[] = updateableTables;
			for(tblUpdate t : tu){
				if(t.eraseAll == 0)
					db.execSQL(String.format("Delete From %s;", t.tblName));
			}
			sendResponse(COMPLETE);
			return;
		}
		if(cmd.equalsIgnoreCase("ERASEPROFILE")){
			// Processes where quickbooks wants profile data to be cleared
			changeMessage("Erasing profile data...");
			// Only tables flagged eraseAll 1 are cleared here: the seven profile and lookup
			// tables.
			tblUpdate tu[] = updateableTables;
			for(tblUpdate t : tu){
				if(t.eraseAll == 1)
					db.execSQL(String.format("Delete From %s;", t.tblName));
			}
			sendResponse(COMPLETE);
			return;
		}
		if(cmd.equalsIgnoreCase("ALLDONE")){
			// We've completed everything with quickbooks...
			sendResponse(COMPLETE);
			// Acknowledge first, then let the UI thread close the dialog and finish the activity.
			Message msg = messageHandler.obtainMessage();
			msg.arg1 = opComplete;
			messageHandler.sendMessage(msg);
			
			
			return;
		}
		// New and edited tables take the same path; the upsert behaviour is left to
		// DBRow.updateDB.
		if(cmd.equalsIgnoreCase("NEWTABLE") || cmd.equalsIgnoreCase("EDITTABLE")){
			// 1.  Parse the tablename from the record
			changeMessage("Synchronizing data");
			try {
				JSONHandler jh = JSONHandler.parseData(data, "NewDataSet", null);
				for(JSONObject jo : jh.JArray){
					JSONArray joNames = jo.names();
					for(int i = 0; i < joNames.length(); i++){
						String tblName = joNames.getString(i);
						if(tblName.equalsIgnoreCase("schema") || tblName.equalsIgnoreCase("DeletedCustomers")) continue;
						// Company data goes to DBOptions, not to a table; from an array only the
						// first element is used.
						if(tblName.equalsIgnoreCase("Company"))
						{
							JSONArray ja = jo.optJSONArray(tblName);
							if(ja != null) processCompany(ja.getJSONObject(0));
							else processCompany(jo.getJSONObject(tblName));
							continue;
						}
						tblUpdate update = null;
						// 2.  Find the tblUpdate object associated with the given tableName
						for(tblUpdate t : updateableTables){
							if(tblName.equalsIgnoreCase(t.tblName) || tblName.equalsIgnoreCase(t.oldTableName)){
								update = t;
								break;
							}
						}
						// 3.  Update the database using a DBRow...
						if(update == null) {
							sendResponse(ERROR, "Unknown table " + tblName);
							showError("Unknown table: " + tblName);
							return;
						}
						
						DBRow dbr = update.row;
						if(dbr == null)
							dbr = new DBRow(update.tblName, null, null);
						Cursor c = DBAccess.select("Select * from " + update.tblName + " where 1 = 0");
						ArrayList<String> fldNames = new ArrayList<String>();
						for(int iFld = 0; iFld < c.getColumnCount(); iFld++) fldNames.add(c.getColumnName(iFld));
						c.close();
						JSONArray ja = jo.optJSONArray(tblName);
						if(ja != null){
							for(int j = 0; j < ja.length(); j++){
								updateDbr(dbr, ja.getJSONObject(j), fldNames, tblName, update);
							}
						}
						else
							updateDbr(dbr, jo.optJSONObject(tblName), fldNames, tblName, update);

					}
				}
				sendResponse(COMPLETE);
				changeMessage("Waiting for updates");
			} catch (Exception e) {
				sendResponse(ERROR, e.getMessage());
				showError(e.getMessage());
			}
			return;
		}
		if(cmd.equalsIgnoreCase("CLEAR ORDERS")){
			// All orders are synchronized, we can clear them out...  Delete details and header
			// information from the orders table...
			changeMessage("Clearing orders...");
			// For this build orders are only flagged as sent; otherwise all orders and their
			// details are deleted, along with customers lacking QBListID, which exportData sent as
			// new.
			if(Options.isBubblingWell()){
				db.execSQL("Update Invoice set Sent = 1 where Sent is null or Sent = 0;");
			}else{
				db.execSQL("Delete From InvoiceDetail;");
				db.execSQL("Delete From Invoice;");
				db.execSQL("Delete From Customer where QBListID is null;");
			}
			sendResponse(COMPLETE);
			changeMessage(WAITING);
			return;
		}
		// The server's error is acknowledged first so it is not left waiting, then shown.
		if(cmd.equalsIgnoreCase(ERROR)){
			sendResponse(COMPLETE);
			showError(data);
			return;
		}
		if(cmd.equalsIgnoreCase("SHUTDOWN")){
			sendResponse(COMPLETE);
			shutdown();
			return;
		}
		showError("Unknown command from sync: " + cmd);
	}
	
	/**
	 * Clears the row, then for each local column looks up the value under its sync name, skips
	 * empty values, turns date fields into milliseconds and writes the row with updateDB.
	 */
	private void updateDbr(DBRow dbr, JSONObject jo, ArrayList<String> fldNames, String tblName, tblUpdate update){
		dbr.clear();
		// Progress text such as "Customer: " followed by the record's display field, when that
		// field is present.
		if(update.dispField != null && update.dispField.length() > 0){
			String disp = jo.optString(update.dispField);
			if(disp != null && disp.length() > 0)
				changeMessage(tblName + ": " + disp);
		}
		// For each applicable field in the JSONObject, update the dbr
		for(String fld : fldNames){
			String mappedFld = fld;
			if(update.xlate != null){
				// Example: for Customer, column ItemName is read from the sync key CompanyName;
				// columns with no translation use their own name.
				for(fieldXlate xl : update.xlate){
					if(fld.equalsIgnoreCase(xl.dbField)){
						mappedFld = xl.syncField;
						break;
					}
				}
			}
			String val = jo.optString(mappedFld);
			// Absent or empty values ("", the text "null", or "{}" for an empty object) are
			// skipped, so those columns are not put on the row.
			if(val == null || val.length() == 0 || val.equalsIgnoreCase("null") || val.equalsIgnoreCase("{}")) continue;
			// The test uses the sync key name, lowercased, so any key containing "date" is
			// converted.
			if(mappedFld.toLowerCase().contains("date")){
				// In this case we need to convert the date into a long via quickbooks timestamp...
				try {
					Date d = Options.parseDate(val);
					int y = d.getYear(),m = d.getMonth(),day = d.getDate(), hr = d.getHours();
					// Keeps only the calendar day, at local midnight; the parsed time of day is
					// dropped.
					GregorianCalendar gc = new GregorianCalendar(y + 1900, m, day);
					long t = gc.getTimeInMillis();
					// Example: a parsed value at hour 18 on day D is stored as midnight of day
					// D+1; at hour 9 it stays midnight of D.
					if(hr >= 12) t += (24 * 60 * 60 * 1000); // Assume time is 'wrong'.  
					String ts = String.format("%d", t);
					val = ts;
				} catch (Exception e) {
					// Continue
				}
			}
			// Stored under the local column name, not the sync key.
			dbr.putString(fld, val);
		}
		dbr.updateDB();

	}
	
	/**
	 * Copies the server's company details into DBOptions and saves them; missing keys become "".
	 */
	private void processCompany(JSONObject succeed){
		// This processes a company on successful synchronization
		DBOptions.options().setCompanyName(convertString(succeed.optString("Company","")));
		DBOptions.options().setCompanyAddr1(convertString(succeed.optString("Address1", "")));
		DBOptions.options().setCompanyAddr2(convertString(succeed.optString("Address2", "")));
		DBOptions.options().setCompanyCity(convertString(succeed.optString("City", "")));
		DBOptions.options().setCompanyState(convertString(succeed.optString("State", "")));
		DBOptions.options().setCompanyZip(convertString(succeed.optString("PostalCode", "")));
		DBOptions.options().setCompanyPhone1(convertString(succeed.optString("Phone","")));
		DBOptions.options().setCompanyPhone2(convertString(succeed.optString("Fax", "")));
		DBOptions.options().setCompanyWeb(convertString(succeed.optString("WebSite", "")));
		DBOptions.options().setQBCountry(convertString(succeed.optString("QBCountry", "")));
		DBOptions.options().updateDB();
	}
	
	private String convertString(String prop){
		// An empty JSON object arrives as the text "{}" and is stored as an empty string.
		if(prop == null || prop.equalsIgnoreCase("{}")) return "";
		return prop;
	}
	
	
	
	/**
	 * Can be called more than once and from either thread; each step checks for null, so repeat
	 * calls do nothing.
	 */
	private void shutdown(){
		if(connection != null){
			connection.Close();
			connection = null;
		}
		try {
			if(thr != null && thr.isAlive()){
				// The loop ends when the connection closes; Thread.stop only throws on Android.
				thr.interrupt();
				thr = null;
			}
		} catch (Exception e) {
		}
		if(progress != null){
			progress.cancel();
			progress = null;
		}
	}
	
	
	private void sendResponse(String cmd){
		sendResponse(cmd, null);
	}
	
	private void sendResponse(String cmd, String data){
		// Once shutdown has run, responses are silently dropped.
		if(connection != null)
			connection.SendCommand(cmd, data);
	}
	
	private void changeMessage(String msg){
		Message m = messageHandler.obtainMessage();
		m.arg1 = opChangeMessage;
		m.obj = msg;
		messageHandler.sendMessage(m);
	}
	
	private void showError(String msg){
		Message m = messageHandler.obtainMessage();
		m.arg1 = opError;
		m.obj = msg;
		messageHandler.sendMessage(m);
	}
	
	
	/*
	 * tcp is a simple subclass of tcpComm which facilitates sending/receiving from the 
	 * Quickbooks server 
	 */
	private class tcp extends tcpComm{

		/**
		 * Wraps the connected socket; the command loop starts it with Start().
		 */
		public tcp(Socket sc) {
			super(sc);
		}

		@Override
		public void lostCommunication() {
		    if(progress != null){
				showError("Lost communication");
			}
			shutdown();
		}

		@Override
		public void processCommand(String cmd, String data) {
			// The command loop takes one command at a time: wait until it took the last one.
			while (cmd1 != null && IsAlive)
				try { Thread.sleep(10); } catch (InterruptedException e) { }
			// data1 is written before cmd1; the loop tests cmd1 first, so it never pairs a new
			// command with old data.
			data1 = data;
			cmd1 = cmd;
		}

		@Override
		public void tcpError(Exception e) {
			if(progress != null)
				showError("Communication error:\n" + e.getMessage());
			shutdown();
		}
	
	}
	
	  /**
	   * Builds the upload: the raw XML header resource, a Company element, then an OrderHeader
	   * with its OrderDetail lines for each unsent invoice, a Customer element for each customer
	   * with no QBListID, and the closing bMobileSync tag.
	   */
	  private String exportData(String currComp) throws JSONException{
		  StringBuilder sb = new StringBuilder();
		  sb.append(Options.readRaw(this, R.raw.qbsync_xml));
		  sb.append(String.format("<Company><Company>%s</Company></Company>", currComp == null ? null : TextUtils.htmlEncode(currComp)));
		  // Select unsent invoices
		  Cursor c = DBAccess.select("Select _id from Invoice where Sent is null or Sent = 0");
		  ArrayList<Long> ints = new ArrayList<Long>();
		  c.moveToFirst();
		  while(!c.isAfterLast()){
			  ints.add(c.getLong(0));
			  c.moveToNext();
		  }
		  c.close();
		  // One Invoice object is reused; readFromID reloads it for each id.
		  Invoice invoice = new Invoice();
		  for(Long i : ints){
			  invoice.readFromID(i);
			  Customer cust = invoice.getCustomer();
			  
			// Header information...
			  sb.append("<OrderHeader>");
			  appendLong(sb, "OrderID", i);
			  appendString(sb, "OrderNum", invoice.getString("InvoiceNum"));
			  String transactionType = invoice.getString("IsQuote");
			  // Maps the stored type to the server's flag: "Invoice" becomes a single space,
			  // "Estimate" becomes "Y", any other value "C".
			  if(transactionType.equalsIgnoreCase("Invoice")) transactionType = " ";
			  else if(transactionType.equalsIgnoreCase("Estimate")) transactionType = "Y";
			  else transactionType = "C";
			  appendString(sb, "IsQuote", transactionType);
			  appendString(sb, "SalesmanID", DBOptions.options().getSalesID());
			  appendString(sb, "CustomerID", cust.getString("QBListID"));
			  appendString(sb, "CustomerName", cust.getString("FullName"));
			  appendString(sb, "Contact", cust.getString("Contact"));
			  appendString(sb, "BillAddr1", cust.getString("BillAddr1"));
			  appendString(sb, "BillAddr2", cust.getString("BillAddr2"));
			  appendString(sb, "BillAddr3", cust.getString("BillAddr3"));
			  appendString(sb, "BillAddr4", cust.getString("BillAddr4"));
			  appendString(sb, "BillCity", cust.getString("BillCity"));
			  appendString(sb, "BillState", cust.getString("BillState"));
			  appendString(sb, "BillPostalCode", cust.getString("BillPostalCode"));
			  appendString(sb, "Phone", cust.getString("Phone"));
			  appendString(sb, "ShipAddr1", cust.getString("ShipAddr1"));
			  appendString(sb, "ShipAddr2", cust.getString("ShipAddr2"));
			  appendString(sb, "ShipAddr3", cust.getString("ShipAddr3"));
			  appendString(sb, "ShipAddr4", cust.getString("ShipAddr4"));
			  appendString(sb, "ShipCity", cust.getString("ShipCity"));
			  appendString(sb, "ShipState", cust.getString("ShipState"));
			  appendString(sb, "ShipPostalCode", cust.getString("ShipPostalCode"));
			  appendString(sb, "Email", cust.getString("EMail"));
			  appendDate(sb, "OrderDate", invoice.getDate("InvoiceDate"));
			  appendDate(sb, "ShippedDate", invoice.getDate("InvoiceDate"));
			  appendString(sb, "TransType", "0");
			  appendString(sb, "PaymentMethod", invoice.getString("PaymentMethod"));
			  appendString(sb, "CheckNumber", invoice.getString("CheckNumber"));
			  appendDouble(sb, "DetailTotal", invoice.getDetailTotal());
			  appendDouble(sb, "TaxableTotal", invoice.getTaxableTOtal());
			  appendDouble(sb, "OrderTaxPct", invoice.getTaxPct());
			  // Tax is derived rather than stored: an invoice total of 108 and a detail total of
			  // 100 give 8.0000.
			  appendDouble(sb, "OrderTax", invoice.getInvoiceTotal() - invoice.getDetailTotal());
			  appendDouble(sb, "OrderTotal", invoice.getInvoiceTotal());
			  appendDouble(sb, "PmtOnAccount", 0);
			  appendString(sb, "TranNotes", invoice.getString("TranNotes"));
			  appendString(sb, "PONumber", invoice.getString("PONumber"));
			  appendDouble(sb, "ARPrevBal", 0);
			  sb.append("</OrderHeader>");
			  // Get the order detail lines
			  for(int wg = 0; wg < invoice.getInvoiceDetails().size(); wg++){
				  InvoiceDetail detail = invoice.getInvoiceDetails().item(wg);
				  sb.append("<OrderDetail>");
				  appendLong(sb, "OrderDetailID", detail.getID());
				  appendLong(sb, "OrderID", invoice.getID());
				  appendLong(sb, "LineNumber", wg + 1);
				  appendString(sb, "ProductID", detail.getInventory().getString("FullName"));
				  appendString(sb, "ProductDesc", detail.getString("Description"));
				  appendString(sb, "ItemType", detail.getInventory().getString("ItemType"));
				  appendDouble(sb, "Quantity", detail.getQuantity());
				  appendDouble(sb, "UnitPrice", detail.getPrice());
				  appendDouble(sb, "Discount", detail.getDouble("Discount"));
				  appendDouble(sb, "LineTotal", detail.getLineAmount());
				  // For this build, extra cremation fields are sent only on lines that have a pet
				  // name.
				  if(Options.isBubblingWell()){
					  String petName = detail.getString("PetName");

					  if(petName != null && petName.length() > 0){
						  // Handle the appropriate fields...
						  appendString(sb, "CremationNum", detail.getString("CremationNum"));
						  appendString(sb, "PetName", petName);
						  appendString(sb, "OwnerName", detail.getString("OwnerName"));
						  appendDouble(sb, "Weight", detail.getDouble("Weight"));
						  appendString(sb, "DispCode", detail.getString("DispCode"));
						  appendString(sb, "CustomerNum", cust.bubblingNum());
						  appendString(sb, "CustomerName",cust.bubblingName());
					  }
				  }
				  sb.append("</OrderDetail>");
			  }
		  }
		  
		  
		  // Select created customers
		  Cursor create = DBAccess.select("Select _id from Customer where QBListID is null");
		  ArrayList<Long> cus = new ArrayList<Long>();
		  create.moveToFirst();
		  while(!create.isAfterLast()){
			  cus.add(create.getLong(0));
			  create.moveToNext();
		  }
		  create.close();
		  if(cus.size() > 0){
			  for(Long i : cus){
				  Customer cust = new Customer(i);
				  sb.append("<Customer>");
				  // The local ItemName column is sent as CompanyName, the reverse of the Customer
				  // field translation used on import.
				  appendString(sb, "CompanyName", cust.getString("ItemName"));
				  appendString(sb, "Contact", cust.getString("Contact"));
				  appendString(sb, "BillAddr1", cust.getString("BillAddr1"));
				  appendString(sb, "BillAddr2", cust.getString("BillAddr2"));
				  appendString(sb, "BillAddr3", cust.getString("BillAddr3"));
				  appendString(sb, "BillAddr4", cust.getString("BillAddr4"));
				  appendString(sb, "BillCity", cust.getString("BillCity"));
				  appendString(sb, "BillState", cust.getString("BillState"));
				  appendString(sb, "BillPostalCode", cust.getString("BillPostalCode"));
				  appendString(sb, "ShipAddr1", cust.getString("ShipAddr1"));
				  appendString(sb, "ShipAddr2", cust.getString("ShipAddr2"));
				  appendString(sb, "ShipAddr3", cust.getString("ShipAddr3"));
				  appendString(sb, "ShipAddr4", cust.getString("ShipAddr4"));
				  appendString(sb, "ShipCity", cust.getString("ShipCity"));
				  appendString(sb, "ShipState", cust.getString("ShipState"));
				  appendString(sb, "ShipPostalCode", cust.getString("ShipPostalCode"));
				  appendString(sb, "Phone", cust.getString("Phone"));
				  appendString(sb, "Fax", cust.getString("Fax"));
				  appendString(sb, "Email", cust.getString("EMail"));
				  appendString(sb, "TaxCode", cust.getString("TaxCode"));
				  sb.append("</Customer>");
			  }
		  }
		  
		  
		  return sb.append("</bMobileSync>").toString();
		  
	  }
	  
	  private void appendDate(StringBuilder sb, String tag, Date d){
		  // Dates are sent as yyyy-MM-dd.
		  appendString(sb, tag, new SimpleDateFormat("yyyy-MM-dd").format(d));
	  }
	  private void appendLong(StringBuilder sb, String tag, long it){
		  appendString(sb, tag, String.format("%d", it));
	  }
	  
	  private void appendDouble(StringBuilder sb, String tag, double it){
		  // "%10.4f" pads to width 10 and the trim takes the padding off: 3.5 becomes "3.5000".
		  appendString(sb, tag, String.format("%10.4f", it).trim());
	  }
	  
	  /**
	   * A null or empty value still writes an empty element; other values are HTML-escaped.
	   */
	  private void appendString(StringBuilder sb, String tag, String it){
		  sb.append(String.format("<%s>", tag));
		  if(it != null && it.length() > 0) sb.append(TextUtils.htmlEncode(it));
		  sb.append(String.format("</%s>", tag));
	  }


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnSyncAll:
		case R.id.btnSyncPartial:
			try {
				progress = new Dialog(this);
				progress.setContentView(R.layout.bmobilesync_dialog);
				progress.setTitle("Synchronizing with My bMobile");
				// Not cancelable, so the dialog closes only through its Cancel button or shutdown.
				progress.setCancelable(false);
				progress.findViewById(R.id.btnCancel).setOnClickListener(this);
				progress.findViewById(R.id.syncOK).setOnClickListener(this);
				txtMessage = (TextView)progress.findViewById(R.id.syncmessage);
				spnCompany = (Spinner)progress.findViewById(R.id.syncCompany);
				showCompanySelect(false);
				final boolean syncAll = v.getId() == R.id.btnSyncAll;
				txtMessage.setText("Querying bmobilesales.com for data...");
				progress.show();
				// The socket work and the blocking waits run off the UI thread; results come back
				// through messageHandler.
				thr = new Thread(new Runnable(){
					@Override
					public void run() {
						doCommandLoop(syncAll);
					}});
				thr.start();
				
			} catch (Exception e) {
				shutdown();
				Options.showAlert(this, e.getMessage());
			}
			break;
		case R.id.btnCancel:
			shutdown();
			break;
		case R.id.syncOK:
			// processInstruction then runs on the UI thread, so the export and its send happen
			// here.
			String company = (String)spnCompany.getSelectedItem();
			showCompanySelect(false);
			processInstruction("COMPANYSELECTED", company);
			break;
		}
		
	}

	private void showCompanySelect(boolean show){
		// Does nothing once the dialog is gone, e.g. after shutdown.
		if(progress == null) return;
		for(int i : companySelectViews){
			View v = progress.findViewById(i);
			if(v != null)
				v.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	
	
	
}
