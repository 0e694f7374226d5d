/*
 * Terminal kinds; TAP2PHONE makes config validation skip the acquiring address.
 */
package com.sdk.pos;

public enum Device {
    P2000L,
    T1,
    EMULATOR,
    TAP2PHONE,
    SUNMI_P2
}
