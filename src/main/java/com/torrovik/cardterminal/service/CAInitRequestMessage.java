/*
 * Carries the fields Gson writes for the init request, with each JSON key taken from
 * @SerializedName; when Gson is built to honour @Expose, only these marked fields are written. The
 * getters and setters pass values straight through, except setSchema, which stores the scheme's
 * string value.
 */
package com.torrovik.cardterminal.service;

import com.torrovik.cardterminal.hal.onboarding.T2POnboarding;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the T2P CA "reg/init" request: the device's identity and its generic certificates.
 * JSON keys use hyphens, like the reply.
 */
public class CAInitRequestMessage {

    @Expose
    @SerializedName("phone")
    private String phone;

    @Expose
    @SerializedName("imeis")
    private String[] imeis = new String[0];

    @Expose
    @SerializedName("vsn")
    private String vsn;

    @Expose
    @SerializedName("sn")
    private String sn;

    /**
     * Root, CA and terminal generic certificates, PEM, joined in that order.
     */
    @Expose
    @SerializedName("pos-pem")
    private String posPem;

    /**
     * The scheme code (P1 full, P3 light).
     */
    @Expose
    @SerializedName("schema")
    private String schema;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String[] getImeis() {
        return imeis;
    }

    public void setImeis(String[] imeis) {
        this.imeis = imeis;
    }

    public String getVsn() {
        return vsn;
    }

    public void setVsn(String vsn) {
        this.vsn = vsn;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getPosPem() {
        return posPem;
    }

    public void setPosPem(String posPem) {
        this.posPem = posPem;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(T2POnboarding.Schema schema) {
        // The enum is stored as its string value, so getSchema returns text, and a null enum
        // leaves the field null.
        this.schema = schema == null ? null : schema.value();
    }
}
