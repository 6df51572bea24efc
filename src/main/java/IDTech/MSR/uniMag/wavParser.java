package IDTech.MSR.uniMag;

/**
 * The reader's wave parser. The decoding is the firmware tools' parser (UniMagTools.wavParser);
 * this one hands its bytes to the reader helper, when there is one, and also returns them.
 */
public class wavParser implements IDTech.MSR.uniMag.UniMagTools.wavParser.MsgReceiver
{
	private IDTech.MSR.uniMag.UniMagTools.wavParser parser = new IDTech.MSR.uniMag.UniMagTools.wavParser();
	private uniMagReaderHelper readerHelper = null;
	private byte[] decoded = null;

	public wavParser()
	{
		parser.setMsgReceiver(this);
	}

	public void setMsgReceiver(uniMagReaderHelper helper)
	{
		readerHelper = helper;
	}

	public uniMagReaderHelper returnReaderHelper()
	{
		return readerHelper;
	}

	/**
	 * The bytes decoded from this buffer, or null; a signal that runs on into the next buffer is
	 * decoded with that one.
	 */
	public byte[] wavDataParser(short[] inputData, int dataLen)
	{
		decoded = null;
		parser.wavDataParser(inputData, dataLen);
		return decoded;
	}

	public boolean ProcessCommandReturn(byte[] data)
	{
		decoded = data;
		return readerHelper == null || readerHelper.ProcessCommandReturn(data);
	}

	public void WriteLogIntoFile(String message)
	{
		if (readerHelper != null)
			readerHelper.WriteLogIntoFile(message);
	}

	public void setSaveLogEnable(boolean save) { parser.setSaveLogEnable(save); }
	public void setFrequenceAudio(int freq) { parser.setFrequenceAudio(freq); }
	public void setParserSwitch(int parserSwitch) { parser.setParserSwitch(parserSwitch); }
	public void set_Low(short low) { parser.set_Low(low); }
	public void set_High(short high) { parser.set_High(high); }
	public void set__Low(short low) { parser.set__Low(low); }
	public void set__High(short high) { parser.set__High(high); }
	public void sethighThreshold(short high) { parser.sethighThreshold(high); }
	public void setlowThreshold(short low) { parser.setlowThreshold(low); }
	public void setdevice_Apm_Base(double base) { parser.setdevice_Apm_Base(base); }
	public void setMin(short min) { parser.setMin(min); }
	public void setMax(short max) { parser.setMax(max); }
	public void setSampleRate(int sampleRate) { parser.setSampleRate(sampleRate); }
	public void setBaudRate(int baudRate) { parser.setBaudRate(baudRate); }
	public void setPreAmbleFactor(short factor) { parser.setPreAmbleFactor(factor); }
}
