package com.sdk.common.cashbox.privat.requests.remote.payment.purchase;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PaymentPrivateParams;
import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.RemotePrivateRequest;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.privat.responses.PurchasePrivateResponse;
import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.requests.SaleRequest;
import com.sdk.common.cashbox.response.Response;
import com.sdk.common.cashbox.response.SaleResponse;

/**
 * Purchase: a sale of the given amount (hryvnias with kopecks, e.g. "12.50").
 */
public class PurchasePrivateRequest extends RemotePrivateRequest<PurchasePrivateRequest.PurchaseRequestParams> {

    public static class PurchaseRequestParams extends PaymentPrivateParams {
        @SerializedName("amount")
        @Expose
        private String amount = null;
        @SerializedName("discount")
        @Expose
        private String discount = null;
        @SerializedName("merchantId")
        @Expose
        private String merchantId = null;

        public String getAmount() {
            return amount;
        }

        public String getDiscount() {
            return discount;
        }

        public String getMerchantId() {
            return merchantId;
        }
    }

    @Override
    public boolean variablesFilled() {
        return getParams() != null && !isEmpty(getParams().getAmount());
    }

    @Override
    public String getEmptyVariablesName() {
        return variablesFilled() ? "" : "amount";
    }

    @Override
    protected Request getAriaRequest(PrivateRequest privateRequest) {
        return SaleRequest.builder()
                .amount(getAmount(getParams().getAmount()))
                .merchantId(getParams().getMerchantId())
                .build();
    }

    @Override
    protected PrivateResponse getResponse(Response ariaResponse, PrivateRequest privateRequest) {
        SaleResponse response = (SaleResponse) ariaResponse;
        PurchasePrivateResponse.PurchaseResponseParams params = PurchasePrivateResponse.PurchaseResponseParams.newBuilder()
                .setAmount(getAmount(response.getAmount()))
                .setDiscount(getParams().getDiscount() == null ? "" : getParams().getDiscount())
                .setApprovalCode(response.getAuthCode())
                .setCardExpiryDate(response.getExpDate())
                .setCardHolderName(response.getCardHolderName())
                .setInvoiceNumber(response.getUniqTrxNumber())
                .setIssuerName(response.getIssuerName())
                .setMerchant(response.getMerchantId())
                .setPan(response.getPan())
                .setReceipt(response.getPrintData())
                .setResponseCode(response.getRespCode())
                .setRrn(response.getRefNumber())
                .setTerminalId(response.getExtDeviceId())
                .setSignVerif(response.getSignVerify())
                .setTrnStatus(response.getTrxStatus())
                .build();
        params.setPaymentSystem(response.getPaymentSystem());
        return buildResponse(ariaResponse, params);
    }
}
