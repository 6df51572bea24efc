package IDTech.MSR.uniMag;

import android.content.Context;
import android.util.Log;

/**
 * This class is used for logging messages. Developer can use this class to
 * enable or disable log.
 * 
 */
public final class LogHelper {
    /**
     * mVerbose gates only the android.util.Log calls. mLogToFileEnabled separately gates file
     * output, so each can be switched on its own.
     */
    private boolean mVerbose;
    private boolean mLogToFileEnabled;
    private UniMagLogFileHelper mFileLogger;

    /**
     * Constructs a new <code>LogHelper</code> object with the specified parameters.
     * 
     * @param verbose
     *            enable or disable verbose logging.
     * @param isWriteLog2FileEnabled
     *            Enable or disable log messages to file.
     * @param context
     *            Context used to locate the log file storage.
     */
    public LogHelper(boolean verbose, boolean isWriteLog2FileEnabled, Context context) {
        mLogToFileEnabled = isWriteLog2FileEnabled;
        mVerbose = verbose;
        // The file logger is created even when file logging starts disabled. This lets
        // setEnableSaveLog(true) turn it on later without a Context.
        mFileLogger = new UniMagLogFileHelper(Common.getMyStorageFilePath(context));
    }

    /**
     * Logs a debug message when verbose logging is enabled.
     * 
     * @param TAG
     *            TAG.
     * @param sMsg
     *            Message.
     */
    public final void debug(final String TAG, final String sMsg) {
        if (mVerbose) Log.d(TAG, sMsg);
    }

    /**
     * Logs an info message when verbose logging is enabled.
     * 
     * @param TAG
     *            TAG.
     * @param sMsg
     *            Message.
     */
    public final void info(final String TAG, final String sMsg) {
        if (mVerbose) Log.i(TAG, sMsg);
    }

    /**
     * Logs a warning message when verbose logging is enabled.
     * 
     * @param TAG
     *            TAG.
     * @param sMsg
     *            Message.
     */
    public final void warning(final String TAG, final String sMsg) {
        if (mVerbose) Log.w(TAG, sMsg);
    }

    /**
     * Logs an error message when verbose logging is enabled.
     * 
     * @param TAG
     *            TAG.
     * @param sMsg
     *            Message.
     * @param tr
     *            Exception to log.
     */
    public final void error(final String TAG, final String sMsg, final Throwable tr) {
        // Errors are also dropped while verbose logging is off.
        if (mVerbose) Log.e(TAG, sMsg, tr);
    }

    /**
     * Write log into file.
     * 
     * @param strLog
     *            Log.
     */
    public final void WriteLog(String strLog) {
        if (mLogToFileEnabled) mFileLogger.WriteLog(strLog);
    }

    /**
     * Write clean log into file.
     * 
     * @param strLog
     *            Log.
     */
    public final void WriteCleanLog(String strLog) {
        if (mLogToFileEnabled) mFileLogger.WriteCleanLog(strLog);
    }

    /**
     * Enables or disables writing log messages to file.
     * 
     * @param bLosgMsg
     *            Enable or disable log messages to file.
     */
    public void setEnableSaveLog(boolean bLosgMsg) {
        mLogToFileEnabled = bLosgMsg;
    }

    /**
     * This takes effect on the next call. Messages logged while verbose logging was off are not
     * recorded anywhere.
     */
    public void setVerboseLogging(boolean verboseLogging) {
        mVerbose = verboseLogging;
    }

}
