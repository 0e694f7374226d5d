/*
 * Stand-in for the P2000L device SDK's PosPrintStateInfo: the printer state (1: the last job is printed).
 */
package com.pos.sdk.printer;

public class PosPrintStateInfo {
    public int mState;

    public PosPrintStateInfo() {
    }
}
