/*
 * Opens the base station port on whichever of two numbered USB serial devices opens first.
 */
package com.torrovik.cardterminal.hal.p2000l;

import com.odm.tty.TtyDevice;

public class RS232BaseStationBinder extends BaseBinder {

    @Override
    public boolean open() throws Exception {
        boolean isSuccess = false;
        // Tries suffixes 1 then 2, for example /dev/ttyUSB1, and throws if neither opens.
        for(int i=1; i<3; i++ ) {
            mTtyDevice = new TtyDevice(getTtyDev() + i);
            int ttyDescriptor = mTtyDevice.ttyOpen(1026);
            isSuccess = ttyDescriptor >= 0;
            if (isSuccess) return true;
        }
        throw new Exception();
    }

    @Override
    protected String getTtyDev() {
        return "/dev/ttyUSB";
    }
}
