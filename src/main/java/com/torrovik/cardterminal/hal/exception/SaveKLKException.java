/*
 * Bare checked exception with no message, cause or error code, so only its type tells callers what
 * failed.
 */
package com.torrovik.cardterminal.hal.exception;

public class SaveKLKException extends Exception {
}
