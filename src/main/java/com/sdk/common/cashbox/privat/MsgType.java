/*
 * The two service message types a request can name, each tied to its wire string for both Gson and
 * text lookup.
 */
package com.sdk.common.cashbox.privat;

import com.google.gson.annotations.SerializedName;

public enum MsgType {
    @SerializedName("getMerchantList")
    GET_MERCHANT_LIST("getMerchantList"),

    @SerializedName("getMaskList")
    GET_MASK_LIST("getMaskList");

    private final String value;

    MsgType(String val) {
        value = val;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for an unknown or null string; matching is case-sensitive.
     */
    public static MsgType fromStringValue(String s) {
        for (MsgType v : values()) {
            if (v.value.equals(s)) return v;
        }
        return null;
    }
}
