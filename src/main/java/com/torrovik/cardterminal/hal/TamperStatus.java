/*
 * Lets a terminal report its tamper state as a text message.
 */
package com.torrovik.cardterminal.hal;

public interface TamperStatus {
    String getTamperMessage();
}
