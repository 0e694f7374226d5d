package com.torrovik.utils.logger;

/**
 * Log formatter for transform object data to log.
 */
public interface LogFormatter<E> {

    /**
     * Transform object data to log.
     * @param data object which contain data for log.
     * @return log.
     */
    String format(E data);

}
