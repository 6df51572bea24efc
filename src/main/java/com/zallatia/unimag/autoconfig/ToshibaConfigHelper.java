/*
 * Loading this class makes its static block replace the inherited input frequency list with six
 * rates, 22050 first.
 */
package com.zallatia.unimag.autoconfig;

public class ToshibaConfigHelper extends ConfigHelper {
	
	static {
		
        INPUT_FREQUENCY_LIST = new int[] { 
        		22050, 
        		32000, 
        		44100, 
        		24000, 
        		48000, 
        		8000 };
	}
	
	public ToshibaConfigHelper(final String manufacturer, final String model) {
		super(manufacturer, model);
	}
	
}
