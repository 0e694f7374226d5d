/*
 * Defines the response to a service message, whose params hold a single string-to-string map
 * instead of separate fields. The outer class forwards construction to SystemPrivateResponse and
 * publishes a set of key names as public string constants.
 */
package com.sdk.common.cashbox.privat.responses;

import com.sdk.common.cashbox.privat.PrivateParams;

import java.util.Map;

public class ServiceMessagePrivateResponse extends SystemPrivateResponse<ServiceMessagePrivateResponse.ServiceMessageResponseParams> {

    public static final String VENDOR_KEY = "vendor";
    public static final String MODEL_KEY = "model";
    public static final String MSG_TYPE_KEY = "msgType";
    public static final String RESULT_KEY = "result";
    public static final String LAST_RESULT_KEY = "LastResult";
    public static final String LAST_STAT_MSG_CODE_KEY = "LastStatMsgCode";
    public static final String LAST_STAT_MSG_DESCRIPTION_KEY = "LastStatMsgDescription";

    public ServiceMessagePrivateResponse() {
    }

    /**
     * Passes an existing raw PrivateResponse to the superclass constructor, which decides what is
     * carried over.
     */
    public ServiceMessagePrivateResponse(PrivateResponse privateResponse) {
        super(privateResponse);
    }

    public static class ServiceMessageResponseParams extends PrivateParams {
        /**
         * This field has no Gson annotations and starts as null, so getParams returns null until a
         * map is set. The map reference is stored and returned as is, so changes made through it
         * by a caller are seen here.
         */
        private Map<String, String> params = null;

        public Map<String, String> getParams() {
            return params;
        }

        public void setParams(Map<String, String> params) {
            this.params = params;
        }

        public static ServiceMessageResponseParamsBuilder newBuilder() {
            return new ServiceMessageResponseParams().new ServiceMessageResponseParamsBuilder();
        }

        public class ServiceMessageResponseParamsBuilder {
            public ServiceMessageResponseParamsBuilder setParams(Map<String, String> params) {
                ServiceMessageResponseParams.this.params = params;
                return this;
            }

            /**
             * Returns the same instance the builder was created with, not a copy.
             */
            public ServiceMessageResponseParams build() {
                return ServiceMessageResponseParams.this;
            }
        }
    }
}
