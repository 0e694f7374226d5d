/*
 * Runs the terminal report through a ReportRequest and returns the printed report as the receipt
 * of a VerifyPrivateResponse. It reuses VerifyPrivateRequest's params type, so merchantId is the
 * only input it reads.
 */
package com.sdk.common.cashbox.privat.requests.remote.payment.verify;

import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.requests.remote.RemotePrivateRequest;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.privat.responses.VerifyPrivateResponse;
import com.sdk.common.cashbox.requests.ReportRequest;
import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.response.ReportResponse;
import com.sdk.common.cashbox.response.Response;

/**
 * Audit: the terminal report without closing the day; answers with its receipt.
 */
public class AuditPrivateRequest extends RemotePrivateRequest<VerifyPrivateRequest.VerifyRequestParams> {

    @Override
    protected Request getAriaRequest(PrivateRequest privateRequest) {
        // A null params object is allowed and sends a null merchantId.
        return ReportRequest.builder()
                .merchantId(getParams() == null ? null : getParams().getMerchantId())
                .build();
    }

    @Override
    protected PrivateResponse getResponse(Response ariaResponse, PrivateRequest privateRequest) {
        // Only printData is carried over, so the reply has no response code or payment system,
        // unlike the reconciliation reply.
        ReportResponse response = (ReportResponse) ariaResponse;
        return buildResponse(ariaResponse, VerifyPrivateResponse.VerifyResponseParams.newBuilder()
                .setReceipt(response.getPrintData())
                .build());
    }
}
