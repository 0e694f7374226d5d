/*
 * Implements the LED interface with no LEDs: hasLED always returns false and both controlLED
 * overloads ignore their arguments.
 */
package com.torrovik.cardterminal.hal.tap2phone;

import com.torrovik.cardterminal.hal.BaseLED;

public class LED implements BaseLED {


    @Override
    public boolean hasLED() {
        return false;
    }

    @Override
    public void controlLED(int led, int status) {
        return;
    }

    @Override
    public void controlLED(BaseLED.LED_TYPE led, LED_COLOR color) {
        return;
    }
}
