/*
 * Turns a refund call from the private cashbox into a terminal RefundRequest and maps the
 * terminal's RefundResponse back into RefundPrivateResponse params. variablesFilled and
 * getEmptyVariablesName check the same two required params, amount and rrn. getAriaRequest reads
 * the params to build the outgoing request. getResponse fills most fields from the reply but
 * copies the rrn from the request params, so the params must still be set when the reply is
 * mapped.
 */
package com.sdk.common.cashbox.privat.requests.remote.payment.refund;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PaymentPrivateParams;
import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.RemotePrivateRequest;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.privat.responses.RefundPrivateResponse;
import com.sdk.common.cashbox.requests.RefundRequest;
import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.response.RefundResponse;
import com.sdk.common.cashbox.response.Response;

/**
 * Refund of the given amount for the purchase with the given rrn.
 */
public class RefundPrivateRequest extends RemotePrivateRequest<RefundPrivateRequest.RefundRequestParams> {

    /**
     * Gson fills these from the amount, rrn and merchantId keys; a key missing from the JSON
     * leaves its field null.
     */
    public static class RefundRequestParams extends PaymentPrivateParams {
        @SerializedName("amount")
        @Expose
        private String amount = null;
        @SerializedName("rrn")
        @Expose
        private String rrn = null;
        @SerializedName("merchantId")
        @Expose
        private String merchantId = null;

        public String getAmount() {
            return amount;
        }

        public String getRrn() {
            return rrn;
        }

        public String getMerchantId() {
            return merchantId;
        }
    }

    @Override
    public boolean variablesFilled() {
        // A null params object counts as not filled; merchantId is not required.
        return getParams() != null && !isEmpty(getParams().getAmount()) && !isEmpty(getParams().getRrn());
    }

    @Override
    public String getEmptyVariablesName() {
        // Names only the first gap, amount before rrn, and a null params is reported as amount;
        // for example amount "100" with no rrn gives "rrn", and "" means nothing is missing.
        if (getParams() == null || isEmpty(getParams().getAmount())) {
            return "amount";
        }
        return isEmpty(getParams().getRrn()) ? "rrn" : "";
    }

    @Override
    protected Request getAriaRequest(PrivateRequest privateRequest) {
        // getParams() is used without a null check, so this must only run once the params are set;
        // the rrn is sent to the terminal as trxNumber.
        return RefundRequest.builder()
                .amount(getAmount(getParams().getAmount()))
                .trxNumber(getParams().getRrn())
                .merchantId(getParams().getMerchantId())
                .build();
    }

    @Override
    protected PrivateResponse getResponse(Response ariaResponse, PrivateRequest privateRequest) {
        // The cast assumes the terminal answers a RefundRequest with a RefundResponse; any other
        // type throws ClassCastException.
        RefundResponse response = (RefundResponse) ariaResponse;
        // Field names differ between the two sides: expDate becomes cardExpiryDate, uniqTrxNumber
        // becomes invoiceNumber, extDeviceId becomes terminalId and printData becomes receipt.
        RefundPrivateResponse.RefundResponseParams params = RefundPrivateResponse.RefundResponseParams.newBuilder()
                .setAmount(getAmount(response.getAmount()))
                .setApprovalCode(response.getApprovalCode())
                .setCardExpiryDate(response.getExpDate())
                .setCardHolderName(response.getCardHolderName())
                .setInvoiceNumber(response.getUniqTrxNumber())
                .setIssuerName(response.getIssuerName())
                .setMerchant(response.getMerchantId())
                .setReceipt(response.getPrintData())
                .setResponseCode(response.getRespCode())
                .setRrn(getParams().getRrn())
                .setTerminalId(response.getExtDeviceId())
                .setTrnStatus(response.getTrxStatus())
                .setPaymentSystem(response.getPaymentSystem())
                .build();
        return buildResponse(ariaResponse, params);
    }
}
