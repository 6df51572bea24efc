/*
 * Raises the music stream to its maximum and silences the ringer, then puts both back. setVolume
 * records the current music and ring volumes in fields before changing them, and resetVolume
 * writes those recorded values back. The calls must therefore be paired, in that order, on the
 * same instance.
 */
package com.zallatia.unimag.util;

import android.content.Context;
import android.media.AudioManager;

import com.zallatia.unimag.autoconfig.InvalidParameterException;

public class AudioHelper {
	private AudioManager audioManager = null;
	/**
	 * Filled only by setVolume. Until then both saved volumes are 0, so resetVolume would set both
	 * streams to 0.
	 */
	private int currentMediaVolume;
	private int currentRingToneVolume;
	
	public AudioHelper(Context context)
			throws InvalidParameterException {

		// A null context and a missing audio service both raise InvalidParameterException, so a
		// constructed instance always holds a non-null AudioManager.
		if (context == null) {
			throw new InvalidParameterException("Context should not be null");
		}

		if (context != null) {
			audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);

			if (audioManager == null) {
				throw new InvalidParameterException("Cannot create the audio manager instanace.");
			}
		}
	}

	public void setVolume() {
		setMaxMediaVolume();
		muteRingToneVolume();
	}

	public void resetVolume() {
		restoreMediaVolume();
		restoreRingToneVolume();
	}
	

	private void setMaxMediaVolume() {
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The level is saved even when no change follows, so resetVolume restores exactly what was
		// there before.
		currentMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if(currentMediaVolume < maxVolume)	{
			// Passes no flags, so the change is made without showing the system volume UI.
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
		}
	}
	
	
	private void restoreMediaVolume() {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentMediaVolume, 0);
	}
	
	private void muteRingToneVolume() {
		currentRingToneVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
		if(currentRingToneVolume > 0)	{
			audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
		} 
	}
	

	private void restoreRingToneVolume() {
		audioManager.setStreamVolume(AudioManager.STREAM_RING, currentRingToneVolume, 0);
	}

}
