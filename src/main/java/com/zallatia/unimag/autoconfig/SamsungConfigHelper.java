/*
 * Loading this class makes its static block replace the inherited input frequency and baud rate
 * lists, starting at 22050.
 */
package com.zallatia.unimag.autoconfig;

public class SamsungConfigHelper extends ConfigHelper {
	
	static {
		
        INPUT_FREQUENCY_LIST = new int[] { 22050, 44100, 48000 };
		
        BAUD_RATE_LIST = new int[] { 4800, 9600, 2400 };
	}
	
	public SamsungConfigHelper(final String manufacturer, final String model) {
		super(manufacturer, model);	
	}
	
}
