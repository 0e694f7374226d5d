/*
 * Watches the chosen card readers (magstripe, contact ICC, contactless PICC, Mifare M1) on a
 * background thread and reports the first card found to an EMV EventListener as a type code. It
 * also sends APDUs to the contact or contactless card. The reader-enable flags, timeout,
 * beginTime, listener and ifStop are shared between the caller's thread and the polling thread.
 * The usual order is: set flags and timeout, call detect or detect_new, wait for a listener
 * callback, then use transmitApdu, EmvGetData, getMagData or getM1cardinfo on the detected
 * interface. stopDetect and remove stop polling by setting ifStop.
 */
package com.tormerix.services;

import android.util.Log;

import com.tormerix.define.ApduResult;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.bw.jni.ContactlessLedDisplay;
import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.cardreader.PosIccCardReader;
import com.pos.sdk.cardreader.PosMagCardReader;
import com.pos.sdk.cardreader.PosMifareCardReader;
import com.pos.sdk.cardreader.PosPiccCardReader;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.utils.PosByteArray;

public class CardReader {

    /**
     * The four enable flags decide which readers are opened, polled and closed. Every open, detect
     * and stop step checks them.
     */
    private boolean ifMagCard = false;
    private boolean ifIccCard = false;
    private boolean ifPiccCard = false;
    private boolean ifM1Card = false;
    private long beginTime = 0;
    /**
     * Seconds. The detection loops multiply it by 1000. A value of 0 means no time limit in detect
     * and an immediate timeout in detect_new.
     */
    private int timeout = 60;
    private PosMagCardReader magCardReader = null;
    private PosIccCardReader iccCardReader = null;
    private PosPiccCardReader piccCardReader = null;
    private PosMifareCardReader mifareCardReader = null;
    private PosEmvCoreManager.EventListener listener = null;
    /**
     * Set by stopDetect and remove, and read by the polling thread on each pass as its signal to
     * stop.
     */
    private boolean ifStop = false;

    public CardReader()
    {
        ifStop = false;
        // All readers come from the PosCardReaderManager built from the context held in
        // GlobalTransData. The other constructors repeat this step.
        magCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMagCardReader();
        iccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getIccCardReader();
        piccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getPiccCardReader();
        mifareCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMifareCardReader();
    }

    public CardReader(boolean ifMagCard, boolean ifIccCard, boolean ifPiccCard, boolean ifM1Card)
    {
        this.ifMagCard = ifMagCard;
        this.ifIccCard = ifIccCard;
        this.ifPiccCard = ifPiccCard;
        this.ifM1Card = ifM1Card;
        ifStop = false;
        magCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMagCardReader();
        iccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getIccCardReader();
        piccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getPiccCardReader();
        mifareCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMifareCardReader();
    }

    public CardReader(boolean ifMagCard, boolean ifIccCard, boolean ifPiccCard, boolean ifM1Card, int timeout)
    {
        this.ifMagCard = ifMagCard;
        this.ifIccCard = ifIccCard;
        this.ifPiccCard = ifPiccCard;
        this.ifM1Card = ifM1Card;
        this.timeout = timeout;
        ifStop = false;
        magCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMagCardReader();
        iccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getIccCardReader();
        piccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getPiccCardReader();
        mifareCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMifareCardReader();
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Clears every flag. The next detect or detect_new call then finds none selected and falls
     * back to mag, ICC and PICC.
     */
    public void resetCards()
    {
        LogUtil.si(this.getClass(),"resetCards>>>");
        ifIccCard = false;
        ifM1Card = false;
        ifMagCard = false;
        ifPiccCard = false;
    }

    public void setMag(boolean set)
    {
        LogUtil.si(this.getClass(),"设置支持磁条卡");
        LogUtil.si(this.getClass(),"Set up the support magnetic stripe card");
        ifMagCard = set;
    }

    public void setIcc(boolean set)
    {
        LogUtil.si(this.getClass(),"设置支持IC卡");
        LogUtil.si(this.getClass(),"Set up the support IC card");
        ifIccCard = set;
    }

    public void setPicc(boolean set)
    {
        LogUtil.si(this.getClass(),"设置支持PICC卡");
        LogUtil.si(this.getClass(),"Set up support for PICC card");
        ifPiccCard = set;
    }

    public void setM1(boolean set)
    {
        LogUtil.si(this.getClass(),"设置支持M1卡");
        LogUtil.si(this.getClass(),"Set up the M1 card");
        ifM1Card = set;
    }

    /**
     * Opens each enabled reader, records the start time and starts a polling thread, then returns
     * 0 at once. The result arrives only through the listener: onCardDetected with 4 for
     * magstripe, 1 for ICC, 2 for PICC or 8 for M1, or onError.
     */
    public int detect(PosEmvCoreManager.EventListener listener)
    {
        this.listener = listener;
        // With no reader selected, the defaults are magstripe, ICC and PICC. M1 is not included.
        if(!ifMagCard && !ifIccCard && !ifPiccCard && !ifM1Card)
        {
            LogUtil.si(this.getClass(),"没有需要寻的卡，使用默认选项");
            LogUtil.si(this.getClass(),"There is no need to find the card，using default options");
            ifMagCard = true;
            ifIccCard = true;
            ifPiccCard = true;
        }
        // Cleared before polling starts, so an ifStop left over from an earlier stop does not end
        // the new session at once.
        ifStop = false;
        beginTime = System.currentTimeMillis();
        if(ifMagCard)
        {
            LogUtil.si(this.getClass(),"打开mag");
            LogUtil.si(this.getClass(),"Open the mag");
            magCardReader.open();
        }
        if(ifIccCard)
        {
            LogUtil.si(this.getClass(),"打开icc");
            LogUtil.si(this.getClass(),"Open the ICC");
            iccCardReader.open();
        }
        if(ifPiccCard)
        {
            LogUtil.si(this.getClass(),"打开picc");
            LogUtil.si(this.getClass(),"Open the picc");
            // Sets the contactless LED display to its ready-to-read state before the PICC reader
            // opens.
            ContactlessLedDisplay.EventNameReadyRead();
            piccCardReader.open();
        }
        if(ifM1Card)
        {
            LogUtil.si(this.getClass(),"打开m1");
            LogUtil.si(this.getClass(),"Open the m1");
            mifareCardReader.open();
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass checks in a fixed priority. Magstripe comes first, then ICC; PICC is
                // checked only when neither of those was found in that pass. M1 is checked on its
                // own every pass. The first hit closes the other readers and then calls the
                // listener.
                do {
                    if(ifMagCard && magCardReader.detect() == 0)
                    {
                        LogUtil.si(this.getClass(),"检测到磁条卡");
                        LogUtil.si(this.getClass(),"Detect the magnetic stripe card");
                        stopIcc();
                        stopM1();
                        stopPicc();
                        listener.onCardDetected(null, 4);
                        return;
                    }else if(ifIccCard && iccCardReader.detect() == 0)
                    {
                        LogUtil.si(this.getClass(),"检测到ICC卡");
                        LogUtil.si(this.getClass(),"Detect the ICC card");
                        stopMag();
                        stopM1();
                        stopPicc();
                        listener.onCardDetected(null, 1);
                        return;
                    }
                    else if(ifPiccCard)
                    {
                        // Unlike detect_new, this PICC detect takes a string argument and looks at
                        // result codes other than 0.
                        int detectResult = piccCardReader.detect(Integer.toString(1));
                        LogUtil.se(this.getClass(),"piccCardReader.detect():" + detectResult);
                        if(detectResult == 0)
                        {
                            LogUtil.si(this.getClass(), "检测到PICC卡");
                            LogUtil.si(this.getClass(), "The PICC card is detected");
                            stopMag();
                            stopIcc();
                            stopM1();
                            listener.onCardDetected(null, 2);
                            return;
                        }
                        else if(detectResult == 62332 || detectResult == 62532)
                        {
                            listener.onError(null, 83, 83);  //多卡错误
                            return;
                        }
                    }
                    if(ifM1Card && mifareCardReader.detect() == 0)
                    {
                        LogUtil.si(this.getClass(),"检测到M1卡");
                        LogUtil.si(this.getClass(),"The M1 card is detected");
                        stopMag();
                        stopIcc();
                        stopPicc();
                        listener.onCardDetected(null, 8);
                        return;
                    }
                    // Checked only after the card checks, so a card found in the same pass as the
                    // deadline still counts as detected. Timeout closes every enabled reader,
                    // reports error 1 and turns off the contactless LEDs.
                    if(isTimeout(beginTime, timeout * 1000))
                    {
                        stopDetect();
                        listener.onError(null, 1, 1);
                        ContactlessLedDisplay.closeAll();
                        return;
                    }else if(ifStop){
                        stopDetect();
                        return;
                    }
                }while (true);
            }
        });
        thread.start();
        return 0;
    }

    /**
     * Same flow as detect, with these differences. PICC detect takes no argument and has no
     * multi-card branch. M1 is part of the else-if chain, so it is checked only when the other
     * three miss in a pass. A timeout of 0 ends the session after the first pass.
     */
    public int detect_new(PosEmvCoreManager.EventListener listener)
    {
        Log.d("CardReader","card detect_new");
        this.listener = listener;
        if(!ifMagCard && !ifIccCard && !ifPiccCard && !ifM1Card)
        {
            LogUtil.si(this.getClass(),"没有需要寻的卡，使用默认选项");
            LogUtil.si(this.getClass(),"There is no need to find the card，using default options");
            ifMagCard = true;
            ifIccCard = true;
            ifPiccCard = true;
        }
        ifStop = false;
        beginTime = System.currentTimeMillis();
        if(ifMagCard)
        {
            LogUtil.si(this.getClass(),"打开mag");
            LogUtil.si(this.getClass(),"Open the mag");
            magCardReader.open();
        }
        if(ifIccCard)
        {
            LogUtil.si(this.getClass(),"打开icc");
            LogUtil.si(this.getClass(),"Open the ICC");
            iccCardReader.open();
        }
        if(ifPiccCard)
        {
            LogUtil.si(this.getClass(),"打开picc");
            LogUtil.si(this.getClass(),"Open the picc");
            ContactlessLedDisplay.EventNameReadyRead();
            piccCardReader.open();
        }
        if(ifM1Card)
        {
            LogUtil.si(this.getClass(),"打开m1");
            LogUtil.si(this.getClass(),"Open the m1");
            mifareCardReader.open();
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                do {
                    if(ifMagCard && magCardReader.detect() == 0)
                    {
                        LogUtil.si(this.getClass(),"检测到磁条卡");
                        LogUtil.si(this.getClass(),"Detect the magnetic stripe card");
                        stopIcc();
                        stopM1();
                        stopPicc();
                        listener.onCardDetected(null, 4);
                        return;
                    }else if(ifIccCard && iccCardReader.detect() == 0)
                    {
                        LogUtil.si(this.getClass(),"检测到ICC卡");
                        LogUtil.si(this.getClass(),"Detect the ICC card");
                        stopMag();
                        stopM1();
                        stopPicc();
                        listener.onCardDetected(null, 1);
                        return;
                    }
                    else if(ifPiccCard && piccCardReader.detect() == 0)
                    {
                        LogUtil.si(this.getClass(),"检测到PICC卡");
                        LogUtil.si(this.getClass(),"The PICC card is detected");
                        stopMag();
                        stopIcc();
                        stopM1();
                        listener.onCardDetected(null, 2);
                        return;
                    }
                    else if(ifM1Card && mifareCardReader.detect() == 0)
                    {
                        LogUtil.si(this.getClass(),"检测到M1卡");
                        LogUtil.si(this.getClass(),"The M1 card is detected");
                        stopMag();
                        stopIcc();
                        stopPicc();
                        listener.onCardDetected(null, 8);
                        return;
                    }
                    // Since isTimeout treats 0 as "never", this check is what makes timeout 0 mean
                    // a single polling pass, which reports error 1 without the LED closeAll.
                    if(timeout == 0)
                    {
                        stopDetect();
                        listener.onError(null, 1, 1);
                        return;
                    }
                    if(isTimeout(beginTime, timeout * 1000))
                    {
                        stopDetect();
                        listener.onError(null, 1, 1);
                        ContactlessLedDisplay.closeAll();
                        return;
                    }else if(ifStop){
                        return;
                    }
                }while (true);
            }
        });
        thread.start();
        return 0;
    }

    /**
     * ifStop is set before the readers are closed, so the polling thread leaves at its next check.
     * Only readers whose flag is set are closed.
     */
    public void stopDetect()
    {
        ifStop = true;
        if(ifMagCard)
        {
            LogUtil.si(this.getClass(),"关闭mag");
            LogUtil.si(this.getClass(),"Close the mag");
            magCardReader.close();
        }
        if(ifIccCard)
        {
            LogUtil.si(this.getClass(),"关闭icc");
            LogUtil.si(this.getClass(),"Close the icc");
            iccCardReader.close();
        }
        if(ifPiccCard)
        {
            LogUtil.si(this.getClass(),"关闭picc");
            LogUtil.si(this.getClass(),"Close the picc");
            // The contactless reader is told to drop the card before it is closed, both here and
            // in stopPicc.
            piccCardReader.removeCard();
            piccCardReader.close();
        }
        if(ifM1Card)
        {
            LogUtil.si(this.getClass(),"关闭m1");
            LogUtil.si(this.getClass(),"Close the m1");
            mifareCardReader.close();
        }
    }


    /**
     * The four single-reader stop methods close their reader only if its flag is set. After
     * resetCards they do nothing.
     */
    public void stopMag()
    {
        if(ifMagCard)
        {
            LogUtil.si(this.getClass(),"关闭mag");
            LogUtil.si(this.getClass(),"Close the mag");
            magCardReader.close();
        }
    }

    public void stopIcc()
    {
        if(ifIccCard)
        {
            LogUtil.si(this.getClass(),"关闭icc");
            LogUtil.si(this.getClass(),"Close the icc");
            iccCardReader.close();
        }
    }

    public void stopPicc()
    {
        if(ifPiccCard)
        {
            LogUtil.si(this.getClass(),"关闭picc");
            LogUtil.si(this.getClass(),"Close the picc");
            piccCardReader.removeCard();
            piccCardReader.close();
        }
    }

    public void stopM1()
    {
        if(ifM1Card)
        {
            LogUtil.si(this.getClass(),"关闭m1");
            LogUtil.si(this.getClass(),"Close the m1");
            mifareCardReader.close();
        }
    }

    /**
     * Sends GET DATA (class 0x80, instruction 0xCA) with the tag split into P1 as the high byte
     * and P2 as the low byte, followed by Le 0x00.
     */
    public byte[] EmvGetDataIcc(int EMV_TagID){
        byte cmdbuf[] = new byte[5];
        cmdbuf[0] = (byte) 0x80;
        cmdbuf[1] = (byte) 0xCA;
        // Example: tag 0x9F36 gives the command 80 CA 9F 36 00.
        cmdbuf[2] = (byte) (EMV_TagID>>8);
        cmdbuf[3] = (byte) EMV_TagID;
        cmdbuf[4] = (byte) 0x00;
        LogUtil.si(this.getClass(),"[EmvGetData]:cmdbuf " + BCDHelper.hex2DebugHexString(cmdbuf, cmdbuf.length));
        ApduResult apduResult = transmitApduToIcc(cmdbuf);
        if(apduResult!=null){
            LogUtil.si(this.getClass(),"[EmvGetData]:apduResult " + BCDHelper.hex2DebugHexString(apduResult.getRep().buffer, apduResult.getRep().len));
            // The reply is read as two tag bytes, one length byte at index 2, then the value. For
            // a reply 9F 36 02 00 1A ..., the method returns {00, 1A}. A failed transmit returns
            // null.
            byte emvData[] = new byte[apduResult.getRep().buffer[2]];
            System.arraycopy(apduResult.getRep().buffer, 3, emvData, 0, apduResult.getRep().buffer[2]);
            return emvData;
        }
        return null;
    }

    /**
     * Builds the same GET DATA command as EmvGetDataIcc and parses the reply the same way, but
     * sends it through the contactless reader.
     */
    public byte[] EmvGetDataPicc(int EMV_TagID){
        byte cmdbuf[] = new byte[5];
        cmdbuf[0] = (byte) 0x80;
        cmdbuf[1] = (byte) 0xCA;
        cmdbuf[2] = (byte) (EMV_TagID>>8);
        cmdbuf[3] = (byte) EMV_TagID;
        cmdbuf[4] = (byte) 0x00;
        LogUtil.si(this.getClass(),"[EmvGetData]:cmdbuf " + BCDHelper.hex2DebugHexString(cmdbuf, cmdbuf.length));
        ApduResult apduResult = transmitApduToPicc(cmdbuf);
        if(apduResult!=null){
            LogUtil.si(this.getClass(),"[EmvGetData]:apduResult " + BCDHelper.hex2DebugHexString(apduResult.getRep().buffer, apduResult.getRep().len));
            byte emvData[] = new byte[apduResult.getRep().buffer[2]];
            System.arraycopy(apduResult.getRep().buffer, 3, emvData, 0, apduResult.getRep().buffer[2]);
            return emvData;
        }
        return null;
    }

    public ApduResult transmitApduToIcc(byte[] apdu){
        PosByteArray req=new PosByteArray();
        PosByteArray rep=new PosByteArray();
        // Any non-zero return from the reader gives null instead of a result. The EmvGetData
        // methods pass that null on to their callers.
        int ret=iccCardReader.transmitApdu(apdu, req, rep);
        LogUtil.i(this.getClass(),"transmitApduToCard = " + ret);
        if (ret != 0) {
            return null;
        }
        return new ApduResult(req, rep);
    }

    public ApduResult transmitApduToPicc(byte[] apdu){
        PosByteArray req=new PosByteArray();
        PosByteArray rep=new PosByteArray();
        int ret=piccCardReader.transmitApdu(apdu, req, rep);
        LogUtil.i(this.getClass(),"transmitApduToCard = " + ret);
        if (ret != 0) {
            return null;
        }
        return new ApduResult(req, rep);
    }

    public byte[] getMagData(int track)
    {
        // Returns the reader's raw data for the given track number as it is, with no checks here.
        return magCardReader.getTraceData(track);
    }

    public PosCardReaderInfo getM1cardinfo()
    {
        return mifareCardReader.getCardReaderInfo();
    }

    /**
     * Only raises the stop flag. The polling thread notices it on its next pass, and only after
     * the card checks in that pass.
     */
    public void remove(){
        ifStop = true;
    }

    /**
     * Zero means no limit. Otherwise the elapsed time must be strictly greater than the limit:
     * with beginTime 1000 and a limit of 60000, this is true once the clock passes 61000.
     */
    private boolean isTimeout(long beginTime, int timeoutMillis) {
        if(0 == timeoutMillis) {
            return false;
        } else {
            return System.currentTimeMillis() - beginTime > (long)timeoutMillis;
        }
    }

}
