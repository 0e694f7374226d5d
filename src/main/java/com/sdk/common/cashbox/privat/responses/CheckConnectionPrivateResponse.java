/*
 * Typed reply to a connection check. The copying constructor hands a generic PrivateResponse to
 * SystemPrivateResponse so its params can be read as CheckConnectionResponseParams.
 */
package com.sdk.common.cashbox.privat.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PrivateParams;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Response to a connection check: a code and a response code.
 */
public class CheckConnectionPrivateResponse extends SystemPrivateResponse<CheckConnectionPrivateResponse.CheckConnectionResponseParams> {

    public CheckConnectionPrivateResponse() {
    }

    public CheckConnectionPrivateResponse(PrivateResponse<PrivateParams> privateResponse) {
        super(privateResponse);
    }

    /**
     * Lombok generates the getters, a builder, and both a no-argument and an all-argument
     * constructor.
     */
    @Getter
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CheckConnectionResponseParams extends PrivateParams {
        /**
         * Builder.Default keeps "" when the builder never sets this field; without it the builder
         * would leave null.
         */
        @SerializedName("code")
        @Expose
        @Builder.Default
        private String code = "";
        @SerializedName("responseCode")
        @Expose
        @Builder.Default
        private String responseCode = "";
    }
}
