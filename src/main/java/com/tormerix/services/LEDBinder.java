/*
 * Switches the reader's status LEDs on or off through the platform accessory manager, after
 * checking that the requested mask is valid.
 */
package com.tormerix.services;

import android.content.Context;

import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.pos.sdk.accessory.PosAccessoryManager;

/**
 * The four status LEDs above the contactless reader (blue 0x10, green 0x20, yellow 0x40, red 0x80).
 */
public class LEDBinder extends BaseService {
    private static final int[] LEDS = {0x10, 0x20, 0x40, 0x80};

    public LEDBinder(Context context) {
        this.androidContext = context;
    }

    /** Switches the LEDs of the index mask on or off. */
    public void enableLedIndex(int index, boolean on) throws Exception {
        int mask = 0;
        for (int led : LEDS) {
            mask |= led;
        }
        // The allowed mask is 0xF0, so index 0x30 switches blue and green together, while 0 or any
        // bit outside 0xF0 throws before the hardware is touched.
        if (index == 0 || (index & ~mask) != 0) {
            throw new Exception("LED index error: " + index);
        }
        LogUtil.si(getClass(), "enableLedIndex " + index + " " + on);
        PosAccessoryManager.getDefault().setLed(index, on);
    }
}
