/*
 * Drives the four reader LEDs as one set: each event method picks the LEDs that must be lit, and
 * show first switches every other LED off, so nothing lit for an earlier event stays on.
 */
package com.bw.jni;

import com.pos.sdk.accessory.PosAccessoryManager;

/**
 * The four contactless status LEDs over the reader (LED1 to LED4: blue, green, yellow, red) shown
 * for the reader's events, in the manner of the EMV contactless user interface: ready to read
 * lights LED1, processing LED1 and LED2, a card read successfully all four, a processing error
 * only the red one.
 */
public class ContactlessLedDisplay {
    private static final int LED1 = 0x10;
    private static final int LED2 = 0x20;
    private static final int LED3 = 0x40;
    private static final int LED4 = 0x80;
    private static final int ALL = LED1 | LED2 | LED3 | LED4;

    /**
     * lit is a bit mask of LED1 to LED4; e.g. 0x30 first turns off 0xC0 (LED3 and LED4) and then
     * turns on 0x30, while 0 only turns all four off.
     */
    private static void show(int lit) {
        PosAccessoryManager leds = PosAccessoryManager.getDefault();
        leds.setLed(ALL & ~lit, false);
        if (lit != 0) {
            leds.setLed(lit, true);
        }
    }

    public static void closeAll() {
        show(0);
    }

    public static void EventNameNoReady() {
        show(0);
    }

    public static void EventNameReadyRead() {
        show(LED1);
    }

    public static void EventNameProcessing() {
        show(LED1 | LED2);
    }

    public static void EventNameCardReadSuccessfully() {
        show(ALL);
    }

    public static void EventNameProcessingError() {
        show(LED4);
    }
}
