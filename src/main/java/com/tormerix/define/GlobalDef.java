package com.tormerix.define;

/**
 * Values shared by the device-service layer.
 */
public class GlobalDef {
    /** Key types the PED takes: none (plain), TLK, TMK, TPK, TAK, TDK, TEK (KeyType.PED_*). */
    public static final int[] keyTypes = {0, KeyType.PED_TLK, KeyType.PED_TMK, KeyType.PED_TPK, KeyType.PED_TAK,
            KeyType.PED_TDK, KeyType.PED_TEK};
}
