package com.zallatia.unimag.autoconfig;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.Log;

/**
 * Records 16-bit mono PCM from the microphone and hands each chunk to the WaveformParser. It stops
 * when playback stops or after 0x40000 bytes. It runs either with a ConfigHelper choosing buffer
 * sizes or with a fixed ConfigParameter.
 */
public class RecordThread implements Runnable {

	/* Log Tag */
	public final static String LOG_TAG = "AutoConfig";
	
	public final static int RECORD_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	public final static int PCM_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	
	private int	readBufferSize 	= 0;
	
	private int inputFrequency = 0;
	private int audioRecordBufferSize = 0;
	private AudioRecord audioRecord = null;
	
	private Object recordMutex;
	private Object playMutex;
	private WaveformParser waveformParser;
	
	private ConfigHelper configHelper = null;
	private ConfigParameter configParameter = null;
	
	/**
	 * @param parser: the WaveFormParser to use
	 * @param recordMutex: the object which is this threads Mutex
	 * @param playMutex: the object which is associated with the associated Play thread
	 * @param helper: the ConfigHelper which is how the audio configuration is determined
	 */
	RecordThread(WaveformParser parser, Object recordMutex, Object playMutex, ConfigHelper helper) {
		this.waveformParser = parser;
		this.recordMutex = recordMutex;
		this.playMutex = playMutex;
		this.configHelper = helper;
	}
	
	/**
	 * @param parser: the WaveFormParser to use
	 * @param recordMutex: the object which is this threads Mutex
	 * @param playMutex: the object which is associated with the associated Play thread
	 * @param config: the ConfigParameter which is how the audio configuration is determined
	 */
	RecordThread(WaveformParser parser, Object recordMutex, Object playMutex, ConfigParameter config) {
		this.waveformParser = parser;
		this.recordMutex = recordMutex;
		this.playMutex = playMutex;
		this.configHelper = null;
		this.configParameter = config;
	}
	
	/**
	 * Returns null when the thread was built with a ConfigHelper.
	 */
	public ConfigParameter getConfigParameter() {
		return this.configParameter;
	}
	
	/**
	 * Call this before run(). With recordFreq 0 no AudioRecord is created, and run() then only
	 * notifies the record mutex.
	 */
	public void initializeAudioRecord(final int recordFreq) throws ConfigMinorAdjustmentException {
		int			minBufferSize 	= 0;
		int			freqToCheck		= recordFreq;
		/* min buffer size for the mono configuration; stays 0 unless the fallback below computes it */
		int			monoMinBufferSize	= 0;
		
		try {
			if (freqToCheck != 0) {
				/*
				 * Before allowing our app to attempt to spawn an AudioRecord object, lets query the device
				 * for the frequency. If the frequency is not supported then throw an exception!
				 */

				minBufferSize = AudioRecord.getMinBufferSize(freqToCheck, RECORD_CHANNEL, PCM_ENCODING);
				
				/*
				 * A non-positive value is an error code returned by the platform
				 */
				if (minBufferSize <= 0) {
					// Advances the helper's buffer-size sequence; the returned size is discarded.
					if (this.configHelper != null) {
						this.configHelper.getNextAudioBufferSize(4096);
					}
					// The generic handler below catches this too. It also advances the helper's
					// read buffer size and rethrows with the same message.
					throw new ConfigMinorAdjustmentException("Audio device has an invalid minimum buffer size : " + minBufferSize);
				} 

				if (this.configHelper != null) {
					this.audioRecordBufferSize = this.configHelper.getNextAudioBufferSize(minBufferSize);
				} else {
					this.audioRecordBufferSize = this.configParameter.getAudioRecordBufferSize();
					if (this.audioRecordBufferSize <= 0) {
						monoMinBufferSize = AudioRecord.getMinBufferSize(freqToCheck, AudioFormat.CHANNEL_CONFIGURATION_MONO, PCM_ENCODING);
						// Derived sizes are stored back into the config. Example: a minimum of
						// 1024 bytes gives a record buffer of 16384 and a read buffer of 4096.
						this.audioRecordBufferSize = monoMinBufferSize * 16;
						this.configParameter.setAudioRecordBufferSize(this.audioRecordBufferSize);
					}
				}
				
				Log.i(LOG_TAG, "Trying with Input Frequency = [" + freqToCheck + "]");
				Log.i(LOG_TAG, "Trying with Minimun Buffer  = [" + minBufferSize + "]");	
				Log.d(LOG_TAG, "Trying with Buffer  = [" + audioRecordBufferSize + "]");	

				/*
				 * Attempt to spawn the AudioRecord object.
				 */
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, freqToCheck, RECORD_CHANNEL, PCM_ENCODING, audioRecordBufferSize);
				if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
					// The native resources are released before the reference is dropped.
					audioRecord.release();
					audioRecord = null;
					
					// The generic handler below rethrows this the same way.
					throw new ConfigMinorAdjustmentException("Audio Record was not created properly");
				}
				
				inputFrequency 			= freqToCheck;
				
				Log.d(LOG_TAG, "Record Thread: Input Frequency = [" + inputFrequency + "]");	
				Log.d(LOG_TAG, "Record Thread: Minimum Buffer  = [" + minBufferSize + "]");	
				Log.i(LOG_TAG, "Record Thread: Audio Record Buffer  = [" + audioRecordBufferSize + "]");	
			}
			
		} catch (final IllegalArgumentException e) {
			Log.i(LOG_TAG, "Record Thread: " + e.getMessage());
			if (audioRecord != null) {
				audioRecord.release();
				audioRecord = null;
			}
			
			if (this.configHelper != null) {
				this.configHelper.getNextReadBufferSize();
			}

			throw new ConfigMinorAdjustmentException(e.getMessage()); 
		} catch (final Exception e) {
			Log.i(LOG_TAG, "Record Thread: " + e.getMessage());
			if (audioRecord != null) {
				audioRecord.release();
				audioRecord = null;
			}
			
			if (this.configHelper != null) {
				this.configHelper.getNextReadBufferSize();
			}

			throw new ConfigMinorAdjustmentException(e.getMessage()); 
		}
		
		/*
		 * Define the base buffer that will be used for reading operations
		 */
		if (this.configHelper != null) {
			// The helper is asked here only after a successful setup, so each attempt takes the
			// next read size.
			this.readBufferSize = this.configHelper.getNextReadBufferSize();
		} else {
			this.readBufferSize = (int) configParameter.getReadBufferSize();
			if (this.readBufferSize <= 0) {
				this.readBufferSize = minBufferSize * 4;
				configParameter.setReadBufferSize(this.readBufferSize);
			}
		}
		Log.i(LOG_TAG, "Record Thread: Read Record Buffer  = [" + this.readBufferSize + "]");	
	}
	
	@Override
	public void run() {
		
		if(recordMutex == null) {
			Log.w(LOG_TAG, "Record Thread: record mutex is null");			
			return;
		}

		if (audioRecord != null && inputFrequency > 0) {
			int lastWriteBytes = 0;
			int totalNumberReadBytes = 0;
			// 262144 bytes of 16-bit mono is 131072 samples, about 3 seconds at 44100 Hz.
			final int totalRequestedReadSize = 0x40000;
			Log.v(LOG_TAG, "RecordThread starts to record");
			// Recording is already running when the waiting thread is notified.
			audioRecord.startRecording();
			
			synchronized (recordMutex) {
				Log.v(LOG_TAG, "RecordThread is ready. Notifying the main thread...");
				recordMutex.notify();
			}

			synchronized (this.playMutex) {
				try {
					Log.v(LOG_TAG, "RecordThread waits for the PlayThread...");
					// Waits for a notify on playMutex. An interrupt goes straight on to reading.
					this.playMutex.wait();
				} catch (InterruptedException e) {
					Log.v(LOG_TAG, "RecordThread is interrupted");
				}
			}
			
			Log.d(LOG_TAG, "RecordThread starts to read");	
			final byte[] receivedAudio 	= new byte[this.readBufferSize];
			
			try {
				while ((AudioControl.isStillPlayingAudio()) 
						&& (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)) {
					lastWriteBytes = audioRecord.read(receivedAudio, 0, this.readBufferSize);
					totalNumberReadBytes += lastWriteBytes;
						
					/*
					 * Stop the playback once enough audio has been read
					 */
					Log.v(LOG_TAG, "Read " + lastWriteBytes + "/" + this.readBufferSize + "(" + totalNumberReadBytes + ")" + " bytes");	
					// The chunk that crosses the limit is not passed to the parser. notifyAll on
					// playMutex releases anything waiting on it.
					if (totalNumberReadBytes > totalRequestedReadSize) {
						synchronized (this.playMutex) {
							this.playMutex.notifyAll();
						}
						break;
					} 
					
					if (lastWriteBytes > 0) {
						// The data is copied because receivedAudio is reused on the next read, so
						// the parser gets its own array. read returns a negative code on error,
						// and such a chunk is never parsed.
						byte[] writtenData = new byte[lastWriteBytes];
						System.arraycopy(receivedAudio, 0, writtenData, 0, lastWriteBytes);
						waveformParser.addByteArray(writtenData ,inputFrequency, audioRecordBufferSize, this.readBufferSize);
					}

				}
			}  catch (final Exception e) {
				e.printStackTrace();
				Log.w(LOG_TAG, e.toString());			
			}
			
			/*
			 * Before releasing the AudioRecord object make sure we stop it so that all system
			 * level resources are cleaned up as well
			 */
			if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
				audioRecord.stop();
			}
			audioRecord.release();
			audioRecord = null;
		} 
		
		/*
		 * Either the recording completed or the setup was invalid. Either way
		 * the lock needs to be notified so that waiting threads wake up
		 */
		synchronized (this.recordMutex) {
			recordMutex.notifyAll();
		}

		Log.d(LOG_TAG, "******RecordThread completed!");
	}

}
