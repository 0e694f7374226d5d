/*
 * Lists the wire formats for field data, which Jackson maps to the lowercase tokens str, int, dbl,
 * bin and b64 used in the fmt attribute.
 */
package com.torrovik.asap.protocol;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Format {
    @JsonProperty(value = "str")
    STR,

    @JsonProperty(value = "int")
    INT,

    @JsonProperty(value = "dbl")
    DBL,

    @JsonProperty(value = "bin")
    BIN,

    @JsonProperty(value = "b64")
    B64
}
