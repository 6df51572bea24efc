/*
 * Holds the print state shared by every printer driver: vertical position in dots, line height,
 * font and alignment flags, minimum page length and a dump-to-file option. startPrint resets this
 * state at the start of each job. The setters and advance only update these fields. Subclasses
 * override them, call super, then send their own control bytes, so the position and flags stay in
 * step with what was sent. endPrint and the measuring and line-drawing methods are left to each
 * subclass.
 */
package com.elveRel.Print;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class Printer {

	protected final Context context;
	protected boolean hasData;
    protected boolean fontBig;
    protected boolean fontBold;
    protected boolean fontUnderline;
    protected boolean alignCenter;
    public int lineHeight;
    public int vertPos;
	public boolean hasInLineOverride = true;
	protected int minPageLength;
	public boolean doDump;
	public String fileName;
	
	public Printer(Context c) {
		context = c;
		doDump = false;
		this.fileName = null;
	}
	
	/**
	 * Writes only when doDump is set, fileName is non-empty and external storage is mounted. The
	 * file goes under bMobile/logs/printDump/ on external storage. The stream is opened without
	 * append, so each call replaces the file's previous contents.
	 */
	protected void dumpBytes(byte[] dumpData) {
		if (this.doDump && this.fileName != null && fileName.length() > 0) {
    		String fName = null;
    		 boolean mExternalStorageWriteable = false;
    		 String state = Environment.getExternalStorageState();

    		 if (Environment.MEDIA_MOUNTED.equals(state)) {
    		     // We can read and write the media
    		     mExternalStorageWriteable = true;
    		 }
    		
    		if (mExternalStorageWriteable) {
	 			String appRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
	 			if (!appRoot.endsWith("/")) { //ensure root path ends
	 				 appRoot += "/";
	 			} 
	 			appRoot += "bMobile/logs/printDump/";
	 			fName = appRoot+this.fileName+".txt";
    		}
    		if (fName != null && fName.length() > 0) {
    			try {
    				File dumpFile = new File(fName);
    				if (!dumpFile.exists()) {
    					dumpFile.createNewFile();
    				}
    				FileOutputStream fos = new FileOutputStream(dumpFile);
    				fos.write(dumpData);
    				fos.flush();
    				fos.close();
    			} catch(Exception e) {//dump file didn't work
    				e.printStackTrace();
    			}
    		}
		}
	}
	
	public void startPrint() {
		this.vertPos = 0;
		// Each advanced line adds 25 to vertPos; for example, advance(2) from 0 gives 50.
		this.lineHeight = 25;
		this.fontBig = false;
		this.fontBold = false;
		this.alignCenter = false;
		this.hasData = false;
	}
	
	public abstract boolean endPrint() throws Exception;
	
	public void advance(int vLines) {
	        this.vertPos += (vLines * this.lineHeight);
	}
	
	public void setBold(boolean bold) {
	        this.fontBold = bold;
	}
	
	public void setUnderline(boolean underline) {
	        this.fontUnderline = underline;
	}
	
	public void setFontNormal() {
	        this.fontBig = false;
	}  
	
	public void setFontBig() {
	        this.fontBig = true;
	}
	
	public void setAlignCenter() {
	        this.alignCenter = true;
	}
	
	public void setAlignLeft() {
	        this.alignCenter = false;
	}
	
	public void setPageLength(int length) {
		this.minPageLength = length;
	}
	
	public abstract void sendLine(String line);

	public abstract void sendColumn(printColumn colData);
	
	/**
	 * Apart from marking the job as having data, the base class does nothing; subclasses that
	 * print images override this.
	 */
	public void graphicRow(Bitmap pic, double X) throws IOException, InterruptedException { //print a single row of an image
	    if (pic != null) {
	        this.hasData = true;
	    }
	}
	
	public void graphic(Bitmap pic) throws IOException, InterruptedException {
	    // Passing half the page width (2.0 for a 4-inch page) is the value the shown subclasses
	    // compare against to choose centered placement.
	    this.graphicRow(pic, this.getPageWidth()/2.0);
	}
	
	public abstract double measureString(String toMeasure); //return the (possibly fractional) number of characters this string would occupy on the line
	
	public abstract double getLineCPI(); //printable characters per inch
	
	public abstract double getDPI(); //dots per inch
	
	public double getPageWidth() { //page width in inches
    	return 4;
	}
	
	public abstract void printDotHorizontalLine();
	
	public abstract void printDashHorizontalLine();
	
	public abstract void printHorizontalLine();

	public void initialize(String ipPort, String macAddress, int printerType) throws Exception {}
	
}
