package com.elveRel.Print;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;

/**
 * Base of the Bluetooth printers. The job's bytes are gathered here and, at endPrint, handed to
 * the BluetoothSpoolerNew service ("SpoolBytes"), which sends them to the bonded printer at the
 * address given to initialize.
 */
public abstract class BluetoothPrinter extends Printer {
	/** Dot or character position of the last column sent on the current row. */
	protected int lastpos;
	private final ByteArrayOutputStream job = new ByteArrayOutputStream();
	private String deviceAddress;
	private int osApi;

	/**
	 * Zebra passes true: its header carries the job's height. Every job is held until endPrint,
	 * so the header can always go first.
	 */
	public BluetoothPrinter(Context c, boolean headerFirst) {
		super(c);
	}

	@Override
	public void initialize(String name, String macAddress, int osApi) throws Exception {
		this.deviceAddress = macAddress;
		this.osApi = osApi;
	}

	@Override
	public void startPrint() {
		super.startPrint();
		job.reset();
		lastpos = 0;
	}

	public void sendBytes(byte[] bytes) {
		job.write(bytes, 0, bytes.length);
	}

	public void sendChars(String text) {
		sendBytes(text.getBytes());
	}

	public void sendChars(StringBuilder text) {
		sendChars(text.toString());
	}

	/** The line as it is, then the move to the next one. */
	@Override
	public void sendLine(String line) {
		sendChars(line);
		hasData = true;
		advance(1);
	}

	@Override
	public void sendColumn(printColumn colData) {
		sendChars(colData.colText);
	}

	@Override
	public void printDotHorizontalLine() { }

	@Override
	public void printDashHorizontalLine() { }

	@Override
	public void printHorizontalLine() { }

	@Override
	public boolean endPrint() throws Exception {
		return endPrint(null);
	}

	/** Sends the job, after the header when there is one. */
	public boolean endPrint(String header) throws Exception {
		byte[] body = job.toByteArray();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (header != null) bytes.write(header.getBytes());
		bytes.write(body);
		dumpBytes(bytes.toByteArray());
		Intent spool = new Intent(context, BluetoothSpoolerNew.class);
		spool.setAction(BluetoothSpoolerNew.ACTION_SPOOLBYTES);
		spool.putExtra(BluetoothSpoolerNew.EXTRA_BYTES, bytes.toByteArray());
		spool.putExtra("ADDRESS", deviceAddress);
		spool.putExtra("CURRENTOSAPI", osApi);
		context.startService(spool);
		return true;
	}

}
