/*
 * Makes the terminal's beeper sound, for JavaScript through the annotated beep method and for Java
 * callers through the other methods. Construction binds the default PosAccessoryManager and copies
 * its SP version into the shared GlobalTransData singleton. setSuccBeep only stores beep settings
 * in Property. Both beep overloads hand validated values to the same setBeep call.
 */
package com.tormerix.services;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.GlobalTransData;
import com.pos.sdk.accessory.PosAccessoryManager;

public class BeeperBinder extends BaseService  {

    private PosAccessoryManager mPosAccessoryManager;

    public BeeperBinder(Context context)
    {
        // The log message is written twice, once in Chinese and once in English, as in the other
        // classes here.
        LogUtil.si(this.getClass(),"获取BeeperBinder");
        LogUtil.si(this.getClass(),"Get BeeperBinder");
        this.androidContext = context;
        mPosAccessoryManager = PosAccessoryManager.getDefault();
        // Side effect of construction: the accessory manager's SP version is stored in the global
        // singleton, and the next line logs it.
        GlobalTransData.getInstance().spVersion= PosAccessoryManager.getDefault().getSpVersion();
        LogUtil.si(this.getClass(),"spVersion = " + GlobalTransData.getInstance().spVersion);
    }

    /**
     * Stores the values in the Property singleton without sounding anything; songlen is saved as
     * the beep frequency and ontime as the beep time.
     */
    public void setSuccBeep(int ontime,int songlen) {
        Property.getInstance().setBeepFreq(songlen);
        Property.getInstance().setBeepTime(ontime);
    }

    @JavascriptInterface
    public void beep(int ontime,int songlen,final int number) throws Exception {

        LogUtil.si(this.getClass(),"beep");
        validateMinNumber(ontime,"time",0);
        validateMinNumber(songlen,"frequency",0);
        validateMinNumber(number,"voice",0);
        // One call sounds a single beep, with songlen as the frequency and ontime as the duration.
        this.mPosAccessoryManager.setBeep(true,songlen,ontime);

    }

    public void beep(final int ontime, final int offtime, final int number, final int songlen, final int lang) throws Exception {
        LogUtil.si(this.getClass(),"beep");

        validateMinNumber(ontime, "ontime", 0);
        validateMinNumber(offtime, "offtime", 0);
        validateMinNumber(number, "number", 0);
        validateMinNumber(songlen, "frequency", 0);
        validateMinNumber(lang, "voice", 0);

        // Beeps on a background thread, so the caller returns at once and any failure in the loop
        // is only printed, never thrown back.
        new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    for (int j = 0; j < number; j++) {
                        mPosAccessoryManager.setBeep(true,songlen,ontime);
                        // Pauses only between beeps: with number 3, the order is beep,
                        // sleep(offtime), beep, sleep(offtime), beep. With number 0 nothing
                        // sounds.
                        if (j < (number -1)) {
                            Thread.sleep(offtime);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
            }
            }
        }.start();


    }

}
