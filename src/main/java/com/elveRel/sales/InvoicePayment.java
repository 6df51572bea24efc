/*
 * Fills the screen from the shared Invoice.getInvoice() and, on save, writes the chosen method,
 * check number, notes and any signature back into that same object before leaving. Three parallel
 * lists hold, for each spinner position, the label shown, the value stored and whether it is a
 * card method. A card method finishes only when CreditCardProcessor returns RESULT_OK; any other
 * method finishes at once. SignaturePad collects strokes on screen and renders them as PNG bytes
 * only when saving.
 */
package com.elveRel.sales;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.elveRel.Data.DBAccess;
import com.elveRel.Data.GlobalMethods;
import com.elveRel.sales.Data.DBOptions;
import com.elveRel.sales.Data.Invoice;
import com.elveRel.sales.Data.Options;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Takes the shared invoice's payment method, check number, notes and signature (PNG bytes in
 * "Signature"). A card method goes on to CreditCardProcessor for the invoice total; RESULT_OK
 * tells InvoiceEdit to save the order.
 */
public class InvoicePayment extends Activity {
	/**
	 * Request code for the card step, checked in onActivityResult.
	 */
	private static final int ACTIVITY_CARD = 1;
	private HeaderSetter hs;
	private Spinner spnMethod;
	private EditText txtCheck;
	private EditText txtNotes;
	private SignaturePad pad;
	/**
	 * Parallel to the spinner's labels: position n stores methods.get(n) and charges a card when
	 * isCard.get(n) is true; position 0 is On Account with an empty method.
	 */
	private ArrayList<String> methods = new ArrayList<String>();
	private ArrayList<Boolean> isCard = new ArrayList<Boolean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Options.setActivity(this);
		View baseView = getLayoutInflater().inflate(R.layout.invoicepayment, null);
		setContentView(baseView);
		hs = new HeaderSetter(this, baseView);
		hs.setHeaderInfo(R.drawable.hdr_pymnt, R.drawable.btn_save, R.string.invoicepayment_header, R.string.save, true);

		Invoice invoice = Invoice.getInvoice();
		spnMethod = (Spinner)findViewById(R.id.payment_method);
		txtCheck = (EditText)findViewById(R.id.payment_checknum);
		txtNotes = (EditText)findViewById(R.id.payment_notes);
		((TextView)findViewById(R.id.payment_total)).setText(String.format("Total %.2f", invoice.getInvoiceTotal()));

		// The first entry, "On Account", stores no method, as InvoiceEdit shows it.
		ArrayList<String> names = new ArrayList<String>();
		names.add("On Account");
		methods.add("");
		isCard.add(false);
		// Each table row adds one entry to all three lists, keeping them the same length.
		Cursor cur = DBAccess.select("Select PayMethod, IsCard from PaymentMethod order by PayMethod");
		for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
			names.add(cur.getString(0));
			methods.add(cur.getString(0));
			isCard.add(cur.getInt(1) == 1);
		}
		cur.close();
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnMethod.setAdapter(adapter);
		// The stored method's position, shifted by the On Account entry: a method read as the
		// third row sits at 3; an unknown or missing method gives -1, which falls back to 0.
		int current = methods.indexOf(invoice.getString(Invoice.PAYMENTMETHOD));
		spnMethod.setSelection(current < 0 ? 0 : current);
		txtCheck.setText(invoice.getString(Invoice.CHECKNUMBER));
		txtNotes.setText(invoice.getString(Invoice.TRANNOTES));

		pad = new SignaturePad(this);
		((FrameLayout)findViewById(R.id.payment_signature)).addView(pad);
	}

	@Override
	protected void onResume() {
		Options.onResume(this);
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		hs.setActionBar(getMenuInflater(), menu, 0, null);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		case R.id.mnuSave:
			// This check runs before anything is written, so a refused save leaves the invoice
			// unchanged.
			if (DBOptions.options().getSignatureRequired() && !pad.isSigned()) {
				Options.showAlert(this, "A signature is required.");
				return true;
			}
			Invoice invoice = Invoice.getInvoice();
			int method = spnMethod.getSelectedItemPosition();
			invoice.putString(Invoice.PAYMENTMETHOD, methods.get(method));
			invoice.putString(Invoice.CHECKNUMBER, txtCheck.getText().toString());
			invoice.putString(Invoice.TRANNOTES, txtNotes.getText().toString());
			// An untouched pad keeps whatever signature the invoice already held.
			if (pad.isSigned()) invoice.putByteArray(Invoice.SIGNATURE, pad.getPng());
			// The fields above are already in the shared invoice, whatever the card step later
			// returns.
			if (isCard.get(method)) {
				Intent card = new Intent(this, CreditCardProcessor.class);
				// The amount to charge is the invoice total rounded to two decimal places.
				card.putExtra("Amount", GlobalMethods.roundNumber(invoice.getInvoiceTotal(), 2));
				startActivityForResult(card, ACTIVITY_CARD);
			} else {
				setResult(RESULT_OK);
				finish();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only a successful charge ends this screen with RESULT_OK; otherwise it stays open for
		// another choice.
		if (requestCode == ACTIVITY_CARD && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/** Draws the strokes of a finger and gives them back as a black-on-white PNG. */
	static class SignaturePad extends View {
		/**
		 * All strokes go into one path that is never reset, so touching again adds to the
		 * signature.
		 */
		private final Path path = new Path();
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private boolean signed;

		SignaturePad(Context context) {
			super(context);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(4);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// ACTION_DOWN starts a new stroke at the finger; every other action, moves and the
			// lift included, extends it with a straight segment.
			if (event.getAction() == MotionEvent.ACTION_DOWN) path.moveTo(event.getX(), event.getY());
			else path.lineTo(event.getX(), event.getY());
			// Any touch counts as signed, even a single tap.
			signed = true;
			invalidate();
			return true;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

		boolean isSigned() { return signed; }

		byte[] getPng() {
			// Width and height are at least 1 because Bitmap.createBitmap rejects zero sizes, as
			// seen before the view is laid out.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			// Draws the view, and so onDraw's path, over the white fill.
			draw(canvas);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			return png.toByteArray();
		}
	}
}
