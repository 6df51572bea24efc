/*
 * Builds edit maps for quantity, price, discount and description and limits quantity typing to the
 * options' decimal places. It then either makes a new detail or takes an existing one from the
 * shared invoice, and shows the detail with its item's name. Save writes the views back into the
 * detail and adds it to the invoice only when it is new; delete removes it. Both return RESULT_OK.
 */
package com.elveRel.sales;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.elveRel.Data.EditTextNumberFilter;
import com.elveRel.Data.FieldMap;
import com.elveRel.sales.Data.DBOptions;
import com.elveRel.sales.Data.Inventory;
import com.elveRel.sales.Data.Invoice;
import com.elveRel.sales.Data.InvoiceDetail;
import com.elveRel.sales.Data.Options;
import com.elveRel.sales.Data.PriceLevel;

/**
 * Edits one line of the shared invoice: extra "InventoryID" starts a new line of that item at the
 * customer's price level, extra "Position" opens that active line. Save returns RESULT_OK; the
 * order screen then recalculates, which drops a line left at quantity 0.
 */
public class InvoiceDetailEdit extends Activity {
	private HeaderSetter hs;
	private View baseView;
	private InvoiceDetail detail;
	private boolean isNew;
	/**
	 * Filled in onCreate, where the quantity format is read from Options.
	 */
	private FieldMap[] maps;
	private FieldMap[] invMaps = {
			new FieldMap("FullName", R.id.invoicedetail_fullname)
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Options.setActivity(this);
		baseView = getLayoutInflater().inflate(R.layout.invoicedetailedit, null);
		setContentView(baseView);
		hs = new HeaderSetter(this, baseView);
		hs.setHeaderInfo(R.drawable.hdr_invoice, R.drawable.btn_save, R.string.invoicedetailedit_header, R.string.save, false);
		maps = new FieldMap[] {
				new FieldMap(InvoiceDetail.QUANTITY, R.id.invoicedetail_quantity, FieldMap.ViewType.EDIT, Options.getQtyFormat(1), null),
				new FieldMap(InvoiceDetail.SALESPRICE, R.id.invoicedetail_price, FieldMap.ViewType.EDIT, "%.2f", null),
				new FieldMap(InvoiceDetail.DISCOUNT, R.id.invoicedetail_discount, FieldMap.ViewType.EDIT, "%.2f", null),
				new FieldMap(InvoiceDetail.DESCRIPTION, R.id.invoicedetail_description, FieldMap.ViewType.EDIT)
		};
		((EditText)findViewById(R.id.invoicedetail_quantity)).setFilters(new InputFilter[] {
				new EditTextNumberFilter().setDecimalPlaces(DBOptions.options().getQtyDecimals())});

		// Any ID above 0 means a new line; without the extra the ID is 0 and the Position path is
		// taken.
		long inventoryID = getIntent().getLongExtra("InventoryID", 0);
		isNew = inventoryID > 0;
		if (isNew) {
			detail = new InvoiceDetail();
			detail.setInventoryID(inventoryID);
			Inventory inv = detail.getInventory();
			// A new line starts at quantity 1, priced at the level for the shared invoice's
			// customer, with the item's ItemDesc as its description.
			detail.setQuantity(1);
			detail.setPrice(PriceLevel.getLevelPrice(inv.getDouble(Inventory.SALESPRICE), inv, Invoice.getInvoice().getCustomer()));
			detail.putString(InvoiceDetail.DESCRIPTION, inv.getString("ItemDesc"));
		} else {
			// A missing Position extra reads as 0.
			detail = Invoice.getInvoice().getInvoiceDetails().item(getIntent().getIntExtra("Position", 0));
		}
		detail.showValues(baseView, maps);
		detail.getInventory().showValues(baseView, invMaps);
	}

	@Override
	protected void onResume() {
		Options.onResume(this);
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A new line gets no menu of its own, only the save button; an existing line also gets
		// R.menu.invoicedetailedit.
		hs.setActionBar(getMenuInflater(), menu, isNew ? 0 : R.menu.invoicedetailedit, null);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home icon acts as Back: it leaves without saving and without setting a result.
			onBackPressed();
			return true;
		case R.id.mnuSave:
			// The views are copied into the detail first; an existing line was taken from the
			// invoice's details, so only a new one is added.
			detail.saveValues(baseView, maps);
			if (isNew) Invoice.getInvoice().getInvoiceDetails().add(detail);
			setResult(RESULT_OK);
			finish();
			return true;
		case R.id.mnuInvoiceDetailEdit_delete:
			// Returns RESULT_OK like save, so the caller handles a delete the same way as a save.
			Invoice.getInvoice().getInvoiceDetails().delete(detail);
			setResult(RESULT_OK);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
