package com.evrovan.bluetooth.connect;

import com.evrovan.communal.FrameParser;
import com.evrovan.communal.StreamThread;
import com.evrovan.communal.io.GbkDecoder;
import com.evrovan.communal.io.TextSender;

import java.io.InputStream;

/**
 * Reads the link byte by byte and hands on each character as text, leaving out the scanner's
 * "{...}" setting frames. It ends with the stream or when stopped.
 */
public class BluetoothReadThread extends Thread {
	private StreamThread stream;
	private volatile boolean running = true;
	private TextSender sender;
	private FrameParser parser = new FrameParser();

	public BluetoothReadThread(StreamThread stream) {
		this.stream = stream;
		stream.worker = this;
		sender = new TextSender(stream.callback);
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void run() {
		InputStream input = stream.getInputStream();
		try {
			int value;
			while (running && (value = input.read()) != -1) {
				String text = parser.filter(GbkDecoder.decode(value));
				if (text.length() > 0) sender.send(text);
			}
		} catch (Exception e) {
			// a closed socket ends the read
		}
	}
}
