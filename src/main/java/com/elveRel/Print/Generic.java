package com.elveRel.Print;

import android.content.Context;

/**
 * Plain-text printer: 20 characters per inch over 4 inches gives 80 per line. Formatting calls
 * send no command bytes here.
 */
public class Generic extends BluetoothPrinter {
	private static final int pixelCount = 0; 
          
      public Generic (Context c) {
          super(c,false);
          this.hasInLineOverride = false;
      } 
      
      @Override
      public double measureString(String toMeasure) { //return the (possibly fractional) number of characters this string would occupy on the line
          // Returns inches: 40 characters give 2.0.
          return toMeasure.length()/getLineCPI();
      }
      
      @Override
      public double getLineCPI() { //printable characters per inch
          return 20.0;
      }
      

      @Override
      public double getDPI() { //dots per inch
        return 0;
      }
      
      @Override
      public double getPageWidth() { //page width in inches
   	     return 4;
      }
      
      @Override
      public boolean endPrint() throws Exception  {
    	  // Six blank lines are fed before the base class finishes the job.
    	  this.advance(6);
    	  return super.endPrint();
      }
      
      @Override
      public void advance(int vLines) {
        super.advance(vLines);
        while (vLines-- > 0) {
          this.sendChars("\r\n");
        }
      }
  }
