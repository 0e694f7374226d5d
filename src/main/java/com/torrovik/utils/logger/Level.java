/*
 * Ordered from least to most severe; a configured level admits itself and every later one.
 */
package com.torrovik.utils.logger;

/**
 * Logging priorities.
 */
public enum Level {

    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR

}
