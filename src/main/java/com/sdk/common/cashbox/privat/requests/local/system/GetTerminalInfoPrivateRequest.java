/*
 * Reports the terminal firmware version. A valid request reads getFirmware() from the
 * AbstractTerminal singleton, and a failed one sends an empty version with an error text. Either
 * way the reply is wrapped in a PrivateResponse and turned into bytes.
 */
package com.sdk.common.cashbox.privat.requests.local.system;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.sdk.common.CashboxService;
import com.sdk.common.cashbox.privat.PrivateBytesUtil;
import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.responses.GetTerminalInfoPrivateResponse;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;

public class GetTerminalInfoPrivateRequest extends SystemPrivateRequest<PrivateParams> {

    @Override
    public byte[] handleRequest(CashboxService.CashboxListener listener) {
        // Starts empty so the failure branch sends an empty version; the terminal is queried only
        // when the request passed.
        String version = "";
        String errorDescription;
        boolean error;
        if (isError() || !variablesFilled()) {
            error = true;
            // Same rule as the other system requests: a generic text when the fields are filled,
            // otherwise the name of the missing field.
            errorDescription = variablesFilled() ? "Неизвестная ошибка." : "Поле: " + getEmptyVariablesName() + " не заполнено";
        } else {
            error = false;
            errorDescription = "";
            version = AbstractTerminal.getInstance().getFirmware();
        }
        GetTerminalInfoPrivateResponse.GetTerminalInfoResponseParams paramsResponse = GetTerminalInfoPrivateResponse.GetTerminalInfoResponseParams.newBuilder()
                .setVersion(version)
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
