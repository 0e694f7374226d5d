/*
 * Answers with a pem string under field 1000, the code InitRequest uses, plus encryptedAuthRandom
 * under field 1001, declared BIN but held as a String.
 */
package com.torrovik.asap.protocol;

public class InitResponse {

    @ASAPField(fieldCode = 1000, format = Format.STR)
    private String pem;

    @ASAPField(fieldCode = 1001, format = Format.BIN)
    private String encryptedAuthRandom;

    public InitResponse() {}

    public InitResponse(String pem, String encryptedAuthRandom) {
        this.pem = pem;
        this.encryptedAuthRandom = encryptedAuthRandom;
    }

    public String getPem() {
        return pem;
    }

    public String getEncryptedAuthRandom() {
        return encryptedAuthRandom;
    }
}
