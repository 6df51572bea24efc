package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

/**
 * What the card reader tells the app. The calls come from the reader's own threads.
 */
public interface uniMagReaderMsg {
	/**
	 * Asked before the reader powers up on a plugged-in headset; false leaves it off.
	 */
	boolean getUserGrant(int type, String message);

	void onReceiveMsgToConnect();

	void onReceiveMsgConnected();

	void onReceiveMsgDisconnected();

	void onReceiveMsgToSwipeCard();

	/**
	 * The card's data: the reader's header byte and the bytes after it.
	 */
	void onReceiveMsgCardData(byte cardStatus, byte[] cardData);

	/**
	 * A command's reply by its result code (for example 3 for the version); on a timeout the
	 * reply is a single 0.
	 */
	void onReceiveMsgCommandResult(int cmdID, byte[] cmdReply);

	void onReceiveMsgTimeout(String message);

	void onReceiveMsgFailureInfo(int index, String message);

	void onReceiveMsgSDCardDFailed(String message);

	void onReceiveMsgAutoConfigProgress(int percent);

	void onReceiveMsgAutoConfigProgress(int progressStatus, double result, String profileName);

	void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile);
}
