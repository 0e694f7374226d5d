/*
 * Stand-in for the P2000L device SDK's PedRsaPinKey: the card's RSA key for an enciphered offline PIN.
 */
package com.pos.sdk.security;

public class PedRsaPinKey {
    public PedRsaPinKey() {
    }
}
