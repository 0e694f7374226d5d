/*
 * Holds the encrypted random from a reply, filled from field 1001 by FieldsDeserializer through
 * the no-argument constructor; a reply without that field leaves it null.
 */
package com.torrovik.asap.protocol;

public class AuthResponse {
    @ASAPField(fieldCode = ASAPFieldConstants.CONTROL_DATA_CODE, format = Format.BIN)
    private String encryptedXchgRandom;

    public AuthResponse() {
    }

    public AuthResponse(String encryptedXchgRandom) {
        this.encryptedXchgRandom = encryptedXchgRandom;
    }

    public String getEncryptedXchgRandom() {
        return encryptedXchgRandom;
    }
}
