/*
 * Sends each record to logcat under its own tag, using the Log call that matches its level.
 */
package com.torrovik.utils.logger;

import android.util.Log;

/**
 * Log handler for writing log to logcat.
 */
public class LogcatHandler implements LogHandler {

    @Override
    public void writeLog(LogData logData) {
        // Every Level constant has a case, so no level is dropped; a constant added without a case
        // would be skipped silently.
        switch (logData.getLevel()) {
            case VERBOSE:
                Log.v(logData.getTag(), logData.getMessage());
                break;
            case ERROR:
                Log.e(logData.getTag(), logData.getMessage());
                break;
            case DEBUG:
                Log.d(logData.getTag(), logData.getMessage());
                break;
            case WARN:
                Log.w(logData.getTag(), logData.getMessage());
                break;
            case INFO:
                Log.i(logData.getTag(), logData.getMessage());
                break;
        }
    }
}
