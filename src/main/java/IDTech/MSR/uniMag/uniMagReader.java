package IDTech.MSR.uniMag;

import android.content.Context;

/**
 * The audio-jack card reader as the app uses it. Everything is done by the reader helper; what
 * the reader says comes back through uniMagReaderMsg.
 */
public class uniMagReader {
	/**
	 * Read by name (reflection) by UniMagTools.uniMagSDKToolsHelper.setUniMagReader.
	 */
	private uniMagReaderHelper myUniMagReaderHelper;

	public uniMagReader(Context context, uniMagReaderMsg callback) {
		myUniMagReaderHelper = new uniMagReaderHelper(context, callback);
	}

	public void setSaveLogEnable(boolean save) { myUniMagReaderHelper.setSaveLogEnable(save); }

	/**
	 * The XML profile file, read by loadingConfigurationXMLFile and the auto configuration.
	 */
	public void setXMLFileNameWithPath(String path) { myUniMagReaderHelper.setXMLFileNameWithPath(path); }

	public boolean loadingConfigurationXMLFile(boolean update) { return myUniMagReaderHelper.loadingConfigurationXMLFile(update); }

	/**
	 * Follows the headset plug: a plugged-in reader is powered up and connected.
	 */
	public void registerListen() { myUniMagReaderHelper.registerListen(); }

	public void unregisterListen() { myUniMagReaderHelper.unregisterListen(); }

	/**
	 * False while the reader is not connected or busy with a command.
	 */
	public boolean startSwipeCard() { return myUniMagReaderHelper.startSwipeCard(); }

	public void stopSwipeCard() { myUniMagReaderHelper.stopSwipeCard(); }

	/**
	 * The reply comes as onReceiveMsgCommandResult with code 3.
	 */
	public boolean sendCommandGetVersion() { return myUniMagReaderHelper.sendCommandGetVersion(); }

	public void startAutoConfig(boolean isStart) { myUniMagReaderHelper.startAutoConfig(isStart); }

	public void release() { myUniMagReaderHelper.release(); }
}
