/*
 * Pairs a CardReaderErrors constant with a message key built from its name, such as
 * CARDREADER_MSG_ERROR_APDU_ERROR.
 */
package com.torrovik.cardterminal.hal.exception.cardreader;

import com.torrovik.common.BaseCodeException;

public class CardReaderException extends BaseCodeException {
    public CardReaderException(CardReaderErrors errors){
        super(errors, "CARDREADER_MSG_ERROR_"+errors.name());
    }
}
