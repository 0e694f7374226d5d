/*
 * Gson model of the reply that both registration calls return. A status string maps to the nested
 * enum, and a data object carries an error code, a nonce, two PEM strings, a compromised flag and
 * a nested config holding a host URI and a host PEM. Each level is reached through getters, from
 * the message to data to config.
 */
package com.torrovik.cardterminal.service;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CAT2PResponseMessage {
    public Status getStatus() {
        return status;
    }

    /**
     * Compares the parsed status with SUCCESS, so a reply whose status is error gives false.
     */
    public boolean isSuccess() {
        return getStatus().equals(Status.SUCCESS);
    }

    public Data getData() {
        return data;
    }

    @Expose
    @SerializedName("status")
    private Status status;

    @Expose
    @SerializedName("data")
    private Data data;

    enum Status {
        @SerializedName("success")
        SUCCESS,

        @SerializedName("error")
        ERROR
    }

    public class Data {
        public String getErrorCode() {
            return errorCode;
        }

        public String getNonce() {
            return nonce;
        }

        public String getCaPem() {
            return caPem;
        }

        public String getPosPem() {
            return posPem;
        }

        public Config getConfig() {
            return config;
        }

        public boolean isCompromised() {
            return compromised;
        }

        @Expose
        @SerializedName("error-code")
        private String errorCode;

        @Expose
        @SerializedName("nonce")
        private String nonce;

        @Expose
        @SerializedName("ca-pem")
        private String caPem;

        @Expose
        @SerializedName("pos-pem")
        private String posPem;

        @Expose
        @SerializedName("config")
        private Config config;

        @Expose
        @SerializedName("compromised")
        private boolean compromised;

        public class Config {
            public String getHostUri() {
                return hostUri;
            }

            public String getHostPem() {
                return hostPem;
            }

            @Expose
            @SerializedName("host-uri")
            private String hostUri;

            @Expose
            @SerializedName("host-pem")
            private String hostPem;
        }
    }
}
