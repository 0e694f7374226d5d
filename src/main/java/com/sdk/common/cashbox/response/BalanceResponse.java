/*
 * Holds the result of a balance query, adding amount, currency, codes, status, time, print data
 * and payment system to the common Response fields.
 */
package com.sdk.common.cashbox.response;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BalanceResponse extends Response {
    private long amount;
    private int currency;
    private String respCode;
    private int operationCode;
    private String trxStatus;
    private String extDeviceDateTime;
    private String printData;
    /**
     * The generated Lombok accessors are suppressed so that the accessors are named getUUID and
     * setUUID rather than getUuid and setUuid.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private String uuid;
    private String paymentSystem;

    public String getUUID() {
        return this.uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }
}
