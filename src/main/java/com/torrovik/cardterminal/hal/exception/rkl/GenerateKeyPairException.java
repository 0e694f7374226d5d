/*
 * Bare checked exception with no message or code; OnboardingFull maps it to RKL_FAIL_GEN_KEY_PAIR.
 */
package com.torrovik.cardterminal.hal.exception.rkl;

public class GenerateKeyPairException extends Exception {
}
