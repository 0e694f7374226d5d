/*
 * Stand-in for the P2000L device SDK's PedKcvInfo: how a key check value is made or checked
 * (checkMode 0: encrypt the data in checkBuf; checkBuf[0] is the length of the data that follows).
 */
package com.pos.sdk.security;

public class PedKcvInfo {
    public int checkMode;
    public byte[] checkBuf;

    public PedKcvInfo() {
    }

    public PedKcvInfo(int checkMode, byte[] checkBuf) {
        this.checkMode = checkMode;
        this.checkBuf = checkBuf;
    }
}
