/*
 * Drives a Zebra Bluetooth printer by turning report lines, columns and bitmaps into text commands
 * sent through sendChars, with positions counted in dots at 203 DPI. startPrint sends a setup
 * block, then sendLine, sendColumn and graphicRow place output at the inherited vertPos, and
 * endPrint sends closing commands and passes super.endPrint a header whose height is vertPos plus
 * 50. fontBig selects both the character width and the font settings.
 */
package com.elveRel.Print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.util.Locale;

/**
 * The Zebra printer class.
*/

public class Zebra extends BluetoothPrinter {
    private static final byte[] endOfText = {0x0D, 0x0A, 0x1b, 0x68, 0x0D, 0x0A};

    /**
     * Character widths in dots, index 0 for normal and 1 for big text; both are 12.
     */
    private int[] fontWidths = {
	        12,
	        12};

	    /**
	     * Widest bitmap graphicRow sends; wider images are scaled down to this many pixels.
	     */
	    private static final int pixelCount = 812;
	    
	    public Zebra(Context context) { super(context, true); } 

	    public void startPrint() {
	    	super.startPrint();
	        //set Form feed for the end of the report
	    	sendChars("! U1 SETLP-TIMEOUT 0\r\nIN-DOTS\r\nSETFF 50 50\r\n");
	    }
	    
	    public boolean endPrint() throws Exception {
	        sendChars("\r\nFORM\r\nPRINT\r\n" + (char)0x1b + "h\r\n");
		    return super.endPrint("! 20 200 200 " + (vertPos+50) + " 1\r\n");
	    }
	    
	    public void sendColumn(printColumn column) {
	    	sendChars("SETBOLD 0\r\n");
	    	int charWidth = fontWidths[1];
	    	// A column placed left of the previous one starts a new row: with lastpos 120 and
	    	// charPos 5, 5*12=60 is less, so the printer advances and lastpos resets.
	    	if (column.charPos * charWidth < lastpos) {
	    		lastpos = 0;
	    		advance(1);
	    	}
	    	String printStr = column.colText;
	    	if (column.colBold)
	    		sendChars("SETBOLD 1\r\n");
	        String s = String.format(Locale.US, 
	        		"TEXT %d %d %d %d %s\r\n", 
	        		fontNum, 
	        		fontSize, 
	        		column.charPos * fontWidths[1], 
	        		(int)vertPos, 
	        		printStr);
	    	lastpos = column.charPos * charWidth;
	        sendChars(s);
	    	if (column.colBold)
	    		sendChars("SETBOLD 0\r\n");
	    }
	    
	    /**
	     * public void sendLine(String) sends a line of text to the printer at the current vertical position.
	     * @param line The String to print on the paper.
	     */
	    public void sendLine(String line) {
			// A row left open by sendColumn is closed first so this line does not overprint it.
			if (lastpos != 0) {
				lastpos = 0;
				advance(1);
			}
			int pos = fontWidths[(fontBig) ? 1 : 0];
	        int lpos = 0;
	        // Leading spaces become a dot offset instead of text: "   Total" starts at x 36 with
	        // 12-dot characters.
	        while(line.length() > 0 && line.startsWith(" ")) {
	        	line = line.substring(1);
	        	lpos += pos;
	        }
	        String s = String.format(Locale.US, "TEXT %d %d %d %d %s\r\n", fontNum, fontSize, lpos, (int)vertPos, line);
	        super.sendLine(s);
	    }
	    
	    private void setFont(int fontNum, int fontSize, int lineHeight) {
	    	this.fontNum = fontNum;
	    	this.fontSize = fontSize;
	    	this.lineHeight = lineHeight;
	    }
	    
	    /**
	     * Big text uses size 1 with a 54-dot line height, normal text size 0 with 30 dots; both
	     * use font 7.
	     */
	    private void setFont() {
	    	if (fontBig)
	    		setFont(7, 1, 54);
	    	else
	    		setFont(7, 0, 30);
	    }
	    
	    public void setFontNormal() {
	    	super.setFontNormal();
	    	setFont();
	    }
	    
	    public void setFontBig() {
	    	super.setFontBig();
	    	setFont();
	    }
	    
	    public void setAlignCenter() {
	    	super.setAlignCenter();
	    	sendChars("CENTER\r\n");
	    }
	    public void setAlignLeft() {
	    	super.setAlignLeft();
	    	sendChars("LEFT\r\n");
	    }
	    
	    public void setBold(boolean value) {
	    	super.setBold(value);
	    	sendChars(String.format(Locale.US, "SETBOLD %d\r\n", (value) ? 1 : 0));
	    }
	    
	    private int fontNum;
	    
	    private int fontSize;
	    
	    public void graphic(Bitmap image) throws IOException, InterruptedException {
	    	graphicRow(image, getPageWidth()/2);
	    }
	    
	    public void graphicRow(Bitmap image, double horizontal) throws IOException, InterruptedException {
	    	if (image == null)
	    		return;
	    	int width = image.getWidth();
	    	int height = image.getHeight();
	    	if (width > pixelCount) {
	    		// Scaling keeps the aspect ratio: a 1624x400 bitmap becomes 812x200.
	    		image = Bitmap.createScaledBitmap(image, pixelCount, height * pixelCount / width, true);
	    		width = image.getWidth();
	    		height = image.getHeight();
	    	}
	    	//center the image if horizontal is set to the center
	    	int offset = (horizontal == getPageWidth()/2) ? (pixelCount - width) / 2 : (int)(horizontal * getDPI());
	    	width += offset;
	    	// Row width is rounded up to whole bytes: 650 dots gives padding 6 and width 656,
	    	// while 656 gives padding 8, which is skipped.
	    	int paddingSize = 8 - width % 8;
	    	if (paddingSize != 8)
	    		width += paddingSize;
	    	int value, bit;
	    	StringBuilder sb;
	        for (int y = 0; y < height; y++) {
	        	sb = new StringBuilder();
	            sb.append(String.format(Locale.US, "EG %d %d %d %d ", width/8, 1, 0, (int)(vertPos + y)));
	            // each hex digit carries four pixels, most significant bit first
	            value = 0;
	            bit = 8;
	            for (int x = 0; x < width; x++) {
	            	if (x >= offset && x < offset + image.getWidth()) {
		                int pixel = image.getPixel(x - offset, y);
		                // Darkness is 255 minus the channel mean, so a pixel prints when that mean
		                // is 127 or lower.
		                int rgb = (255 - (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel))/3);
		                if (rgb >= 128)
		                	value |= bit;            		
	            	}
	                bit = bit >> 1;
	                // Four pixels fill one nibble, sent as a single uppercase hex digit before the
	                // mask restarts at 8.
	                if (bit == 0) {
	                    sb.append(Integer.toHexString(value).toUpperCase());
	                    bit = 8;
	                    value = 0;
	                }
	            }
	            sb.append("\r\n");
	            sendChars(sb.toString());
	        }
	        vertPos += height;
	        hasData = true;
	    }
	    
	    public double measureString(String line) {
	    	// Gives the width in inches: 20 characters at about 16.9 characters per inch measure
	    	// roughly 1.18.
	    	return line.length() / getLineCPI(); 
	    }
	    
	    @Override
	    public double getLineCPI() {
			// 203 dots per inch over 12 dots per character gives about 16.9 characters per inch.
			return (double)203 / fontWidths[(fontBig) ? 1 : 0];
	    }
	    
	    @Override
	    public void printHorizontalLine() {
	    	// LINE x0 y0 x1 y1 width, across the page in dots at the current height
	    	sendChars(String.format(Locale.US, "LINE 0 %1$d %2$d %1$d 1\r\n", (int)vertPos, Math.round(getPageWidth() * getDPI())));
	    }
	    
	    @Override
	    public double getDPI() { return 203D; }
	    
	    @Override
	    public void printDashHorizontalLine() {
	    	//not supported
	    }
	    @Override
	    public void printDotHorizontalLine() {
	    	//not supported
	    }
	    

}
