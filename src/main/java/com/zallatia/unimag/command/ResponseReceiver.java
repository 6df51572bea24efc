/*
 * Records mono 16-bit PCM from the microphone and hands each chunk to a CommandWaveformParser.
 * initialize must run before run: it reads the rate and sizes from ConfigParameter, creates the
 * AudioRecord with retries, and builds the byte-array pool. run reads until stopReceiver clears
 * okToRun, until the shared AudioControl flag goes false, or until the read limit is hit. It then
 * releases the recorder and nulls it, so a second run returns at once.
 */
package com.zallatia.unimag.command;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.autoconfig.InvalidParameterException;
import com.zallatia.unimag.parser.CommandWaveformParser;
import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.ByteArrayPool;
import com.zallatia.unimag.util.Log;

public class ResponseReceiver extends CommandWorker {
	public static final String LOG_TAG = "Command";

	public final static int RECORD_CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	public final static int PCM_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

	private int inputFrequency = 0;
	private int audioRecordBufferSize = 0;
	private AudioRecord audioRecord = null;

	/**
	 * Read limit per run; a tenth of it also sets the pool size.
	 */
	int NUMBER_OF_READ = 80;

    ByteArrayPool byteArrayPool;

	int readBufferSize;

	private CommandWaveformParser waveformParser;

	private ConfigParameter configParameter;

	public ResponseReceiver(ConfigParameter configParameter, CommandWaveformParser waveformParser) {
		this.configParameter = configParameter;
		this.waveformParser = waveformParser;
	}

	public void initialize() throws Exception {
		inputFrequency = configParameter.getInputFrequency();

		// The recorder buffer is four times the configured size.
		audioRecordBufferSize = configParameter.getAudioRecordBufferSize() * 4;

		try {
			int minRecordBufferSize = AudioRecord.getMinBufferSize(
					inputFrequency, RECORD_CHANNEL, PCM_ENCODING);
			// getMinBufferSize reports errors as negative codes, so zero or below is rejected as
			// an invalid device.
			if (minRecordBufferSize > 0) {

				int volume = 0;

				// Up to ten attempts. A failed attempt i sleeps 300*i ms (0, 300, … 2700) before
				// retrying, and the tenth failure throws.
				for (int i = 0; i < 10; i++) {
					this.audioRecord = new AudioRecord(
							MediaRecorder.AudioSource.MIC, inputFrequency,
							RECORD_CHANNEL, PCM_ENCODING, audioRecordBufferSize);

					if (this.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
						break;
					} else {
						this.audioRecord.release();
						Thread.sleep(volume);
						volume += 300;
						this.audioRecord = null;

						if (i >= 9) {
							throw new InvalidParameterException(
									"Audio Record was not created properly");
						}
					}
				}
			} else {
				throw new InvalidParameterException(
						"Audio device has an invalid minimum buffer size : "
								+ minRecordBufferSize);
			}
		}

		catch (IllegalArgumentException e) {
			Log.i(LOG_TAG,
					"Record Thread: " + e.getMessage());
			if (audioRecord != null) {
				audioRecord.release();
				audioRecord = null;
			}
			throw e;
		}

		catch (Exception e) {
			Log.i(LOG_TAG,
					"Record Thread: " + e.getMessage());
			if (audioRecord != null) {
				audioRecord.release();
				audioRecord = null;
			}
			throw e;
		}

		
		readBufferSize = configParameter.getReadBufferSize();
        // With NUMBER_OF_READ at 80, this is a pool of 8 arrays of readBufferSize bytes each.
        byteArrayPool = new ByteArrayPool(NUMBER_OF_READ / 10, readBufferSize);

	}

	public void stopReceiver() {
		// The loop sees this only at its next condition check, after the current blocking read
		// returns.
		okToRun = false;
		AudioControl.setStillPlayingAudio(false);
	}
	
	
	@Override
	public void run() {
		
		if (audioRecord == null) {
			return;
		}

		AudioControl.setStillPlayingAudio(true);
		Log.v(LOG_TAG, "ResponseReceiver starts to record");

		audioRecord.startRecording();

		Log.d(LOG_TAG, "ResponseReceiver starts to read");
		
		int readCount = 0;
		int bytesRead = 0;
        int readTotalBytes = 0;

		try {
			while (okToRun && AudioControl.isStillPlayingAudio()) {
				
				readCount++;
				// On the 81st pass the flag is cleared, but that pass still reads, so a run makes
				// at most 81 reads.
				if(readCount > NUMBER_OF_READ){
					AudioControl.setStillPlayingAudio(false);
				}
				
                byte[] tempByteArray = byteArrayPool.get();

                bytesRead = audioRecord.read(tempByteArray, 0, this.readBufferSize);
                readTotalBytes += bytesRead;

                Log.v(LOG_TAG, "Read " + bytesRead + '/' + this.readBufferSize + "(" + readTotalBytes + ")" + " bytes");

                if (bytesRead > 0) {
                    // Full reads pass the pool array as is. Short reads are copied into an
                    // exact-length array so the parser gets only valid bytes. Zero or negative
                    // results are skipped.
                    if(bytesRead == this.readBufferSize) {
                        waveformParser.addByteArray(tempByteArray, inputFrequency, audioRecordBufferSize, readBufferSize);
                    } else {
                        byte[] smallTempBytes = new byte[bytesRead];
                        System.arraycopy(tempByteArray, 0, smallTempBytes, 0, bytesRead);
                        waveformParser.addByteArray(smallTempBytes, inputFrequency, audioRecordBufferSize, readBufferSize);
                    }
                }
			}
		} catch (Exception e) {
		    e.printStackTrace();
			Log.w(LOG_TAG, "READING EXCEPTION: "+ e.toString());
		}
        

		// stop is called only on an initialized recorder, but release always runs.
		if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
			audioRecord.stop();
		}
		audioRecord.release();
		audioRecord = null;

		Log.d(LOG_TAG, "******ResponseReceiver completed!");
	}
}
