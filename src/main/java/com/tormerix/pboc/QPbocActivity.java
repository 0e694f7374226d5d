/*
 * Drives the contactless EMV kernel through one transaction, using one shared instance. DoPreProc
 * resets the kernel, selects the contactless channel and pre-processes the amount. The simple flow
 * pre-processes amount "0" and reads the card. The full flow reads the card and reports its
 * details, then runs risk management and transaction processing, and ends by reporting either an
 * online request or a final result.
 */
package com.tormerix.pboc;

import android.content.Intent;

import com.tormerix.define.OutputCardInfoData;
import com.tormerix.define.OutputPBOCAAData;
import com.tormerix.define.OutputPBOCResult;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.GlobalTransData;
import com.pos.sdk.emvcore.PosEmvCoreManager;

/**
 * The qPBOC (contactless) flow on the EMV kernel: pre-processing with the amount, then either the
 * simple flow (the card's data only, for card reading) or the full flow, whose outcome (offline
 * approval, online request or decline) goes to the caller through PbocCallbackHandler.
 */
public class QPbocActivity {
    /** Transaction channel of the kernel for contactless cards. */
    private static final int CHANNEL_CONTACTLESS = 2;
    private static QPbocActivity instance;

    private GlobalTransData mApp;
    private final PosEmvCoreManager mPosEmv = PosEmvCoreManager.getDefault();

    /**
     * Created lazily under the class lock, so callers that arrive at the same time still share one
     * instance.
     */
    public static synchronized QPbocActivity getInstance() {
        if (instance == null) {
            instance = new QPbocActivity();
        }
        return instance;
    }

    public void setPosApplication(GlobalTransData app) {
        mApp = app;
    }

    /** Starts a contactless transaction for amount (minor unit). */
    public int DoPreProc(String amount) {
        mPosEmv.EmvEnvInit();
        mPosEmv.EmvSetTransChannel(CHANNEL_CONTACTLESS);
        int ret = mPosEmv.EmvPreProc(AppUtil.transAmtFormat2(amount));
        LogUtil.si(getClass(), "DoPreProc ret = " + ret);
        return ret;
    }

    /** Selection, processing options and records; the card number goes to the transaction. */
    private int readCard() {
        // Each step runs only while the previous one returned 0, so ret is the code of the first
        // failing step, or 0 when all four succeed.
        int ret = mPosEmv.EmvCreateAppList(0);
        if (ret == 0) {
            ret = mPosEmv.EmvSelectApp(0, 0);
        }
        if (ret == 0) {
            ret = mPosEmv.EmvGetProcOpt();
        }
        if (ret == 0) {
            ret = mPosEmv.EmvReadRecordData();
        }
        // The card number is stored only after a full read, and only when a current transaction
        // exists.
        if (ret == 0 && mApp != null && mApp.mCurrTran != null) {
            String pan = pan();
            if (pan != null) {
                mApp.mCurrTran.setCardNumber(pan);
            }
        }
        return ret;
    }

    private String pan() {
        // Tag 5A holds the PAN as BCD padded with trailing F; when it is absent, the number is
        // taken from the track 2 equivalent data in tag 57, and null means neither tag is present.
        byte[] pan = mPosEmv.EmvGetTlvData(0x5A);
        if (pan != null) {
            return AppUtil.removeTailF(BCDHelper.bcdToString(pan, 0, pan.length));
        }
        byte[] track2 = mPosEmv.EmvGetTlvData(0x57);
        if (track2 != null) {
            String t = BCDHelper.bcdToString(track2, 0, track2.length);
            return DoCardInfoHelper.GetCardNumber(t.getBytes(), t.length());
        }
        return null;
    }

    /** Reads the card's data without a payment; 0 when it was read. */
    public int DoQPbocSimpleFlow() {
        // Amount "0" is used because only the card's data is wanted; the return code of
        // pre-processing is not looked at here.
        DoPreProc("0");
        return readCard();
    }

    /** The full contactless transaction; its outcome is reported through PbocCallbackHandler. */
    public void DoQPbocFlowWithoutHandler() {
        PbocCallbackHandler handler = PbocCallbackHandler.getInstence();
        // No pre-processing is done in this flow; it works on the kernel state left by an earlier
        // DoPreProc.
        int ret = readCard();
        if (ret != 0) {
            Intent intent = new Intent();
            intent.putExtra("state", "QPBOC");
            intent.putExtra("code", ret);
            handler.notifyResult(PbocCallbackHandler.onError, intent);
            return;
        }
        String pan = pan();
        OutputCardInfoData card = new OutputCardInfoData(new Intent());
        card.setPAN(pan);
        card.setMaskedPAN(DoCardInfoHelper.formatCardNum(pan, true));
        byte[] exp = mPosEmv.EmvGetTlvData(0x5F24);
        if (exp != null) {
            // Tag 5F24 holds the expiry date as YYMMDD, so the first four digits keep YYMM.
            card.setExpiredDate(BCDHelper.bcdToString(exp, 0, exp.length).substring(0, 4));
        }
        handler.notifyResult(PbocCallbackHandler.onConfirmCardInfo, card.getIntent());
        mPosEmv.EmvRiskManagement();
        ret = mPosEmv.EmvTransProc();
        LogUtil.si(getClass(), "EmvTransProc ret = " + ret);
        byte[] tc = mPosEmv.EmvGetTlvData(0x9F26);
        String ac = tc == null ? null : BCDHelper.bcdToString(tc, 0, tc.length);
        // Return code -31 sends the online request callback with AA result 0x80, the cryptogram
        // and the masked PAN, and ends the flow without a transaction result.
        if (ret == -31) {
            OutputPBOCAAData aa = new OutputPBOCAAData(new Intent());
            aa.setAAResult((byte) 0x80);
            aa.setTCData(ac);
            aa.setMaskedPAN(DoCardInfoHelper.formatCardNum(pan, true));
            handler.notifyResult(PbocCallbackHandler.onAARequestOnlineProcess, aa.getIntent());
            return;
        }
        OutputPBOCResult result = new OutputPBOCResult(new Intent());
        result.setResult(ret);
        result.setTCData(ac);
        // Every other code, 0 included, is reported as the final result together with the
        // cryptogram, which is null when tag 9F26 is missing.
        handler.notifyResult(PbocCallbackHandler.onTransactionResult, ret, result.getIntent());
    }
}
