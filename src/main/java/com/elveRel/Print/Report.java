package com.elveRel.Print;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;

import com.elveRel.sales.Data.DBOptions;
import com.elveRel.Data.WebComms.ProgressHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class Report {

	/**
	 * read-only.  Stores a form feed character for the printer.
	 */
	public static final byte[] ff = {12};
	
	/**
	 * The number of copies of this report to print when calling start().
	 */
	protected int numCopies = 1;
	
	public boolean hadPrintError = false;
	
	public String lastError;
	
	public volatile boolean hasError;
	
	public int osAPI = 14;
	
	/**
	 * public enum Position is used by Column variables to determine the position on the line in which
	 * something is to be printed.
	 */
	public enum Position {
		None,
		Left,
		Center,
		Right
	}
	
	public class Column {
	    public Column(double h, Position s, Position j){
	    	this(h, s, j, 0, "");
	    }

	    public Column(double h, Position s, Position j, String title) {
	        this(h, s, j, 0, title);
	    }
	    
	    /**
	     * A start of None anchors a negative offset at the right edge and anything else at the
	     * left. A justify of None follows start, so Column(-0.5, None, None) is right-anchored and
	     * right-justified.
	     */
	    public Column(double h, Position s, Position j, int l, String title) {
	    	horizontal = h;
	    	if (s == Position.None) {
	    		if (h < 0)
	    			start =  Position.Right;
	    		else
	    			start = Position.Left;
	    	} else {
	    		start = s;
	    	}
	    	if (j == Position.None) { 
	    		justify = start;
	    	} else {
	    		justify = j;
	    	}
	    	header = title;
	    	lineOffset = l;
	    }
	    
	    public double horizontal;

	    public final Position justify;
	    
	    public final Position start;
	    
	    public String header;
	    
	    public int lineOffset;
	}
	protected Column cCenter = new Column(0, Position.Center, Position.Center);
	protected Column cLeft = new Column(0, Position.Left, Position.Left);
	protected Column cRight = new Column(0, Position.Right, Position.Right);
	
	private ArrayList<String> fLines;
	
	private FieldList lineItems;
	
	private BroadcastReceiver BReciever = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			lastError = "";
			hadPrintError = intent.getBooleanExtra("PRINTERROR", false);
			if (hadPrintError) {
				lastError = intent.getStringExtra("ERRORMESAGE");
			}
			hasError = hadPrintError;
			sendComplete();
		}
		
	};
	
	private ProgressHandler progressHandler;
	
	protected final Context context;
	
	/**
	 * abstract void printPageHeader() is called during the start() procedure.  This method is responsible
	 * for printing the header information.  It will be printed before printReport() is called.
	 */
	protected abstract void printPageHeader();
	
	/**
	 * abstract void printPageFooter() is called during the start() procedure.  This method is responsible
	 * for printing the footer information.  It will be printed after printReport() is called.
	 */
	protected abstract void printPageFooter();
	
	/**
	 * abstract void printReport() is called during the start() procedure.  This method is responsible
	 * for printing everything between the header and footer.
	 */
	protected abstract void printReport();
	
	/**
	 * Constructs this report.
	 * @param c The context this report is being printed from.
	 */
	public Report(Context c, int os) {
		context = c;
		osAPI = os;
	}
	
	/**
	 * Prints this report in the background through a PrintTask and listens for the
	 * printer-finished broadcast.
	 */
	public void start(Context context, Printer printer){
		this.printer = printer;
		PrintTask printTask = new PrintTask().setContext(context).setNumCopies(numCopies);
		// Registered before the task runs so the PRINTERFINISHED broadcast is not missed.
		LocalBroadcastManager.getInstance(context).registerReceiver(BReciever, new IntentFilter("PRINTERFINISHED"));
		try {
			printTask.execute(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prints on the calling thread. The listener is told in finally, so it hears of completion
	 * even when printing throws, and the exception still reaches the caller.
	 */
	public void start(Printer printer, int localSettings) throws Exception {
		progressHandler = null;
		try {
			startPrint(printer, localSettings);
		} catch (Exception e) {
			throw e;
		} finally {
			if (listener != null)
				listener.reportFinished(this);
		}
	}

	/**
	 * The receiver is always unregistered; the listener is told only when one is set.
	 */
	public void sendComplete() {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(BReciever);
		if (listener != null) {
			listener.reportFinished(this);
		}
	}
	
	private Printer printer = null;
	
	public Printer getPrinter() { return printer; }
	
	void startPrint(Printer printer, int localSettings) throws Exception {
		hasError = false;
		// Cleared first so a failure while building a printer leaves getPrinter() returning null.
		this.printer = null;
		if (printer == null) {
			BluetoothPrinter btPrinter;
			// Only these device types are accepted. Any other type fails before anything is
			// sent.
			if (DBOptions.options().getBTDeviceType().equalsIgnoreCase("printek"))
				btPrinter = new Printek(context);
			else if (DBOptions.options().getBTDeviceType().equalsIgnoreCase("Zebra RW420"))
				btPrinter = new Zebra(context);
			else if (DBOptions.options().getBTDeviceType().equalsIgnoreCase("DataMax MF4te"))
				btPrinter = new DataMax(context);
			else
				throw new Exception("Printer is not set up!");
			btPrinter.initialize(DBOptions.options().getBTDeviceName(), DBOptions.options().getBTDeviceAddress(), localSettings);
			this.printer = btPrinter;
		} else {
			this.printer = printer;
		}
		this.printer.startPrint();
		vertPos = 0;
		pageWidth = this.printer.getPageWidth();
		// Reset styles at the start of every job so settings from an earlier report do not carry
		// over.
		setBold(false);
		setUnderline(false);
		setFontNormal();
		initialize();
		printPageHeader();
		printReport();
		printPageFooter();
		formfeed(false);
		if (progressHandler != null)
			progressHandler.changeMessage("Sending report to printer...");
		this.printer.endPrint();
	}
	
	/**
	 * Creates the field queue that print() and nextLine() use, so an override must still call
	 * this.
	 */
	protected void initialize() {
		lineItems = new FieldList();
		vertPos = 0;
		lineHeight = .15;
	}
	
	protected void setBold(boolean value) {
		printer.setBold(value);
	}
	
	protected void setUnderline(boolean value) {
		printer.setUnderline(value);
	}
	
	protected void setFontNormal() {
		printer.setFontNormal();
	}
	
	protected void setFontBig() {
		printer.setFontBig();
	}
	
	protected void formfeed(boolean fromMenu) {
		advanceLine(1);
	}
	
	/**
	 * Offset from the column's anchor: Center adds half the page width and Right adds all of it.
	 * For example, pageWidth 4 with a Right start and horizontal -0.5 gives 3.5.
	 */
	protected double getColumnHorizontal(Column column) {
		if (column == null)
			return 0;
		double result = column.horizontal;
		if (column.start == Position.Center)
			result += pageWidth / 2;
		else if (column.start == Position.Right)
			result += pageWidth;
		return result;
	}
	
	protected void printHeader(Column column, String text) {
		printHeader(column, text, 0);
	}
	
	protected void printHeader(Column column, String text, int nextLineCount) {
		if (column == null)
			return;
		// A column's own non-empty header takes precedence over the text passed in.
		if (column.header != null && column.header.length() > 0)
			print(column, column.header, nextLineCount);
		else
			print(column, text, nextLineCount);
	}
	
	protected void print(Column column, String text) {
		print(column, text, 0);
	}
	
	protected void print(Column column, String text, int nextLineCount) {
		printField(text, column, 0);
		for (int i = 0; i < nextLineCount; i++)
			nextLine();
	}
	
	protected void printWrap(Column column, String text, double width) {
		printField(text, column, width);
	}
	
	/** 
	 * protected void nextLine() prints the current line and advances the height to the next line.
	 */
	protected void nextLine() {
		nextLine(1);
	}
	
	/**
	 * protected void nextLine(int) is similar to nextLine(), except that you get to say how many lines you move down.
	 * @param lineCount The number of lines you'd like to advance.
	 */
	protected void nextLine(int lineCount) {
		double col, ln;
		double h = lineHeight;
		fLines = new ArrayList<String>();
		for (Field field : lineItems) {
			if (field.text != null && field.text.length() > 0) {
				col = getColumnHorizontal(field.column);
				ln = vertPos;
				if (field.width > 0) {
					//split text by width
					String[] entries = field.text.split("\\n");
					int line = 0;
					for (String entry : entries) {
						while (entry != null && entry.length() > 0) {
							String text = entry;
							// Shrink the piece back to its last space until it fits the field
							// width. A single word wider than the width has no space after
							// position 0, so the loop stops and the word is placed whole;
							// placeField then clips it at the page edge.
							while(printer.measureString(text) > field.width) {
								int pos = text.lastIndexOf(" ");
								if (pos <= 0)
									break;
								text = text.substring(0, pos);
							}
							placeField(line, text, col, field.column.justify);
							line++;
							// The rest of the entry after the placed piece is trimmed, so the
							// space at the split is dropped. Each piece goes on its own row,
							// counted from row 0 and not from lineOffset.
							entry = entry.substring(text.length()).trim();
						}
					}
					if (ln - vertPos > h)
						h = vertPos;
				} else {
					//just print line
					placeField(field.column.lineOffset, field.text, col, field.column.justify);
				}
			}
		}
		// print() only queues fields and they are laid out here. Clearing the queue makes each
		// call print just the fields added since the last one.
		lineItems.clear();
		// With nothing placed, all lineCount lines are blank advances. Otherwise the printed rows
		// count as the first of the lineCount lines, so only lineCount - 1 further advances
		// follow.
		if (fLines.size() == 0){
			advanceLine(lineCount);
		} else {
			for (String line : fLines) {
				// Trailing spaces left by padding are stripped before sending.
				while (line.endsWith(" ")) 
					line = line.substring(0, line.length() - 1);
				printer.sendLine(line);
			}
			advanceLine(lineCount - 1);
		}
	}
	
	private void placeField(int line, String s, double horizontal, Position justify) {
		// Page width in characters. For example, pageWidth 4 at 203/12 (about 16.9) characters per
		// unit gives (int)67.7 = 67.
		int pageChars = (int)(pageWidth * printer.getLineCPI());
		// Rows are added on demand so a wrapped field can extend below the current line.
		while (line >= fLines.size())
			fLines.add("");
		String currentLine = fLines.get(line);
		int startPos = (int)(horizontal * printer.getLineCPI());
		// Center moves the start left by half the text length and Right by the whole length, so
		// the column position marks the text's middle or end. For example, position 33 with 10
		// right-justified characters starts at 23.
		if (justify == Position.Center)
			startPos -= s.length() / 2;
		else if (justify == Position.Right)
			startPos -= s.length();
		// Text running past the left edge loses its leading characters instead of being shifted
		// right.
		if (startPos < 0) {
			s = s.substring(-startPos);
			startPos = 0;
		}
		if (startPos + s.length() > pageChars) {
			s = s.substring(0, s.length() + pageChars - (startPos + s.length()));
		}
		// Pad the row with spaces so the field can be spliced in at any position. Where fields
		// overlap, the one placed later overwrites the earlier one.
		while (currentLine.length() < startPos + s.length())
			currentLine+= " ";
		currentLine = currentLine.substring(0, startPos) + s + 
					  currentLine.substring(startPos + s.length());
		fLines.set(line, currentLine);
	}
	
	/** 
	 * protected void advanceLine(int):  advances the line on the printer, without printing anything to it.
	 * @param lineCount The number of lines you want the printer to advance.
	 */
	protected void advanceLine(int lineCount) {
		while (lineCount-- > 0)
			printer.advance(1);
	}

	/** 
	 * protected void printImage(byte[]) prints a byte array as an image on the printer.
	 * @param data The byte array of an image.
	 */
	protected void printImage(byte[] data) {
		if (data != null && data.length > 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inDither = true; 
			// Decoded without density scaling, so the bitmap keeps the pixel size stored in the
			// data.
			options.inScaled = false;
			printImage(BitmapFactory.decodeByteArray(data, 0, data.length, options));
		}
	}
	
	/**
	 * protected void printImage(Bitmap) prints a image to the printer.
	 * @param image Bitmap of the image for printing.
	 */
	protected void printImage(Bitmap image) {
		if (image != null) {
			try {
				printer.graphic(image);
			} catch (IOException e) {
				e.printStackTrace();
				hadPrintError = true;
				hasError = true;
				lastError = e.getMessage();
			} catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				hadPrintError = true;
				hasError = true;
				lastError = e.getMessage();
			}
		}
	}
	
	protected double  pageWidth;
	
	protected double vertPos;
	
	protected double lineHeight;
	
	private void printField(String text, Column column, double width) {
		// A null column or null text is dropped silently.
		if (column == null || text == null)
			return;
		lineItems.add(new Field(text, column, width));
	}
	
	private class Field {
		public final String text;
		public final Column column;
		public final double width;
		public Field(String t, Column col, double w) {
			text = t;
			column = col;
			width = w;
		}
	}
	
	private class FieldList extends ArrayList<Field> {
		static final long serialVersionUID = 1;
	}
	
	public interface OnReportFinishedListener {
		void reportFinished(Report report);
	}
	
	private OnReportFinishedListener listener = null;
	
	public void setOnReportFinishedListener(OnReportFinishedListener listener) {
		this.listener = listener;
	}
}
