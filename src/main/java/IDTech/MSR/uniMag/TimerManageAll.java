/*
 * Drives retries and timeouts for reader commands. A java.util.Timer fires a task first after a
 * delay and then at a fixed period, and each tick acts on the command named by the shared
 * StateMachine.commandID. The first _nTry2CheckMaxTimers ticks call ProcessTryAgain and count up;
 * later ticks call ProcessTimeout until stopTimer cancels the timer and resets the count. Both
 * handlers act through CommandManage by cancelling, resending or continuing power-up, and report
 * to the uniMagReaderMsg callback, sending command results only while a headset plug-in has been
 * signalled.
 */
package IDTech.MSR.uniMag;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class TimerManageAll {
	/**
	 * Example with startTimerCheck(2): the ticks at 4000 and 9000 ms retry, raising the count to
	 * 2, and the tick at 14000 ms times out.
	 */
	private class TimerTaskManage extends TimerTask {

		@Override
		public void run() {
			if(_nTry2Check < _nTry2CheckMaxTimers ) {
				if(mTimoutTimer != null){
					ProcessTryAgain();
					_nTry2Check = _nTry2Check + 1;
				}
			} else if(_nTry2Check >= _nTry2CheckMaxTimers ) {
				if(mTimoutTimer != null){
		 			ProcessTimeout();
				}
			}

		}
		
	}
	String strTimerName = "Timer";
	private Timer mTimoutTimer = null;
	private CommandManage myCM;
	private uniMagReaderMsg _cbMagReaderMsg;
	private boolean _isHeadsetPlugIn = false;
	private int _nTry2Check = 0;
	/**
	 * Number of retry ticks before timeout handling; each startTimerCheck call sets it.
	 */
	private int _nTry2CheckMaxTimers = 2;
	private String strConnectTimeoutNote = "Timeout error. Can't detect UniMag reader, please check the device connection.";
	private String strSwipeTimeoutNote = "Timeout error. Please swipe card again.";
	private String strCommandTimeout = "Auto config command timeout.";
	
	public TimerManageAll(CommandManage commandManage, uniMagReaderMsg uniMagMsg) {
		myCM = commandManage;
		_cbMagReaderMsg = uniMagMsg;
	}
	
	public void setTimerName(String name){
		strTimerName = name;
	}
	public void startTimerCheck(int nNumberofTime2Check){
		_nTry2CheckMaxTimers = nNumberofTime2Check;
		startTimer(4000,5000);
	}
	/**
	 * Uses timeMSec as both the first delay and the period.
	 */
	public void startTimerCheck(int nNumberofTime2Check, int timeMSec){
		_nTry2CheckMaxTimers = nNumberofTime2Check;
		startTimer(timeMSec,timeMSec);
	}
	public void stopTimer(){
		
		_nTry2Check = 0;
		if(mTimoutTimer != null){
			mTimoutTimer.cancel();
			mTimoutTimer = null;
		}	
	}
	
	/**
	 * Resets the count and replaces any running timer with a new one, so a restart never leaves
	 * the old schedule running.
	 */
	private void startTimer(int nTimeDelay, int nTimeSecond) {
		_nTry2Check = 0;
			//start timer
		if (mTimoutTimer == null) {
				mTimoutTimer = new Timer(strTimerName);
				mTimoutTimer.schedule(new TimerTaskManage(), nTimeDelay, nTimeSecond);
		} else {
			stopTimer();
			if (mTimoutTimer == null) {
					mTimoutTimer = new Timer(strTimerName);
					mTimoutTimer.schedule(new TimerTaskManage(), nTimeDelay, nTimeSecond);
			}
		} 		
	}
	
	/**
	 * The count is incremented after this returns, so a branch that sets it to 0 leaves it at 1.
	 */
	private void ProcessTryAgain(){
		byte[] dataSend = { 0 }; // for fomart the interface used
		int errCodeNow = 0;
		
		switch (StateMachine.commandID) {
			case 1: // for connectUnimag
				if (!StateMachine.connectedState) {
					myCM.cancelConnectUnimag(true);
					myCM.connectUnimag(false);
				}
				break;

			case 8: // for swipeCard
				if (mTimoutTimer != null) {
					myCM.stopSwipeCard();
				}
				if (StateMachine.commandRequireType != 6) {
					_cbMagReaderMsg.onReceiveMsgTimeout(strSwipeTimeoutNote);
				}
				_nTry2Check = 0;
				break;
			case 10: // for healthCheck
				if (mTimoutTimer != null) {
					myCM.sendCommandHealthCheck(false);
				}
				break;

			// command-specific error code reported on timeout
			case 30:
			// Cases 30 through 25 fall through, and each sets errCodeNow only for its own id: id
			// 13 gives 7, ids 9, 11 and 30 keep 0, and all of them then reach the shared tail
			// below.
			case 3:
				if (3 == StateMachine.commandID) {
					errCodeNow = 1;
				}
			case 4:
				if (4 == StateMachine.commandID) {
					errCodeNow = 2;
				}
			case 6:
				if (6 == StateMachine.commandID) {
					errCodeNow = 3;
				}
			case 7:
				if (7 == StateMachine.commandID) {
					errCodeNow = 4;
				}
			case 9:
			case 11:
			case 12:
				if (12 == StateMachine.commandID) {
					errCodeNow = 6;
				}
			case 13:
				if (13 == StateMachine.commandID) {
					errCodeNow = 7;
				}
			case 14:
				if (14 == StateMachine.commandID) {
					errCodeNow = 8;
				}
			case 15:
				if (15 == StateMachine.commandID) {
					errCodeNow = 9;
				}
			case 16:
				if (16 == StateMachine.commandID) {
					errCodeNow = 10;
				}
			case 17:
				if (17 == StateMachine.commandID) {
					errCodeNow = 11;
				}
			case 18:
				if (18 == StateMachine.commandID) {
					errCodeNow = 12;
				}
			case 22:
				if (22 == StateMachine.commandID) {
					errCodeNow = 16;
				}
			case 24:
				if (24 == StateMachine.commandID) {
					errCodeNow = 102;
				}
			case 25:
				if (25 == StateMachine.commandID) {
					errCodeNow = 17;
				}

				Log.d("****~~~~****", "Timeout id = " + StateMachine.commandID);
				// During auto-config, ids 7, 9 and 30 report AutoConfigMsgTimeout with codes 4, 3
				// and 5; other ids only cancel the command and stop the timer.
				if (myCM.getReaderHelper().getAutoConfigRunning()) {
					if (7 == StateMachine.commandID) {
						myCM.getReaderHelper().AutoConfigMsgTimeout(4,  strCommandTimeout);
					}
					if (9 == StateMachine.commandID) {
						myCM.getReaderHelper().AutoConfigMsgTimeout(3,  strCommandTimeout);
					}
					if (30 == StateMachine.commandID) {
						myCM.getReaderHelper().AutoConfigMsgTimeout(5,  strCommandTimeout);
					}
					if (mTimoutTimer != null) {
						myCM.cancelSendCommand();
						stopTimer();
					}
				} else {
					if (mTimoutTimer != null) {
						myCM.cancelSendCommand();
						stopTimer();
					}
					_nTry2Check = 0;
					if (_isHeadsetPlugIn) {
						_cbMagReaderMsg.onReceiveMsgCommandResult(errCodeNow, dataSend);
					}
					// In this branch power-up continues for every id except 24.
					if (StateMachine.commandID != 24 && !myCM.getReaderHelper().getAutoConfigRunning()) {
						myCM.continuePowerup(false);
					}
				}

				break;

			case 23: // test swipe
				Log.d("****~~~~****", "cmdTestSwipeCard 2 ");
				if (mTimoutTimer != null) {
					myCM.stopTestSwipeCard();
				}
				if (StateMachine.commandRequireType != 6) {
					_cbMagReaderMsg.onReceiveMsgTimeout(strSwipeTimeoutNote);
				}
				_nTry2Check = 0;
				break;

			// Resends set-baud-rate while its state flag is unset; once the flag is set, the timer
			// is stopped and power-up continues.
			case 2: // for setBaudRate
				if (!StateMachine.setBaudRateState) {
					myCM.cancelSendCommand();
					myCM.sendCommandSetBaudRate(false);

				} else {
					if (mTimoutTimer != null) {
						myCM.cancelSendCommand();
						stopTimer();
						_nTry2Check = 0;
						myCM.continuePowerup(false);
					}
				}
				break;
			// Any other id cancels the command, stops the timer and continues power-up.
			default:
				if (mTimoutTimer != null) {
					myCM.cancelSendCommand();
					stopTimer();
				}
				_nTry2Check = 0;
				myCM.continuePowerup(false);

				break;
		};
		
	}
	
	/**
	 * Runs on each tick after the retry ticks are used up, until a branch stops the timer.
	 */
	private void ProcessTimeout(){
		byte[] dataSend = { 0 }; // for fomart the interface used

		switch (StateMachine.commandID) {
		case 1: // for connectUnimag
			// The first connect timeout tries setting the baud rate once. The next timeout, with
			// isTriedSetBaudRate set, clears that flag and then either reports a connect timeout
			// or, if the baud rate was set, marks the reader connected as unit 2.
			if (!StateMachine.isTriedSetBaudRate) {
				stopTimer();
				myCM.cancelConnectUnimag(true);

				_nTry2Check = 0;
				StateMachine.setBaudRateState = false;
				StateMachine.isTriedSetBaudRate = true;
				myCM.sendCommandSetBaudRate(true);
			} else {
				StateMachine.isTriedSetBaudRate = false;

				if (!StateMachine.setBaudRateState) {
					stopTimer();
					myCM.cancelConnectUnimag(true);

					_nTry2Check = 0;
					if (mTimoutTimer != null) {
						myCM.cancelSendCommand();
						stopTimer();
					}
					_nTry2Check = 0;
					_cbMagReaderMsg.onReceiveMsgTimeout(strConnectTimeoutNote);
				} else {
					// baud rate was set, treat the reader as connected
					StateMachine.commandRequireType = 0;
					StateMachine.setBaudRateState = true;
					StateMachine.uniMagUnit = 2;
					StateMachine.connectedState = true;
					StateMachine.commandID = 0;
					myCM.setConnected();
				}
			}
			break;

		case 2: // for setBaudRate
			if (mTimoutTimer != null) {
				myCM.cancelSendCommand();
				stopTimer();
			}
			_nTry2Check = 0;
			_cbMagReaderMsg.onReceiveMsgTimeout(strConnectTimeoutNote);
			break;

		case 8: // for swipeCard
			if (mTimoutTimer != null) {
				myCM.stopSwipeCard();
			}
			if (StateMachine.commandRequireType != 6) {
				_cbMagReaderMsg.onReceiveMsgTimeout(strSwipeTimeoutNote);
			}
			_nTry2Check = 0;
			break;

		// Health check and the listed command ids share one path: cancel the command and stop the
		// timer, then either report auto-config codes 4, 3 or 5 for ids 7, 9 and 30, or send
		// result 0 when plugged in and continue power-up.
		case 10: // for healthCheck
		case 30:
		case 3:
		case 4:
		case 6:
		case 7:
		case 9:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 24:
		case 25:
			if (mTimoutTimer != null) {
				myCM.cancelSendCommand();
				stopTimer();
			}
			_nTry2Check = 0;

			if (myCM.getReaderHelper().getAutoConfigRunning()) {
				if (7 == StateMachine.commandID) {
					myCM.getReaderHelper().AutoConfigMsgTimeout(4,  strCommandTimeout);
				}
				if (9 == StateMachine.commandID) {
					myCM.getReaderHelper().AutoConfigMsgTimeout(3,  strCommandTimeout);
				}
				if (30 == StateMachine.commandID) {
					myCM.getReaderHelper().AutoConfigMsgTimeout(5,  strCommandTimeout);
				}
			} else {
				Log.d("****~~~~****", "Timeout id = " + StateMachine.commandID);
				if (_isHeadsetPlugIn) {
					_cbMagReaderMsg.onReceiveMsgCommandResult(0, dataSend);
				}
				myCM.continuePowerup(false);
			}
			break;

		case 23: // test swipe
			Log.d("****~~~~****", "cmdTestSwipeCard 1 ");
			if (mTimoutTimer != null) {
				myCM.stopTestSwipeCard();
			}
			if (StateMachine.commandRequireType != 6) {
				_cbMagReaderMsg.onReceiveMsgTimeout(strSwipeTimeoutNote);
			}
			_nTry2Check = 0;
			break;

		default:
			break;
		};
	}
	
	/**
	 * The plug flag gates onReceiveMsgCommandResult in both handlers.
	 */
	public void msgHeadsetPlugIn() {
		_isHeadsetPlugIn = true;
	}
	public void msgHeadsetPlugOut() {
		_isHeadsetPlugIn = false;
	}

	
}
