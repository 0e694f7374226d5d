/*
 * Forwards payment-flow events, each identified by one of the integer codes 0 to 23 declared here,
 * to a single OnPBOCListener held by a lazily created shared instance. initCallBack must store the
 * listener before any notification; until then every notification is logged and dropped. The
 * notifyResult methods check the listener and the code, then run deliver on a newly started
 * thread. The notifyResultSynchronized methods run the same checks and call deliver on the
 * caller's thread. The shorter overloads pass null for the arguments they leave out.
 */
package com.tormerix.pboc;

import android.content.Intent;

import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;

import java.util.List;

/**
 * 支付流程环节回调监听器，在这里统一处理
 */
public class PbocCallbackHandler {
    public static final int onError = 0;//异常
    public static final int onFindingCard = 1;//搜索IC卡
    public static final int onStartPBOC = 2;//找到IC卡，开始PBOC流程
    public static final int onSelectApplication = 3;//让用户选择应用
    public static final int onConfirmCertInfo = 4;//请求用户确认证书信息
    public static final int onConfirmCardInfo = 5;//请求用户确认卡信息
    public static final int onRequestInputPIN = 6;//请求用户输入密码
    public static final int onAARequestOnlineProcess = 7;//请求联机处理
    public static final int onTransactionResult = 8;//交易完成结果
    public static final int onRequestAmount = 9;//请求输入金额
    public static final int onReadECBalance = 10;//读取电子现金余额
    public static final int onReadCardOfflineRecord = 11;//读取卡片离线记录
    public static final int onRequestSinature = 12;//请求签名
    public static final int onContactlessCardType = 13;//这是一个通知消息，通知商户当前过卡类型
    public static final int onFindSelectAid = 14;//通知当前选择的Aid
    public static final int onRuPayContactlessTapCard  = 15;//RuPay非接第二次靠卡

    public static final int onContactBeforeGPO = 16;//在进行Contact GPO之前通知
    public static final int onContactBeforeReadRecord = 17;//在进行Contact Read Record之前通知
    public static final int onContactBeforeGAC1 = 18;//在进行Contact GAC1之前通知
    public static final int onContactBeforeGAC2 = 19;//在进行Contact GAC2之前通知

    public static final int onContactlessBeforeGPO = 20;//在进行Contactless GPO之前通知
    public static final int onContactlessBeforeGAC = 21;//在进行Contactless GAC之前通知
    public static final int onContactAfterReadRecord = 22;//在进行Contact Read Record之后通知
    public static final int onContactlessAfterReadRecord = 23;//在进行Contactless Read Record之后通知


    /**
     * Created on the first getInstence call and returned by every later call.
     */
    private static PbocCallbackHandler instence;
    /**
     * Null until initCallBack sets it; both notify paths read it and stop early while it is null.
     */
    private OnPBOCListener pboc_callback = null;

    public static PbocCallbackHandler getInstence() {
        if (instence == null) {
            instence = new PbocCallbackHandler();
        }
        return instence;
    }

    /**
     * @param callback 初始化回调监听，必须调用
     * @category 初始化
     */
    public void initCallBack(OnPBOCListener callback) {
        // Replaces any earlier listener, so only the most recent one receives events; passing null
        // makes later notifications log an error and return.
        pboc_callback = callback;
    }


    public void notifyResult(final int type) {
        // Both arguments are null here, which fits codes whose listener method takes no arguments,
        // such as onStartPBOC or onRequestAmount.
        notifyResult(type, null, null);
    }

    public void notifyResult(final int type, final Object object1) {
        notifyResult(type, object1, null);
    }

    public void notifyResultSynchronized(final int type) {
        notifyResultSynchronized(type, null, null);
    }

    public void notifyResultSynchronized(final int type, final Object object1) {
        notifyResultSynchronized(type, object1, null);
    }


    /**
     * Returns right after starting the worker thread, so the listener may run after the caller has
     * moved on.
     */
    public void notifyResult(final int type, final Object object1, final Object object2) {
        LogUtil.si(this.getClass(), "notifyResult:type = " + type);

        if (pboc_callback == null) {
            LogUtil.se(getClass(), new Exception("notifyResult 回调监听为空，报错"));
            LogUtil.se(getClass(), new Exception("notifyResult callback listener is null，can error"));
            return;
        }

        // The accepted range 0 to 23 matches the lowest and highest codes declared above; a new
        // code above 23 also needs this bound and the one in notifyResultSynchronized raised. For
        // example, type 24 is logged and dropped.
        if (type > 23 || type < 0) {
            LogUtil.se(getClass(), new Exception("notifyResult the type error，can error"));
            return;
        }

        // A fresh thread per call means two notifyResult calls made in a row carry no guarantee
        // about which listener call runs first.
        new Thread(new Runnable() {
            @Override
            public void run() {
                deliver(type, object1, object2);
            }
        }).start();
    }

    /**
     * Same checks as notifyResult, but the listener has finished by the time this returns; no lock
     * is taken despite the name.
     */
    public void notifyResultSynchronized(final int type, final Object object1, final Object object2) {
        LogUtil.si(this.getClass(), "notifyResult:type = " + type);

        if (pboc_callback == null) {
            LogUtil.se(getClass(), new Exception("notifyResult 回调监听为空，报错"));
            LogUtil.se(getClass(), new Exception("notifyResult callback listener is null，can error"));
            return;
        }

        if (type > 23 || type < 0) {
            LogUtil.se(getClass(), new Exception("notifyResult the type error，can error"));
            return;
        }
        deliver(type, object1, object2);
    }

    /**
     * Calls the listener for the code with its arguments, on the calling thread.
     */
    private void deliver(final int type, final Object object1, final Object object2) {
        // The casts below depend on each code's argument types; a wrong type or a null
        // where an Integer or Boolean is unboxed throws, and this catch logs it and goes on,
        // so the listener is simply not called.
        try {
            // Each of the 24 codes has its own case, so the order of the cases does not matter;
            // each case casts the two arguments to whatever that listener method expects.
            switch (type) {
                case onError:
                    // TransEnd runs before the cast, so for onError, onFindingCard and
                    // onTransactionResult it still runs even when a bad argument stops the
                    // listener call.
                    AppUtil.TransEnd();
                    pboc_callback.onError((Intent) object1);
                    break;
                case onFindingCard:
                    AppUtil.TransEnd();
                    pboc_callback.onFindingCard((Integer) object1, (Intent) object2);
                    break;
                case onStartPBOC:
                    pboc_callback.onStartPBOC();
                    break;
                case onSelectApplication:
                    // The raw List cast does not check the element type; a list with the wrong
                    // elements is passed on unchanged.
                    pboc_callback.onSelectApplication((List) object1);
                    break;
                case onConfirmCertInfo:
                    pboc_callback.onConfirmCertInfo((String) object1, (String) object2);
                    break;
                case onConfirmCardInfo:
                    pboc_callback.onConfirmCardInfo((Intent) object1);
                    break;
                case onRequestInputPIN:
                    pboc_callback.onRequestInputPIN((Boolean) object1, (Integer) object2);
                    break;
                case onAARequestOnlineProcess:
                    pboc_callback.onAARequestOnlineProcess((Intent) object1);
                    break;
                case onTransactionResult:
                    AppUtil.TransEnd();
                    pboc_callback.onTransactionResult((Integer) object1, (Intent) object2);
                    break;
                case onRequestAmount:
                    pboc_callback.onRequestAmount();
                    break;
                case onReadECBalance:
                    pboc_callback.onReadECBalance((Intent) object1);
                    break;
                case onReadCardOfflineRecord:
                    pboc_callback.onReadCardOfflineRecord((Intent) object1);
                    break;
                case onRequestSinature:
                    pboc_callback.onRequestSinature();
                    break;
                case onContactlessCardType:
                    pboc_callback.onContactlessCardType((Integer) object1);
                    break;
                case onFindSelectAid:
                    pboc_callback.onFindSelectAid((String) object1);
                    break;
                case onRuPayContactlessTapCard:
                    pboc_callback.onRupayContactlessSecondTapCard();
                    break;
                case onContactBeforeGPO:
                    pboc_callback.onContactBeforeGPO();
                    break;
                case onContactBeforeGAC1:
                    pboc_callback.onContactBeforeGAC1();
                    break;
                case onContactBeforeGAC2:
                    pboc_callback.onContactBeforeGAC2();
                    break;
                case onContactBeforeReadRecord:
                    pboc_callback.onContactBeforeReadRecord();
                    break;
                case onContactAfterReadRecord:
                    pboc_callback.onContactAfterReadRecord();
                    break;
                case onContactlessBeforeGPO:
                    pboc_callback.onContactlessBeforeGPO((Intent) object1);
                    break;
                case onContactlessBeforeGAC:
                    pboc_callback.onContactlessBeforeGAC((Intent) object1);
                    break;
                case onContactlessAfterReadRecord:
                    pboc_callback.onContactlessAfterReadRecord((Intent) object1);
                    break;
            }
        } catch (Exception e) {
            // Logged under the class rather than the instance; the exception does not reach the
            // notifying caller on either path.
            LogUtil.se(PbocCallbackHandler.class, e);
        }
    }


}
