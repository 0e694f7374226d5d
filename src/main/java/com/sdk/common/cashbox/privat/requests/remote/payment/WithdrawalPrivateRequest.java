package com.sdk.common.cashbox.privat.requests.remote.payment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PaymentPrivateParams;
import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.RemotePrivateRequest;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.privat.responses.WithdrawalPrivateResponse;
import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.requests.VoidRequest;
import com.sdk.common.cashbox.response.Response;
import com.sdk.common.cashbox.response.VoidResponse;

/**
 * Withdrawal (void) of the purchase with the given invoice number; WithdrawalPartly gives an
 * amount to void.
 */
public class WithdrawalPrivateRequest extends RemotePrivateRequest<WithdrawalPrivateRequest.WithdrawalRequestParams> {

    public static class WithdrawalRequestParams extends PaymentPrivateParams {
        @SerializedName("invoiceNumber")
        @Expose
        private String invoiceNumber = null;
        @SerializedName("amount")
        @Expose
        private String amount = null;
        @SerializedName("merchantId")
        @Expose
        private String merchantId = null;

        public String getInvoiceNumber() {
            return invoiceNumber;
        }

        public String getAmount() {
            return amount;
        }

        public String getMerchantId() {
            return merchantId;
        }
    }

    @Override
    public boolean variablesFilled() {
        return getParams() != null && !isEmpty(getParams().getInvoiceNumber());
    }

    @Override
    public String getEmptyVariablesName() {
        return variablesFilled() ? "" : "invoiceNumber";
    }

    @Override
    protected Request getAriaRequest(PrivateRequest privateRequest) {
        return VoidRequest.builder()
                .amount(isEmpty(getParams().getAmount()) ? null : getAmount(getParams().getAmount()))
                .trxNumber(getParams().getInvoiceNumber())
                .merchantId(getParams().getMerchantId())
                .build();
    }

    @Override
    protected PrivateResponse getResponse(Response ariaResponse, PrivateRequest privateRequest) {
        VoidResponse response = (VoidResponse) ariaResponse;
        WithdrawalPrivateResponse.WithdrawalResponseParams params = WithdrawalPrivateResponse.WithdrawalResponseParams.newBuilder()
                .setAmount(getAmount(response.getAmount()))
                .setApprovalCode(response.getApprovalCode())
                .setCardExpiryDate(response.getExpDate())
                .setCardHolderName(response.getCardHolderName())
                .setInvoiceNumber(response.getUniqTrxNumber())
                .setIssuerName(response.getIssuerName())
                .setMerchant(response.getMerchantId())
                .setReceipt(response.getPrintData())
                .setResponseCode(response.getRespCode())
                .setRrn(response.getRefNumber())
                .setTerminalId(response.getExtDeviceId())
                .setTrnStatus(response.getTrxStatus())
                .setPaymentSystem(response.getPaymentSystem())
                .build();
        return buildResponse(ariaResponse, params);
    }
}
