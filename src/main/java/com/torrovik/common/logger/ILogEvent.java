/*
 * Log event that says whether to log, plus its tag and message.
 */
package com.torrovik.common.logger;

public interface ILogEvent {
    boolean enable();
    String tag();

    String msg();
}
