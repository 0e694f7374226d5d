/*
 * Holds the result of a refund: amount, currency, codes, transaction and device identifiers,
 * status, print data, and card and issuer details, on top of the common Response fields. Lombok
 * generates the accessors for every field except uuid.
 */
package com.sdk.common.cashbox.response;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class RefundResponse extends Response {
    private long amount;
    private int currency;
    private String respCode;
    private int operationCode;
    private String uniqTrxNumber;
    private String extDeviceId;
    private String merchantId;
    private String trxStatus;
    private String extDeviceDateTime;
    private String printData;
    /**
     * Generated accessors are turned off so that this field is reached only through getUUID and
     * setUUID, the same spelling BalanceResponse uses.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private String uuid;
    private String expDate;
    private String approvalCode;
    private String cardHolderName;
    private String issuerName;
    private String paymentSystem;
    private String acquiringBank;

    public String getUUID() {
        return this.uuid;
    }

    public void setUUID(String uuid) {
        this.uuid = uuid;
    }
}
