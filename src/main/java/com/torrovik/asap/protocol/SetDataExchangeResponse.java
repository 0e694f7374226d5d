/*
 * Message type with no fields, built only through its no-argument constructor.
 */
package com.torrovik.asap.protocol;

public class SetDataExchangeResponse {
    public SetDataExchangeResponse() {
    }
}
