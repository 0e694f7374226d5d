/*
 * Crypto device error codes under the crypto module, numbered 1 to 22 with no gaps. code()
 * combines each value with the module value into one decimal string, and CryptoDeviceException
 * builds a message key from the constant's name.
 */
package com.torrovik.cardterminal.hal.exception.cryptodevice;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;

public enum CryptoDeviceErrors implements ErrorCode {
    NOT_LOADED_MMAC(1),
    NOT_LOADED_MPIN(2),
    NOT_LOADED_SMAC(3),
    NOT_LOADED_SPIN(4),
    NOT_LOADED_DK(5),
    NOT_LOADED_TIK(6),
    NOT_LOADED_TEMP_KEY(7),
    NOT_LOADED_SYMMETRIC_KEY(8),
    NOT_CALC_KCV_KLK(9),
    NOT_CALC_KCV_MASTER_KEY(10),
    NOT_CALC_KCV_SESSION_KEY(11),
    NOT_CALC_MAC(12),
    CANNOT_ENCRYPT_DATA(13),
    CANNOT_ENCRYPT_SYMMETRIC_KEY_DATA(14),
    CANNOT_DECRYPT_SYMMETRIC_KEY_DATA(15),
    NOT_FOUND_KSN(16),
    INPUT_ONLINE_PIN(17),
    NOT_LOADED_LOG_KEY(18),
    NOT_LOADED_KCV_KLK_KEY(19),
    INCREASE_KSN_IS_FAILED(20),
    CANT_OPEN_PIN_PAD(21),
    CANNOT_DECRYPT_DATA(22);

    /**
     * Local value within the crypto module; two constants with the same value would produce the
     * same code() string.
     */
    private final int code;

    CryptoDeviceErrors(int code) {
        this.code = code;
    }

    @Override
    public ErrorModules getModuleCode() {
        return ErrorModules.MODULE_CRYPTO;
    }

    @Override
    public int getValue() {
        return code;
    }

    @Override
    public String code() {
        // Module value times 1000 plus the local value, so a module value of 4 with NOT_FOUND_KSN
        // (16) yields "4016"; values must stay below 1000 to keep modules apart.
        return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
    }
}
