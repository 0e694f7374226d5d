/*
 * Holds one encrypted random value sent as field 1001 in BIN format, which matches the BIN entry
 * ASAPFieldConstants keeps for that code, so serialization passes validateFormat.
 */
package com.torrovik.asap.protocol;

public class AuthRequest {
    @ASAPField(fieldCode = ASAPFieldConstants.CONTROL_DATA_CODE, format = Format.BIN)
    private String encryptedAuthRandom2;

    public AuthRequest() {
    }

    public AuthRequest(String encryptedAuthRandom2) {
        this.encryptedAuthRandom2 = encryptedAuthRandom2;
    }

    public String getEncryptedAuthRandom2() {
        return encryptedAuthRandom2;
    }
}
