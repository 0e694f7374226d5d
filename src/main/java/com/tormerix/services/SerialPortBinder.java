/*
 * Exposes one tty serial device to a WebView's JavaScript and to Java callers. A session runs in
 * order: open or openEx creates and opens the TtyDevice held in mTtyDevice, init configures it,
 * sendData and the readData variants move bytes, and close ends it. Every method after opening
 * first checks isOpened and throws if the port is shut. Driver return codes become Exceptions.
 * Reads keep polling the driver until they get data, a -1 error or the limit set by isTimeout.
 */
package com.tormerix.services;

import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.odm.tty.TtyDevice;

public class SerialPortBinder extends BaseService {

    /**
     * A single readData(int) call can return at most 1024 bytes.
     */
    private final static int READ_BUF_LENGTH = 1024;
    private final static String TTY_DEV = "/dev/ttyGS1";
    private final static String TTY_DEV_P2000L = "/dev/ttyGS0";
    /**
     * Shared by every method. It is null until open or openEx runs, and each of those calls
     * replaces it with a new TtyDevice.
     */
    private TtyDevice mTtyDevice;

    /**
     * @param context Android context
     */
    public SerialPortBinder(Context context) {
        // androidContext is inherited from BaseService. The constructor only stores it and logs
        // the SDK level; it opens nothing.
        androidContext = context;
        LogUtil.si(this.getClass(),"安卓sdk版本 "+Build.VERSION.SDK_INT);
        LogUtil.si(this.getClass(),"android sdk version " + Build.VERSION.SDK_INT);
    }
    /**
     * Close the serial port
     * @return true when closed
     * @throws Exception if the port is not opened or closing fails
     */
    @JavascriptInterface
    public boolean close() throws Exception {
        LogUtil.si(this.getClass(),"close");
        // Close is refused unless the port reports itself open.
        if (!mTtyDevice.isOpened()){
            LogUtil.si(this.getClass(),"not opened");
            throw new Exception("Unopened serial port");
        }

        int ret = mTtyDevice.ttyClose();
        // Any nonzero result from ttyClose counts as a failure, unlike open, where only negative
        // results fail.
        if(ret != 0){
            LogUtil.si(this.getClass(),"init error: " + ret);
            throw new Exception("Serial port closure failed");
        }
        return true;
    }

    /**
     * init
     *
     * @param baudrate The serial port baud rate
     * @param bites serial port byte size
     * @param stopbit serial port stop bit
     * @param parity serial port parity bit
     * @param isUsb Whether to USB mode
     * @return true when initialized
     * @throws Exception if the port is not opened or initialization fails
     */
    @JavascriptInterface
    public boolean init(int baudrate, byte bites, byte parity, byte stopbit, boolean isUsb) throws Exception {
        LogUtil.si(this.getClass(),"init");

        if (!mTtyDevice.isOpened()){
            LogUtil.si(this.getClass(),"init error, not opened");
            throw new Exception("Init failed,Unopened serial port");
        }

        // With isUsb set, only ttyUsbInit runs and baudrate, bites, parity and stopbit are
        // ignored; otherwise ttyInit receives the line settings.
        int ret = 0;
        if(isUsb){
            ret = mTtyDevice.ttyUsbInit(true);
            if(ret != 0){
                LogUtil.si(this.getClass(),"open2 error: " + ret);
                throw new Exception("ttyUsbInit failed " + ret);
            }
        }else {
            // The caller passes parity before stopbit, but ttyInit takes stopbit before parity, so
            // the two are handed over in swapped order; keep that pairing when either signature
            // changes.
            ret = mTtyDevice.ttyInit(baudrate, bites, stopbit, parity);
            if(ret != 0){
                LogUtil.si(this.getClass(),"init error: " + ret);
                throw new Exception("ttyInit failed " + ret);
            }
        }

        return true;
    }

    /**
     * open
     * @return true when opened
     * @throws Exception if opening fails
     */
    @JavascriptInterface
    public boolean open() throws Exception {
        // The device path depends only on the Android SDK level: below API 22 it is TTY_DEV, and
        // from 22 up it is TTY_DEV_P2000L.
        if (Build.VERSION.SDK_INT < 22) {
            LogUtil.si(this.getClass(),TTY_DEV+"串口");
            LogUtil.si(this.getClass(),TTY_DEV + " port");
            mTtyDevice = new TtyDevice(TTY_DEV);
        } else {
            LogUtil.si(this.getClass(),TTY_DEV_P2000L+"串口");
            LogUtil.si(this.getClass(),TTY_DEV_P2000L + " port");
            mTtyDevice = new TtyDevice(TTY_DEV_P2000L);
        }

        // open flags passed to the tty driver
        int ret = mTtyDevice.ttyOpen(1026);
        // Only a negative result is a failure; zero or any positive value is taken as opened.
        if(ret<0){
            LogUtil.si(this.getClass(),"open1 error: " + ret);
            throw new Exception("ttyOpen failed " + ret);
        }

        return true;
    }

    /**
     * Open the serial port according to the serial name
     *
     * @param devName SerialPort serial name
     * @return Whether to open successfully
     * @throws Exception if opening fails
     */
    public boolean openEx(String devName) throws Exception {
        // openEx has no @JavascriptInterface, so only Java code can call it.
        LogUtil.si(this.getClass(), "openEx: " + devName);
        // The path comes straight from the caller and is not checked before the TtyDevice is
        // built.
        mTtyDevice = new TtyDevice(devName);

        // open flags passed to the tty driver
        int ret = mTtyDevice.ttyOpen(1026);
        if(ret<0){
            LogUtil.si(this.getClass(),"open1 error: " + ret);
            throw new Exception("ttyOpen failed " + ret);
        }

        return true;
    }

    /**
     * Reading data
     * @param timeout Read timeout in milliseconds
     * @return Read to the data
     */
    @JavascriptInterface
    public byte[] readData(int timeout) throws Exception {
        LogUtil.si(this.getClass(),"readData ");
        validateMinNumber(timeout, "timeout",0);

        if (!mTtyDevice.isOpened()){
            LogUtil.si(this.getClass(),"readData error, not opened");
            throw new Exception("readData error,Unopened serial port");
        }

        LogUtil.si(this.getClass(),"timeout:"+timeout);

        long beginTime = System.currentTimeMillis();

        int readRet;
        byte[] outBuf = new byte[READ_BUF_LENGTH];

        // No pause is taken between ttyRead calls here. A result of 0, or a negative value other
        // than -1, just loops again. Example: timeout 500 keeps polling until more than 520 ms
        // have passed, then throws the timeout Exception.
        while(!isTimeout(beginTime,timeout)) {
            readRet = mTtyDevice.ttyRead(outBuf);
            LogUtil.si(this.getClass(),"readRet:"+readRet);
            if (readRet > 0) {
                LogUtil.si(this.getClass(),"read ok:"+readRet);
                // Only the readRet bytes actually filled are copied, so the caller never sees the
                // unused tail of the buffer; readRet 7 gives a 7-byte array.
                byte[] ouByte1 = new byte[readRet];
                System.arraycopy(outBuf, 0, ouByte1, 0, readRet);
                return ouByte1;
            } else if(readRet == -1){
                throw new Exception("ttyReadBlock error " + readRet);
            }
        }

        throw new Exception("A serial port timeout");
    }

    /**
     * Reading data
     * @param timeout Read the timeout
     * @param expLen Read the length
     * @return Read to the data
     */
    public byte[] readData(int timeout,int expLen) throws Exception {
        LogUtil.si(this.getClass(),"readData");
        validateMinNumber(timeout, "timeout",0);

        if (!mTtyDevice.isOpened()){
            LogUtil.si(this.getClass(),"readData error, not opened");
            throw new Exception("readData error,Unopened serial port");
        }

        LogUtil.si(this.getClass(),"timeout:"+timeout);
        LogUtil.si(this.getClass(),"expLen:"+expLen);

        long beginTime = System.currentTimeMillis();

        int readRet;
        // The buffer is one byte larger than expLen, while ttyRead is asked for expLen.
        byte[] outBuf = new byte[expLen+1];

        while(!isTimeout(beginTime,timeout)) {
            readRet = mTtyDevice.ttyRead(outBuf,expLen);
            LogUtil.si(this.getClass(),"readRet:"+readRet);
            // Returns on the first positive count even when it is fewer than expLen, so a caller
            // needing exactly expLen bytes must read again.
            if (readRet > 0) {
                LogUtil.si(this.getClass(),"read ok:"+readRet);
                byte[] ouByte1 = new byte[readRet];
                System.arraycopy(outBuf, 0, ouByte1, 0, readRet);
                return ouByte1;
            } else if(readRet == -1){
                throw new Exception("ttyReadBlock error " + readRet);
            }
        }

        throw new Exception("A serial port timeout");
    }

    /**
     * Send data
     * @param sendData Data to be sent
     * @return Send the result
     */
    @JavascriptInterface
    public boolean sendData(byte[] sendData) throws Exception {
        LogUtil.si(this.getClass(),"sendData");
        validateNull(sendData, "data");

        if (!mTtyDevice.isOpened()){
            LogUtil.si(this.getClass(),"readData error, not opened");
            throw new Exception("readData error,Unopened serial port");
        }
        if (!mTtyDevice.isOpened() || null == sendData) {
            LogUtil.si(this.getClass(),"not opened or data null");
            throw new Exception("The serial port sends the data exception not opened or data null");
        }

        int ret = mTtyDevice.ttyWrite(sendData);
        // A short write counts as failure: writing 5 of 8 bytes throws, with 5 in the message, and
        // the rest is not retried.
        if(ret != sendData.length){
            LogUtil.si(this.getClass(),"sendData error:"+ret);
            throw new Exception("The serial port sends the data exception "+ret);
        }
        // This log line is reached only after a full write succeeded.
        LogUtil.si(this.getClass(),"sendData:"+BCDHelper.bcdToString(sendData,0,sendData.length));

        return true;
    }

    /**
     * Checks whether the timeout (plus a 20 ms margin) has elapsed
     * @param beginTime The start time
     * @param timeout Timeout in milliseconds; negative never times out
     * @return Whether the timeout has elapsed
     */
    private boolean isTimeout(long beginTime,int timeout) {
        LogUtil.si(this.getClass(),"isTimeout: beginTime = "+beginTime+" timeout = "+timeout);
        // A negative timeout never expires, so a read loop then runs until data arrives or the
        // driver returns -1.
        if (timeout < 0) {
            return false;
        } 
        long currentTime = System.currentTimeMillis();
        // The limit gets 20 ms added. Timeout 0 still allows about 20 ms of polling, and timeout
        // 1000 expires only once more than 1020 ms have elapsed.
        return (currentTime - beginTime) > timeout + 20;
    }
}
