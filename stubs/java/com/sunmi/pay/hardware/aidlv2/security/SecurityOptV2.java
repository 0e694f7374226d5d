package com.sunmi.pay.hardware.aidlv2.security;

/**
 * Stand-in for the SUNMI pay SDK's security (key) options, the type the SUNMI crypto device takes.
 * No project code calls a member of it yet.
 */
public class SecurityOptV2 {
}
