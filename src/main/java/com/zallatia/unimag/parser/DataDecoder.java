package com.zallatia.unimag.parser;

import com.zallatia.unimag.autoconfig.ConfigMinorAdjustmentException;
import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.autoconfig.InvalidDataException;
import com.zallatia.unimag.autoconfig.InvalidParameterException;
import com.zallatia.unimag.util.DataUtil;
import com.zallatia.unimag.util.Log;

import java.util.BitSet;

/**
 * DataDecoder.java
 * 
 * The class to decode the raw short[] data into the card data.
 * 
 */
public class DataDecoder {

	private static final String LOG_TAG = "AutoConfig";

	private ConfigParameter configParameter;

	/**
	 * Throws here so a missing parameter fails before any value is read.
	 */
	public DataDecoder(ConfigParameter configParameter)
			throws InvalidParameterException {
		super();

		if (configParameter == null) {
			throw new InvalidParameterException(
					"Config Parameter can not be null.");
		}
		this.configParameter = configParameter;
	}

	/**
	 * Splits samples from startIndex into sections, each a run of same-sign samples outside the
	 * data thresholds. A section of min to max samples gives one raw bit, and one of max+1 to
	 * max*20 samples gives two. The bit value follows the section's sign. Returns null for null or
	 * empty input.
	 */
	public byte[] parseData(short[] wavDataNum, int startIndex)
			throws InvalidDataException,ConfigMinorAdjustmentException  {
		if (wavDataNum == null || wavDataNum.length == 0) {
			return null;
		}

		int expectedDataStates;
		int logicLevelBitNumber = 0;
		int invalidLengthOfLogicLevelCount = 0;

		// Assuming we complete the autoconfig process and we have the data
		BitSet bits;
		short dataLowThreshold = configParameter.getDataLowThreshold();
		short dataHighThreshold = configParameter.getDataHighThreshold();
		short min = configParameter.getMinSampleCount();
		short max = configParameter.getMaxSampleCount();

		// Getting the 0 and 1 values
		boolean zeroIsLeadingZero = true;
		boolean oneIsLeadingZero = false;
		// Input frequency 1 swaps which sign gives a true raw bit.
		if (configParameter.getInputFrequency() == 1) {
			zeroIsLeadingZero = false;
			oneIsLeadingZero = true;
		}

		// The first value of the current section
		int savedValue = 0;

		// Next raw bit index. At the end it is the raw bit count passed to decodeRawBits.
		int observedRawIndex = 0;

		// The number of successive values between the thresholds
		int zeroAggregator = 0;

		// The number of values in the current section
		int currentLength = 0;
		int state;

		bits = new BitSet();

		// Looping through each wave data num value to interpret
		while (startIndex < wavDataNum.length) {

			// Check the value to see the new state
			short value = wavDataNum[startIndex];
			Log.v(LOG_TAG, "  [" + startIndex + "]  " + value);

			// ************************************************************************************************
			// IF A
			// The value is between the low and high thresholds (AKA zero)
			// ************************************************************************************************
			if (value > dataLowThreshold && value < dataHighThreshold) {
				// Samples between the thresholds neither end nor lengthen the current section.
				// They only count toward this run, which any outside sample resets.
				zeroAggregator++;

				// ************************************************************************************************
				// IF B
				// Stop once we had (max * 20) zeros in a row
				// ************************************************************************************************
				if (zeroAggregator >= max * 20) {
					// ************************************************************************************************
					// IF C
					// The current section contains min - max raw values
					// ************************************************************************************************
					if (currentLength >= min && currentLength <= max) {
						if (savedValue < 0) {
							bits.set(observedRawIndex++, oneIsLeadingZero);
						} else {
							bits.set(observedRawIndex++, zeroIsLeadingZero);
						}
					}
					// ************************************************************************************************
					// ELSE IF C
					// The current section contains more than max raw values
					// ************************************************************************************************
					else if (currentLength > max) {
						// This branch also covers sections longer than max*20, which give two bits
						// here.
						if (savedValue < 0) {
							bits.set(observedRawIndex++, oneIsLeadingZero);
							bits.set(observedRawIndex++, oneIsLeadingZero);
						} else {
							bits.set(observedRawIndex++, zeroIsLeadingZero);
							bits.set(observedRawIndex++, zeroIsLeadingZero);
						}
					}
					Log.w(LOG_TAG, "Had " + zeroAggregator
							+ " bad raw data in a row. Expect less than "
							+ (max * 20));
					Log.v(LOG_TAG, "Data Low Threshold ["
							+ dataLowThreshold + "]");
					Log.v(LOG_TAG, "Data High Threshold ["
							+ dataHighThreshold + "]");
					break;
				}
			}
			// ************************************************************************************************
			// ELSE IF A
			// The value is outside the thresholds
			// ************************************************************************************************
			else {

				// ************************************************************************************************
				// IF B
				// If we haven't added anything to the accumulator, then we'll
				// just start from the beginning with a new value and continue
				// aggregating.
				// ************************************************************************************************
				if (currentLength == 0) {
					savedValue = value;
					currentLength = 1;
				}
				// The direction changed, so the current section is complete
				// and its raw bits are added.
				else if (Math.abs(savedValue + value) != Math
						.abs(savedValue) + Math.abs(value)) {

					// ************************************************************************************************
					// IF C
					// Check if the aggregated raw data falls within the
					// min/max range for the speed of the stream
					// ************************************************************************************************
					if (currentLength >= min && currentLength <= max) {
						state = 1;
						logicLevelBitNumber++;
						Log.v(LOG_TAG, "(" + logicLevelBitNumber
								+ ") (1) (" + currentLength
								+ ") ----------------------------------------------------------------");
						// 1 bit
						expectedDataStates = state;
						invalidLengthOfLogicLevelCount = 0;
						encodeBitDataItem(bits, observedRawIndex,
								expectedDataStates, savedValue < 0,
								zeroIsLeadingZero, oneIsLeadingZero);
						observedRawIndex += expectedDataStates;
					}
					// ************************************************************************************************
					// ELSE IF C
					// Check if the aggregated raw data falls within the double
					// range for the speed of the stream
					// ************************************************************************************************
					else if (currentLength > max
							&& currentLength <= (max * 20)) {
						state = 2;
						logicLevelBitNumber += 2;
						Log.v(LOG_TAG, "(" + logicLevelBitNumber
								+ ") (2) (" + currentLength
								+ ") ----------------------------------------------------------------");
						// 2 bits
						expectedDataStates = state;
						invalidLengthOfLogicLevelCount = 0;
						encodeBitDataItem(bits, observedRawIndex,
								expectedDataStates, savedValue < 0,
								zeroIsLeadingZero, oneIsLeadingZero);
						observedRawIndex += expectedDataStates;
					}
					// ************************************************************************************************
					// ELSE IF C
					// The section is too short; stop after too many of them
					// ************************************************************************************************
					else if (currentLength < min) {
						// Too-short sections add no bit. Only valid sections reset this count, so
						// the 11th short section in a row stops decoding.
						invalidLengthOfLogicLevelCount++;
						if (invalidLengthOfLogicLevelCount > 10) {
							Log.w(
									LOG_TAG,
									"Raw data change the directions too frequently.");
							break;
						}
					}
					// ************************************************************************************************
					// ELSE IF C
					// The value in the accumulator is too large and we should
					// cancel
					//
					// ************************************************************************************************
					else if (currentLength > max * 20) {
						if (savedValue < 0) {
							bits.set(observedRawIndex++, oneIsLeadingZero);
							bits.set(observedRawIndex++, oneIsLeadingZero);
						} else {
							bits.set(observedRawIndex++, zeroIsLeadingZero);
							bits.set(observedRawIndex++, zeroIsLeadingZero);
						}
						Log.w(LOG_TAG,
								"Raw data stay in the direction too long.");
						break;
					}
					// The sample that changed direction starts the new section, and that first
					// sample's sign stands for the whole section.
					currentLength = 1;

					// Need to store the current direction
					savedValue = value;
				}
				// ************************************************************************************************
				// ELSE IF B
				// Add up the length of the current section
				// ************************************************************************************************
				else {
					currentLength++;
				}
				zeroAggregator = 0;
			}

			startIndex++;
		}

		// Flip the bits
		if (configParameter.getInputWaveDirection() == 0) {
			// Flips only the bits written, from 0 up to observedRawIndex.
			bits.flip(0, observedRawIndex);
		}

		// Log data is necessary
		Log.d(LOG_TAG, "Raw data:\n" + bits.toString());
		Log.d(LOG_TAG, "Raw bit data:\n" + DataUtil.printRawBits(bits, 10, 4));

		return decodeRawBits(bits, observedRawIndex);
	}

	/**
	 * Writes expectedDataStates copies of the bit for the given sign, starting at index. The
	 * caller advances the index.
	 */
	private static void encodeBitDataItem(BitSet bits, int index,
			int expectedDataStates, boolean wasNegative,
			boolean zeroIsLeadingZero, boolean oneIsLeadingZero) {
		int i = 0;
		if (wasNegative) {
			while (i < expectedDataStates) {
				bits.set(i + index, oneIsLeadingZero);
				i++;
			}
		} else {
			while (i < expectedDataStates) {
				bits.set(i + index, zeroIsLeadingZero);
				i++;
			}
		}
	}

	/**
	 * Reads raw bits in 10-bit frames. Bit 0 must be false and bit 9 true, and bits 8 down to 1
	 * form four pairs, each 10 or 01, giving four data bits per frame. A bad frame boundary ends
	 * decoding with the bits so far, while a bad pair throws. A trailing partial frame is ignored.
	 */
	public static byte[] decodeRawBits(BitSet bits, int rawBitSetLength)
			throws ConfigMinorAdjustmentException {
		BitSet result;

		// BitSet.length() is zero when no bit is set, so all-false raw data also returns null.
		if (bits == null || bits.length() <= 0 || rawBitSetLength <= 0) {
			return null;
		}

		// The padding bit
		boolean paddingBit;

		// The number of 10-bit groups, rounded up
		int realSize = 0;

		if (rawBitSetLength % 10 == 0) {
			realSize = rawBitSetLength / 10;
		} else {
			realSize = rawBitSetLength / 10 + 1;
		}
		// Only a capacity hint. Example: 25 raw bits give 30 here. Frames at 0 and 10 are read,
		// and 20 is skipped because only 5 bits remain, so j ends at 8 and one byte results.
		realSize *= 10;

		result = new BitSet(realSize);

		// Decode the real bits
		int i = 0;
		int j = 0;
		BitSet nextBits = null;
		boolean bit1;
		boolean bit2;
		Boolean bit;

		while (true) {
			if (i > (rawBitSetLength - 10)) {
				break;
			}

			// Read next 10-bit
			nextBits = bits.get(i, i + 10);

			// The first bit of the group has to be 0 and the last one 1
			paddingBit = nextBits.get(0);

			if (paddingBit || !nextBits.get(9)) {

				Log.w(LOG_TAG, "The padding bit is incorrect.");
				break;
			}

			// Decode the four bit pairs between the padding bits
			for (int k = 8; k > 0; k -= 2) {
				bit1 = nextBits.get(k);
				bit2 = nextBits.get(k - 1);

				bit = getRealDataBit(bit1, bit2);

				if (bit == null) {
					Log.w(LOG_TAG,
							"Card data format invalid. Should be 01 or 10.");
					throw new ConfigMinorAdjustmentException(
							"Card data format invalid. Should be 01 or 10.");
				}

				// Unset bits read as false, so only true bits need setting.
				if (bit) {
					result.set(j,bit);
				}

				j++;
			}

			// Advanced the next 10-bit
			i += 10;
		}

		// Convert the j decoded bits to a byte array, aligned to whole bytes
		int remain = j % 8;
		int arrayLength = j / 8;
		if (remain != 0) {
			arrayLength++;
		}

		return DataUtil.convertBitSetToByteArray(result, arrayLength);
	}

	/**
	 * Decodes a pair of raw bits to the real data bit.
	 * 
	 * @param start
	 * @param end
	 * @return the data bit, or null if the pair is 00 or 11
	 */
	public static Boolean getRealDataBit(boolean start, boolean end) {
		// 0/1 Counts as a Zero
		if (!start && end) {
			return false;

		}

		// 1/0 Counts as A One
		if (start && !end) {
			return true;
		}
		return null;

	}
}
