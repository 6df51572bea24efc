package com.zallatia.unimag.autoconfig;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.CommUtil;
import com.zallatia.unimag.util.Log;

/*
 * This class represents our thread associated with playing audio on the
 * device's default sound card. Furthermore, as the primary purpose of this
 * class is to output a sound wave to initialize device magstripe readers into
 * processing mode, it will continue playing until the associated
 * mutex has been notified. This class is abstract in nature
 * and needs to implement the public void run() method where appropriate logic
 * is placed in order to generate a valid series of wave forms.
 *
 */
public abstract class PlayThread implements Runnable {
	
	/* Log Tag */
	static final String LOG_TAG = "AutoConfig";
	
	/**
	 * PowerUpThread's constructor replaces this default before the frame is built.
	 */
	int waveFrequency = CommUtil.PowerUpFrequency.PowerupWith2_4K;
	boolean playInfiniteLoop = true; /* we will just play noise until we are done */
	
	ConfigHelper configHelper = null;
	
	/*
	 * This lock is intended to work in a similar manner to how the Record Thread
	 * lock works
	 */
	Object mutex = null;
	
	/**
     * This method will automatically generate a valid audio track which can then be used for
     * readback purposes. It plays until the mutex is notified or, without a mutex, for three seconds.
     * 
	 * @param outputFrequency: the sampling frequency to use
	 * @param audioBuffer: the audio buffer used by the audio track for storage
	 * @throws ConfigRetryException: if the loop points cannot be set
	 */
	public void playStaticAudio(final int outputFrequency, final byte[] audioBuffer) throws ConfigRetryException {
		
        // In MODE_STATIC the whole 8-bit stereo buffer is written once before play, so the track
        // size equals audioBuffer.length.
        AudioTrack audioOutTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC, outputFrequency, 
                AudioFormat.CHANNEL_OUT_STEREO, 
                AudioFormat.ENCODING_PCM_8BIT, 
                audioBuffer.length, 
                AudioTrack.MODE_STATIC);
        
        final int audioState = audioOutTrack.getState();
        
        /*
         * Make sure we can run the audio mode
         */
        if (audioState == AudioTrack.STATE_UNINITIALIZED) {
        	Log.w(LOG_TAG, "PlayThread was not initialized properly. State = [" + audioState + "]");
        	/*
        	 * Check to see if our mutex is enabled and if so then lets tell the other threads
        	 * not to wait for us
        	 */
			if (this.mutex != null) {
				synchronized (mutex) {
					Log.d(LOG_TAG, "Invalid AudioTrack state. Notify others");
					mutex.notifyAll();
				}
			}
			
        	// Returns without playing and without setting the still-playing flag.
        	return;
        }
        
        /*
         * Make artificial audio loop points
         */
        if (playInfiniteLoop) {
	        /*
	         * We need to do this because the end sample and start sample MUST be less than
	         * the total number of samples, so lets make sure we do not cause
	         * an invalid operation.
	         */
	        final int offset = (audioBuffer.length / 2);
	        final int loopStartSample = 0;
	        // 8-bit stereo uses two bytes per frame, so the buffer holds length/2 frames, and the
	        // end is rounded down to an even frame. Example: 1002 bytes gives 501 frames and a
	        // loop end of 500.
	        final int loopEndSample = (offset - (offset % 2));
	        // A count of -1 repeats the loop until the track is stopped.
	        final int nLoops = -1;
	        
	        int loopResult = audioOutTrack.setLoopPoints(loopStartSample, loopEndSample, nLoops);
	        if (loopResult != AudioTrack.SUCCESS) {
				audioOutTrack.release();
				throw new ConfigRetryException("Unable to set the loop point at " + offset + ". Error Code = " + loopResult);
			}
        }
		
		AudioTrack	audioTrack 				= null;
		float		streamLevel 			= AudioTrack.getMaxVolume();
		
		/*
		 * Set the playback volume to its max value
		 */
		audioTrack = audioOutTrack;
		audioTrack.setStereoVolume(streamLevel, streamLevel);
		
		audioTrack.write(audioBuffer, 0, audioBuffer.length);

		/*
		 * Check to see if our mutex is enabled and if so then lets tell the main thread
		 * that we can now start to record
		 */
		// The lock is held from the ready notification until the wait below, so a stop
		// notification cannot arrive before this thread is waiting.
		final Object lock = (this.mutex != null) ? this.mutex : new Object();
		synchronized (lock) {
		if (this.mutex != null) {
			synchronized (mutex) {
				Log.d(LOG_TAG, "PlayThread is ready. Notify others");
				mutex.notifyAll();
			}
		}
		
		try {
			// Playback starts 200 ms after the ready notification. An interrupt only shortens this
			// pause.
			Thread.sleep(200);
		} catch (InterruptedException e) {
			
		}
		
		/*
		 * Now we actually start playing our static audio.
		 */
        audioTrack.getState();
		// The flag is set before play and cleared only after release. RecordThread keeps reading
		// only while it is true.
		AudioControl.setStillPlayingAudio(true);
		Log.d(LOG_TAG, "PlayThread starts playing audio");
		audioTrack.play();
		
		/*
		 * Keep playing until notified, or for a fixed time when there is no mutex
		 */
		if (this.mutex != null) {
			synchronized (mutex) {
				try {
					// There is a single wait. The first notify on the mutex, or an interrupt, ends
					// playback.
					mutex.wait();
				} catch (InterruptedException e) {
					
				}
			}
		} else {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				
			}
		}
					
		}
		/*
		 * General release and cleanup code
		 */
		audioTrack.stop();
		// The track is stopped before release. It cannot be used again after release.
		audioTrack.flush();
		audioTrack.release();

		Log.d(LOG_TAG, "******PlayThread completed!");
		AudioControl.setStillPlayingAudio(false);
		return;
	}

}
