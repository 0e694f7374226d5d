/*
 * Appends each log record as one line to a file in the external storage root. It switches to the
 * second file when the first is near full, and rotates the files when both are.
 */
package com.torrovik.utils.logger;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log handler for writing log to file.<br>
 * Log file names:
 * <pre>
 *     LOG_1.txt
 *     LOG_2.txt
 * </pre>
 * <p>Max size of each file 10 MB.</p>
 */
public class FileHandler implements LogHandler {

    private static final String TAG = FileHandler.class.getCanonicalName();
    private final String firstLogFileName = "LOG_1.txt";
    private final String secondLogFileName = "LOG_2.txt";
    private final int _10_MB = 10*1024*1024;

    @Override
    public void writeLog(LogData log) {
        // The first file is always tried first; after a rotation it holds the old, full second
        // file, so new records keep going to the second file until that fills again.
        String fileName = firstLogFileName;
        File logFile = new File(Environment.getExternalStorageDirectory().getPath(), fileName);
        // Compares the file's byte length plus the message's char count with 10,485,760; the
        // timestamp, thread, level and tag are not counted. Example: a 10,485,700-byte file and a
        // 100-char message give 10,485,800, so the record goes to the second file.
        if (logFile.length() + log.getMessage().length() < _10_MB) {
            appendLogToFile(logFile, log);
        } else {
            fileName = secondLogFileName;
            logFile = new File(Environment.getExternalStorageDirectory().getPath(), fileName);
            if (logFile.length() + log.getMessage().length() < _10_MB) {
                appendLogToFile(logFile, log);
            } else {
                // delete the first (oldest) file, move the full second file to the first name and
                // start a new second file
                File firstLogFile = new File(Environment.getExternalStorageDirectory().getPath(), firstLogFileName);
                firstLogFile.delete();
                logFile.renameTo(firstLogFile);

                // Creates the second file or truncates it to zero length, so the record below
                // starts a fresh file.
                clearFile(logFile);

                appendLogToFile(logFile, log);
            }
        }
    }

    private void appendLogToFile(File logFile, LogData log ) {
        BufferedWriter bufferedWriter;
        try {
            // Append mode keeps earlier lines and creates the file if it is absent; any
            // IOException is swallowed and the record is dropped.
            bufferedWriter = new BufferedWriter(new FileWriter(logFile, true));
            bufferedWriter
                    .append(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss:SSS")
                            .format(new Date(log.getTimestamp())))
                    .append(" ")
                    .append(log.getThreadId())
                    .append(" ")
                    .append(log.getLevel().toString())
                    .append(" ")
                    .append(log.getTag())
                    .append(" ")
                    .append(log.getMessage());
            bufferedWriter.newLine();
            bufferedWriter.close();
        } catch (IOException e) {
        }
    }

    @SuppressWarnings("all")
    public static void clearFile(File logFile) {
        try {
            PrintWriter writer = new PrintWriter(logFile);
            writer.print("");
            writer.close();
        } catch (FileNotFoundException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }
}
