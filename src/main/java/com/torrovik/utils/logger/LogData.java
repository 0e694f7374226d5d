/*
 * An immutable carrier that moves one log call from the logging thread to whoever drains the
 * queue. The handler list chooses which writers receive the entry.
 */
package com.torrovik.utils.logger;

import java.util.List;

/**
 * One log entry waiting in the logger queue, with the handler classes that should write it and
 * the id of the thread that logged it.
 */
public class LogData {

    private final String tag;
    private final String message;
    private final Level level;
    private final long timestamp;
    private final List<Class<?>> handlers;
    private final String threadId;

    /**
     * Package-private, so entries are created only inside the logger package.
     */
    LogData(String tag, String message, Level level, long timestamp, List<Class<?>> handlers, long threadId) {
        this.tag = tag;
        this.message = message;
        this.level = level;
        this.timestamp = timestamp;
        // The list is stored as given; a caller who changes it later also changes this entry's
        // handlers.
        this.handlers = handlers;
        // The thread id is turned into text once, here, so reading it later never reformats the
        // number.
        this.threadId = String.valueOf(threadId);
    }

    public String getTag() {
        return tag;
    }

    public String getMessage() {
        return message;
    }

    public Level getLevel() {
        return level;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<Class<?>> getHandlers() {
        return handlers;
    }

    /**
     * Exposed as CharSequence, though the value is the decimal String built in the constructor.
     */
    public CharSequence getThreadId() {
        return threadId;
    }
}
