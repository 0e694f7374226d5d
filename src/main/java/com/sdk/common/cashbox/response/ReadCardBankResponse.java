/*
 * Lombok generates getters, setters and a toString that prints the hash and all three tracks.
 */
package com.sdk.common.cashbox.response;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Result of a bank/discount card read: the card hash and its three tracks.
 */
@Setter
@Getter
@ToString
public class ReadCardBankResponse extends Response {
    private String hash;
    private String track1;
    private String track2;
    private String track3;
}
