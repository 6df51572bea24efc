/*
 * Appends timestamped lines to a file named "Log", then the suffix, then ".txt" (suffix "_1" gives
 * "Log_1.txt"), in a directory created when the logger is built; each new instance replaces the
 * static currentLogger.
 */
package com.elveRel.Data;

import java.io.File;

public class LogWriter {
    public static LogWriter currentLogger =null;
    private String fileName ="Log";
    private String logPath =null;
    public LogWriter(String sPath, String sufPath) {
        logPath =sPath;
        fileName +=(sufPath + ".txt");
        java.io.File fPath =new java.io.File(logPath);
        fPath.mkdirs();
        currentLogger =this;
    }

    /**
     * Opens, appends and closes the file on each call, writing "HH:mm:ss - message" with CRLF. It
     * returns false on any exception.
     */
    public boolean writeLog(String message) {
        try {
            File logFile =new File(logPath, fileName);
            if (!logFile.exists())
                logFile.createNewFile();
            java.io.FileWriter fw =new java.io.FileWriter(logFile, true);
            java.text.SimpleDateFormat sdf =new java.text.SimpleDateFormat("HH:mm:ss");
            String dt =sdf.format(new java.util.Date());
            String msg =String.format("%s - %s\r\n", dt, message);
            fw.append(msg);
            fw.flush();
            fw.close();
            return true;
        }
        catch(Exception exp) {
            return false;
        }
    }

    /**
     * Returns true whether or not the file existed or was deleted.
     */
    public boolean deleteFile() {
            File logFile =new File(logPath, fileName);
            if (logFile.exists())
                logFile.delete();
            return true;
    }


}
