package com.evrovan.bluetooth.connect;

import com.evrovan.communal.FrameParser;
import com.evrovan.communal.LineListener;
import com.evrovan.communal.callback.Callback;
import com.evrovan.communal.StreamThread;
import com.evrovan.communal.io.GbkDecoder;
import com.evrovan.communal.io.TextSender;

import java.io.InputStream;

/**
 * Reads the link byte by byte and hands on each character as text; the scanner's "{x/key/value}"
 * setting replies go to the callback's data listener instead. It ends with the stream or when
 * stopped.
 */
public class BluetoothReadThread extends Thread {
	private StreamThread stream;
	private volatile boolean running = true;
	private TextSender sender;
	private FrameParser parser;

	public BluetoothReadThread(StreamThread stream) {
		this.stream = stream;
		stream.worker = this;
		sender = new TextSender(stream.callback);
		parser = frameParser(stream.callback);
	}

	/**
	 * A parser of a scanner's input whose "{x/key/value}" replies go to the callback's data
	 * listener.
	 */
	public static FrameParser frameParser(final Callback callback) {
		FrameParser parser = new FrameParser();
		parser.setListener(new LineListener() {
			public void onLine(String key, String value) {
				if (callback != null && callback.dataListener != null) callback.dataListener.onData(key, value);
			}
		});
		return parser;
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
