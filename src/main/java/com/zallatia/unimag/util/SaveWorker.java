/*
 * Background thread that drains a concurrent queue of raw audio byte buffers into log files under
 * /sdcard/. Producers call addByteArray, which queues a buffer and records the capture settings
 * used in file names. run then polls buffers until the queue is empty, writing each one to a .wav
 * file when enabled by setEnableSaveLog, and to a CSV of counter and 16-bit sample rows when the
 * sample flag is set. Both files are created on the first buffer and closed in run's finally
 * block, so buffers should be queued before the thread is started.
 */
package com.zallatia.unimag.util;

import java.io.IOException;
import java.util.AbstractQueue;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

/***
 * 
 * This class is used to save the converted digital wave data to text or wav file
 *
 */
public class SaveWorker extends Thread {
	public static final String LOG_TAG = "SaveWorker";

	/**
	 * Only used in the .wav file name, after DataUtil.removeSpace.
	 */
	private String manufacturer = "Unknown Manufacturer";
	private String model = "Unknown Model";
	/**
	 * Capture settings, overwritten by every addByteArray call. The values current when a file is
	 * first created go into its name, and inputFrequency also goes into the wave header.
	 */
	private int inputFrequency;
	private int audioRecordBufferSize;
	private int readBufferSize;
	private int outputFrequency;
	private int baudRate;

	private boolean saveWaveformData = false; // write wave data to *.wav file
	private boolean saveWaveSampleData = false; // write wave data to *.csv file
	/**
	 * Counts CSV rows, one per byte pair rather than per byte, and serves as each row's index.
	 */
	private int waveSampleCounter = 0; // total written counter of wave data;

	// data already decoded, but may not been parsed yet.
	private AbstractQueue<byte[]> byteArrayQueue = new ConcurrentLinkedQueue<byte[]>();
	private WaveFileSaver waveFileSaver; // save to wav file
	private TextFileSaver waveSampleSaver; // save to csv file

	public SaveWorker(String manufacturer, String model) {
		this.manufacturer = manufacturer;
		this.model = model;
		this.setName(LOG_TAG);
	}

	public void setEnableSaveLog(boolean enabled) {
		this.saveWaveformData = enabled;
	}

	/**
	 * Queues the buffer for run. The queue is a ConcurrentLinkedQueue, so this can be called from
	 * another thread while run polls.
	 */
	public void addByteArray(byte[] bytes, int inputFrequency, int size, int extraSize, int outputFrequency, int baudRate) {
		this.inputFrequency = inputFrequency;
		this.audioRecordBufferSize = size;
		this.readBufferSize = extraSize;
		this.outputFrequency = outputFrequency;
		this.baudRate = baudRate;

		this.byteArrayQueue.add(bytes);
	}

	public void run() {
		try {
			while(true) {
				try {
					// An empty queue ends the thread, so a run that starts before any data
					// arrives, or catches up with the producer, stops and closes both files.
					byte[] bytes = this.byteArrayQueue.poll();
					if (bytes == null) {
						return;
					}		
					if (saveWaveformData) {
						saveWaveFile(bytes, inputFrequency); // in /sdcard/
					}
					if (saveWaveSampleData) {
						saveWaveSampleFile(bytes,inputFrequency,audioRecordBufferSize,readBufferSize); // in /sdcard/
						Log.d(LOG_TAG, "Written " + this.waveSampleCounter + " samples");
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "WaveformParser:waveSampleSaver.run(): " + e.getMessage());
					return;
				}
			}
		} finally {
			// the queue is drained, close the output files
			if (waveFileSaver != null) {
				try {
					waveFileSaver.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "WaveformParser:waveFileSaver.close(): " + e.getMessage());
				}
			}

			if (waveSampleSaver != null) {
				try {
					waveSampleSaver.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "WaveformParser:waveSampleSaver.close(): " + e.getMessage());
				}
			}
		}
	}

	private void saveWaveFile(byte[] encodedData, int frequency) {
		// The file is created on the first buffer. If creation fails the saver stays null, and the
		// next buffer tries again under a new timestamped name.
		if (waveFileSaver == null) {
			String dateString = FileUtil.getDateFilename(new Date());
			String fileName = "IDT_UniMag_Log_Wave_" + DataUtil.removeSpace(manufacturer) + "-" + DataUtil.removeSpace(model);
			fileName += "_" + dateString + "_" + frequency;
			fileName += "-" + audioRecordBufferSize + "-" + readBufferSize;
			fileName += "_" + outputFrequency;
			fileName += "_" + baudRate;
			fileName += ".wav";

			try {
				waveFileSaver = new WaveFileSaver("/sdcard/" + fileName, frequency);
			} catch (Exception e) {
				Log.e(LOG_TAG, "WaveformParser saveWaveFile(create): " + e.getMessage());
			}
		}

		if (waveFileSaver != null) {
			try {
				waveFileSaver.write(encodedData);
			} catch (IOException e) {
				Log.e(LOG_TAG, "WaveformParser saveWaveFile(save)): " + e.getMessage());
			}
		}
	}

	private void saveWaveSampleFile(byte[] encodedData, int frequency, int size, int extraSize) {
		if (waveSampleSaver == null) {
			String dateString = FileUtil.getDateFilename(new Date());
			String fileName = "AutoWav_" + frequency + "-" + size + "-" + extraSize;
			fileName += "_" + dateString + ".csv";
			try {
				waveSampleSaver = new TextFileSaver("/sdcard/" + fileName);
			} catch (Exception e) {
				Log.e(LOG_TAG, "WaveformParser saveWaveSampleFile(create): " + e.getMessage());
			}
		}

		if (waveSampleSaver != null) {
			// Bytes are read in pairs, with i advanced twice per pair. A 5-byte buffer gives pairs
			// 0-1 and 2-3 as two rows, and the odd byte 4 is dropped.
			for (int i = 0; i < encodedData.length; i++) {
				if ((i + 1) < encodedData.length) {
					short sampleData = DataUtil.shortFrom2Byte(encodedData[i],encodedData[i+1]);

					try {
						waveSampleSaver.write(new StringBuilder().append(this.waveSampleCounter).append(",").append(sampleData)
								.append("\n").toString());
						this.waveSampleCounter++;
					} catch (IOException e) {
						Log.e(LOG_TAG, "WaveformParser saveWaveSampleFile(save): " + e.getMessage());
					}
					// skip the second byte of the pair
					i++;
				}
			}
		}
	}
}
