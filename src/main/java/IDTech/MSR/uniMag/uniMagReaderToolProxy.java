package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import java.util.concurrent.locks.Lock;

/**
 * The firmware update tools as the reader's side sees them (uniMagSDKTools.getSDKToolProxy).
 */
public interface uniMagReaderToolProxy {
	void setCfgParas(StructConfigParameters config);

	void msgHeadsetPlugIn();

	void msgHeadsetPlugOut();

	void stopSendCommand();

	void setCommandSyncSignal(Lock lock);
}
