/*
 * Stand-in for the P2000L device SDK's PosServiceManager: the device service, which tells how many
 * secure processors (SP) the terminal has.
 */
package com.pos.sdk.servicemanager;

public class PosServiceManager {
    private static final PosServiceManager instance = new PosServiceManager();
    private int numberOfSp = 1;

    public static PosServiceManager getDefault() {
        return instance;
    }

    public int getNumberOfSp() {
        // Always 1 here, whatever the terminal has.
        return numberOfSp;
    }
}
