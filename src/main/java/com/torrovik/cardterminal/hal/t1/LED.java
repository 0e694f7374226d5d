/*
 * Switches the four contactless indicator LEDs on or off through the vendor AidlLed service; the
 * enum overload passes the enum values to the int overload, which does the mapping.
 */
package com.torrovik.cardterminal.hal.t1;

import android.os.RemoteException;

import com.torrovik.cardterminal.hal.BaseLED;
import com.obtatec.cloudpos.aidl.led.AidlLed;

public class LED implements BaseLED
{
    private AidlLed led;

    public LED(AidlLed led) {
        this.led = led;
    }

    @Override
    public void controlLED(LED_TYPE ledType, LED_COLOR color) {
        this.controlLED(ledType.getValue(), color.getValue());
    }

    @Override
    public void controlLED(int ledTypeValue, int ledColorValue)
    {
        // Colour only decides on or off: LED_OFF turns the light off and any other colour turns it
        // on.
        boolean flag = true;
        if (ledColorValue == LED_COLOR.LED_OFF.getValue()) {
            flag = false;
        }

        try
        {
            // Types map to fixed SDK indices (CTLS_1 to 4, CTLS_2 to 2, CTLS_3 to 1, CTLS_4 to 3);
            // any other type value does nothing.
            if (ledTypeValue == LED_TYPE.LED_CTLS_1.getValue()) {
                led.setLed(4, flag);
            } else if (ledTypeValue == LED_TYPE.LED_CTLS_2.getValue()) {
                led.setLed(2, flag);
            } else if (ledTypeValue == LED_TYPE.LED_CTLS_3.getValue()) {
                led.setLed(1, flag);
            } else if (ledTypeValue == LED_TYPE.LED_CTLS_4.getValue()) {
                led.setLed(3, flag);
            }

        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasLED() {
        return true;
    }
}
