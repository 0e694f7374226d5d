/*
 * Answers a connection check without touching the terminal: it picks a success or failure set of
 * reply fields, wraps them with this request's method and step in a PrivateResponse, and returns
 * the bytes PrivateBytesUtil builds from it.
 */
package com.sdk.common.cashbox.privat.requests.local.system;

import com.sdk.common.CashboxService;
import com.sdk.common.cashbox.privat.PrivateBytesUtil;
import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.responses.CheckConnectionPrivateResponse;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;

public class CheckConnectionPrivateRequest extends SystemPrivateRequest<PrivateParams> {

    @Override
    public byte[] handleRequest(CashboxService.CashboxListener listener) {
        String errorDescription;
        boolean error;
        String code;
        String responseCode;
        // Failure covers both a request flagged by isError() and missing parameters; either way
        // code is left empty and responseCode is 1000, while success sends 00 and 0000.
        if (isError() || !variablesFilled()) {
            error = true;
            code = "";
            responseCode = "1000";
            // variablesFilled() is asked again so that, when the fields are present, the failure
            // is put down to isError() with a generic text; otherwise the text names the field
            // from getEmptyVariablesName().
            errorDescription = variablesFilled() ? "Неизвестная ошибка." : "Поле: " + getEmptyVariablesName() + " не заполнено";
        } else {
            error = false;
            code = "00";
            responseCode = "0000";
            errorDescription = "";
        }
        CheckConnectionPrivateResponse.CheckConnectionResponseParams paramsResponse = CheckConnectionPrivateResponse.CheckConnectionResponseParams.builder()
                .code(code)
                .responseCode(responseCode)
                .build();
        PrivateResponse response = PrivateResponse.newBuilder()
                .setParams(paramsResponse)
                .setError(error)
                .setErrorDescription(errorDescription)
                .setMethod(getMethod())
                .setStep(getStep())
                .build();
        return PrivateBytesUtil.getBytesFromPrivateResponse(response);
    }
}
