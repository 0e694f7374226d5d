/*
 * Gson model of the certificate authority's reply: a success flag plus a "body" object holding the
 * certificate, a CAD certificate and a root certificate as strings. Only @Expose fields are read,
 * which matches the Gson that CertificationAuthorityService builds.
 */
package com.sdk.common.services.aria;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CAResponseMessage {

    @Expose
    @SerializedName("success")
    private boolean success;

    @Expose
    @SerializedName("body")
    private Cert cert;

    public boolean isSuccess() {
        return success;
    }

    /**
     * Returns null when the reply has no "body" key; the same holds for each string in Cert.
     */
    public Cert getCert() {
        return cert;
    }

    public class Cert {
        @Expose
        @SerializedName("certificate")
        private String certificate;

        @Expose
        @SerializedName("cad_certificate")
        private String cadCertificate;

        @Expose
        @SerializedName("root_certificate")
        private String rootCertificate;

        public String getCertificate() {
            return certificate;
        }

        public String getCadCertificate() {
            return cadCertificate;
        }

        public String getRootCertificate() {
            return rootCertificate;
        }
    }
}
