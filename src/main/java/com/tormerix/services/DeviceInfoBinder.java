/*
 * Gives JavaScript in a WebView access to the terminal's identity, version strings and SP clock.
 * Most methods are a single read or write on the default PosAccessoryManager or on
 * android.os.Build. The class keeps no state beyond the Android context handed to its base class.
 */
package com.tormerix.services;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.pos.sdk.accessory.PosAccessoryManager;

public class DeviceInfoBinder extends BaseService   {

    public DeviceInfoBinder(Context context)
    {
        this.androidContext = context;
    }

    @JavascriptInterface
    public String getSN()throws Exception{
        // getVersion(7) is called twice: once for the log line and once for the returned value.
        LogUtil.si(this.getClass(),"getSN :" + PosAccessoryManager.getDefault().getVersion(7));
        return PosAccessoryManager.getDefault().getVersion(7);
    }

    @JavascriptInterface
    public String getVName() throws Exception{
        return Build.MANUFACTURER;
    }

    @JavascriptInterface
    public String getKSN()throws Exception{
        return PosAccessoryManager.getDefault().getVersion(8);
    }

    public String getDeviceType() throws Exception{
        return Build.MODEL;
    }

    @JavascriptInterface
    @Deprecated
    public String getVID() throws Exception{
        // Always returns null.
        return null;
    }

    @JavascriptInterface
    public void setSpTime(byte[] time)throws Exception{
        // Passes the byte array unchanged to the accessory manager's clock. Its layout is whatever
        // setDateTime expects.
        PosAccessoryManager.getDefault().setDateTime(time);
    }

    @JavascriptInterface
    public byte[] getSpTime()throws Exception{
        return  PosAccessoryManager.getDefault().getDateTime();
    }

    @JavascriptInterface
    public String getSystemVersion()
    {
        return PosAccessoryManager.getDefault().getVersion(3);
    }

    @JavascriptInterface
    public String getSystemSpVersion()
    {
        // Returns the same getVersion(1) value as getSpVersion.
        return PosAccessoryManager.getDefault().getVersion(1);
    }

    @JavascriptInterface
    public String getSpVersion() {
        return PosAccessoryManager.getDefault().getVersion(1);
    }

    @JavascriptInterface
    public String getSDKVersion() throws Exception {
        // A fixed string. It does not change with the installed SDK.
        return "2.0.37.20220511";
    }
}
