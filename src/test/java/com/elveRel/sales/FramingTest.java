/*
 * Drives tcpComm over a loopback socket pair and checks its wire framing. A ping gets a pong, and
 * DATA frames build up text across packets until a COMMAND frame hands the name and the gathered
 * text to processCommand. Long outgoing data is cut into frames, each followed by a ping, and a
 * peer that closes ends in lostCommunication. The anonymous subclass in link() records every
 * callback in received.
 */
package com.elveRel.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * tcpComm's framing, between a tcpComm and a peer socket on this machine.
 */
public class FramingTest {
	/**
	 * Filled from tcpComm's callbacks while the test thread only sleeps and polls, so the list is
	 * synchronized.
	 */
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	private tcpComm link(Socket socket) {
		return new tcpComm(socket) {
			public void processCommand(String commandName, String commandData) {
				received.add(commandName + "=" + commandData);
			}
			// Errors are ignored, so a closed peer shows up only through lostCommunication.
			public void tcpError(Exception ex) { }
			public void lostCommunication() { received.add("lost"); }
		};
	}

	/**
	 * Reads one byte at a time as a char until the text ends with the marker or 5 seconds pass,
	 * and returns whatever arrived so that a timeout shows in the assertion.
	 */
	private static String read(InputStream in, String until) throws Exception {
		StringBuilder sb = new StringBuilder();
		long end = System.currentTimeMillis() + 5000;
		while (!sb.toString().endsWith(until) && System.currentTimeMillis() < end) {
			if (in.available() > 0) sb.append((char) in.read());
			else Thread.sleep(5);
		}
		return sb.toString();
	}

	@Test
	public void framesAreJoinedAcrossPacketsPingsAnsweredAndAClosedPeerReported() throws Exception {
		// Port 0 lets the system pick a free port, and the backlog of 1 suffices for the one
		// client.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Socket app = new Socket("127.0.0.1", server.getLocalPort());
		Socket peer = server.accept();
		tcpComm link = link(app);
		link.Start();
		OutputStream out = peer.getOutputStream();
		InputStream in = peer.getInputStream();

		out.write("--PING--".getBytes());
		assertEquals("--PONG--", read(in, "--PONG--"));

		// The frames are split mid-element and mid command name, with pauses so that they arrive
		// as separate reads; the data buffer empties after each command, so ALLDONE comes with
		// empty data.
		out.write("--DATA--<a>1".getBytes());
		Thread.sleep(50);
		out.write("</a>--/DATA----DATA--<b/>--/DATA----COMMAND--NEW".getBytes());
		Thread.sleep(50);
		out.write("TABLE--/COMMAND----COMMAND--ALLDONE--/COMMAND--".getBytes());
		// Waits up to 200 × 10 ms for both commands.
		for (int i = 0; i < 200 && received.size() < 2; i++) Thread.sleep(10);
		assertEquals("[NEWTABLE=<a>1</a><b/>, ALLDONE=]", received.toString());

		// long data goes out in frames of at most 2000 characters, each followed by a ping
		StringBuilder big = new StringBuilder();
		for (int i = 0; i < 2500; i++) big.append((char) ('a' + i % 26));
		link.SendCommand("Complete", big.toString());
		String sent = read(in, "--/COMMAND--");
		// Each frame is 8 characters of --DATA--, 1983 of data and 9 of --/DATA--, 2000 in all;
		// the remaining 517 characters go in the second frame.
		assertTrue(sent.startsWith("--DATA--" + big.substring(0, 1983) + "--/DATA----PING----DATA--" + big.substring(1983) + "--/DATA----PING--"));
		assertTrue(sent.endsWith("--COMMAND--Complete--/COMMAND--"));

		// a character split between two packets is kept, and a peer that closes is reported lost
		byte[] name = "Café".getBytes("UTF-8");
		out.write("--DATA--".getBytes());
		// In UTF-8 the é takes two bytes, so holding back the last byte splits it across packets.
		out.write(name, 0, name.length - 1);
		Thread.sleep(50);
		out.write(name, name.length - 1, 1);
		out.write("--/DATA----COMMAND--NEWTABLE--/COMMAND--".getBytes());
		Thread.sleep(50);
		peer.close();
		for (int i = 0; i < 200 && received.size() < 4; i++) Thread.sleep(10);
		assertEquals("[NEWTABLE=<a>1</a><b/>, ALLDONE=, NEWTABLE=Café, lost]", received.toString());
		link.Close();
		server.close();
	}
}
