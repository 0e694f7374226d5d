/*
 * Holds one logged transaction as returned by the terminal, with Lombok getters, setters and
 * toString. It records identifiers, status, amount and currency, card and authorisation data,
 * timestamps, device and merchant ids, print data and the acquiring bank.
 */
package com.sdk.common.cashbox.response;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@ToString
@Getter
public class LogResponse extends Response {
    private String uniqTrxNumber;
    private String trxStatus;
    private long amount;
    private int currency;
    private String hostDateTime;
    private int readType;
    private String pan;
    private String authCode;
    private String refNumber;
    private String respCode;
    private String extDeviceDateTime;
    private String extDeviceId;
    private String merchantId;
    private String printData;
    private String acquiringBank;
}
