package com.sdk.common.cashbox.privat.requests.remote;

import com.sdk.common.CashboxService;
import com.sdk.common.cashbox.privat.PrivateBytesUtil;
import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.requests.local.logic.LogicPrivateRequest;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.response.Response;

/**
 * A request the terminal runs through CashboxService: its params become the cashbox request, and
 * the cashbox response becomes the reply. Runs one at a time.
 */
public abstract class RemotePrivateRequest<T_PARAMS extends PrivateParams> extends LogicPrivateRequest<T_PARAMS> {

    @Override
    public byte[] handleRequest(CashboxService.CashboxListener cashboxListener) {
        if (isError() || !variablesFilled()) {
            return getErrorResponse(variablesFilled() ? "Неизвестная ошибка." : "Поле: " + getEmptyVariablesName() + " не заполнено");
        }
        Request request;
        try {
            request = getAriaRequest(this);
        } catch (RuntimeException e) {
            return getErrorResponse(e.getMessage());
        }
        if (request.isError()) {
            return getErrorResponse(request.getErrorDescription());
        }
        Response response = cashboxListener.execute(request);
        if (response == null) {
            return getErrorResponse("Неизвестная ошибка.");
        }
        return PrivateBytesUtil.getBytesFromPrivateResponse(getResponse(response, this));
    }

    /**
     * Builds the reply with method, step and the error of the cashbox response.
     */
    protected PrivateResponse buildResponse(Response ariaResponse, PrivateParams params) {
        return PrivateResponse.newBuilder()
                .setParams(params)
                .setMethod(getMethod())
                .setStep(getStep())
                .setError(!ariaResponse.isSuccess())
                .setErrorDescription(ariaResponse.isSuccess() ? "" : ariaResponse.getErrorMessage())
                .build();
    }

    protected byte[] getErrorResponse(String errorDescription) {
        return PrivateBytesUtil.getBytesFromPrivateResponse(PrivateResponse.newBuilder()
                .setMethod(getMethod())
                .setStep(getStep())
                .setError(true)
                .setErrorDescription(errorDescription)
                .build());
    }

    protected static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
