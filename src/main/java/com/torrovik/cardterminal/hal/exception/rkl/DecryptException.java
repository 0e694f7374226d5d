/*
 * Bare checked exception with no message or code, so only its type identifies the failure.
 */
package com.torrovik.cardterminal.hal.exception.rkl;

public class DecryptException extends Exception {
}
