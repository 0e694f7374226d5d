/*
 * Holds the state kept for one client. This covers the time, cached response and id of its last
 * init and auth steps, the auth and exchange randoms, its certificates, and the last request id
 * and response. It only stores and returns values, with no checks. Arrays and lists are kept by
 * reference, so a caller that changes them changes the stored state.
 */
package com.torrovik.asap.server;

import com.torrovik.asap.protocol.ResponseWrapper;

import java.util.List;

import org.bouncycastle.asn1.x509.Certificate;

class ClientData {

    /**
     * 0 until setLastInit is called, and the same holds for lastAuth.
     */
    private long lastInit;
    private byte[] lastInitResponse;
    private String lastInitId;
    private long lastAuth;
    private byte[] lastAuthResponse;
    private String lastAuthId;
    private String authRandom;
    private String xchgRandom;
    private List<Certificate> certificates;
    private String lastRequestId;
    /**
     * Declared with the raw ResponseWrapper type, so a wrapper of any response type can be stored
     * here.
     */
    private ResponseWrapper lastResponse;

    public void setLastResponse(ResponseWrapper lastResponse) {
        this.lastResponse = lastResponse;
    }

    public ResponseWrapper getLastResponse() {
        return lastResponse;
    }

    List<Certificate> getCertificates() {
        return certificates;
    }

    void setCertificates(List<Certificate> certificates) {
        this.certificates = certificates;
    }

    String getAuthRandom() {
        return authRandom;
    }

    public void setAuthRandom(String authRandom) {
        this.authRandom = authRandom;
    }

    long getLastInit() {
        return lastInit;
    }

    void setLastInit(long lastInit) {
        this.lastInit = lastInit;
    }

    byte[] getLastInitResponse() {
        return lastInitResponse;
    }

    void setLastInitResponse(byte[] lastInitResponse) {
        this.lastInitResponse = lastInitResponse;
    }

    String getLastInitId() {
        return lastInitId;
    }

    void setLastInitId(String lastInitId) {
        this.lastInitId = lastInitId;
    }

    long getLastAuth() {
        return lastAuth;
    }

    void setLastAuth(long lastAuth) {
        this.lastAuth = lastAuth;
    }

    byte[] getLastAuthResponse() {
        return lastAuthResponse;
    }

    void setLastAuthResponse(byte[] lastAuthResponse) {
        this.lastAuthResponse = lastAuthResponse;
    }

    String getLastAuthId() {
        return lastAuthId;
    }

    void setLastAuthId(String lastAuthId) {
        this.lastAuthId = lastAuthId;
    }

    String getXchgRandom() {
        return xchgRandom;
    }

    void setXchgRandom(String xchgRandom) {
        this.xchgRandom = xchgRandom;
    }

    String getLastRequestId() {
        return lastRequestId;
    }

    void setLastRequestId(String lastRequestId) {
        this.lastRequestId = lastRequestId;
    }
}
