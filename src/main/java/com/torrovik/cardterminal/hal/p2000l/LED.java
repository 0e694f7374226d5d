/*
 * Drives four indicator LEDs through the vendor LED binder, mapping each abstract LED type to a
 * fixed hardware index.
 */
package com.torrovik.cardterminal.hal.p2000l;

import android.util.Log;

import com.torrovik.cardterminal.hal.BaseLED;
import com.torrovik.utils.logger.Logger;
import com.tormerix.services.LEDBinder;

public class LED implements BaseLED {
    private LEDBinder ledDevice;

    /**LED Index*/
    public static final int LED_BLUE = 0x10;
    public static final int LED_RED = 0x80;
    public static final int LED_GREEN = 0x20;
    public static final int LED_YELLOW = 0x40;

    private static final String TAG = LED.class.getName();

    public LED(LEDBinder ledDevice) {
        this.ledDevice = ledDevice;
    }

    /**
     * Control LED for light ON or OFF
     * @param type value of BaseLED.LED_TYPE
     * @param color value of BaseLED.LED_COLOR
     */
    @Override
    public void controlLED(int type, int color) {
        // Only LED_OFF switches a light off. Any other color value switches it on, and the color
        // itself never reaches the hardware.
        boolean onOff = color != LED_COLOR.LED_OFF.getValue();
        try {
            // A type outside LED_CTLS_1 to LED_CTLS_4 matches no branch and leaves every LED
            // untouched.
            if(type == LED_TYPE.LED_CTLS_1.getValue()){
                ledDevice.enableLedIndex(LED_BLUE, onOff);
            }else if(type == LED_TYPE.LED_CTLS_2.getValue()){
                ledDevice.enableLedIndex(LED_RED, onOff);
            }else if(type == LED_TYPE.LED_CTLS_3.getValue()){
                ledDevice.enableLedIndex(LED_GREEN, onOff);
            }else if(type == LED_TYPE.LED_CTLS_4.getValue()){
                ledDevice.enableLedIndex(LED_YELLOW, onOff);
            }
        } catch (Exception e) {
            // Binder errors are logged and not rethrown, so callers get no failure signal.
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }

    @Override
    public void controlLED(LED_TYPE type, LED_COLOR color) {
        controlLED(type.getValue(), color.getValue());
    }

    @Override
    public boolean hasLED() {
        // Always reports that LEDs are present; no device check is made.
        return true;
    }
}
