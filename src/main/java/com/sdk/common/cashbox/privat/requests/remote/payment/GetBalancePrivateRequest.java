package com.sdk.common.cashbox.privat.requests.remote.payment;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PaymentPrivateParams;
import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.RemotePrivateRequest;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.privat.responses.PurchasePrivateResponse;
import com.sdk.common.cashbox.requests.BalanceRequest;
import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.response.BalanceResponse;
import com.sdk.common.cashbox.response.Response;

/**
 * Card balance; answered with the payment params (amount, receipt, response code).
 */
public class GetBalancePrivateRequest extends RemotePrivateRequest<GetBalancePrivateRequest.GetBalanceRequestParams> {

    public static class GetBalanceRequestParams extends PaymentPrivateParams {
        @SerializedName("merchantId")
        @Expose
        private String merchantId = null;

        public String getMerchantId() {
            return merchantId;
        }
    }

    @Override
    protected Request getAriaRequest(PrivateRequest privateRequest) {
        return BalanceRequest.builder()
                .merchantId(getParams() == null ? null : getParams().getMerchantId())
                .build();
    }

    @Override
    protected PrivateResponse getResponse(Response ariaResponse, PrivateRequest privateRequest) {
        BalanceResponse response = (BalanceResponse) ariaResponse;
        PurchasePrivateResponse.PurchaseResponseParams params = PurchasePrivateResponse.PurchaseResponseParams.newBuilder()
                .setAmount(getAmount(response.getAmount()))
                .setReceipt(response.getPrintData())
                .setResponseCode(response.getRespCode())
                .setTrnStatus(response.getTrxStatus())
                .build();
        params.setPaymentSystem(response.getPaymentSystem());
        return buildResponse(ariaResponse, params);
    }
}
