/*
 * Lists the msgType values of service messages exchanged with the private cashbox;
 * PrivateRequest.getBusyResponse puts DEVICE_BUSY's value under the msgType key.
 */
package com.sdk.common.cashbox.privat;

import com.google.gson.annotations.SerializedName;

public enum SystemMsgType {
    @SerializedName("deviceBusy")
    DEVICE_BUSY("deviceBusy"),

    @SerializedName("interrupt")
    INTERRUPT("interrupt"),

    @SerializedName("interruptTransmitted")
    INTERRUPT_TRANSMITTED("interruptTransmitted"),

    @SerializedName("debug")
    DEBUG("debug"),

    @SerializedName("debugOn")
    DEBUG_ON("debugOn"),

    /**
     * The wire string is "debugOFF" with upper-case letters, and fromValue matches exactly, so
     * "debugOff" does not resolve to this constant.
     */
    @SerializedName("debugOFF")
    DEBUG_OFF("debugOFF"),

    @SerializedName("getLastResult")
    GET_LAST_RESULT("getLastResult"),

    @SerializedName("getLastStatMsgCode")
    GET_LAST_STAT_MEG_CODE("getLastStatMsgCode"),

    @SerializedName("getLastStatMsgDescription")
    GET_LAST_STAT_MEG_DESCRIPTION("getLastStatMsgDescription"),

    @SerializedName("identify")
    IDENTIFY("identify");

    private final String value;
    SystemMsgType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact match on the wire value; null when nothing matches.
     */
    public static SystemMsgType fromValue(String value) {
        // A null argument returns null as well, since each stored value is non-null and
        // equals(null) is false.
        for (SystemMsgType systemMsgType : values()) {
            if (systemMsgType.value.equals(value)) {
                return systemMsgType;
            }
        }
        return null;
    }
}
