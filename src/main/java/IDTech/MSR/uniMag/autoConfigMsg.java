package IDTech.MSR.uniMag;

/**
 * What the reader helper tells a running auto configuration: a command's reply or its timeout.
 * The codes are 3 (power-up string), 4 (settings) and 5 (set baud rate).
 */
public interface autoConfigMsg {
	void onReceiveMsgCommandResult(int nActionCode, byte[] pData);

	void onReceiveMsgTimeout(int nWaitCommand, String strMessage);
}
