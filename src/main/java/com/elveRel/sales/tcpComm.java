/*
 * Runs a framed text protocol over a connected socket on a background thread. Start launches
 * checkReceived, which reads bytes, decodes them into received, and takes frames off its front. A
 * ping is answered with a pong, a pong refreshes liveness, and data frames add to an accumulator.
 * A command frame hands processCommand the command together with all data gathered since the
 * previous command. SendCommand mirrors this by sending data chunks and then the command frame.
 * When pingSeconds is positive, the loop sends pings and reports lostCommunication after three
 * silent intervals.
 */
package com.elveRel.sales;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Date;

abstract public class tcpComm {

    private static final int TCPBufSize = 2000;
    private static final String sendPrefix = "--COMMAND--";
    private static final String sendPostfix = "--/COMMAND--";
    private static final String dataPrefix = "--DATA--";
    private static final String dataPostfix = "--/DATA--";
    private static final String pingCommand = "--PING--";
    private static final String pingResponse = "--PONG--";

    private long pingSeconds;
    private Thread thr;
    private Socket client;
    private String received = "";
    /**
     * Used with pendingBytes: decode is called with endOfInput false, so a multibyte character
     * split across two reads stays undecoded until the next read completes it.
     */
    private final CharsetDecoder decoder = Charset.defaultCharset().newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE);
    private ByteBuffer pendingBytes = ByteBuffer.allocate(0);

    /**
     * Cleared by Close and read by the reader thread on every pass.
     */
    public boolean IsAlive;
    /**
     * Both timestamps are whole seconds taken from pingTime.
     */
    private long lastPingReceived;
    private long lastPingTime;

    public tcpComm(Socket client) {
        this.client = client;
        pingSeconds = 0;
    }

    /**
     * Clearing IsAlive first means that when closing the socket makes a blocked read throw, the
     * catch skips tcpError.
     */
    public void Close() {
        IsAlive = false;
        try {
            if (thr != null) {
                // Thread.stop only throws on Android; on a JVM it kills the thread inside socket
                // I/O. The loop ends on IsAlive or when the socket is closed.
                if (thr.isAlive())
                    thr.interrupt();
                thr = null;
            }
        } catch (Exception ign) {
        }

        if (client != null) {
            try {
                client.close();
                client = null;
            } catch (Exception ex) {
            }
        }
    }

    abstract public void processCommand(String commandName, String commandData);
    abstract public void tcpError(Exception ex);
    abstract public void lostCommunication();

    public void Start() {
        IsAlive = true;
        thr = new Thread(new Runnable() {
            @Override
            public void run() {
                checkReceived();
            }
        });
        thr.start();
    }

    private void checkReceived() {

        String command;
        StringBuilder data = new StringBuilder();

        try {

            while (IsAlive) {

                // With pinging off, the loop blocks in read whenever no complete frame is
                // buffered. With pinging on, it reads only what is already available, so the timer
                // checks below run on every pass.
                if (client.getInputStream().available() > 0 || (pingSeconds == 0 && !hasFrame())) {

                    lastPingReceived = pingTime();
                    lastPingTime = lastPingReceived;
                    byte[] chars = new byte[TCPBufSize];
                    int len = client.getInputStream().read(chars, 0, TCPBufSize);
                    // A negative count means the peer closed the stream.
                    if (len < 0) {
                        lostCommunication();
                        break;
                    }
                    ByteBuffer in = ByteBuffer.allocate(pendingBytes.remaining() + len);
                    in.put(pendingBytes);
                    in.put(chars, 0, len);
                    in.flip();
                    // Sized for the worst case of maxCharsPerByte characters per input byte, plus
                    // one.
                    CharBuffer out = CharBuffer.allocate((int) (in.remaining() * decoder.maxCharsPerByte()) + 1);
                    decoder.decode(in, out, false);
                    out.flip();
                    received += out.toString();
                    // After decoding, in holds only the trailing bytes that could not be decoded
                    // yet.
                    pendingBytes = in;
                }

                // At most one frame of each kind is taken per pass, in the order ping, pong, data,
                // command; anything left waits in received for the next pass.
                if (received.startsWith(pingCommand)) {
                    received = received.substring(pingCommand.length());
                    sendPong();
                }

                if (received.startsWith(pingResponse)) {
                    received = received.substring(pingResponse.length());
                    lastPingReceived = pingTime();
                }

                int ixd1 = received.indexOf(dataPostfix);
                // Example: for "--DATA--abc--/DATA--x", ixd1 is 11, data gains "abc" and received
                // becomes "x".
                if (received.startsWith(dataPrefix) && ixd1 > 0) {
                    data.append(received.substring(dataPrefix.length(), ixd1));
                    received = received.substring(ixd1 + dataPostfix.length());
                    lastPingReceived = pingTime();
                }

                int ixc1 = received.indexOf(sendPostfix);
                if (received.startsWith(sendPrefix) && ixc1 > 0) {
                    command = received.substring(sendPrefix.length(), ixc1);
                    received = received.substring(ixc1 + sendPostfix.length());
                    lastPingReceived = pingTime();

                    processCommand(command, data.toString());

                    // Cleared after each command, so the next command starts with no data.
                    data = new StringBuilder();
                }

                if (pingSeconds > 0 && pingTime() - lastPingTime > pingSeconds) {
                    sendPing();
                    lastPingTime = pingTime();
                }

                // With pingSeconds 10, a ping goes out after more than 10 seconds, and the link is
                // declared lost after more than 30 seconds with no frame received.
                if (pingSeconds > 0 && pingTime() - lastPingReceived > pingSeconds * 3) {
                    lostCommunication();
                    break;
                }

            }

        } catch (Exception ex) {
            // Errors are reported only while the link is meant to be open, not after Close.
            if (IsAlive && !Thread.currentThread().isInterrupted())
                tcpError(ex);
        }
        IsAlive = false;
    }

    private long pingTime() {
        return (new Date().getTime()) / 1000;
    }

    /**
     * Lets the non-pinging path skip a blocking read when a whole frame is already buffered.
     */
    private boolean hasFrame() {
        return received.startsWith(pingCommand) || received.startsWith(pingResponse)
                || (received.startsWith(dataPrefix) && received.indexOf(dataPostfix) > 0)
                || (received.startsWith(sendPrefix) && received.indexOf(sendPostfix) > 0);
    }

    public void SendCommand(String command, String data) {

        if (data != null) {
            // leave room for the data prefix and postfix in each packet
            int PacketSize = TCPBufSize-17;
            int ix1 = 0;
            while (ix1 < data.length()) {
                int ix2;
                if (ix1 + PacketSize > data.length())
                    ix2 = data.length() - ix1;
                else
                    ix2 = PacketSize;
                ix2 += ix1;

                String buf = dataPrefix + data.substring(ix1, ix2) + dataPostfix;
                sendOut(buf);
                sendPing();

                // Refreshed after each chunk, so a long send does not count toward the timeout.
                lastPingReceived = pingTime();
                ix1 = ix2;
            }
        }

        String buf = sendPrefix + command + sendPostfix;
        sendOut(buf);
    }

    private void sendPing() {
        sendOut(pingCommand);
    }

    private void sendPong() {
        sendOut(pingResponse);
    }

    /**
     * Encodes with the default charset, the same one the decoder uses; a write failure is reported
     * through lostCommunication instead of being thrown.
     */
    private void sendOut(String data) {
        if (client != null) {
            try {
                byte[] buf = data.getBytes();
                client.getOutputStream().write(buf, 0, buf.length);
            } catch (Exception ex) {
                lostCommunication();
            }
        }
    }

    public long getPingSeconds() {
        return pingSeconds;
    }

    /**
     * Both timers are reset, so turning pinging on does not trigger an immediate timeout; a value
     * of 0 turns pinging off.
     */
    public void setPingSeconds(long value) {
        lastPingReceived = pingTime();
        lastPingTime = lastPingReceived;
        pingSeconds = value;
    }

}
