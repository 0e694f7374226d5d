/*
 * Runs the terminal reconciliation through a ReconciliationRequest and maps the
 * ReconciliationResponse into VerifyPrivateResponse params. VerifyRequestParams is also the params
 * type of the audit request, so both read merchantId from the same JSON key. getAriaRequest builds
 * the request, and getResponse later maps the terminal's reply to it.
 */
package com.sdk.common.cashbox.privat.requests.remote.payment.verify;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PaymentPrivateParams;
import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.RemotePrivateRequest;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.privat.responses.VerifyPrivateResponse;
import com.sdk.common.cashbox.requests.ReconciliationRequest;
import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.response.ReconciliationResponse;
import com.sdk.common.cashbox.response.Response;

/**
 * Verify: the reconciliation (end of day) of the terminal; answers with its receipt.
 */
public class VerifyPrivateRequest extends RemotePrivateRequest<VerifyPrivateRequest.VerifyRequestParams> {

    /**
     * Holds a single optional field; if the key is absent from the JSON, merchantId stays null.
     */
    public static class VerifyRequestParams extends PaymentPrivateParams {
        @SerializedName("merchantId")
        @Expose
        private String merchantId = null;

        public String getMerchantId() {
            return merchantId;
        }
    }

    @Override
    protected Request getAriaRequest(PrivateRequest privateRequest) {
        // merchantId is read only when params are present; otherwise null is sent.
        return ReconciliationRequest.builder()
                .merchantId(getParams() == null ? null : getParams().getMerchantId())
                .build();
    }

    @Override
    protected PrivateResponse getResponse(Response ariaResponse, PrivateRequest privateRequest) {
        // The cast assumes the terminal answers with a ReconciliationResponse; any other type
        // throws ClassCastException.
        ReconciliationResponse response = (ReconciliationResponse) ariaResponse;
        // Carries the receipt text, the response code and the payment system.
        return buildResponse(ariaResponse, VerifyPrivateResponse.VerifyResponseParams.newBuilder()
                .setReceipt(response.getPrintData())
                .setResponseCode(response.getRespCode())
                .setPaymentSystem(response.getPaymentSystem())
                .build());
    }
}
