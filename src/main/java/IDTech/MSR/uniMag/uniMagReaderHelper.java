package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;
import IDTech.MSR.XMLManager.uniMagConfigXMLManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.zallatia.unimag.autoconfig.AutoConfig;
import com.zallatia.unimag.autoconfig.AutoConfigClient;
import com.zallatia.unimag.autoconfig.ConfigParameter;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The reader's hub. It builds and wires CommandManage (which holds DataRetrieve and
 * TimerManageAll), DataManage and the wave parser: commands go out as audio through
 * CommandManage, the recorded reply is decoded by the parser and interpreted by DataManage, which
 * calls back here. It follows the headset plug to power up the reader, and runs AutoConfig.
 */
public class uniMagReaderHelper implements AutoConfigClient {
	/**
	 * Seconds that startSwipeCard waits for a swipe.
	 */
	private static final int SWIPE_TIMEOUT = 20;

	private Context context;
	private uniMagReaderMsg callback;
	private CommandManage cmdManage;
	private DataManage dataManage;
	private wavParser parser;
	private LogHelper log;
	private StructConfigParameters confParams = null;
	private String xmlFileName = null;
	private autoConfigMsg autoConfigReceiver = null;
	private volatile boolean autoConfigRunning = false;
	private volatile boolean firmwareUpdateRunning = false;
	private boolean headsetPlugged = false;
	private boolean listening = false;

	private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (intent.getIntExtra("state", 0) == 1)
				msgHeadsetPlugIn();
			else
				msgHeadsetPlugOut();
		}
	};

	public uniMagReaderHelper(Context context, uniMagReaderMsg callback) {
		this.context = context;
		this.callback = callback;
		log = new LogHelper(false, false, context);
		parser = new wavParser();
		parser.setSaveLogEnable(false);
		parser.setMsgReceiver(this);
		dataManage = new DataManage(this, callback);
		cmdManage = new CommandManage(callback, context);
		cmdManage.setReaderHelper(this);
		cmdManage.setWaveParser(parser);
	}

	public void setSaveLogEnable(boolean save) {
		log.setEnableSaveLog(save);
		parser.setSaveLogEnable(save);
	}

	public void setXMLFileNameWithPath(String path) {
		xmlFileName = path;
	}

	/**
	 * Takes the first profile of this phone's model from the XML file, or else of its
	 * "templates". Without one the app is told the phone is not supported.
	 */
	public boolean loadingConfigurationXMLFile(boolean update) {
		if (confParams != null && !update)
			return true;
		ConcurrentLinkedQueue<StructConfigParameters> profiles = new ConcurrentLinkedQueue<StructConfigParameters>();
		uniMagConfigXMLManager xml = new uniMagConfigXMLManager();
		xml.setPathFileName(xmlFileName);
		if (!xml.ReadXMLCfgByModel(getInfoModel().toLowerCase(), null, profiles))
			xml.ReadXMLCfgByModel("templates", null, profiles);
		if (profiles.isEmpty()) {
			callback.onReceiveMsgFailureInfo(0, "No profile for " + getInfoModel() + " in " + xmlFileName);
			return false;
		}
		setConfParams(profiles.peek());
		return true;
	}

	public StructConfigParameters getConfParams() {
		return confParams;
	}

	private void setConfParams(StructConfigParameters p) {
		confParams = p;
		cmdManage.setConfigParams(p);
		parser.setFrequenceAudio(p.getFrequenceInput());
		parser.setParserSwitch(p.getWaveDirection());
		parser.set__High(p.get__High());
		parser.set__Low(p.get__Low());
		parser.set_High(p.get_High());
		parser.set_Low(p.get_Low());
		parser.sethighThreshold(p.gethighThreshold());
		parser.setlowThreshold(p.getlowThreshold());
		parser.setdevice_Apm_Base(p.getdevice_Apm_Base());
		parser.setMin(p.getMin());
		parser.setMax(p.getMax());
		parser.setSampleRate(p.getFrequenceInput());
		parser.setBaudRate(p.getBaudRate());
		parser.setPreAmbleFactor(p.getPreAmbleFactor());
	}

	public void registerListen() {
		if (!listening)
			context.registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		listening = true;
	}

	public void unregisterListen() {
		if (listening)
			context.unregisterReceiver(headsetReceiver);
		listening = false;
	}

	private void msgHeadsetPlugIn() {
		headsetPlugged = true;
		cmdManage.msgHeadsetPlugIn();
		if (confParams == null || firmwareUpdateRunning || StateMachine.connectedState)
			return;
		if (callback.getUserGrant(0, "Power up the card reader?"))
			toConnect();
	}

	private void msgHeadsetPlugOut() {
		if (!headsetPlugged)
			return;
		headsetPlugged = false;
		cmdManage.msgHeadsetPlugOut();
		cmdManage.cancelConnectUnimag(false);
		StateMachine.connectedState = false;
		StateMachine.commandID = 0;
		callback.onReceiveMsgDisconnected();
	}

	/**
	 * Powers the reader and asks for its power-up string, which DataManage takes as connected.
	 */
	public void toConnect() {
		callback.onReceiveMsgToConnect();
		cmdManage.connectUnimag(true);
	}

	public void setConnected() {
		cmdManage.cancelTimer();
		cmdManage.continuePowerup(false);
		callback.onReceiveMsgConnected();
	}

	public boolean isCommandToConnectEnabled() {
		return false;
	}

	public String getInfoModel() {
		return Build.MODEL == null ? "" : Build.MODEL;
	}

	public int getShuttleChannel() {
		return confParams.getShuttleChannel();
	}

	public void sendCommandSetBaudRate() {
		cmdManage.sendCommandSetBaudRate(true);
	}

	public void cancelCommandSetBaudRate() {
		cmdManage.cancelTimer();
		cmdManage.cancelSendCommand();
	}

	/**
	 * The reader is powered by the tone, so the music volume goes to its top, less the profile's
	 * adjustment.
	 */
	public void toAdjustMediaVolume() {
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, max - confParams.getVolumeLevelAdjust()), 0);
	}

	/**
	 * A command was answered: its timer stops and the reader stays powered, unless the auto
	 * configuration owns the line.
	 */
	public void ReceiveCommandReturn() {
		cmdManage.cancelTimer();
		if (!autoConfigRunning && !firmwareUpdateRunning)
			cmdManage.continuePowerup(false);
	}

	public void setSwiptedOkCard() {
		cmdManage.stopSwipeCard();
	}

	public boolean startSwipeCard() {
		if (!StateMachine.connectedState || !cmdManage.StartSwipeCard(SWIPE_TIMEOUT))
			return false;
		callback.onReceiveMsgToSwipeCard();
		return true;
	}

	public void stopSwipeCard() {
		cmdManage.stopSwipeCard();
	}

	public boolean sendCommandGetVersion() {
		return cmdManage.sendCommandGetVersion(true);
	}

	public boolean ProcessCommandReturn(byte[] data) {
		return dataManage.ProcessCommandResult(data);
	}

	public void ShowVerboseLogInto(String tag, String message) {
		log.debug(tag, message);
	}

	public void WriteLogIntoFile(String message) {
		log.WriteLog(message);
	}

	/**
	 * The firmware tools take the audio line: the reader's own command and swipe work stops.
	 */
	public void screenOff() {
		cmdManage.cancelTimer();
		cmdManage.cancelSendCommand();
	}

	public void setFirmwareUpdateRunning(boolean running) {
		firmwareUpdateRunning = running;
	}

	public void release() {
		unregisterListen();
		cmdManage.cancelConnectUnimag(false);
		cmdManage.cancelSendCommand();
	}

	//region Auto configuration

	/**
	 * Starts an AutoConfig over the XML file's profiles; without isStart the saved result is
	 * reported.
	 */
	public void startAutoConfig(boolean isStart) {
		AutoConfig autoConfig = new AutoConfig(this, context, null);
		autoConfig.setUniMagReaderHelper(this);
		autoConfigRunning = isStart;
		autoConfig.startAutoConfig(xmlFileName, isStart, 0);
	}

	public boolean getAutoConfigRunning() {
		return autoConfigRunning;
	}

	public void setAutoConfigMsgReceiver(autoConfigMsg receiver) {
		autoConfigReceiver = receiver;
	}

	public void AutoConfigMsgCommandResult(int code, byte[] data) {
		if (autoConfigReceiver != null)
			autoConfigReceiver.onReceiveMsgCommandResult(code, data);
	}

	public void AutoConfigMsgTimeout(int code, String message) {
		if (autoConfigReceiver != null)
			autoConfigReceiver.onReceiveMsgTimeout(code, message);
	}

	public void AutoConfigSetParameters(ConfigParameter config) {
		setConfParams(toStruct(config));
	}

	public void sendCommandSetBaudrateForAutoCfg(int directionOutputWave) {
		cmdManage.sendCommandSetBaudrateForAutoCfg(true, directionOutputWave);
	}

	public void sendCommandGetPowerupString4AutoCondig() {
		cmdManage.sendCommandGetPowerupString(true);
	}

	public void sendCommandGetSetting4AutoCondig() {
		cmdManage.sendCommandGetSetting4AutoCondig(true);
	}

	public void reportProgress(int percent) {
		callback.onReceiveMsgAutoConfigProgress(percent);
	}

	public void reportProgress(int percent, double result, String profileName) {
		callback.onReceiveMsgAutoConfigProgress(percent, result, profileName);
	}

	/**
	 * The profile found becomes the reader's; none found means the phone is not supported.
	 */
	public void reportConfig(ConfigParameter config, boolean fromSavedFile) {
		autoConfigRunning = false;
		autoConfigReceiver = null;
		if (config == null) {
			callback.onReceiveMsgFailureInfo(0, "No profile works with " + getInfoModel());
			return;
		}
		StructConfigParameters profile = toStruct(config);
		setConfParams(profile);
		callback.onReceiveMsgAutoConfigCompleted(profile);
	}

	/**
	 * The reverse of CommUtil.getConfigParameterFromStruct; the power-up time stays the current
	 * profile's.
	 */
	private StructConfigParameters toStruct(ConfigParameter c) {
		StructConfigParameters p = new StructConfigParameters();
		p.setModelNumber(c.getModel());
		p.setDirectionOutputWave(c.getOutputWaveDirection());
		p.setFrequenceInput(c.getInputFrequency());
		p.setFrequenceOutput(c.getOutputFrequency());
		p.setWaveDirection(c.getInputWaveDirection());
		p.set_Low(c.getStartLowThreshold());
		p.set_High(c.getStartHighThreshold());
		p.set__Low(c.getEndLowThreshold());
		p.set__High(c.getEndHighThreshold());
		p.sethighThreshold(c.getDataHighThreshold());
		p.setlowThreshold(c.getDataLowThreshold());
		p.setdevice_Apm_Base(c.getAmplitudeBase());
		p.setBaudRate(c.getBaudRate());
		p.setMin(c.getMinSampleCount());
		p.setMax(c.getMaxSampleCount());
		p.setPreAmbleFactor(c.getPreambleFactor());
		p.setRecordBufferSize(c.getReadBufferSize());
		p.setRecordReadBufferSize(c.getAudioRecordBufferSize());
		p.setShuttleChannel(c.getShuttleChannel());
		p.setForceHeadsetPlug(c.getForceHeadsetPlug());
		p.setUseVoiceRecognition(c.getUseVoiceRecognition());
		p.setVolumeLevelAdjust(c.getVolumeLevelAdjust());
		if (confParams != null)
			p.setPowerupLastBeforeCMD(confParams.getPowerupLastBeforeCMD());
		return p;
	}

	//endregion
}
