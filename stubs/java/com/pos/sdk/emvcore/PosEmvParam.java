/*
 * Stand-in for the P2000L device SDK's PosEmvParam: the terminal's EMV parameters (capabilities
 * 9F33, additional capabilities 9F40, merchant name).
 */
package com.pos.sdk.emvcore;

public class PosEmvParam {
    public byte[] Capability = {(byte) 0xE0, (byte) 0xF8, (byte) 0xC8};
    public byte[] ExCapability = {0x60, 0x00, (byte) 0xF0, (byte) 0xA0, 0x01};
    public byte[] MerchName = new byte[40];

    PosEmvParam copy() {
        PosEmvParam p = new PosEmvParam();
        p.Capability = Capability.clone();
        p.ExCapability = ExCapability.clone();
        p.MerchName = MerchName.clone();
        return p;
    }
}
