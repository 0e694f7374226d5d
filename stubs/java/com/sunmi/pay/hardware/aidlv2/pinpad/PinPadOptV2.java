package com.sunmi.pay.hardware.aidlv2.pinpad;

/**
 * Stand-in for the SUNMI pay SDK's PIN pad options, the type the SUNMI crypto device takes. No
 * project code calls a member of it yet.
 */
public class PinPadOptV2 {
}
