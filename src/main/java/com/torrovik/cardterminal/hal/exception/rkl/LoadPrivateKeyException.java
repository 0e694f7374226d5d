/*
 * Bare checked exception with no message; OnboardingLight maps it to RKL_FAIL_LOAD_PRIVATE_KEY.
 */
package com.torrovik.cardterminal.hal.exception.rkl;

public class LoadPrivateKeyException extends Exception{
}
