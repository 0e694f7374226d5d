/*
 * Base type for a request received from the private cashbox: Gson fills the exposed method, step,
 * error, errorDescription and params fields, and a subclass turns the request into response bytes
 * through handleRequest. isOneAtTime tells the caller whether the request needs exclusive use of
 * the cashbox, and getBusyResponse supplies the reply when the cashbox is busy. The busy reply
 * echoes the request's step and method so it pairs with what was sent.
 */
package com.sdk.common.cashbox.privat.requests;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.CashboxService;
import com.sdk.common.cashbox.privat.PrivateBytesUtil;
import com.sdk.common.cashbox.privat.PrivateMethod;
import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.SystemMsgType;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.privat.responses.ServiceMessagePrivateResponse;

import java.util.HashMap;
import java.util.Map;

public abstract class PrivateRequest<T_PARAMS extends PrivateParams> {

    protected static final String SUCCESS_RESPONSE = "0000";
    protected static final String GENERAL_ERROR = "1000";

    @Expose
    @SerializedName("method")
    private PrivateMethod method = null;

    @Expose
    @SerializedName("step")
    private int step = 0;

    @Expose
    @SerializedName("error")
    private boolean error = false;

    @Expose
    @SerializedName("errorDescription")
    private String errorDescription = null;

    @Expose
    @SerializedName("params")
    protected T_PARAMS params = null;

    @Override
    public String toString() {
        return "PrivateRequest(method=" + this.getMethod() + ", step=" + this.getStep() + ", error=" + this.isError() + ", errorDescription=" + this.getErrorDescription() + ", params=" + this.getParams() + ")";
    }

    /**
     * Implementations return the already serialized response to send back, using the listener to
     * reach the cashbox.
     */
    public abstract byte[] handleRequest(CashboxService.CashboxListener cashboxListener);
    public abstract boolean isOneAtTime();

    /**
     * The defaults report every field as present, with an empty name list; subclasses that need
     * checks override both together.
     */
    public boolean variablesFilled() {return true;}

    //Возвращает название отсутствующих полей
    public String getEmptyVariablesName() {return "";}

    public void setError(final boolean error) {
        this.error = error;
    }

    public void setErrorDescription(final String errorDescription) {
        this.errorDescription = errorDescription;
    }

    public void setMethod(final PrivateMethod method) {
        this.method = method;
    }

    public void setParams(final T_PARAMS params) {
        this.params = params;
    }

    public void setStep(final int step) {
        this.step = step;
    }

    public PrivateMethod getMethod() {
        return this.method;
    }

    public int getStep() {
        return this.step;
    }

    public boolean isError() {
        return this.error;
    }

    public String getErrorDescription() {
        return this.errorDescription;
    }

    public T_PARAMS getParams() {
        return this.params;
    }

    // Ответ приватной кассе на любой запрос, если касса занята
    public byte[] getBusyResponse() {
        // The busy reply carries a single params entry: msgType set to "deviceBusy".
        Map<String, String> dictionary = new HashMap<>();
        dictionary.put("msgType", SystemMsgType.DEVICE_BUSY.getValue());

        ServiceMessagePrivateResponse.ServiceMessageResponseParams params = ServiceMessagePrivateResponse.ServiceMessageResponseParams.newBuilder()
                .setParams(dictionary).build();

        // error is false, so busy goes out as a normal service message rather than a failure,
        // keeping this request's step and method.
        return PrivateBytesUtil.getBytesFromPrivateResponse(PrivateResponse.newBuilder()
                .setParams(params)
                .setError(false)
                .setStep(this.getStep())
                .setMethod(this.getMethod())
                .build());
    }
}
