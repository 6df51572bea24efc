package com.zallatia.unimag.autoconfig;

import android.os.Build;

import java.io.Serializable;

/*
 * This is the class that represents the audio configuration parameters as
 * well as the device info that the parameters' values are based on.
 * 
 * see getter and setter for details
 * 
 */
public class ConfigParameter implements Serializable {

	/**
	 * Changing this value makes instances serialized under the current value fail to deserialize.
	 */
	private static final long serialVersionUID = -1977574664243812180L;
	/**
	 * Neither the constructor nor the setters check for null; toXMLString writes a null
	 * manufacturer as the text "null".
	 */
	private String manufacturer;
	private String model;

	/**
	 * The input/output frequency and buffer size of the audio device associated
	 * with this entry. Values are dependent upon the support within this
	 * specific device
	 */
	private int inputFrequency; /* Record Thread Input Frequency */
	private int outputFrequency; /* Play Thread Output Frequency */
	/**
	 * Like the other tuning ints, baudRate and both buffer sizes stay 0 until a setter runs;
	 * RecordThread treats a buffer size of 0 or less as unset and derives one.
	 */
	private int baudRate;
	private int audioRecordBufferSize;
	private int readBufferSize; /* Record Thread Read Record Buffer Size */
	private int amplitudeBase; /* Analysis Amplitude Base */

	/**
	 * The following ranges represent the threshold values for wave acceptance.
	 * The function of each range is described as the threshold applies to a
	 * specific encoded state.
	 */
	/*
	 * INPUT_WAVE_DIRECTION
	 * Refers to if the wave for high tone is increasing or decreasing.
	 */
	private short inputWaveDirection = -1;
	/*
	 * OUTPUT_WAVE_DIRECTION
	 * Refers to if the wave for high tone is increasing or decreasing.
	 */
	private short outputWaveDirection = 1;
	/**
	 * All thresholds and sample counts default to 0. Nothing here checks that a low value is below
	 * its high value or that minSampleCount is at most maxSampleCount.
	 */
	private short startLowThreshold; /* {start} bit */
	private short startHighThreshold; /* {start} bit */
	private short endLowThreshold; /* {end} bit */
	private short endHighThreshold; /* {end} bit */
	private short dataLowThreshold; /* {data} bit */
	private short dataHighThreshold; /* {data} bit */
	private short minSampleCount; /* Analysis Wave Min Length */
	private short maxSampleCount; /* Analysis Wave Max Length */
	
	/**
	 * Misc parameters
	 */
	private short preambleFactor = 2; /* Analysis Over Preamble Factor */
	/**
	 * These misc values default to 0. Their accessors are not synchronized, like those of the
	 * device identity and shuttleChannel, while the tuning accessors below are.
	 */
	private short volumeLevelAdjust = 0;
	private short forceHeadsetPlug = 0;
	private short useVoiceRecognition = 0;
	/**
	 * Only toXMLString outputs this value; toString leaves it out.
	 */
	private byte shuttleChannel = 0x30;

	/**
	 * Only the device identity is set here. Every tuning value keeps its field default: ints and
	 * unassigned shorts are 0, inputWaveDirection is -1, outputWaveDirection is 1 and
	 * preambleFactor is 2.
	 */
	public ConfigParameter(String manufacturer, String model) {
		this.manufacturer = manufacturer;
		this.model = model;
	}

	/**
	 * the default value is <b>0x30</b>
	 * 
	 * @return the shuttleChannel
	 */
	public byte getShuttleChannel() {
		return shuttleChannel;
	}

	/**
	 * @param shuttleChannel the shuttleChannel to set
	 */
	public void setShuttleChannel(byte shuttleChannel) {
		this.shuttleChannel = shuttleChannel;
	}

	/**
	 * The default is 0
	 * 
	 * @return the forceHeadsetPlug
	 */
	public short getForceHeadsetPlug() {
		return forceHeadsetPlug;
	}

	/**
	 * @param forceHeadsetPlug the forceHeadsetPlug to set
	 */
	public void setForceHeadsetPlug(short forceHeadsetPlug) {
		this.forceHeadsetPlug = forceHeadsetPlug;
	}

	/**
	 * The default is 0
	 * 
	 * @return the useVoiceRecognition
	 */
	public short getUseVoiceRecognition() {
		return useVoiceRecognition;
	}

	/**
	 * @param useVoiceRecognition the useVoiceRecognition to set
	 */
	public void setUseVoiceRecognition(short useVoiceRecognition) {
		this.useVoiceRecognition = useVoiceRecognition;
	}

	/**
	 * The default is 0
	 * 
	 * @return the volumeLevelAdjust
	 */
	public short getVolumeLevelAdjust() {
		return volumeLevelAdjust;
	}

	/**
	 * The default is 0.
	 * @param volumeLevelAdjust the volumeLevelAdjust to set
	 */
	public void setVolumeLevelAdjust(short volumeLevelAdjust) {
		this.volumeLevelAdjust = volumeLevelAdjust;
	}

	/**
	 * @param manufacturer the manufacturer to set
	 */
	public void setManufacturer(String manufacturer) {
		this.manufacturer = manufacturer;
	}

	/**
	 * @param model the model to set
	 */
	public void setModel(String model) {
		this.model = model;
	}

	/**
	 * @return the model
	 */
	public String getModel() {
		return model;
	}

	/**
	 * The frequency used by the recording thread to initialize the
	 * audio device responsible for receiving data from the magstripe
	 * reader.
	 * 
	 * @return the inputFrequency
	 */
	public synchronized int getInputFrequency() {
		// Each accessor locks this instance on its own, so a value written by one thread is seen
		// by another. Reading several values in a row is still not atomic as a group.
		return inputFrequency;
	}

	/**
	 * @param inputFrequency the inputFrequency to set
	 */
	public synchronized void setInputFrequency(int inputFrequency) {
		this.inputFrequency = inputFrequency;
	}

	/**
	 * The frequency used by the playing thread to initialize the
	 * audio device used for transmitting commands and data
	 * to the magstripe reader.
	 * @return the outputFrequency
	 */
	public synchronized int getOutputFrequency() {
		return outputFrequency;
	}

	/**
	 * @param outputFrequency the outputFrequency to set
	 */
	public synchronized void setOutputFrequency(int outputFrequency) {
		this.outputFrequency = outputFrequency;
	}

	/**
	 * The buffer size used upon initialization of the recording device.
	 * @return the audioRecordBufferSize
	 */
	public synchronized int getAudioRecordBufferSize() {
		return audioRecordBufferSize;
	}

	/**
	 * @param audioRecordBufferSize the audioRecordBufferSize to set
	 */
	public synchronized void setAudioRecordBufferSize(int audioRecordBufferSize) {
		this.audioRecordBufferSize = audioRecordBufferSize;
	}

	/**
	 * The max number of bytes read at once from the audio device used for recording.
	 * @return the readBufferSize
	 */
	public synchronized int getReadBufferSize() {
		return readBufferSize;
	}

	/**
	 * @param readBufferSize the readBufferSize to set
	 */
	public synchronized void setReadBufferSize(int readBufferSize) {
		this.readBufferSize = readBufferSize;
	}

	/**
	 * @return the baudRate
	 */
	public synchronized int getBaudRate() {
		return baudRate;
	}

	/**
	 * @param baudRate the baudRate to set
	 */
	public synchronized void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	/**
	 * @return the amplitudeBase
	 */
	public synchronized int getAmplitudeBase() {
		return amplitudeBase;
	}

	/**
	 * @param amplitudeBase the amplitudeBase to set
	 */
	public synchronized void setAmplitudeBase(int amplitudeBase) {
		this.amplitudeBase = amplitudeBase;
	}

	/**
	 * This value is used as a modifier when decoding the direction of a wave.
	 * The default is -1.
	 * 
	 * @return the inputWaveDirection
	 */
	public synchronized short getInputWaveDirection() {
		return inputWaveDirection;
	}

	/**
	 * @param inputWaveDirection the inputWaveDirection to set
	 */
	public synchronized void setInputWaveDirection(short inputWaveDirection) {
		this.inputWaveDirection = inputWaveDirection;
	}

	/**
	 * This value indicates the direction of the outgoing wave.
	 * The default is 1.
	 * 
	 * @return the outputWaveDirection
	 */
	public synchronized short getOutputWaveDirection() {
		return outputWaveDirection;
	}

	/**
	 * @param outputWaveDirection the outputWaveDirection to set
	 */
	public synchronized void setOutputWaveDirection(short outputWaveDirection) {
		this.outputWaveDirection = outputWaveDirection;
	}

	/**
	 * Based on the associated wave direction this value refers to the lowest
	 * instantaneous value when searching for the start of a wave form.
	 * @return the startLowThreshold
	 */
	public synchronized short getStartLowThreshold() {
		return startLowThreshold;
	}

	/**
	 * @param startLowThreshold the startLowThreshold to set
	 */
	public synchronized void setStartLowThreshold(short startLowThreshold) {
		this.startLowThreshold = startLowThreshold;
	}

	/**
	 * Based on the associated wave direction this value refers to the highest
	 * instantaneous value when searching for the start of a wave form.
	 * @return the startHighThreshold
	 */
	public synchronized short getStartHighThreshold() {
		return startHighThreshold;
	}

	/**
	 * @param startHighThreshold the startHighThreshold to set
	 */
	public synchronized void setStartHighThreshold(short startHighThreshold) {
		this.startHighThreshold = startHighThreshold;
	}

	/**
	 * Based on the associated wave direction this value refers to the lowest
	 * instantaneous value when searching for the end of a wave form.
	 * @return the endLowThreshold
	 */
	public synchronized short getEndLowThreshold() {
		return endLowThreshold;
	}

	/**
	 * @param endLowThreshold the endLowThreshold to set
	 */
	public synchronized void setEndLowThreshold(short endLowThreshold) {
		this.endLowThreshold = endLowThreshold;
	}

	/**
	 * Based on the associated wave direction this value refers to the highest
	 * instantaneous value when searching for the end of a wave form.
	 * @return the endHighThreshold
	 */
	public synchronized short getEndHighThreshold() {
		return endHighThreshold;
	}

	/**
	 * @param endHighThreshold the endHighThreshold to set
	 */
	public synchronized void setEndHighThreshold(short endHighThreshold) {
		this.endHighThreshold = endHighThreshold;
	}

	/**
	 * Based on the associated wave direction this value refers to the lowest
	 * instantaneous value when searching for a single bit.
	 * @return the dataLowThreshold
	 */
	public synchronized short getDataLowThreshold() {
		return dataLowThreshold;
	}

	/**
	 * @param dataLowThreshold the dataLowThreshold to set
	 */
	public synchronized void setDataLowThreshold(short dataLowThreshold) {
		this.dataLowThreshold = dataLowThreshold;
	}

	/**
	 * Based on the associated wave direction this value refers to the highest
	 * instantaneous value when searching for a single bit.
	 * @return the dataHighThreshold
	 */
	public synchronized short getDataHighThreshold() {
		return dataHighThreshold;
	}

	/**
	 * @param dataHighThreshold the dataHighThreshold to set
	 */
	public synchronized void setDataHighThreshold(short dataHighThreshold) {
		this.dataHighThreshold = dataHighThreshold;
	}

	/**
	 * This represents the min number of samples in a row needed for a wave.
	 * @return the minSampleCount
	 */
	public synchronized short getMinSampleCount() {
		return minSampleCount;
	}

	/**
	 * @param minSampleCount the minSampleCount to set
	 */
	public synchronized void setMinSampleCount(short minSampleCount) {
		this.minSampleCount = minSampleCount;
	}

	/**
	 * This represents the max number of samples in a row needed for a wave.
	 * @return the maxSampleCount
	 */
	public synchronized short getMaxSampleCount() {
		return maxSampleCount;
	}

	/**
	 * @param maxSampleCount the maxSampleCount to set
	 */
	public synchronized void setMaxSampleCount(short maxSampleCount) {
		this.maxSampleCount = maxSampleCount;
	}

	/**
	 * @return the preambleFactor
	 */
	public synchronized short getPreambleFactor() {
		return preambleFactor;
	}

	/**
	 * @param preambleFactor the preambleFactor to set
	 */
	public synchronized void setPreambleFactor(short preambleFactor) {
		this.preambleFactor = preambleFactor;
	}

	/**
	 * @return A string serialization of the values in this object
	 */
	@Override
	public String toString() {
		// One tuning value per line. The device identity, shuttleChannel, forceHeadsetPlug and
		// useVoiceRecognition are not included, and fields are read without taking the lock.
		StringBuffer sb = new StringBuffer();
		sb.append("outputFrequency [" + outputFrequency + "]\n");
		sb.append("inputFrequency  [" + inputFrequency + "]\n");
		sb.append("baudRate        [" + baudRate + "]\n");
		sb.append("audioRecordBufferSize [" + audioRecordBufferSize + "]\n"); 
		sb.append("readBufferSize        [" + readBufferSize + "]\n");
		sb.append("amplitudeBase       [" + amplitudeBase + "]\n");
		sb.append("inputWaveDirection  [" + inputWaveDirection + "]\n");
		sb.append("outputWaveDirection [" + outputWaveDirection + "]\n");
		sb.append("startLowThreshold   [" + startLowThreshold + "]\n");
		sb.append("startHighThreshold  [" + startHighThreshold + "]\n"); 
		sb.append("endLowThreshold     [" + endLowThreshold + "]\n");
		sb.append("endHighThreshold    [" + endHighThreshold + "]\n");
		sb.append("dataLowThreshold    [" + dataLowThreshold + "]\n");
		sb.append("dataHighThreshold [" + dataHighThreshold + "]\n");
		sb.append("minSampleCount  [" + minSampleCount + "]\n");
		sb.append("maxSampleCount  [" + maxSampleCount + "]\n");
		sb.append("preambleFactor  [" + preambleFactor + "]\n");
		sb.append("volumeLevelAdjust [" + volumeLevelAdjust + "]\n");
		return sb.toString();
	}

	/**
	 * Covers only the five values used to set up the audio devices; thresholds and sample counts
	 * are left out.
	 */
	public String getTestingMessage() {
		StringBuffer sb = new StringBuffer("Currently testing ...\n");
		sb.append("\tbaudRate              :\t" + baudRate + "\n");
		sb.append("\toutputFrequency       :\t" + outputFrequency + "\n");
		sb.append("\tinputFrequency        :\t" + inputFrequency + "\n");
		sb.append("\taudioRecordBufferSize :\t" + audioRecordBufferSize + "\n");
		sb.append("\treadBufferSize        :\t" + readBufferSize + "\n");
		return sb.toString();
	}

	/**
	 * @return The XML String representation of this object.
	 */
	public String toXMLString() {
		StringBuffer sb = new StringBuffer();
		// The model attribute comes from Build.MODEL of the running device, not from the model
		// field.
		sb.append("<autoConfigResult manufacturer='" + manufacturer + "' model='" + Build.MODEL + "'>\n");
		sb.append("<directionOutputWave>" + outputWaveDirection + "</directionOutputWave>\n");
		sb.append("<InputFreq>" + inputFrequency + "</InputFreq>\n");
		sb.append("<OutputFreq>" + outputFrequency + "</OutputFreq>\n");
		sb.append("<WaveDirct>" + inputWaveDirection + "</WaveDirct>\n");
		// RecBuffSize carries readBufferSize and ReadRecBuffSize carries audioRecordBufferSize.
		sb.append("<RecBuffSize>" + readBufferSize + "</RecBuffSize>\n");
		sb.append("<ReadRecBuffSize>" + audioRecordBufferSize + "</ReadRecBuffSize>\n");
		// The single-underscore tags hold the start thresholds and the double-underscore tags hold
		// the end thresholds. highThreshold and lowThreshold hold the data thresholds.
		sb.append("<_Low>" + startLowThreshold + "</_Low>\n");
		sb.append("<_High>" + startHighThreshold + "</_High>\n");
		sb.append("<__Low>" + endLowThreshold + "</__Low>\n");
		sb.append("<__High>" + endHighThreshold + "</__High>\n");
		sb.append("<highThreshold>" + dataHighThreshold + "</highThreshold>\n");
		sb.append("<lowThreshold>" + dataLowThreshold + "</lowThreshold>\n");
		sb.append("<device_Apm_Base>" + amplitudeBase + "</device_Apm_Base>\n");
		sb.append("<min>" + minSampleCount + "</min>\n");
		sb.append("<max>" + maxSampleCount + "</max>\n");
		sb.append("<baudRate>" + baudRate + "</baudRate>\n");
		sb.append("<preAmbleFactor>" + preambleFactor + "</preAmbleFactor>\n");
		// The byte is appended as signed decimal. The default 0x30 appears as 48, and values above
		// 0x7F appear as negative numbers.
		sb.append("<shuttle_channel>" + shuttleChannel+ "</shuttle_channel>\n");
		sb.append("<useVoiceRecognition>" + useVoiceRecognition+ "</useVoiceRecognition>\n");
		sb.append("<force_headset_plug>" + forceHeadsetPlug + "</force_headset_plug>\n");
		sb.append("<volumeLevelAdjust>" + volumeLevelAdjust + "</volumeLevelAdjust>\n");
		sb.append("</autoConfigResult>\n");
		return sb.toString();
	}

}
