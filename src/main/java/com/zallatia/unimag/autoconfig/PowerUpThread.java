/*
 * Plays a looping power-up frame on its own thread until the shared mutex is notified.
 * initializeAudioTrack must run before run, since it sets the output rate and builds the buffer
 * that run passes to playStaticAudio.
 */
package com.zallatia.unimag.autoconfig;

import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.Log;

public class PowerUpThread extends PlayThread {

	private byte[] realBuffer;
	int outputFrequency = 0;
	
	PowerUpThread(final Object mutext, final int powerUpFreq, final ConfigHelper helper) {
		this.mutex = mutext;
		this.waveFrequency = powerUpFreq;
		this.configHelper = helper;
		this.playInfiniteLoop = true;
	}
	
	public void initializeAudioTrack(final int freq) {
		this.outputFrequency = freq;
        // The frame depends on both the sampling rate and the power-up wave frequency.
        this.realBuffer = CommUtil.createPowerUpFrame(this.outputFrequency, waveFrequency);
	}
	
	@Override
	public void run() {
	    // Failures are only logged, so run always returns normally.
	    try {
	    	this.playStaticAudio(this.outputFrequency, this.realBuffer);
	    } catch (final ConfigRetryException e) {
	    	Log.d(LOG_TAG, "Incorrect config problem: ("+ this.outputFrequency + "): " + e.getMessage());
	    } catch (final IllegalArgumentException e ) {
	    	Log.d(LOG_TAG, "PlayAudio problem: (" + this.outputFrequency + "): " + e.getMessage());
	    } catch (final Exception e) {
	    	Log.d(LOG_TAG, "PlayAudio problem: " + e.getMessage());
		}

	}

}
