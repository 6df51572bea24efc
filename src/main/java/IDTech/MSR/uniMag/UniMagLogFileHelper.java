/*
 * Appends lines to a log file named from the day and time when initialize last ran, in a directory
 * set at construction. Each write opens the file, seeks to its end, writes and closes it, so
 * earlier content is kept; I/O errors go to Android's log instead of being thrown.
 */
package IDTech.MSR.uniMag;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;

public class UniMagLogFileHelper {
	private final static String TAG = "IDT";
	private String mLogFilename = null;
	private String mSaveLogFilePath;
	
	UniMagLogFileHelper(String saveLogFilePath) {
		mSaveLogFilePath = saveLogFilePath;
		initialize();
	}
	
	/**
	 * Calling this again sends later writes to a new file. The name has no month or year, so the
	 * 5th at 14:03:07 gives IDT_UniMag_Log_Txt_5_14_3_7.txt in any month.
	 */
	public void initialize() {
		Calendar cal = Calendar.getInstance();
		int day,hour,minute,second;
		day = cal.get(Calendar.DAY_OF_MONTH);
		hour = cal.get(Calendar.HOUR_OF_DAY);
		minute = cal.get(Calendar.MINUTE);
		second = cal.get(Calendar.SECOND);
		
		mLogFilename = mSaveLogFilePath + File.separator +
				String.format("IDT_UniMag_Log_Txt_%d_%d_%d_%d.txt", day, hour, minute, second);
	}
	
	public void WriteCleanLog(String strLog) {
		WriteLogLine(strLog, false);
	}

	public void WriteLog(String strLog) {
		WriteLogLine(strLog, true);
	}
	
	public void WriteLogLine(String strLog, boolean bPrefix) {
		String strTemp = null;
		RandomAccessFile fileStream = null;
		Calendar cal = Calendar.getInstance();

		if (bPrefix) {
			int day, hour, minute, second;
			day = cal.get(Calendar.DAY_OF_MONTH);
			hour = cal.get(Calendar.HOUR_OF_DAY);
			minute = cal.get(Calendar.MINUTE);
			second = cal.get(Calendar.SECOND);
			
			strTemp = String.format("T_%d_%d_%d_%d:", day, hour, minute, second);
		}
		
		try {
			fileStream = new RandomAccessFile(mLogFilename, "rw");
			// Seeking to the current length makes "rw" mode append rather than overwrite from
			// offset zero.
			fileStream.seek(fileStream.length());
			if (bPrefix) {
				// writeBytes keeps only the low byte of each char.
				fileStream.writeBytes(strTemp + strLog + "\r\n");
			}
			else {
				fileStream.writeBytes(strLog + "\r\n");
			}
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Problem opening log file.", e);
		} catch (IOException e) {
			Log.e(TAG, "Problem writing to log file.", e);	
		} finally {
			if (null != fileStream) {
				try {
					fileStream.close();
				} catch (IOException e) {
					Log.e(TAG, "Problem closing log file.", e);	
				}
			}
		}
	}
	

}
