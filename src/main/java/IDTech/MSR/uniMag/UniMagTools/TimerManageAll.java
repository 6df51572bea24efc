/*
 * Runs a retry-and-timeout timer for the command identified by StateMachine.commandID.
 * startTimerCheck sets the retry limit and restarts a java.util.Timer. Each tick either resends
 * the pending command through CommandManage or, once the limit is reached, cancels the command,
 * stops the timer and reports failure to the uniMagReaderToolsMsg callback. The tick counter and
 * timer reference are touched both by callers and by the timer thread, and stopTimer resets both.
 * With startTimerCheck(2), the ticks at 4 s and 9 s resend and the tick at 14 s times out.
 */
package IDTech.MSR.uniMag.UniMagTools;

import java.util.Timer;
import java.util.TimerTask;

public class TimerManageAll {
	
	private Timer mTimoutTimer = null;
	/**
	 * Ticks that resent the command since the last start or stop.
	 */
	private int _nTry2Check=0;

	/**
	 * Resends allowed before a tick reports timeout; every startTimerCheck call replaces it.
	 */
	private int _nTry2CheckMaxTimers = 2;
	private CommandManage commandManage;
	private uniMagReaderToolsMsg _cbMagReaderMsg;
	
	public TimerManageAll(CommandManage cdm, uniMagReaderToolsMsg cbMagReaderMsg)
	{
		commandManage = cdm;
		_cbMagReaderMsg = cbMagReaderMsg;
	}
	
	public void startTimerCheck(int nTry) {
		_nTry2CheckMaxTimers = nTry;
		startTimer(4000, 5000);
	}
	
	/**
	 * timerTested is both the first delay and the period, in milliseconds.
	 */
	public void startTimerCheck(int nTry, int timerTested) {
		_nTry2CheckMaxTimers = nTry;
		startTimer(timerTested, timerTested);
	}
	
	public synchronized void stopTimer() {
		_nTry2Check = 0;
		if (mTimoutTimer != null)
		{
			mTimoutTimer.cancel();
			mTimoutTimer = null;
		}
	}
	
	/**
	 * An existing timer is cancelled first, so only one timer is scheduled from here. Each task is
	 * built after its Timer is assigned, so its mOwner matches that timer.
	 */
	private synchronized void startTimer(int timeout, int timerTested) {
		_nTry2Check = 0;
		if (mTimoutTimer == null) 
		{
			mTimoutTimer = new java.util.Timer();
			mTimoutTimer.schedule(new TimerTaskManage(), timeout, timerTested);
		}
		else
		{
			stopTimer();
			if (mTimoutTimer == null) 
			{
				mTimoutTimer = new java.util.Timer();
				mTimoutTimer.schedule(new TimerTaskManage(), timeout, timerTested);
			}
		}
	}
	
	private class TimerTaskManage extends TimerTask {

		/**
		 * Captures the timer that scheduled this task, so run ignores ticks once that timer has
		 * been replaced or stopped.
		 */
		private final Timer mOwner = mTimoutTimer;

		@Override
		public void run() {
			if (mOwner != mTimoutTimer)
				return;
			if (_nTry2Check < _nTry2CheckMaxTimers)
			{
				if (mTimoutTimer != null)
				{
					ProcessTryAgain();
					_nTry2Check++;
				}
			}
			else if ( (_nTry2Check>=_nTry2CheckMaxTimers) 
					&& (mTimoutTimer!=null) 
					)
			{
				ProcessTimeout();
			}
		}
	}
	
	// Cancels the pending command and sends it again.
	private void ProcessTryAgain() {
		// Each known ID cancels, waits 300 ms on the timer's thread, then calls the matching send
		// method with false.
		switch (StateMachine.commandID) {
			case 10:
			{
				commandManage.cancelSendCommand();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				commandManage.sendCommandGetChallenge(false);				

				break;
			}
			case 7:
			{
				commandManage.cancelSendCommand();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				commandManage.sendCommandGetVersion(false);
				
				break;
			}
			case 8:
			{
				commandManage.cancelSendCommand();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				commandManage.sendCommandDownloadBINBlock(null, false);
				
				break;
			}
			case 9:
			{
				commandManage.cancelSendCommand();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				commandManage.sendCommandEndDownloadBINBlock(null, false);
				
				break;
			}
			case 11:
			{
				commandManage.cancelSendCommand();
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				commandManage.sendCommandEnterBootloadMode(null, false);
				
				break;
			}
			case 6:
			{
				// Once the baud rate is set, the tick does nothing but still counts toward the
				// limit.
				if (StateMachine.setBaudRateState == false) 
				{
					commandManage.cancelSendCommand();
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					commandManage.sendCommandSetBaudRate(false);
				}				
				break;
			}
			default:
			{
				// An ID with no retry action ends the check: the command is cancelled and the
				// timer stopped.
				if (mTimoutTimer != null) {
					commandManage.cancelSendCommand();
					stopTimer();
				}
				_nTry2Check = 0;
				break;
			}
		}
	}

	// Gives up on the pending command after all retries and reports the timeout.
	private void ProcessTimeout() {
		
		// IDs other than 6 to 11 hit the empty default, which leaves the timer running and calls
		// this again on every later tick.
		switch (StateMachine.commandID){
			case 6:
			{
				if (mTimoutTimer != null) {
					commandManage.cancelSendCommand();
					stopTimer();
				}
				_nTry2Check = 0;
				// Unlike the other cases, ID 6 leaves the firmware-update flag untouched.
				_cbMagReaderMsg.onReceiveMsgChallengeResult(204, null);
				
				break;
			}
			case 11:
			{
				if (mTimoutTimer != null) {
					commandManage.cancelSendCommand();
					stopTimer();
				}
				_nTry2Check = 0;
				// Clears the firmware-update flag before notifying, as cases 10, 7, 8 and 9 also
				// do.
				commandManage.setFirmwareUpdateRunning(false);
				_cbMagReaderMsg.onReceiveMsgUpdateFirmwareResult(305);
				break;
			}
			case 10:
			{
				if (mTimoutTimer != null) {
					commandManage.cancelSendCommand();
					stopTimer();
				}
				_nTry2Check = 0;
				commandManage.setFirmwareUpdateRunning(false);
				_cbMagReaderMsg.onReceiveMsgChallengeResult(204, null);
				break;
			}
			case 7:
			{
				if (mTimoutTimer != null) {
					commandManage.cancelSendCommand();
					stopTimer();
				}
				_nTry2Check = 0;
				commandManage.setFirmwareUpdateRunning(false);
				_cbMagReaderMsg.onReceiveMsgChallengeResult(204, null);
				break;
			}
			case 8:
			{
				if (mTimoutTimer != null) {
					commandManage.cancelSendCommand();
					stopTimer();
				}
				_nTry2Check = 0;
				commandManage.setFirmwareUpdateRunning(false);
				_cbMagReaderMsg.onReceiveMsgUpdateFirmwareResult(305);
				// Block download and end-download also pass their command ID to
				// CommandManage.msgCommandTimeout.
				commandManage.msgCommandTimeout(8, 305);
				break;
			}
			case 9:
			{
				if (mTimoutTimer != null) {
					commandManage.cancelSendCommand();
					stopTimer();
				}
				_nTry2Check = 0;
				commandManage.setFirmwareUpdateRunning(false);
				_cbMagReaderMsg.onReceiveMsgUpdateFirmwareResult(304);
				commandManage.msgCommandTimeout(9, 305);
				break;
			}
			default:
			{
				break;
			}
		}
	}
}
