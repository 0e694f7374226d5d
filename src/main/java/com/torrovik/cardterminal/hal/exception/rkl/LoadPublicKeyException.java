/*
 * Bare checked exception with no message; OnboardingLight maps it to RKL_FAIL_LOAD_PUBLIC_KEY.
 */
package com.torrovik.cardterminal.hal.exception.rkl;

public class LoadPublicKeyException extends Exception{
}
