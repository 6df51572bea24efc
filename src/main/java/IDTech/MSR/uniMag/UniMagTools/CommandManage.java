/*
 * Runs one command exchange with the reader at a time. Each exchange records the command in the
 * shared StateMachine fields (commandID, commandRequireType), arms DataRetrieve to capture the
 * reply, and pauses 700 ms. It then gives the hex command to CommandManageHelper for packaging and
 * playback, and can start TimerManageAll with a try count and a timeout. Every send method except
 * sendCommandSetBaudRate first calls cancelSendCommand, which sets the ID to 5, so each writes its
 * own ID after that call. setReaderHelper and setConfigParams must run before any send, because
 * the reader helper and the config object are used without null checks.
 */
package IDTech.MSR.uniMag.UniMagTools;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.content.Context;
import android.util.Log;

public class CommandManage {
    private uniMagSDKToolsHelper mReaderHelper = null;
    private CommandManageHelper _myCmdHelper = null;
    private DataRetrieve _myDataRetrieve = null;
    private TimerManageAll _myTimerManage = null;
    private String _strCommandData = null;
    /**
     * Try count handed to the timer for commands that wait for a reply; the two-flag
     * sendCommandByString passes 1 instead.
     */
    private int _mxTryTimes = 2;
    /**
     * Milliseconds to pause between arming capture and starting playback, used in every send path.
     */
    private int _mSleepTimers = 700;

    public CommandManage(uniMagReaderToolsMsg msg, Context context) {
        this._myCmdHelper = new CommandManageHelper(context);
        if (this._myDataRetrieve == null) {
            this._myDataRetrieve = new DataRetrieve(context);
        }
        if (this._myTimerManage == null) {
            // The timer receives this instance along with the message sink.
            this._myTimerManage = new TimerManageAll(this, msg);
        }
    }

    public void setReaderHelper(uniMagSDKToolsHelper mReaderHelper) {
        this.mReaderHelper = mReaderHelper;
    }

    public void setFirmwareUpdateRunning(boolean bUpdating) {
        this.mReaderHelper.setFirmwareUpdateRunning(bUpdating);
    }

    public void sendCommandSetBaudRate(boolean hasReturn) {
        this.mReaderHelper.ShowVerboseLogInto("CommandManager>>>>try connect by command", "sendCommandSetBaudRate");
        // Only the base command is stored; CommandManageHelper appends the baud byte, a trailing
        // byte and the checksum when it builds the frame.
        this._strCommandData = "02534101";
        this._myDataRetrieve.RetrieveData();
        SleepHere();
        // Command ID 6 makes CommandManageHelper build a baud-rate frame with a fixed 200 ms
        // lead-in, so it must be set before the send call below.
        StateMachine.setBaudRateState = false;
        StateMachine.commandRequireType = 1;
        StateMachine.commandID = 6;
        this._myCmdHelper.sendCommandByString(this._strCommandData);
        if (hasReturn) {
            // Passes a try count of 2 and a 5000 ms timeout to the timer.
            this._myTimerManage.startTimerCheck(this._mxTryTimes, 5000);
        }
    }

    public void cancelSendCommand() {
        this.mReaderHelper.ShowVerboseLogInto("CommandManager>>>>cmdUnknown", ">>>>>>cancelSendCommand");
        // The shared ID is reset before playback and capture stop; a send that follows overwrites
        // it.
        StateMachine.commandID = 5;
        this._myCmdHelper.cancelSendCommand();
        this._myDataRetrieve.cancelRetrieveData();
    }

    /**
     * When flag is false the pending timeout is stopped as well; capture is cancelled in either
     * case.
     */
    public void cancelPowerupUnimag(boolean flag) {
        if (!flag) {
            cancelTimerManage();
        }
        this._myDataRetrieve.cancelRetrieveData();
    }

    public boolean sendCommandGetVersion(boolean hasReturn) {
        cancelSendCommand();
        StateMachine.commandRequireType = 2;
        StateMachine.commandID = 7;
        this._strCommandData = "02522203";
        sendCommandByString(hasReturn);
        return true;
    }

    public boolean sendCommandGetChallenge(boolean hasReturn) {
        cancelSendCommand();
        StateMachine.commandRequireType = 2;
        StateMachine.commandID = 10;
        this._strCommandData = "02528003";
        sendCommandByString(hasReturn);
        return true;
    }

    public boolean sendCommandEnterBootloadMode(String strInitAES, boolean hasReturn) {
        cancelSendCommand();
        StateMachine.commandRequireType = 2;
        StateMachine.commandID = 11;
        // With a null strInitAES, _strCommandData keeps its previous value, so the last command
        // string is sent again.
        if (strInitAES != null) {
            this._strCommandData = "0253700" + "9" + "FF" + strInitAES + "03";
        }
        sendCommandByString(hasReturn);
        return true;
    }

    public boolean sendCommandDownloadBINBlock(String strCommand, boolean hasReturn) {
        cancelSendCommand();
        StateMachine.commandRequireType = 3;
        StateMachine.commandID = 8;
        if (strCommand != null) {
            this._strCommandData = strCommand;
        }
        Log.d("****~~~***", "sendCommandDownloadBINBlock=" + this._strCommandData);
        this.mReaderHelper.WriteLogIntoFile(this._strCommandData);
        // This call starts no timer because hasReturn is false, which leaves the 18000 ms timeout
        // below as the only one. Command IDs 8 and 9 make the helper leave the checksum off the
        // frame.
        sendCommandByString(false, false);
        if (hasReturn) {
            this._myTimerManage.startTimerCheck(this._mxTryTimes, 18000);
        }
        return true;
    }

    public boolean sendCommandEndDownloadBINBlock(String strCommand, boolean hasReturn) {
        cancelSendCommand();
        StateMachine.commandRequireType = 4;
        StateMachine.commandID = 9;
        if (strCommand != null) {
            this._strCommandData = strCommand;
        }
        this.mReaderHelper.WriteLogIntoFile(this._strCommandData);
        sendCommandByString(false, false);
        if (hasReturn) {
            this._myTimerManage.startTimerCheck(this._mxTryTimes, 18000);
        }
        return true;
    }

    public void sendCommandByString(boolean hasReturn) {
        // Capture is cancelled and restarted before playback begins, so it covers only the reply
        // that follows this command.
        this._myDataRetrieve.cancelRetrieveData();
        this._myDataRetrieve.RetrieveData();
        SleepHere();
        this._myCmdHelper.sendCommandByString(this._strCommandData);
        if (hasReturn) {
            // Uses an 8000 ms timeout with the two-try count.
            this._myTimerManage.startTimerCheck(this._mxTryTimes, 8000);
        }
    }

    public void sendCommandByString(boolean hasReturn, boolean lrc) {
        this._myDataRetrieve.cancelRetrieveData();
        this.mReaderHelper.ShowVerboseLogInto("CommandManager>>>>RetrieveData", ">>>>>sendCommandByString ");
        this._myDataRetrieve.RetrieveData();
        SleepHere();
        this._myCmdHelper.sendCommandByString(this._strCommandData, lrc);
        if (hasReturn) {
            // Allows one try with a 6000 ms timeout; the download commands pass false here and
            // start their own 18000 ms timer instead.
            this._myTimerManage.startTimerCheck(1, 6000);
        }
    }

    /**
     * Forwards a timeout report to the reader helper, which requires setReaderHelper to have been
     * called.
     */
    public void msgCommandTimeout(int commandID, int tryTimes) {
        this.mReaderHelper.msgCommandTimeout(commandID, tryTimes);
    }

    public void setConfigParams(StructConfigParameters myCfgParams) {
        if (this._myCmdHelper != null) {
            this._myCmdHelper.setConfigParams(myCfgParams);
        }
        if (this._myDataRetrieve != null) {
            this._myDataRetrieve.setConfigParams(myCfgParams);
        }
    }

    public void setWaveParser(wavParser wavp) {
        if (this._myDataRetrieve != null) {
            this._myDataRetrieve.setWaveParser(wavp);
        }
    }

    private void cancelTimerManage() {
        this._myTimerManage.stopTimer();
    }

    /**
     * Blocks the calling thread for _mSleepTimers ms; an interruption only cuts the pause short
     * and prints its stack trace.
     */
    private void SleepHere() {
        try {
            Thread.sleep((long) this._mSleepTimers);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
