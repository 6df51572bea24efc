/*
 * Holds one profile as plain fields, each with a getter and setter.
 * uniMagConfigXMLManager.readProfile fills a new instance tag by tag.
 * uniMagReaderHelper.setConfParams copies most fields into the wave parser and hands the whole
 * object to CommandManage. Fields the XML leaves out keep Java's defaults: 0, 0.0, or a null model
 * number. clone gives a field-by-field copy; the only object field is an immutable String, so the
 * copy shares nothing that can change.
 */
package IDTech.MSR.XMLManager;

/**
 * One audio-jack profile of the reader: the audio frequencies and buffers, the thresholds and
 * sample counts the wave parser decodes with, the baud rate and the power-up time before a
 * command. uniMagConfigXMLManager reads it from the XML profile file.
 */
public class StructConfigParameters implements Cloneable {
	/**
	 * Passed to the parser twice, as its audio frequency and as its sample rate.
	 */
	private int frequenceInput;
	private int frequenceOutput;
	/**
	 * Set from the XML tag RecBuffSize, and in uniMagReaderHelper.toStruct from
	 * ConfigParameter.getReadBufferSize.
	 */
	private int recordBufferSize;
	/**
	 * Set from the XML tag ReadRecBuffSize, and in toStruct from
	 * ConfigParameter.getAudioRecordBufferSize.
	 */
	private int recordReadBufferSize;
	/**
	 * Read from the tag WaveDirct and handed to the parser as its switch by setParserSwitch.
	 */
	private int waveDirection;
	/**
	 * Unlike waveDirection, setConfParams does not pass this value to the parser.
	 */
	private short directionOutputWave;
	/**
	 * The four underscore tags are matched with exact case in readProfile, while every other tag
	 * ignores case.
	 */
	private short _Low;
	private short _High;
	private short __Low;
	private short __High;
	private short highThreshold;
	private short lowThreshold;
	/**
	 * The only floating-point field, so its tag may hold a fraction, such as 0.5.
	 */
	private double device_Apm_Base;
	private short min;
	private short max;
	private int baudRate;
	private short preAmbleFactor;
	/**
	 * Stored as a byte, so a tag value outside -128..127 makes Byte.parseByte throw, and the whole
	 * read returns false.
	 */
	private byte shuttleChannel;
	private short useVoiceRecognition;
	private short forceHeadsetPlug;
	private short volumeLevelAdjust;
	/**
	 * toStruct copies this from the current profile instead of from the auto-config result.
	 */
	private int powerupLastBeforeCMD;
	/**
	 * Not a tag: readProfile sets it to the name that was searched for, the lower-case model or
	 * "templates".
	 */
	private String modelNumber;

	public int getFrequenceInput() { return frequenceInput; }
	public void setFrequenceInput(int value) { frequenceInput = value; }
	public int getFrequenceOutput() { return frequenceOutput; }
	public void setFrequenceOutput(int value) { frequenceOutput = value; }
	public int getRecordBufferSize() { return recordBufferSize; }
	public void setRecordBufferSize(int value) { recordBufferSize = value; }
	public int getRecordReadBufferSize() { return recordReadBufferSize; }
	public void setRecordReadBufferSize(int value) { recordReadBufferSize = value; }
	public int getWaveDirection() { return waveDirection; }
	public void setWaveDirection(int value) { waveDirection = value; }
	public short getDirectionOutputWave() { return directionOutputWave; }
	public void setDirectionOutputWave(short value) { directionOutputWave = value; }
	public short get_Low() { return _Low; }
	public void set_Low(short value) { _Low = value; }
	public short get_High() { return _High; }
	public void set_High(short value) { _High = value; }
	public short get__Low() { return __Low; }
	public void set__Low(short value) { __Low = value; }
	public short get__High() { return __High; }
	public void set__High(short value) { __High = value; }
	public short gethighThreshold() { return highThreshold; }
	public void sethighThreshold(short value) { highThreshold = value; }
	public short getlowThreshold() { return lowThreshold; }
	public void setlowThreshold(short value) { lowThreshold = value; }
	public double getdevice_Apm_Base() { return device_Apm_Base; }
	public void setdevice_Apm_Base(double value) { device_Apm_Base = value; }
	public short getMin() { return min; }
	public void setMin(short value) { min = value; }
	public short getMax() { return max; }
	public void setMax(short value) { max = value; }
	public int getBaudRate() { return baudRate; }
	public void setBaudRate(int value) { baudRate = value; }
	public short getPreAmbleFactor() { return preAmbleFactor; }
	public void setPreAmbleFactor(short value) { preAmbleFactor = value; }
	public byte getShuttleChannel() { return shuttleChannel; }
	public void setShuttleChannel(byte value) { shuttleChannel = value; }
	public short getUseVoiceRecognition() { return useVoiceRecognition; }
	public void setUseVoiceRecognition(short value) { useVoiceRecognition = value; }
	public short getForceHeadsetPlug() { return forceHeadsetPlug; }
	public void setForceHeadsetPlug(short value) { forceHeadsetPlug = value; }
	public short getVolumeLevelAdjust() { return volumeLevelAdjust; }
	public void setVolumeLevelAdjust(short value) { volumeLevelAdjust = value; }
	public int getPowerupLastBeforeCMD() { return powerupLastBeforeCMD; }
	public void setPowerupLastBeforeCMD(int value) { powerupLastBeforeCMD = value; }
	public String getModelNumber() { return modelNumber; }
	public void setModelNumber(String value) { modelNumber = value; }

	@Override
	public StructConfigParameters clone() {
		try {
			// This works because the class implements Cloneable; the result is a shallow copy.
			return (StructConfigParameters) super.clone();
		} catch (CloneNotSupportedException e) {
			// This cannot happen while Cloneable stays on the class, so it is turned into an error
			// rather than declared.
			throw new AssertionError(e);
		}
	}
}
