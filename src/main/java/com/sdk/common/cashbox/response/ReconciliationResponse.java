/*
 * Carries the outcome of a reconciliation: response code, transaction and device identifiers,
 * status, time, print data, operation code, payment system and token, all with Lombok accessors.
 */
package com.sdk.common.cashbox.response;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ReconciliationResponse extends Response {
    private String respCode;
    private String uniqTrxNumber;
    private String extDeviceId;
    private String merchantId;
    private String trxStatus;
    private String extDeviceDateTime;
    private String printData;
    private int operationCode;
    private String paymentSystem;
    private String token;
}
