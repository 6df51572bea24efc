/*
 * Edits the single current invoice returned by Invoice.getInvoice(), which every method here reads
 * and changes in place, then redraws the screen from it through populateFields after each change.
 * Lines are added by picking an inventory item and then editing the line in InvoiceDetailEdit, or
 * by scan results that arrive as local broadcasts and go through doScannedData; tapping a line
 * reopens the editor for it. When opened as a credit, onResume restarts the invoice for the same
 * customer and lists the lines copied from the credited order. Saving validates in okToSave, opens
 * InvoicePayment, and writes the invoice to the database only when payment returns OK. Terms, tax,
 * purchase order number and invoice type are changed through dialogs and the spinner.
 */
package com.elveRel.sales;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elveRel.Data.DBAccess;
import com.elveRel.Data.Encrypt;
import com.elveRel.Data.FieldMap;
import com.elveRel.Scan.bMobileScanConstants;
import com.elveRel.Scan.bMobileScanner;
import com.elveRel.Scan.bMobilescanResult;
import com.elveRel.sales.Data.Customer;
import com.elveRel.sales.Data.DBOptions;
import com.elveRel.sales.Data.Inventory;
import com.elveRel.sales.Data.Invoice;
import com.elveRel.sales.Data.InvoiceDetail;
import com.elveRel.sales.Data.InvoiceDetails;
import com.elveRel.sales.Data.Options;
import com.elveRel.sales.Data.PriceLevel;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

public class InvoiceEdit extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * When true, okToSave rejects an order that has both positive and negative line quantities;
	 * when false, mixed signs pass that check.
	 */
	private static boolean CHECKLINETYPES;
	private ListView lstDetail;
	private ImageView imgAddItem;
	private EditText typeScan;
	private Button scanAdd;
	private Button scanMinus;
	/**
	 * Recreated by setScreen each time the layout is inflated, so it always refers to the current
	 * header views; it sets the title, the save button and the action bar.
	 */
	HeaderSetter hs;
	private TextView lblQtyTotal;
	private TextView lblPaymentType;
	private TextView lblTerms;
	private TextView lblBalance;
	private TextView lblPONum; 
	private Spinner spnInvoiceType;
	private View baseView;
	/**
	 * Set after the line editor returns OK or a scan changes the lines, and reset only in
	 * onCreate; onBackPressed asks for confirmation while it is true.
	 */
	private boolean invoiceHasChanges;
	private boolean credit = false;
	/**
	 * ID of the invoice being credited; zero means the credit has not been started yet, so
	 * onResume clears and refills the invoice only on the first resume.
	 */
	private long creditID = 0;
	/**
	 * Quantity column map shared with detailMaps; onCreate replaces its format with the configured
	 * quantity format before any line is drawn.
	 */
	private FieldMap fmQty = new FieldMap("Quantity",R.id.invoicedetail_quantity,"%10.0f");
	/**
	 * Header fields that invoice.showValues copies onto baseView; "%10.2f" pads to ten characters
	 * with two decimals, so 12.5 shows as "     12.50".
	 */
	private FieldMap[] maps = {
			new FieldMap("InvoiceNum",R.id.invoice_invoicenum),
			new FieldMap("DetailTotal",R.id.invoice_itemtotal,"%10.2f"),
			new FieldMap("SalesTax",R.id.invoice_salestax,"%10.2f"),
			new FieldMap("InvoiceTotal",R.id.invoice_invoicetotal,"%10.2f"),
			new FieldMap("FullName",R.id.invoice_custName),
			new FieldMap("TermsRef",R.id.terms)
	};
	/**
	 * Per-line fields given to InvoiceDetailsAdapter; the first slot is the quantity map that
	 * onCreate sets again.
	 */
	private FieldMap[] detailMaps = {
			fmQty,
			new FieldMap("Price",R.id.invoicedetail_price,"%10.2f"),
			new FieldMap("LineAmount",R.id.invoicedetail_linetotal,"%10.2f"),
			new FieldMap("Description",R.id.invoicedetail_description)
		};
	private FieldMap[] invMaps = {
			new FieldMap("FullName",R.id.invoicedetail_fullname),
		};

	
    /**
     * Request codes for startActivityForResult; onActivityResult handles these and also 0, which
     * is used for InvoiceDetailEdit.
     */
    private static final int ACTIVITY_PICKINVENTORY = 1;
          private static final int ACTIVITY_SCAN = 2;
          private static final int ACTIVITY_PAYMENT=3;
  	

    /**
     * Replaced by a fresh instance in onCreate before initScanner, and released by scannerDone in
     * onDestroy.
     */
    private bMobileScanner Scanner = new bMobileScanner();
  	/**
  	 * Receives scan results as JSON in a string extra; a successful scan adds one unit of the
  	 * trimmed value to the invoice, a failed one shows the scanner's failure text as a toast.
  	 */
  	private final BroadcastReceiver _newItemsReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase(bMobileScanConstants.IntentAction )){
				String jsonvalues = intent.getStringExtra(bMobileScanConstants.IntentStringExtra);
			    Gson gson = new Gson();
			    bMobilescanResult scanresults = gson.fromJson(jsonvalues, bMobilescanResult.class);
			    if (scanresults.Scansuccessful) {
			    	doScannedData(scanresults.TrimmedScanValue.trim(),1);
			    } else {
			    	Toast.makeText(context, scanresults.failureRetString, Toast.LENGTH_LONG).show();
			    }
			}
	  }}; 
  	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Options.setActivity(this);
		fmQty.setFormat(Options.getQtyFormat(10));
		detailMaps[0] = fmQty;
		// setScreen titles a credit and hides its add button, so the extra is read before it.
		credit = getIntent().getBooleanExtra("Credit", false);
		setScreen(getResources().getConfiguration());
		invoiceHasChanges = false;
        // The scanner is initialised with this activity before registerScannerReceiver hands it
        // the same activity again.
        Scanner= new bMobileScanner();
        Scanner.initScanner(this);	
    	registerScannerReceiver();
	}

	@Override
	protected void onResume() {
		Options.onResume(this);
		// getExtras returns null when the intent carries no extras; the resulting exception is
		// caught and credit falls back to false.
		Bundle extras = getIntent().getExtras();
		try{
		credit = extras.getBoolean("Credit");	
		}catch(Exception ex){
			credit = false;
		}
		if(credit && creditID == 0){
			// A credit starts once, from a cleared invoice that keeps the same customer and
			// reapplies that customer's defaults, terms and tax code; populateFields copies the
			// lines of the credited order, creditID.
			creditID = Invoice.getInvoice().getID();
			Customer cust = Invoice.getInvoice().getCustomer();
			Invoice.getInvoice().clear();
			Invoice.getInvoice().putLong("CustomerID", cust.getID());
		    Invoice.getInvoice().setCustomer(cust);		
			Invoice.getInvoice().setInvoiceType(Options.getDefaultInvoiceType());
			Invoice.getInvoice().setTaxPct(DBOptions.options().getSalesTax());
		    Invoice.getInvoice().setTerms(cust.getTerms());
			Invoice.getInvoice().setTaxCode(cust.getTaxCode());
		}
        // Runs on every resume, including returns from the line editor and payment screens, before
        // the fields are redrawn with no line to select.
        Invoice.getInvoice().updateInvoiceNum();
        populateFields(null);
		super.onResume();
    	// Registering again on each resume does not stack receivers because
    	// registerScannerReceiver unregisters first.
    	registerScannerReceiver();
	}


	@Override
	protected void onDestroy() {
		 super.onDestroy();
		 // Stops the local scan broadcasts before the scanner itself is shut down.
		 LocalBroadcastManager.getInstance(this).unregisterReceiver(_newItemsReceiver);
		 Scanner.scannerDone();
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The new layout's views are empty, so populateFields must refill them right after.
		setScreen(newConfig);
		populateFields(null);
	}

	private void setScreen(Configuration config) {
		// baseView is kept because populateFields passes it to invoice.showValues.
		setContentView(baseView = getLayoutInflater().inflate(R.layout.invoiceedit, null));
		hs = new HeaderSetter(this,baseView);
		hs.setHeaderInfo(R.drawable.hdr_invoice, R.drawable.btn_pay, R.string.invoiceedit_header, R.string.pay,false);
		if (credit) hs.setTitle("Credit");
		lstDetail = (ListView)findViewById(R.id.invoice_detail);
		imgAddItem = (ImageView)findViewById(R.id.invoicedetail_additem);
		lblPaymentType = (TextView)findViewById(R.id.invoice_paytype);
		lblTerms = (TextView)findViewById(R.id.terms);
		lblBalance = (TextView)findViewById(R.id.balance);
		lblQtyTotal = (TextView)findViewById(R.id.invoice_itemqtytotal);
		lblPONum = (TextView)findViewById(R.id.ponum);
        
		findViewById(R.id.terms).setOnClickListener(this);
		findViewById(R.id.invoice_salestax).setOnClickListener(this);
		spnInvoiceType = (Spinner)findViewById(R.id.invoice_invoicetype);
		spnInvoiceType.setOnItemSelectedListener(this);
		findViewById(R.id.ponum).setOnClickListener(this);
		// INVISIBLE keeps the balance and its label taking up space, so the layout does not shift
		// when they are hidden.
		lblBalance.setVisibility(Options.isBubblingWell() ? View.INVISIBLE : View.VISIBLE);
		findViewById(R.id.balancelabel).setVisibility(Options.isBubblingWell() ? View.INVISIBLE : View.VISIBLE);
		// A TransType above zero makes the invoice read-only on screen; zero leaves it editable.
		int nInvoiceTransType = Invoice.getInvoice().getInt("TransType");
		if (nInvoiceTransType > 0) {
			// Read-only: no adding or editing of lines
			imgAddItem.setVisibility(View.INVISIBLE);
			hs.showSave(false);
			spnInvoiceType.setEnabled(false);
			imgAddItem.setOnClickListener(null);
			lstDetail.setOnItemClickListener(null);
		} else {
			imgAddItem.setVisibility(View.VISIBLE);
			hs.showSave(true);
			spnInvoiceType.setEnabled(true);
			imgAddItem.setOnClickListener(this);
			lstDetail.setOnItemClickListener(this);
		}
			// A credit never shows the add button, even when the invoice is otherwise editable,
			// since its lines come from the credited order.
			if (credit) {
				imgAddItem.setVisibility(View.INVISIBLE);
			}
	}

	/**
	 * Rebuilds the line adapter on each call, from the invoice's own lines or, for a credit, from
	 * copyInvoiceDetails(creditID), then recalculates totals before showing them. A non-null
	 * itemToLocate scrolls the list to the line holding the same inventory item.
	 */
	private void populateFields(InvoiceDetail itemToLocate) {
		Invoice invoice = Invoice.getInvoice();
		if (!credit)lstDetail.setAdapter(new InvoiceDetailsAdapter(this,invoice.getInvoiceDetails(),detailMaps,invMaps));
		else lstDetail.setAdapter(new InvoiceDetailsAdapter(this,invoice.copyInvoiceDetails(creditID),detailMaps,invMaps));
		if (itemToLocate != null) {
			final long nItem = itemToLocate.getInventoryID(); 
			// Posting defers the search until the list has taken the new adapter, so setSelection
			// acts on the rebuilt rows.
			lstDetail.post(new Runnable() {
				public void run() {
					int i=0;
					boolean bFound = false;
					// The index counts only active lines; if the item is the third active line,
					// setSelection(2) runs, and if no active line matches, the selection stays as
					// it is.
					for (InvoiceDetail detail : Invoice.getInvoice().getInvoiceDetails().getActive()) {
						if (detail.getInventoryID() == nItem) {
							bFound = true;
							break;
						}
						++i;
					}
					if (bFound) lstDetail.setSelection(i);
				}});
		}
		// Totals are recalculated here, so callers that change lines, tax or terms get fresh
		// totals just by calling populateFields.
		invoice.calculateInvoiceTotals();
		invoice.showValues(baseView,maps);
		lblQtyTotal.setText(String.format(Options.getQtyFormat(10),invoice.getDetailQuantityTotal()));
		String paymentType = invoice.getString("PaymentMethod");
		// The fallback text is only displayed; PaymentMethod on the invoice stays empty.
		if(paymentType==null||paymentType.length()==0){
			paymentType="On Account";
		}
		lblPaymentType.setText(paymentType);
		lblPONum.setText(invoice.getPONumber());
		String terms = getString(R.string.qbnow_required);
		// While not connected the terms label shows the qbnow_required text instead of TermsRef;
		// when connected the balance is shown. If the label is still empty afterwards, the
		// customer's terms fill it.
		if (!Options.isBmobileSalesConnected()) lblTerms.setText(terms);
		else {
			lblBalance.setText(String.format("%10.2f",invoice.getCustomer().getDouble("TotalBalance")));
		}
		if (lblTerms.getText().length() == 0) lblTerms.setText(invoice.getCustomer().getTerms());
		String curInvoiceType = invoice.getInvoiceType();
		int nCurType = 0;
		// Finds the invoice's type in the invoicetypes array ignoring case; a type not in the
		// array falls back to position 0.
		while (nCurType < getResources().getStringArray(R.array.invoicetypes).length) { 
			if (curInvoiceType.compareToIgnoreCase(getResources().getStringArray(R.array.invoicetypes)[nCurType]) == 0) break;
			++nCurType;
		}
		if(nCurType==getResources().getStringArray(R.array.invoicetypes).length){
			nCurType=0;
		}
		// This selection may fire onItemSelected, which changes nothing when the type already
		// matches the invoice.
		spnInvoiceType.setSelection(nCurType,true);
		if(credit){
			spnInvoiceType.setEnabled(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		hs.setActionBar(getMenuInflater(),menu, R.menu.invoiceedit, null);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Delete is offered only for an invoice that already has a database ID.
		menu.findItem(R.id.mnuInvoiceEdit_delete).setVisible(Invoice.getInvoice().getID() != null);
		menu.findItem(R.id.mnuInvoiceEdit_terms).setVisible(Options.isBmobileSalesConnected());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.mnuSave: {
			// With getIsQBO set, spinner position 1 is refused before any validation runs.
			if(DBOptions.options().getIsQBO()&&spnInvoiceType.getSelectedItemPosition()==1){
				Options.showAlert(this, "Quickbooks Online currently does not support Sales Orders. Please choose a different type to continue.");
				return true;
			}
			Invoice invoice = okToSave();
			// okToSave has already shown the reason when it returns null.
			if (invoice == null) return true;
			// addVIP may append a line, so it runs before the type and date are set and the
			// payment screen opens.
			if (Options.isBubblingWell()) addVIP(invoice);
			int nInvoiceType = (spnInvoiceType).getSelectedItemPosition();
			invoice.setInvoiceType(getResources().getStringArray(R.array.invoicetypes)[nInvoiceType]);
			// Only a new invoice gets the current date; an existing one keeps its stored date.
			if(invoice.getID()==null){
				Date dt=new Date();
				dt.setTime(new GregorianCalendar().getTimeInMillis());
				invoice.putDate("InvoiceDate", dt);	
			}
			// Nothing is written yet; the invoice is stored in the ACTIVITY_PAYMENT branch of
			// onActivityResult, and only if payment returns OK.
			startActivityForResult(new Intent(this,InvoicePayment.class),ACTIVITY_PAYMENT);
		}
			return true;
		case R.id.mnuMail_help:
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(getString(R.string.uri_help))));
			return true;
		case R.id.mnuInvoiceEdit_salestax:
			changeSalesTax();
			return true;
		case R.id.mnuInvoiceEdit_terms:
			changeTerms();
			return true;
		case R.id.mnuInvoiceEdit_delete:
			AlertDialog dlg = new AlertDialog.Builder(this).create(); 
			dlg.setTitle("Delete Invoice");
			dlg.setMessage("Are you sure you want to delete?");
			dlg.setCancelable(false);
			dlg.setButton2("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int bt) {
					dialog.cancel();
				}});
			// Yes removes the stored invoice, reports OK to the caller and closes; No only closes
			// the dialog.
			dlg.setButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int bt) {
					Invoice.getInvoice().deleteDB();
					setResult(RESULT_OK);
					finish();
				}});
			dlg.show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
		/**
		 * Only RESULT_OK is handled; a cancelled child activity leaves the invoice as it is.
		 * Adding a picked item takes two steps: the pick returns as request 1, which opens the
		 * line editor as request 0.
		 */
		@Override protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	    	super.onActivityResult(requestCode, resultCode, intent);
	        if (resultCode == RESULT_OK) {
	        	switch (requestCode) {
	        	case 0:
	        		// The line editor changed the lines, so the change flag is set and any stored
	        		// signature is cleared along with the totals update.
	        		invoiceHasChanges = true;
	        		Invoice.getInvoice().calculateInvoiceTotals();
	        		Invoice.getInvoice().putByteArray("Signature", null);
	        		populateFields(null);
	        		break;
	        	case 1:
	        		// A missing extra yields 0, which is still passed on to the line editor.
	        		Long nInventoryID = intent.getLongExtra("InventoryID", 0);
	        		Intent idetail = new Intent(this, InvoiceDetailEdit.class);
	        		idetail.putExtra("InventoryID", nInventoryID.longValue());
	        		startActivityForResult(idetail,0);
	        		break;
	        	case 2:
	        		String contents = intent.getStringExtra("SCAN_RESULT");
	        		Options.showAlert(this, "BarCode format = " + intent.getStringExtra("SCAN_RESULT_FORMAT") + ", data = " + contents);
	        		break;
				case ACTIVITY_PAYMENT:
					String salesid=Invoice.getInvoice().getString("SalesmanNum");
					// The salesman number from the options is used only when the invoice has none
					// and the options hold a non-empty one.
					if((salesid==null||salesid.length()==0)&&DBOptions.options().getSalesID()!=null&&DBOptions.options().getSalesID().length()>0 ){
						Invoice.getInvoice().putString("SalesmanNum", DBOptions.options().getSalesID());
					}
					// Both the invoice and the options are written before the result is returned
					// and the screen closes.
					Invoice.getInvoice().updateDB();
					DBOptions.options().updateDB();
					setResult(RESULT_OK);
					finish();
					break;
	        	default:
	        		break;
	        	}
	        }
	    }

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.invoice_salestax:
			changeSalesTax();
			break;
		case R.id.invoicedetail_additem: {
			Intent intent = new Intent(this,InventoryList.class);
			// The picker receives the customer and the PICK action; its result comes back as
			// ACTIVITY_PICKINVENTORY.
			intent.putExtra("CUSTOMERID", Invoice.getInvoice().getCustomerID());
			intent.setAction("android.intent.action.PICK");
			startActivityForResult(intent, ACTIVITY_PICKINVENTORY);
			break;
		}
		case R.id.terms:
			changeTerms();
			break;
		case R.id.ponum:
			ponumber();
			break;
		}
	}
	// bubbling well hack
	private void addVIP(Invoice invoice) {
		// Sums the quantities of lines whose description contains "vip" in any case, and subtracts
		// the quantities of lines whose item name is ">vip" or missing. A positive remainder adds
		// one ">VIP" line for it, priced at the customer's level. For example, two "VIP" lines of
		// 3 and 2 with an existing ">vip" line of 4 give 1, so a line of quantity 1 is added; a
		// remainder of zero or less adds nothing.
		InvoiceDetails invdetails = invoice.getInvoiceDetails();
		if (invdetails.size() == 0) return;
		double qty = 0;
		for (int i = 0; i < invdetails.size(); ++i) {
			InvoiceDetail id = invdetails.item(i);
			String itemname = id.getInventory().getString("ItemName");
			if (itemname != null && !itemname.equalsIgnoreCase(">vip")) {
				String desc = id.getString("Description");
				if (desc != null && desc.toLowerCase().contains("vip")) {
					qty += id.getQuantity();
				}
			} else qty -= id.getQuantity();
		}
		if (qty > 0) {
			Inventory inv = new Inventory();
			// If no inventory row has that name, ItemName stays null and no line is added.
			inv.readFromWhere("ItemName = '>VIP'");
			if (inv.getString("ItemName") != null) {
				InvoiceDetail newvip = new InvoiceDetail();
				newvip.setInventoryID(inv.getID());
				newvip.putString("Description", inv.getString("ItemDesc"));
				newvip.setQuantity(qty);
				newvip.setPrice(PriceLevel.getLevelPrice(inv.getDouble("SalesPrice"),inv,Invoice.getInvoice().getCustomer()));
				invdetails.add(newvip);
				invoice.calculateInvoiceTotals();
				populateFields(null);
			}
		}
	}
	
	/**
	 * Opens a text dialog prefilled with the current purchase order number; Ok stores the text as
	 * typed, even when empty, and Cancel leaves it unchanged.
	 */
	private void ponumber(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		input.setText(Invoice.getInvoice().getPONumber());
		alert.setView(input);
		alert.setTitle("Enter your purchase order number:");
		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				Invoice.getInvoice().setPONumber(value);
				populateFields(null);
				
			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		AlertDialog alertd = alert.create();
		alertd.show();
	}
	

	/**
	 * Returns the current invoice when it can be saved, or null after showing why not. Lines with
	 * quantity zero count as neither positive nor negative.
	 */
	@SuppressWarnings("deprecation")
	private Invoice okToSave() {
		Invoice invoice = Invoice.getInvoice();
		InvoiceDetails invdetails = invoice.getInvoiceDetails();
		if (invdetails.size() == 0) {
			Options.showAlert(this,"Nothing to save!");
			return null; 		// No line items
		}
		boolean bPositive = false;
		boolean bNegative = false;
		for (int i = 0; i < invdetails.size(); ++i) {
			InvoiceDetail detail = invdetails.item(i);
			if (detail.getQuantity() > 0) bPositive = true;
			if (detail.getQuantity() < 0) bNegative = true;
		}
		if (CHECKLINETYPES && bPositive && bNegative) {
			Options.showAlert(this,"You can't have both sales and returns on the same order!");
			return null;
		}
		int nInvType = spnInvoiceType.getSelectedItemPosition();
		// Every type after position 0 refuses negative quantities, naming the selected type in the
		// message.
		if (nInvType > 0) {
			if (bNegative) {
				Options.showAlert(this,String.format("You can't have negative items on a %s",getResources().getStringArray(R.array.invoicetypes)[nInvType]));
				return null;
			}
		}
		return invoice;
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startDetailEdit(position);
	}
	
	/**
	 * The editor gets the list position and returns as request 0.
	 */
	private void startDetailEdit(int position) {
		Intent idetail = new Intent(this,InvoiceDetailEdit.class);
		idetail.putExtra("Position", position);
		startActivityForResult(idetail,0);
	}
	
	
	private void exitScreen() {
		finish();
	}

	@Override
	public void onBackPressed() {
		// The prompt appears only after a line edit returned OK or a scan changed the lines.
		// Otherwise back exits at once.
		if (invoiceHasChanges) {
			AlertDialog deleteAlert = new AlertDialog.Builder(this).create();
			deleteAlert.setTitle("Exit Order");
			deleteAlert.setMessage("You have items on this order.  Are you sure you want to exit without saving?");
			// Yes closes the screen without saving; No just dismisses the dialog.
			deleteAlert.setButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					exitScreen();
				}
			});
			deleteAlert.setButton2("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Nothing to do
				}
			});
			deleteAlert.show();
		} else super.onBackPressed();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// The spinner's current position is read rather than the position argument. On a real type
		// change the invoice number is cleared before the new type is set and updateInvoiceNum
		// runs, then the screen is redrawn.
		int nInvoiceType = spnInvoiceType.getSelectedItemPosition();
		String invoiceType = getResources().getStringArray(R.array.invoicetypes)[nInvoiceType];
		Invoice invoice = Invoice.getInvoice();
		if (!invoice.getInvoiceType().equalsIgnoreCase(invoiceType)){
			invoice.putString("InvoiceNum", null);
			invoice.setInvoiceType(invoiceType);
			invoice.updateInvoiceNum();
			populateFields(null);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Without a sync connection the rate is typed as a number; with one, a tax code is chosen from
	 * the SalesTax table.
	 */
	private void changeSalesTax() {
		if (!Options.isBmobileSalesConnected())
		{   
			FrameLayout layout = new FrameLayout(this);
			final EditText input;
			input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			input.setGravity(Gravity.CENTER);			
			double dTaxPct = Invoice.getInvoice().getTaxPct();
			layout.addView(input, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			// The current rate is shown with two decimals, for example 8.25.
			input.setText(String.format("%4.2f",dTaxPct));
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setView(layout);
			alert.setTitle("Enter tax rate...");
			alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();  
					try {
						// A decimal comma is read as the point.
						String newRate = input.getText().toString().replace(",", ".");
						// For example "7,5" becomes "7.5" and sets the rate to 7.5; text that
						// still cannot be parsed leaves the rate unchanged and the dialog closes
						// without a message.
						float dRate = Float.parseFloat(newRate);
						Invoice.getInvoice().setTaxPct(dRate);	
						// populateFields recalculates the totals with the new rate.
						populateFields(null);
					}
					catch (Exception e) { }

				}
			});
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();   
				}
			});
			AlertDialog alertd = alert.create();
			alertd.show();
			input.requestFocus();
			return;
		}
		else
		{
			try
			{
				String sTaxCode = Invoice.getInvoice().getTaxCode();
				final String[] codes;
				ArrayList<String> alTaxCodes = new ArrayList<String>();
				// The blank first entry lets the code be cleared, and is why the row counter
				// starts at 1: a match on the second row selects position 2, and no match leaves
				// the blank at position 0 selected.
				alTaxCodes.add("");
				Cursor cur = DBAccess.select("Select TaxCode from SalesTax order by TaxCode");
				cur.moveToFirst();
				int i = 1;
				int pos = 0;
				while (!cur.isAfterLast()) {
					// The codes are stored encrypted.
					String code = Encrypt.decrypt(cur.getString(0));
					if (sTaxCode != null && sTaxCode.equalsIgnoreCase(code))
						pos = i;
					alTaxCodes.add(code);
					cur.moveToNext();
					i++;
				}
				cur.close();
				codes = alTaxCodes.toArray(new String[0]);
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("Select New TaxCode:");
				alert.setSingleChoiceItems(codes, pos,  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Choosing the blank entry sets an empty tax code.
						Invoice.getInvoice().setTaxCode(codes[which]);
						Invoice.getInvoice().calculateInvoiceTotals();
						populateFields(null);
					};
				});
				alert.setNegativeButton("Back", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alert.show();
			}
			catch (Exception ex) {
				// Any failure while querying or decrypting is shown with its message instead of
				// the list.
				Options.showAlert(this, ex.getMessage());
			}
			
		}
	}

	/**
	 * Lets the terms be chosen from the Terms table, only while connected; the list, blank first
	 * entry and preselection work as in changeSalesTax.
	 */
	private void changeTerms() {
		if (!Options.isBmobileSalesConnected()) { 
			Options.showAlert(this, "You must be syncronized with salessync.example to change the terms!"); 
			return;
		}
		try {
		String sTerms = Invoice.getInvoice().getTerms();
        final String[] terms;
        ArrayList<String> alTerms = new ArrayList<String>();
        alTerms.add("");
		Cursor cur = DBAccess.select("Select TermsName from Terms order by TermsName");
        cur.moveToFirst();
        int i = 1;
        int pos = 0;
        while (!cur.isAfterLast()) {
        	// The names are stored encrypted.
        	String term = Encrypt.decrypt(cur.getString(0));
        	if (sTerms != null && sTerms.equalsIgnoreCase(term))
        		pos = i;
    		alTerms.add(term);
    		cur.moveToNext();
    		i++;
        }
        cur.close();
        terms = alTerms.toArray(new String[0]);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Select New Terms:");
        alert.setSingleChoiceItems(terms, pos,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Invoice.getInvoice().setTerms(terms[which]);
                // No explicit recalculation is needed because populateFields recalculates totals.
                populateFields(null);
            };
		});
        alert.setNegativeButton("Back", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
        });
        alert.show();
		}
		catch (Exception ex) {
			Options.showAlert(this, ex.getMessage());
		}
	}
    /**
     * A failure to unregister is only logged; the scanner and the local receiver are then
     * registered for IntentAction.
     */
    private void registerScannerReceiver(){
	    	// always de-register before registering
	    	try {LocalBroadcastManager.getInstance(this).unregisterReceiver(_newItemsReceiver);}catch(Exception ex) {Log.d("UnableToUnRef",ex.getMessage());}
			Scanner.registerScannerReceiver(this);
			IntentFilter filter = new IntentFilter(bMobileScanConstants.IntentAction);
			LocalBroadcastManager.getInstance(this).registerReceiver(_newItemsReceiver, filter);	
    }

    /**
     * Looks up the scanned text against item name, UPC and full name, and takes the first match.
     * Those columns are stored encrypted, so the scanned text is encrypted the same way and must
     * match exactly. If nothing matches, a toast is shown and the invoice is untouched.
     */
    private void doScannedData(String scannedData,double qty) {
        // quotes are doubled so the scanned value stays a SQL literal
        String code = Encrypt.encrypt(scannedData).toUpperCase().replace("'", "''");
        // Any of the three columns may match; a null or empty result shows "not found" and leaves
        // the invoice unchanged.
        Cursor idc = DBAccess.select(String.format("Select _id from Inventory where UPPER(ItemName) = '%1$s' or UPPER(UPC) = '%1$s' or UPPER(FullName) = '%1$s'", code));
        if (idc == null || !idc.moveToFirst()) {
            if (idc != null) idc.close();
            Toast.makeText(InvoiceEdit.this, String.format("Item %s not found", scannedData), Toast.LENGTH_LONG).show();
            return;
        }
        if (idc.isAfterLast()) {
        	Toast.makeText(InvoiceEdit.this, String.format("Item %s not found", scannedData), Toast.LENGTH_LONG).show();
        }else{
	        // When several rows match, only the first row's item is used.
	        long itemID = idc.getLong(0);
	        idc.close();
	        invoiceHasChanges = true;
	        InvoiceDetails details = Invoice.getInvoice().getInvoiceDetails();
	        // A line for the same item just gets the quantity added, for example 4 becomes 5 for
	        // one scan, and the list scrolls to it.
	        for (int i = 0; i < details.size(); ++i) {
	            final InvoiceDetail detail = details.item(i);
	        	if (detail.getInventoryID() == itemID) {
	                detail.setQuantity(detail.getQuantity()+qty);
	                Invoice.getInvoice().calculateInvoiceTotals();
	                Invoice.getInvoice().putByteArray("Signature", null);
	                populateFields(detail);
	                return;
	            }
	        }
	
	        // New line for the item at the scanned quantity, priced at the customer's level unless
	        // the item is a special type.
	        InvoiceDetail detail = new InvoiceDetail();
	        detail.setQuantity(qty);
	        detail.setInventoryID(itemID);
	        Inventory inv = detail.getInventory();
	        double unitPr = inv.getDouble("SalesPrice");
	        if (inv.isSpecialType()) {
	        	// Special types enter with the quantity negated, so one scan gives -1; special
	        	// items that are not discounts keep their sales price.
	        	detail.setQuantity(-qty);
	        	if (inv.isDiscount()) {
	        		// A discount item with a negative price is a percentage: the walk goes
	        		// backward over the lines, summing positive line amounts until it reaches the
	        		// previous discount line. For example a price of -10 over lines of 50 and 30
	        		// gives round(80 × 10) / 100 = 8.00; over a single 12.34 line it gives
	        		// round(123.4) / 100 = 1.23. With no positive amount the price is 0.
	        		if (unitPr < 0) {
	        			double dPct = -unitPr;
	        			int i = Invoice.getInvoice().getInvoiceDetails().size();
	        			double dAmount = 0;
	        			while (i-- > 0) {
	        				InvoiceDetail det = Invoice.getInvoice().getInvoiceDetails().item(i);
	        				if (det.getInventory().isDiscount()) break;
	        				if (det.getLineAmount() > 0) dAmount += det.getLineAmount();
	        			}
	        			unitPr = 0;
	        			if (dAmount > 0) {
	        				unitPr = Math.round(dAmount * dPct) / 100.0;
	        			}
	        		}
	        	}
	        } else 	// set to the correct price level
	        	unitPr = PriceLevel.getLevelPrice(unitPr, inv, Invoice.getInvoice().getCustomer());
	        detail.setPrice(unitPr);
	        detail.putString("Description", inv.getString("ItemDesc"));
	        // The new line is appended, and populateFields scrolls to it once the list is rebuilt.
	        Invoice.getInvoice().getInvoiceDetails().add(detail);
	        populateFields(detail); 
        }

    }
	
    
}
