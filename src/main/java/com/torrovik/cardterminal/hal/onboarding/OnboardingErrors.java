/*
 * Onboarding error codes under the onboarding module, covering certificate presence, signatures,
 * saving, expiry, RKL key handling and key agreement steps. OnboardingFull and OnboardingLight
 * throw them wrapped in OnboardingException, and code() folds each value into one string with the
 * module value.
 */
package com.torrovik.cardterminal.hal.onboarding;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;

public enum OnboardingErrors implements ErrorCode {
    ROOT_CERT_NOT_EXISTS(1),
    CAD_CERT_NOT_EXISTS(2),
    TERM_CERT_NOT_EXISTS(3),
    ROOT_CERT_SIGNATURE(4),
    CAD_CERT_SIGNATURE(5),
    TERM_CERT_SIGNATURE(6),
    ROOT_CERT_NOT_SAVED(7),
    CAD_CERT_NOT_SAVED(8),
    TERM_CERT_NOT_SAVED(9),
    ROOT_CERT_EXPIRE(10),
    CAD_CERT_EXPIRE(11),
    TERM_CERT_EXPIRE(12),
    CAD_CERT_NOT_VERIFIED(13),
    KEY_PAIR_NOT_EXISTS(14),
    NO_CHECKED(15),
    VSN_NOT_FOUND(16),
    CA_SERVICE_NOT_INITED(17),
    RKL_FAIL_LOAD_PRIVATE_KEY(18),
    /**
     * Value 33 sits out of order among 18 to 32; the next new constant should take 34, because a
     * reused value would give two constants the same code() string.
     */
    RKL_FAIL_LOAD_PUBLIC_KEY(33),
    RKL_FAIL_ENCRYPT(19),
    RKL_FAIL_GEN_KEY_PAIR(20),
    RKL_FAIL_GEN_CSR(21),
    INVALID_PEM(22),
    JWS_GEN_FAIL(23),
    KA_FAIL_GEN_KEY_PAIR(24),
    KA_FAIL_LOAD_KEY_STORE(25),
    KA_FAIL_LOAD_CHAIN(26),
    KA_FAIL_VERIFY_CHAIN(27),
    KA_FAIL_CERT_ENCODE(28),
    PUBLIC_KEY_NOT_SAVED(29),
    PRIVATE_KEY_NOT_SAVED(30),
    SAVE_CERTS_FAIL(31),
    ONBOARDING_NOT_FOUND(32);

    private final int code;

    OnboardingErrors(int code) {
        this.code = code;
    }

    @Override
    public ErrorModules getModuleCode() {
        return ErrorModules.MODULE_ONBOARDING;
    }

    @Override
    public int getValue() {
        return code;
    }

    @Override
    public String code() {
        // Module value times 1000 plus the local value, so a module value of 6 with
        // SAVE_CERTS_FAIL (31) gives "6031".
        return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
    }
}
