package com.zallatia.unimag.parser;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.wavParser;

import com.zallatia.unimag.autoconfig.ConfigMinorAdjustmentException;
import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.autoconfig.InvalidDataException;
import com.zallatia.unimag.autoconfig.InvalidParameterException;
import com.zallatia.unimag.util.AudioControl;
import com.zallatia.unimag.util.DataUtil;
import com.zallatia.unimag.util.FileUtil;
import com.zallatia.unimag.util.Log;
import com.zallatia.unimag.util.SaveWorker;

import java.util.AbstractQueue;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queues incoming audio arrays and turns them into card data, either through the SDK wavParser or
 * through the preamble, data finder and decoder steps. Arrays may also be handed to a save worker.
 */
public class CommandWaveformParser {

	/** Debug tag */
	public static final String LOG_TAG = "Command";

	private boolean saveWaveformData = true;

	private boolean saveWaveSampleData = false;

	/** The background thread to save the waveform data */
	private SaveWorker saveWorker;

	/** true if save worker thread started */
	private boolean saveWorkerStarted = false;

	/**
	 * Must be set before parseDataSDK is called, because that method reads it without a null
	 * check.
	 */
	private StructConfigParameters _myConfigParams = null;

	/** The queue that holds all incoming arrays */
	private AbstractQueue<byte[]> byteArrayQueue = new ConcurrentLinkedQueue<byte[]>();

	/** The auto config parameter */
	private ConfigParameter configParameter;

	/** The device manufacturer */
	private static String manufacturer = "Unknown Manufacturer";

	/** The device model */
	private static String model = "Unknown Model";

	/** A flag tells whether the phone has SD card */
	private boolean hasSDCard = false;

	/** Read the device information used to name the saved data */
	static {

		// Only these three exceptions are caught. When the lookup fails, the default names stay
		// and are still used to name the save worker.
		try {
			manufacturer = (String) android.os.Build.class.getField(
					"MANUFACTURER").get(new android.os.Build());
			model = (String) android.os.Build.class.getField("MODEL").get(
					new android.os.Build());

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Cleared by a result or by stop() and never set back. After that, the wait and both parse
	 * loops end at once, and the instance does not parse again.
	 */
	private boolean okToRun = true;

	public CommandWaveformParser(ConfigParameter configParameter) {
		super();
		this.configParameter = configParameter;
		hasSDCard = FileUtil.isSDCardPresent();
	}

	/**
	 * Read when the save worker is created and on every added array. A worker that already exists
	 * keeps the log setting it was created with.
	 */
	public void setEnableSaveLog(boolean saveWaveformData) {
		this.saveWaveformData = saveWaveformData;
	}

	public void setStructConfigParameters(
			StructConfigParameters _myConfigParams) {
		this._myConfigParams = _myConfigParams;
	}

	/**
	 * Null arrays are ignored. The whole array is queued for parsing. Start, length and maxPeak
	 * only go to the save worker, which is created and started once, on the first array saved.
	 */
	public void addByteArray(byte[] array, int start, int length, int maxPeak) {

		if (array != null) {
			// Add to the queue
			byteArrayQueue.add(array);

			// Save data if we have SD card
			if ((saveWaveformData || saveWaveSampleData) && hasSDCard) {
				if (saveWorker == null) {
					saveWorker = new SaveWorker("Command-" + manufacturer,
							model);
					saveWorker.setEnableSaveLog(this.saveWaveformData);
				}

				saveWorker.addByteArray(array, start, length, maxPeak,
						configParameter.getOutputFrequency(),
						configParameter.getBaudRate());

				if (!saveWorkerStarted) {
					saveWorker.start();
					saveWorkerStarted = true;
				}
			}

		}

	}

	/**
	 * Returns a queued array at once, even an empty one. Otherwise it polls every 250 ms, skipping
	 * empty arrays, and returns null once okToRun is cleared or audio has stopped. Audio is
	 * checked before the queue, so an array that arrived during the last sleep stays queued.
	 * Interrupts are ignored.
	 */
	protected byte[] waitForNextByteArray() {
		byte[] nextByteArrray = byteArrayQueue.poll();

		if (nextByteArrray != null) {
			return nextByteArrray;
		}

		while (okToRun && (nextByteArrray == null || nextByteArrray.length <= 0)) {
			try {
				// Wait for a quarter second
				Thread.sleep(250);

				// Check if audio has stopped playing
				if (!AudioControl.isStillPlayingAudio()) {
					break;
				}

				nextByteArrray = byteArrayQueue.poll();
			} catch (InterruptedException e) {
				// Keep waiting
			}
		}

		return nextByteArrray;
	}

	/**
	 * Needs setStructConfigParameters first. One wavParser parses each array on its own. The first
	 * non-empty result stops audio, ends parsing and drops queued arrays. Returns null when input
	 * ends.
	 */
	public byte[] parseDataSDK() throws InvalidParameterException {
		byte[] data = null;

		// The short array to hold the value
		short[] byteArrayNum = null;

		// Configure the SDK parser
		wavParser wavParser = new wavParser();
		wavParser.setFrequenceAudio(_myConfigParams.getFrequenceInput());
		wavParser.setParserSwitch(_myConfigParams.getWaveDirection());
		wavParser.set__High(_myConfigParams.get__High());
		wavParser.set__Low(_myConfigParams.get__Low());
		wavParser.set_High(_myConfigParams.get_High());
		wavParser.set_Low(_myConfigParams.get_Low());
		wavParser.sethighThreshold(_myConfigParams.gethighThreshold());
		wavParser.setlowThreshold(_myConfigParams.getlowThreshold());
		wavParser.setdevice_Apm_Base(_myConfigParams.getdevice_Apm_Base());
		wavParser.setMin(_myConfigParams.getMin());
		wavParser.setMax(_myConfigParams.getMax());
		wavParser.setSampleRate(_myConfigParams.getFrequenceInput());
		wavParser.setBaudRate(_myConfigParams.getBaudRate());
		wavParser.setPreAmbleFactor(_myConfigParams.getPreAmbleFactor());

		while (okToRun) {

			// Wait for a new array
			byte[] byteArray = waitForNextByteArray();
			if (byteArray == null) {
				break;
			}

			Log.d(LOG_TAG, "Parsing preamble for the array size ["
					+ byteArray.length + "]");

			byteArrayNum = DataUtil.covertByteArrayToShortArray(byteArray);

			// Parse
			data = wavParser.wavDataParser(byteArrayNum, byteArrayNum.length);
			if (data != null && data.length > 0) {
				// Write out the parsed data
				Log.d(LOG_TAG,
						"[Command] Byte Array:\n" + DataUtil.printByte(data, 8));
				Log.w(LOG_TAG, "[Command] Real Data String:\n"
						+ new String(data));

				// Stop the audio and the parsing
				AudioControl.setStillPlayingAudio(false);

				okToRun = false;
				byteArrayQueue.clear();
				return data;
			}

		} // End while (...)

		byteArrayQueue.clear();

		return null;
	}

	/**
	 * Start the loop to look for preamble.
	 * 
	 * @return the data information.
	 * @throws InvalidParameterException
	 */
	public byte[] parseData() throws InvalidParameterException {
		byte[] data = null;

		// Constructing a preamble parser
		PreambleParser preambleParser = new PreambleParser(configParameter);

		// The short array to hold the value
		short[] masterByteArrayNum = null;

		// The position to start parsing the non preamble data
		int wavePosition = -1;

		// Start the loop
		DataFinder dataFinder;
		DataDecoder decoder;
		// The preamble parser is reused across arrays, so a preamble that starts in one array can
		// be completed in the next. A position of 0 or less counts as not found.
		while (okToRun) {

			// Wait for a new array
			byte[] slaveByteArray = waitForNextByteArray();
			if (slaveByteArray == null) {
				break;
			}

			// Get the master array
			masterByteArrayNum = DataUtil.covertByteArrayToShortArray(slaveByteArray);

			Log.d(LOG_TAG, "Parsing preamble for the array size ["
					+ slaveByteArray.length + "]");

			// Look for preamble point to start
			wavePosition = preambleParser.findPreamble(masterByteArrayNum);

			if (wavePosition <= 0) {

				// The preamble parser is still waiting for more bytes
				if (preambleParser.isPreambleStartFound()) {

					Log.i(LOG_TAG,
							"[Command] Found the preamble start. Continue with the next byte array");

				} else {
					Log.i(LOG_TAG, "[Command] PREAMBLE NOT FOUND");
				}

				// Continue with the next audio track Byte[]
				continue;
			}

			// Found the preamble, we can stop checking the other bytes
			Log.i(LOG_TAG,
					"[Command] ===> FOUND PREAMBLE at position  = "
							+ wavePosition);

			// A new finder and queue for each packet, so nothing from a failed decode is carried
			// into the next attempt.
			dataFinder = new DataFinder(configParameter);

			// Declare a long queue
			LinkedList<short[]> longQueue = new LinkedList<short[]>();

			// The first pass reads from the preamble position, and later passes read from index 0
			// of each following array. If input runs out, whatever was collected is still decoded.
			while (okToRun
					&& dataFinder.extractWaveformData(masterByteArrayNum,
							wavePosition, longQueue)) {

				// ==> IMPORTANT: Set the next slave byte array -->
				// slaveByteArray
				slaveByteArray = waitForNextByteArray();

				if (slaveByteArray == null) {
					// No more master byte array
					break;
				}

				// ==> IMPORTANT: Assigning next to current
				masterByteArrayNum = DataUtil.covertByteArrayToShortArray(slaveByteArray);

				// ==> IMPORTANT: The next traversal will start from index 0
				wavePosition = 0;

				Log.i(LOG_TAG, "[Command] ===> READ ANOTHER "
						+ slaveByteArray.length + " bytes");

			} // End while

			// At this point, the longQueue should contain all waveform data
			// that represent the data packet
			masterByteArrayNum = DataUtil.convertShortArrayQueueToFlatArray(longQueue);

			decoder = new DataDecoder(configParameter);
			// Decode failures are only logged. Data then keeps its earlier value, null or empty,
			// and the outer loop goes on looking for the next preamble.
			try {
				data = decoder.parseData(masterByteArrayNum, 0);

			} catch (ConfigMinorAdjustmentException e) {
				Log.d(LOG_TAG, e.getMessage());

			} catch (InvalidDataException e) {
				Log.d(LOG_TAG, e.getMessage());
			}

			if (data != null && data.length > 0) {
				// Write out the parsed data
				Log.d(LOG_TAG,
						"[Command] Byte Array:\n" + DataUtil.printByte(data, 8));
				Log.w(LOG_TAG, "[Command] Real Data String:\n"
						+ new String(data));

				// Stop the audio and the parsing
				AudioControl.setStillPlayingAudio(false);

				okToRun = false;
				byteArrayQueue.clear();
				return data;

			} // End if (data != null && data.length > 0)

		} // End while (...)

		byteArrayQueue.clear();

		return null;

	}

	/**
	 * Ends waiting and parsing, stops audio and drops queued arrays. This instance cannot be
	 * restarted afterwards.
	 */
	public void stop() {
		okToRun = false;
		AudioControl.setStillPlayingAudio(false);
		byteArrayQueue.clear();
	}
}
