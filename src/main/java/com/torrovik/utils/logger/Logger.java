package com.torrovik.utils.logger;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * The main log class.
 */
public class Logger {

    /**
     * Process-wide logger. Settings are static and shared, while the instance owns the pending
     * queue and the handlers chosen by those settings.
     */
    private static final String TAG = Logger.class.getCanonicalName();
    private static final Object lock = new Object();
    private static final LoggerSettings loggerSettings;
    private final Queue<LogData> logData;
    private final List<LogHandler> handlers;
    private LoggerThread loggerThread;

    static {
        loggerSettings = new LoggerSettings(false);
    }

    protected static Logger instance = null;

    {
        logData = new ArrayDeque<>();
        handlers = new ArrayList<>();
    }

    /**
     * Get logger settings.
     * @return logger settings.
     */
    @SuppressWarnings("unused")
    public LoggerSettings getLoggerSettings() {
        return loggerSettings;
    }

    /**
     * Get the logger instance, creating it if needed.
     * @param context Context.
     * @return Logger.
     */
    @SuppressWarnings("unused")
    public static Logger instance(Context context) {
        // Stores the context weakly so settings can be read from SharedPreferences without keeping
        // the context alive.
        loggerSettings.setContext(new WeakReference<>(context));
        return instance();
    }

    /**
     * Get the logger instance, creating it if needed.
     * @return Logger.
     */
    public static Logger instance() {
        // Lazy creation is not synchronized; two threads calling this for the first time can each
        // create an instance.
        if (instance == null) {
            instance = new Logger();
            // Handlers are rebuilt from the settings only on creation or on an explicit
            // updateSettings call, so later setter changes do not change the handler list by
            // themselves.
            updateSettings();
        }
        return instance;
    }

    /**
     * Update logger settings.
     */
    public static void updateSettings() {
        // Reloads the saved settings first, then rebuilds the handler list from the reloaded
        // values.
        loggerSettings.init();
        addHandlers();
    }

    /**
     * @param tag   tag
     * @param data  data
     * @param formatter formatter for translate data to log
     * @param <T> type of data
     */
    @SuppressWarnings("unused")
    public <T> void v(String tag, T data, LogFormatter<T> formatter) {
        preAddLog(tag, Level.VERBOSE, data, formatter);
    }

    /**
     * @param tag   tag
     * @param message  message
     */
    @SuppressWarnings("unused")
    public void v(String tag, String message) {
        preAddLog(tag, Level.VERBOSE, message, null);
    }

    /**
     * @param tag   tag
     * @param data  data
     * @param formatter formatter for translate data to log
     * @param <T> type of data
     */
    @SuppressWarnings("unused")
    public <T> void d(String tag, T data, LogFormatter<T> formatter) {
        preAddLog(tag, Level.DEBUG, data, formatter);
    }

    /**
     * @param tag   tag
     * @param message  message
     */
    @SuppressWarnings("unused")
    public void d(String tag, String message) {
        preAddLog(tag, Level.DEBUG, message, null);
    }

    /**
     * @param tag   tag
     * @param data  data
     * @param formatter formatter for translate data to log
     * @param <T> type of data
     */
    @SuppressWarnings("unused")
    public <T> void i(String tag, T data, LogFormatter<T> formatter) {
        preAddLog(tag, Level.INFO, data, formatter);
    }

    /**
     * @param tag   tag
     * @param message  message
     */
    @SuppressWarnings("unused")
    public void i(String tag, String message) {
        preAddLog(tag, Level.INFO, message, null);
    }

    /**
     * @param tag   tag
     * @param data  data
     * @param formatter formatter for translate data to log
     * @param <T> type of data
     */
    @SuppressWarnings("unused")
    public <T> void w(String tag, T data, LogFormatter<T> formatter) {
        preAddLog(tag, Level.WARN, data, formatter);
    }

    /**
     * @param tag   tag
     * @param message  message
     */
    @SuppressWarnings("unused")
    public void w(String tag, String message) {
        preAddLog(tag, Level.WARN, message, null);
    }

    /**
     * @param tag   tag
     * @param data  data
     * @param formatter formatter for translate data to log
     * @param <T> type of data
     */
    @SuppressWarnings("unused")
    public <T> void e(String tag, T data, LogFormatter<T> formatter) {
        preAddLog(tag, Level.ERROR, data, formatter);
    }

    /**
     * @param tag   tag
     * @param message message
     */
    @SuppressWarnings("all")
    public void e(String tag, String message) {
        preAddLog(tag, Level.ERROR, message, null);
    }

    /**
     * Null data with no formatter is dropped silently; with a formatter, the formatter receives
     * the data even if it is null.
     */
    private <T> void preAddLog(String tag, Level level, T data, LogFormatter<T> formatter) {
        if (!checkSettings(level)) return;
        if (formatter != null) {
            // Each entry records the handler classes present at logging time, so a handler added
            // later does not receive earlier entries.
            addLog(tag, formatter.format(data), level, System.currentTimeMillis(), getClassOfHandlers());
        } else if (data != null){
            addLog(tag, data.toString(), level, System.currentTimeMillis(), getClassOfHandlers());
        }
    }

    /**
     * Filters by the configured threshold. At ERROR only ERROR passes; at VERBOSE everything
     * passes; a null configured level returns false for every message.
     */
    private boolean checkSettings(Level level) {
        switch (loggerSettings.getLevel()) {
            case ERROR:
                return  level == Level.ERROR;
            case WARN:
                return  level == Level.ERROR
                        || level == Level.WARN;
            case INFO:
                return  level == Level.ERROR
                        || level == Level.WARN
                        || level == Level.INFO;
            case DEBUG:
                return  level == Level.ERROR
                        || level == Level.WARN
                        || level == Level.INFO
                        || level == Level.DEBUG;
            case VERBOSE:
                return  true;
        }
        return false;
    }

    private List<Class<?>> getClassOfHandlers() {
        List<Class<?>> handlers = new ArrayList<>();
        for (int i = 0;  i < this.handlers.size(); i++) {
            handlers.add(this.handlers.get(i).getClass());
        }
        return handlers;
    }

    protected void addLog(String tag, String message, Level level, long timestamp, List<Class<?>> handlers) {
        synchronized (lock) {
            logData.add(new LogData(tag, message, level, timestamp, handlers, Thread.currentThread().getId()));
            added();
        }
    }

    private void added() {
        if (loggerThread == null) {
            loggerThread = new LoggerThread();
            loggerThread.start();
        }
    }

    /**
     * Replaces the handler list under the shared lock, so the logger thread never iterates a list
     * that is only partly rebuilt.
     */
    private static void addHandlers() {
        synchronized (lock) {
            instance.handlers.clear();
            LoggerSettings loggerSettings = Logger.loggerSettings;
            if (loggerSettings.isToFile()) {
                instance.handlers.add(new FileHandler());
            }
            if (loggerSettings.isToLogcat()) {
                instance.handlers.add(new LogcatHandler());
            }
        }
    }

    class LoggerThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Looping on the thread's own isAlive keeps it running for the life of the process.
            while (loggerThread.isAlive()) {
                synchronized (lock) {
                    LogData datum = logData.peek();
                    // With an empty queue it returns at once and tries again, releasing the lock
                    // between attempts.
                    if(datum == null) continue;
                    // find all needed handlers
                    List<LogHandler> handlersForDatum = new ArrayList<>();
                    for (LogHandler handler : handlers) {
                        for (Class<?> handlerClass : datum.getHandlers()) {
                            // Handlers are matched by class name, so each configured handler type
                            // writes an entry at most once per matching class.
                            if (handler.getClass().getName().equals(handlerClass.getName())) {
                                handlersForDatum.add(handler);
                            }
                        }
                    }
                    // write data
                    for (LogHandler handler : handlersForDatum) {
                        handler.writeLog(datum);
                    }
                    // The entry is removed only after every handler has written it, under the same
                    // lock.
                    logData.remove();
                }
            }
        }
    }

}
