/*
 * Request body with one field, which Gson writes under the JSON name "csr". It has only a setter,
 * since it is only filled and then written out.
 */
package com.sdk.common.services.aria;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the CA request for a terminal certificate: the PEM certificate signing request.
 */
public class CACertRequestMessage {

    @Expose
    @SerializedName("csr")
    private String csr;

    public void setCsr(String csr) {
        this.csr = csr;
    }
}
