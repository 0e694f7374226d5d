/*
 * Buzzer signals for errors and successes go through the remote buzzer service, each with its own
 * fixed beep arguments.
 */
package com.torrovik.cardterminal.hal.t1;

import android.os.RemoteException;

import com.torrovik.cardterminal.hal.BaseBuzzer;
import com.obtatec.cloudpos.aidl.buzzer.AidlBuzzer;

public class Buzzer implements BaseBuzzer {

    private AidlBuzzer iBeeper;

    public Buzzer(AidlBuzzer iBeeper) {
        this.iBeeper = iBeeper;
    }

    @Override
    public void beepError() {
        // A RemoteException is only printed, so a failed beep never reaches the caller.
        try {
            this.iBeeper.beep(4, 500);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void beepSuccess() {
        try {
            // The first argument differs from beepError, while the 500 is the same for both.
            this.iBeeper.beep(1, 500);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


}
