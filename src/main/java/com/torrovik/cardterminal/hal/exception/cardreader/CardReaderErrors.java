/*
 * Card reader error codes under the card reader module, grouped by tens: contactless 11 to 15, ICC
 * 21 to 25, MAG 31 to 34, APDU 41 to 42 and emulator 51 to 54. code() folds the module and local
 * value into one decimal string, and CardReaderException turns the constant's name into a message
 * key.
 */
package com.torrovik.cardterminal.hal.exception.cardreader;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;

public enum CardReaderErrors implements ErrorCode {
    CTLS_ALREADY_OPENED(11),
    CTLS_NOT_OPENED(12),
    CTLS_CANNOT_OPEN(13),
    CTLS_CANNOT_CLOSE(14),
    CTLS_NOT_EXIST(15),
    ICC_ALREADY_OPENED(21),
    ICC_NOT_OPENED(22),
    ICC_CANNOT_OPEN(23),
    ICC_CANNOT_CLOSE(24),
    ICC_CANNOT_RESET(25),
    MAG_ALREADY_OPENED(31),
    MAG_NOT_OPENED(32),
    MAG_CANNOT_OPEN(33),
    MAG_CANNOT_CLOSE(34),
    APDU_ERROR(41),
    APDU_EMPTY_RESPONSE(42),
    EMULATOR_ISO_DEP_CANNOT_CLOSE(51),
    EMULATOR_ISO_DEP_CANNOT_CONNECT(52),
    EMULATOR_ISO_DEP_NOT_CONNECT(53),
    EMULATOR_CLTS_DISABLE(54);

    /**
     * Local value within the module; it stays unique and below 1000 so that code() keeps module
     * ranges apart.
     */
    private final int code;

    CardReaderErrors(int code) {
        this.code = code;
    }

    @Override
    public ErrorModules getModuleCode() {
        return ErrorModules.MODULE_CARD_READER;
    }

    @Override
    public int getValue() {
        return code;
    }

    @Override
    public String code() {
        // Module value times 1000 plus the local value, so a module value of 3 with
        // ICC_CANNOT_RESET (25) gives "3025"; a local value of 1000 or more would spill into the
        // next module's range.
        return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
    }
}
