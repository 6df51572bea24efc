/*
 * Adapts only the details returned by getActive, so positions count active lines only. Each row
 * view is reused when offered and refilled from both maps.
 */
package com.elveRel.sales;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.elveRel.Data.FieldMap;
import com.elveRel.sales.Data.InvoiceDetail;
import com.elveRel.sales.Data.InvoiceDetails;

/**
 * The order's active lines: each row shows the line's fields through detailMaps and its item's
 * through invMaps.
 */
public class InvoiceDetailsAdapter extends ArrayAdapter<InvoiceDetail> {
	private FieldMap[] detailMaps;
	private FieldMap[] invMaps;

	public InvoiceDetailsAdapter(Context context, InvoiceDetails details, FieldMap[] detailMaps, FieldMap[] invMaps) {
		super(context, R.layout.invoicedetailrow, details.getActive());
		this.detailMaps = detailMaps;
		this.invMaps = invMaps;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when the list offers one, otherwise inflates invoicedetailrow
		// without attaching it to parent, as an adapter's row must be returned unattached.
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.invoicedetailrow, parent, false);
		InvoiceDetail detail = getItem(position);
		detail.showValues(row, detailMaps);
		// The item's fields come from the line's inventory record, fetched through getInventory
		// for every row drawn.
		detail.getInventory().showValues(row, invMaps);
		return row;
	}
}
