/*
 * Lists sync and async field protocol versions one and two, plus UNSUPPORTED.
 */
package com.torrovik.asap.protocol;

public enum API {
    VERSION_SYNC_FIELD_V1, VERSION_ASNC_FIELD_V1, VERSION_SYNC_FIELD_V2, VERSION_ASNC_FIELD_V2,
    UNSUPPORTED
}
