/*
 * Sends each message to the shared Logger's debug output and then to one static NativeLogSink.
 * Class-level synchronization keeps messages from different threads in the same order in both
 * outputs.
 */
package com.torrovik.common.logger;

import com.torrovik.utils.logger.Logger;

public class NativeLogger {

    static NativeLogSink logger = new NativeLogSink();

    public static synchronized void post(String tag, String message) {
        Logger.instance().d(tag, message);
        logger.logMessage(tag, message);
    }

    /**
     * When enable returns false, neither tag nor msg is called.
     */
    public static synchronized void post(ILogEvent event) {
        if (event.enable()) {
            Logger.instance().d(event.tag(), event.msg());
            logger.logMessage(event.tag(), event.msg());
        }
    }
}
