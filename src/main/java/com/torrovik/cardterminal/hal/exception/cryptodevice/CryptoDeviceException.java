/*
 * Pairs a CryptoDeviceErrors constant with a message key built from its name, such as
 * CD_MSG_ERROR_NOT_LOADED_DK.
 */
package com.torrovik.cardterminal.hal.exception.cryptodevice;

import com.torrovik.common.BaseCodeException;

public class CryptoDeviceException extends BaseCodeException {
    public CryptoDeviceException(CryptoDeviceErrors errors){
        super(errors, "CD_MSG_ERROR_"+errors.name());
    }
}
