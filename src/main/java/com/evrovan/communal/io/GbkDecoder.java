package com.evrovan.communal.io;

import java.io.UnsupportedEncodingException;

/**
 * Turns a byte stream into text one value at a time. A value up to 127 becomes one char at once. A
 * value above 127 opens a two-byte pair, which is held in static state shared by all callers.
 */
public class GbkDecoder {

	private static  char[] pendingChars = new char[2];
	
	private static boolean inMultiByte = false;
	
	private static int pendingCount = 0;
	
	public static String decode(int value){
		
		String str = "";
		
		char[] chars = new char[1];
		
		char cVal = (char) value;
		
		if(pendingCount == 0){
			
			if(value > 127)
				inMultiByte = true;
			else
				inMultiByte = false;
		}
		
		// For example, a first call with 176 stores it and returns an empty string; the next call
		// completes the pair, ISO-8859-1 turns the two chars back into those two bytes, and GB2312
		// decodes them.
		if(inMultiByte){
			
			 pendingChars[pendingCount] = cVal;
			 if(pendingCount == 1){
				 str = new String(pendingChars);
				 try {
					 str = new String(str.getBytes("ISO-8859-1"), "GB2312");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				 pendingCount = 0;
			 }else {
				 pendingCount++;
			}
		}else{ 
			chars[0] = cVal;
			str = new String(chars);
		}
		
		return str;
	}
	
}
