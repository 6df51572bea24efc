/*
 * Builds command strings for a reader and turns such strings into byte wave buffers. The
 * packageCommand methods wrap a hex command in "KK" padding, a fixed preamble, an optional XOR
 * checksum and trailing padding. createCommandWaveData maps each character to a byte and splits
 * pairs of bytes into 2-bit flags. It then concatenates one buffer per flag, built from the shared
 * start, positive and negative frames, for 24 kHz or 48 kHz. Logging goes through one static
 * LogHelper that the write methods use only after createLogFile has set it.
 */
package com.zallatia.unimag.util;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.uniMag.LogHelper;

import android.content.Context;

import com.zallatia.unimag.autoconfig.ConfigParameter;

import java.util.ArrayList;
import java.util.List;

public class CommUtil {
	/**
	 * Divisor that turns a preamble or epilogue length into a count of "KK" pairs. Integer
	 * division means 100 gives 5 pairs (10 characters), and 39 gives 1.
	 */
	public static final int iFactor = 20;
	/**
	 * Placed between the leading "KK" padding and the command in every packaged string.
	 */
	public static final String str_preamble = "FF00FF00FF00FF00";

	
	/**
	 * Two-byte building blocks for wave buffers. A startFrame separates the run of positive frames
	 * from the run of negative frames.
	 */
	static final byte[] startFrame = { (byte) 0x80, (byte) 0x80 };
	static final byte[] positiveFrame = { (byte) 0xff, (byte) 1 };
	static final byte[] negativeFrame = { (byte) 1, (byte) 0xff };


/**
 * Mode codes compared against the pmode argument of getPowerupFrames. Any other value gets 9
 * frames there.
 */
public static class PowerUpFrequency {
		public static int PowerupWith2_4K = 1;
		public static int PowerupWith2K = 2;
	}

	/**
	 * Example: preAmble 40, "0203", epilogue 20 yields "KKKK" + preamble + "0203" + "01" + "KK".
	 * Here 40/20 gives 2 pairs, the LRC is 0x02^0x03 = "01", and 20/20 gives 1 pair.
	 */
	public static String packageCommand(int preAmble, String strComand,
			int epilogue) {

		if (strComand == null)
			return null;

		int iPreAmble = preAmble / iFactor;
		// A preAmble below 20 divides to 0 and yields null. An epilogue below 20 just adds no
		// trailing padding.
		if (iPreAmble <= 0)
			return null;

		String strAmble = "";
		for (int i = 0; i < iPreAmble; i++)
			strAmble += "KK";

		int iEpilogue = epilogue / iFactor;
		String strEpilogue = "";
		for (int i = 0; i < iEpilogue; i++)
			strEpilogue += "KK";

		// The checksum covers only the command itself, not the padding or the preamble.
		String strLRC = getLRC(strComand);

		strComand = strAmble + str_preamble + strComand + strLRC + strEpilogue;
		return strComand;

	}

	/**
	 * Same framing as packageCommand, but the command goes out with no LRC appended.
	 */
	public static String packageRawDataCommand(int preAmble, String strComand,
			int epilogue) {

		if (strComand == null)
			return null;

		int iPreAmble = preAmble / iFactor;
		if (iPreAmble <= 0)
			return null;

		String strAmble = "";
		for (int i = 0; i < iPreAmble; i++)
			strAmble += "KK";

		int iEpilogue = epilogue / iFactor;
		String strEpilogue = "";
		for (int i = 0; i < iEpilogue; i++)
			strEpilogue += "KK";

		strComand = strAmble + str_preamble + strComand + strEpilogue;
		return strComand;

	}

	/**
	 * Appends the baud-rate code and "03" before taking the LRC. Example: "02" at 9600 becomes
	 * "023503", and 0x02^0x35^0x03 = 0x34, so "34" follows it.
	 */
	public static String packageCommandSetBaudRate(int preAmble,
			String strCommand, String baudRate, int epilogue) {

		int iPreAmble = preAmble / iFactor;
		if (iPreAmble <= 0)
			return null;

		StringBuilder strAmble = new StringBuilder("");
		for (int i = 0; i < iPreAmble; i++)
			strAmble.append("KK");

		int iEpilogue = epilogue / iFactor;
		StringBuilder strEpilogue = new StringBuilder("");
		for (int i = 0; i < iEpilogue; i++)
			strEpilogue.append("KK");

		// baudRate must not be null, because getBaudRateHex calls compareTo on it.
		String baudRateByte = getBaudRateHex(baudRate);

		strCommand = strCommand + baudRateByte + "03";

		String strLRC = getLRC(strCommand);

		strCommand = strAmble + str_preamble + strCommand + strLRC
				+ strEpilogue;
		return strCommand;

	}

	/**
	 * XORs the decoded bytes together. For example, "0203" gives 0x02 ^ 0x03 = 0x01, which is
	 * returned as "01", always two hex digits. The zero bytes after the decoded data leave the XOR
	 * unchanged.
	 */
	public static String getLRC(String str) {

		// getByteArray throws IllegalArgumentException for a null or empty string, so this
		// overload does as well.
		byte[] byteArray = getByteArray(str);

		byte lrc = byteArray[0];
		for (int i = 1; i < byteArray.length; i++) {
			lrc ^= byteArray[i];
		}

		// OR-ing with 0x100 forces three hex digits, and substring(1) drops the leading "1". For
		// example, 0x05 becomes "105" and then "05". The digits are lowercase.
		return Integer.toHexString((lrc & 0xFF) | 0x100).substring(1);

	}

	/**
	 * Null or empty input returns 0. Otherwise every byte is XORed in, for example {0x02, 0x35,
	 * 0x03} gives 0x34.
	 */
	public static byte getLRC(byte[] byteArray) {

		if (byteArray == null || byteArray.length == 0)
			return 0;

		byte lrc = byteArray[0];
		for (int i = 1; i < byteArray.length; i++)
			lrc ^= byteArray[i];

		return lrc;
	}

	/**
	 * Matches whole decimal strings exactly, so "9600 " or "115200" takes the default.
	 */
	public static String getBaudRateHex(String baudRate) {
		// unknown baud rates fall back to the 9600 code
		String result = "35";
		if (baudRate.compareTo("38400") == 0) {
			result = "37";
		} else if (baudRate.compareTo("19200") == 0) {
			result = "36";
		} else if (baudRate.compareTo("9600") == 0) {
			result = "35";
		} else if (baudRate.compareTo("4800") == 0) {
			result = "34";
		} else if (baudRate.compareTo("2400") == 0) {
			result = "33";
		}

		return result;

	}

	/**
	 * Parses pairs of hex digits into bytes. The array holds one slot per character, not per pair,
	 * so its second half stays zero. For example, "0a1B" becomes {0x0a, 0x1b, 0, 0}.
	 */
	public static byte[] getByteArray(String str) {
		if (str == null || str.length() <= 0) {
			throw new IllegalArgumentException(
					"this hexString must not be empty");
		}

		str = str.toLowerCase();
		int array_size = str.length();
		byte[] pbByteArray_ = new byte[array_size];

		// With an odd length the last character is never read. Character.digit returns -1 for a
		// non-hex character, and masking turns that into 0xf.
		for (int i = 0; i < array_size / 2; i++) {
			byte high = (byte) (Character.digit(str.charAt(0 + i * 2), 16) & 0xf);
			byte low = (byte) (Character.digit(str.charAt(1 + i * 2), 16) & 0xf);
			pbByteArray_[i] = (byte) (((high << 4) & 0xf0) | low & 0xf);
		}

		return pbByteArray_;
	}
	
	/**
	 * Maps each character to one byte rather than parsing pairs. Null throws, and an empty string
	 * returns an empty array.
	 */
	public static byte[] toByteArray(String str) {
		if (str == null) {
			throw new IllegalArgumentException("this hexString must not be empty");
		}
		
		str = str.toLowerCase();
		int array_size_ = str.length();
		byte[] pbByteArray_ = new byte[array_size_];
		
		for (int i = 0; i < array_size_; i++) {
			// 'p' is not a hex digit, so digit gives -1, which masks to 0x0f. OR-ing in 0x70 makes
			// the byte 0x7f.
			if(str.charAt(i) == 'p')	{
				pbByteArray_[i] = (byte) (Character.digit(str.charAt(i), 16) & 0x0f);
				pbByteArray_[i] |= 0x70;
			} else if((str.charAt(i) >= 48 && str.charAt(i) <= 57) || (str.charAt(i) >= 97 && str.charAt(i) <= 102)) {
				pbByteArray_[i] = (byte) (Character.digit(str.charAt(i), 16) & 0x0f);
			} else {
				// Any other character gets the high nibble 0xf and digit's value masked to four
				// bits. For example, 'K' lowercases to 'k' and becomes 0xff.
				pbByteArray_[i] = (byte) (Character.digit(str.charAt(i), 16) & 0x0f);
				pbByteArray_[i] |= 0xf0;
			}
			
		 }
		 return pbByteArray_;
		}
	
	
	/**
	 * Only 24000 selects the 24 kHz table. Both 48000 and every other rate use the 48 kHz one.
	 */
	public static byte[] getWaveBufferDataByFlag(byte flag, int iFreq, int invert) {

		 	switch (iFreq) {
			case 24000: return getWaveBufferDataByFlag24K(flag, invert);
			case 48000: return getWaveBufferDataByFlag48K(flag, invert);
			default: return getWaveBufferDataByFlag48K(flag, invert);
		}
	}
	
	/**
	 * Layout is startFrame, n positive frames, startFrame, n negative frames, giving 4 + 4n bytes.
	 * For example, 44100 in mode PowerupWith2_4K gives n = 8 and 36 bytes. This buffer is neither
	 * inverted nor repeated.
	 */
	public static byte[] createPowerUpFrame(int freq, int pmode) {
		int numFrames = getPowerupFrames(freq, pmode);
		
		 int newLen = CommUtil.startFrame.length * 2
		            + CommUtil.positiveFrame.length * numFrames
		            + CommUtil.negativeFrame.length * numFrames;

		 byte[] frames = new byte[newLen];
		 
		 int offset = 0;
		 System.arraycopy(CommUtil.startFrame, 0, frames, offset, CommUtil.startFrame.length);
		 offset += CommUtil.startFrame.length;
		 for(int i = 0; i < numFrames; i++) {
			 System.arraycopy(CommUtil.positiveFrame, 0, frames, offset, CommUtil.positiveFrame.length);
			 offset += CommUtil.positiveFrame.length;
		 }
		 
		 System.arraycopy(CommUtil.startFrame, 0, frames, offset, CommUtil.startFrame.length);
		 offset += CommUtil.startFrame.length;
		 for(int i = 0; i < numFrames; i++) {
			 System.arraycopy(CommUtil.negativeFrame, 0, frames, offset, CommUtil.negativeFrame.length);
			 offset += CommUtil.negativeFrame.length;
		 }
		 
		return frames;
	}
	
	/**
	 * Returns the number of positive and negative frames for a sample rate. In PowerupWith2_4K
	 * mode 48000 has no case and gets the default 9, and an unrecognised pmode also gets 9.
	 */
	public static int getPowerupFrames(int freq, int pmode) {
	  
	    if(pmode == PowerUpFrequency.PowerupWith2_4K) {
	        switch (freq) {
	            case 8000:
	                return 1;
	            case 11025:
	                return 2;
	            case 12000:
	            case 16000:
	                return 3;
	            case 22050:
	            case 24000:
	                return 4;
	            case 32000:
	                return 7;
	            case 41000:
	            case 44100:
	                return 8;
	            default:
	                return 9;
	        }
	    } else if(pmode == PowerUpFrequency.PowerupWith2K) {
	        switch (freq) {
	            case 8000:
	                return 1;
	            case 11025:
	                return 2;
	            case 12000:
	            case 16000:
	                return 3;
	            case 22050:
	                return 4;
	            case 24000:
	                return 5;
	            case 32000:
	                return 7;
	            case 41000:
	                return 9;
	            case 44100:
	                return 10;
	            case 48000:
	                return 11;
	            default:
	                return 9;
	        }
	    }
	    
	    return 9;
	
	}
	
		 
	/**
	 * Builds the 48 kHz buffer for one flag: startFrame, n positive frames, startFrame, n negative
	 * frames, all repeated 10 times. The length is (4 + 4n) × 10, so flag 0 with n = 9 gives 400
	 * bytes. An unlisted flag returns null.
	 */
	private static byte[] getWaveBufferDataByFlag48K(byte flag, int invert) {
		 
		 byte[] tempPos = positiveFrame;
		 byte[] tempNeg = negativeFrame;

		 
		 // Only invert == 1 swaps the polarity: positive frames then carry {1, 0xff} and negative
		 // ones {0xff, 1}. Any other value leaves the shared frames as they are.
		 if (invert == 1) {
			 tempPos = new byte[]{ (byte) 1, (byte) 0xff };
			 tempNeg = new byte[]{ (byte) 0xff, (byte) 1 };
	      }
		 
	        int sampleLengthZero;
	        int sampleLengthOne;
	        // Flag to frame count here is 0→9, 1→7, 2→6, 3→5, 7→7 and 15→11.
	        switch (flag) {
	            case 0:
	                sampleLengthZero = 9;
	                sampleLengthOne = 9;
	                break;
	            case 1:
	                sampleLengthZero = 7;
	                sampleLengthOne = 7;
	                break;
	            case 2:
	                sampleLengthZero = 6;
	                sampleLengthOne = 6;
	                break;
	            case 3:
	                sampleLengthZero = 5;
	                sampleLengthOne = 5;
	                break;
	            // Flag 7 has no leading startFrame: 7 positive frames, one startFrame, then 7
	            // negative frames. That makes 2 + 14 + 14 = 30 bytes, and 300 after repetition.
	            case 7:
	                // no leading start frame for this flag
	                sampleLengthZero = 7;
	                sampleLengthOne = 7;
	                int sampleLength = startFrame.length
	                        + positiveFrame.length * sampleLengthZero
	                        + negativeFrame.length * sampleLengthOne;
	                
	                byte[] sampleByte = new byte[sampleLength];
	          
	                int offset = 0;
	                
	                for(int i=0; i < sampleLengthZero; i++) {
	                	System.arraycopy(tempPos, 0, sampleByte, offset, positiveFrame.length);
	                	offset += positiveFrame.length;
	                }
	                
                	System.arraycopy(startFrame, 0, sampleByte, offset, startFrame.length);
                	offset += startFrame.length;

                for(int i=0; i < sampleLengthZero; i++) {
                	System.arraycopy(tempNeg, 0, sampleByte, offset, negativeFrame.length);
                	offset += negativeFrame.length;
                }
	                
	                // Repeat sampleByte 10 times
                    int newLen = sampleByte.length * 10;
                    byte[] newSampleByte = new byte[newLen];
                    offset = 0;
                    for(int i = 0; i < 10; i++){
                    	System.arraycopy(sampleByte, 0, newSampleByte, offset, sampleByte.length);
                    	offset += sampleByte.length;
                    }
                    
	                return newSampleByte;
	            case 15:
	                sampleLengthZero = 11;
	                sampleLengthOne = 11;
	                break;
	            default:
	                return null;
	        }
	        
	        // The size uses sampleLengthOne, but both loops count with sampleLengthZero. The
	        // buffer is filled exactly only while every case sets the two counts equal.
	        int sampleLength = startFrame.length * 2
	                + positiveFrame.length * sampleLengthZero
	                + negativeFrame.length * sampleLengthOne;
	        
	        byte[] sampleByte = new byte[sampleLength];
          
            int offset = 0;
            
            // Copy start frame
        	System.arraycopy(startFrame, 0, sampleByte, offset, startFrame.length);
        	offset += startFrame.length;
            
            // Copy positive frames
            for(int i=0; i < sampleLengthZero; i++) {
            	System.arraycopy(tempPos, 0, sampleByte, offset, positiveFrame.length);
            	offset += positiveFrame.length;
            }
            
        	System.arraycopy(startFrame, 0, sampleByte, offset, startFrame.length);
        	offset += startFrame.length;

        	// Copy negative frames
            for(int i=0; i < sampleLengthZero; i++) {
            	System.arraycopy(tempNeg, 0, sampleByte, offset, negativeFrame.length);
            	offset += negativeFrame.length;
            }

            // Repeat sampleByte 10 times
            int newLen = sampleByte.length * 10;
            byte[] newSampleByte = new byte[newLen];
            offset = 0;
            for(int i = 0; i < 10; i++){
            	System.arraycopy(sampleByte, 0, newSampleByte, offset, sampleByte.length);
            	offset += sampleByte.length;
            }
            
             return newSampleByte;


	}
	 
	/**
	 * Same layout as the 48 kHz builder with smaller counts: 0→4, 1→3, 2→3, 3→2, 7→6 and 15→5.
	 * Flag 0 thus gives (4 + 16) × 10 = 200 bytes, and an unlisted flag returns null.
	 */
	private static byte[] getWaveBufferDataByFlag24K(byte flag, int invert) {
		 
		 byte[] tempPos = positiveFrame;
		 byte[] tempNeg = negativeFrame;
		 
		 if (invert == 1){
			 tempPos = new byte[]{ (byte) 1, (byte) 0xff };
			 tempNeg = new byte[]{ (byte) 0xff, (byte) 1 };
	      }
		 
	        int sampleLengthZero;
	        int sampleLengthOne;
	        switch (flag) {
	            case 0:
	                sampleLengthZero = 4;
	                sampleLengthOne = 4;
	                break;
	            case 1:
	                sampleLengthZero = 3;
	                sampleLengthOne = 3;
	                break;
	            // In this table flag 2, not flag 7, is the case without a leading startFrame. It
	            // gives 2 + 12 + 12 = 26 bytes, then 260.
	            case 2:
	                // no leading start frame for this flag
	                sampleLengthZero = 3;
	                sampleLengthOne = 3;
	                int sampleLength = startFrame.length
	                        + positiveFrame.length * sampleLengthZero
	                        + negativeFrame.length * sampleLengthOne;
	                
	                byte[] sampleByte = new byte[sampleLength];

	                
	                int offset = 0;
	                
	                for(int i=0; i < sampleLengthZero; i++) {
	                	System.arraycopy(tempPos, 0, sampleByte, offset, positiveFrame.length);
	                	offset += positiveFrame.length;
	                }

	                System.arraycopy(startFrame, 0, sampleByte, offset, startFrame.length);
                	offset += startFrame.length;

	                for(int i=0; i < sampleLengthZero; i++) {
	                	System.arraycopy(tempNeg, 0, sampleByte, offset, negativeFrame.length);
	                	offset += negativeFrame.length;
	                }

	                // Repeat sampleByte 10 times
                    int newLen = sampleByte.length * 10;
                    byte[] newSampleByte = new byte[newLen];
                    offset = 0;
                    for(int i = 0; i < 10; i++){
                    	System.arraycopy(sampleByte, 0, newSampleByte, offset, sampleByte.length);
                    	offset += sampleByte.length;
                    }
                    
	                return newSampleByte;
	            case 3:
	                sampleLengthZero = 2;
	                sampleLengthOne = 2;
	                break;
	            case 7:
	                sampleLengthZero = 6;
	                sampleLengthOne = 6;
	                break;
	            case 15:
	                sampleLengthZero = 5;
	                sampleLengthOne = 5;
	                break;
	            default:
	                return null;
	        }
	        
	        int sampleLength = startFrame.length * 2
	                + positiveFrame.length * sampleLengthZero
	                + negativeFrame.length * sampleLengthOne;
	        
	        byte[] sampleByte = new byte[sampleLength];
	          
            int offset = 0;
            
            // Copy start frame
            System.arraycopy(startFrame, 0, sampleByte, offset, startFrame.length);
        	offset += startFrame.length;
            
            // Copy positive frames
            for(int i=0; i < sampleLengthZero; i++) {
            	System.arraycopy(tempPos, 0, sampleByte, offset, positiveFrame.length);
            	offset += positiveFrame.length;
            }
            
        	System.arraycopy(startFrame, 0, sampleByte, offset, startFrame.length);
        	offset += startFrame.length;
        	
            // Copy negative frames
            for(int i=0; i < sampleLengthZero; i++) {
            	System.arraycopy(tempNeg, 0, sampleByte, offset, negativeFrame.length);
            	offset += negativeFrame.length;
            }

            // Repeat sampleByte 10 times
            int newLen = sampleByte.length * 10;
            byte[] newSampleByte = new byte[newLen];
            offset = 0;
            for(int i = 0; i < 10; i++){
            	System.arraycopy(sampleByte, 0, newSampleByte, offset, sampleByte.length);
            	offset += sampleByte.length;
            }
            
             return newSampleByte;
	}

	
	/**
	 * Converts a command string into one concatenated wave buffer. Each pair of characters yields
	 * four flag buffers, so the result is the sum of their lengths. A null, empty or one-character
	 * string returns null.
	 */
	public static byte[] createCommandWaveData(String str , int iFreq, int invert){
		if (str == null || str.length() <= 0)
			return null;
		 
		 byte[] byteRep = toByteArray(str);
		 
		 List<byte[]> frameList = new ArrayList<byte[]>();
		 
		 byte[] savedByte = byteRep;
		 
		 if (savedByte == null)
			 return null;
		 
		 // Characters are taken two at a time, so with an odd length the last one is dropped.
		 for(int i = 0; i < (savedByte.length/2); i++)	{ 
			 byte byte1 = byteRep[i*2];
			 byte byte2 = byteRep[i*2 + 1];

            // Splits each byte into bits 0-1, bits 2-3 and the high nibble. Hex digits produce
            // flags 0 to 3. 'p' produces high nibble 7, and any other character produces 15.
            byte byte1Q = (byte) (byte1 & 0x03);             // Quad 0, 0x03 = 0000 0011
            byte byte1Q1 = (byte) ((byte1 >> 2) & 0x03);      // Quad 1
            
            byte byte2Q = (byte) (byte2 & 0x03);             // Quad 0, 0x03 = 0000 0011
            byte byte2Q1 = (byte) ((byte2 >> 2) & 0x03);      // Quad 1
            
            byte byte1Q2 = (byte) ((byte1 >> 4) & 0x0f);	  // High nibble, 0x0f = 0000 1111
            byte byte2Q2 = (byte) ((byte2 >> 4) & 0x0f);	  // High nibble, 0x0f = 0000 1111
            
            byte[] byteWave1 = null;
            byte[] byteWave2 = null;
            byte[] byteWave3 = null;
            byte[] byteWave4 = null;
		        
            // Both characters are hex digits. Example: "1B" gives bytes 0x01 and 0x0b, so byte2
            // yields 3 then 2 and byte1 yields 1 then 0.
            if ((byte2Q2 == 0) && (byte1Q2 == 0))	{
            	byteWave1 = getWaveBufferDataByFlag(byte1Q, iFreq, invert);
            	byteWave2 = getWaveBufferDataByFlag(byte1Q1, iFreq, invert);
            	byteWave3 = getWaveBufferDataByFlag(byte2Q, iFreq, invert);
            	byteWave4 = getWaveBufferDataByFlag(byte2Q1, iFreq, invert);
            	
            	// The second character's bits are emitted before the first's, each low quad first.
            	// For "1B" the flag order is 3, 2, 1, 0.
            	frameList.add(byteWave3);
            	frameList.add(byteWave4);
            	frameList.add(byteWave1);
            	frameList.add(byteWave2);
            } else	{
            	// The OR of the high nibbles can only be 7 or 15, and both tables define those
            	// flags. For example, "KK" gives 15 four times, and "p3" gives 7 four times.
            	byte byteQ2 = (byte) (byte1Q2 | byte2Q2);
            	byte[] byteWaveQ2 = getWaveBufferDataByFlag(byteQ2, iFreq, invert);
            	frameList.add(byteWaveQ2);
            	frameList.add(byteWaveQ2);
            	frameList.add(byteWaveQ2);
            	frameList.add(byteWaveQ2);
            }
		 }
		 
		 // Empty only when the string had a single character, because every pair adds four
		 // entries.
		 if(frameList.size() <= 0)
			 return null;
		 
		 int totalLength = 0;
		 for(int i = 0; i < frameList.size(); i++)	{
			 totalLength += frameList.get(i).length;
		 }
		 
		 byte[] combinedWave = new byte[totalLength];
		 int offset = 0;
		 // Copies the buffers in list order, advancing the offset by each one's length so they sit
		 // end to end.
		 for (int i = 0; i < frameList.size(); i++){
			 System.arraycopy(frameList.get(i), 0, combinedWave, offset, frameList.get(i).length);
		     offset += frameList.get(i).length;
		 }

		 frameList.clear();
		 
		return combinedWave;
	}
	
	
	/**
	 * Copies each struct value into a new ConfigParameter. get_Low/get_High become the start
	 * thresholds, get__Low/get__High the end thresholds, and gethighThreshold/getlowThreshold the
	 * data thresholds. Wave direction is cast to short and amplitude base to int.
	 */
	public static ConfigParameter getConfigParameterFromStruct(String vendorId, String name, StructConfigParameters config) {
		ConfigParameter configParameter = new ConfigParameter(vendorId, name);
		
		configParameter.setOutputWaveDirection(config.getDirectionOutputWave());
		configParameter.setInputFrequency(config.getFrequenceInput());
		configParameter.setOutputFrequency(config.getFrequenceOutput());
		configParameter.setInputWaveDirection((short)config.getWaveDirection());
		
		configParameter.setStartLowThreshold(config.get_Low());
		configParameter.setStartHighThreshold(config.get_High());
		configParameter.setEndLowThreshold(config.get__Low());
		configParameter.setEndHighThreshold(config.get__High());
		configParameter.setDataHighThreshold(config.gethighThreshold());
		configParameter.setDataLowThreshold(config.getlowThreshold());
		
		configParameter.setAmplitudeBase((int)config.getdevice_Apm_Base());
		configParameter.setBaudRate(config.getBaudRate());
		
		configParameter.setMinSampleCount(config.getMin());
		configParameter.setMaxSampleCount(config.getMax());
		configParameter.setPreambleFactor(config.getPreAmbleFactor());
		
		configParameter.setReadBufferSize(config.getRecordBufferSize());
		configParameter.setAudioRecordBufferSize(config.getRecordReadBufferSize());
		
		configParameter.setShuttleChannel(config.getShuttleChannel());
		configParameter.setForceHeadsetPlug(config.getForceHeadsetPlug());
		configParameter.setUseVoiceRecognition(config.getUseVoiceRecognition());
		configParameter.setVolumeLevelAdjust(config.getVolumeLevelAdjust());
		
		return configParameter;

	}
	
	/**
	 * Shared by all static log methods. It stays null until createLogFile runs, and the write
	 * methods do nothing while it is null.
	 */
	private static LogHelper _myLog = null;
	public static void createLogFile(Context context) {
		_myLog = new LogHelper(false, true, context);
	}
	
	/**
	 * Has no effect when createLogFile has not been called yet.
	 */
	public static void setEnableSaveLog(boolean value) {
		if(_myLog != null)	{
			_myLog.setEnableSaveLog(value);
		}
	}
	
	public static void WriteLogIntoFile(String logMessage) {
		if(_myLog != null) {
			_myLog.WriteLog(logMessage);
		}
	}
	
	/**
	 * Like WriteLogIntoFile, but goes through LogHelper.WriteCleanLog instead of WriteLog.
	 */
	public static void WriteCleanLogIntoFile(String logMessage) {
		if(_myLog != null) {
			_myLog.WriteCleanLog(logMessage);
		}
	}
	
	/**
	 * Only drops the reference, so later writes are ignored until createLogFile is called again.
	 */
	public static void closeLogFile() {
		_myLog = null;
	}
	
}
