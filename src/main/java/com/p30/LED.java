/*
 * Switches the contactless indicator LEDs through LcdExApi, mapping each of the four LED types to
 * one colour bit and turning it on or off.
 */
package com.p30;

import android.util.Log;

import com.torrovik.cardterminal.hal.BaseLED;
import com.torrovik.utils.logger.Logger;
import com.ex.trans.api.LcdExApi;

public class LED implements BaseLED {
    private static final String TAG = "";

    /**
     * Bit values passed to LcdExApi, one for each LED type CTLS_1 to CTLS_4.
     */
    public static final int LED_BLUE = 1;
    public static final int LED_RED = 2;
    public static final int LED_GREEN = 4;
    public static final int LED_YELLOW = 8;

    @Override
    public void controlLED(int type, int color) {
        int nColor =0;
        // Any colour other than LED_OFF turns the LED on; which colour is requested does not
        // change the bit chosen.
        boolean value = (color != BaseLED.LED_COLOR.LED_OFF.getValue());

        try {
            if (type == LED_TYPE.LED_CTLS_1.getValue()) {
                nColor = LED_BLUE;
            } else if (type == LED_TYPE.LED_CTLS_2.getValue()) {
                nColor = LED_RED;
            } else if (type == LED_TYPE.LED_CTLS_3.getValue()) {
                nColor = LED_GREEN;
            } else if (type == LED_TYPE.LED_CTLS_4.getValue()) {
                nColor = LED_YELLOW;
            }

            // A type outside the four leaves nColor at 0, which is still passed to the on or off
            // call.
            if (value) {
                LcdExApi.LedLightOnEx_Api(nColor);
            } else {
                LcdExApi.LedLightOffEx_Api(nColor);
            }
        } catch (Exception e) {
            // Exceptions from the display calls are logged with their stack trace, not rethrown.
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void controlLED(LED_TYPE type, LED_COLOR color) {
        controlLED(type.getValue(), color.getValue());
    }

    @Override
    public boolean hasLED() {
        return true;
    }
}
