package IDTech.MSR.uniMag.UniMagTools;

/**
 * What the firmware update tools tell the app.
 */
public interface uniMagReaderToolsMsg {
	void onReceiveMsgChallengeResult(int result, byte[] data);

	void onReceiveMsgUpdateFirmwareProgress(int progress);

	void onReceiveMsgUpdateFirmwareResult(int result);
}
