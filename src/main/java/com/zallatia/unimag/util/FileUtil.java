/*
 * File and storage helpers, chiefly for writing recorded audio as a WAV file. writeToFile drains a
 * queue of PCM byte buffers behind the 44-byte WAVE_HEADER template. adjustWaveHeader then seeks
 * back to patch the size and rate fields that were unknown when the header was written. The other
 * methods build a timestamp file name, locate the app's files directory and the card root, and
 * report whether external storage is mounted.
 */
package com.zallatia.unimag.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.AbstractQueue;
import java.util.Date;

public class FileUtil {
	public static final String LOG_TAG = "AutoConfig";
	/**
	 * 44 bytes, little-endian; adjustWaveHeader rewrites only offsets 4, 24, 28 and 40, so channel
	 * count, block size and bit depth stay fixed at mono 16-bit.
	 */
	public static final byte[] WAVE_HEADER = {		// 16bit mono 48000
		0x52, 0x49, 0x46, 0x46,		// "RIFF"
		0x30, 0x00, 0x00, 0x00,		// File Length
		0x57, 0x41, 0x56, 0x45,		// "WAVE"
		0x66, 0x6d, 0x74, 0x20,		// "fmt "
		0x10, 0x00, 0x00, 0x00,		// Chunk Remaining Length, PCM mode
		0x01, 0x00,					// Compression Format, 1 for PCM
		0x01, 0x00,					// Number of Channels
		(byte)0x80, (byte)0xbb, 0x00, 0x00,	// Sample Rate, 48k
		0x00, (byte)0x77, 0x01, 0x00,	// Data Transfer Rate
		0x02, 0x00,					// 2 bytes per sample
		0x10, 0x00,					// Bits per Sample, 16bit
		0x64, 0x61, 0x74, 0x61,		// "data"
		0x00, 0x00, 0x00, 0x00		// Data Length
	};

	public static String getDateFilename(Date date) {
		// Uses hyphens and an underscore, with no colons or spaces, so the result can serve as a
		// file name; formatted in the default time zone.
		SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		return format1.format(date);
	}

	public static String getApplicationPath(Context context) {
		// Rebuilds the files directory path from its parent and its name.
		File externalFileDirectory = context.getFilesDir();
		String appDirectory = externalFileDirectory.getParent()
				+ File.separator + externalFileDirectory.getName();

		return appDirectory;
	}

	public static boolean isSDCardPresent() {
		// Only read-write mounted storage counts; a read-only mount returns false.
		return Environment.MEDIA_MOUNTED
				.equalsIgnoreCase(Environment.getExternalStorageState());
	}

	public static String getSDCardRootPath() {
		// A fixed path, not asked of Environment.
		return "/sdcard";
	}

	public static void writeToFile(String audioFilename,
			AbstractQueue<byte[]> recvBufQueue, final int recordingFreq) {
		if (audioFilename == null || recvBufQueue == null
				|| recvBufQueue.size() <= 0) {
			return;
		}

		RandomAccessFile randomAccessWriter = null;

		try {
			// "rw" creates the file if needed; a failure to open is logged and nothing is written.
			randomAccessWriter = new RandomAccessFile(audioFilename, "rw");
		} catch (FileNotFoundException ex) {
			Log.w(LOG_TAG, ex.getMessage());
			return;
		}

		try {
			// The header goes first so samples start at offset 44; its size fields are
			// placeholders until patched.
			writeWaveHeader(randomAccessWriter);

			int recvBufSize = 0;
			while (recvBufQueue.size() > 0) {
				// Each buffer is removed as it is written, so the queue ends empty unless a write
				// fails.
				byte[] buffer = recvBufQueue.remove();
				randomAccessWriter.write(buffer);
				recvBufSize += buffer.length;
			}
			// Runs only after all data so the byte count is known: 96000 bytes of samples gives a
			// data size of 96000 and a chunk size of 96036.
			adjustWaveHeader(randomAccessWriter, recvBufSize, recordingFreq);

			randomAccessWriter.close();
		} catch (IOException e) {
			Log.w(LOG_TAG, e.getMessage());
		} finally {
			try {
				randomAccessWriter.close();
			} catch (IOException e) {
				Log.w(LOG_TAG, e.getMessage());
			}
		}
	}

	public static void writeWaveHeader(RandomAccessFile writer)
			throws IOException {
		writer.write(WAVE_HEADER);
	}

	public static void adjustWaveHeader(RandomAccessFile writer,
			int recvBufSize, final int recordingFreq)
			throws IOException {
		// update Chunk Size
		writer.seek(4);
		// The RIFF size excludes the 8-byte RIFF id and size field: 44 + data - 8.
		long totalSize = WAVE_HEADER.length + recvBufSize - 8;
		// Each value is written least significant byte first, as WAV requires.
		byte[] chunkSize = { (byte) (totalSize & 0xff),
				(byte) ((totalSize >> 8) & 0xff),
				(byte) ((totalSize >> 16) & 0xff),
				(byte) ((totalSize >> 24) & 0xff) };
		writer.write(chunkSize);

		// update Sample Rate
		writer.seek(24);
		byte[] sampleRate = { (byte) (recordingFreq & 0xff),
				(byte) ((recordingFreq >> 8) & 0xff),
				(byte) ((recordingFreq >> 16) & 0xff),
				(byte) ((recordingFreq >> 24) & 0xff) };
		writer.write(sampleRate);

		// update Data Transfer Rate
		final int TransferRate = recordingFreq * 2;
		writer.seek(28);
		byte[] transferRate = { (byte) (TransferRate & 0xff),
				(byte) ((TransferRate >> 8) & 0xff),
				(byte) ((TransferRate >> 16) & 0xff),
				(byte) ((TransferRate >> 24) & 0xff) };
		writer.write(transferRate);

		// update Sub Chunk2 Size
		writer.seek(40);
		byte[] dataSize = { (byte) (recvBufSize & 0xff),
				(byte) ((recvBufSize >> 8) & 0xff),
				(byte) ((recvBufSize >> 16) & 0xff),
				(byte) ((recvBufSize >> 24) & 0xff) };
		writer.write(dataSize);
	}
}
