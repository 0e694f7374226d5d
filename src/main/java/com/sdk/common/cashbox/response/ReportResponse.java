/*
 * Carries a report result: transaction number, status, command mode and text to print.
 */
package com.sdk.common.cashbox.response;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@ToString
@Getter
public class ReportResponse extends Response {
    private String uniqTrxNumber;
    private String trxStatus;
    private int commandMode;
    private String printData;
}
