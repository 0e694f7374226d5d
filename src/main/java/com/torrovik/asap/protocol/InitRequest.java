/*
 * Carries one string, pem, as field 1000 in text format.
 */
package com.torrovik.asap.protocol;

public class InitRequest {
    @ASAPField(fieldCode = 1000, format = Format.STR)
    private String pem;

    public InitRequest() {}

    public InitRequest(String pem) {
        this.pem = pem;
    }

    public String getPem() {
        return pem;
    }
}
