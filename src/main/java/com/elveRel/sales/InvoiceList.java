/*
 * Keeps listData as the current search result and rebuilds the adapter from it on every search
 * edit and every resume. Row clicks and context-menu positions therefore index into the latest
 * list. Opening or crediting a row loads the shared invoice by ID before starting InvoiceEdit. A
 * new order instead clears and fills that shared invoice after CustomerList returns a pick. Print
 * and PDF build a separate Invoice from the row's ID and hand the result to ReportsMenu's static
 * print and sendPdf helpers.
 */
package com.elveRel.sales;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.elveRel.Data.DBPointers;
import com.elveRel.Data.FieldMap;
import com.elveRel.Data.bMobileArrayAdapter;
import com.elveRel.sales.Data.Customer;
import com.elveRel.sales.Data.DBOptions;
import com.elveRel.sales.Data.Invoice;
import com.elveRel.sales.Data.Options;
import com.elveRel.sales.Data.PrintPreferences;
import com.elveRel.sales.Reports.rptInvoiceBubblingWell;
import com.elveRel.sales.Reports.rptInvoiceCustomLayout;
import com.elveRel.sales.Reports.rptInvoiceNew;

import java.io.File;

/**
 * Lists the saved invoices, estimates and sales orders, searched by number. A row opens the
 * order in InvoiceEdit; its context menu credits it, prints its ticket or sends it as a PDF; the
 * header button picks a customer for a new order. Each prepares the shared Invoice.getInvoice() first, as InvoiceEdit expects.
 */
public class InvoiceList extends ListActivity {
	/**
	 * Request codes that tell the two child activities apart in onActivityResult; only the
	 * customer pick is acted on there.
	 */
	private static final int ACTIVITY_PICKCUSTOMER = 1;
	private static final int ACTIVITY_EDITINVOICE = 2;
	/**
	 * Item ids of the row context menu, matched in onContextItemSelected.
	 */
	private static final int MENU_CREDIT = 1;
	private static final int MENU_PRINT = 2;
	private static final int MENU_PDF = 3;
	private static final int MENU_PDF_DISCLOSURES = 4;
	private HeaderSetter hs;
	private EditText txtSearch;
	/**
	 * Read by the row click and the context menu, so it must be the list the adapter was built
	 * from; fillData sets both together.
	 */
	DBPointers listData;
	/**
	 * Binds each query column to a view of the row layout; the total uses %10.2f, so 12.5 shows as
	 * "12.50" right-aligned in ten characters.
	 */
	private FieldMap[] maps = new FieldMap[]{
			new FieldMap("FullName", R.id.invoicelist_customer),
			new FieldMap("IsQuote", R.id.invoicelist_type),
			new FieldMap("InvoiceNum", R.id.invoicelist_num),
			new FieldMap("InvoiceTotal", R.id.invoicelist_total, "%10.2f")
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Options.setActivity(this);
		View baseView = getLayoutInflater().inflate(R.layout.customerlist, null);
		hs = new HeaderSetter(this, baseView);
		hs.setHeaderInfo(R.drawable.hdr_orders, R.drawable.btn_add, R.string.invoicelist_header, 0, true);
		setContentView(baseView);
		txtSearch = (EditText)findViewById(R.id.search_text);
		// Long-pressing a row then opens the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
		txtSearch.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void afterTextChanged(Editable s) {
				// Each keystroke requeries and replaces the whole adapter.
				fillData();
			}
		});
	}

	@Override
	protected void onResume() {
		Options.onResume(this);
		// Refilling here also shows what was saved in InvoiceEdit when this list comes back to the
		// front.
		fillData();
		super.onResume();
	}

	private void fillData() {
		String searchText = txtSearch.getText().toString();
		// An empty box is passed on as null rather than as an empty string.
		if (searchText.length() == 0) searchText = null;
		listData = DBPointers.getArrayList(Invoice.SQLSELECT, "InvoiceNum", searchText);
		bMobileArrayAdapter adapter = new bMobileArrayAdapter(this, R.layout.invoicelistrow, listData, new Invoice(), maps);
		adapter.setOnRowClickedListener(new bMobileArrayAdapter.OnRowClickedListener() {
			public void clicked(int rowIndex) {
				editInvoice(listData.get(rowIndex).ID, false);
			}
		});
		setListAdapter(adapter);
	}

	private void editInvoice(Long ID, boolean credit) {
		// The shared invoice is loaded before InvoiceEdit starts, since InvoiceEdit works on that
		// instance.
		Invoice.loadFromID(ID);
		Intent i = new Intent(this, InvoiceEdit.class);
		if (credit) i.putExtra("Credit", true);
		startActivityForResult(i, ACTIVITY_EDITINVOICE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		hs.setActionBar(getMenuInflater(), menu, 0, null);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mnuSave) {
			Intent i = new Intent(this, CustomerList.class);
			i.setAction(Intent.ACTION_PICK);
			startActivityForResult(i, ACTIVITY_PICKCUSTOMER);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(Menu.NONE, MENU_CREDIT, Menu.NONE, "Credit");
		menu.add(Menu.NONE, MENU_PRINT, Menu.NONE, "Print");
		menu.add(Menu.NONE, MENU_PDF, Menu.NONE, "Send PDF");
		menu.add(Menu.NONE, MENU_PDF_DISCLOSURES, Menu.NONE, "Send PDF with Disclosures");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position is the row's index in listData, which each branch below uses to find the
		// ID.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		if (item.getItemId() == MENU_CREDIT) {
			editInvoice(listData.get(info.position).ID, true);
			return true;
		}
		if (item.getItemId() == MENU_PRINT) {
			// The ticket follows the column layout synced from the desktop when there is one.
			Invoice invoice = new Invoice(listData.get(info.position).ID);
			if (new PrintPreferences().getColumnList().isEmpty()) {
				ReportsMenu.print(this, new rptInvoiceNew(this, invoice, Build.VERSION.SDK_INT));
			} else {
				rptInvoiceCustomLayout ticket = new rptInvoiceCustomLayout(this, Build.VERSION.SDK_INT);
				ticket.setInvoice(invoice);
				ReportsMenu.print(this, ticket);
			}
			return true;
		}
		if (item.getItemId() == MENU_PDF || item.getItemId() == MENU_PDF_DISCLOSURES) {
			// A fresh Invoice from the row's ID, so the shared invoice is not replaced.
			Invoice invoice = new Invoice(listData.get(info.position).ID);
			File pdf;
			// Disclosures take precedence over Options.isBubblingWell(); the plain rptInvoice
			// layout is used otherwise.
			if (item.getItemId() == MENU_PDF_DISCLOSURES) pdf = new rptInvoice2(this, invoice).makePDF(this, null);
			else if (Options.isBubblingWell()) pdf = new rptInvoiceBubblingWell(this, invoice).makePDF(this, null);
			else pdf = new rptInvoice(this, invoice).makePDF(this, null);
			// sendPdf returns without sending when the report gave back null.
			ReportsMenu.sendPdf(this, pdf, "Invoice " + invoice.getString(Invoice.INVOICENUM));
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == ACTIVITY_PICKCUSTOMER && resultCode == RESULT_OK) {
			// A new order for the picked customer, with the defaults InvoiceEdit's credit branch
			// also applies.
			Customer cust = new Customer(intent.getLongExtra("CustomerID", 0));
			Invoice invoice = Invoice.getInvoice();
			// Clearing first drops whatever the previous order left in the shared instance.
			invoice.clear();
			invoice.setCustomer(cust);
			invoice.setInvoiceType(Options.getDefaultInvoiceType());
			invoice.setTaxPct(DBOptions.options().getSalesTax());
			invoice.setTerms(cust.getTerms());
			invoice.setTaxCode(cust.getTaxCode());
			startActivityForResult(new Intent(this, InvoiceEdit.class), ACTIVITY_EDITINVOICE);
		}
	}
}
