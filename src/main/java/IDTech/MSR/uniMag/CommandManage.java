package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.Context;

/**
 * This class is to help build commands.
 * 
 */
public class CommandManage {
	
	private uniMagReaderHelper mReaderHelper = null;
	private CommandManageHelper _myCmdHelper = null;
	private DataRetrieve _myDataRetrieve = null;
	private TimerManageAll _myTimerManage = null;
	/**
	 * Passed as the first argument to startTimerCheck in the baud-rate and health-check paths.
	 */
	private int _mxTryTimes = 2;
	
	/**
	 * Constructor
	 * 
	 * @param msgImpl {@link uniMagReaderMsg}
	 * @param appContext {@link Context}
	 */
	public CommandManage(uniMagReaderMsg msgImpl, Context appContext)
	{
		_myCmdHelper = new CommandManageHelper(appContext);
		if(_myDataRetrieve == null)
			_myDataRetrieve = new DataRetrieve(appContext);
		if(_myTimerManage == null)
			_myTimerManage = new TimerManageAll(this, msgImpl);
	}
	
	/**
	 * Sets the uniMagReaderHelper.
	 * 
	 * @param readerHelper {@link uniMagReaderHelper}
	 */
	public void setReaderHelper(uniMagReaderHelper readerHelper){
		mReaderHelper = readerHelper;
		// Must be called before any connect or send method, since they dereference mReaderHelper
		// without a null check.
		_myCmdHelper.setReaderHelper(readerHelper);
	}
	
	/**
	 * Gets the uniMagReaderHelper.
	 * 
	 */
	public uniMagReaderHelper getReaderHelper(){
		return mReaderHelper;
	}
	
	/**
	 * Calls if the Headset is plugged in.
	 * 
	 */
	public void msgHeadsetPlugIn()
	{
		
		if(_myTimerManage != null)
		{
			_myTimerManage.msgHeadsetPlugIn();
		}
	}
	
	/**
	 * Calls if the Headset is plugged out.
	 * 
	 */
	public void msgHeadsetPlugOut()
	{
		
		if(_myTimerManage != null)
		{
			_myTimerManage.msgHeadsetPlugOut();
		}
	}
	
	private String _strCommandData = null;
	/**
	 * Duration in ms used by SleepHere.
	 */
	private int _mSleepTimers = 700;
	
	/**
	 * Connects to the UniMag device.
	 * 
	 * @param enableTimer Enables the Timer.
	 */
	public void connectUnimag(boolean enableTimer)
	{
		StateMachine.connectedState = false;
		StateMachine.commandRequireType = 5;
		StateMachine.commandRequireType = 1;
		StateMachine.commandID = 1;
		StateMachine.uniMagUnit = 0;
		
		// When command-to-connect is on, the baud-rate command always starts its own timer and
		// enableTimer is not consulted. Otherwise "0000" is sent and the timer runs only if
		// enableTimer is true.
		if(mReaderHelper.isCommandToConnectEnabled()){
			// The "droidrazr" model comparison ignores case and selects the send-then-retrieve
			// order.
			if(mReaderHelper.getInfoModel().compareToIgnoreCase("droidrazr") == 0)
			{
				sendCommandSetBaudRateReverseOrder(true);
			}
			else
			{
				sendCommandSetBaudRate(true);
			}
		}
		else{
			_strCommandData = "0000";
			if(mReaderHelper.getInfoModel().compareToIgnoreCase("droidrazr") == 0)
			{
				sendCommandByStringReverseOrder(true);
			}
			else
			{
				sendCommandByString(true);
			}
		
			if(enableTimer)
				_myTimerManage.startTimerCheck(1);
		}
		
		// The media volume is adjusted after the send in both connect paths.
		mReaderHelper.toAdjustMediaVolume();
	}
	
	/**
	 * Sets the Connected State.
	 * 
	 */
	public void setConnected(){
		mReaderHelper.setConnected();
	}
	
	/**
	 * Cancels Conneted Timer.
	 * 
	 * @param keepConnState Maintains the Connection State in the Device.
	 */
	public void cancelConnectUnimag(boolean keepConnState)
	{
		// With keepConnState true the timer keeps running, while retrieval and sending are
		// cancelled either way.
		if(keepConnState == false)
		{
			cancelTimer();
		}
		_myDataRetrieve.cancelRetrieveData();
		_myCmdHelper.cancelSendCommand();
	}
	
	/**
	 * Continues the power up by sending the power string for the attached unit.
	 * 
	 * @param ret Keeps the data retrieval running.
	 */
	public void continuePowerup(boolean ret)
	{
		// Any send in progress is cancelled first. Retrieval is stopped only when ret is false, so
		// a swipe test can keep listening.
		_myCmdHelper.cancelSendCommand();
		
		if(!ret)
		{
			_myDataRetrieve.cancelRetrieveData();
		}
		
		// Unit 0 and units 2 and above get the 2K power string; unit 1 gets the 2.4K one.
		if(StateMachine.uniMagUnit == 0)
		{
			_myCmdHelper.send2KPowerByString();
		}
		else 
		{
			if(StateMachine.uniMagUnit < 2 && StateMachine.uniMagUnit != 0)
			{
				if(ret)
				{
					_myCmdHelper.send2_4KPowerByString();
				}
			}
			else
			{
				_myCmdHelper.send2KPowerByString();
			}		
		}
		
		// Clearing commandID lets checkCommandAvailable and the swipe methods accept the next
		// request.
		StateMachine.commandID = 0;
	}
	
	/**
	 * Sets Baud Rate.<br>
	 * Command : <error>02534101</error>
	 * 
	 * @param withTimer Enables Timer when sending the Command.
	 */
	public void sendCommandSetBaudRate(boolean withTimer)
	{
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>try connect by command", "sendCommandSetBaudRate");
		_strCommandData = "02534101";
		
		// Data retrieval is started before the command is sent. The reverse-order variant sends
		// first, waits 10 ms, then starts retrieval.
		_myDataRetrieve.RetrieveData();
		
		// With forced headset plug set to 1, there is a 700 ms pause between starting retrieval
		// and sending, and the timer below gets 4000 ms instead of 3000.
		if(mReaderHelper.getConfParams().getForceHeadsetPlug() == 1)
			SleepHere();
		
		StateMachine.setBaudRateState = false;
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 2;
		_myCmdHelper.sendCommandByString(_strCommandData);
		
		if(withTimer)
		{
			_myTimerManage.setTimerName("SetBaudRate Timer");
			if(mReaderHelper.getConfParams().getForceHeadsetPlug() == 1)
				_myTimerManage.startTimerCheck(_mxTryTimes, 4000);
			else
				_myTimerManage.startTimerCheck(_mxTryTimes, 3000);
		}			
		
		
	}
	
	/**
	 * Sets Baud Rate with reverse order: the command is sent before the data retrieval starts. <br>
	 * Command : <error>02534101</error>
	 * 
	 * @param withTimer Enables Timer when sending the Command.
	 */
	public void sendCommandSetBaudRateReverseOrder(boolean withTimer)
	{
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>try connect by command", "sendCommandSetBaudRateReverseOrder");
		_strCommandData = "02534101";
		
		StateMachine.setBaudRateState = false;
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 2;
		_myCmdHelper.sendCommandByString(_strCommandData);
		if(withTimer)
		{
			_myTimerManage.startTimerCheck(_mxTryTimes, 3000);
		}
		try {
			Thread.sleep(10);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		_myDataRetrieve.RetrieveData();
	}
	
	
	/**
	 * Aborts sending commands.
	 * 
	 */
	public void cancelSendCommand()
	{
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>cmdUnknown", ">>>>>>cancelSendCommand");
		StateMachine.commandID = 0;
		_myCmdHelper.cancelSendCommand();
		_myDataRetrieve.cancelRetrieveData();
	}
	
	/**
	 * Sets the Unimag to use TDES encryption.<br>
	 * Command:<error>02534c013103</error>
	 * 
	 * @param enableTimer Enables Timer when sending the command.
	 * 
	 */
	public boolean sendCommandTurnOnTDES(boolean enableTimer)
	{
		if(!checkCommandAvailable())
			return false;
		
		// cancelSendCommand resets commandID to 0, so the new commandID must be set after this
		// call or it would be wiped.
		cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 3;
		
		_strCommandData = "02534C013103";
		sendCommandByString(true);
		
		return true;
	}
	
	/**
	 * Clears the Encryption Buffer.<br>
	 * 
	 * @param enableTimer Enables Timer when sending the command.
	 * 
	 */
	public boolean sendCommandClearBuffer(boolean enableTimer)
	{
		if(!checkCommandAvailable())
			return false;
		
		cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 22;

		_strCommandData = "0253D1313055555555555555555555555555555555555555555555555555555555555555555555555555555555555555555555556603"; 
		sendCommandByString(true);
			
		return true;
	}
	
	/**
	 * Sets Baud Rate for Auto Configuration.
	 * 
	 * 
	 */
	public boolean sendCommandSetBaudrateForAutoCfg(boolean enableTimer,int timeout)
	{		
		// Not gated by checkCommandAvailable; it cancels whatever is pending and sends regardless.
		// The same applies to the settings, power-up string and serial number requests.
		cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 30;
		
		_strCommandData = "02534101";
		sendCommandByString(true,timeout);
		
		return true;
	}
	
	/**
	 * Set the Unimag to use AES encryption.<br>
	 * Command:<error>02534c013203</error>
	 * 
	 * @param enableTimer Enables Timer when sending the command.
	 * 
	 */
	public boolean sendCommandTurnOnAES(boolean enableTimer)
	{
		if(!checkCommandAvailable())
			return false;
		
		cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 4;
		
		_strCommandData = "02534C013203";
		sendCommandByString(true);
		
		return true;
	}
	
	/**
	 * Gets the version string.<br>
	 * Command:<error>02522203</error>
	 * 
	 * @param enableTimer Enables Timer when sending the command.
	 * 
	 */
	public boolean sendCommandGetVersion(boolean enableTimer)
	{
		if(!checkCommandAvailable())
			return false;
		
		cancelSendCommand();
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 6;
		
		_strCommandData = "02522203";
		sendCommandByString(true);
		
		return true;
	}
	
	/**
	 * Gets the index of attached reader type.
	 * 
	 * @param enableTimer Enables Timer when sending the command.
	 * 
	 */
	public boolean sendCommandGetAttachedReaderType(boolean enableTimer)
	{
		if(!checkCommandAvailable())
			return false;
		
		cancelSendCommand();
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 25;
		
		_strCommandData = "";
		sendCommandByString(true);
		
		return true;
	}
	
	/**
	 * Gets the current settings.<br>
	 * Command:<error>02521f03</error>
	 * 
	 * @param enableTimer Enables Timer when sending the command.
	 * 
	 */
	public boolean sendCommandGetSetting(boolean enableTimer)
	{
		cancelSendCommand();
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 7;
		
		_strCommandData = "02521f03";
		sendCommandByString(true);
		
		return true;
	}
	
	/**
	 * Gets the current settings for auto configuration.<br>
	 * Command:<error>02522003</error>
	 * 
	 * @param enableTimer Enables Timer when sending the command.
	 * 
	 */
	public boolean sendCommandGetSetting4AutoCondig(boolean enableTimer)
	{
		cancelSendCommand();
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 7;
		
		_strCommandData = "02522003";
		sendCommandByString(true);
		
		return true;
	}
	
	/**
	 * Gets the string for power up.
	 * 
	 * @param enableTimer Enables Timer when sending the command.
	 * 
	 */
	public boolean sendCommandGetPowerupString(boolean enableTimer)
	{
		cancelSendCommand();
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 9;
		
		_strCommandData = "";
		sendCommandByString(true);
		
		return true;
	}
	
    /**
     * Health Check.
     * Sends the power string or the command "02522203" to the attached reader, depending on the unit.
	 * 
	 * @param enableTimer Enables Timer when sending the command.
	 * 
	 */
	public void sendCommandHealthCheck(boolean enableTimer)
	{
		// cancelSendCommand already stops retrieval; it is then restarted so the reply to the
		// health check is recorded.
		cancelSendCommand();
		_myDataRetrieve.cancelRetrieveData();
		_myDataRetrieve.RetrieveData();
		
		if(mReaderHelper.getConfParams().getForceHeadsetPlug() == 1)
			SleepHere();
		
		// Units 0 and 1 get the power string with require type 5. Units 2 and above get "02522203"
		// with require type 2. Negative unit values send nothing.
		if(StateMachine.uniMagUnit == 1 || StateMachine.uniMagUnit == 0)
		{
			StateMachine.commandRequireType = 5;
			StateMachine.commandID = 10;
			
			_myCmdHelper.send2_4KPowerByString();
		}
		
		if(StateMachine.uniMagUnit >= 2)
		{
			StateMachine.commandRequireType = 2;
			StateMachine.commandID = 10;
			
			_strCommandData = "02522203";
			sendCommandByString(enableTimer);
		}		
		
		if(enableTimer)
			_myTimerManage.startTimerCheck(_mxTryTimes);
	}
	
	/**
	 * Sends a Command with Hex String.
	 * 
	 * @param cmdStr Command String.
	 * 
	 */
	public void sendCommandWithHexString(String cmdStr)
	{
		cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 11;

		_strCommandData = cmdStr;
		sendCommandByString(true);
	}
	
	/**
	 * Sets as the Default Settings.<br>
	 * Command:<error>02531803</error>
	 * 
	 */
	public boolean sendCommandSetDefaultAll()
	{
		if(!checkCommandAvailable())
			return false;
		
		cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 12;
		
		_strCommandData = "02531803";
		sendCommandByString(true);
		
		return true;
	}
	
	/**
	 * Gets Serial Number.<br>
	 * Command:<error>02524E03</error>
	 * 
	 */
	public boolean sendCommandGetSerialNumber()
	{
		cancelSendCommand();
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 13;
		
		_strCommandData = "02524E03";
		sendCommandByString(true);
		
		return true;
	}
	
	/**
	 * Gets the Next KSN.<br>
	 * Command:<error>02525103</error>
	 * 
	 */
	public boolean sendCommandGetNextKSN()
	{
		if(!checkCommandAvailable())
			return false;
		
		cancelSendCommand();
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 14;
		
		_strCommandData = "02525103";
		sendCommandByString(true);
		
		return true;
	}
	
	/**
	 * Displays Error Notification.<br>
	 * Command:<error>025319013403</error><br>
	 * or<br>
	 * Command:<error>025319013003</error>
	 * 
	 * @param showed Shows the notification
	 * 
	 */
	public boolean sendCommandDisplayErrorNotification(boolean showed)
	{
		if(!checkCommandAvailable())
			return false;
		
		cancelSendCommand();
		StateMachine.commandRequireType = 2;
		
		if(showed)
		{
			StateMachine.commandID = 15;
			_strCommandData = "025319013403";
		}
		else
		{
			StateMachine.commandID = 16;
			_strCommandData = "025319013003";
		}		
		sendCommandByString(true);
		
		return true;
	}
	
	/**
	 * Displays Expiration Date.<br>
	 * Command:<error>025350013103</error><br>
	 * or<br>
	 * Command:<error>025350013003</error>
	 * 
	 * @param showed Shows the expiration date.
	 * 
	 */
	public boolean sendCommandDisplayExpirationDate(boolean showed)
	{
		if(!checkCommandAvailable())
			return false;
		
		cancelSendCommand();
		StateMachine.commandRequireType = 2;
		
		if(showed)
		{
			StateMachine.commandID = 17;
			_strCommandData = "025350013103";
		}
		else
		{
			StateMachine.commandID = 18;
			_strCommandData = "025350013003";
		}
		sendCommandByString(true);
		
		return true;
	}
	
	/**
	 * Sets the target unit to forced or non-forced encryption state.<br>
	 * Command:<error>025384013303</error><br>
	 * or<br>
	 * Command:<error>025384013003</error>
	 * 
	 * @param forced Forces encryption
	 * 
	 */
	public boolean sendCommandForceEncryption(boolean forced)
	{
		if(!checkCommandAvailable())
			return false;
		
		cancelSendCommand();
		StateMachine.commandRequireType = 2;
		
		if(forced)
		{
			StateMachine.commandID = 19;
			_strCommandData = "025384013303";
		}
		else
		{
			StateMachine.commandID = 20;
			_strCommandData = "025384013003";
		}
		sendCommandByString(true);
		
		return true;
	}
	
	/**
	 * Sets the PrePAN value (0 to 6).<br>
	 * Command:<error>025349010X03</error>
	 * 
	 *@param preCount PrePAN value.
	 * 
	 */
	public boolean sendCommandSetPrePAN(int preCount)
	{
		if(preCount > 6 || preCount < 0)
			return false;
		
		if(!checkCommandAvailable())
			return false;
		
		cancelSendCommand();
		StateMachine.commandRequireType = 2;
		StateMachine.commandID = 21;
		
		// preCount is limited to 0..6, so the hex digit is always one character. For example, 4
		// gives "025349010403".
		_strCommandData = "025349010" + Integer.toHexString(preCount) + "03";
		sendCommandByString(true);
		
		return true;
	}
	
	/**
	 * Sends the string as the Command.
	 * 
	 * @param enableTimer Enables the Timer.
	 * 
	 */
	public void sendCommandByString(boolean enableTimer)
	{
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>RetrieveData", ">>>>>sendCommandByString ");
		_myDataRetrieve.RetrieveData();
		
		// Also pauses when commandID is 1, which connectUnimag sets before taking this path.
		if(mReaderHelper.getConfParams().getForceHeadsetPlug() == 1 || StateMachine.commandID == 1)
			SleepHere();
		
		_myCmdHelper.sendCommandByString(_strCommandData);
		
		// Every caller of this overload gets the same 5000 ms check with a first argument of 1.
		if(enableTimer)
			_myTimerManage.startTimerCheck(1, 5000);
		
	}
	
	/**
	 * Sends the string as the Command with reverse order: the command is sent before the data retrieval starts.
	 * 
	 * @param enableTimer Enables the Timer.
	 * 
	 */
	public void sendCommandByStringReverseOrder(boolean enableTimer)
	{
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>RetrieveData", ">>>>>sendCommandByStringReverseOrder ");
		_myCmdHelper.sendCommandByString(_strCommandData);
		try {
			Thread.sleep(10);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		_myDataRetrieve.RetrieveData();
		
		if(enableTimer)
			_myTimerManage.startTimerCheck(1, 5000);
		
	}
	
	/**
	 * Sends the string as the command.
	 * 
	 * @param enableTimer Enables the Timer.
	 * @param timeout Send Timeout.
	 * 
	 */
	public void sendCommandByString(boolean enableTimer,int timeout)
	{
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>RetrieveData", ">>>>>sendCommandByString ");
		_myDataRetrieve.RetrieveData();
		
		if(mReaderHelper.getConfParams().getForceHeadsetPlug() == 1)
			SleepHere();
		
		_myCmdHelper.sendCommandByString(_strCommandData,timeout);
		
		if(enableTimer){
			// The timer name is looked up from the current commandID, so commandID must be set
			// before this call.
			_myTimerManage.setTimerName(new StringBuilder().append(StateList.getInfoFromCommandID(StateMachine.commandID)).append(" Timer").toString());
			_myTimerManage.startTimerCheck(1, 4000);
		}
	}
	
	/**
	 * This command can work as the test command.
	 * 
	 */
	public boolean testCommand()
	{
		cancelSendCommand();
		
		mReaderHelper.WriteLogIntoFile("**********Test Command Log.......");
		StateMachine.commandRequireType = 3;
		StateMachine.commandID = 24;
		
		_strCommandData = "02534101";
		sendCommandByString(true);
		
		return true;
	}
	
	/**
	 * Test Swiping Cards.
	 * 
	 * @param timeout Timeout in seconds.
	 * 
	 */
	public boolean testSwipeCard(int timeout)
	{
		if(StateMachine.commandID != 0)
			return false;
			
		cancelSendCommand();
		mReaderHelper.WriteLogIntoFile("**********Test Swipe Card Log.......");
		StateMachine.commandRequireType = 4;
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>RetrieveData", ">>>>>StartSwipeCard:");
		
		_myDataRetrieve.RetrieveData();
		SleepHere();
		continuePowerup(true);
		// Set after continuePowerup, which resets commandID to 0; in the other order the swipe ID
		// would be lost.
		StateMachine.commandID = 23;
		// The timeout is given in seconds and converted to ms, so 30 gives 30000. Values above
		// 2147483 overflow int.
		_myTimerManage.startTimerCheck(1, timeout * 1000);
		
		return true;
	}
	
	
	
	/**
	 * Start Swiping Cards.
	 * 
	 * @param timeout Timeout in seconds.
	 * 
	 */
	public boolean StartSwipeCard(int timeout)
	{
		// Nothing is cancelled here. The call is refused unless no command is pending, and it only
		// starts retrieval and the timeout timer.
		if(StateMachine.commandID != 0)
			return false;
		
		StateMachine.commandRequireType = 4;
		StateMachine.commandID = 8;
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>RetrieveData", ">>>>>StartSwipeCard:");
		_myDataRetrieve.RetrieveData();
		_myTimerManage.startTimerCheck(1, timeout * 1000);
		
		return true;
	}
	
	/**
	 * Stops Swiping the Cards.
	 * 
	 */
	public void stopSwipeCard()
	{
		_myDataRetrieve.cancelRetrieveData();
		StateMachine.commandRequireType = 0;
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>cmdUnknown", ">>>>StopSwipeCard");
		StateMachine.commandID = 0;
		_myTimerManage.stopTimer();
	}
	
	/**
	 * Stops the Card Swipe.
	 * 
	 */
	public void stopTestSwipeCard()
	{
		// cancelConnectUnimag(false) already stops the timer and cancels retrieval and sending.
		// The following lines then also reset the require type and commandID.
		cancelConnectUnimag(false);
		_myDataRetrieve.cancelRetrieveData();
		StateMachine.commandRequireType = 0;
		mReaderHelper.ShowVerboseLogInto("CommandManager>>>>cmdUnknown", ">>>>StopSwipeCard");
		StateMachine.commandID = 0;
		_myTimerManage.stopTimer();
	}
	
	/**
	 * Sets Configuration Parameters.
	 * 
	 * @param confParams {@link StructConfigParameters}
	 */
	public void setConfigParams(StructConfigParameters confParams) {
		if (_myCmdHelper != null) {
			_myCmdHelper.setConfigParams(confParams);
		}
		if (_myDataRetrieve != null) {
			_myDataRetrieve.setConfigParams(confParams);
		}
	}

	/**
	 * Sets Wave Parser.
	 * 
	 * @param waveParser {@link wavParser}
	 */
	public void setWaveParser(wavParser waveParser) {
		if (_myDataRetrieve != null) {
			_myDataRetrieve.setWaveParser(waveParser);
		}
	}
	
	/**
	 * Aborts the Timer.
	 * 
	 */
	public void cancelTimer()
	{
		_myTimerManage.stopTimer();
	}
	
	/**
	 * True only when no command is pending (commandID 0) and the unit is not 1. Gated commands
	 * return false without sending anything when this fails.
	 */
	private boolean checkCommandAvailable()
	{
		if(StateMachine.commandID == 0 && StateMachine.uniMagUnit != 1)
			return true;
		
		return false;
	}
	
	/**
	 * Blocks the calling thread for _mSleepTimers (700 ms). An interrupt is only printed and not
	 * re-asserted, so the pause can end early and the caller carries on as if it had finished.
	 */
	private void SleepHere()
	{
		try { Thread.sleep(_mSleepTimers); } catch (InterruptedException e) { e.printStackTrace(); }
	}
}
