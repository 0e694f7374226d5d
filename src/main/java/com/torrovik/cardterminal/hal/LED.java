/*
 * Switches the device LEDs through the system service: controlLED maps the app's LED types to
 * device indices and sends only on or off. Failures from the service are printed and swallowed.
 */
package com.torrovik.cardterminal.hal;

import com.torrovik.utils.logger.Logger;
import com.sunmi.pay.hardware.aidlv2.system.BasicOptV2;

/**
 * LED表示类
 */
public class LED implements BaseLED {
    private final static String TAG = LED.class.getCanonicalName();

    private BasicOptV2 basicOptV2;

    public LED(BasicOptV2 basicOptV2) {
        this.basicOptV2 = basicOptV2;
    }

    /**
     * 设备上的LED索引
     */
    private static final int POS_LED_1 = 1;
    private static final int POS_LED_2 = 2;
    private static final int POS_LED_3 = 3;
    private static final int POS_LED_4 = 4;
    private static final int POS_EXTPIN_LED = 5;

    @Override
    public boolean hasLED() {
        return true;
    }

    @Override
    public void controlLED(BaseLED.LED_TYPE ledType, BaseLED.LED_COLOR color) {
        controlLED(ledType.getValue(), color.getValue());
    }

    /**
     * The color only decides on or off: LED_OFF sends 1 and any other color sends 0. An ID outside
     * the five listed types changes nothing.
     */
    @Override
    public void controlLED(int ledId, int color) {
        Logger.instance().i(TAG, "controlLED: " + ledId + ", " + color);

        boolean off = false;

        if(color == BaseLED.LED_COLOR.LED_OFF.getValue()) {
            off = true;
        }

        // CTLS指示灯 (device indices run in reverse order)
        if(ledId == BaseLED.LED_TYPE.LED_CTLS_1.getValue()) {          //LED 1
            // For example, LED_CTLS_1 drives device LED 4 and LED_CTLS_4 drives device LED 1.
            ledStatus(POS_LED_4, off?1:0);
        }
        else if(ledId == BaseLED.LED_TYPE.LED_CTLS_2.getValue()) {     //LED 2
            ledStatus(POS_LED_3, off?1:0);
        }
        else if(ledId == BaseLED.LED_TYPE.LED_CTLS_3.getValue()) {     //LED 3
            ledStatus(POS_LED_2, off?1:0);
        }
        else if(ledId == BaseLED.LED_TYPE.LED_CTLS_4.getValue()) {     //LED 4
            ledStatus(POS_LED_1, off?1:0);
        }
        else if(ledId == BaseLED.LED_TYPE.LED_MAIN.getValue()) {      //LED 5
            ledStatus(POS_EXTPIN_LED, off?1:0);
        }
    }

    /**
     * Any exception from the service is printed and ignored, so a failed LED update never reaches
     * the caller.
     */
    private void ledStatus(int ledIndex, int onoff) {
        try {
            basicOptV2.ledStatusOnDevice(ledIndex, onoff);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void ledStatusEx(int ledIndex, int onoff, int brightness, int duration) {
        try {
            basicOptV2.ledStatusOnDeviceEx(ledIndex, onoff, brightness, duration);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
