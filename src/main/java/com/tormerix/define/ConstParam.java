/*
 * Int codes for the magnetic, contact and contactless card media.
 */
package com.tormerix.define;

/**
 * Card media of a transaction.
 */
public class ConstParam {
    public static final int BUSI_MAG = 1;
    public static final int BUSI_ICC = 2;
    public static final int BUSI_PICC = 3;
}
