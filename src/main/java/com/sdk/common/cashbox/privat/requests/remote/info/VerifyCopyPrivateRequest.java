package com.sdk.common.cashbox.privat.requests.remote.info;

import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.RemotePrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.payment.verify.VerifyPrivateRequest;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.privat.responses.VerifyPrivateResponse;
import com.sdk.common.cashbox.requests.ListDataRequest;
import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.response.ListDataResponse;
import com.sdk.common.cashbox.response.Response;
import com.sdk.common.entities.IdValueData;

/**
 * Copy of the last verify (reconciliation) receipt; the receipt is the list's values, one a line.
 */
public class VerifyCopyPrivateRequest extends RemotePrivateRequest<VerifyPrivateRequest.VerifyRequestParams> {

    @Override
    protected Request getAriaRequest(PrivateRequest privateRequest) {
        return ListDataRequest.builder()
                .operationCode(ListDataRequest.VERIFY_COPY_KEY)
                .merchantId(getParams() == null ? null : getParams().getMerchantId())
                .build();
    }

    @Override
    protected PrivateResponse getResponse(Response ariaResponse, PrivateRequest privateRequest) {
        StringBuilder receipt = new StringBuilder();
        ListDataResponse response = (ListDataResponse) ariaResponse;
        if (response.getData() != null) {
            for (IdValueData data : response.getData()) {
                if (receipt.length() > 0) {
                    receipt.append('\n');
                }
                receipt.append(data.getValue());
            }
        }
        return buildResponse(ariaResponse, VerifyPrivateResponse.VerifyResponseParams.newBuilder()
                .setReceipt(receipt.toString())
                .build());
    }
}
