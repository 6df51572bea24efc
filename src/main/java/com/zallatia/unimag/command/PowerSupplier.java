/*
 * Plays a static 8-bit stereo frame, built by CommUtil.createPowerUpFrame, on a loop through
 * AudioTrack from a background thread. getInstanace keeps one shared instance and replaces it only
 * when the native voice-call sample rate or the wave frequency differs from the stored pair.
 * Before replacing it, the old worker is stopped. start launches a worker only when the static
 * powerWorker slot is empty. stop interrupts that worker and empties the slot. The worker plays
 * until it is interrupted or 30 seconds pass, then stops and releases its track.
 */
package com.zallatia.unimag.command;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.Log;

public class PowerSupplier {
	public static final String LOG_TAG = "PowerSupplier";
	private int outputFrequency = 0;
	private int waveFrequency = 0;
	private static PowerSupplier powerSupplier = null;
	/**
	 * Static, so it is shared by every instance: stopping a replaced instance interrupts whichever
	 * worker is running.
	 */
	private static Thread powerWorker = null;

	private byte[] powerFrame;

	private PowerSupplier(int outputFrequency, int waveFrequency) {
		this.outputFrequency = outputFrequency;
		this.waveFrequency = waveFrequency;
		// The outputFrequency argument is replaced by the device's native sample rate. The stored
		// value is that rate, so the comparison in getInstanace checks it against the native
		// rate rather than the caller's argument.
		this.outputFrequency = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL);
		this.powerFrame = CommUtil.createPowerUpFrame(this.outputFrequency, this.waveFrequency);
	}

	public synchronized static PowerSupplier getInstanace(int outputFrequency, int waveFrequency) {
		if (powerSupplier != null) {
			// Either mismatch discards the cached instance, so a rate change on the device
			// rebuilds the frame at the new rate.
			if (powerSupplier.outputFrequency != AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_VOICE_CALL) || powerSupplier.waveFrequency != waveFrequency) {
				if (powerSupplier != null ) {
					powerSupplier.stop();
				}
				powerSupplier = null;
			}
		}

		if (powerSupplier == null) {
			powerSupplier = new PowerSupplier(outputFrequency, waveFrequency);
		}

		return powerSupplier;
	}

	public synchronized void start() {
		if (powerWorker == null) {
			powerWorker = new Thread(new PowerThread());
			powerWorker.setName("Power Worker");
			powerWorker.start();
		}
	}

	public synchronized void stop() {
		if (powerWorker != null ) {
			powerWorker.interrupt();
			powerWorker = null;
		}
	}

	class PowerThread implements Runnable {

		@Override
		public void run() {
			// Clears the shared AudioControl flag that ResponseReceiver's read loop checks.
			AudioControl.setStillPlayingAudio(false);


			// MODE_STATIC with a buffer exactly the frame's length, so the whole frame fits in one
			// write before play.
			AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, outputFrequency, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, powerFrame.length, AudioTrack.MODE_STATIC);

			
			int state = audioTrack.getState();
			
			if( state == AudioTrack.STATE_UNINITIALIZED ) {
				Log.w(LOG_TAG, "PowerThread was not initialized properly. State = [" + state + "]");
				audioTrack.release();
				return;
			}

			
			// Ensure loop points are multiple of 2 for stereo or float because one
			// sample is 2 samples or 2 elements.
			int loopLength = 0;
			// Example: a frame of 1003 bytes gives 501 - 1 = 500, and 1000 bytes gives 500 - 0 =
			// 500. A loop count of -1 repeats forever.
			loopLength = (powerFrame.length / 2) - ((powerFrame.length / 2) % 2);
			int returnValue = audioTrack.setLoopPoints(0, loopLength, -1);
			
			if (returnValue != AudioTrack.SUCCESS) {
				Log.w(LOG_TAG, "PowerThread was Unable to set loop points");
				audioTrack.release();
				return;
			}

			audioTrack.flush();
			audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
			
			audioTrack.write(powerFrame, 0, powerFrame.length);

			// start playing
			audioTrack.play();

			Log.d(LOG_TAG, "PowerThread starts providing power");

			try {
				synchronized (this) {
					// Bounded wait: playback ends after 30 seconds even if stop is never called.
					// stop's interrupt wakes it early.
					wait(30000);
				}
			} catch (InterruptedException e) {
				Log.d(LOG_TAG, "PowerThread stops providing power");
			}

			// stop audio
			audioTrack.stop();

			audioTrack.flush();

			// release audio resource
			audioTrack.release();

			Log.d(LOG_TAG, "PowerThread completed!");
		}

	}

}
