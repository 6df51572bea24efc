package IDTech.MSR.uniMag.UniMagTools;

import IDTech.MSR.uniMag.uniMagReader;
import IDTech.MSR.uniMag.uniMagReaderToolProxy;

import android.content.Context;

/**
 * The uniMagSDKTools is an API for accessing UniMag reader firmware update. <br>
 * All calls are delegated to a {@link uniMagSDKToolsHelper} created with a {@link uniMagReaderToolsMsg} instance and {@link Context}.
 * */

public class uniMagSDKTools {

	/**
	 * the instance of uniMag reader tools helper class
	 */
	private uniMagSDKToolsHelper mySDKToolHelper = null;

	/**
	 * Initialize the uniMagSDKTools with : <br>
	 * a {@link uniMagReaderToolsMsg} Instance, callback of the uniMagReaderTools, to receive tools message. <br>
	 * and the {@link Context} associated with the application.
	 * @param msg Instance of the {@link uniMagReaderToolsMsg}, for receive tools specified messages.
	 * @param oContext context associated with the application.
	 */
	public uniMagSDKTools(uniMagReaderToolsMsg msg, Context oContext)
	{
		// Every public method delegates to this one helper, so it holds all tool state.
		mySDKToolHelper = new uniMagSDKToolsHelper(msg, oContext);		
	}

	/**
	 * Set the firmware BIN file whose blocks are sent to the uniMag.
	 *
	 * @param Path String-typed file's path.
	 * @return result of the helper's setFirmwareBINFile.
	 *
	 */
	public boolean setFirmwareBINFile(String Path)	{
		return mySDKToolHelper.setFirmwareBINFile(Path);
	}

	/**
	 * Get number of the firmware BIN file blocks.<br>
	 * This can be called after setFirmwareBINFile().<br>
	 *
	 * @return Number of the firmware BIN file blocks.
	 *
	 */
	public int getBINFileBlockNumber()	{
		return mySDKToolHelper.getBINFileBlockNumber();
	}

	/**
	 * Get firmware BIN file CRC.
	 * This can be called after setFirmwareBINFile().
	 *
	 * @return CRC of the firmware BIN file.
	 *
	 */
	public int getCRCOfBinFile()	{
		return mySDKToolHelper.getCRCOfBinFile();
	}

	/**
	 * Counterpart of setFirmwareBINFile for an encrypted BIN file. The result comes from the
	 * helper.
	 */
	public boolean setFirmwareEncryptedBINFile(String Path)	{
		return mySDKToolHelper.setFirmwareEncryptedBINFile(Path);
	}

	/**Request a challenge from the reader before updating the firmware.
	 * @return result of the helper's getChallenge.
	 */
	public boolean getChallenge()	{
		return mySDKToolHelper.getChallenge();
	}

	/**Update firmware to reader.
	 * @param Key key for the firmware update
	 * @return result of the helper's updateFirmware.
	 */
	public boolean updateFirmware(byte[] Key)	{
		return mySDKToolHelper.updateFirmware(Key);
	}

	/**Set the {@link uniMagReader} used by the tools.
	 * @param msrReader the reader instance.
	 */
	public void setUniMagReader(uniMagReader msrReader)	{
		mySDKToolHelper.setUniMagReader(msrReader);
	}

	/**Get tools helper.
	 * @return the helper as a {@link uniMagReaderToolProxy}.
	 */
	public uniMagReaderToolProxy getSDKToolProxy()
	{
		// Returns the helper itself, so the proxy shares state with calls made through this
		// object.
		return this.mySDKToolHelper;
	}
	


}
