/*
 * Gson request body for the CA's certificate step, filled through the setters and serialized under
 * each field's @SerializedName key. Every field is @Expose-marked, so it is also written by a Gson
 * that skips fields without that mark.
 */
package com.torrovik.cardterminal.service;

import com.torrovik.cardterminal.hal.onboarding.T2POnboarding;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the T2P CA "reg/certs" request: the nonce of the init reply, the terminal's CSR, the
 * attested key's certificate chain, the encrypted token and (full scheme) the attestation JWS.
 */
public class CAT2PCertRequestMessage {

    /**
     * Nonce taken from the init reply, sent back so the CA can match this request to that reply.
     */
    @Expose
    @SerializedName("nonce")
    private String nonce;

    /**
     * The terminal's certificate signing request, as the text the caller sets.
     */
    @Expose
    @SerializedName("csr")
    private String csr;

    /**
     * Certificate chain of the attested key, as the caller sets it.
     */
    @Expose
    @SerializedName("pem")
    private String pem;

    /**
     * Hex of the token encrypted with the CA certificate's key.
     */
    @Expose
    @SerializedName("token")
    private String token;

    /**
     * Attestation JWS; the class comment says it is sent only in the full scheme, so it can stay
     * null in the light one.
     */
    @Expose
    @SerializedName("jws")
    private String jws;

    /**
     * The scheme code (P1 full, P3 light).
     */
    @Expose
    @SerializedName("schema")
    private String schema;

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getCsr() {
        return csr;
    }

    public void setCsr(String csr) {
        this.csr = csr;
    }

    public String getPem() {
        return pem;
    }

    public void setPem(String pem) {
        this.pem = pem;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getJws() {
        return jws;
    }

    public void setJws(String jws) {
        this.jws = jws;
    }

    public String getSchema() {
        return schema;
    }

    /**
     * Takes the enum but stores its value() string, which is what gets serialized and what
     * getSchema returns. A null schema stays null.
     */
    public void setSchema(T2POnboarding.Schema schema) {
        this.schema = schema == null ? null : schema.value();
    }
}
