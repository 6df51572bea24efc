/*
 * Loading this class makes its static block replace the inherited input frequency, output
 * frequency and baud rate lists with its own orderings.
 */
package com.zallatia.unimag.autoconfig;

public class MotorolaConfigHelper extends ConfigHelper {    
	
	static {
    	
        INPUT_FREQUENCY_LIST = new int[] { 
        		32000, 
        		24000, 
        		22050, 
        		48000, 
        		44100, 
        		};

        OUTPUT_FREQUENCY_LIST = new int[] { 24000, 48000, 44100};

        // Baud rates are listed in the order 4800, 9600, then 2400.
        BAUD_RATE_LIST = new int[] { 4800, 9600, 2400 };
	}

	public MotorolaConfigHelper(String manufacturer, String model) {
		super(manufacturer, model);
	}
}
