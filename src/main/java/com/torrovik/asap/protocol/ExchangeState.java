/*
 * Lists the exchange stages; Jackson writes and reads each constant under a name identical to the
 * constant itself.
 */
package com.torrovik.asap.protocol;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum ExchangeState {
    @JsonProperty(value = "INIT")
    INIT,
    @JsonProperty(value = "AUTH")
    AUTH,
    @JsonProperty(value = "XCHG")
    XCHG,
    @JsonProperty(value = "GETDATAEXCHANGE")
    GETDATAEXCHANGE,
    @JsonProperty(value = "SETDATAEXCHANGE")
    SETDATAEXCHANGE;
}
