package com.zallatia.unimag.parser;

import com.zallatia.unimag.autoconfig.ConfigParameter;

import java.util.Queue;

/**
 * The data finder that collects the waveform data following the preamble
 * until a long run of values between the data thresholds is found.
 * 
 */
public class DataFinder {

	/** Debug tag */
	public static final String LOG_TAG = "Command";

	/** The auto config parameter */
	private ConfigParameter configParameter;

	/**
	 * The constructor with the parameters found by auto configuration.
	 * 
	 * @param configParameter
	 */
	public DataFinder(ConfigParameter configParameter) {
		super();
		this.configParameter = configParameter;
	}

	/**
	 * Inspects the waveform data from the given position and places it in the
	 * long queue. Stops at the first 200 successive values between the data
	 * thresholds.
	 * 
	 * @param waveformArray
	 * @param preamblePosition
	 * @param longQueue
	 * @return TRUE if the method should continue. FALSE otherwise.
	 */
	public boolean extractWaveformData(short[] waveformArray,
			int preamblePosition, Queue<short[]> longQueue) {

		// Null inputs add nothing and return false.
		boolean shouldContinue = false;

		if (waveformArray == null || longQueue == null) {
			return shouldContinue;
		}

		shouldContinue = true;

		// The number of successive values between the thresholds so far
		int count = 0;

		// Extract the thresholds
		short lowVolt = configParameter.getDataLowThreshold();
		short highVolt = configParameter.getDataHighThreshold();
		int position = preamblePosition;
		// The count starts at zero on every call, so a run split across two arrays is not joined.
		for (; position < waveformArray.length; position++) {

			// Extract the byte value
			short byteVal = waveformArray[position];

			if (byteVal > lowVolt && byteVal < highVolt) {
				count++;

				// 200 successive values between the thresholds end the data
				if (count >= 200) {
					shouldContinue = false;
					break;
				}

			} else {
				// Reset the count so that only successive values are counted
				count = 0;
			}

		}

		// [position - preamblePosition] represents the data to keep
		int arrayLength = position - preamblePosition;

		if (arrayLength > 0) {

			// True only when starting at 0 with no run found. The queue then holds the caller's
			// array itself, not a copy.
			if (arrayLength == waveformArray.length) {
				// if it's the whole array, just place it
				longQueue.add(waveformArray);

			} else {
				// Extract the next smaller array
				short[] smallerArray = new short[arrayLength];

				// Copy from the start position to the position (non
				// inclusive)
				System.arraycopy(waveformArray, preamblePosition,
						smallerArray, 0, arrayLength);

				// Place it in the queue
				longQueue.add(smallerArray);
			}
		}

		return shouldContinue;
	}

}
