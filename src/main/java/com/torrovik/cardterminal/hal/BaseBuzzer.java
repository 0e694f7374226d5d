package com.torrovik.cardterminal.hal;

/**
 * Interface for the buzzer of a card terminal device.
 */
public interface BaseBuzzer {
    /**
     * Short beep telling that an operation succeeded.
     */
    void beepSuccess();

    /**
     * Beep telling that an operation failed.
     */
    void beepError();
}
