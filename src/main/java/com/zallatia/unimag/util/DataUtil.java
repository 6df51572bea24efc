/*
 * Static helpers for moving audio sample data between representations. They assemble 16-bit
 * samples from byte pairs, pack bit sets into bytes in either bit order, and join queued chunks
 * into one array. Others render bits or bytes as text for logging. The methods share no state and
 * each works only on its arguments.
 */
package com.zallatia.unimag.util;

import java.util.BitSet;
import java.util.Queue;

public class DataUtil {
	/**
	 * Pairs bytes little-endian via shortFrom2Byte: {0x01, 0x02, 0x03} gives one short 0x0201,
	 * with the odd trailing byte dropped. Null or empty input returns null.
	 */
	public static short[] covertByteArrayToShortArray(byte[] buf) {
		if (buf != null && buf.length > 0) {
			int length = buf.length / 2;
			short[] shortBuf = new short[length];
			for (int i = 0; i < length; i++) {
				short s = shortFrom2Byte(buf[i * 2], buf[i * 2 + 1]);
				shortBuf[i] = s;
			}

			return shortBuf;
		} else {
			return null;
		}
	}

	// big-endian BitSet -> byte[]
	public static byte[] convertBitSetToByteArray(BitSet bs, int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length * 8; i++) {
			// size() is the BitSet's allocated capacity, not its highest set bit, so the loop
			// stops early when the set is smaller than length bytes and the remaining bytes stay
			// zero.
			if (i >= bs.size()) {
				break;
			}
			if (bs.get(i)) {
				// Bit i goes to byte i/8, most significant bit first: bit 9 sets 0x40 in byte 1.
				bytes[i / 8] |= (1 << (7 - i % 8));
			}
		}

		return bytes;
	}

	// little-endian BitSet -> byte[]
	public static byte[] convertBitSetToByteArrayOpen(BitSet bs, int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length * 8; i++) {
			if (i >= bs.size()) {
				break;
			}
			if (bs.get(i)) {
				// Bytes fill from the end and bits from the least significant position: with
				// length 2, bit 0 sets 0x01 in byte 1 and bit 9 sets 0x02 in byte 0.
				bytes[length - i / 8 - 1] |= (1 << (i % 8));
			}
		}

		return bytes;
	}

	public static String convertByteArrayToHexString(byte[] ba) {
		// An empty array returns null rather than an empty string.
		if (ba.length <= 0) {
			return null;
		}

		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < ba.length; i++) {
			// Masking with 0xff stops sign extension, so byte -1 becomes ff rather than ffffffff;
			// single digits are padded, so 0x0A becomes 0a.
			String hex = Integer.toHexString(0xff & ba[i]);
			if (hex.length() == 1)
				hex = '0' + hex;
			hexString.append(hex);
		}
		return hexString.toString();
	}

	public static String printRawBits(BitSet input, int numOfBitsPerGroup,
			int numOfGroupsPerLine) {
		if (input == null || input.length() <= 0) {
			return "";
		}

		if (numOfBitsPerGroup <= 0) {
			numOfBitsPerGroup = 8;
		}
		if (numOfGroupsPerLine <= 0) {
			numOfGroupsPerLine = 4;
		}

		StringBuffer bitString = new StringBuffer();
		// input.length() is one past the highest set bit, so trailing clear bits are not printed.
		// With the defaults 8 and 4, a newline precedes every 32nd bit and a space every other
		// 8th.
		for (int i = 0; i < input.length(); i++) {
			if (i != 0) {
				if (i % (numOfBitsPerGroup * numOfGroupsPerLine) == 0) {
					bitString.append("\n");
				} else if (i % numOfBitsPerGroup == 0) {
					bitString.append(" ");
				}
			}
			bitString.append(input.get(i) ? "1" : "0");
		}

		return bitString.toString();
	}

	public static String printByte(byte[] data, int width) {
		if (data == null)
			return "";

		int lineWidth = width;
		// Only zero falls back to 8.
		if (lineWidth == 0)
			lineWidth = 8;

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			if (i % lineWidth == 0) {
				// the printed offset is the index of the first byte on the line
				sb.append("\n" + String.format("%08d", i) + ":  ");
			}
			// %02X prints a byte's unsigned value, so -1 prints FF; the whole result begins with a
			// newline before the first offset.
			sb.append(String.format("%02X", data[i]) + " ");
		}

		return sb.toString();
	}

	public static String removeSpace(String input) {
		// Only the plain space character is removed; tabs and other whitespace stay.
		if (input == null || input.length() <= 0
				|| input.indexOf(" ") == -1) {
			return input;
		}

		String output = input.replaceAll(" ", "");

		return output;
	}

	@SuppressWarnings("unchecked")
	private static byte[] convertByteArrayQueueToFlatArray(
			Queue<byte[]> queuedByteArrays) {
		// The queue is read through toArray and left unchanged; arrays are joined in iteration
		// order, the result sized by a first pass that sums their lengths.
		if (queuedByteArrays == null || queuedByteArrays.size() <= 0) {
			return null;
		}
		int recvBufSize = 0;
		int index = 0;

		Object[] byteArrays = queuedByteArrays.toArray();
		byte[][] tempByteArrays = new byte[byteArrays.length][];
		for (int i = 0; i < byteArrays.length; i++) {
			tempByteArrays[i] = (byte[]) byteArrays[i];
			recvBufSize += tempByteArrays[i].length;
		}

		byte[] flatByteArray = new byte[recvBufSize];
		for (int i = 0; i < tempByteArrays.length; i++) {
			System.arraycopy(tempByteArrays[i], 0, flatByteArray, index,
					tempByteArrays[i].length);
			index += tempByteArrays[i].length;
		}

		return flatByteArray;
	}

	@SuppressWarnings("unchecked")
	public static short[] convertShortArrayQueueToFlatArray(
			Queue<short[]> queuedShortArrays) {
		if (queuedShortArrays == null || queuedShortArrays.size() <= 0) {
			return null;
		} else if (queuedShortArrays.size() == 1) {
			// A single queued array is removed from the queue and returned as is, with no copy;
			// with two or more, the queue is left intact and a new joined array is returned.
			return queuedShortArrays.poll();
		}

		int recvBufSize = 0;
		int index = 0;

		Object[] shortArrays = queuedShortArrays.toArray();
		short[][] tempShortArrays = new short[shortArrays.length][];
		for (int i = 0; i < shortArrays.length; i++) {
			tempShortArrays[i] = (short[]) shortArrays[i];
			recvBufSize += tempShortArrays[i].length;
		}

		short[] flatShortArray = new short[recvBufSize];
		for (int i = 0; i < tempShortArrays.length; i++) {
			System.arraycopy(tempShortArrays[i], 0, flatShortArray, index,
					tempShortArrays[i].length);
			index += tempShortArrays[i].length;
		}

		return flatShortArray;
	}

	@SuppressWarnings("unchecked")
	private static Object[] convertArrayQueueToFlatArray(
			Queue<Object[]> queuedArrays) {
		if (queuedArrays == null || queuedArrays.size() <= 0) {
			return null;
		}
		int flatArraySize = 0;
		int index = 0;

		// Same two passes as the byte version: sum the lengths, then copy each array at a running
		// offset.
		Object[] arrays = queuedArrays.toArray();
		Object[][] tempArrays = new Object[arrays.length][];
		for (int i = 0; i < arrays.length; i++) {
			tempArrays[i] = (Object[]) arrays[i];
			flatArraySize += tempArrays[i].length;
		}

		Object[] flatArray = new Object[flatArraySize];
		for (int i = 0; i < tempArrays.length; i++) {
			System.arraycopy(tempArrays[i], 0, flatArray, index,
					tempArrays[i].length);
			index += tempArrays[i].length;
		}

		return flatArray;
	}

	public static short shortFrom2Byte(byte data1, byte data2) {
		// data1 is the low byte and data2 the high: (0x34, 0x12) gives 0x1234. The 0xff mask keeps
		// a negative data1 from sign-extending over the high byte.
		return (short) ((data1 & 0x000000ff) | (data2 << 8 & 0x0000ff00));
	}

}
