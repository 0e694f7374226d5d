/*
 * Handles a generic service request that needs four string parameters: amount, param, srvNum and
 * merchantId. The two validation overrides check them in the same order. handleRequest either
 * echoes the amount with a fixed set of literal reply fields or, on failure, blanks every field,
 * sets responseCode 1000 and explains which field was missing. No terminal or service call is
 * made.
 */
package com.sdk.common.cashbox.privat.requests.local.system;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.CashboxService;
import com.sdk.common.cashbox.privat.PrivateBytesUtil;
import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.privat.responses.ServiceGenericPrivateResponse;

public class ServiceGenericPrivateRequest extends SystemPrivateRequest<ServiceGenericPrivateRequest.ServiceGenericRequestParams> {

    public static class ServiceGenericRequestParams extends PrivateParams {
        @SerializedName("amount")
        @Expose
        private String amount = null;
        @SerializedName("param")
        @Expose
        private String param = null;
        @SerializedName("srvNum")
        @Expose
        private String srvNum = null;
        @SerializedName("merchantId")
        @Expose
        private String merchantId = null;

        public String getAmount() {
            return amount;
        }

        public String getParam() {
            return param;
        }

        public String getSrvNum() {
            return srvNum;
        }

        public String getMerchantId() {
            return merchantId;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public void setParam(String param) {
            this.param = param;
        }

        public void setSrvNum(String srvNum) {
            this.srvNum = srvNum;
        }

        public void setMerchantId(String merchantId) {
            this.merchantId = merchantId;
        }
    }

    @Override
    public boolean variablesFilled() {
        // True only when all four strings are non-null and non-empty; && short-circuits, so
        // isEmpty() is never called on a null.
        return getParams().getAmount() != null && !getParams().getAmount().isEmpty()
                && getParams().getParam() != null && !getParams().getParam().isEmpty()
                && getParams().getSrvNum() != null && !getParams().getSrvNum().isEmpty()
                && getParams().getMerchantId() != null && !getParams().getMerchantId().isEmpty();
    }

    @Override
    public String getEmptyVariablesName() {
        // Checks in a fixed order and returns the first missing name, so with amount 100 and an
        // empty param it returns param even if srvNum is also empty. It returns an empty string
        // when nothing is missing.
        if (getParams().getAmount() == null || getParams().getAmount().isEmpty()) {
            return "amount";
        }
        if (getParams().getParam() == null || getParams().getParam().isEmpty()) {
            return "param";
        }
        if (getParams().getSrvNum() == null || getParams().getSrvNum().isEmpty()) {
            return "srvNum";
        }
        if (getParams().getMerchantId() == null || getParams().getMerchantId().isEmpty()) {
            return "merchantId";
        }
        return "";
    }

    @Override
    public byte[] handleRequest(CashboxService.CashboxListener listener) {
        String errorDescription;
        boolean error;
        String responseCode;
        String agreementNum;
        String amount;
        String cardExpiryDate;
        String hstFld63Sf89;
        String receipt;
        // Any failure, whether flagged or caused by a missing field, clears all five reply values
        // so that no partial data is sent.
        if (isError() || !variablesFilled()) {
            error = true;
            responseCode = "1000";
            agreementNum = "";
            amount = "";
            cardExpiryDate = "";
            hstFld63Sf89 = "";
            receipt = "";
            errorDescription = variablesFilled() ? "Неизвестная ошибка." : "Поле: " + getEmptyVariablesName() + " не заполнено";
        } else {
            error = false;
            // Success leaves responseCode empty, while failure uses 1000.
            responseCode = "";
            // The amount is sent back exactly as received, so 100 in gives 100 out; the other
            // reply fields are fixed literals that do not depend on the request.
            amount = getParams().getAmount();
            agreementNum = "12345";
            cardExpiryDate = "2020";
            hstFld63Sf89 = "Text-of-63-89-field";
            receipt = "Text-of-receipt";
            errorDescription = "";
        }
        ServiceGenericPrivateResponse.ServiceGenericResponseParams paramsResponse = ServiceGenericPrivateResponse.ServiceGenericResponseParams.newBuilder()
                .setResponseCode(responseCode)
                .setAmount(amount)
                .setAgreementNum(agreementNum)
                .setCardExpiryDate(cardExpiryDate)
                .setHstFld63Sf89(hstFld63Sf89)
                .setReceipt(receipt)
                .build();
        PrivateResponse response = PrivateResponse.newBuilder()
                .setParams(paramsResponse)
                .setMethod(getMethod())
                .setStep(getStep())
                .setError(error)
                .setErrorDescription(errorDescription)
                .build();
        return PrivateBytesUtil.getBytesFromPrivateResponse(response);
    }
}
