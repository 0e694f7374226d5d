/*
 * Carries card data read by the terminal: amount, currency, read type, PAN and its hash,
 * transaction number and status, with Lombok getters, setters and toString.
 */
package com.sdk.common.cashbox.response;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@ToString
@Getter
public class CardDataResponse extends Response {
    private long amount;
    private int currency;
    private int readType;
    private String pan;
    private String panHash;
    private String uniqTrxNumber;
    private String debugData1;
    private String respCode;
    private String trxStatus;
}
