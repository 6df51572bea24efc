/*
 * Loading this class makes its static block replace the inherited input frequency list with six
 * rates, 32000 first.
 */
package com.zallatia.unimag.autoconfig;

public class LGEConfigHelper extends ConfigHelper {
	
	static {
        INPUT_FREQUENCY_LIST = new int[] { 
        		32000, 
        		44100, 
        		24000, 
        		48000, 
        		22050, 
        		8000};

	}

	public LGEConfigHelper(String manufacturer, String model) {
		super(manufacturer, model);
	}

}
