/*
 * Error codes reported under the crypto module, with values 100 to 113 and 200. code() returns
 * module value * 1000 + constant value as a decimal string.
 */
package com.sdk.common.exception;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;

public enum KeyStoreErrors implements ErrorCode {
    CANNOT_INIT_KEYSTORE(100),
    CANNOT_GENERATE_MASTER_KEY(101),
    CANNOT_GET_MASTER_KEY(102),
    CANNOT_CREATE_CIPHER_FOR_MASTER_KEY(103),
    CANNOT_INIT_CIPHER_FOR_MASTER_KEY(104),
    CANNOT_ENCRYPT(105),
    CANNOT_DECRYPT(106),
    KEY_INSECURE(107),

    CANNOT_GET_KEYSTORE_ENCRYPTER_KEY(108),
    CANNOT_CREATE_CIPHER_FOR_KEYSTORE_ENCRYPTER_KEY(109),
    CANNOT_INIT_CIPHER_FOR_KEYSTORE_ENCRYPTER_KEY(110),

    CANNOT_STRONG_BOX(111),
    CANNOT_WRITE_ENCRYPTION_KEY(112),
    CANNOT_READ_ENCRYPTION_KEY(113),

    INCORRECT_OS_VERSION(200);

    /**
     * Final, so a constant's number is fixed once the enum is initialized.
     */
    private final int code;

    KeyStoreErrors(int code) {
        this.code = code;
    }

    @Override
    public ErrorModules getModuleCode() {
        return ErrorModules.MODULE_CRYPTO;
    }

    @Override
    public int getValue() {
        return this.code;
    }

    @Override
    public String code() {
        // The values stay below 1000, so the last three digits are the constant's value; for
        // example, CANNOT_DECRYPT ends in 106.
        return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
    }
}
