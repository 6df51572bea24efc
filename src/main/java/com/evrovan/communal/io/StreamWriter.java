package com.evrovan.communal.io;

import com.evrovan.communal.StreamThread;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes one byte array to the stream thread's output stream on its own thread and then flushes.
 * The stream is captured at construction; if it is null nothing is written, and errors are only
 * printed.
 */
public class StreamWriter extends Thread {
	
	private OutputStream output;

	private byte[] data;
	
	public StreamWriter(StreamThread _thread,byte[] _data) {
		
		this.data = _data;
		
		this.output = _thread.getOutputStream();
	}
	
	private void writeBytes(byte[] data) throws IOException {
		
		if (output != null) {
	
			output.write(data);
	
			output.flush();
		}
	}

	@Override
	public void run() {
		
		try {
			
			writeBytes(data);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
