/*
 * Connects a contactless payment kernel to the app. CallbackProcessKernel receives a command id
 * plus hex-text TLV data and answers each case with hex TLV text, or forwards results through
 * PbocCallbackHandler. Several callbacks block their thread on a bounded queue until the app
 * pushes data through a static entry point (startGPO, startGAC, startAfterReadRecord,
 * setSecondTapCardTimeOut, setContactlessOnlineResult), so each wait needs a matching push. The
 * static mKernelCommand carries the kernel type and restart flags between KernelStart,
 * TransmitApduKernel and DisplayTransReport. Final outcomes become card fields, track 2 and a
 * rebuilt field 55 TLV block before the app is notified.
 */
package com.bw.jni;

import android.content.Intent;
import android.os.Bundle;

import com.tormerix.define.FieldInfo;
import com.tormerix.define.InputPBOCOnlineData;
import com.tormerix.define.OutputQPBOCResult;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.pboc.PbocCallbackHandler;
import com.tormerix.pboc.QPbocActivity;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.DES3Utils;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.SpFunctions;
import com.tormerix.utils.StringUtil;
import com.tormerix.utils.StringUtils;
import com.bw.jni.entity.KernelType;
import com.bw.jni.entity.RuPayPRMacqParam;
import com.bw.jni.entity.RuPayServicesParam;
import com.bw.jni.entity.StartKernel;
import com.bw.jni.message.KernelDataRecord;
import com.bw.jni.message.OutcomeParameterSet;
import com.bw.jni.message.UserInterfaceRequestData;
import com.bw.jni.util.BCDHelper;
import com.bw.jni.util.tlv.BerTag;
import com.bw.jni.util.tlv.BerTlv;
import com.bw.jni.util.tlv.BerTlvBuilder;
import com.bw.jni.util.tlv.BerTlvParser;
import com.bw.jni.util.tlv.BerTlvs;
import com.bw.jni.util.tlv.HexUtil;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.cardreader.PosPiccCardReader;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;
import com.pos.sdk.utils.PosUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One instance holds field55, while all flags and queues are static. Every instance therefore
 * shares the same handoffs, and a value pushed by the app is taken by whichever instance is
 * waiting.
 */
public class KernelFun implements IKernelFun {
    private static final String TAG = "KernelFun";
    /**
     * Shared by the callbacks and KernelStart. The kernel type written by the -29 callback and the
     * restart flag raised by TransmitApduKernel are read later from other methods, which is why
     * the field is volatile.
     */
    public static volatile KernelCommand mKernelCommand = new KernelCommand();
    /**
     * Each queue passes one value from the app side to a callback that polls it. Capacity is 10,
     * and LinkedBlockingQueue.add throws IllegalStateException when the queue is full. Values
     * pushed while nothing is waiting stay queued, and the next wait takes the oldest one first.
     */
    private static BlockingQueue<InputPBOCOnlineData> InpHandleQueue = new LinkedBlockingQueue<InputPBOCOnlineData>(
            10);
    /**
     * Consumed only by SecondTapCard, which parses the value as seconds.
     */
    private static BlockingQueue<String> tapCardQueue = new LinkedBlockingQueue<String>(
            10);
    /**
     * Consumed only by setBeforGPO; both startGPO overloads feed it.
     */
    private static BlockingQueue<String> beforeGPO = new LinkedBlockingQueue<String>(
            10);
    /**
     * Consumed only by setBeforGAC.
     */
    private static BlockingQueue<String> beforeGAC = new LinkedBlockingQueue<String>(
            10);
    /**
     * Consumed only by setAfterReadRecord.
     */
    private static BlockingQueue<String> afterReadRecord = new LinkedBlockingQueue<String>(
            10);
    /**
     * Replaced by setF55_BILL and read right afterwards by OutcomeParameterFun and
     * TransactionAuthRequset. It stays null until setF55_BILL has run once on this instance.
     */
    FieldInfo field55 = null;

    // 终端和收单行在线数据
    public static void setContactlessOnlineResult(Intent in) {
        // Wraps the host response Intent. TransactionAuthRequset polls this queue once a second
        // and turns the first entry into its DF0B/DF0C/DF0E reply.
        InputPBOCOnlineData input = new InputPBOCOnlineData(in);
        InpHandleQueue.add(input);
    }

    // 中止非接业务
    private static volatile boolean TransRestart = false;

    public static void stopContactlessTrans() {
        // Takes effect only while TransactionAuthRequset is waiting. That method clears the flag
        // before it starts waiting, so a call made earlier is discarded.
        TransRestart = true;
    }

    //提供生产第二次嗡嗡对外接口
    public static void setSecondTapCardTimeOut(String msg) {
        // msg must be a decimal number of seconds. SecondTapCard parses it with Integer.parseInt
        // and uses it as the card detection window, so "5" gives 5000 ms.
        tapCardQueue.add(msg);
    }

    //提供GPO前启动接口
    public static void startGPO(String data) {
        // The string goes back unchanged to the kernel as the answer to the -25 callback, so it
        // should already be hex TLV text.
        beforeGPO.add(data);
    }

    /**
     * Brings the key to a 3DES length first. An 8-byte key is repeated into 16 bytes (K then K
     * again), 16 bytes are copied, and 24 bytes are used as given. Any other length, or null,
     * throws IllegalArgumentException naming the length, with null reported as 0.
     */
    public static byte[] getKcv(byte[] key) throws Exception {

        byte[] dataBlock = new byte[8];
        byte[] defKey = new byte[16];
        if (key != null && key.length == 8) {
            System.arraycopy(key, 0, defKey, 0, 8);
            System.arraycopy(key, 0, defKey, 8, 8);
        } else if (key != null && key.length == 16) {
            System.arraycopy(key, 0, defKey, 0, 16);
        } else if (key != null && key.length == 24) {
            defKey = key;
        } else {
            throw new IllegalArgumentException("bad key length " + (key == null ? 0 : key.length));
        }

        // 用密钥对全零数据块做3DES加密
        byte[] encResult = DES3Utils.encryptMode(defKey, dataBlock);
        // 取加密结果的前三个字节
        byte[] kcvBytes = new byte[3];
        // Only the first 3 bytes of the 8-byte cipher block form the returned check value.
        System.arraycopy(encResult, 0, kcvBytes, 0, 3);
        return kcvBytes;
    }

    /**
     * Reads a stored key by a name made of the index followed by CUSTOMIZE_KEY.key; index 3 gives
     * "3CUSTOMIZE_KEY.key". The two validate calls run first and may throw. A non-zero
     * PedGetKeyEntry result returns null instead of throwing, so callers must check for null.
     */
    private static byte[] GetKeyBytes(int KeyIndex) throws Exception {
        AppTools.validateSdkVersion("2.0.17_20161222");
        AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());
        PosSecurityManager mPosSecurityManager = PosSecurityManager.getDefault();
        String KeyName = KeyIndex + "CUSTOMIZE_KEY.key";
        PosByteArray KeyBytes = new PosByteArray();
        int ret = mPosSecurityManager.PedGetKeyEntry(KeyName, KeyBytes);
        if (ret == 0) {
            return KeyBytes.buffer;
        } else {
            return null;
        }

    }

    /**
     * Same handoff as startGPO(String), but first appends a RuPay service block. Keys are read
     * from the security store by index and nested as DF77 { 9F06 RuPayPRMISSKey, 9F08 service
     * params }, then appended as hex text. data must itself be hex TLV text for the combined
     * string to stay parseable.
     */
    public static void startGPO(String data, Bundle config) throws Exception {
        byte[] PRMISSKeyBytes;
        String RuPayPRMISSKey = "";
        String RuPayServiceID = "";
        String RuPayServiceQualifier = "";
        String RuPayServiceData = "";

        RuPayServicesParam mRuPayServicesParam = new RuPayServicesParam();

        //设置匹配接收区域
        RuPayPRMacqParam[] mRuPayPRMacqParamsIndex = new RuPayPRMacqParam[10];

        // When the key is absent or unreadable, RuPayPRMISSKey stays empty. The 9F06 element is
        // then left out entirely rather than sent with an empty value.
        if (config.containsKey("RUPAY_PRMISSKEY_INDEX")) {
            int index = config.getInt("RUPAY_PRMISSKEY_INDEX");
            PRMISSKeyBytes = GetKeyBytes(index);
            if (PRMISSKeyBytes != null) {
                // The raw key bytes become hex text here and are turned back into bytes when the
                // 9F06 TLV is built.
                RuPayPRMISSKey = BCDHelper.bcdToString(PRMISSKeyBytes, 0, PRMISSKeyBytes.length);
            }
        }

        if (config.containsKey("RUPAY_SERVICE_PRMACQ_INDEX_ARRAY")) {
            int[] IndexArray = config.getIntArray("RUPAY_SERVICE_PRMACQ_INDEX_ARRAY");
            // Slot i of the ten-entry array gets PRMacq index i+1. An index array {5, 9} fills
            // slot 0 with index 1 and slot 1 with index 2. A key that cannot be read leaves its
            // slot null, and later numbering does not shift. At most ten indexes fit the array.
            for (int i = 0; i < IndexArray.length; i++) {
                byte[] PRMacqKeyBytes = GetKeyBytes(IndexArray[i]);
                if (PRMacqKeyBytes != null) {

                    RuPayPRMacqParam mRuPayPRMacqParams = new RuPayPRMacqParam();
                    mRuPayPRMacqParams.setM_PRMacqIndex((byte) (i + 1));
                    mRuPayPRMacqParams.setM_PRMacqKey(PRMacqKeyBytes);
                    // The KCV comes from the same bytes stored as the key. Each stored key must
                    // therefore be 8, 16 or 24 bytes long, or getKcv throws out of startGPO.
                    mRuPayPRMacqParams.setM_PRMacqKCV(getKcv(PRMacqKeyBytes));
                    mRuPayPRMacqParamsIndex[i] = mRuPayPRMacqParams;
                }
            }
        }

        if (config.containsKey("RUPAY_SERVICE_DATA")) {
            RuPayServiceData = config.getString("RUPAY_SERVICE_DATA");
        }
        if (config.containsKey("RUPAY_SERVICE_ID")) {
            RuPayServiceID = config.getString("RUPAY_SERVICE_ID");
        }
        if (config.containsKey("RUPAY_SERVICE_QUALIFIER")) {
            RuPayServiceQualifier = config.getString("RUPAY_SERVICE_QUALIFIER");
        }

        // The service is always marked active, whichever config keys were present. Service data
        // and qualifier are set only when non-empty hex text was supplied.
        mRuPayServicesParam.setM_Active(true);
        mRuPayServicesParam.setM_ServiceID(RuPayServiceID);
        mRuPayServicesParam.setM_RuPayPRMacqParams(mRuPayPRMacqParamsIndex);
        if (!StringUtils.isEmpty(RuPayServiceData)) {
            mRuPayServicesParam.setM_ServiceData(BCDHelper.StrToBCD(RuPayServiceData));
        }
        if (!StringUtils.isEmpty(RuPayServiceQualifier)) {
            mRuPayServicesParam.setM_ServiceQualifier(BCDHelper.StrToBCD(RuPayServiceQualifier));
        }

        byte[] mRuPayServicesParamBytes = mRuPayServicesParam.build();

        BerTlvBuilder mBerTlvBuilder1 = new BerTlvBuilder();

        // RuPayPRMISSKey
        if (!StringUtils.isEmpty(RuPayPRMISSKey)) {
            mBerTlvBuilder1.addBerTlv(new BerTlv(new BerTag("9F06"), BCDHelper.StrToBCD(RuPayPRMISSKey)));
        }

        // RuPayServices
        mBerTlvBuilder1.addBerTlv(new BerTlv(new BerTag("9F08"), mRuPayServicesParamBytes));

        // The inner list is wrapped as the value of DF77, so exactly one top-level element is
        // appended to data.
        byte[] RuPayPaymentService = mBerTlvBuilder1.buildArray();
        BerTlvBuilder mBerTlvBuilder2 = new BerTlvBuilder();

        //add RuPayPaymentService
        mBerTlvBuilder2.addBerTlv(new BerTlv(new BerTag("DF77"), RuPayPaymentService));
        byte[] bytesInput = mBerTlvBuilder2.buildArray();
        // Hex text is concatenated here, and setBeforGPO takes the result from the queue.
        beforeGPO.add(data + BCDHelper.bcdToString(bytesInput, 0, bytesInput.length));
    }

    //提供GAC前启动接口
    public static void startGAC(String data) {
        beforeGAC.add(data);
    }

    //提供ReadRecord后前启动接口
    public static void startAfterReadRecord(String data) {
        afterReadRecord.add(data);
    }

    @Override
    public void KernelStart(byte[] dataIn, byte[] paramIn) {
        // Clears the restart-transaction flag left by any earlier run before the kernel starts, so
        // a stale true cannot leak into this transaction.
        mKernelCommand.setRestartTransact(false);
        BwKernel.StartKernel(dataIn.length, dataIn, paramIn);
        // isKernelRestart is raised by TransmitApduKernel when an APDU exchange fails. It is
        // cleared here and, after a 100 ms pause, turned into setRestartTransact(true), which is
        // how the caller sees that the transaction must run again.
        if (mKernelCommand.isKernelRestart()) {
            mKernelCommand.setKernelRestart(false);
            // 设置错误消息
            final UserInterfaceRequestData mInterfaceDate = new UserInterfaceRequestData();

            mInterfaceDate.MessageIdentifier = 28;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            //终端重置流程标志
            mKernelCommand.setRestartTransact(true);
        }
        // Detect run is cleared on every exit, whether or not a restart was requested.
        mKernelCommand.setDetectRun(false);
    }

    @Override
    public void KernelClear() {
        // Resets only the detect and restart-transaction flags; kernel type and the kernel restart
        // request keep their values.
        mKernelCommand.setDetectRun(false);
        mKernelCommand.setRestartTransact(false);
    }

    public void ShowView(byte MessageID) {
        final UserInterfaceRequestData mInterfaceDate = new UserInterfaceRequestData();
        mInterfaceDate.MessageIdentifier = MessageID;
    }

    /**
     * Sends notification 15, then polls every second until setSecondTapCardTimeOut supplies a
     * value; this wait has no overall limit. The value becomes the detection window for
     * detectRFCard, whose result is the callback's answer. An interruption returns null.
     */
    public String SecondTapCard() {
        PbocCallbackHandler.getInstence().notifyResult(15);
        String str_timeout = null;
        try {
            while (true) {
                str_timeout = tapCardQueue.poll(1, TimeUnit.SECONDS);
                LogUtil.si(this.getClass(), "str_timeout = " + str_timeout);
                if (str_timeout != null) {
                    break;
                }
            }
            // A non-numeric value throws NumberFormatException out of the callback, because only
            // InterruptedException is caught.
            int timeout = Integer.parseInt(str_timeout);
            LogUtil.si(this.getClass(), "timeout = " + timeout);
            return detectRFCard(timeout);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null at once when the before-callback feature is off, so the kernel gets no data.
     * Otherwise it sends the kernel data to the app with code 20 and polls each second, with no
     * limit, until startGPO queues a reply. That reply is returned as the callback's answer.
     */
    private String setBeforGPO(byte[] outdata, int outlen) {
        LogUtil.si(this.getClass(), "isIfSupportContactLessBeforCallBack:" + Property.getInstance().isIfSupportContactLessBeforCallBack());
        if (!Property.getInstance().isIfSupportContactLessBeforCallBack()) {
            return null;
        }
        OutputQPBOCResult output = new OutputQPBOCResult(new Intent());
        output.setKernelData(outdata);
        PbocCallbackHandler.getInstence().notifyResult(20, output.getIntent());
        String str_timeout = null;
        try {
            while (true) {
                str_timeout = beforeGPO.poll(1, TimeUnit.SECONDS);
                LogUtil.si(this.getClass(), "setBeforGPO tlvData = " + str_timeout);
                if (str_timeout != null) {
                    break;
                }
            }
            return str_timeout;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return str_timeout;
    }


    /**
     * Same pattern as setBeforGPO, but notifies with code 21 and waits for startGAC.
     */
    private String setBeforGAC(byte[] outdata, int outlen) {
        LogUtil.si(this.getClass(), "isIfSupportContactLessBeforCallBack:" + Property.getInstance().isIfSupportContactLessBeforCallBack());
        if (!Property.getInstance().isIfSupportContactLessBeforCallBack()) {
            return null;
        }
        OutputQPBOCResult output = new OutputQPBOCResult(new Intent());
        output.setKernelData(outdata);
        PbocCallbackHandler.getInstence().notifyResult(21, output.getIntent());
        String str_timeout = null;
        try {
            while (true) {
                str_timeout = beforeGAC.poll(1, TimeUnit.SECONDS);
                LogUtil.si(this.getClass(), "setBeforGAC tlvData = " + str_timeout);
                if (str_timeout != null) {
                    break;
                }
            }
            return str_timeout;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return str_timeout;
    }

    /**
     * Same pattern as setBeforGPO, but notifies with code 23 and waits for startAfterReadRecord.
     */
    private String setAfterReadRecord(byte[] outdata, int outlen) {
        LogUtil.si(this.getClass(), "isIfSupportContactLessBeforCallBack:" + Property.getInstance().isIfSupportContactLessBeforCallBack());
        if (!Property.getInstance().isIfSupportContactLessBeforCallBack()) {
            return null;
        }
        OutputQPBOCResult output = new OutputQPBOCResult(new Intent());
        output.setKernelData(outdata);
        PbocCallbackHandler.getInstence().notifyResult(23, output.getIntent());
        String str_timeout = null;
        try {
            while (true) {
                str_timeout = afterReadRecord.poll(1, TimeUnit.SECONDS);
                LogUtil.si(this.getClass(), "setAfterReadRecord tlvData = " + str_timeout);
                if (str_timeout != null) {
                    break;
                }
            }
            return str_timeout;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return str_timeout;
    }

    /**
     * Measures the window from entry, so the time spent reopening the reader counts against
     * timeout. Returns null when there is no reader, open fails, or no card answers within the
     * window.
     */
    private String detectRFCard(final int timeout) {
        long before = System.currentTimeMillis();
        PosPiccCardReader mPiccCardReader = PosCardReaderManager.getDefault(GlobalTransData
                .getInstance().mContext).getPiccCardReader();

        if (mPiccCardReader == null) {
            return null;
        }

        // Closing before open starts detection from a fresh reader session, whatever state an
        // earlier transaction left the reader in.
        mPiccCardReader.close();
        LogUtil.si(getClass(), "open() ");
        int ret = mPiccCardReader.open();
        if (ret != 0) {
            return null;
        }

        LogUtil.si(getClass(), "detect() ");
        // Polls detect() every 50 ms while the elapsed time is at most timeout*1000 ms. For
        // timeout 5 that allows about a hundred attempts. A result of 0 returns the fixed TLV text
        // DF080101.
        while (System.currentTimeMillis() - before <= (timeout * 1000)) {
            ret = mPiccCardReader.detect();
            if (ret == 0) {
                LogUtil.si(getClass(), "detect() success");
                String response = "DF080101";
                LogUtil.si(getClass(), "return:");
                return response;
            }
            PosUtils.delayms(50);
        }
        LogUtil.si(getClass(), "detect() timeout");
        return null;
    }

    /**
     * Dispatches kernel callbacks by command id. dataOut holds ASCII hex text, which each case
     * turns into bytes with StrToBCD and parses as BER-TLV. The returned String is hex TLV text
     * sent back as the answer, and null means no data.
     */
    @Override
    public String CallbackProcessKernel(int cmdID, byte[] dataOut, int outlen) {
        BerTlvParser mBerTlvParser = new BerTlvParser();
        Integer cmd = new Integer(cmdID);

        LogUtil.si(this.getClass(), "CallbackProcessKernel:" + cmd.byteValue());
        // The whole dataOut array is decoded as text here and in every case, not just its first
        // outlen bytes.
        if (dataOut != null && outlen > 0)
            LogUtil.si(this.getClass(), "CallbackProcessKernel outData: " + new String(dataOut));

        // byteValue narrows the id to a signed byte. cmdID 227 (0xE3) therefore matches case -29,
        // and 212 (0xD4) matches -44. Any id not listed falls through to return null.
        switch (cmd.byteValue()) {
            // 设置内核类型
            case -29: {
                // DF0F holds a mode from 1 to 8 that maps onto KernelType; any other value keeps
                // QuicsKernel. The stored type later selects the RuPay-only paths in
                // OutcomeParameterFun and TransactionAuthRequset, and the Amex track 2 rule in
                // getTr2.
                int kernelMode = mBerTlvParser.parse(BCDHelper.StrToBCD(new String(dataOut))).find(new BerTag("DF0F")).getIntValue();
                KernelType kernelType = KernelType.QuicsKernel;
                LogUtil.si(this.getClass(), LogUtil.LOG_PBOC, "kernelmode" + kernelMode);
                switch (kernelMode) {
                    case 1:
                        kernelType = KernelType.QuicsKernel;
                        break;
                    case 2:
                        kernelType = KernelType.QvsdcKernel;
                        break;
                    case 3:
                        kernelType = KernelType.MastrtKernel;
                        break;
                    case 4:
                        kernelType = KernelType.DiscoveKernel;
                        break;

                    case 5:
                        kernelType = KernelType.AmexKernel;
                        break;

                    case 6:
                        kernelType = KernelType.JCBKernel;
                        break;
                    case 7:
                        kernelType = KernelType.MirKernel;
                        break;

                    case 8:
                        kernelType = KernelType.RupayKernel;
                        break;

                }

                // The app receives the raw mode synchronously with code 13 before the type is
                // stored.
                PbocCallbackHandler.getInstence().notifyResultSynchronized(13, Integer.valueOf(kernelMode));
                mKernelCommand.setKernelType(kernelType);


            }
            break;
            // 显示状态通知
            case -44: {
                LogUtil.si(this.getClass(), "CMD_DISPLAY_TRANS_REPORT: " + new String(dataOut));
                // The hex text is turned into bytes before DisplayTransReport parses the TLVs.
                DisplayTransReport(BCDHelper.StrToBCD(new String(dataOut)));
            }
            break;
            // 设置显示界面
            case -45: {
                // The stored status is later sent as errCode in the declined and error reports.
                byte Status = getUiStatus(dataOut);
                KernelApp.getKernelApp().setStatus(Status);
            }
            break;
            // 获取输入的在线PIN
            case -40: {
                // The tag must be present. find returns null when it is missing, as the check in
                // getUiStatus shows, and the chained call would then throw. The same holds for
                // DF01 and DF03 below.
                BerTlv pinData = mBerTlvParser.parse(BCDHelper.StrToBCD(new String(dataOut))).find(new BerTag("DF09"));
                return CvmOnlinePin(pinData.getTextValue());
            }
            // 传递apdu的命令
            case -30: {
                BerTlv mBerTlv = mBerTlvParser.parse(BCDHelper.StrToBCD(new String(dataOut))).find(new BerTag("DF01"));
                // The DF01 value is the raw APDU passed to the reader. TransmitApduKernel builds
                // the TLV reply.
                return TransmitApduKernel(mBerTlv.getBytesValue());
            }
            // 获取随机数
            case -47: {
                LogUtil.si(this.getClass(), new String(dataOut));
                BerTlv RndLen = mBerTlvParser.parse(BCDHelper.StrToBCD(new String(dataOut))).find(new BerTag("DF03"));
                // DF03 gives the number of random bytes the kernel asks for.
                return RequestUnpredicatableNumber(RndLen.getIntValue());
            }
            // 授权请求
            case -42: {
                LogUtil.si(this.getClass(), "CMD_TRANSACTION_FINACIAL_REQUEST " + new String(BCDHelper.StrToBCD(new String(dataOut))));
                // Passes decoded bytes, not hex text, so TransactionAuthRequset parses the TLVs
                // directly.
                return TransactionAuthRequset(BCDHelper.StrToBCD(new String(dataOut)));
            }
            // 锁定应用DF04
            case -46: {
                // Answers with DF04 holding the single byte 82 and never reads dataOut.
                BerTlvBuilder builder = new BerTlvBuilder();
                builder.addBytes(new BerTag("DF04"), HexUtil.parseHex("82"));
                byte[] lockData = builder.buildArray();
                return BCDHelper.bcdToString(lockData, 0, lockData.length);
            }
            //GPO前的回调
            case -25: {
                return setBeforGPO(dataOut, outlen);
            }
            //GAC前回调
            case -26: {
                return setBeforGAC(dataOut, outlen);
            }
            //ReadRecord后回调
            case -24: {
                return setAfterReadRecord(dataOut, outlen);
            }
            //支持多次嗡嗡回调
            case -41: {
                // Blocks until the app supplies a timeout, then answers with the detection result.
                return SecondTapCard();
            }
        }
        return null;
    }

    /**
     * Reads the UI status from DF01 only when its value is exactly two bytes, returning the second
     * byte; the value 00 1B gives 27. Empty input, a missing DF01 or any other length returns 0.
     */
    private byte getUiStatus(byte[] dataOut) {
        byte Status = 0;
        if (dataOut == null || dataOut.length == 0) {
            return Status;
        }

        LogUtil.si(this.getClass(), "UiStatus:" + new String(dataOut));
        BerTlvParser mBerTlvParser = new BerTlvParser();
        BerTlv mStatus = mBerTlvParser.parse(BCDHelper.StrToBCD(new String(dataOut))).find(new BerTag("DF01"));
        if (mStatus != null) {
            byte[] Data = mStatus.getBytesValue();
            if (Data.length == 2) {
                Status = Data[1];
                LogUtil.si(this.getClass(), "Status:" + Status);
            }
        }
        return Status;
    }

    /**
     * Handles the kernel's final report. 9F72 holds outcome parameters, 9F73 the user interface
     * request, and 9F71 the data record the result handlers parse. The UI message identifier picks
     * the path: 3 offline, 4 online, 5 to 7 declined, 26 or 27 online or offline by outcome
     * status, anything else error. Every path except the error one needs 9F71 and reports code 8
     * with 516 when it is missing.
     */
    public void DisplayTransReport(byte[] dataOut) {
        LogUtil.si(this.getClass(), "DisplayTransReport>>>>1");

        // 如果终端需要重执行，则从这个函数返回
        if (mKernelCommand.isKernelRestart()) {
            // A restart raised by TransmitApduKernel replaces the report: the app receives code 0
            // with the extra code -4 and no card data.
            Intent intent = new Intent();
            intent.putExtra("state", "PBOC");
            intent.putExtra("code", -4);
            PbocCallbackHandler.getInstence().notifyResult(0, intent);
            return;
        }

        BerTlvParser mBerTlvParser = new BerTlvParser();
        BerTlvs mBerTlvs = mBerTlvParser.parse(dataOut);
        KernelDataRecord mPiccData = new KernelDataRecord();
        OutcomeParameterSet mOutcomeParameterSet = null;

        // The outcome set decides the Status checked on the 26/27 path and the CVM copied into
        // every result intent.
        BerTlv mOutcomeParamData = mBerTlvs.find(new BerTag("9F72"));
        if (mOutcomeParamData != null) {
            mOutcomeParameterSet = new OutcomeParameterSet(mOutcomeParamData.getBytesValue());
        } else {
            //没有输出参数时使用默认值
            mOutcomeParameterSet = new OutcomeParameterSet(new byte[8]);
        }
        mPiccData.setOutcomeParamRecord(mOutcomeParameterSet);

        UserInterfaceRequestData mInterfaceDate;

        BerTlv mInterfaceData = mBerTlvs.find(new BerTag("9F73"));
        if (mInterfaceData != null) {
            mInterfaceDate = new UserInterfaceRequestData(mInterfaceData.getBytesValue());
            LogUtil.si(this.getClass(), "mInterfaceRequestData.MessageIdentifier : " + mInterfaceDate.MessageIdentifier);
            LogUtil.si(this.getClass(), "mInterfaceRequestData.Status : " + mInterfaceDate.Status);
        } else {
            //兼容一下，如果UIR没有数据情况的处理
            LogUtil.si(this.getClass(), "mInterfaceRequestData -- default");
            // Without 9F73 the identifier is forced to 29 and Status to 5. Because 29 matches no
            // branch below, such a report always ends on the error path.
            mInterfaceDate = new UserInterfaceRequestData(new byte[22]);
            mInterfaceDate.MessageIdentifier = 29;
            mInterfaceDate.Status = 5;
        }

        //offline
        if (mInterfaceDate.MessageIdentifier == 3) {
            LogUtil.si(this.getClass(), "DisplayTransReport>>>>8");
            // The result handler parses only the 9F71 value, not the whole report.
            BerTlv mApdu = mBerTlvs.find(new BerTag("9F71"));
            if (mApdu == null) {
                PbocCallbackHandler.getInstence().notifyResult(8, Integer.valueOf(516), new Intent());
                return;
            }
            mPiccData.setPiccDataRecord(mApdu.getBytesValue(), dataOut);
            LogUtil.si(this.getClass(), "DisplayTransReport>>>>9");
            OutcomeParameterFunOffline(mOutcomeParameterSet, mApdu.getBytesValue());

            //online
        } else if (mInterfaceDate.MessageIdentifier == 4) {
            LogUtil.si(this.getClass(), "DisplayTransReport>>>>2");
            BerTlv mApdu = mBerTlvs.find(new BerTag("9F71"));
            if (mApdu == null) {
                PbocCallbackHandler.getInstence().notifyResult(8, Integer.valueOf(516), new Intent());
                return;
            }
            mPiccData.setPiccDataRecord(mApdu.getBytesValue(), dataOut);
            LogUtil.si(this.getClass(), "DisplayTransReport>>>>3");
            OutcomeParameterFun(mOutcomeParameterSet, mApdu.getBytesValue());

            //decline
        } else if (mInterfaceDate.MessageIdentifier == 5
                || mInterfaceDate.MessageIdentifier == 6
                || mInterfaceDate.MessageIdentifier == 7) {
            BerTlv mApdu = mBerTlvs.find(new BerTag("9F71"));
            if (mApdu == null) {
                PbocCallbackHandler.getInstence().notifyResult(8, Integer.valueOf(516), new Intent());
                ContactlessLedDisplay.EventNameProcessingError();
                return;
            }

            mPiccData.setPiccDataRecord(mApdu.getBytesValue(), dataOut);
            LogUtil.si(this.getClass(), "DisplayTransReport>>>>9");
            OutcomeParameterFunDeclined(mOutcomeParameterSet, mApdu.getBytesValue(), mInterfaceDate.MessageIdentifier);

        } else if (mInterfaceDate.MessageIdentifier == 26
                || mInterfaceDate.MessageIdentifier == 27) {
            // 输出状态为联机请求时走联机流程
            if (mOutcomeParameterSet.Status == 48) {
                // Status 48 sends identifiers 26 and 27 to the online handler. The return stops
                // the offline handling that follows.
                LogUtil.si(this.getClass(), "DisplayTransReport>>>>4");
                BerTlv mApdu = mBerTlvs.find(new BerTag("9F71"));
                if (mApdu == null) {
                    PbocCallbackHandler.getInstence().notifyResult(8, Integer.valueOf(516), new Intent());
                    return;
                }
                mPiccData.setPiccDataRecord(mApdu.getBytesValue(), dataOut);
                LogUtil.si(this.getClass(), "DisplayTransReport>>>>5");
                OutcomeParameterFun(mOutcomeParameterSet, mApdu.getBytesValue());
                return;
            }
            LogUtil.si(this.getClass(), "DisplayTransReport>>>>6");
            BerTlv mApdu = mBerTlvs.find(new BerTag("9F71"));
            if (mApdu == null) {
                PbocCallbackHandler.getInstence().notifyResult(8, Integer.valueOf(516), new Intent());
                return;
            }
            mPiccData.setPiccDataRecord(mApdu.getBytesValue(), dataOut);
            LogUtil.si(this.getClass(), "DisplayTransReport>>>>7");
            OutcomeParameterFunOffline(mOutcomeParameterSet, mApdu.getBytesValue());
        } else {
            // The record is stored even when 9F71 is missing, leaving an empty record, so later
            // readers of KernelApp see this transaction and not a previous one. The intent carries
            // the UI identifier and the status saved by the -45 callback.
            BerTlv mApdu = mBerTlvs.find(new BerTag("9F71"));
            KernelDataRecord mErrPiccData = new KernelDataRecord();
            if (mApdu != null) {
                mErrPiccData.setPiccDataRecord(mApdu.getBytesValue(), null);
            }
            KernelApp.getKernelApp().setPiccData(mErrPiccData);

            Intent intent = new Intent();
            intent.putExtra("state", "PBOC");
            intent.putExtra("ui_code", mInterfaceDate.MessageIdentifier);
            intent.putExtra("errCode", KernelApp.getKernelApp().getStatus());
            ContactlessLedDisplay.EventNameProcessingError();
            PbocCallbackHandler.getInstence().notifyResult(8, Integer.valueOf(516), intent);
        }
    }

    /**
     * Chooses the track 2 text. With the Amex kernel and a two-byte AIP whose second byte has bit
     * 0x80 clear, DF03 is used; otherwise, or when DF03 is empty, tag 57 is used. Trailing F
     * padding is stripped. AIP "1900" has second byte 0x00, so DF03 is used; AIP "1980" has the
     * bit set, so 57 is used.
     */
    private String getTr2(KernelDataRecord mPiccData) {
        String TR2 = "";
        String aipData = mPiccData.getDataTlv("82");
        LogUtil.si(this.getClass(), "AIP:" + aipData);

        KernelType nowType = mKernelCommand.getKernelType();
        LogUtil.si(this.getClass(), "KernelType:" + nowType);

        if (aipData != null && !aipData.isEmpty() && aipData.length() == 4 && nowType == KernelType.AmexKernel) {
            byte test = BCDHelper.StrToBCD(aipData)[1];
            if ((test & 0b10000000) != 0b10000000) {
                TR2 = AppUtil.removeTailF(mPiccData.getDataTlv("DF03"));
            }
        }
        //优先获取DF03，有DF03则使用DF03内容，没有则使用57内容
        if (TR2 == null || TR2.isEmpty()) {
            //DF03没有数据，使用57内容
            TR2 = AppUtil.removeTailF(mPiccData.getDataTlv("57"));
        }
        return TR2;
    }


    /**
     * Online result. It rebuilds a record from the 9F71 bytes, publishes it to KernelApp, fills
     * the card fields, builds field 55, and notifies code 8 with 518 for RuPay or 64257 for every
     * other kernel.
     */
    private int OutcomeParameterFun(OutcomeParameterSet mOutcomeParameterSet, byte[] dataOut) {
        LogUtil.si(this.getClass(), "OutcomeParameterFun:" + BCDHelper.bcdToString(dataOut, 0, dataOut.length));
        KernelDataRecord mPiccData = new KernelDataRecord();
        OutputQPBOCResult output = new OutputQPBOCResult(new Intent());
        mPiccData.setPiccDataRecord(dataOut, null);
        KernelApp.getKernelApp().setPiccData(mPiccData);

        String tr2_ = getTr2(mPiccData);
        LogUtil.si(this.getClass(), "tr2_ = " + tr2_);

        if (tr2_ != null) {
            // The PAN is the track 2 text before the 'D' separator, so "123456789012D9912" gives
            // "123456789012". The expiry date is parsed from the same text.
            String cardNum = tr2_.substring(0, tr2_.indexOf('D'));
            output.setPAN(cardNum);
            output.setMaskedPAN(DoCardInfoHelper.formatCardNum(cardNum, true));
            output.setTrack(tr2_);
            output.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(tr2_.getBytes()));
        }

        output.setCardSeqNum(mPiccData.getDataTlv("5F34"));
        output.setKernelData(dataOut);
        output.setTCData(BCDHelper.bcdToString(dataOut, 0, dataOut.length));
        LogUtil.si(this.getClass(), "OutcomeParameterFun>>>>" + mOutcomeParameterSet.CVM);
        output.setCvmCode(mOutcomeParameterSet.CVM);
        // setF55_BILL must run before the next line because it replaces field55. The same bytes
        // fill both the 55 field and the IC data.
        setF55_BILL(mPiccData);
        output.set55Field(BCDHelper.bcdToString(field55.content, 0, field55.contentLen));

        output.setICData(BCDHelper.bcdToString(field55.content, 0, field55.contentLen));

        // Beeps only when the EMV beep property is on, using the frequency and duration from
        // Property.
        if (Property.getInstance().isIfSupportEmvBeep()) {
            PosAccessoryManager.getDefault().setBeep(true, Property.BeepFreq, Property.BeepTime);
        }

        if (mKernelCommand.getKernelType().equals(KernelType.RupayKernel)) {
            PbocCallbackHandler.getInstence().notifyResult(8, Integer.valueOf(518), output.getIntent());
        } else {
            PbocCallbackHandler.getInstence().notifyResult(8, Integer.valueOf(64257), output.getIntent());
        }

        ContactlessLedDisplay.EventNameCardReadSuccessfully();
        LogUtil.si(this.getClass(), "Status>>>>" + mOutcomeParameterSet.Status);
        return 0;
    }

    /**
     * Offline result. Card extraction matches the online handler, but no field 55 or TC data is
     * set. It notifies code 8 with 513.
     */
    private int OutcomeParameterFunOffline(OutcomeParameterSet mOutcomeParameterSet, byte[] dataOut) {
        LogUtil.si(this.getClass(), "OutcomeParameterFunOffline:" + BCDHelper.bcdToString(dataOut, 0, dataOut.length));
        KernelDataRecord mPiccData = new KernelDataRecord();
        OutputQPBOCResult output = new OutputQPBOCResult(new Intent());
        mPiccData.setPiccDataRecord(dataOut, null);
        KernelApp.getKernelApp().setPiccData(mPiccData);

        String tr2_ = getTr2(mPiccData);
        LogUtil.si(this.getClass(), "tr2_ = " + tr2_);

        if (tr2_ != null) {
            String cardNum = tr2_.substring(0, tr2_.indexOf('D'));
            output.setPAN(cardNum);
            output.setMaskedPAN(DoCardInfoHelper.formatCardNum(cardNum, true));
            output.setTrack(tr2_);
            output.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(tr2_.getBytes()));
        }

        // The card sequence number comes from 5F34 of the rebuilt record, so it is null-valued
        // when the card omitted it.
        output.setCardSeqNum(mPiccData.getDataTlv("5F34"));
        LogUtil.si(this.getClass(), "Card SN:" + output.getCardSN());
        output.setKernelData(dataOut);

        LogUtil.si(this.getClass(), "OutcomeParameterFun>>>>" + mOutcomeParameterSet.CVM);
        output.setCvmCode(mOutcomeParameterSet.CVM);
        if (Property.getInstance().isIfSupportEmvBeep()) {
            PosAccessoryManager.getDefault().setBeep(true, Property.BeepFreq, Property.BeepTime);
        }

        PbocCallbackHandler.getInstence().notifyResult(8, Integer.valueOf(513), output.getIntent());

        LogUtil.si(this.getClass(), "Status>>>>" + mOutcomeParameterSet.Status);
        ContactlessLedDisplay.EventNameCardReadSuccessfully();
        return 0;
    }

    private int OutcomeParameterFunDeclined(OutcomeParameterSet mOutcomeParameterSet, byte[] dataOut) {

        KernelDataRecord mPiccData = new KernelDataRecord();
        OutputQPBOCResult output = new OutputQPBOCResult(new Intent());
        mPiccData.setPiccDataRecord(dataOut, null);
        KernelApp.getKernelApp().setPiccData(mPiccData);

        String tr2_ = getTr2(mPiccData);
        LogUtil.si(this.getClass(), "tr2_ = " + tr2_);

        if (tr2_ != null) {
            String cardNum = tr2_.substring(0, tr2_.indexOf('D'));
            output.setPAN(cardNum);
            output.setMaskedPAN(DoCardInfoHelper.formatCardNum(cardNum, true));
            output.setTrack(tr2_);
            output.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(tr2_.getBytes()));
        }

        output.setCardSeqNum(mPiccData.getDataTlv("5F34"));
        output.setKernelData(dataOut);

        LogUtil.si(this.getClass(), "OutcomeParameterFun>>>>" + mOutcomeParameterSet.CVM);
        output.setCvmCode(mOutcomeParameterSet.CVM);
        PbocCallbackHandler.getInstence().notifyResult(8, Integer.valueOf(514), output.getIntent());

        LogUtil.si(this.getClass(), "Status>>>>" + mOutcomeParameterSet.Status);
        ContactlessLedDisplay.EventNameProcessingError();
        return 0;
    }

    /**
     * Declined result. It adds the UI identifier and the status stored by the -45 callback to the
     * intent, notifies code 8 with 514, then reports a processing error through
     * ContactlessLedDisplay.
     */
    private int OutcomeParameterFunDeclined(OutcomeParameterSet mOutcomeParameterSet, byte[] dataOut, byte uiId) {

        KernelDataRecord mPiccData = new KernelDataRecord();
        OutputQPBOCResult output = new OutputQPBOCResult(new Intent());
        mPiccData.setPiccDataRecord(dataOut, null);
        KernelApp.getKernelApp().setPiccData(mPiccData);

        String tr2_ = getTr2(mPiccData);
        LogUtil.si(this.getClass(), "tr2_ = " + tr2_);

        if (tr2_ != null) {
            String cardNum = tr2_.substring(0, tr2_.indexOf('D'));
            output.setPAN(cardNum);
            output.setMaskedPAN(DoCardInfoHelper.formatCardNum(cardNum, true));
            output.setTrack(tr2_);
            output.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(tr2_.getBytes()));
        }

        output.setCardSeqNum(mPiccData.getDataTlv("5F34"));
        output.setKernelData(dataOut);

        LogUtil.si(this.getClass(), "OutcomeParameterFun>>>>" + mOutcomeParameterSet.CVM);
        LogUtil.si(this.getClass(), "ui_code>>>>" + uiId);
        output.setCvmCode(mOutcomeParameterSet.CVM);
        Intent intent = output.getIntent();
        intent.putExtra("ui_code", uiId);
        intent.putExtra("errCode", KernelApp.getKernelApp().getStatus());
        PbocCallbackHandler.getInstence().notifyResult(8, Integer.valueOf(514), intent);

        LogUtil.si(this.getClass(), "Status>>>>" + mOutcomeParameterSet.Status);
        ContactlessLedDisplay.EventNameProcessingError();
        return 0;
    }

    /**
     * Random bytes come from SpFunctions and are returned as hex text bounded by Rnd.len, so
     * RndLen 4 yields eight hex characters.
     */
    public String RequestUnpredicatableNumber(int RndLen) {
        PosByteArray Rnd = new SpFunctions().getRandom(RndLen);
        return BCDHelper.bcdToString(Rnd.buffer, 0, Rnd.len);
    }

    public String CvmOnlinePin(String card) {
        byte[] PinBlock = null;

        LogUtil.si(this.getClass(), "Card" + card);

        PinBlock = new byte[8];
        BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
        mBerTlvBuilder.addBytes(new BerTag("DF0A"), PinBlock);
        byte[] bytesInput = mBerTlvBuilder.buildArray();

        return BCDHelper.bcdToString(bytesInput, 0, bytesInput.length);
    }

    /**
     * Sends one APDU to the contactless reader and answers the kernel with TLV text. Any exception
     * from the reader lookup or the transmit is handled like a result of -1.
     */
    public String TransmitApduKernel(byte[] CardCmd) {
        byte[] bytesInput;
        int ret;
        PosByteArray mOutputApduData = new PosByteArray();
        PosByteArray mOutputSwData = new PosByteArray();

        BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();
        try {
            ret = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getPiccCardReader().transmitApdu(CardCmd, mOutputApduData, mOutputSwData);
        } catch (Exception e) {
            e.printStackTrace();
            ret = -1;
        }

        // 卡片通讯失败时要求内核重启
        if (ret == -1 || ret == 0xF443) {
            // On -1 or 0xF443 the reply is DF05 01 alone and the restart flag is raised;
            // KernelStart and DisplayTransReport both read that flag.
            mKernelCommand.setKernelRestart(true);
            mBerTlvBuilder.addHex(new BerTag("DF05"), "01");
            bytesInput = mBerTlvBuilder.buildArray();
            LogUtil.si(this.getClass(), "TransmitApduKernel:" + BCDHelper.bcdToString(bytesInput, 0, bytesInput.length));
            return BCDHelper.bcdToString(bytesInput, 0, bytesInput.length);
        }
        //成功时，不需要对APDU_RESULT赋值，直接填DF06 APDU的返回
        if (ret >= 0 && mOutputApduData.len > 0) {
            // DF06 carries response data only when the call succeeded and returned data; DF07
            // below carries the status word.
            mBerTlvBuilder.addBytes(new BerTag("DF06"), mOutputApduData.buffer);
        }

        // When the first status byte is neither 0x90 nor 0x00, a second DF06 of two zero bytes
        // follows DF07. Status word 6A82, for example, produces DF07 followed by DF06 0000.
        if (mOutputSwData.len > 0) {
            mBerTlvBuilder.addBytes(new BerTag("DF07"), mOutputSwData.buffer);
            //当SW != 9000时，追加一个两字节全零的DF06
            if ((mOutputSwData.buffer[0] != (byte) 0x90) && (mOutputSwData.buffer[0] != (byte) 0x00)) {
                mBerTlvBuilder.addBytes(new BerTag("DF06"), new byte[2]);
            }
        }
        bytesInput = mBerTlvBuilder.buildArray();
        LogUtil.si(this.getClass(), "TransmitApduKernel:" + BCDHelper.bcdToString(bytesInput, 0, bytesInput.length));
        return BCDHelper.bcdToString(bytesInput, 0, bytesInput.length);
    }


    public void DisplayUirdMsg(BerTlvs berTlvs) {

        UserInterfaceRequestData mInterfaceDate;

        BerTlv mInterfaceData = berTlvs.find(new BerTag("9F73"));
        if (mInterfaceData != null) {
            mInterfaceDate = new UserInterfaceRequestData(mInterfaceData.getBytesValue());
        }
    }


    /**
     * Only the RuPay kernel waits for host data; every other kernel gets DF0B023030 at once, the
     * same element the approved path builds. On the RuPay path 9F72 must be present in AuthData.
     */
    public String TransactionAuthRequset(byte[] AuthData) {

        if (mKernelCommand.getKernelType().equals(KernelType.RupayKernel)) {
            KernelDataRecord mPiccData = new KernelDataRecord();
            OutputQPBOCResult output = new OutputQPBOCResult(new Intent());
            mPiccData.setPiccDataRecord(AuthData, null);


            BerTlvParser mBerTlvParser = new BerTlvParser();
            BerTlvs mBerTlvs = mBerTlvParser.parse(AuthData);

            LogUtil.i(this.getClass(), "data length:" + AuthData.length);
            LogUtil.i(this.getClass(), "data:" + BCDHelper.bcdToString(AuthData, 0, AuthData.length));

            BerTlv mOutcomeParamData = mBerTlvs.find(new BerTag("9F72"));
            // only rupay
            OutcomeParameterSet mOutcomeParameterSet = new OutcomeParameterSet(mOutcomeParamData.getBytesValue());
            LogUtil.si(this.getClass(), "OutcomeParameterSet:" + mOutcomeParameterSet.toString());

            KernelApp.getKernelApp().setPiccData(mPiccData);
            // Reads tag 57 directly instead of calling getTr2, so the Amex DF03 rule never applies
            // here.
            String tr2_ = AppUtil.removeTailF(mPiccData.getDataTlv("57"));
            LogUtil.si(this.getClass(), "tr2_ = " + tr2_);

            if (tr2_ != null) {
                String cardNum = tr2_.substring(0, tr2_.indexOf('D'));
                output.setPAN(cardNum);
                output.setMaskedPAN(DoCardInfoHelper.formatCardNum(cardNum, true));
                output.setTrack(tr2_);
                output.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(tr2_.getBytes()));
            }

            LogUtil.si(this.getClass(), "OutcomeParameterFun>>>>" + mOutcomeParameterSet.CVM);
            output.setCvmCode(mOutcomeParameterSet.CVM);

            output.setCardSeqNum(mPiccData.getDataTlv("5F34"));
            output.setKernelData(AuthData);
            // Rebuilds field55 from this request's record before it is copied into the intent.
            setF55_BILL(mPiccData);
            output.set55Field(BCDHelper.bcdToString(field55.content, 0, field55.contentLen));

            // Code 7 asks the app to go online; the answer must come back through
            // setContactlessOnlineResult.
            PbocCallbackHandler.getInstence().notifyResult(7, output.getIntent());

            // Cleared before waiting, so a stop request made before this point is ignored.
            TransRestart = false;
            try {
                while (true) {
                    // Polls once a second with no overall limit. Only a queued response or
                    // stopContactlessTrans ends the wait.
                    InputPBOCOnlineData mInputPBOCData = InpHandleQueue.poll(1, TimeUnit.SECONDS);
                    if (mInputPBOCData != null) {
                        LogUtil.si(this.getClass(), "Get Rupay contactless Online Data");
                        LogUtil.si(this.getClass(), "ResponseCode:" + mInputPBOCData.getResponseCode());
                        LogUtil.si(this.getClass(), "AuthCode:" + mInputPBOCData.getAuthCode());
                        LogUtil.si(this.getClass(), "ICData:" + mInputPBOCData.getICData());
                        BerTlvBuilder mBerTlvBuilder = new BerTlvBuilder();

                        // Auth_Rsp_Cod
                        if (mInputPBOCData.getResponseCode() != null) {
                            // Only response code "00" yields 3030 in DF0B; any other code, or
                            // none, yields 3035.
                            if (mInputPBOCData.getResponseCode().equals("00")) {
                                //Host处理结果
                                mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag("DF0B"), BCDHelper.StrToBCD("3030")));
                            } else {
                                mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag("DF0B"), BCDHelper.StrToBCD("3035")));
                            }
                        } else {
                            mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag("DF0B"), BCDHelper.StrToBCD("3035")));
                        }

                        // Auth Code
                        if (mInputPBOCData.getAuthCode() != null) {
                            // Auth code and IC data arrive as hex text and are turned into bytes.
                            // Each tag is left out when its value is null.
                            mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag("DF0C"), BCDHelper.StrToBCD(mInputPBOCData.getAuthCode())));
                        }
                        // IC Data
                        if (mInputPBOCData.getICData() != null) {
                            mBerTlvBuilder.addBerTlv(new BerTlv(new BerTag("DF0E"), BCDHelper.StrToBCD(mInputPBOCData.getICData())));
                        }

                        byte[] bytesInput = mBerTlvBuilder.buildArray();
                        LogUtil.si(this.getClass(), "TransactionAuthRequset return:" + BCDHelper.bcdToString(bytesInput, 0, bytesInput.length));
                        return BCDHelper.bcdToString(bytesInput, 0, bytesInput.length);
                    }

                    if (TransRestart) {
                        //中止交易
                        TransRestart = false;
                        // A stop request answers with DF0B, length 2, value 3035, the same element
                        // a response code other than "00" produces.
                        return "DF0B023035";
                    }

                    if (TransRestart) {
                        break;
                    }
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return "DF0B023030";
    }

    /**
     * Builds field 55 from the record in a fixed tag order and stores it in field55. Some tags are
     * written with a fixed length (9F26 8, 9F37 4, 9F36 2, 95 5, 9A 3, 9C 1, 9F02 6, 5F2A 2, 82 2,
     * 9F1A 2, 9F03 6, 9F33 3) and others with their actual length. The electronic cash branch and
     * the other branch add different optional tags.
     */
    public int setF55_BILL(KernelDataRecord m_App) {
        LogUtil.si(this.getClass(), "setF55_BILL...");
        int pos = 0;
        // Capacity is 256 plus, for each present tag, its value length plus 8. With only 9F26 (8
        // bytes) and 9F10 (32 bytes) present that is 256 + 16 + 40 = 312. The 256 covers values
        // written even when the tag is absent, such as the 9F03 and 9F34 defaults and a derived
        // 9F27.
        byte[] Field55_BtBuff = new byte[256 + field55Capacity(m_App,
                "9F26", "5F34", "9F10", "9F27", "9F37", "9F36", "95", "9A", "9C", "9F02",
                "5F2A", "82", "9F1A", "9F03", "9F33", "9F1E", "84", "9F09", "9F41", "9F34",
                "9F35", "9F74", "9F63", "8A", "91", "71", "72", "DF31")];
        byte[] btBuff = null;
        // [9F 26]
        btBuff = m_App.EmvGetTlvData("9F26");
        if (btBuff != null) {
            LogUtil.si(this.getClass(), "0x9F26[appCryp]:" + BCDHelper.hex2DebugHexString(btBuff, btBuff.length));
            pos = AppUtil.TLVAppend((short) 0x9F26, btBuff, 0, Field55_BtBuff, pos, 8);
        }

        // [5F34] CSN
        btBuff = m_App.EmvGetTlvData("5F34");
        if (btBuff != null) {
            LogUtil.siicdata(this.getClass(), "0x5F34[csn1]:" + BCDHelper.hex2DebugHexString(btBuff, btBuff.length));
            pos = AppUtil.TLVAppend((short) 0x5F34, btBuff, 0, Field55_BtBuff, pos, btBuff.length);
        }

        // [9F 10] IAD
        btBuff = m_App.EmvGetTlvData("9F10");
        byte[] iadBuff = btBuff;
        if (btBuff != null) {
            LogUtil.si(this.getClass(), "0x9F10[IAD]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
            pos = AppUtil.TLVAppend((short) 0x9F10, btBuff, 0, Field55_BtBuff, pos, btBuff.length);
        }
        // [9F 27] CID，没有时由IAD推算
        btBuff = m_App.EmvGetTlvData("9F27");
        if (btBuff != null) {
            LogUtil.si(this.getClass(), "1>>>>0x9F27[CID]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
            pos = AppUtil.TLVAppend((short) 0x9F27, btBuff, 0, Field55_BtBuff, pos, 1);
        } else if (iadBuff != null && iadBuff.length > 4) {
            btBuff = new byte[1];
            btBuff[0] = transCID(iadBuff[4]);
            LogUtil.si(this.getClass(), "2>>>>0x9F27[CID]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
            pos = AppUtil.TLVAppend((short) 0x9F27, btBuff, 0, Field55_BtBuff, pos, 1);
        }


        // [9F 37] unpred number
        btBuff = m_App.EmvGetTlvData("9F37");
        if (btBuff != null) {
            LogUtil.si(this.getClass(), "0x9F37[unpredNum]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
            pos = AppUtil.TLVAppend((short) 0x9F37, btBuff, 0, Field55_BtBuff, pos, 4);
        }
        // [9F 36] atc
        btBuff = m_App.EmvGetTlvData("9F36");
        if (btBuff != null) {
            LogUtil.si(this.getClass(), "0x9F36[ATC]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
            pos = AppUtil.TLVAppend((short) 0x9F36, btBuff, 0, Field55_BtBuff, pos, 2);
        }

        //[95] tvr .
        btBuff = m_App.EmvGetTlvData("95");
        if (btBuff != null) {
            LogUtil.si(this.getClass(), "0x95[TVR]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
            pos = AppUtil.TLVAppend((short) 0x95, btBuff, 0, Field55_BtBuff, pos, 5);
        }

        // [9A] current date
        btBuff = m_App.EmvGetTlvData("9A");
        if (btBuff != null) {
            LogUtil.si(this.getClass(), "0x9A[transDate]: " + BCDHelper.hex2DebugHexString(btBuff, btBuff.length));

            pos = AppUtil.TLVAppend((short) 0x9A, btBuff, 0, Field55_BtBuff, pos, 3);
        }
        // [9C] trans type
        btBuff = m_App.EmvGetTlvData("9C");
        if (btBuff != null) {
            LogUtil.si(this.getClass(), "0x9C[transType]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
            pos = AppUtil.TLVAppend((short) 0x9C, btBuff, 0, Field55_BtBuff, pos, 1);
        }

        // [9F02]
        byte[] transAmt = null;
        btBuff = m_App.EmvGetTlvData("9F02");
        if (btBuff == null) {
            LogUtil.si(this.getClass(), "0x9F02 is null");

            // <9F02 amount> is not given by Acquirer
            transAmt = "000000".getBytes();
        } else {
            LogUtil.si(this.getClass(), "0x9F02[transAmount]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));

            pos = AppUtil.TLVAppend((short) 0x9F02, btBuff, 0, Field55_BtBuff, pos, 6);

        }
        // [5F2A] currency code
        btBuff = m_App.EmvGetTlvData("5F2A");
        if (btBuff != null) {
            LogUtil.si(this.getClass(), "0x5F2A[currencyCode]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));

            pos = AppUtil.TLVAppend((short) 0x5F2A, btBuff, 0, Field55_BtBuff, pos, 2);
        }
        //[82] appInter .
        btBuff = m_App.EmvGetTlvData("82");
        if (btBuff != null) {
            LogUtil.si(this.getClass(), "0x82[appInter]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
            pos = AppUtil.TLVAppend((short) 0x82, btBuff, 0, Field55_BtBuff, pos, 2);
        }
        //[9F1A] terCounCode .
        btBuff = m_App.EmvGetTlvData("9F1A");
        if (btBuff != null) {
            LogUtil.si(this.getClass(), "0x9F1A[terCounCode]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
            pos = AppUtil.TLVAppend((short) 0x9F1A, btBuff, 0, Field55_BtBuff, pos, 2);
        }
        //[9F03] amountOther .
        btBuff = m_App.EmvGetTlvData("9F03");
        // 9F03 is always written, as six zero bytes when the record lacks it.
        if (btBuff == null) {
            btBuff = new byte[6];
        }
        LogUtil.si(this.getClass(), "0x9F03[amountOther]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
        pos = AppUtil.TLVAppend((short) 0x9F03, btBuff, 0, Field55_BtBuff, pos, 6);
        //[9F33] terCapab .
        btBuff = m_App.EmvGetTlvData("9F33");
        if (btBuff != null) {
            LogUtil.si(this.getClass(), "0x9F33[terCapab]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
            pos = AppUtil.TLVAppend((short) 0x9F33, btBuff, 0, Field55_BtBuff, pos, 3);
        }
        //added for EC data
        if (GlobalTransData.getInstance().mCurrTran.isbEcBusiness()) {
            // Electronic cash branch: the optional tags are written in this order and end with 8A,
            // which falls back to the ASCII bytes of "Y1" when absent.
            LogUtil.si(this.getClass(), "获取电子现金快速支付TAG");
            LogUtil.si(this.getClass(), "Get the electronic cash to quickly pay the TAG");

            //[9F1E] DataOut[0-8]
            btBuff = m_App.EmvGetTlvData("9F1E");
            if (btBuff != null) {
                LogUtil.si(this.getClass(), "0x9F1E[DataOut]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
                pos = AppUtil.TLVAppend((short) 0x9F1E, btBuff, 0, Field55_BtBuff, pos, btBuff.length);
            }

            //[84] DataOut[0]
            btBuff = m_App.EmvGetTlvData("84");
            if (btBuff != null) {
                LogUtil.si(this.getClass(), "0x84[DataOut]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
                pos = AppUtil.TLVAppend((short) 0x84, btBuff, 0, Field55_BtBuff, pos, btBuff.length);
            }
            //[9F09] DataOut[0]
            btBuff = m_App.EmvGetTlvData("9F09");
            if (btBuff != null) {
                LogUtil.si(this.getClass(), "0x9F09[DataOut]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
                pos = AppUtil.TLVAppend((short) 0x9F09, btBuff, 0, Field55_BtBuff, pos, btBuff.length);
            }
            //[9F41] DataOut
            btBuff = m_App.EmvGetTlvData("9F41");
            if (btBuff != null) {
                LogUtil.si(this.getClass(), "0x9F41[DataOut]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
                pos = AppUtil.TLVAppend((short) 0x9F41, btBuff, 0, Field55_BtBuff, pos, btBuff.length);
            }
            //[9F34] DataOut
            btBuff = m_App.EmvGetTlvData("9F34");
            if (btBuff != null) {
                LogUtil.si(this.getClass(), "0x9F34[DataOut]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
                pos = AppUtil.TLVAppend((short) 0x9F34, btBuff, 0, Field55_BtBuff, pos, btBuff.length);
            }
            //[9F35] DataOut
            btBuff = m_App.EmvGetTlvData("9F35");
            if (btBuff != null) {
                LogUtil.si(this.getClass(), "0x9F35[DataOut]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
                pos = AppUtil.TLVAppend((short) 0x9F35, btBuff, 0, Field55_BtBuff, pos, btBuff.length);
            }
            //[9F74] DataOut
            btBuff = m_App.EmvGetTlvData("9F74");
            if (btBuff != null) {
                LogUtil.si(this.getClass(), "0x9F74[DataOut]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
                pos = AppUtil.TLVAppend((short) 0x9F74, btBuff, 0, Field55_BtBuff, pos, btBuff.length);
            }

            //[9F63] DataOut
            btBuff = m_App.EmvGetTlvData("9F63");
            if (btBuff != null) {
                LogUtil.si(this.getClass(), "0x9F63[DataOut]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
                pos = AppUtil.TLVAppend((short) 0x9F63, btBuff, 0, Field55_BtBuff, pos, btBuff.length);
            }

            //[8A] authResCode .
            byte[] sTmp = null;
            btBuff = m_App.EmvGetTlvData("8A");
            if (btBuff != null) {
                LogUtil.si(this.getClass(), "0x8A[authResCode]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
                pos = AppUtil.TLVAppend((short) 0x8A, btBuff, 0, Field55_BtBuff, pos, 2);
            } else {
                sTmp = "Y1".getBytes();

                pos = AppUtil.TLVAppend((short) 0x8A, sTmp, 0, Field55_BtBuff, pos, 2);
            }

        } else {
            //[9F34] DataOut
            btBuff = m_App.EmvGetTlvData("9F34");
            // Non-EC branch: 9F34 falls back to three zero bytes, and tags 91, 71, 72 and DF31 are
            // written only here.
            if (btBuff != null) {
                LogUtil.si(this.getClass(), "0x9F34[DataOut]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
                pos = AppUtil.TLVAppend((short) 0x9F34, btBuff, 0, Field55_BtBuff, pos, btBuff.length);

            } else {
                btBuff = new byte[3];
                pos = AppUtil.TLVAppend((short) 0x9F34, btBuff, 0, Field55_BtBuff, pos, 3);
            }
            //[9F35] DataOut
            btBuff = m_App.EmvGetTlvData("9F35");
            if (btBuff != null) {
                LogUtil.si(this.getClass(), "0x9F35[DataOut]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
                pos = AppUtil.TLVAppend((short) 0x9F35, btBuff, 0, Field55_BtBuff, pos, btBuff.length);
            }
            //[9F1E] DataOut[0-8]
            btBuff = m_App.EmvGetTlvData("9F1E");
            if (btBuff != null) {
                LogUtil.si(this.getClass(), "0x9F1E[DataOut]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
                pos = AppUtil.TLVAppend((short) 0x9F1E, btBuff, 0, Field55_BtBuff, pos, btBuff.length);
            }
            //[84] DataOut[0]
            btBuff = m_App.EmvGetTlvData("84");
            if (btBuff != null) {
                LogUtil.si(this.getClass(), "0x84[DataOut]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
                pos = AppUtil.TLVAppend((short) 0x84, btBuff, 0, Field55_BtBuff, pos, btBuff.length);
            }
            //[9F09] DataOut[0]
            btBuff = m_App.EmvGetTlvData("9F09");
            if (btBuff != null) {
                LogUtil.si(this.getClass(), "0x9F09[DataOut]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
                pos = AppUtil.TLVAppend((short) 0x9F09, btBuff, 0, Field55_BtBuff, pos, btBuff.length);
            }
            //[9F41] DataOut
            btBuff = m_App.EmvGetTlvData("9F41");
            if (btBuff != null) {
                LogUtil.si(this.getClass(), "0x9F41[DataOut]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
                pos = AppUtil.TLVAppend((short) 0x9F41, btBuff, 0, Field55_BtBuff, pos, btBuff.length);
            }
            //[91] DataOut
            btBuff = m_App.EmvGetTlvData("91");
            if (btBuff != null) {
                LogUtil.si(this.getClass(), "0x91[DataOut]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
                pos = AppUtil.TLVAppend((short) 0x91, btBuff, 0, Field55_BtBuff, pos, btBuff.length);
            }
            //[71] DataOut
            btBuff = m_App.EmvGetTlvData("71");
            if (btBuff != null) {
                LogUtil.si(this.getClass(), "0x71[DataOut]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
                pos = AppUtil.TLVAppend((short) 0x71, btBuff, 0, Field55_BtBuff, pos, btBuff.length);
            }
            //[72] DataOut
            btBuff = m_App.EmvGetTlvData("72");
            if (btBuff != null) {
                LogUtil.si(this.getClass(), "0x72[DataOut]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
                pos = AppUtil.TLVAppend((short) 0x72, btBuff, 0, Field55_BtBuff, pos, btBuff.length);
            }
            //[DF31] DataOut
            btBuff = m_App.EmvGetTlvData("DF31");
            if (btBuff != null) {
                LogUtil.si(this.getClass(), "0xDF31[DataOut]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
                pos = AppUtil.TLVAppend((short) 0xDF31, btBuff, 0, Field55_BtBuff, pos, btBuff.length);
            }
            //[9F63] DataOut
            btBuff = m_App.EmvGetTlvData("9F63");
            if (btBuff != null) {
                LogUtil.si(this.getClass(), "0x9F63[DataOut]:" + BCDHelper.bcdToString(btBuff, 0, btBuff.length));
                pos = AppUtil.TLVAppend((short) 0x9F63, btBuff, 0, Field55_BtBuff, pos, btBuff.length);
            }


        }


        // Trims the buffer to the bytes actually written; pos is the running offset returned by
        // each TLVAppend.
        byte[] bt_field55 = new byte[pos];
        System.arraycopy(Field55_BtBuff, 0, bt_field55, 0, pos);

        LogUtil.si(this.getClass(), "Field55: " + BCDHelper.hex2DebugHexString(bt_field55, pos));

        // parseF55 only logs each element and does not change what is stored in field55.
        parseF55(bt_field55);

        // A new FieldInfo is created on every call, replacing the previous block.
        field55 = new FieldInfo();
        field55.isSet = true;

        field55.content = bt_field55;
        field55.contentLen = pos;

        return 0;

    }

    /**
     * Gives an upper bound for the appended data. Each present tag reserves its value length plus
     * 8 bytes for the tag and length headers around it, and absent tags add nothing.
     */
    private static int field55Capacity(KernelDataRecord record, String... tags) {
        int size = 0;
        for (String tag : tags) {
            byte[] value = record.EmvGetTlvData(tag);
            if (value != null) {
                size += value.length + 8;
            }
        }
        return size;
    }

    /**
     * Walks the block with AppUtil.TLVParse, which returns tag, value offset and value length.
     * Each element is logged, and posData moves to the end of its value before the next element is
     * read.
     */
    public int parseF55(byte[] inputData) {
        LogUtil.si(this.getClass(), "parseF55 ..");
        LogUtil.si(this.getClass(), "F55 len = " + inputData.length);
        int posData = 0;
        while (posData < inputData.length) {
            short[] result = AppUtil.TLVParse(inputData, posData);
            if (result != null && result.length == 3 && inputData.length >= result[1] + result[2]) {
                byte[] bb = new byte[result[2]];
                System.arraycopy(inputData, result[1], bb, 0, result[2]);

                String one = "TLVParse [" + StringUtil.toHexString(AppUtil.shortToByte2(result[0]), false) + "][" + result[2] + "][" + StringUtil.toHexString(bb) + "]";
                LogUtil.si(QPbocActivity.class, one);
                posData = result[1] + result[2];
            }
        }


        return 0;
    }

    @Override
    public void setKernelTrans(StartKernel dataIn) {
    }

    @Override
    public void setKernelView(IKernelView kernelView) {
    }

    // 由IAD中的卡片验证结果推算CID
    public byte transCID(byte b) {
        // Uses bits 5 and 4 of the IAD byte: 00 gives 0x00, 01 gives 0x40, 10 gives 0x80, 11 gives
        // 0x20. For b = 0x25, (0x25 & 0x30) >> 4 = 2, giving 0x80. The mask leaves only 0 to 3, so
        // the default branch is never reached.
        byte m;
        switch ((b & 0x30) >> 4) {
            case 0x00:
                m = 0b00000000;
                break;
            case 0x01:
                m = 0b01000000;
                break;
            case 0x02:
                m = (byte) 0b10000000;
                break;
            case 0x03:
                m = 0b00100000;
                break;
            default:
                m = 0b00000000;
                break;
        }
        return m;
    }
}
