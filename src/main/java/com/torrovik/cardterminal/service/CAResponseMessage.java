/*
 * Gson model of a certificate authority reply: a success flag plus a body holding three
 * certificate strings, a certificate, a cad certificate and a root certificate, each read through
 * a plain getter. Every field carries @Expose, so it still maps when Gson skips unexposed fields.
 */
package com.torrovik.cardterminal.service;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CAResponseMessage {

    public boolean isSuccess() {
        return success;
    }

    public Cert getCert() {
        return cert;
    }

    @Expose
    @SerializedName("success")
    private boolean success;

    /**
     * The JSON key is body, while the Java field and getter use the name cert.
     */
    @Expose
    @SerializedName("body")
    private Cert cert;

    public class Cert {
        public String getCertificate() {
            return certificate;
        }

        public String getCadCertificate() {
            return cadCertificate;
        }

        public String getRootCertificate() {
            return rootCertificate;
        }

        @Expose
        @SerializedName("certificate")
        private String certificate;

        @Expose
        @SerializedName("cad_certificate")
        private String cadCertificate;

        @Expose
        @SerializedName("root_certificate")
        private String rootCertificate;

    }
}
