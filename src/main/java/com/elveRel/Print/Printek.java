package com.elveRel.Print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;

    /**
     * Driver for a Printek printer. Raster width is 812 dots, which at 203 dpi is the 4 inch page
     * width.
     */
    public class Printek extends BluetoothPrinter {

      private static final byte [] reset = { 27, 27, 1};
      private static final byte [] big =   { 27, 'K', 3 };
      private static final byte [] normal = { 27, 'K', 7 };
      private static final byte [] boldOn = { 27, 'U', '1'};
      private static final byte [] boldOff = { 27, 'U', '0'};
      private static final byte [] advancePage = { 0x1b, 'J', 127, 0x1b, 'J', 127 };
      private static final byte [] endOfText = {0x03, 0x0D, 0x0a};
      private static final int pixelCount = 812;
      /**
       * Character position just past the text of the last column sent. Reset by startPrint and by every advance.
       */
      int lastpos = 0;
           
      public Printek(Context context) {
        super(context, false);
        this.hasInLineOverride = false;
      }
      
      @Override
    public void startPrint() { 
      	this.lastpos = 0;
      	super.startPrint();
        this.sendBytes(reset);
      }
      
      @Override
      public boolean endPrint() throws Exception  {
    	    if (minPageLength > 0) {  //ensure the page is at least the right length (could be longer)
    	      int dotsPerUnit = Math.round(203.0F);
    	      // Whole units of 203 dots. For minPageLength 2 the loop needs vertPos of at least
    	      // 406, which is 17 advances of 25 from 0, giving 425.
    	      int tmpLine = Math.round(vertPos / dotsPerUnit);
    	        while (tmpLine < minPageLength) {
    	            this.advance(1);
    	            tmpLine = Math.round(vertPos / dotsPerUnit);
    	        }
    	    } else {
               	// Used only when no minimum page length is set.
               	this.sendBytes(advancePage);  
           }
           // Five lines are always fed before the terminator, whichever branch ran.
           this.advance(5);
           this.sendBytes( endOfText);
           return super.endPrint();
      }
      
      @Override
      public void sendColumn(printColumn colData) {
      	StringBuilder data = new StringBuilder();
      	//start a new line if this column lies left of the previous one
    	if (colData.charPos < this.lastpos) {
    		this.lastpos = 0;
    		this.advance(1);
    	}
      	
      	// Pads charPos - lastpos spaces. For lastpos 10 and charPos 25 that is 15.
      	while (data.length() < colData.charPos - this.lastpos) {
      		data.append(" ");
      	}
      	data.append(colData.colText);

      	this.lastpos += data.length();
      	this.sendChars(data);
      }
      
      @Override
      public void advance(int vLines) {
        super.advance(vLines);
        while (vLines-- > 0) {
          this.sendChars("\r\n");
        }
        // Column positions count from the left margin again after any line feed.
        lastpos = 0;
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
      public void graphic(Bitmap pic) throws IOException, InterruptedException { 
          this.graphicRow(pic, this.getPageWidth()/2.0);
      }
      
      @Override
      public void graphicRow(Bitmap pic, double X) throws IOException, InterruptedException { //print the image centered or at offset X
        if (pic != null) {
            // Check if we need to scale the image
            int width = pic.getWidth();
            int height = pic.getHeight();

            if (width > Printek.pixelCount) {
                // Keeps the aspect ratio. 1624x400 becomes 812x200.
                int pHeight = (height * Printek.pixelCount) / width;
                pic = Bitmap.createScaledBitmap(pic, Printek.pixelCount, pHeight, true);
                width = pic.getWidth();
                height = pic.getHeight();              
            }
            
            // Centred when X is half the page width. For width 600: (812 - 600) / 2 = 106, endPos
            // 706, rounded up to 712, which is 89 bytes per row.
            int xOffset = X == (this.getPageWidth()/2.0) ? (Printek.pixelCount - width)/2 : (int)(this.getDPI() * X);
            int endPos = xOffset + width;
            
			//pad the row end up to a whole byte
			int padding = 8 - endPos % 8;
			int padXEnd;
			if (padding == 8) {
				padXEnd = endPos;
			} else {
				padXEnd = padding + endPos;
			}

            int intHeight;
            // print the image in blocks of at most 255 rows
            for (int y = 0; y < height; y += intHeight) {
            	intHeight = height - y;
            	// The row count travels in one byte, so blocks hold at most 255 rows. A height of
            	// 600 goes as 255, 255 and 90.
            	if (intHeight > 255) {
            		intHeight = 255;
            	}
            	// Sized exactly: a 4-byte header, then padXEnd/8 bytes for each row. Each row is
            	// sent from x = 0, so any left margin is transmitted as zero bits.
            	byte[] imgBuff = new byte[(intHeight * padXEnd / 8) + 4];
				imgBuff[0] = 0x1B;
				imgBuff[1] = '#';
				imgBuff[2] = (byte)intHeight;
				// At most 816/8 = 102, so it fits in the byte.
				imgBuff[3] = (byte)(padXEnd/8);//width in bytes
				int count = 4;
            	for(int ynow = 0; ynow < intHeight; ynow++) {//write all the pixels of this block into the byte array
            		int[] pixels = new int[endPos];
            		pic.getPixels(pixels, 0, width, 0, ynow + y, width, 1);
            		
            		int added = 0;
            		int add = 128;
            		for(int x = 0; x < padXEnd; x++) {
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
            			} //else ignore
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
          return toMeasure.length()/getLineCPI();
      }
              
      @Override
      public double getLineCPI() { //printable characters per inch
          // Width depends on big font, not bold. Across 4 inches that is about 67 normal or 50 big
          // characters.
          return this.fontBig ? 12.7 : 16.9;
      }
      

      @Override
      public double getDPI() { //dots per inch
          return 203;  
      }
      
      @Override
      public double getPageWidth() { //page width in inches
    	     return 4;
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
}
