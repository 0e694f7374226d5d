/*
 * Answers a device ping with the same success and failure rule as the connection check. No
 * hardware call is made, just fixed code and responseCode strings chosen by the request state,
 * wrapped with method and step and encoded to bytes.
 */
package com.sdk.common.cashbox.privat.requests.local.system;

import com.sdk.common.CashboxService;
import com.sdk.common.cashbox.privat.PrivateBytesUtil;
import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.responses.PingDevicePrivateResponse;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;

public class PingDevicePrivateRequest extends SystemPrivateRequest<PrivateParams> {

    @Override
    public byte[] handleRequest(CashboxService.CashboxListener listener) {
        String errorDescription;
        boolean error;
        String code;
        String responseCode;
        // A request flagged by isError() fails even when all fields are present, and the
        // description then falls back to the generic text.
        if (isError() || !variablesFilled()) {
            error = true;
            code = "";
            responseCode = "1000";
            errorDescription = variablesFilled() ? "Неизвестная ошибка." : "Поле: " + getEmptyVariablesName() + " не заполнено";
        } else {
            error = false;
            code = "00";
            responseCode = "0000";
            errorDescription = "";
        }
        // Failure sends an empty code and responseCode 1000; success sends 00 and 0000.
        PingDevicePrivateResponse.PingDeviceResponseParams paramsResponse = PingDevicePrivateResponse.PingDeviceResponseParams.newBuilder()
                .setCode(code)
                .setResponseCode(responseCode)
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
