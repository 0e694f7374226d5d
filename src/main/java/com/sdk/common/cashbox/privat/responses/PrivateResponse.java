/*
 * Generic reply to the private cashbox, with the method and step it answers, the params, and the
 * error fields. It is built by newBuilder: the builder is an inner class bound to a fresh
 * instance, writes straight into it, and build returns that same object. Typed subclasses use the
 * copying constructor to re-read a generic PrivateResponse with their own params type.
 */
package com.sdk.common.cashbox.privat.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PrivateMethod;
import com.sdk.common.cashbox.privat.PrivateParams;

/**
 * Reply to the private cashbox: the method and step of the request it answers, the error flag and
 * description, and the params of the method. Only the Expose fields go on the wire.
 */
public class PrivateResponse<T extends PrivateParams> {

    @Expose
    @SerializedName("method")
    private PrivateMethod method = null;

    /**
     * Defaults to 0 and to no error; only the builder or Gson changes these.
     */
    @Expose
    @SerializedName("step")
    private int step = 0;

    @Expose
    @SerializedName("params")
    private T params = null;

    @Expose
    @SerializedName("error")
    private boolean error = false;

    @Expose
    @SerializedName("errorDescription")
    private String errorDescription = null;

    public PrivateResponse() {
    }

    /**
     * Copies another response; its params are taken over as they are.
     */
    @SuppressWarnings("unchecked")
    public PrivateResponse(PrivateResponse<? extends PrivateParams> privateResponse) {
        this.method = privateResponse.method;
        this.step = privateResponse.step;
        // The cast is unchecked, so a params object of the wrong class fails only when the typed
        // getParams result is used.
        this.params = (T) privateResponse.params;
        this.error = privateResponse.error;
        this.errorDescription = privateResponse.errorDescription;
    }

    public PrivateMethod getMethod() {
        return method;
    }

    public int getStep() {
        return step;
    }

    public T getParams() {
        return params;
    }

    public boolean isError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public static <T extends PrivateParams> PrivateResponse<T>.PrivateResponseBuilder newBuilder() {
        // Each call yields a new, separate response, but the same builder should not be reused for
        // a second response because it keeps writing into the first one.
        return new PrivateResponse<T>().new PrivateResponseBuilder();
    }

    /**
     * Kept non-static so its setters share T with the enclosing response and write to that
     * instance.
     */
    public class PrivateResponseBuilder {
        public PrivateResponseBuilder setParams(T params) {
            PrivateResponse.this.params = params;
            return this;
        }

        public PrivateResponseBuilder setError(boolean error) {
            PrivateResponse.this.error = error;
            return this;
        }

        public PrivateResponseBuilder setErrorDescription(String errorDescription) {
            PrivateResponse.this.errorDescription = errorDescription;
            return this;
        }

        public PrivateResponseBuilder setStep(int step) {
            PrivateResponse.this.step = step;
            return this;
        }

        public PrivateResponseBuilder setMethod(PrivateMethod method) {
            PrivateResponse.this.method = method;
            return this;
        }

        public PrivateResponse<T> build() {
            return PrivateResponse.this;
        }
    }
}
