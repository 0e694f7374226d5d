/*
 * Holds a response whose params carry a hash and three track strings, each filled by Gson from the
 * same-named JSON key and left at "" when that key is absent. The params can also be filled
 * through plain setters or through a builder bound to one instance.
 */
package com.sdk.common.cashbox.privat.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.cashbox.privat.PrivateParams;

/**
 * Declares no constructor, so only the implicit no-argument one exists. Unlike the purchase and
 * refund responses, it cannot be made from a raw PrivateResponse<PrivateParams>.
 */
public class ReadCardBankPrivateResponse extends PrivateResponse<ReadCardBankPrivateResponse.ReadCardBankResponseParams> {
    /**
     * Extends PrivateParams directly, not PaymentPrivateParams, so none of the payment base's
     * fields are present.
     */
    public static class ReadCardBankResponseParams extends PrivateParams {
        @SerializedName("hash")
        @Expose
        private String hash = "";
        @SerializedName("track1")
        @Expose
        private String track1 = "";
        @SerializedName("track2")
        @Expose
        private String track2 = "";
        @SerializedName("track3")
        @Expose
        private String track3 = "";

        public String getHash() {
            return hash;
        }

        public String getTrack1() {
            return track1;
        }

        public String getTrack2() {
            return track2;
        }

        public String getTrack3() {
            return track3;
        }

        public void setHash(String hash) {
            this.hash = hash;
        }

        public void setTrack1(String track1) {
            this.track1 = track1;
        }

        public void setTrack2(String track2) {
            this.track2 = track2;
        }

        public void setTrack3(String track3) {
            this.track3 = track3;
        }

        /**
         * Makes a fresh params object per call. Its builder's setters write into it and build
         * returns that same object, so later setter calls still change it.
         */
        public static ReadCardBankResponseParamsBuilder newBuilder() {
            return new ReadCardBankResponseParams().new ReadCardBankResponseParamsBuilder();
        }

        public class ReadCardBankResponseParamsBuilder {
            public ReadCardBankResponseParamsBuilder setHash(String hash) {
                ReadCardBankResponseParams.this.hash = hash;
                return this;
            }

            public ReadCardBankResponseParamsBuilder setTrack1(String track1) {
                ReadCardBankResponseParams.this.track1 = track1;
                return this;
            }

            public ReadCardBankResponseParamsBuilder setTrack2(String track2) {
                ReadCardBankResponseParams.this.track2 = track2;
                return this;
            }

            public ReadCardBankResponseParamsBuilder setTrack3(String track3) {
                ReadCardBankResponseParams.this.track3 = track3;
                return this;
            }

            public ReadCardBankResponseParams build() {
                return ReadCardBankResponseParams.this;
            }
        }
    }
}
