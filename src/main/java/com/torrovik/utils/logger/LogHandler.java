package com.torrovik.utils.logger;

/**
 * Log handler destination of log.
 */
interface LogHandler {

    /**
     * Write log to destination.
     * @param log contain data for destination.
     */
    void writeLog( LogData log);

}
