/*
 * Turns a command string into a stereo 8-bit PCM wave and plays it through AudioTrack on a
 * background thread. Each character becomes one byte: hex digits give 0–15, 'p' gives 0x7F, and
 * any other character gives 0xFF. Pairs of these bytes are split into 2-bit symbols or one marker
 * symbol, and each symbol becomes a pulse pattern from a 48 kHz or 24 kHz table. beginSendCommand
 * stops the playing thread and waits for it to end before starting a new one. Playback lasts until
 * stopSendCommand interrupts the thread or clears the shared static running flag.
 */
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.List;

public class CommandManageXCommHelper {
	/**
	 * The current sender thread; null when idle or after stopSendCommand.
	 */
	private Thread _mThreadPlay = null;
	private StructConfigParameters myCfgParams = null;
	
	/**
	 * When 1, swaps the two stereo channels of the pulse levels; only the three-argument
	 * beginSendCommand sets it, and the play thread reads it.
	 */
	short directionOutput = 0;
	
	public void setConfigParams(StructConfigParameters configParams)
	{
		myCfgParams = configParams;
	}
	
	public void beginSendCommand(String strCMD, boolean bLoop, short directionOutputWave)
	{
		directionOutput = directionOutputWave;
		
		// Kept because stopSendCommand nulls _mThreadPlay; the old thread is polled every 10 ms
		// until it has exited, so it ends before the new one starts.
		Thread oldThread = _mThreadPlay;
		stopSendCommand();
		if(null != oldThread)
		{	
			while(oldThread.isAlive())
			{
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
				_mThreadPlay = null;
				_mThreadPlay = new ThreadToSendCommand(strCMD, bLoop);
			}
		}
		// Reached when there was no old thread or it had already ended.
		if(null == _mThreadPlay)
		{	
			_mThreadPlay = new ThreadToSendCommand(strCMD, bLoop);
		}
		
		_mThreadPlay.start();
	}
	
	public void beginSendCommand(String strCMD, boolean bLoop)
	{ 
		// Same as the three-argument form, but directionOutput keeps its last value.
		Thread oldThread = _mThreadPlay;
		stopSendCommand();
		if(null != oldThread)
		{	
			while(oldThread.isAlive())
			{
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				} 
				_mThreadPlay = null;
				_mThreadPlay = new ThreadToSendCommand(strCMD, bLoop);
			}
		}
		if(null == _mThreadPlay)
		{	
			_mThreadPlay = new ThreadToSendCommand(strCMD, bLoop);
		}
		
		_mThreadPlay.start();
	}
	
	public void stopSendCommand()
	{
		try
		{
			// The interrupt ends the player's sleep loop at once, and clearing the flag ends it at
			// its next 10 ms check; this method does not wait.
			if(_mThreadPlay != null)
				_mThreadPlay.interrupt();
			ThreadStateOfXComm.stopRunning();
			_mThreadPlay = null;
		} 
		catch (Exception e)
		{
			ThreadStateOfXComm.stopRunning();
			_mThreadPlay = null;
			e.printStackTrace();
		}
		_mThreadPlay = null;
	}
	
	private static class ThreadStateOfXComm
	{
		/**
		 * Static, so a single flag is shared by every instance and thread, and the mutex guards
		 * its reads and writes.
		 */
		private static Object threadMutex = new Object();
		private static boolean bRunning=false;
		public static boolean isRunning()
		{
			synchronized (threadMutex) 
			{
				return bRunning;
			}
		}
		
		public static void stopRunning()
		{
			synchronized (threadMutex) 
			{
				bRunning = false;
			}
		}
		
		public static void startRunning()
		{
			synchronized (threadMutex) 
			{
				bRunning = true;
			}
		}
	}
	
	private class ThreadToSendCommand extends Thread
	{
		String strCMD;
		boolean _bLoop;

		private ThreadToSendCommand(String strCMD, boolean bLoop) 
		{
			this.strCMD = strCMD;
			_bLoop = bLoop;
			setName("SendCommand");
		}
		
		@Override
		public void run() 
		{
			// The thread sets the flag itself as it starts, before the wave is built.
			ThreadStateOfXComm.startRunning();
			CreateCommunicateWave(this.strCMD, _bLoop);
		}
	}

	private void CreateCommunicateWave(String strData, boolean bLoop)
	{
		// Output sample rate; it also selects the 24 kHz or 48 kHz tables.
		int iFrequenceOutput = myCfgParams.getFrequenceOutput();

		byte[] bytesIn = toByteArray(strData);
		List<byte[]> listWave = new ArrayList<byte[]>();
		if (bytesIn != null)
		{
			// Characters are taken in pairs; an odd last character is ignored.
			for (int i = 0; i != bytesIn.length /2; ++i)
			{
				// Each hex digit splits into two 2-bit symbols, low pair first; e.g. 'a' (10)
				// gives b0 = 2 and b1 = 2.
				byte b0 = (byte)(bytesIn[i * 2] & 0x03);
				byte b1 = (byte)((bytesIn[i * 2] >> 2) & 0x03);

				byte b2 = (byte)(bytesIn[i * 2 + 1] & 0x03);
				byte b3 = (byte)((bytesIn[i * 2 + 1] >> 2) & 0x03);
				byte bHigh0 = (byte)((bytesIn[i * 2] >> 4) & 0X0F);
				byte bHigh1 = (byte)((bytesIn[i * 2  + 1] >> 4) & 0X0F);

				// When both characters are hex digits, the order is second digit low, second high,
				// first low, first high; e.g. "12" plays 2, 0, 1, 0.
				if(bHigh0 == (byte)0 && bHigh1 == (byte)0)
				{
					byte[] bWave0 = getWaveBufferDataByFlag(b0, iFrequenceOutput);
					byte[] bWave1 = getWaveBufferDataByFlag(b1, iFrequenceOutput);
					byte[] bWave2 = getWaveBufferDataByFlag(b2, iFrequenceOutput);
					byte[] bWave3 = getWaveBufferDataByFlag(b3, iFrequenceOutput);

					listWave.add(bWave2);
					listWave.add(bWave3);
					listWave.add(bWave0);
					listWave.add(bWave1);
				}
				else
				{
					// Otherwise one marker symbol is played four times: 15 if either character was
					// a non-hex other than 'p', else 7; so flags reaching the tables are only 0–3,
					// 7 or 15.
					byte bHigh = (byte)(bHigh0 | bHigh1);
					byte[] bWave = getWaveBufferDataByFlag(bHigh, iFrequenceOutput);
					listWave.add(bWave);
					listWave.add(bWave);
					listWave.add(bWave);
					listWave.add(bWave);
				}
			}
		}
		
		
		// Returns without playing anything when the string was empty.
		if (listWave.size() <= 0) return;
		
		int len = 0;
		for (int i = 0; i < listWave.size(); ++i){
			len += listWave.get(i).length;
		}
		
		byte[] bData = new byte[len];
		int count = 0;
		for (int i = 0; i < listWave.size(); ++i){
			System.arraycopy(listWave.get(i), 0, bData, count, listWave.get(i).length);
			count += listWave.get(i).length;
		}
		listWave.clear();
		
		// A static-mode track sized exactly to the wave; in 8-bit stereo each 2-byte pair is one
		// frame.
		AudioTrack aPlayer = new AudioTrack(
			AudioManager.STREAM_MUSIC, 
			iFrequenceOutput,
			AudioFormat.CHANNEL_OUT_STEREO,
			AudioFormat.ENCODING_PCM_8BIT,
			len,
			AudioTrack.MODE_STATIC);

		if(bLoop)
		{
			// Loop points are in frames, so len/2 covers the whole buffer, and -1 loops until
			// stopped.
			aPlayer.setLoopPoints(0, len/2, -1);
		}

		aPlayer.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
		aPlayer.write(bData, 0, len);
		
		aPlayer.play();
		
		// An interrupt leaves bRunning false and exits the loop; otherwise the flag is rechecked
		// every 10 ms, even after an unlooped buffer has finished.
		boolean	bRunning = ThreadStateOfXComm.isRunning();
		while(bRunning)
		{
			bRunning = false;

			try {
				Thread.sleep(10);
				bRunning = ThreadStateOfXComm.isRunning();
			} catch (InterruptedException e)
			{
			}
		}
		aPlayer.stop();
		aPlayer.release();
	}
	
	private byte[] toByteArray(String hexString) {
		if (hexString == null) {
			throw new IllegalArgumentException("this hexString must not be empty");
		}
		
		hexString = hexString.toLowerCase();
		// One byte per character, unlike the pair decoding in CommandManageHelper.
		final byte[] byteArray = new byte[hexString.length()];
		int  i =0;
		for ( i = 0; i < byteArray.length; i++) 
		{
			// Character.digit returns -1 for a non-hex character, and the mask turns it into 0x0F.
			byteArray[i] = (byte)(Character.digit(hexString.charAt(i), 16) & 0x0F);
			{
				if ( hexString.charAt(i)>= '0' && hexString.charAt(i)<='9')//0-9
				{
				}
				else if(hexString.charAt(i)>= 'a' && hexString.charAt(i)<='f')//a-f
				{
				}
				else
				{
					if (hexString.charAt(i) == 'p')
					{
						// 'p' becomes 0x7F, with high nibble 7; other characters, such as 'k' from
						// "K", become 0xFF, with high nibble 15.
						byteArray[i] |= 0x70;
					}
					else
					{
						byteArray[i] |= 0xf0;
					}
				}
			}
		}
		
		return byteArray;
	}
	
	private byte[] getWaveBufferDataByFlag(byte bFlag, int iFrequence)
	{
		// Only 24000 uses the 24 kHz tables; every other rate, listed or not, uses the 48 kHz
		// ones.
		switch(iFrequence)
		{
		case 2400:
		case 4800:
		case 9600:
		case 19200:
		default:
			return getWaveBufferDataByFlag48K(bFlag);
		case 48000:
			return getWaveBufferDataByFlag48K(bFlag);
		case 24000:
			return getWaveBufferDataByFlag24K(bFlag);
		}
	}
	
	private byte[] getWaveBufferDataByFlag48K(byte bFlag)
	{
		// Each level is one stereo frame: mid is 0x80 on both channels, level1 is left high and
		// right low, level0 is the reverse.
		byte[] bLevelS = new byte[]{(byte)0x80, (byte)0x80};
		byte[] bLevel1 = new byte[]{(byte)0xff, (byte)0x01};
		byte[] bLevel0 = new byte[]{(byte)0x01, (byte)0xff};
		
		if(directionOutput==1)
		{
			bLevel1[0] = (byte)0x01;
			bLevel1[1] = (byte)0xff;
			
			bLevel0[0] = (byte)0xff;
			bLevel0[1] = (byte)0x01;
		}
		
		// Pulse width per flag; unlisted flags give null, and CreateCommunicateWave never passes
		// one.
		int nCount;
		switch(bFlag)
		{
		case 0:
			nCount=9;
			break;
		case 1:
			nCount=7;
			break;
		case 2:
			nCount=6;
			break;
		case 3:
			nCount=5;
			break;
		case 7:
			{
				// Flag 7: 7 level1 frames, a mid frame and 7 level0 frames make 30 bytes with no
				// leading mid; ten repeats make 300.
				byte[] bReturnTmp = new byte[30];
				int nPos = 0;
				for(int j=0;j!=7;++j)
				{
					System.arraycopy(bLevel1, 0, bReturnTmp, nPos, bLevel1.length);
					nPos += bLevel1.length;
				}
				System.arraycopy(bLevelS, 0, bReturnTmp, nPos, bLevelS.length);
				nPos += bLevelS.length;
				for(int j=0;j!=7;++j)
				{
					System.arraycopy(bLevel0, 0, bReturnTmp, nPos, bLevel0.length);
					nPos += bLevel0.length;
				}
				byte[] bReturnTmp2 = new byte[300];
				nPos = 0;
				for(int j=0;j!=10;++j)
				{
					System.arraycopy(bReturnTmp, 0, bReturnTmp2, nPos, bReturnTmp.length);
					nPos += bReturnTmp.length;
				}
				return bReturnTmp2;
			}
		case 15:
			nCount=11;
			break;
		default:
			return null;
		}
		
		// Layout is mid, nCount level1, mid, nCount level0; e.g. flag 0 gives 4 + 4*9 = 40 bytes.
		int nBitLength = 4 + 4 * nCount;
		byte []bReturnTmp = new byte[nBitLength];
		int nPos = 0;
		System.arraycopy(bLevelS, 0, bReturnTmp, nPos, bLevelS.length);
		nPos += bLevelS.length;
		for(int j=0;j!=nCount;++j)
		{
			System.arraycopy(bLevel1, 0, bReturnTmp, nPos, bLevel1.length);
			nPos += bLevel1.length;
		}
		System.arraycopy(bLevelS, 0, bReturnTmp, nPos, bLevelS.length);
		nPos += bLevelS.length;
		for(int j=0;j!=nCount;++j)
		{
			System.arraycopy(bLevel0, 0, bReturnTmp, nPos, bLevel0.length);
			nPos += bLevel0.length;
		}
		
		// Each symbol is its pattern repeated 10 times, e.g. 400 bytes for flag 0.
		byte []bReturnTmp2 = new byte[nBitLength * 10];
		nPos = 0;
		for(int j=0;j!=10;++j)
		{
			System.arraycopy(bReturnTmp, 0, bReturnTmp2, nPos, bReturnTmp.length);
			nPos += bReturnTmp.length;
		}
		return bReturnTmp2;
	}
	
	private byte[] getWaveBufferDataByFlag24K(byte bFlag)
	{
		byte[] bLevelS = new byte[]{(byte)0x80, (byte)0x80};
		byte[] bLevel1 = new byte[]{(byte)0xff, (byte)0x01};
		byte[] bLevel0 = new byte[]{(byte)0x01, (byte)0xff};
		
		if(directionOutput==1)
		{
			bLevel1[0] = (byte)0x01;
			bLevel1[1] = (byte)0xff;
			
			bLevel0[0] = (byte)0xff;
			bLevel0[1] = (byte)0x01;
		}

		int nCount;
		switch(bFlag)
		{
		// The widths here are shorter than in the 48 kHz table for the same flag.
		case 0:
			nCount=4;
			break;
		case 1:
			nCount=3;
			break;
		case 2:
			{
				// Flag 2: 3 + 1 + 3 frames make 14 bytes with no leading mid; ten repeats make
				// 140.
				byte[] bReturnTmp = new byte[14];
				int nPos = 0;
				for(int j=0;j!=3;++j)
				{
					System.arraycopy(bLevel1, 0, bReturnTmp, nPos, bLevel1.length);
					nPos += bLevel1.length;
				}
				System.arraycopy(bLevelS, 0, bReturnTmp, nPos, bLevelS.length);
				nPos += bLevelS.length;
				for(int j=0;j!=3;++j)
				{
					System.arraycopy(bLevel0, 0, bReturnTmp, nPos, bLevel0.length);
					nPos += bLevel0.length;
				}
				byte[] bReturnTmp2 = new byte[140];
				nPos = 0;
				for(int j=0;j!=10;++j)
				{
					System.arraycopy(bReturnTmp, 0, bReturnTmp2, nPos, bReturnTmp.length);
					nPos += bReturnTmp.length;
				}
				return bReturnTmp2;
			}
		case 3:
			nCount=2;
			break;
		case 7:
			nCount=6;
			break;
		case 15:
			nCount=5;
			break;
		default:
			return null;
		}
		
		// For example, flag 15 gives 4 + 4*5 = 24 bytes per pattern, which is 240 per symbol.
		int nBitLength = 4 + 4 * nCount;
		byte []bReturnTmp = new byte[nBitLength];
		int nPos = 0;
		System.arraycopy(bLevelS, 0, bReturnTmp, nPos, bLevelS.length);
		nPos += bLevelS.length;
		for(int j=0;j!=nCount;++j)
		{
			System.arraycopy(bLevel1, 0, bReturnTmp, nPos, bLevel1.length);
			nPos += bLevel1.length;
		}
		System.arraycopy(bLevelS, 0, bReturnTmp, nPos, bLevelS.length);
		nPos += bLevelS.length;
		for(int j=0;j!=nCount;++j)
		{
			System.arraycopy(bLevel0, 0, bReturnTmp, nPos, bLevel0.length);
			nPos += bLevel0.length;
		}
		
		byte []bReturnTmp2 = new byte[nBitLength * 10];
		nPos = 0;
		for(int j=0;j!=10;++j)
		{
			System.arraycopy(bReturnTmp, 0, bReturnTmp2, nPos, bReturnTmp.length);
			nPos += bReturnTmp.length;
		}
		return bReturnTmp2;
	}
}
