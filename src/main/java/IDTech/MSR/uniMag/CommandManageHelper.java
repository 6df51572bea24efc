/*
 * Builds hex-text command strings for the reader and hands them to CommandManageXCommHelper, which
 * plays them as audio. sendCommandByString picks a packaging routine from the global
 * StateMachine.commandID. Each routine wraps the command, with a baud/channel byte and an XOR
 * checksum where needed, between runs of "KK" filler and a preamble, and sends the block twice.
 * setConfigParams supplies timing, baud rate, channel and wave direction, and forwards the same
 * config to the sender, so it must be called before any send.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.Context;

public class CommandManageHelper {
	/**
	 * Delay used by the default path; 6000 / 20 / 2 gives 150 trailing "KK" pairs.
	 */
	private final int _nPowerupAfterCMD = 6000;

	/**
	 * Divisor that turns each time argument into a count of "KK" or "00" pairs.
	 */
	private final int iFactor = 20;
	/**
	 * Hex preamble placed in front of each of the two copies of a packaged command.
	 */
	private final String str_preamble="FF00FF00FF00FF00";
	
	/**
	 * Null until setConfigParams; every packaging path except the "0000" one reads it.
	 */
	private StructConfigParameters myCfgParams = null;
	private CommandManageXCommHelper _myCmdXCommHelper = null;
	private uniMagReaderHelper myUniMagReader = null;
	
	public CommandManageHelper(Context ctx)
	{
		// Created here so setConfigParams can forward config to the sender.
		_myCmdXCommHelper = new CommandManageXCommHelper();
	}

	public void setReaderHelper(uniMagReaderHelper readerHelper)
	{
		myUniMagReader = readerHelper;
	}

	public void send2KPowerByString()
	{
		// Four non-hex characters form two pairs, each played as four flag-15 pulse symbols,
		// looped until cancelled; the two-argument overload keeps the last wave direction.
		_myCmdXCommHelper.beginSendCommand("KKKK",true);
	}
	
	public void send2_4KPowerByString()
	{
		// Plays as eight flag-0 symbols, looped until cancelled.
		_myCmdXCommHelper.beginSendCommand("0000",true);
	}
	
	public void sendCommandByString(String str)
	{
		// Strings starting with "0000" skip packaging and checksum and play in a loop.
		if(str.startsWith("0000"))
		{
			_myCmdXCommHelper.beginSendCommand(str,true);
			return;
		}
		
		String strPackaged = null;
		int _nPowerupAfterCMDTmp;
		int _nDelayAfterCMD;
		// The branch is chosen by the global StateMachine.commandID, not by str; here the delay
		// 2800 gives 2800 / 20 / 2 = 70 trailing pairs.
		if(2 == StateMachine.commandID)		{
			_nPowerupAfterCMDTmp = myCfgParams.getPowerupLastBeforeCMD();
			String sBAUDRate = Integer.toString(myCfgParams.getBaudRate());
			strPackaged = packageCommandSetBaudRate(_nPowerupAfterCMDTmp, str, sBAUDRate, 2800);
		}
		else if(9 == StateMachine.commandID  || 25 == StateMachine.commandID)	{	//set  power up
			// Sends only a power-up run, 4000 / 20 = 200 "00" pairs, with no command.
			strPackaged = packageCommandGetPowerupString(4000);
		}
		else if(22 == StateMachine.commandID)	{
			// Fixed power-up 200 gives 10 head pairs, and delay 5000 gives 125 trailing pairs.
			_nPowerupAfterCMDTmp = 200;
			_nDelayAfterCMD = 5000;
			String sBAUDRate = Integer.toString(myCfgParams.getBaudRate());
			strPackaged = packageCommandClearBuffer(_nPowerupAfterCMDTmp, str, sBAUDRate, _nDelayAfterCMD);
		}
		else if(24 == StateMachine.commandID)	{
			_nPowerupAfterCMDTmp = 200;
			_nDelayAfterCMD = 5000;
			String sBAUDRate = Integer.toString(myCfgParams.getBaudRate());
			strPackaged = packageCommandTestCommand(_nPowerupAfterCMDTmp, str, sBAUDRate, _nDelayAfterCMD);
		}
		else	{
			_nPowerupAfterCMDTmp = myCfgParams.getPowerupLastBeforeCMD();
			// Default: head length comes from config, and the command with its LRC is sent twice.
			strPackaged = packageCommand(_nPowerupAfterCMDTmp, str, _nPowerupAfterCMD);
		}

		// A null package, from a power-up below 20, reaches the sender thread, where its hex
		// conversion throws.
		_myCmdXCommHelper.beginSendCommand(strPackaged, false, (short)myCfgParams.getDirectionOutputWave());
	}
	
	public void sendCommandByString(String str,int directionOutputWave)
	{
		String strPackaged = str;
		// Only command 30 is repackaged; otherwise str is played once, unlooped, exactly as given,
		// with the caller's wave direction.
		if(30 == StateMachine.commandID)	{	//set baud rate 
			String sBAUDRate = Integer.toString(myCfgParams.getBaudRate());
			strPackaged = packageCommandSetBaudRate(myCfgParams.getPowerupLastBeforeCMD(), str, sBAUDRate, 5000);
		}
		
		_myCmdXCommHelper.beginSendCommand(strPackaged, false, (short)directionOutputWave);
	}

	public void cancelSendCommand(){
		_myCmdXCommHelper.stopSendCommand();
	}
	
	public void setConfigParams(StructConfigParameters configParams)
	{
		myCfgParams = configParams;
		
		if(null != _myCmdXCommHelper)
		{
			_myCmdXCommHelper.setConfigParams(configParams);
		}
	}
	
	private String packageCommand(int nPowerupTime, String str, int nDelayTime) {
		// Integer division: values below 20 give 0 and a null result.
		int count = nPowerupTime / iFactor;
		if (count <= 0) return null;
		
		String strHead = "";
		for (int i = 0; i < count; ++i)
			strHead += "KK";
		
		String strTail = "";
		// Fixed gap of 100 "KK" pairs between the two copies.
		int cnt = 100 * 1;
		for (int i = 0; i < cnt; ++i)
			strTail += ("KK");
		
		String TailSecond = "";
		int _nCount = (int) (nDelayTime / iFactor / 2);
		for (int i = 0; i < _nCount; ++i) {
			TailSecond += ("KK");
		}
		String strLRC = getLRC(str);
		// Layout: head, preamble, command, LRC, gap, preamble, command, LRC, tail.
		String strRet = strHead + str_preamble + str + strLRC+ strTail + str_preamble + str + strLRC + TailSecond;
		return strRet;
	}
	
	private String packageCommandTestCommand(int nPowerupTime, String strCMD, String sBAUDRate, int nDelayTime) {
		int count = nPowerupTime / iFactor;
		if (count <= 0) return null;
		
		String strHead = "";
		for (int i = 0; i < count; ++i)
			strHead += "KK";
		
		String strTail = "";
		int cnt = 100 * 1;
		for (int i = 0; i < cnt; ++i)
			strTail += ("KK");
		
		String strTailSecond = "";
		int _nCount = (int) (nDelayTime / iFactor / 2);
		for (int i = 0; i < _nCount; ++i) {
			strTailSecond += ("KK");
		}
		
		String strRet ="";
		// Frame is command, baud/channel byte and "03", followed by the LRC of all three.
		String str01 = strCMD + getBaudRateHex(sBAUDRate);
		String str02 = str01 + "03";
		String str021 = str02 + getLRC(str02);
		
		String str03 = "";
		// 25 "KK" pairs separate the sub-frames inside one copy.
		for (int i = 0; i < 25; ++i)
			str03 += ("KK");
		
		str021 = str021 + str03 + str_preamble;
		
		// LRC of bytes 02 52 22 03: 0x02^0x52 = 0x50, ^0x22 = 0x72, ^0x03 = 0x71.
		String str04 = "02522203";
		str04 = str04 + getLRC(str04);
		str021 = str021 + str04 + str03 + str_preamble;
		
		String str05 = "02521f03";
		str05 = str05 + getLRC(str05);
		str021 = str021 + str05;
		
		// The whole multi-frame block is repeated, not each sub-frame.
		strRet = strHead + str_preamble + str021 + strTail + str_preamble + str021 + strTailSecond;
		return strRet;
	}
	
	private String packageCommandClearBuffer(int nPowerupTime, String strCMD, String sBAUDRate, int nDelayTime) {
		int count = nPowerupTime / iFactor;
		if (count <= 0) return null;
		
		String strHead = "";
		for (int i = 0; i < count; ++i)
			strHead += "KK";
		
		String strTail = "";
		int cnt = 100 * 1;
		for (int i = 0; i < cnt; ++i)
			strTail += ("KK");
		
		String strTailSecond = "";
		int _nCount = (int) (nDelayTime / iFactor / 2);
		for (int i = 0; i < _nCount; ++i) {
			strTailSecond += ("KK");
		}
		
		String str03 = "";
		for (int i = 0; i < 25; ++i)
			str03 += ("KK");
		
		// This LRC covers strCMD alone, with no baud byte or "03" appended.
		String strRet = strCMD + getLRC(strCMD);
		strRet = strRet + str03 + str_preamble;
		
		String str04 = "0253D1100F55555555555555555555555555556603";
		strRet = strRet + str04 +getLRC(str04);
		
		String strTmp = "";
		// count is reused here for a shorter gap of 10 pairs before the last frame.
		count = 10;
		for (int i = 0; i < count; ++i)
			strTmp += ("KK");
		strRet = strRet + strTmp + str_preamble;
		
		// The last frame carries the baud/channel byte taken from config.
		strTmp = "02534101" + getBaudRateHex(sBAUDRate);
		strTmp = strTmp + "03";
		strTmp = strTmp + getLRC(strTmp);
		strRet = strRet + strTmp;
		
		strRet = strHead + str_preamble + strRet + strTail + str_preamble + strRet + strTailSecond;
		
		return strRet;
	}
	
	private String packageCommandSetBaudRate(int nPowerupTime, String str, String sBAUDRate, int nDelayTime) {
		int count = nPowerupTime / iFactor;
		if (count <= 0) return null;
		
		String strHead = "";
		for (int i = 0; i < count; ++i)
			strHead += "KK";
		
		String strTail = "";
		// The gap between the copies here is 50 pairs instead of 100.
		int cnt = 50 * 1;
		for (int i = 0; i < cnt; ++i)
			strTail += ("KK");
		
		String TailSecond = "";
		int _nCount = (int) (nDelayTime / iFactor / 2);
		for (int i = 0; i < _nCount; ++i) {
			TailSecond += ("KK");
		}
		
		String str01 = str + getBaudRateHex(sBAUDRate);
		str01 = str01 + "03";
		// LRC covers the command, the baud byte and "03".
		String strRet = str01 + getLRC(str01);
		strRet = strHead + str_preamble + strRet + strTail + str_preamble + strRet + TailSecond;
		return strRet;
	}
	
	private String packageCommandGetPowerupString(int nPowerupTime)
	{
		// For example, 4000 / 20 = 200 pairs, which is 400 '0' characters.
		int count = nPowerupTime / iFactor;
		if (count <= 0) return null;
		String strRet = "";
		for (int i = 0; i < count; ++i)
		{
			strRet += ("00");
		}
		return strRet;
	}
	
	private String getLRC(String strInput)
	{
		// getByteArray leaves zero bytes after the decoded ones, and XOR with zero changes
		// nothing; an empty string throws at retIn[0], and an odd last digit is dropped.
		byte[] retIn = getByteArray(strInput);
		byte[] retOut = new byte[]{retIn[0]};
		
		for(int i=1;i!=retIn.length;++i)
		{
			retOut[0] ^= retIn[i];
		}
		return Common.getHexStringFromBytes(retOut);
	}
	
	private String getBaudRateHex(String sBaudRate)
	{
		String sRetHex = "00";
		int nBaud=0;
		// Codes: 19200 gives 6, 4800 gives 4, 2400 gives 3; any other text gives 5.
		if(sBaudRate.compareTo("38400")==0)
		{
			nBaud = 5;
		}
		else if(sBaudRate.compareTo("19200")==0)
		{
			nBaud = 6;
		}
		else if(sBaudRate.compareTo("9600")==0)
		{
			nBaud = 5;
		}
		else if(sBaudRate.compareTo("4800")==0)
		{
			nBaud = 4;
		}
		else if(sBaudRate.compareTo("2400")==0)
		{
			nBaud = 3;
		}
		else
		{
			nBaud = 5;
		}
		
		// The code is ORed with the shuttle channel, the cast keeps the low 8 bits, and "%02x"
		// gives two lowercase digits, e.g. 6 | 0x20 gives "26".
		int iChannel  = myCfgParams.getShuttleChannel();
		sRetHex = String.format("%02x",(byte)(nBaud | iChannel));
		
		return sRetHex;
	}

	private byte[] getByteArray(String hexString) {
		if (hexString == null) {
			throw new IllegalArgumentException("this hexString must not be empty");
		}
		
		hexString = hexString.toLowerCase();
		// Sized to the character count, but only the first length/2 entries are filled; the rest
		// stay 0.
		final byte[] byteArray = new byte[hexString.length()];
		int  i =0;
		for ( i = 0; i < byteArray.length /2; i++) {
			byte highDit = (byte) (Character.digit(hexString.charAt(i * 2), 16) & 0xFF);
			byte lowDit = (byte) (Character.digit(hexString.charAt(i * 2 + 1), 16) & 0xFF);
			// Two hex digits per byte, e.g. "5f" gives 0x5F.
			byteArray[i] = (byte) (highDit << 4 & 0xF0 | lowDit & 0x0F);
		}
		
		return byteArray;
	}
}
