/*
 * Serial binder for one fixed USB device path.
 */
package com.torrovik.cardterminal.hal.p2000l;

import com.odm.tty.TtyDevice;

public class RS232USBBinder extends BaseBinder {

    RS232USBBinder() {}

    @Override
    public boolean open(){
        mTtyDevice = new TtyDevice(getTtyDev());
        int ttyDescriptor = mTtyDevice.ttyOpen(1026);
        // Returns false rather than throwing when the descriptor is negative.
        return ttyDescriptor >= 0;
    }

    @Override
    protected String getTtyDev() {
        return "/dev/ttyUSB20";
    }
}
