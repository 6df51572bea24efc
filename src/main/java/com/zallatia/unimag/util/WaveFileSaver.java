/*
 * Writes raw audio bytes to a .wav file opened with RandomAccessFile. The constructor checks for a
 * non-empty path and a positive frequency, then writes the header through
 * FileUtil.writeWaveHeader. Each write adds its byte count to waveDataSize, and close passes that
 * count and the frequency to FileUtil.adjustWaveHeader before closing, so data written without
 * calling close leaves the header as first written.
 */
package com.zallatia.unimag.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Save log file only in *.wav format
 * 
 *
 */
public class WaveFileSaver {
	public static final String LOG_TAG = "WaveSaver";

	private RandomAccessFile fisWriter; // supports random reads/writes
	/**
	 * Counts data bytes only; the header is never added to it.
	 */
	private int waveDataSize = 0;
	private int frequency = 0;
	
	public WaveFileSaver(String filePath, int frequency) throws Exception {
		if(filePath==null || filePath.length()<=0){
			throw new Exception("Invalid file name: " + filePath);
		}
		if(frequency<=0){
			throw new Exception("Invalid frequency: " + frequency);
		}
		this.frequency = frequency;
		
		try {			
			fisWriter = new RandomAccessFile(filePath, "rw");
			FileUtil.writeWaveHeader(fisWriter);
		} catch (FileNotFoundException ex) {
			Log.w(LOG_TAG, ex.getMessage());
			throw ex;
		}
	}

	public void close() throws IOException {
		if(fisWriter==null){
			return;
		}
		FileUtil.adjustWaveHeader(fisWriter, this.waveDataSize, this.frequency);
		fisWriter.close();		
	}

	public void write(byte[] buffer) throws IOException {
		if(fisWriter==null || buffer==null || buffer.length<=0){
			return;
		}
		// Each RandomAccessFile.write(int) call stores the low 8 bits of one byte, so the file
		// grows by buffer.length bytes.
		for (int i = 0; i < buffer.length; i++) {
			fisWriter.write(buffer[i]);
		}
		waveDataSize += buffer.length;		
	}

	public void write(byte data) throws IOException {
		if(fisWriter==null){
			return;
		}
		fisWriter.write(data);
		waveDataSize += 1; 
	}
}
