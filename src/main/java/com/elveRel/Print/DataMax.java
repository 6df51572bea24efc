package com.elveRel.Print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.util.Arrays;

    /**
     * Driver for a DataMax printer over Bluetooth that sends raw command bytes. Raster width is
     * 832 dots, which at 208 dpi is the 4 inch page width.
     */
    public class DataMax extends BluetoothPrinter {

      private static final byte [] reset = { 0x1b, '@', 0x0f, 0x1b, 'w', '$'};
      private static final byte [] big =   { '\016' };
      private static final byte [] normal = { '\017' };
      private static final byte [] boldOn = { 0x1b, 'w', '&'};
      private static final byte [] boldOff = { 0x1b, 'w', '$'};
      private static final byte [] endOfText = {0x1B,0x7B,0x53,0x4E,0x3F,0x7D};
      private static final int pixelCount = 832;
      
      
      public DataMax(Context c) {
        super(c, false);
      }

      @Override
    public void startPrint() { 
      	super.startPrint();
        // Sent after the base class clears its state, so the printer matches those fields. The
        // reset sequence ends with the same bytes as boldOff, so it agrees with fontBold being
        // false.
        sendBytes(reset);
      }
      
      @Override
      public boolean endPrint() throws Exception  {
      	    if (minPageLength > 0) {  //ensure the page is at least the right length (could be longer)
      	      int dotsPerUnit = Math.round(208.0F);
      	      // vertPos counts dots, so this is whole units of 208 dots (inches at this DPI). For
      	      // minPageLength 3 the loop runs until vertPos reaches 624. From 0 that takes 25
      	      // advances of 25 dots, giving 625. The loop ends only because advance raises vertPos
      	      // by lineHeight.
      	      int tmpLine = Math.round(vertPos / dotsPerUnit);
      	        while (tmpLine < minPageLength) {
      	            this.advance(1);
      	            tmpLine = Math.round(vertPos / dotsPerUnit);
      	        }
      	    }
            // Sent after any padding lines so they come before the terminator.
            this.sendBytes( endOfText);
            return super.endPrint();
      }
      
      @Override
      public void advance(int vLines) {
        // vertPos is updated first. Zero or negative vLines sends no line breaks.
        super.advance(vLines);
        while (vLines-- > 0) {
          this.sendChars("\r\n");
        }
      }

      @Override
      public void setFontNormal() {
          super.setFontNormal();
          sendBytes(normal);
      }  

      @Override
      public void setFontBig() {
          super.setFontBig();
          sendBytes(big);
      }
      
      @Override
      public void setBold(boolean bold) {
          super.setBold(bold);
          sendBytes(fontBold ? boldOn : boldOff);
      }
      
     
      @Override
      public void printDotHorizontalLine() {
          //not really supported on this printer - perhaps create a graphic? 
      }
      
      @Override
      public void printDashHorizontalLine() {
          // not really supported on this printer - perhaps create a graphic?
      }
      
      @Override
      public void printHorizontalLine() {
        // not really supported on this printer - perhaps create a graphic?
      }
      
  
      @Override
      public void sendColumn(printColumn colData) {
          // Each column starts non-bold whatever fontBold says.
          sendBytes(boldOff);
          //start a new line if this column lies left of the previous one
          if (colData.charPos < this.lastpos) {
          	this.lastpos = 0;
          	this.advance(1);
          }
          String data = colData.colText;
          //pad with leading spaces up to the column position
          while (data.length() < colData.charPos - this.lastpos + colData.colText.length()) {
          	data = " " + data;
          }
          if (colData.colBold) {
              sendBytes(boldOn);
          }
          this.lastpos = colData.charPos + colData.colText.length();
          this.sendChars("" + data);
          if (colData.colBold) {
              // Leaves the printer non-bold after a bold column even if setBold(true) was active,
              // while fontBold is left as it was.
              sendBytes(boldOff);
          }
        }
      
      @Override
      public void graphic(Bitmap pic) throws IOException, InterruptedException { 
          this.graphicRow(pic, this.getPageWidth()/2.0);
      }
      
      @Override
      public void graphicRow(Bitmap pic, double X) throws IOException, InterruptedException { //print the image centered or at offset X
        if (pic != null) {
            // Check if we need to scale the image
            int width = pic.getWidth();
            int height = pic.getHeight();

            if (width > DataMax.pixelCount) {
                // Keeps the aspect ratio. 1200x900 becomes 832x624.
                int pHeight = (height * DataMax.pixelCount) / width;
                pic = Bitmap.createScaledBitmap(pic, DataMax.pixelCount, pHeight, true);
                width = pic.getWidth();
                height = pic.getHeight();              
            }

            // X equal to half the page width (2.0) means centred. For width 600 that is (832 -
            // 600) / 2 = 116. Any other X is inches times 208 dpi, so 0.5 gives 104.
            int xOffset = X == (this.getPageWidth()/2.0) ? (DataMax.pixelCount - width)/2 : (int)(this.getDPI() * X);
            int endPos = xOffset + width;
            
			//pad the row end up to a whole byte
			int padding = 8 - endPos % 8;
			// Rounds the row end up to a multiple of 8. An end of 837 gives padding 3 and 840.
			int padXEnd = padding == 8 ? endPos : padding + endPos;
            byte[] beginImage = new byte[] {
            	0x1B, 'V', 0x00, 0x01
            };

            int count = 0;
            // print the image
            for (int y = 0; y < height; y++) {
                // Each row is its own command: a 4-byte header plus 832/8 = 104 data bytes. Only
                // bits up to padXEnd and below 832 are written, so the data always fits.
                byte[] imgBuff = new byte[beginImage.length + (DataMax.pixelCount / 8)];
                Arrays.fill(imgBuff, (byte)0);
                beginImage[3] = 0x01; //set the number of LINES to repeat but they say we should always leave this at 1
				System.arraycopy(beginImage, 0, imgBuff, 0, beginImage.length);
				count = 4;
            	for(int ynow = 0; ynow < 1; ynow++) {
            		int[] pixels = new int[endPos];
            		pic.getPixels(pixels, 0, width, 0, y + ynow, width, 1);
            		int added = 0;
            		int add = 128;
            		// Bits are packed most significant first. Pixels left of xOffset stay 0
            		// (blank). A pixel prints when its RGB average is below 128.
            		for(int x = 0; x < padXEnd && x < DataMax.pixelCount; x++) {
            			if (x >= xOffset && x < endPos) {
            				int pixel = pixels[x - xOffset];
            				int red = Color.red(pixel);
            				int green = Color.green(pixel);
            				int blue = Color.blue(pixel);
            				int brightness = (red + green + blue) / 3;
            				int contrast = 255 - brightness;
            				if (contrast >= 128) {
            					added = added | add;
            				}
            			} 
            			add = add >> 1;
            			if (add == 0) {
            				// full byte
            				imgBuff[count] = (byte)added;
            				count++;
            				added = 0;
            				add = 128;
            			}
            		}
            	}
                this.sendBytes(imgBuff);
            }
            this.vertPos += height;
            this.hasData = true;
        }
    }
      
      @Override
      public double measureString(String toMeasure) { //return the (possibly fractional) number of characters this string would occupy on the line
          // Returns inches, not characters: length divided by characters per inch. 37 characters
          // at 18.5 gives 2.0.
          return toMeasure.length()/getLineCPI();
      }
              
      @Override
      public double getLineCPI() { //printable characters per inch
          // Width depends on bold, not on big font. Across 4 inches that is 74 normal or about 43
          // bold characters.
          return this.fontBold ? 10.8 : 18.5;
      }
      

      @Override
      public double getDPI() { //dots per inch
          return 208;
      }
      
      @Override
      public double getPageWidth() { //page width in inches
    	     return 4;
      }
      
  }
