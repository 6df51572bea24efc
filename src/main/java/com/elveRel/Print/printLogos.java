/*
 * Turns encoded image bytes into one-bit printer graphics and caches them by logo name.
 * graphicLogoRowRaw decodes the image and scales it to at most 406 pixels wide. It then centres it
 * inside an 812-pixel row, sets one bit for each dark pixel and packs eight pixels into each byte.
 * It builds two forms of the same graphic: a raw byte stream in chunks of up to 255 rows, and a
 * text command made of an "EG" header plus a hex footer. All five static lists are parallel: the
 * getters find the name's index in the name list and read that same index from the others, so
 * every write must keep them aligned.
 */
package com.elveRel.Print;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class printLogos{ 	

	/**
     * This array holds the logo name. 
     */
    private static ArrayList<String> customerClassname = new ArrayList<String>();
    /**
     * This array holds the logo graphic bytes.
     */
    private static ArrayList<Byte[]> customerClassLogoByte = new ArrayList<Byte[]>();
    /**
     * This array holds the logo graphic header string. 
     */
    private static ArrayList<StringBuilder> customerClassLogoSBH = new ArrayList<StringBuilder>();
    /**
     * This array holds the logo graphic footer string. 
     */
    private static ArrayList<StringBuilder> customerClassLogoSBF = new ArrayList<StringBuilder>();
    /**
     * This array holds the logo graphic height. 
     */
    private static ArrayList<Integer> customerClassLogoVert = new ArrayList<Integer>();
		
	public printLogos ()
	{
	}
	
	/**
	 * With reset true, all five lists are replaced together, which keeps them aligned at size
	 * zero; with false nothing changes. Returns true in both cases.
	 */
	public static boolean initial(boolean reset)
	{
		if (reset) {
			//Clear out the array lists
			customerClassname = new ArrayList<String>();
		    customerClassLogoByte = new ArrayList<Byte[]>();
		    customerClassLogoSBH = new ArrayList<StringBuilder>();
		    customerClassLogoSBF = new ArrayList<StringBuilder>();
		    customerClassLogoVert= new ArrayList<Integer>();
		}
		return true;
	}
	
	/**
	 * Does nothing when either argument is null. Calling it again with a name already stored
	 * overwrites that logo's entries at the same index instead of adding new ones.
	 */
	public static void graphicLogoRowRaw(byte[] fromGIFdata, String logoname) {
		if (fromGIFdata != null && logoname != null) {
			 BitmapFactory.Options options = new BitmapFactory.Options();
			 // With inJustDecodeBounds set, this decode only fills outWidth and outHeight without
			 // building pixels; the full decode happens in the createScaledBitmap call below.
			 options.inJustDecodeBounds=true;
			 BitmapFactory.decodeByteArray(fromGIFdata, 0, fromGIFdata.length, options);
			 int width = options.outWidth;
			 int height = options.outHeight;
		     int destWidth = 0;
		     int destHeight = 0;
		     // check to see if image width is wider than 406 if so make it equal to 406
		     if (width > 406)
		     {
		    	 // Example: an 812 by 100 image gives scale 0.5, so the target is 406 by 50;
		    	 // images 406 wide or narrower keep their size.
		    	 double scale = 406d/(double)width;
		    	 destWidth = (int)Math.round(scale * (double)width);
		    	 destHeight = (int)Math.round(scale * (double)height);
		     } else
		     {
		    	 destWidth = width;
		    	 destHeight = height;
		     }
		     // Do bitmap resize
		     Matrix m = new Matrix();
			 RectF inRect = new RectF(0, 0, (float)width, (float)height);
			 RectF outRect = new RectF(0, 0, destWidth, destHeight);
			 // CENTER fitting into a box with the same aspect ratio gives equal x and y scale
			 // factors in values[0] and values[4]. Multiplying by them and truncating with the int
			 // cast can make the result one pixel smaller than destWidth or destHeight.
			 m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
			 float[] values = new float[9];
			 m.getValues(values);
		     Bitmap resized = Bitmap.createScaledBitmap(BitmapFactory.decodeStream(new ByteArrayInputStream(fromGIFdata)),(int) (width * values[0]), (int) (height * values[4]), true);
		     int resizedWidth = resized.getWidth();
			 int resizedHeight = resized.getHeight();
			 // The image is centred by giving half the free space as a left indent. Example:
			 // resizedWidth 406 gives leftIndent 203 and TmpadjustedWidth 609; 609 % 8 is 1, so
			 // adjustedWidth becomes 609 + 7 = 616 and xL is 77. The row stops at that byte
			 // boundary and is not padded out to 812.
			 int divided =  (812 - resizedWidth);
			 int leftIndent = divided / 2;
			 int TmpadjustedWidth = (resizedWidth + leftIndent);
		     // Rounds TmpadjustedWidth up to the next multiple of 8. When it already is a
		     // multiple, the remainder 0 yields 8 and the width is kept as is.
		     int adjustedWidth =  (8 - (TmpadjustedWidth % 8));
		     if (adjustedWidth != 8)
		    	 adjustedWidth = adjustedWidth + TmpadjustedWidth;
		     else 
		    	 adjustedWidth = TmpadjustedWidth;
		     StringBuilder graphicSBH = new StringBuilder();
		     StringBuilder graphicSBF = new StringBuilder();
		     ArrayList<Byte> graphisbytes = new ArrayList<Byte>();
		     int xL = adjustedWidth / 8;
		     // Header text is "EG <bytes per row> <height> 0 "; getLogoSB later puts the
		     // graphicType number between it and the footer.
		     graphicSBH.append("EG ");
		     graphicSBH.append(xL);
		     graphicSBH.append(" ");
		     graphicSBH.append(resizedHeight);
		     graphicSBH.append(" 0 ");
		     // The footer starts with a space and then collects hex pairs for every pixel byte of
		     // every chunk. The four-byte chunk prefixes are not included in it.
		     graphicSBF.append(" ");    
		     // Split the graphic into multiple command incase it is higher than 255 rows 
	         int start_y = 0;
	         // Example: height 600 gives chunks of 255, 255 and 90 rows, because the height has to
	         // fit in a single byte of each chunk prefix.
	         while (start_y < resizedHeight) {
	             int k = 0;
	             byte [] dataBytes;
	             int dataBytesIndex = 0;
	             int chunkHeight = resizedHeight - start_y;
	             //There is a 255 rows per host print graphic - Split the graphic if needed
	             if (chunkHeight > 255){
	            	 chunkHeight = 255;
	             }
	             // The *8/8 cancels, so the array holds xL bytes for each row plus the four prefix
	             // bytes written just below.
	             dataBytes = new byte[((xL * 8 * chunkHeight) / 8) + 4];
	             dataBytes[dataBytesIndex++] = 0x1B;  //Command data
	             dataBytes[dataBytesIndex++] = 0x23;  //Command data (0x23 = graphic print)
	             dataBytes[dataBytesIndex++] = (byte)chunkHeight;  //1 byte - Graphic height (1-255)
	             // xL is at most 77 because the width tops out at 616, so this byte cast does not
	             // wrap.
	             dataBytes[dataBytesIndex++] = (byte)xL;  //1 byte - Number of bytes in each row of the graphic
	             for (int y = 0; y < chunkHeight; y++) {
	                 int d = 0x80;
	                 // The buffer is longer than needed; getPixels fills only the first
	                 // resizedWidth entries with one row of the scaled bitmap.
	                 int[] ay = new int[TmpadjustedWidth];
	                 byte ba = 0;
	                 resized.getPixels(ay, 0, resizedWidth, 0, (y + start_y), resizedWidth, 1);
	                 for (int i = 0; i < adjustedWidth; i++) {
	                     // Columns before leftIndent, and padding columns from TmpadjustedWidth up
	                     // to adjustedWidth, leave their bits at 0.
	                     if ((i >= leftIndent) && (i < TmpadjustedWidth)) {  //Add in indent
	                     	// Brightness is the plain average of red, green and blue; alpha is
	                     	// ignored. The bit is set when the average is 127 or lower, so black
	                     	// (average 0) prints and white (255) does not.
	                     	int lum = Color.red(ay[i - leftIndent]) + Color.green(ay[i - leftIndent]) + Color.blue(ay[i - leftIndent]);
	                         int lu2 = (255 - (lum / 3));
	                         if (lu2 >= 128) {
	                         	ba = (byte) (ba | d);
	                         }
	                     }
	                     // d walks from the high bit to the low bit. After eight columns the byte
	                     // is stored and reset. Because adjustedWidth is a multiple of 8, no
	                     // partial byte is left at the end of a row, and each row adds exactly xL
	                     // bytes.
	                     d >>= 1;
	                     if (d == 0) {
	                         dataBytes[dataBytesIndex++] = ba;
	                         graphicSBF.append(String.format("%02X", (ba & 0xff)));
	                         d = 0x80;
	                         ba = 0;
	                     }
	                 }
	             }
	             start_y = start_y + chunkHeight;
	             for (int i = 0; i < dataBytesIndex; i++) {
	            	 graphisbytes.add(dataBytes[i]);
	             }
	         } graphicSBF.append("\r\n");
	         // A new name is appended, so its index equals the size the other lists had before
	         // this call.
	         int posfound = customerClassname.indexOf(logoname);
	         if (posfound<0) {
	        	 customerClassname.add(logoname);
	        	 posfound = customerClassname.indexOf(logoname);
	         } 
	         // An existing name replaces its slot with set. A new name's index equals the list
	         // sizes, so add at that index appends and keeps all five lists aligned.
	         if (posfound < customerClassLogoByte.size()) {
	        	 // Logo already known - replace its entries
	        	 customerClassLogoByte.set(posfound,graphisbytes.toArray(new Byte[graphisbytes.size()]));
	        	 customerClassLogoSBH.set(posfound, graphicSBH);
	        	 customerClassLogoSBF.set(posfound, graphicSBF);
	        	 customerClassLogoVert.set(posfound, resizedHeight);
	         } else {
	        	 customerClassLogoByte.add(posfound,graphisbytes.toArray(new Byte[graphisbytes.size()]));
	        	 customerClassLogoSBH.add(posfound, graphicSBH);
	        	 customerClassLogoSBF.add(posfound, graphicSBF);
	        	 customerClassLogoVert.add(posfound, resizedHeight);
	         }
		}
	}
	
	/**
	 * Returns 0 when the name was never stored.
	 */
	public static Integer getLogoVert (String logoname)
	{
		Integer tubeCVert = 0;
		int posfound = customerClassname.indexOf(logoname);
        if (posfound > -1) {
        	tubeCVert = customerClassLogoVert.get(posfound);
        }
        return tubeCVert;
	}
	
	/**
	 * Result looks like "EG 77 50 0 " + graphicType + " " + hex + "\r\n"; an unknown name yields
	 * an empty builder.
	 */
	public static StringBuilder getLogoSB (String logoname, int graphicType)
	{
		StringBuilder graphicSB = new StringBuilder();
		int posfound = customerClassname.indexOf(logoname);
        if (posfound > -1) {
	         graphicSB.append(customerClassLogoSBH.get(posfound));
	         graphicSB.append(graphicType);
	         graphicSB.append(customerClassLogoSBF.get(posfound));     
        }
        return graphicSB;
	}
	
	/**
	 * Unboxes the cached Byte[] into a new primitive array, which includes each chunk's 0x1B 0x23
	 * prefix. An unknown name returns an empty array.
	 */
	public static byte[] getLogoByte (String logoname)
	{
		int posfound = customerClassname.indexOf(logoname);
        if (posfound > -1) {
	         Byte[] oriBytes = customerClassLogoByte.get(posfound);
	         byte[] bytes = new byte[oriBytes.length];
	         int i=0;
	         for(Byte b: oriBytes) {
	        	 bytes[i]=b.byteValue();
	        	 i++;
	         }
	         return (bytes);     
        } else {
        	byte[] bytes = new byte[0];
            return (bytes);
        }
	}
}
