package com.zallatia.unimag.autoconfig;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.wavParser;

import com.zallatia.unimag.parser.DataDecoder;
import com.zallatia.unimag.parser.PreambleParser;
import com.zallatia.unimag.util.DataUtil;
import com.zallatia.unimag.util.FileUtil;
import com.zallatia.unimag.util.Log;
import com.zallatia.unimag.util.SaveWorker;

import java.util.AbstractQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Collects captured audio chunks and decodes them in one of two ways. With a ConfigHelper,
 * parseData sweeps amplitude bases. Without one, it uses a single fixed ConfigParameter.
 * parseDataSDK instead hands the samples to wavParser, configured from StructConfigParameters.
 */
public class WaveformParser {
    public static final String LOG_TAG = "AutoConfig";
    
    private String manufacturer = "Unknown Manufacturer";
    private String model = "Unknown Model";
    
    public static final double sampleCountVariance = 0.6d;
    
    private ConfigHelper configHelper = null;
    
    private boolean saveWaveformData = true;
    private boolean saveWaveSampleData = false;
    private boolean saveWorkerStarted = false;
    
    private SaveWorker saveWorker;
    
    private ConfigParameter configParameter = null;
    private  StructConfigParameters _myConfigParams= null;

    private AbstractQueue<byte[]> byteArrayQueue = new ConcurrentLinkedQueue<byte[]>();

    /**
     * The default Constructor.
     * @param manufacturer
     * @param model
     * @param configHelper
     * @throws InvalidParameterException
     */
    public WaveformParser(String manufacturer, String model, 
	    ConfigHelper configHelper) throws InvalidParameterException{
	super();
	this.manufacturer = manufacturer;
	this.model = model;
	// Only this constructor rejects a null helper. The SDK constructor leaves the helper null,
	// which selects the fixed-parameter branch in parseData.
	if (null==configHelper) throw new InvalidParameterException("ConfigParamter can not be null");
	this.configHelper = configHelper;
    }

    /**
     * The SDK Constructor.
     * @param manufacturer
     * @param model
     * @param configParameter
     * @throws InvalidParameterException
     */
    public WaveformParser(String manufacturer, String model, 
	    ConfigParameter configParameter) throws InvalidParameterException{
    	super();
    	this.manufacturer = manufacturer;
    	this.model = model;
    	this.configHelper = null;
    	this.configParameter = configParameter;
    }    
    /**
     * Sets whether the captured data should be saved to a text file on the SD card. 
     * <br/>NOTE: the SD card must be present in order to save the data.
     * @param saveWaveformData <i>(true)</i> to save the captured data, 
     * <i>(false)</i> otherwise.
     */
    public void setEnableSaveLog(boolean saveWaveformData) {
	this.saveWaveformData = saveWaveformData;
    }

    /**
     * Sets the configured parameters used by parseDataSDK.
     * @param _Params
     */
    public void setStructConfigParameters(StructConfigParameters _Params) {
    	_myConfigParams = _Params;
    }    
    
    /**
     * Adds a byte array containing new waveform data to be analyzed in the parseData method.
     * @param arr The byte array containing the waveform data.
     */
    public void addByteArray(byte[] arr, int arrType, int arrTypeLength, int deviceType) {
	// Null arrays are ignored. Non-null arrays are always queued for parsing, even when saving is
	// off.
	if (null != arr) {
	    this.byteArrayQueue.add(arr);
	    // Saving needs an SD card and at least one of the save flags.
	    if (FileUtil.isSDCardPresent() && (saveWaveformData || saveWaveSampleData)) {
		if (saveWorker == null) {
		    saveWorker = new SaveWorker(manufacturer, model);
		    saveWorker.setEnableSaveLog(saveWaveformData);
		}
		// Frequency and baud rate come from the helper when there is one, otherwise from
		// configParameter.
		if (configHelper != null)
		    saveWorker.addByteArray(arr, arrType, arrTypeLength, 
			deviceType, configHelper.getCurrentOutputFrequency(), configHelper.getCurrentBaudRate());
		else 
		    saveWorker.addByteArray(arr, arrType, arrTypeLength, 
					     deviceType, configParameter.getOutputFrequency(), configParameter.getBaudRate());
		// start the SaveWorker if it has not been started
		if (!saveWorkerStarted) {
		    saveWorker.start();
		    saveWorkerStarted = true;
		}
	    }
	}
    }
    
    /**
     * Analyzes the queued waveform data with the configured wave parser.
     * @return <i>(true)</i> if the decoded data starts with the expected prefix, <i>(false)</i> otherwise.
     */
    public boolean parseDataSDK() 
    	throws com.zallatia.unimag.autoconfig.ConfigRetryException, InvalidDataException, InvalidParameterException, com.zallatia.unimag.autoconfig.ConfigMinorAdjustmentException{    	
		String realData = "";
		// Concatenates every queued chunk in queue order, e.g. chunks of 4 and 6 bytes give a
		// 10-byte buffer.
		Object[] objArray = byteArrayQueue.toArray();
		byte[][] queueByteArrayArray = new byte[objArray.length][];
		int byteCounter = 0;
		for (int k = 0; k < objArray.length; k++) {
			queueByteArrayArray[k] = (byte[]) objArray[k];
			byteCounter += queueByteArrayArray[k].length;
		}
		byte[] byteArray = new byte[byteCounter];
		int arrayPos = 0;
		for (byte[] bArray2 : queueByteArrayArray) {
			System.arraycopy(bArray2, 0, byteArray, arrayPos, bArray2.length);
			arrayPos += bArray2.length;
		}		
		// clear the queue
		byteArrayQueue.clear();
		
		// An empty queue, or one holding only zero-length chunks, returns false without throwing.
		if (byteArray.length <= 0) {
			Log.w(LOG_TAG,"No data was read from the recorder thread.");
			return false;
		}
		Log.d(LOG_TAG,"Detecting preamble for the array size [" + byteArray.length + "]");
		
		wavParser _wavParser = new wavParser();
		short[] shortArray = DataUtil.covertByteArrayToShortArray(byteArray);
		// _myConfigParams must be set through setStructConfigParameters first; a null value throws
		// NullPointerException here.
		_wavParser.setFrequenceAudio(_myConfigParams.getFrequenceInput());
		_wavParser.setParserSwitch(_myConfigParams.getWaveDirection());
		
		_wavParser.set__High(_myConfigParams.get__High());
		_wavParser.set__Low(_myConfigParams.get__Low());
		_wavParser.set_High(_myConfigParams.get_High());
		_wavParser.set_Low(_myConfigParams.get_Low());
				
		_wavParser.sethighThreshold(_myConfigParams.gethighThreshold());
		_wavParser.setlowThreshold(_myConfigParams.getlowThreshold());
		
		_wavParser.setdevice_Apm_Base(_myConfigParams.getdevice_Apm_Base());
		_wavParser.setMin(_myConfigParams.getMin());
		_wavParser.setMax(_myConfigParams.getMax());
		// The input frequency serves as both the audio frequency and the sample rate.
		_wavParser.setSampleRate(_myConfigParams.getFrequenceInput()); 
		_wavParser.setBaudRate(_myConfigParams.getBaudRate());
		_wavParser.setPreAmbleFactor(_myConfigParams.getPreAmbleFactor());
		
		byte[] realIndexDataArray = _wavParser.wavDataParser(shortArray, shortArray.length);   
		
		if (realIndexDataArray != null && realIndexDataArray.length > 0) {	            
			Log.d(LOG_TAG, "Byte Array:\n" + DataUtil.printByte(realIndexDataArray, 8));
			Log.i(LOG_TAG, "Config Parameter:\n" + configParameter);	            
			realData = new String(realIndexDataArray);
			Log.w(LOG_TAG, "Real Data String:\n" + realData);
			if( realData.startsWith("IDTSPPMSR") ){
				Log.w(LOG_TAG, "Real Data String is incorrect! Try the next amplitude value!");	            	
				return true;
			}
		}
	      
		return false;    
    }
    
    
    /**
     * Analyzes the next byte array from the queue produced using the addByteArray method.
     * @return <i>(true)</i> if the data was decoded. <i>(false)</i> if no data was read.
     * @throws ConfigRetryException If the preamble or the data was not found.
     * @see #addByteArray(byte[], int, int, int)
     */
    public boolean parseData() 
	    throws com.zallatia.unimag.autoconfig.ConfigRetryException, InvalidDataException, InvalidParameterException, com.zallatia.unimag.autoconfig.ConfigMinorAdjustmentException{
	    	
	String realData = "";
	Object[] objArray = byteArrayQueue.toArray();
	byte[][] queueByteArrayArray = new byte[objArray.length][];
	int byteCounter = 0;
	for (int k = 0; k < objArray.length; k++) {
	    queueByteArrayArray[k] = (byte[]) objArray[k];
	    byteCounter += queueByteArrayArray[k].length;
	}
	byte[] byteArray = new byte[byteCounter];
	int arrayPos = 0;
	for (byte[] bArray2 : queueByteArrayArray) {
	    System.arraycopy(bArray2, 0, byteArray, arrayPos, bArray2.length);
	    arrayPos += bArray2.length;
	}		
	// clear the queue
	byteArrayQueue.clear();
	
	if (byteArray.length <= 0) {
	    Log.w(LOG_TAG,"No data was read from the recorder thread.");
	    return false;
	}
	Log.d(LOG_TAG,"Detecting preamble for the array size [" + byteArray.length + "]");
	short[] shortArray = DataUtil.covertByteArrayToShortArray(byteArray);
	      
	if( configHelper != null ){
	    int amplitudeBase = 0; 
	    // The sweep ends when the helper returns 0. Each pass reloads configParameter from the
	    // helper before deriving thresholds from the new base.
	    while ((amplitudeBase=configHelper.getNextAmplitudeBase()) != 0) {		
		Log.d(LOG_TAG,"Trying amplitude base [" + amplitudeBase + "]");
		
		// try the next set of config parameters			    	    	
		configParameter = configHelper.getCurrentConfigParameter();		
		// setup the "expected" parameters
		// the variances are used to ease the requirements;
		// start and end thresholds are derived from the data thresholds
		int dataThreshold = (int) (amplitudeBase * sampleCountVariance);
		// Worked example: amplitude base 1000 gives dataThreshold 600, so data thresholds are
		// -600/600, start thresholds -360/360 (x0.6) and end thresholds -180/180 (x0.3). A base
		// whose 0.6 share exceeds 32767 wraps when cast to short.
		short dataLowThreshold = (short) -dataThreshold;
		short dataHighThreshold = (short) dataThreshold;
		short startLowThreshold = (short) (dataLowThreshold * sampleCountVariance);
		short startHighThreshold = (short) (dataHighThreshold * sampleCountVariance);
		short endLowThreshold = (short) (dataLowThreshold * (sampleCountVariance/2));
		short endHighThreshold = (short) (dataHighThreshold * (sampleCountVariance/2));
		
		int currentBaudRate = configParameter.getBaudRate();
		double expectedSampleCount = 0;
		if( currentBaudRate == 0 || configParameter.getInputFrequency() == 0)
		    expectedSampleCount  = 0 ;
		else
		    // integer division
		    expectedSampleCount = configParameter.getInputFrequency() / currentBaudRate ;
		// The thresholds are written into the object returned by the helper, so PreambleParser and
		// DataDecoder below read them. The field keeps the last parameter set tried.
		configParameter.setStartLowThreshold(startLowThreshold);
		configParameter.setStartHighThreshold(startHighThreshold);
		configParameter.setEndLowThreshold(endLowThreshold);
		configParameter.setEndHighThreshold(endHighThreshold);
		configParameter.setDataLowThreshold(dataLowThreshold);
		configParameter.setDataHighThreshold(dataHighThreshold);
		// This is always 0, because the product starts with 0.
		configParameter.setMinSampleCount((short) (0 * (sampleCountVariance )));
		// Worked example: an expected sample count of 9 (e.g. 44100 / 4800) gives a maximum of
		// (short)(9 x 1.6) = 14. A zero baud rate or input frequency makes the maximum 0.
		configParameter.setMaxSampleCount((short) (expectedSampleCount  * (1 + sampleCountVariance )));
		
		// find the location of the preamble in the array returned
		PreambleParser preambleParser = new PreambleParser(configParameter);
		int dataStartPosition = preambleParser.findPreamble(shortArray);
		
		// A start position of 0 is treated the same as no preamble.
		if (dataStartPosition > 0) {
		    Log.i(LOG_TAG,"===> FOUND PREAMBLE");
		    Log.d(LOG_TAG,"Data Start Position = " + dataStartPosition);
		    
		    // parse the data
		    DataDecoder decoder = new DataDecoder(configParameter);
		    byte[] realIndexDataArray = null;
		    try {
		    	realIndexDataArray = decoder.parseData(shortArray, dataStartPosition);		    
		    } catch (ConfigMinorAdjustmentException e) {
		    	  // A minor-adjustment failure moves on to the next amplitude base instead of
		    	  // propagating.
		    	  continue;
		    }
		    if (realIndexDataArray != null && realIndexDataArray.length > 0) {	            
	            
	            Log.d(LOG_TAG, "Byte Array:\n" + DataUtil.printByte(realIndexDataArray, 8));
	            Log.i(LOG_TAG, "Config Parameter:\n" + configParameter);
	            
	            realData = new String(realIndexDataArray);
	            Log.w(LOG_TAG, "Real Data String:\n" + realData);
	            // Only a decode starting with "IDTSPPMSR" ends the sweep with true. Any other
	            // decode keeps sweeping.
	            if( !realData.startsWith("IDTSPPMSR") ){
	            	Log.w(LOG_TAG, "Real Data String is incorrect! Try the next amplitude value!");	            	
	            	continue;
	            }
	            else
	            	return true;
	        }
		}
	    }	
	} 
	else // config helper is null
	{
		// There is a single attempt with the fixed configParameter. Its thresholds are not
		// recomputed here, and the boolean overload of findPreamble is used.
		int amplitudeBase = configParameter.getAmplitudeBase();
		
		Log.d(LOG_TAG,"Trying amplitude base [" + amplitudeBase + "]");		
		
		// find the location of the preamble in the array returned
		PreambleParser preambleParser = new PreambleParser(configParameter);
		int dataStartPosition = preambleParser.findPreamble(true, shortArray);
		
		if (dataStartPosition > 0) {
		    Log.i(LOG_TAG,"===> FOUND PREAMBLE");
		    Log.d(LOG_TAG,"Data Start Position = " + dataStartPosition);
		    				    
		    // parse the data
		    DataDecoder decoder = new DataDecoder(configParameter);
		    byte[] realIndexDataArray = null;
		    try {
		    	// A minor-adjustment exception leaves the array null, so control falls through to
		    	// the retry exception below.
		    	realIndexDataArray = decoder.parseData(shortArray, dataStartPosition);
		    } catch (ConfigMinorAdjustmentException e) {
		    }
		    if (realIndexDataArray != null && realIndexDataArray.length > 0) {	            
	            
	            Log.d(LOG_TAG, "Byte Array:\n" + DataUtil.printByte(realIndexDataArray, 8));
	            Log.i(LOG_TAG, "Config Parameter:\n" + configParameter);
	            
	            realData = new String(realIndexDataArray);
	            Log.w(LOG_TAG, "Real Data String:\n" + realData);
	            if( !realData.startsWith("IDTSPPMSR") ){
	            	Log.w(LOG_TAG, "Real Data String is incorrect! Try the next amplitude value!");	            	
	            }
	            // In this branch any non-empty decode returns true, even when the prefix check
	            // fails; the mismatch is only logged.
	            return true;
	        }
		}		
	}
	
	// PREAMBLE NOT FOUND
	Log.i(LOG_TAG,"PREAMBLE NOT FOUND");
	// Reached when no attempt produced an accepted decode.
	throw new ConfigRetryException("InputFrequency");
    }
}
