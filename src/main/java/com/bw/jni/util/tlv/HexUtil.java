package com.bw.jni.util.tlv;

/**
 * Hex text helpers of com.payneteasy:ber-tlv under the name the kernel classes use.
 */
public class HexUtil extends com.payneteasy.tlv.HexUtil {
}
