/*
 * Carries the settings for starting a PBOC/EMV card transaction inside an Android Intent, so they
 * can travel as Intent extras. Each setter writes one extra and returns this, so calls can be
 * chained. Each getter reads its extra back, with a fixed default when it is absent. Amounts can
 * be stored as int or long, and the getters read either form. The accepted card readers are held
 * together as one bitmask under USE_DEVICE_FLAG.
 */
package com.tormerix.define;

import android.content.Intent;

import com.tormerix.log.LogUtil;

public class InputPBOCInitData extends BaseDecoration {
    /**
     IS_SUPPERT_EC_FLAG = true 支持电子现金交易
     */
    public static final String IS_SUPPERT_EC_FLAG = "isSupportEC";
    public static final String AMOUNT_FLAG = "amount";
    public static final String OTHERAMOUNT_FLAG = "otheramount";
    public static final String IS_QPBOC_SUPPORT_FLAG = "isSupportQ";
    public static final String TRANSACTION_TIME_FLAG = "transactionTime";
    public static final String IS_SUPPERT_PBOC_FIRST = "isSupportPBOCFirst";
    public static final String IS_PBOC_FORCE_ONLINE = "is PBOC force online";
    public static final String USE_IC_DEVICE_FLAG = "use_IC_device";
    public static final String IS_DEBUG_FLAG = "IsDebug";
    public static final String USE_DEVICE_FLAG = "use_device";
    /**
     * Bit flags are combined with | and passed to selectDevice, and each is tested by its matching
     * isXxxCardUsed method.
     */
    public static final int USE_MAG_CARD = 0x00000001;
    public static final int USE_IC_CARD = 0x00000002;
    public static final int USE_RF_CARD = 0x00000004;
    public static final int USE_M1_CARD = 0x00000008;
    public static final String OTHER_IC_DEVICE = "MASTERCARD";
    public static final String NORMAL_IC_DEVICE = "USERCARD";
    public static final String IS_QPBOC_FORCE_ONLINE = "is QPBOC force online";

    public static final String ifSupportZeroAmout = "ifSupportZeroAmout";
    public static final String contactlessStartType = "contactlessStartType";
    public static final String TIMEOUT = "timeout";
    public static final String ifEMV_LOAD_SPEC = "ifEMV_LOAD_SPEC";
    public static final String ifEMV_LOAD_UNSPEC = "ifEMV_LOAD_UNSPEC";
    /**
     * Starts from an empty Intent, so every getter returns its default until a setter is called.
     */
    public InputPBOCInitData() {
        super(new Intent());
    }

    public InputPBOCInitData(Intent intent) {
        super(intent);
    }

    public boolean isECSupport() {
        return intent.getBooleanExtra(IS_SUPPERT_EC_FLAG, false);
    }

    public boolean ifSupportZeroAmount() {
        return intent.getBooleanExtra(ifSupportZeroAmout, false);
    }

    public InputPBOCInitData setIfSupportZeroAmount(Boolean b) {
        intent.putExtra(ifSupportZeroAmout, b);
        return this;
    }

    public int getContactlessStartType() {
        // 16 is returned when no start type was set.
        return intent.getIntExtra(contactlessStartType, 16);
    }

    public InputPBOCInitData setContactlessStartType(int ontactlessStartType) {
        intent.putExtra(contactlessStartType, ontactlessStartType);
        return this;
    }

    public InputPBOCInitData setSuppertEC(boolean supportEC) {
        intent.putExtra(IS_SUPPERT_EC_FLAG, supportEC);
        return this;
    }

    public InputPBOCInitData setAmount(long amount) {
        intent.putExtra(AMOUNT_FLAG, amount);
        return this;
    }
    public InputPBOCInitData setAmount(int amount) {
        intent.putExtra(AMOUNT_FLAG, amount);
        return this;
    }
    public InputPBOCInitData setOtherAmount(long amount) {
        intent.putExtra(OTHERAMOUNT_FLAG, amount);
        return this;
    }

    public InputPBOCInitData setOtherAmount(int amount) {
        intent.putExtra(OTHERAMOUNT_FLAG, amount);
        return this;
    }

    /**
     * Tries the int extra first and falls back to the long extra when the int lookup gives 0 or
     * throws. Android's getIntExtra returns the default for a value stored as long, so
     * setAmount(1500L) reads back as 1500 through the long lookup. setAmount(1500) returns 1500
     * straight from the int lookup. A stored 0 in either form returns 0.
     */
    public long getAmount() {
        int amount = 0;
        try{
            amount = intent.getIntExtra(AMOUNT_FLAG, 0);
            if(amount== 0)
                return intent.getLongExtra(AMOUNT_FLAG, 0);
        }catch (Exception e){
            return intent.getLongExtra(AMOUNT_FLAG, 0);
        }
        return amount;
    }
    /**
     * Uses the same int-then-long lookup as getAmount, on the other-amount key.
     */
    public long getOtherAmount() {
        int amount = 0;
        try{
            amount = intent.getIntExtra(OTHERAMOUNT_FLAG, 0);
            if(amount== 0)
                return intent.getLongExtra(OTHERAMOUNT_FLAG, 0);
        }catch (Exception e){
            return intent.getLongExtra(OTHERAMOUNT_FLAG, 0);
        }
        return amount;
    }

    public InputPBOCInitData setTransactionTime(String time) {
        intent.putExtra(TRANSACTION_TIME_FLAG, time);
        return this;
    }

    /**
     * 超时时间默认60S
     */

    public int getTimeout(){
        return intent.getIntExtra(TIMEOUT, 60);
    }
    public InputPBOCInitData setTimeout(int timeout) {
        intent.putExtra(TIMEOUT, timeout);
        return this;
    }

    /**
     * Returns null when no time was set, and the string comes back as given, with no format check.
     */
    public String getTransactionTime() {
        return intent.getStringExtra(TRANSACTION_TIME_FLAG);
    }

    /**
     * Unlike the EC and debug flags, the QPBOC, PBOC-first and both force-online flags default to
     * true, so they stay on unless set to false.
     */
    public boolean isQPBOCSupport() {
        return intent.getBooleanExtra(IS_QPBOC_SUPPORT_FLAG, true);
    }

    public boolean isPBOCForceOnline() {
        return intent.getBooleanExtra(IS_PBOC_FORCE_ONLINE, true);
    }

    public InputPBOCInitData setSuppertQPBOC(boolean supportQPBOC) {
        intent.putExtra(IS_QPBOC_SUPPORT_FLAG, supportQPBOC);
        return this;
    }

    public boolean isPBOCSupportFirst() {
        return intent.getBooleanExtra(IS_SUPPERT_PBOC_FIRST, true);
    }

    public InputPBOCInitData setSuppertPBOCFirst(boolean supportPBOCFirst) {
        intent.putExtra(IS_SUPPERT_PBOC_FIRST, supportPBOCFirst);
        return this;
    }

    public InputPBOCInitData setICDevice(String device) {
        intent.putExtra(USE_IC_DEVICE_FLAG, device);
        return this;
    }

    /**
     * Returns null when no IC device was set.
     */
    public String getICDevice() {
        return intent.getStringExtra(USE_IC_DEVICE_FLAG);
    }

    public InputPBOCInitData setDebug(boolean debug) {
        intent.putExtra(IS_DEBUG_FLAG, debug);
        return this;
    }

    public boolean isDebug() {
        return intent.getBooleanExtra(IS_DEBUG_FLAG, false);
    }
    
    /**
     * Replaces the whole mask rather than adding to it, so every wanted reader must be passed at
     * once, e.g. USE_IC_CARD | USE_M1_CARD = 10.
     */
    public InputPBOCInitData selectDevice(int device) {
        intent.putExtra(USE_DEVICE_FLAG, device);
        return this;
    }

    public boolean isMagCardUsed() {
        // With no mask set, the default is magnetic, IC and contactless (1|2|4 = 7), which leaves
        // M1 off, and the mask is logged on each check. For mask 10, isICCardUsed and isM1CardUsed
        // are true while this returns false.
        int flag = intent.getIntExtra(USE_DEVICE_FLAG, USE_MAG_CARD| USE_IC_CARD|USE_RF_CARD);
        LogUtil.si(InputPBOCInitData.class,"flag = " + flag);
        return (flag & USE_MAG_CARD) > 0;
    }

    public boolean isICCardUsed() {
        int flag = intent.getIntExtra(USE_DEVICE_FLAG, USE_MAG_CARD| USE_IC_CARD|USE_RF_CARD);
        LogUtil.si(InputPBOCInitData.class,"flag = " + flag);
        return (flag & USE_IC_CARD) > 0;
    }

    public boolean isRFCardUsed() {
        int flag = intent.getIntExtra(USE_DEVICE_FLAG, USE_MAG_CARD| USE_IC_CARD|USE_RF_CARD);
        LogUtil.si(InputPBOCInitData.class,"flag = " + flag);
        return (flag & USE_RF_CARD) > 0;
    }

    public boolean isM1CardUsed() {
        // M1 is outside the default mask, so this is false until selectDevice includes
        // USE_M1_CARD.
        int flag = intent.getIntExtra(USE_DEVICE_FLAG, USE_MAG_CARD| USE_IC_CARD|USE_RF_CARD);
        LogUtil.si(InputPBOCInitData.class,"flag = " + flag);
        return (flag & USE_M1_CARD) > 0;
    }


    public InputPBOCInitData setQPBOCForceOnline(boolean enable){
        intent.putExtra(IS_QPBOC_FORCE_ONLINE,enable);
        return this;
    }

    public boolean isQPBOCForceOnline(){
        return this.intent.getBooleanExtra(IS_QPBOC_FORCE_ONLINE,true);
    }

    public InputPBOCInitData setEMV_LOAD_SPEC(boolean emvLoadSpec) {
        intent.putExtra(ifEMV_LOAD_SPEC, emvLoadSpec);
        return this;
    }

    /**
     * Both EMV load flags default to false.
     */
    public boolean isEMV_LOAD_SPEC() {
        return intent.getBooleanExtra(ifEMV_LOAD_SPEC, false);
    }

    public InputPBOCInitData setEMV_LOAD_UNSPEC(boolean emvLoadUnpec) {
        intent.putExtra(ifEMV_LOAD_UNSPEC, emvLoadUnpec);
        return this;
    }

    public boolean isEMV_LOAD_UNSPEC() {
        return intent.getBooleanExtra(ifEMV_LOAD_UNSPEC, false);
    }
}
