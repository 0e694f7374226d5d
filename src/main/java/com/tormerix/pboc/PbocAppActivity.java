/*
 * Runs a contact EMV/PBOC card transaction through the kernel in mPosEmv as a chain of messages on
 * handler1, a Handler on the main looper. Each step calls the kernel, stores its return code with
 * setLastErrCode, and then either posts the next step's code or stops with a PbocCallbackHandler
 * notification. The flow goes from PBOC_INIT (terminal setup and application list) through
 * selection, GPO, record reading and card-data confirmation, and ends at TRANSACTION_RESULT. When
 * CARD_AUTH is posted it continues with card authentication, a loop over CVM list entries, risk
 * management, and optional online processing. Where a step waits for the user or a host reply, it
 * returns without posting, and the caller resumes it by setting state (setIUserSel, setRespData)
 * and posting a step code through getHandler. State passes between steps through instance fields
 * and through GlobalTransData's mCurrTran, whose IC result text picks the final callback.
 */
package com.tormerix.pboc;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.tormerix.define.FieldInfo;
import com.tormerix.define.InputPBOCOnlineData;
import com.tormerix.define.OutputCardInfoData;
import com.tormerix.define.OutputECBalance;
import com.tormerix.define.OutputOfflineRecord;
import com.tormerix.define.OutputPBOCAAData;
import com.tormerix.define.OutputPBOCResult;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.EncodeUtil;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.StringUtil;
import com.tormerix.utils.StringUtils;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;
import com.pos.sdk.security.PedRsaPinKey;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Singleton reached through getInstance; every step relies on the static mApp and mPosEmv that
 * getInstance sets up.
 */
public class PbocAppActivity {
	/**
	 * Card type forwarded to EmvSetCardType in ProcIcc when Property.ifSupportCardType is set; 2,
	 * 3 and 4 pass through unchanged and any other value is sent as 1.
	 */
	public static int cardType = 0;

	/**
	 * Shared transaction store; mApp.mCurrTran carries amounts, type, flags and the IC result text
	 * that TRANSACTION_RESULT and retResults match on.
	 */
	private static GlobalTransData mApp = null;

	private static PbocAppActivity instance = null;
	/**
	 * Kernel handle shared by all instances; getInstance runs EmvEnvInit on it the first time it
	 * is created.
	 */
	public static PosEmvCoreManager mPosEmv = null;

	/**
	 * Step codes for handler1. Each step posts the next code or stops; callers resume a stopped
	 * flow by posting one of these values through getHandler, so the numbers act as the interface
	 * to the caller.
	 */
	private final int PBOC_INIT = 1;
	private final int SELECT_APP = 102;
	private final int CREATE_APP = 2;
	private final int REQUEST_AMT = 100;
	private final int GPO = 3;
	private final int READ_APP_DATA = 51;
	private final int CARD_AUTH = 5;
	private final int CVM_AUTH = 6;
	private final int HOLDER_VERIFY = 11;
	private final int RISK_MANAGER = 12;
	private final int PROCESS_AFTER_ONLINE = 9000;
	private final int CALL_BACK = 9998;
	private final int QUERY_BALANCE = 2000;
	private final int QUERY_DETAILS = 3000;
	private final int TRANSACTION_RESULT = 9999;

	/**
	 * Pause points: with isIfSupportContactBeforCallBack set, these steps send callbacks 16, 17,
	 * 22, 18 and 19 instead of posting the next step.
	 */
	private final int BEFORE_GPO = 21;
	private final int BEFORE_READ_RECORD = 22;
	private final int BEFORE_GAC1 = 23;
	private final int BEFORE_GAC2 = 24;
	private final int AFTER_READ_RECORD = 25;
	private final int CONFIRM_CARD_INFO = 26;

	/**
	 * Index of the application the user picked; CREATE_APP passes it to the selection call and
	 * also uses it to read that entry's AID from the ready list.
	 */
	private int iUseSel;
	/**
	 * Application names filled by doAppSel; unused slots are null, and getAppList and getAppList2
	 * treat the first null as the end of the list.
	 */
	private String[] provinces = new String[32];
	/**
	 * PIN tries reported by EmvCheckPinCnt during the current CVM step.
	 */
	private int cnt;
	/**
	 * Cursor into pCvmType; CARD_AUTH resets it to 0 and each CVM_AUTH message advances it by one.
	 */
	private int NowType = 0;
	/**
	 * CVM method codes filled by EmvGetCvmList; CVM_AUTH reads one per message.
	 */
	private byte[] pCvmType = new byte[32];
	byte[] Info1 = new byte[512];
	byte[] Info2 = new byte[512];
	byte[] Info3 = new byte[512];
	byte[] pmagbuf = new byte[100];
	private int TryFlag = 0;
	/**
	 * 0 when the host response counts as approved, 3 otherwise; passed to EmvOnlineTrans or
	 * EmvGetP1OfGac2 and exposed through getOnlineResult/setOnlineResult.
	 */
	private int onlineResult = 0;
	private int iLogIndex = 0;
	/**
	 * Cached terminal info: fetched once in ProcIcc, edited again in GPO, and replaced with a
	 * fresh kernel copy by setTransType.
	 */
	PosTermInfo termInfo = null;

	/**
	 * Set to PROCESS_AFTER_ONLINE when EmvTransProc returns 6; in that case RISK_MANAGER posts
	 * nothing further.
	 */
	public int pintype = 0;

	/**
	 * Set true when EmvCreateAppList returns 0, which lets doAppSel select a lone application
	 * automatically; CREATE_APP clears it after a failed selection so that the list is offered
	 * instead.
	 */
	private boolean firstSel;

	/**
	 * 1 for transaction type 281 and 0 otherwise. It switches list creation and selection to their
	 * log variants, and REQUEST_AMT sends type 281 to QUERY_DETAILS.
	 */
	private int readlog = 0;

	public static String TransCash;

	public static String BackCash;

	/**
	 * Field 55 TLV data built by setF55_BILL; RISK_MANAGER reads it right after building it on the
	 * online path.
	 */
	FieldInfo field55 = null;

	/**
	 * Host response stored by setRespData. BEFORE_GAC2 and PROCESS_AFTER_ONLINE wrap it in
	 * InputPBOCOnlineData, so it must be set before either message is posted.
	 */
	private Intent respData = null;

	/**
	 * True when the kernel holds a value for tag 0xDF07.
	 */
	private boolean isExitDF07() {
		return PosEmvCoreManager.getDefault().EmvGetTlvData(0xdf07) != null ? true
				: false;
	}

	/**
	 * Creates the shared GlobalTransData reference, the singleton and the initialized kernel
	 * handle, each one only on first need. Constructing the instance also builds handler1, which
	 * reads GlobalTransData's mContext, so that context must already be set.
	 */
	public static PbocAppActivity getInstance() {
		if (mApp == null) {
			LogUtil.si(PbocAppActivity.class, "获取posapplication");
			LogUtil.si(PbocAppActivity.class, "Get the posapplication");
			mApp = GlobalTransData.getInstance();
		}
		if (instance == null) {
			LogUtil.si(PbocAppActivity.class, "实例化PbocAppActivity");
			LogUtil.si(PbocAppActivity.class, "Instantiation PbocAppActivity");
			instance = new PbocAppActivity();
		}
		if (mPosEmv == null) {
			LogUtil.si(PbocAppActivity.class, "初始化emv内核");
			LogUtil.si(PbocAppActivity.class, "Initialize the emv kernel");
			mPosEmv = PosEmvCoreManager.getDefault();
			mPosEmv.EmvEnvInit();
		}
		return instance;
	}

	/**
	 * A non-null argument is adopted only when no handle is set yet. A null argument switches to
	 * the default kernel and runs EmvEnvInit on it, even if a handle already existed.
	 */
	public void setEmvInstance(PosEmvCoreManager pos_emv) {
		if (mPosEmv == null) {
			mPosEmv = pos_emv;
		}
		if (pos_emv == null) {
			mPosEmv = PosEmvCoreManager.getDefault();
			mPosEmv.EmvEnvInit();
		}
	}

	public void setRespData(Intent data) {
		this.respData = data;
	}

	public PbocAppActivity() {

	}

	/**
	 * Stores the chosen application index, and negative input falls back to 0; call this before
	 * posting CREATE_APP.
	 */
	public void setIUserSel(int sel) {
		if (sel >= 0) {
			iUseSel = sel;
		} else {
			iUseSel = 0;
		}
	}

	/**
	 * PBOC_INIT step: pushes the card type, channel, terminal info and kernel parameters,
	 * pre-processes the amount, and builds the application list. It ends by posting SELECT_APP, or
	 * CALL_BACK / TRANSACTION_RESULT when list creation fails. It runs inside handler1's try, so
	 * any exception here ends as a code 170 callback.
	 */
	public void ProcIcc() {
		int iiret;
		String amtAfterProc;
		LogUtil.si(getClass(), "cardType :" + cardType);
		if (Property.getInstance().ifSupportCardType) {
			if (4 == cardType) {
				mPosEmv.EmvSetCardType(4);
			} else if (3 == cardType) {
				mPosEmv.EmvSetCardType(3);
			} else if (2 == cardType) {
				mPosEmv.EmvSetCardType(2);

			} else
				mPosEmv.EmvSetCardType(1);

		}
		mPosEmv.EmvSetTransChannel(1);

		// termInfo is fetched once per instance; later runs reuse and re-edit the same object.
		if (termInfo == null) {
			termInfo = mPosEmv.EmvGetTermInfo();
		}
		// Forced-online and EC-support flags are copied from the current transaction on every run,
		// so a reused termInfo does not keep the previous card's values.
		if (mApp.mCurrTran.isbForceOnline()) {
			termInfo.bForcedOnline = 1;
		} else {
			termInfo.bForcedOnline = 0;
		}
		if (mApp.mCurrTran.isbSupportEc()) {
			/**
			 * 设置终端机支持电子现金
			 */
			termInfo.bTermEcSpt = (byte) 1;
		} else {
			termInfo.bTermEcSpt = (byte) 0;
		}

		/*
		 * 终端支持PSE选择方法
		 */
		termInfo.bSurportPSESel = (byte) 1;
		/*
		 * 终端具备旁路按键
		 */
		termInfo.bBypassPIN = 1;

		// The load flags set a type first; the amount rule and the type table below are assigned
		// later and take precedence.
		if (GlobalTransData.getInstance().ifEMV_LOAD_SPEC) {
			termInfo.bTransType = (byte) 0x93;
		} else if (GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC) {
			termInfo.bTransType = (byte) 0x94;
		}
		
		/**  持卡人确认  */
		termInfo.bHolderConfirm = 1 ;
		

		// An other amount above zero selects 0x08, otherwise 0x02. getOtherAmt must hold decimal
		// digits; null or other text throws and ends in the code 170 path.
		if (Long.parseLong(mApp.mCurrTran.getOtherAmt()) <= 0) {
			LogUtil.si(getClass(), "交易类型 EMV_GOODS");
			termInfo.bTransType = (byte) 0x02;
		} else {
			LogUtil.si(getClass(), "交易类型 EMV_CASHBACK");
			termInfo.bTransType = (byte) 0x08;
		}
		

		// Types listed here override the amount-based value, and unlisted types keep it. Example:
		// type 294 ends with 0xb0 even when a cash-back amount is present.
		if (260 == mApp.mCurrTran.getType()) {
			termInfo.bTransType = (byte) 0x95;
		} else if (291 == mApp.mCurrTran.getType()) {
			termInfo.bTransType = (byte) 0x01;
		} else if (283 == mApp.mCurrTran.getType() || 293 == mApp.mCurrTran.getType()) {
			termInfo.bTransType = (byte) 0x10;
		} else if (294 == mApp.mCurrTran.getType()) {
			termInfo.bTransType = (byte) 0xb0;
		} else if (295 == mApp.mCurrTran.getType()) {
			termInfo.bTransType = (byte) 0x08;
		} else if (296 == mApp.mCurrTran.getType()) {
			termInfo.bTransType = (byte) 0xb1;
		} else if (297 == mApp.mCurrTran.getType()) {
			termInfo.bTransType = (byte) 0xb2;
		} else if (261 == mApp.mCurrTran.getType()) {
			termInfo.bTransType = (byte) 0x92;
		} else if (264 == mApp.mCurrTran.getType()) {
			termInfo.bTransType = (byte) 0x97;
		} else if (262 == mApp.mCurrTran.getType() || 259 == mApp.mCurrTran.getType()) {
			termInfo.bTransType = (byte) 0x96;
		} else if (301 == mApp.mCurrTran.getType()) {
			termInfo.bTransType = (byte) 0xb4;
		}
		
		
		LogUtil.si(getClass(), "设置到EMV内核的termInfo1:" + termInfo.toString());
		LogUtil.si(getClass(), "Set to termInfo1 in the EMV kernel:" + termInfo.toString());
		// With ifEmvParamSetBySdk the whole termInfo is pushed. Otherwise setTransType pushes only
		// the transaction type on a fresh kernel copy, and termInfo then refers to that copy.
		if (Property.getInstance().ifEmvParamSetBySdk) {
			mPosEmv.EmvSetTermInfo(termInfo);
		} else {
			setTransType(termInfo.bTransType);
		}

		LogUtil.si(getClass(), "termInfo1.bTransType:" + termInfo.bTransType);
		LogUtil.si(getClass(), "终端参数1:" + mPosEmv.EmvGetTermInfo().toString());
		LogUtil.si(getClass(), "The terminal parameters1:" + mPosEmv.EmvGetTermInfo().toString());

		// Capability bytes are edited on the kernel's parameter object; the second byte depends on
		// ifSupportEncPinVerify. These edits reach the kernel only when ifEmvParamSetBySdk is set.
		PosEmvParam ppemvparam = mPosEmv.EmvGetTermPara();
		ppemvparam.ExCapability[3] |= 0x40;
		ppemvparam.Capability[0] = (byte) 0xe0;
		if (Property.getInstance().ifSupportEncPinVerify) {
			ppemvparam.Capability[1] = (byte) 0xf9;
		} else {
			ppemvparam.Capability[1] = (byte) 0xe9;
		}
		ppemvparam.Capability[2] = (byte) 0xc8;
		// The merchant name is encoded as GB2312 into the zero-filled MerchName buffer, so the
		// encoded bytes must fit in it. An UnsupportedEncodingException skips the parameter push
		// and its log.
		String sdz = mApp.mTerm.getMerchantName();
		try {
			byte[] rest = sdz.getBytes("gb2312");
			Arrays.fill(ppemvparam.MerchName, (byte) 0);
			System.arraycopy(rest, 0, ppemvparam.MerchName, 0, rest.length);
			if (Property.getInstance().ifEmvParamSetBySdk) {
				mPosEmv.EmvSetTermPara(ppemvparam);
			}
			LogUtil.si(getClass(), "emv内核参数:" + mPosEmv.EmvGetTermPara().toString());
			LogUtil.si(getClass(), "Emv kernel parameters:" + mPosEmv.EmvGetTermPara().toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		LogUtil.si(getClass(), " 111 交易金额 mApp.mCurrTran.getAmt() : " + mApp.mCurrTran.getAmt());
		LogUtil.si(getClass(), " 111 transaction amount  mApp.mCurrTran.getAmt()  : " + mApp.mCurrTran.getAmt());
		// The amount is reformatted by AppUtil.transAmtFormat2 before EmvPreProc; the same
		// formatting is used when GPO hands amounts to the kernel.
		amtAfterProc = AppUtil.transAmtFormat2(mApp.mCurrTran.getAmt());
		LogUtil.si(getClass(), "amtAfterProc : " + amtAfterProc);

		iiret = mPosEmv.EmvPreProc(amtAfterProc);

		LogUtil.si(getClass(), "iiret  :" + iiret);

		try {
			// Each setLastErrCode call sits in its own try/catch, so a failure to record the code
			// is only printed and the step carries on.
			ServiceManager.getInstence().getPboc().setLastErrCode(iiret);
		} catch (Exception e2) {
			e2.printStackTrace();
		}

		// readlog is reset on each run; type 281 turns log mode on and restarts the log index.
		readlog = 0;
		if (mApp.mCurrTran.getType() == 281) {
			readlog = 1;
			iLogIndex = 0;
		}

		LogUtil.si(getClass(), "readlog = " + readlog);
		LogUtil.si(getClass(), "EmvGetAppListNum() = " + mPosEmv.EmvGetAppListNum());

		int ret = mPosEmv.EmvCreateAppList(readlog);

		LogUtil.si(getClass(), "mPosEmv.EmvCreateAppList() >>>> ret :" + ret);

		try {
			ServiceManager.getInstence().getPboc().setLastErrCode(ret);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Codes -1, -2, -6 and -4 go to CALL_BACK, which reports code -70001. Other negative codes
		// report through TRANSACTION_RESULT; for example, -3 stores the locked-card text and ends
		// with callback 8 and 516.
		if (ret < 0) {
			if (ret == -1 || ret == -2 || ret == -6 || ret == -4) {
				LogUtil.si(getClass(), "pls use the magcard");
				mApp.mCurrTran.setIcResult(ProcErr(ret));
				mApp.mCurrTran.setIcResultRsp(ret);
				handler1.sendEmptyMessage(CALL_BACK);
				return;
			} else {
				mApp.mCurrTran.setIcResult(ProcErr(ret));
				mApp.mCurrTran.setIcResultRsp(ret);
				handler1.sendEmptyMessage(TRANSACTION_RESULT);
				return;
			}
		}

		// firstSel is set true here; a positive result leaves it unchanged.
		if (ret == 0) {
			firstSel = true;
		}

		handler1.sendEmptyMessage(SELECT_APP);
	}

	/**
	 * Sends the stored IFD string as tag 0x9F1E (platform-default bytes) when it is non-empty and
	 * the property allows TLV setting. PBOC_INIT calls this right after ProcIcc within the same
	 * message, so it runs before the posted SELECT_APP is handled.
	 */
	private void setIFD() {
		String ifd = GlobalTransData.getInstance().getEmvIFD();
		if (!StringUtils.isEmpty(ifd) && Property.getInstance().ifSupportSetEmvTlv()) {
			mPosEmv.EmvSetTlvData(0x9f1e, ifd.getBytes(), ifd.getBytes().length);
		}
	}

	/**
	 * SELECT_APP step. With no applications it reports code -6. With one application on a first
	 * pass it selects index 0 itself, sends the AID through callback 14, and continues at
	 * REQUEST_AMT. Otherwise it fills provinces and sends the names through callback 3, after
	 * which the caller sets the index and posts CREATE_APP.
	 */
	public void doAppSel() {
		try {
			int appnum = mPosEmv.EmvGetAppListNum();

			LogUtil.si(getClass(), "appnum = " + appnum);

			byte[] buf = new byte[100];
			if (appnum == 0) {
				LogUtil.se(getClass(), "no app in Applist");
				mApp.mCurrTran.setIcResult("The application list does not exist");
				Intent retIntent = new Intent();
				retIntent.putExtra("state", "PBOC");
				retIntent.putExtra("code", -6);
				PbocCallbackHandler.getInstence().notifyResult(0, retIntent, null);
				return;
			}

			// Auto-selection uses the log variant when readlog is set. Any nonzero result is sent
			// as callback 0 with that result in "code", so -4, -5 and other failures all end the
			// same way.
			if (appnum == 1 && firstSel) {
				int ret;
				if (readlog == 0) {
					ret = mPosEmv.EmvSelectApp(0, 0);
				} else {
					ret = mPosEmv.EmvSelectAppForLog(0, 1, 0);
				}
				
				try {
					ServiceManager.getInstence().getPboc().setLastErrCode(ret);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				
				if (ret == -4) {
					Intent retIntent = new Intent();
					retIntent.putExtra("state", "PBOC");
					retIntent.putExtra("code", -4);
					PbocCallbackHandler.getInstence().notifyResult(0, retIntent, null);
					return;
				} else if (ret == -5) {
					Intent retIntent = new Intent();
					retIntent.putExtra("state", "PBOC");
					retIntent.putExtra("code", -5);
					PbocCallbackHandler.getInstence().notifyResult(0, retIntent, null);
					return;
				} else if (ret != 0) {
					Intent retIntent = new Intent();
					retIntent.putExtra("state", "PBOC");
					retIntent.putExtra("code", ret);
					PbocCallbackHandler.getInstence().notifyResult(0, retIntent, null);
					return;
				}

				// After a zero result the AID is read from entry 0 of the ready list and reported
				// in hex over AidLen bytes.
				PosEmvAppList[] applist = mPosEmv.EmvGetReadyAppList();
				PbocCallbackHandler
						.getInstence()
						.notifyResultSynchronized(
								14,
								BCDHelper.bcdToString(applist[0].AID, 0,
										applist[0].AidLen));
				handler1.sendEmptyMessage(REQUEST_AMT);
				return;
			}

			// The loop over the ready list only logs entries whose first five AID bytes read
			// A000000333; it does not affect selection.
			PosEmvAppList[] applist = mPosEmv.EmvGetReadyAppList();
			if (applist != null) {
				LogUtil.si(getClass(), "EMV_APPLIST-------1");
				for (int i = 0; i < applist.length; i++) {
					if ("A000000333".equals(BCDHelper.bcdToString(applist[i].AID, 0, 5))) {
						LogUtil.si(getClass(), "EMV_APPLIST" + "(i = " + i + ")");
					}
				}
			}

			// All 32 slots are cleared so that names from an earlier card cannot extend the list
			// past this card's entries.
			for (int i = 0; i < 32; i++) {
				provinces[i] = null;
			}

			for (int i = 0; i < appnum; i++) {
				Arrays.fill(buf, (byte) 0);
				String name = mPosEmv.EmvGetAppName(i);

				LogUtil.si(getClass(), "EmvGetAppName(i = " + i + ") name:" + name);

				// A nameless application gets a numbered placeholder, so each index keeps an
				// entry; for example, the third gets "Default setting:application 2".
				if (name == null)
					provinces[i] = "Default setting:application " + Integer.toString(i);
				else
					provinces[i] = name;
			}
			PbocCallbackHandler.getInstence().notifyResult(3, getAppList2());
			return;
		} catch (Exception e) {
			LogUtil.se(getClass(), "PBOC流程出错" + e.getMessage());
			Intent retIntent = new Intent();
			retIntent.putExtra("state", "PBOC");
			retIntent.putExtra("code", 170);
			PbocCallbackHandler.getInstence().notifyResult(0, retIntent);
		}

	}
	
	/**
	 * 获取支付应用列表
	 */
	public List<PaymentApplication> getPaymentApplication() {
		// Builds one entry per ready application, holding the AID as hex over AidLen bytes and the
		// label from the trimmed AppName bytes in the platform charset. The list is empty when the
		// kernel returns no array.
		PosEmvAppList[] applist = mPosEmv.EmvGetReadyAppList();	
		List<PaymentApplication> paymentApplicationList = new ArrayList<PaymentApplication>();
		PaymentApplication paymentApplication = null;
		if (applist != null) {
			for (int i = 0; i < applist.length; i++) {
				paymentApplication = new PaymentApplication();
				paymentApplication.AID = BCDHelper.bcdToString(applist[i].AID, 0,
						applist[i].AidLen);
				paymentApplication.label = new String(BCDHelper.trim(applist[i].AppName));
				LogUtil.si(getClass(), "getPaymentApplication-------AID:"+ paymentApplication.AID);
				LogUtil.si(getClass(), "getPaymentApplication-------label:"+ paymentApplication.label);
				paymentApplicationList.add(paymentApplication);
			}
			
		}
		return paymentApplicationList;
		
	}

	/**
	 * Copies names up to the first null; for example, three names followed by nulls give an array
	 * of length 3.
	 */
	public String[] getAppList() {
		int i = 0;
		for (i = 0; i < provinces.length; i++) {
			if (provinces[i] == null)
				break;
		}
		String[] array = new String[i];
		for (i = 0; i < array.length; i++) {
			array[i] = provinces[i];
		}
		return array;
	}

	/**
	 * Uses the same first-null cutoff as getAppList and returns a List, which doAppSel sends with
	 * callback 3.
	 */
	public List<String> getAppList2() {
		int i = 0;

		LogUtil.si(getClass(), "准备传递Applist---21");
		LogUtil.si(getClass(), "Prepare to pass the Applist---21");

		List<String> array = new ArrayList<String>();
		for (i = 0; i < provinces.length; i++) {
			if (provinces[i] == null)
				break;
		}
		int num = i;

		LogUtil.si(getClass(), "准备传递Applist---22" + " i = " + num);
		LogUtil.si(getClass(), "Prepare to pass the Applist---22" + "  i = " + num);

		for (i = 0; i < num; i++) {
			LogUtil.si(getClass(), "provinces[i] = " + provinces[i]);
			array.add(provinces[i]);
		}

		LogUtil.si(getClass(), "准备传递Applist---23");
		LogUtil.si(getClass(), "Prepare to pass the Applist---23");
		return array;
	}

	/**
	 * Reads card log entries 1 to 10 in order and stops at the first null, so the list holds at
	 * most ten records.
	 */
	private List<String> getLastTenDetailInquiryInfo() {
		LogUtil.si(getClass(), "getLastTenDetailInquiryInfo() >>>>>");
		List<String> listRecord = new ArrayList<String>();
		String strRecord = null;
		for (int i = 1; i < 11; i++) {

			try {
				strRecord = mPosEmv.EmvReadCardLog(i);
			} catch (Exception e) {
				LogUtil.si(getClass(), "读取日志出现异常 = " + e.getMessage());
				LogUtil.si(getClass(), "The read log appears an exception = " + e.getMessage());
			}

			LogUtil.si(getClass(), "%%%5pboc读取数据:" + strRecord);
			LogUtil.si(getClass(), "%%%5pboc Reading data:" + strRecord);
			if (strRecord == null) {
				LogUtil.si(getClass(), "log is null ....");
				break;
			} else {
				listRecord.add(strRecord);
			}

		}
		LogUtil.si(getClass(), "end getLastTenDetailInquiryInfo()");
		return listRecord;

	}

	/**
	 * Maps kernel result codes to text. The text doubles as the IC result that TRANSACTION_RESULT
	 * and retResults compare, so "approval" (0 or 5), "Transaction rejection" (-11) and "refund
	 * denial" (-36) must keep their exact spelling. Unknown codes give "Trading terminates".
	 */
	public String ProcErr(int ret) {
		String ssErr = "";

		LogUtil.si(getClass(), "in ProcErr,ret=" + ret);
		switch (ret) {
		case 0:
		case 5:
			ssErr = "approval";
			break;
		case -1:
			ssErr = "Read card error, please use the magnetic stripe card to operate";
			break;
		case -2:
			ssErr = "IC card command error, transaction terminated";
			break;
		case -3:
			ssErr = "The IC card has been locked and the transaction terminated";
			break;
		case -6:
			ssErr = "No application is found, please use the magnetic stripe card for operation";
			break;
		case -4:
		case -9:
		case -29:
			LogUtil.si(getClass(), " %%%% 发生错误，交易终止");
			LogUtil.si(getClass(), " %%%% An error occurred and the transaction terminated");
			ssErr = "An error occurred and the transaction terminated";
			break;
		case -5:
			ssErr = "Application locked";
			break;
		case -7:
			ssErr = "The transaction was cancelled and the transaction terminated";
			break;
		case -8:
			ssErr = "Timeout, trade terminates";
			break;
		case -11:
			ssErr = "Transaction rejection";
			break;
		case -19:
			ssErr = "No transaction log";
			break;
		case -20:
			ssErr = "The record file does not exist";
			break;
		case -10:
			ssErr = "Trading is not acceptable";
			break;
		case -70004:
			ssErr = "The card was blacklisted";
			break;
		case -70022:
			ssErr = "The balance was insufficient and the transaction failed";
			break;
		case -36:
			ssErr = "refund denial";
			break;
		default:
			ssErr = "Trading terminates";
			break;
		}

		return ssErr;
	}

	/**
	 * When the IC result is "approval", fills an OutputPBOCResult wrapped around the given intent.
	 * It sets result 0, the first 8 bytes of tag 0x9F26 as hex, the stored issuer script, and the
	 * setReverseF55 data; any other result leaves the intent untouched.
	 */
	public void retResults(Intent intent) {

		String Tvr = BCDHelper.bcdToString(
				mPosEmv.EmvGetTlvData(0x95), 0, 5);
		String Tsi = BCDHelper.bcdToString(
				mPosEmv.EmvGetTlvData(0x9b), 0, 2);

		LogUtil.si(getClass(), "  ### NOVA ###   mApp.mCurrTran.getIcResult() :"
				+ mApp.mCurrTran.getIcResult());
		if (mApp.mCurrTran.getIcResult().equals("approval")) {
			// 批准

            OutputPBOCResult result = new OutputPBOCResult(intent);
            result.setResult(0);
            byte[] tc = mPosEmv.EmvGetTlvData(0x9f26);
            result.setTCData(BCDHelper.bcdToString(tc, 0, 8));
            result.setScriptData(BCDHelper.bcdToString(mApp.mCurrTran.getIssuerScript(),0,mApp.mCurrTran.getIssuerScript().length));
            
            // The reversal TLV bytes are expanded into a buffer twice their length, giving one
            // ASCII character per nibble, so 3 bytes become a 6-character string.
            byte[] pSrc = setReverseF55();
            byte[] datastr = new byte[pSrc.length * 2];
            BCDASCII.fromBCDToASCII(pSrc, 0, datastr, 0, pSrc.length * 2, true);
            String revers = new String(datastr,0,datastr.length);
            result.setReversalData(revers);		

			return;
		}

	}

	/**
	 * Exposes handler1 so that callers can post step codes to resume the flow.
	 */
	public Handler getHandler() {
		return handler1;
	}

	/**
	 * Bound to the main looper of GlobalTransData's context, so steps run on the main thread one
	 * message at a time. All steps share one try block, whose catch reports code 170 through
	 * callback 0.
	 */
	private Handler handler1 = new Handler(GlobalTransData.getInstance().mContext
			.getMainLooper()) {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			LogUtil.si(getClass(), "msg.what = " + msg.what);
			try {
				if (msg.what == PBOC_INIT) {
					LogUtil.si(getClass(), "Begin Icc");
					LogUtil.si(getClass(), " >>22mApp.mCurrTran.setAmt: "+ mApp.mCurrTran.getAmt());
					ProcIcc();	
					setIFD();
				} else if (msg.what == SELECT_APP) {
					doAppSel();		
				} else if (msg.what == CREATE_APP) {

					// CREATE_APP selects the application at iUseSel. An exception from the kernel
					// is recorded as -5 with an interaction error text and ends the transaction.
					LogUtil.si(getClass(), "选择的应用为 = " + iUseSel);
					LogUtil.si(getClass(), "Select the application is = " + iUseSel);
					/*
					 * 这里要区分是要消费还是要读取日志
					 */

					int ret = 0;
					try {
						if (readlog == 0) {
							ret = mPosEmv.EmvSelectApp(iUseSel, 0);
						} else {
							ret = mPosEmv.EmvSelectAppForLog(iUseSel, 1, 0);
						}
					} catch (Exception e) {
						mApp.mCurrTran.setIcResult("IC card interaction exception");
						mApp.mCurrTran.setIcResultRsp(-5);
						handler1.sendEmptyMessage(TRANSACTION_RESULT);
						return;
					}
					
					try {
						ServiceManager.getInstence().getPboc().setLastErrCode(ret);
					} catch (Exception e2) {
						e2.printStackTrace();
					}

					if (ret == 0) {
						PosEmvAppList[] applist = mPosEmv.EmvGetReadyAppList();
						PbocCallbackHandler
								.getInstence()
								.notifyResultSynchronized(
										14,
										BCDHelper.bcdToString(
												applist[iUseSel].AID, 0,
												applist[iUseSel].AidLen));
						handler1.sendEmptyMessage(REQUEST_AMT);
						return;
					} else {
						// A failed selection clears firstSel and goes back to SELECT_APP, so the
						// caller gets the list again instead of an automatic pick.
						firstSel = false;
						handler1.sendEmptyMessage(SELECT_APP);
						return;
					}
				} else if (msg.what == REQUEST_AMT) {
					// REQUEST_AMT: type 281 reads logs and type 280 reads the EC balance; neither
					// of them needs an amount.
					LogUtil.si(getClass(), "mApp.mCurrTran.isbNeedAmt(): "+ mApp.mCurrTran.isbNeedAmt());
					
					
					if(mApp.mCurrTran.getType() == 281){
						
						handler1.sendEmptyMessage(QUERY_DETAILS);
						return;
						
					}
					
					if(mApp.mCurrTran.getType() == 280){
						handler1.sendEmptyMessage(QUERY_BALANCE);
						return;
					}
					
					// A missing or non-positive amount stops with callback 9 unless the type is
					// 283, 293 or 296 or zero amounts are allowed. A non-numeric amount throws
					// into the code 170 path.
					if((mApp.mCurrTran.getAmt() == null || Long.parseLong(mApp.mCurrTran.getAmt()) <= 0) 
							&& 283 != mApp.mCurrTran.getType() 
							&& 293 != mApp.mCurrTran.getType()
							&& 296 != mApp.mCurrTran.getType()
							&& !mApp.mCurrTran.getIfSupportZeroAmount()) {
						PbocCallbackHandler.getInstence().notifyResult(9);
						return;
					} 
					
					handler1.sendEmptyMessage(BEFORE_GPO);	
				} else if(msg.what == BEFORE_GPO){
					LogUtil.si(getClass(), "BEFOREGPO");
					LogUtil.si(getClass(),"callBackLevel:"+Property.getInstance().isIfSupportContactBeforCallBack());
					// BEFORE_GPO: without the before-callback property it goes straight to GPO;
					// with it, callback 16 is sent and nothing is posted.
					if (!Property.getInstance().isIfSupportContactBeforCallBack()) {
						handler1.sendEmptyMessage(GPO);
						return;
					} else {
						PbocCallbackHandler.getInstence().notifyResult(16);
						return;
					}
				}else if (msg.what == GPO) {
					int ret2 ;
					String szAID = "";

					// EC support is recomputed before GPO: it starts off, and is turned on if the
					// transaction allows EC or the selected AID (tag 0x4F) starts with
					// A000000333010106.
					termInfo.bTermEcSpt = (byte) 0;
					if (mApp.mCurrTran.isbSupportEc()) {
						LogUtil.si(getClass(), "设置支持电子现金为1");
						LogUtil.si(getClass(), "Set the support for electronic cash as 1");
						termInfo.bTermEcSpt = (byte) 1;
					}
					byte[] aidData = mPosEmv.EmvGetTlvData(0x4f);
					if (aidData != null) {
						szAID = BCDHelper.bcdToString(aidData, 0,aidData.length);
						if (szAID.startsWith("A000000333010106")) {
							LogUtil.si(getClass(), "Only Ec Business");
							termInfo.bTermEcSpt = (byte) 1;
						}
					}

					if (Property.getInstance().ifEmvParamSetBySdk) {
						mPosEmv.EmvSetTermInfo(termInfo);
					}
					LogUtil.si(getClass(), "终端参数:"+ mPosEmv.EmvGetTermInfo().toString());
					LogUtil.si(getClass(), "The terminal parameters:"+ mPosEmv.EmvGetTermInfo().toString());

					// That exact AID accepts only types 258, 279 and 278 or transfers. Any other
					// transaction ends as "The application is not supported" with -5, which
					// TRANSACTION_RESULT reports as 516.
					if ("A000000333010106".equals(szAID)
							&& mApp.mCurrTran.getType() != 258 
							&& mApp.mCurrTran.getType() != 279
							&& mApp.mCurrTran.getType() != 278 
							&& mApp.mCurrTran
							.isbTransfer() == false) {
						/**
						 * 电子现金专用卡只允许指定交易，否则直接拒绝该卡
						 */
						mApp.mCurrTran.setIcResult(
								"The application is not supported");
						mApp.mCurrTran.setIcResultRsp(-5);
						handler1.sendEmptyMessage(TRANSACTION_RESULT);
						return;
					}

					// The card brand code comes from the AID prefix; when no prefix matches, the
					// credit code keeps whatever value it had before.
					if (szAID.startsWith("A000000003")) {
						mApp.mCurrTran.setCreditCode("VIS");
					}
					if (szAID.startsWith("A000000004")) {
						mApp.mCurrTran.setCreditCode("MCC");
					}
					if (szAID.startsWith("A000000005")) {
						mApp.mCurrTran.setCreditCode("MAE");
					}
					if (szAID.startsWith("A000000065")) {
						mApp.mCurrTran.setCreditCode("JCB");

					}
					if (szAID.startsWith("A000000333")) {
						mApp.mCurrTran.setCreditCode("CUP");

					}

					LogUtil.si(getClass(),"设置到EMV内核的金额为:" + AppUtil.transAmtFormat2(mApp.mCurrTran.getAmt()));
					LogUtil.si(getClass(),"设置到EMV内核的其他金额为:" + AppUtil.transAmtFormat2(mApp.mCurrTran.getOtherAmt()));
					LogUtil.si(getClass(),"Set the amount to EMV kernel:" + AppUtil.transAmtFormat2(mApp.mCurrTran.getAmt()));
					// Amounts are passed to the kernel and then cleared on the transaction. If a
					// -5 later sends the flow back through selection, REQUEST_AMT finds no amount
					// and, unless the type is exempt, stops with callback 9.
					mPosEmv.EmvInputAmt(AppUtil.transAmtFormat2(mApp.mCurrTran.getAmt()),AppUtil.transAmtFormat2(mApp.mCurrTran.getOtherAmt()));

					mApp.mCurrTran.setAmt(null);
					mApp.mCurrTran.setOtherAmt(null);

					LogUtil.si(getClass(), "终端参数3:" + mPosEmv.EmvGetTermInfo().toString());
					LogUtil.si(getClass(), "The terminal parameters3:" + mPosEmv.EmvGetTermInfo().toString());

					ret2 = mPosEmv.EmvGetProcOpt();

					LogUtil.si(getClass(), "EmvGetProcOpt() >>>>   ret : " + ret2);

					// A -5 from GPO retries selection while other applications remain ready; with
					// none left it reports the error.
					if (ret2 == -5) {
						PosEmvAppList[] applist = mPosEmv.EmvGetReadyAppList();
						if (applist == null || applist.length == 0) {
							mApp.mCurrTran.setIcResult(ProcErr(ret2));
							mApp.mCurrTran.setIcResultRsp(ret2);
							handler1.sendEmptyMessage(TRANSACTION_RESULT);
						} else {
							handler1.sendEmptyMessage(SELECT_APP);
						}
						return;
					}
					
					LogUtil.si(getClass(), "终端参数4:"+ mPosEmv.EmvGetTermInfo().toString());
					LogUtil.si(getClass(), "The terminal parameters4:"+ mPosEmv.EmvGetTermInfo().toString());

		
					handler1.sendEmptyMessage(BEFORE_READ_RECORD);
				} else if(msg.what == BEFORE_READ_RECORD){
					LogUtil.si(getClass(), "BEFOREREADRECORD");
					LogUtil.si(getClass(),
							"isIfSupportContactBeforCallBack:"
									+ Property.getInstance()
											.isIfSupportContactBeforCallBack());
					if (!Property.getInstance()
							.isIfSupportContactBeforCallBack()) {
						handler1.sendEmptyMessage(READ_APP_DATA);
						return;
					} else {
						PbocCallbackHandler.getInstence().notifyResult(17);
						return;
					}
				} else if (msg.what == READ_APP_DATA) {
					LogUtil.si(getClass(), "goto PbocIccReadAppData ");
					int ret1;

					// Negative record-read results end the transaction with their ProcErr text.
					ret1 = mPosEmv.EmvReadRecordData();

					LogUtil.si(getClass(), " mPosEmv.EmvReadRecordData()  >>>> ret : " + ret1);

					try {
						ServiceManager.getInstence().getPboc()
								.setLastErrCode(ret1);
					} catch (Exception e4) {
						e4.printStackTrace();
					}

					if (ret1 < 0) {
						LogUtil.se(getClass(), "readRecordAppData error:" + ret1);
						mApp.mCurrTran.setIcResult(ProcErr(ret1));
						mApp.mCurrTran.setIcResultRsp(ret1);
						handler1.sendEmptyMessage(TRANSACTION_RESULT);
						return;
					}

					handler1.sendEmptyMessage(AFTER_READ_RECORD);
				}else if(msg.what == AFTER_READ_RECORD){
					LogUtil.si(getClass(), "AFTER_READ_RECORD");
					LogUtil.si(getClass(),
							"callBackLevel:"
									+ Property.getInstance()
											.isIfSupportContactBeforCallBack());
					if (!Property.getInstance()
							.isIfSupportContactBeforCallBack() ) {
						handler1.sendEmptyMessage(CONFIRM_CARD_INFO);
						return;
					}
					else{
						PbocCallbackHandler.getInstence().notifyResult(22);
						return;
					}
				}else if(msg.what == CONFIRM_CARD_INFO) {
					// CONFIRM_CARD_INFO gathers card data for callback 5 and stops there; the flow
					// continues when CARD_AUTH is posted.
					OutputCardInfoData data = new OutputCardInfoData(new Intent());
					
					
					byte[] app_pan = null;
					String pan = null;
					// The PAN comes from tag 0x5A with trailing F padding removed; if the tag is
					// missing, the length access throws into the code 170 path.
					app_pan = mPosEmv.EmvGetTlvData(0x5a);
					pan = AppUtil.removeTailF(BCDHelper.bcdToString(app_pan, 0,app_pan.length));
					mApp.mCurrTran.setCardNumber(pan);
					data.setPAN(pan);
					data.setMaskedPAN(DoCardInfoHelper.formatCardNum(pan, true));
					

					/**
					 * 检查电子现金发卡行授权码，决定是否按电子现金交易处理
					 */
					byte[] bEC_available = mPosEmv
							.EmvGetTlvData(0x9f74);
					// Tag 0x9F74 being present marks the transaction as EC and turns type 258 into
					// 279; its absence turns 279 back into 258. Other types keep their value.
					if (bEC_available != null) {
						LogUtil.si(getClass(), "有电子现金发卡行授权码");
						LogUtil.si(getClass(), "Electronic cash issuing bank authorization code");
						mApp.mCurrTran.setbEcBusiness(true);

						if (mApp.mCurrTran.getType() == 258) {
							mApp.mCurrTran.setType(279);
						}
					} else {
						LogUtil.si(getClass(), "没有电子现金发卡行授权码");
						LogUtil.si(getClass(), "No electronic cash issuing bank authorization code");
						mApp.mCurrTran.setbEcBusiness(false);

						if (mApp.mCurrTran.getType() == 279) {
							mApp.mCurrTran.setType(258);
						}
					}

					// EC transactions must pass the kernel's exception file check; any nonzero
					// result ends the transaction with its ProcErr text.
					if (mApp.mCurrTran.isbEcBusiness()) {
						LogUtil.si(getClass(), "电子现金检查异常文件");
						LogUtil.si(getClass(), "Electronic cash check exception file");
						PosTermInfo info = mPosEmv.EmvGetTermInfo();
						info.bExceptionFile = 1;
						LogUtil.si(getClass(), "Set to termInfo3 of the EMV kernel:" + info.toString());
						int ret1 = mPosEmv.EmvCheckException();

						LogUtil.si(getClass(), "电子现金检查异常文件ret = " + ret1);
						LogUtil.si(getClass(), "Electronic cash check exception file ret = " + ret1);

						try {
							ServiceManager.getInstence().getPboc().setLastErrCode(ret1);
						} catch (Exception e4) {
							e4.printStackTrace();
						}

						if (ret1 != 0) {
							LogUtil.se(getClass(), "readRecordAppData error:" + ret1);
							mApp.mCurrTran.setIcResult(ProcErr(ret1));
							mApp.mCurrTran.setIcResultRsp(ret1);
							handler1.sendEmptyMessage(TRANSACTION_RESULT);
							return;
						}

					}

					String expDate;
					byte[] expBuf;
					// The expiry is built from the first two bytes of tag 0x5F24 in swapped order,
					// so bytes b0 and b1 give the hex of b1 followed by b0. Shorter or missing
					// data leaves the date null.
					byte[] app_exp = mPosEmv.EmvGetTlvData(0x5f24);
					if (app_exp != null) {
						LogUtil.si(getClass(), " " + BCDHelper.bcdToString(app_exp, 0, app_exp.length));
						if (app_exp.length >= 2) {
							expBuf = new byte[] { app_exp[1], app_exp[0] };
							expDate = BCDHelper.bcdToString(expBuf, 0,expBuf.length);
							data.setExpiredDate(expDate);

						} else {
							data.setExpiredDate(null);
						}
					} else {
						data.setExpiredDate(null);
					}

					/**
					 * 获取卡片序列号
					 */
					byte[] szNumBuf = mPosEmv.EmvGetTlvData(0x5f34);
					// The card sequence number is written to both the transaction and the callback
					// data, or null to both.
					if (szNumBuf != null) {
						LogUtil.si(getClass(), "  " + BCDHelper.bcdToString(szNumBuf, 0, szNumBuf.length) );
						
						mApp.mCurrTran.setCardSeqNo(BCDHelper.bcdToString(szNumBuf, 0, szNumBuf.length));
						data.setCardSN(BCDHelper.bcdToString(szNumBuf, 0, szNumBuf.length));

					} else {
						mApp.mCurrTran.setCardSeqNo(null);
						data.setCardSN(null);
					}

					String track = null;
					// Trailing F characters are stripped from the track 2 hex; for example,
					// "1234D56FF" becomes "1234D56". Without tag 0x57, no track is set.
					byte[] bTrack2Data = mPosEmv.EmvGetTlvData(0x57);
					if(bTrack2Data != null) {
						
						track = BCDHelper.bcdToString(bTrack2Data, 0, bTrack2Data.length);
						// 去掉末尾的填充F
						int trackLen = track.length();
						while (trackLen > 0 && track.charAt(trackLen - 1) == 'F') {
							trackLen--;
						}
						track = track.substring(0, trackLen);

						LogUtil.si(getClass(), "磁道数据长度为:" + track.length());
						LogUtil.si(getClass(), "Magnetic track data length is:" + track.length());
						data.setTrack(track);
						data.setTrackHexString(track);
						
					}

					PbocCallbackHandler.getInstence().notifyResult(5,data.getIntent());
					return;
				
				} else if (msg.what == CARD_AUTH) {
					LogUtil.si(getClass(), "goto PbocIccCardAuth ");

					// Card authentication must return 0, and processing restrictions must not
					// return a negative code; either failure ends the transaction with its ProcErr
					// text.
					int ret3 = mPosEmv.EmvCardAuth();

					LogUtil.si(getClass(), " mPosEmv.EmvCardAuth()  >>>> ret : " + ret3);

					try {
						ServiceManager.getInstence().getPboc()
								.setLastErrCode(ret3);
					} catch (Exception e2) {
						e2.printStackTrace();
					}

					if (ret3 != 0) {
						if (ret3 == -11) {
							LogUtil.se(getClass(), "交易拒绝:" + ProcErr(ret3));
							LogUtil.se(getClass(), "Transaction rejection:" + ProcErr(ret3));
						}
						mApp.mCurrTran.setIcResult(ProcErr(ret3));
						mApp.mCurrTran.setIcResultRsp(ret3);
						handler1.sendEmptyMessage(TRANSACTION_RESULT);
						return;
					}

					ret3 = mPosEmv.EmvProcRestric();

					try {
						ServiceManager.getInstence().getPboc()
								.setLastErrCode(ret3);
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					if (ret3 < 0) {
						if (ret3 == -11) {
							LogUtil.se(getClass(), "交易拒绝:" + ProcErr(ret3));
							LogUtil.se(getClass(), "Transaction rejection:" + ProcErr(ret3));
						}
						mApp.mCurrTran.setIcResult(ProcErr(ret3));
						mApp.mCurrTran.setIcResultRsp(ret3);
						handler1.sendEmptyMessage(TRANSACTION_RESULT);
						return;
					}

					// The cursor has to be reset here because CVM_AUTH advances it on every pass;
					// the list is then loaded fresh for this card.
					NowType = 0;
					mPosEmv.EmvGetCvmList(pCvmType);

					handler1.sendEmptyMessage(CVM_AUTH);
				} else if (msg.what == CVM_AUTH) {
					LogUtil.si(getClass(), "bigin to PbocHolderVerifyInitial");
					LogUtil.si(getClass(),"NowType:" + NowType);
					LogUtil.si(getClass(),"pCvmType[NowType]:" + pCvmType[NowType]);
					TryFlag = 0;
					
					
					if (LogUtil.LOG_PBOC) {
						byte[] TVR = mPosEmv.EmvGetTlvData(0x95);
						if(TVR != null) {
							LogUtil.si(getClass(), "CVM时tvr值为" + BCDHelper.bcdToString(TVR, 0, TVR.length));
							LogUtil.si(getClass(), "按位解析为 " + EncodeUtil.binary(TVR));
						}
						
						byte[] TSI = mPosEmv.EmvGetTlvData(0x9b);
						if(TSI != null) {
							LogUtil.si(getClass(), "CVM时tsi值为" + BCDHelper.bcdToString(TSI, 0, TSI.length));
							LogUtil.si(getClass(), "按位解析为 " + EncodeUtil.binary(TSI));
						}
						
					}
					
					LogUtil.addIcData("cvmlist:"+BCDHelper.bcdToString(pCvmType, 0, pCvmType.length));
					
					
					// The post-increment makes each CVM_AUTH message consume one entry, so
					// re-posting CVM_AUTH (from the default case, or from HOLDER_VERIFY on -99)
					// moves on to the next method. Example: with entries 7 then 30, the unhandled
					// 7 re-posts, and the next pass treats 30 as a signature request.
					switch (pCvmType[NowType++]) {
					// Codes 0 and 31 need no input, so verification runs at once.
					case 0:
					case 31: {
						handler1.sendEmptyMessage(HOLDER_VERIFY);
						return;
					}

					case 1: {
						// Types 287 and 290, and type 289 when its read count is 1, skip the PIN
						// by reporting result 0 to the kernel.
						if (mApp.mCurrTran.getType() == 287) {
							mPosEmv.EmvSetPlainVerifyResult(0);
							handler1.sendEmptyMessage(HOLDER_VERIFY);
							return;
						} else if (mApp.mCurrTran.getType() == 290) {
							mPosEmv.EmvSetPlainVerifyResult(0);
							handler1.sendEmptyMessage(HOLDER_VERIFY);
							return;
						}else if(mApp.mCurrTran.getType() == 289 &&mApp.mCurrTran.getReadcount() == 1) {
							mPosEmv.EmvSetPlainVerifyResult(0);
							handler1.sendEmptyMessage(HOLDER_VERIFY);
							return;
						}else {
							LogUtil.si(getClass(), "need plainverify!");
							// -4 is preset as the result, and a negative PIN count is treated as
							// 2. With one try left (cnt 1) the kernel gets -22 and no prompt
							// appears; otherwise callback 6 receives cnt - 1, e.g. cnt 3 gives 2
							// and an unknown count gives 1.
							mPosEmv.EmvSetPlainVerifyResult(-4);

							cnt = mPosEmv.EmvCheckPinCnt();

							if (cnt < 0) {
								cnt = 2;
							}
							if ((cnt - 1) == 0) {
								mPosEmv.EmvSetPlainVerifyResult(-22);
								handler1.sendEmptyMessage(HOLDER_VERIFY);
								return;
							} else {
								// PIN verify types 0, 1 and 2 are set by the case 1, case 4 and
								// case 2 branches respectively before callback 6.
								GlobalTransData.getInstance().setPinVerifyType(0);

                                // When isIfSupportEmvBeep is set, the terminal beeps with
                                // Property's frequency and duration before each prompt in this
                                // switch.
                                if (Property.getInstance().isIfSupportEmvBeep())
                                    PosAccessoryManager.getDefault().setBeep(true, Property.BeepFreq, Property.BeepTime);
								PbocCallbackHandler
										.getInstence()
										.notifyResult(
												6,
												false, cnt - 1);
								return;
							}
					    }
					}
					case 2: {

						// Same bypass types as case 1; otherwise callback 6 is asked for online
						// entry with a fixed count of 3.
						if (mApp.mCurrTran.getType() == 287) {
							mPosEmv.EmvSetOnlinePinResult(0);
							handler1.sendEmptyMessage(HOLDER_VERIFY);
							return;
						} else if (mApp.mCurrTran.getType() == 290) {
							mPosEmv.EmvSetOnlinePinResult(0);
							handler1.sendEmptyMessage(HOLDER_VERIFY);
							return;
						}else if(mApp.mCurrTran.getType() == 289 &&mApp.mCurrTran.getReadcount() == 1) {
							mPosEmv.EmvSetOnlinePinResult(0);
							handler1.sendEmptyMessage(HOLDER_VERIFY);
							return;
						}
						else {
							LogUtil.si(getClass(), "need online pin verify!");
							GlobalTransData.getInstance().setPinVerifyType(2);

                            if (Property.getInstance().isIfSupportEmvBeep())
								            	PosAccessoryManager.getDefault().setBeep(true, Property.BeepFreq, Property.BeepTime);
							
                            PbocCallbackHandler
									.getInstence()
									.notifyResult(
											6,
											true, 3);
							return;
						}

					}

					case 4: {
						LogUtil.si(getClass(), "需要脱机密文PIN!");
						LogUtil.si(getClass(), "Need to offline cipher PIN!");
						// Without system support the step goes straight to verification. Otherwise
						// -4 is preset; an unknown count or a failed RSA key read reports -9, and
						// one try left reports -22. The prompt with cnt - 1 appears only after all
						// of these checks pass.
						if (!Property.getInstance().ifSupportEncPinVerify) {
							/*
							 * 系统不支持脱机密文输入 直接进行持卡人验证
							 */
							LogUtil.se(getClass(), "system not support!");
							handler1.sendEmptyMessage(HOLDER_VERIFY);
							return;
						} else {
							LogUtil.si(getClass(), "system support enc pin!");
							/*
							 * 系统支持脱机密文输入 进行处理
							 */
							int ret2;
							mPosEmv.EmvSetEncryPinResult(-4);

							cnt = mPosEmv.EmvCheckPinCnt();

							if (cnt < 0) {
								/**
								 * 无法得到PIN尝试次数
								 */
								mPosEmv.EmvSetEncryPinResult(-9);
								handler1.sendEmptyMessage(HOLDER_VERIFY);
								return;
							}

							if ((cnt - 1) == 0) {
								mPosEmv.EmvSetEncryPinResult(-22);
								handler1.sendEmptyMessage(HOLDER_VERIFY);
								return;
							}
							/*
							 * 获取卡片的RSA PIN Key
							 */
							GlobalTransData.getInstance().pinKey = new PedRsaPinKey();
							ret2 = mPosEmv.EmvGetIccRsaPinKey(GlobalTransData.getInstance().pinKey);
							if (ret2 != 0) {
								mPosEmv.EmvSetEncryPinResult(-9);
								handler1.sendEmptyMessage(HOLDER_VERIFY);
								return;
							}
							/**
							 * 得到PIN Key之后，即请求PIN输入
							 */
							GlobalTransData.getInstance().setPinVerifyType(1);
							
                            if (Property.getInstance().isIfSupportEmvBeep())
								PosAccessoryManager.getDefault().setBeep(true, Property.BeepFreq, Property.BeepTime);
							PbocCallbackHandler
									.getInstence()
									.notifyResult(
											6,
											false, cnt - 1);

							return;
						}

					}
					case 30: {
						
						// Signature: callback 12 is sent and nothing is posted.
						LogUtil.si(getClass(), "need sinature verify!");
						
                        if (Property.getInstance().isIfSupportEmvBeep())
							PosAccessoryManager.getDefault().setBeep(true, Property.BeepFreq, Property.BeepTime);
						PbocCallbackHandler.getInstence().notifyResult(12);
						
						return;
					}
					case 32: {
						/*
						 * 持卡人证件验证
						 */
						byte[] certTypeBuf = mPosEmv.EmvGetTlvData(0x9f62);
						// Certificate check: the type comes from tag 0x9F62 (BCD digits parsed as
						// a number) and the number from 0x9F61. If either is missing, -1 is
						// reported and verification runs. Types 0 to 5 add a document label to the
						// prompt, others keep the base text, and callback 4 receives both.
						if (certTypeBuf == null) {
							mPosEmv.EmvSetCertVerifyResult(-1);
							handler1.sendEmptyMessage(HOLDER_VERIFY);
							return;
						}
						int certType = Integer.parseInt(BCDHelper.bcdToString(certTypeBuf, 0, certTypeBuf.length));
						byte[] certNoBuf = mPosEmv.EmvGetTlvData(0x9f61);
						if (certNoBuf == null) {
							mPosEmv.EmvSetCertVerifyResult(-1);
							handler1.sendEmptyMessage(HOLDER_VERIFY);
							return;
						}
						// The certificate number bytes are decoded with the platform default
						// charset.
						String certNo = new String(certNoBuf, 0, certNoBuf.length);
						String tip = "Please check the documents, ";
						switch (certType) {
						case 0:
							tip = "Please check the documents, " + "Identification card:";
							break;
						case 1:
							tip = "Please check the documents, " + "Certificate of officers:";
							break;
						case 2:
							tip = "Please check the documents, " + "Passport:";
							break;
						case 3:
							tip = "Please check the documents, " + "The entry card:";
							break;
						case 4:
							tip = "Please check the documents, " + "Temporary identity card:";
							break;
						case 5:
							tip = "Please check the documents, " + "Other documents:";
							break;
						default:
							break;
						}
						PbocCallbackHandler.getInstence().notifyResult(4, tip, certNo);
						return;
					}

					default: // 其它CVM不支持，继续下一个
					{
						handler1.sendEmptyMessage(CVM_AUTH);
						return;
					}

					}// end switch
				} else if (msg.what == HOLDER_VERIFY) {
					LogUtil.si(getClass(), "begin to PbocHolderVerify");

					// -99 re-posts CVM_AUTH to try the next list entry; other negative codes end
					// the transaction; anything else continues to BEFORE_GAC1.
					int ret1 = mPosEmv.EmvDoHolderVerify();
					try {
						ServiceManager.getInstence().getPboc().setLastErrCode(ret1);
					} catch (Exception e1) {
						e1.printStackTrace();
					}

					if (ret1 == -99) {
						handler1.sendEmptyMessage(CVM_AUTH);
						return;
					} else if (ret1 < 0) {
						if (ret1 == -11) {
							LogUtil.se(getClass(), "交易拒绝:" + ProcErr(ret1));
						}

						mApp.mCurrTran.setIcResult(ProcErr(ret1));
						mApp.mCurrTran.setIcResultRsp(ret1);
						handler1.sendEmptyMessage(TRANSACTION_RESULT);
						return;
					}
					
					if(LogUtil.LOG_PBOC){
						byte[] TVR = mPosEmv.EmvGetTlvData(0x95);
						if(TVR != null) {
							LogUtil.si(getClass(), "持卡人认证后tvr值为" + BCDHelper.bcdToString(TVR, 0, TVR.length));
							LogUtil.si(getClass(), "按位解析为 " + EncodeUtil.binary(TVR));
						}
						
						byte[] TSI = mPosEmv.EmvGetTlvData(0x9b);
						if(TSI != null) {
							LogUtil.si(getClass(), "持卡人认证后tsi值为" + BCDHelper.bcdToString(TSI, 0, TSI.length));
							LogUtil.si(getClass(), "按位解析为 " + EncodeUtil.binary(TSI));
						}
					}
					
					LogUtil.si(getClass(), " PbocHolderVerify ok");

					handler1.sendEmptyMessage(BEFORE_GAC1);
				} else if (msg.what == BEFORE_GAC1) {
					LogUtil.si(getClass(), "BEFORE_GAC1");
					LogUtil.si(getClass(),
							"isIfSupportContactBeforCallBack:"
									+ Property.getInstance()
											.isIfSupportContactBeforCallBack());
					// BEFORE_GAC1: without the property it goes to RISK_MANAGER, otherwise
					// callback 18 is sent and nothing is posted.
					if (!Property.getInstance()
							.isIfSupportContactBeforCallBack()) {
						handler1.sendEmptyMessage(RISK_MANAGER);
						return;
					} else {
						PbocCallbackHandler.getInstence().notifyResult(18);
						return;
					}
				}else if(msg.what == RISK_MANAGER) {
					int ret1;
					// EmvTransProc's result picks the path: 6 records PROCESS_AFTER_ONLINE in
					// pintype and posts nothing, 0 approves offline, -31 prepares online data, -11
					// rejects, and anything else ends with its ProcErr text.
					mPosEmv.EmvRiskManagement();
					LogUtil.si(getClass(),"Emv Trans Proc");
					ret1 = mPosEmv.EmvTransProc();
					LogUtil.si(getClass(),"Emv Trans Proc:ret = " + ret1);
					try {
						ServiceManager.getInstence().getPboc().setLastErrCode(ret1);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					
					
					if(ret1 == 6) {
						pintype = PROCESS_AFTER_ONLINE;
						return;
					}else if (ret1 == 0) {
						LogUtil.si(getClass(), "交易结束:" + ProcErr(ret1));
						LogUtil.si(getClass(), "End of trade:" + ProcErr(ret1));

						// Offline approval beeps, sets response code "00" and the text "approval",
						// which TRANSACTION_RESULT reports as 513.
						ServiceManager.getInstence().getBeeper().beep(500, 1500, 1);

						mApp.mCurrTran.setF39RetCode("00");
						mApp.mCurrTran.setIcResult(ProcErr(ret1));
						mApp.mCurrTran.setIcResultRsp(ret1);
						handler1.sendEmptyMessage(TRANSACTION_RESULT);
						return;
					} else if (ret1 == -31) {
						byte[] TC;
						String tempBuf;
						byte[] szPAN;
						byte[] ScriptResultBuf;
						OutputPBOCAAData data = new OutputPBOCAAData(new Intent());
						LogUtil.si(getClass(), "Get ready for online!");
						byte[] AID = mPosEmv.EmvGetTlvData(0x4f);
						
						

						// setF55_BILL must run before field55 is read below; for unlisted types it
						// returns -1 and leaves field55 unchanged.
						setF55_BILL();
						
						TC = mPosEmv.EmvGetTlvData(0x9f26);

						if(TC != null)
							data.setTCData(BCDHelper.bcdToString(TC,0,TC.length));

						// The first byte of tag 0xDF31 is sent as the AA result.
						byte[] aaResult = mPosEmv.EmvGetTlvData(0xdf31);

						if (aaResult != null) {
							LogUtil.si(getClass(), 	"[0xDF31]: " + BCDHelper.bcdToString(aaResult, 0, aaResult.length));
							data.setAAResult(aaResult[0]);
						}

						String csnBuf;
						byte[] csnBcd = mPosEmv.EmvGetTlvData(0x5f34);

						if (csnBcd != null) {
							csnBuf= BCDHelper.bcdToString(csnBcd,0, csnBcd.length);
							data.setCardSeqNum(csnBuf);
						}

						data.setICData(BCDHelper.bcdToString(field55.content,0,field55.contentLen));

						szPAN = mPosEmv.EmvGetTlvData(95);
						if (szPAN != null) {
							data.setMaskedPAN(BCDHelper.bcdToString(szPAN, 0, szPAN.length));
						}

						ScriptResultBuf = mPosEmv.EmvGetScriptResult();

						// Reversal data is set only when a script result exists: it is the field
						// 55 bytes turned into a String in the platform charset, followed by the
						// script result in hex.
						if (ScriptResultBuf != null) {

							tempBuf = new StringBuilder(new String(field55.content)).append(BCDHelper.bcdToString(ScriptResultBuf, 0, ScriptResultBuf.length)).toString();

							data.setReversalData(tempBuf);
						}
						// A non-transfer transaction on the EC-only AID (first 8 bytes of tag
						// 0x4F) is rejected here, after the online data has been built but before
						// callback 7.
						if (AID != null && AID.length > 8) {// 电子现金专用AID,不接受此交易
							if ("A000000333010106".equals(BCDHelper.bcdToString(AID, 0, 8)) && mApp.mCurrTran.isbTransfer() == false) {
								mApp.mCurrTran.setIcResult("Transaction rejection");
								mApp.mCurrTran.setIcResultRsp(-1);
								handler1.sendEmptyMessage(TRANSACTION_RESULT);
								return;

							}
						}

						// The EC marking is undone so that the online transaction continues as
						// type 258.
						if (mApp.mCurrTran.isbEcBusiness()) {
							mApp.mCurrTran.setType(258);
							mApp.mCurrTran.setbEcBusiness(false);
						}
						
						if (LogUtil.LOG_PBOC) {
							byte[] TVR = mPosEmv.EmvGetTlvData(0x95);
							if(TVR != null) {
								LogUtil.si(getClass(), "联机前tvr值为" + BCDHelper.bcdToString(TVR, 0, TVR.length));
								LogUtil.si(getClass(), "按位解析为 " + EncodeUtil.binary(TVR));
							}
							
							byte[] TSI = mPosEmv.EmvGetTlvData(0x9b);
							if(TSI != null) {
								LogUtil.si(getClass(), "联机前tsi值为" + BCDHelper.bcdToString(TSI, 0, TSI.length));
								LogUtil.si(getClass(), "按位解析为 " + EncodeUtil.binary(TSI));
							}
						}

						// Callback 7 hands over the online data; the host reply must be stored
						// with setRespData before BEFORE_GAC2 or PROCESS_AFTER_ONLINE is posted.
						PbocCallbackHandler.getInstence().notifyResult(7, data.getIntent());
						
						return;
					} else if (ret1 == -11) {
						LogUtil.se(getClass(), "交易拒绝:" + ProcErr(ret1));
						LogUtil.se(getClass(), "Transaction rejection:" + ProcErr(ret1));
					
						mApp.mCurrTran.setIcResult(ProcErr(ret1));
						mApp.mCurrTran.setIcResultRsp(ret1);
						handler1.sendEmptyMessage(TRANSACTION_RESULT);
						return;
					} else {
						LogUtil.se(getClass(), "交易异常:" + ProcErr(ret1));
						LogUtil.se(getClass(), "Trade exception:" + ProcErr(ret1));
					
						mApp.mCurrTran.setIcResult(ProcErr(ret1));
						mApp.mCurrTran.setIcResultRsp(ret1);
						handler1.sendEmptyMessage(TRANSACTION_RESULT);
						return;
					}
				} else if(msg.what == BEFORE_GAC2){
					
					LogUtil.si(getClass(), "BEFORE_GAC2");
					LogUtil.si(getClass(),
							"isIfSupportContactBeforCallBack:"
									+ Property.getInstance()
											.isIfSupportContactBeforCallBack());
					// Without the property it moves to PROCESS_AFTER_ONLINE. With it, response
					// codes 00, 01, 10, 11, A2, A4, A5, A6 and Y3 give onlineResult 0 and anything
					// else (including null) gives 3, which EmvGetP1OfGac2 receives before callback
					// 19.
					if (!Property.getInstance()
							.isIfSupportContactBeforCallBack()) {
						handler1.sendEmptyMessage(PROCESS_AFTER_ONLINE);
						return;
					} else {
						InputPBOCOnlineData data = new InputPBOCOnlineData(respData);
						LogUtil.si(getClass(), "mApp.mCurrTran.getF39RetCode(): " + mApp.mCurrTran.getF39RetCode());
						String rspCode = data.getResponseCode();
						LogUtil.si(getClass(), "RspCode = " + rspCode);
						if ("01".equals(rspCode)) {
							mPosEmv.EmvGetTlvData(0x5a);
							onlineResult = 0;
						} else if ("00".equals(rspCode) || "10".equals(rspCode)
								|| "11".equals(rspCode)) {
							onlineResult = 0;
						} else if ("A2".equals(rspCode) || "A4".equals(rspCode)
								|| "A5".equals(rspCode) || "A6".equals(rspCode)) {
							onlineResult = 0;
						} else if ("Y3".equals(rspCode)) {
							onlineResult = 0;
						} else {
							onlineResult = 3;
						}
						mPosEmv.EmvGetP1OfGac2(onlineResult);
						PbocCallbackHandler.getInstence().notifyResult(19);
						return;
					}
				
				}else if (msg.what == PROCESS_AFTER_ONLINE) {
					/**
					 * 联机结束后处理 让EMV内核自己处理
					 */
					String rspCode = null;
					// 送入内核的响应码，批准类响应码统一按"00"送入
					String kernelRspCode = "00";
					String TVR = "";
					byte[] authCodebin = null;
					int authCodelen = 0;

					byte[] scriptbin = null;
					int scriptlen = 0;

					
					// PROCESS_AFTER_ONLINE feeds the host reply to EmvOnlineTrans and sets the
					// final IC result from its outcome.
					InputPBOCOnlineData data = new InputPBOCOnlineData(respData);

					rspCode = data.getResponseCode();
						
					LogUtil.si(getClass(), "RspCode = " + rspCode);
					
					LogUtil.si(getClass(), "联机后处理---1");
					LogUtil.si(getClass(), "Online post-processing---1");

					// 01, Y3, and 87 for type 295 are accepted and passed on unchanged; 00, 10,
					// 11, A2, A4, A5 and A6 are accepted and passed on as "00". Any other
					// two-character code gives onlineResult 3 and is passed on unchanged, while a
					// null or wrongly sized code gives 3 and no code. Example: "A5" sends
					// onlineResult 0 with "00".
					if (rspCode != null && rspCode.length() == 2) {

						if ("01".equals(rspCode)) {
							mPosEmv.EmvGetTlvData(0x5a);
							onlineResult = 0;
							kernelRspCode = rspCode;

						} else if ("00".equals(rspCode) || "10".equals(rspCode)
								|| "11".equals(rspCode)) {
							onlineResult = 0;

						} else if ("A2".equals(rspCode) || "A4".equals(rspCode)
								|| "A5".equals(rspCode) || "A6".equals(rspCode)) {
							onlineResult = 0;

						} else if ("Y3".equals(rspCode)) {
							onlineResult = 0;
							kernelRspCode = rspCode;
						} else if ("87".equals(rspCode) && 295 == mApp.mCurrTran.getType()) {
							onlineResult = 0;
							kernelRspCode = rspCode;
						}
						 else {
								
								onlineResult = 3;
								kernelRspCode = rspCode;
							}
						
					} else {
						onlineResult = 3;
						kernelRspCode = null;

					}

					LogUtil.si(getClass(), "联机后处理---2");

					if (data.getAuthCode() != null) {
						LogUtil.si(getClass(), "压缩ARPC " + data.getAuthCode());
						LogUtil.si(getClass(), "Compression ARPC " + data.getAuthCode());
						// The auth code (ARPC) and the IC data arrive as hex text and are packed
						// with BCDHelper.stringToBcd.
						authCodebin = BCDHelper.stringToBcd(
								data.getAuthCode(),
								data.getAuthCode().length());
					}

					if (data.getICData() != null) {
						LogUtil.si(getClass(), "压缩脚本数据 " + data.getICData());
						LogUtil.si(getClass(), "Compressed script data  " + data.getICData());
						scriptbin = BCDHelper.stringToBcd(data.getICData(), data
								.getICData().length());
					}
					LogUtil.si(getClass(), "联机后处理---3");
					LogUtil.si(getClass(), "Online post-processing---3");
					if (authCodebin != null) {
						authCodelen = authCodebin.length;
						LogUtil.si(getClass(), "ARPC:"+ BCDHelper.bcdToString(authCodebin, 0,authCodebin.length));
					}

					if (scriptbin != null) {
						scriptlen = scriptbin.length;
						LogUtil.si(getClass(), "Script:"+ BCDHelper.hex2DebugHexString(scriptbin, scriptbin.length));
					
						
						// Scripts are only checked for a 0x71 or 0x72 byte to choose a log
						// message; the data is passed to the kernel either way.
						if((!BCDHelper.ifContain(scriptbin, (byte)0x71))&&(!BCDHelper.ifContain(scriptbin, (byte)0x72))) {
							LogUtil.si(getClass(), "Script数据不包含脚本数据，请核实！");
							LogUtil.si(getClass(), "Script data does not contain Script data, please check!");
						}
						
						LogUtil.si(getClass(), "Script包含脚本数据，onTransactionResult回调之后，请调用ServiceManager.getInstence().getPboc().getScriptResult()获取脚本执行结果！");
						LogUtil.si(getClass(), "Script contains Script data，"
								+ "After the onTransactionResult callback，"
								+ "Please call ServiceManager.getInstence().getPboc().getScriptResult() gets the script execution result！");
					}

					byte[] rspCodebuf = null;

					if (kernelRspCode != null) {
						rspCodebuf = kernelRspCode.getBytes();
						LogUtil.si(getClass(), "rspCode = " + BCDHelper.hex2DebugHexString(rspCodebuf, rspCodebuf.length));
					} else {
						// When no response code is available, an ARPC of exactly 10 bytes supplies
						// one from its bytes 8 and 9.
						if (authCodebin != null && authCodebin.length == 10) {
							rspCodebuf = new byte[2];
							System.arraycopy(authCodebin, 8, rspCodebuf, 0, 2);
							LogUtil.si(getClass(), "rspCode = " + BCDHelper.hex2DebugHexString(rspCodebuf, 2));

						} else {
							LogUtil.si(getClass(), "rspCode = null");
						}
					}

					LogUtil.si(getClass(), "联机后处理---4");
					LogUtil.si(getClass(), "Online post-processing---4");
					LogUtil.si(getClass(), "onlineResult = " + onlineResult);
					if (authCodebin != null) {
						LogUtil.si(getClass(), "authCode = " + BCDHelper.bcdToString(authCodebin, 0, authCodebin.length));
					} else {
						LogUtil.si(getClass(), "authCode = null");
					}
					LogUtil.si(getClass(), "authCodelen = " + authCodelen);

					if (scriptbin != null) {
						LogUtil.si(getClass(), "script = " + BCDHelper.bcdToString(scriptbin, 0, scriptbin.length));
					} else {
						LogUtil.si(getClass(), "script = null");
					}
					LogUtil.si(getClass(), "scriptlen = " + scriptlen);

					// TVR is still an empty string here, so zero bytes with length 0 are passed.
					int ret1 = mPosEmv.EmvOnlineTrans(onlineResult, rspCodebuf,
							TVR.getBytes(), 0, authCodebin, authCodelen,
							scriptbin, scriptlen);

					LogUtil.si(getClass(), " mPosEmv.EmvOnlineTrans() >>>>> ret :" + ret1);

					try {
						ServiceManager.getInstence().getPboc()
								.setLastErrCode(ret1);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					
					byte[] tempBuf = mPosEmv.EmvGetTlvData(0x95);

					byte[] scriptResultBuf = mPosEmv.EmvGetScriptResult();

					if(scriptResultBuf != null) {
						LogUtil.si(getClass(), "scriptresult: " + BCDHelper.bcdToString(scriptResultBuf, 0, scriptResultBuf.length));
					} else {
						LogUtil.si(getClass(), "criptresult  is null... ");
					}

					// The script result is wrapped as a DF31 TLV in a 256-byte buffer and stored
					// whole as the issuer script, which the approval callback later sends in hex.
					byte buf[] = new byte[256];
					if (scriptResultBuf != null) {
						AppUtil.TLVAppend((short) 0xdf31, scriptResultBuf, 0,buf, 0, scriptResultBuf.length);

					}

			

					if (scriptResultBuf != null) {
						mApp.mCurrTran.setIssuerScript(buf);
					}

				
					// For transfers, bit 0x20 or 0x10 set in TVR byte 5 after the online step
					// fails the transaction.
					if (mApp.mCurrTran.isbTransfer()) {

						tempBuf = mPosEmv.EmvGetTlvData(0x95);

						if (tempBuf != null && ((tempBuf[4] & (1 << 5)) == (1 << 5)
								|| (tempBuf[4] & 16) == 16)) {
							mPosEmv.EmvGetTlvData(0x9f36);

							mApp.mCurrTran.setIcResult("Transaction failure");
							mApp.mCurrTran.setIcResultRsp(-1);
							handler1.sendEmptyMessage(TRANSACTION_RESULT);
							return;
						}
					}

					LogUtil.si(getClass(), "  ret :" + ret1);

					if (ret1 == 0) {
						String TC = "";
						String TSC = "";

						byte datas[] = mPosEmv.EmvGetTlvData(0x9f26);
						if (datas != null) {
							TC = "9F2608" + BCDHelper.bcdToString(datas, 0, datas.length);
						}
						byte CID[] = mPosEmv.EmvGetTlvData(0x9f27);

						TSC = new StringBuilder(String.valueOf(TC)).append(BCDHelper.bcdToString(CID, 0, CID.length)).toString();
						byte[] TVRt = mPosEmv.EmvGetTlvData(0x95);
						
						
						if (TVRt != null) {
							TVR = BCDHelper.bcdToString(TVRt, 0, TVRt.length);
						}
						
					} else if (ret1 == -11 && onlineResult == 0) {
						// A kernel rejection (-11) after an accepted host reply ends with the
						// contact-issuer text when no ARPC was given or TVR byte 5 has bit 0x40
						// set; that text reports as 516.
						if (authCodebin == null) {
							mApp.mCurrTran.setIcResult("If the transaction fails, please contact the issuing bank");
							mApp.mCurrTran.setIcResultRsp(-1);

							handler1.sendEmptyMessage(TRANSACTION_RESULT);
							return;
						}

						byte[] TVRt = mPosEmv.EmvGetTlvData(0x95);

						if (TVRt != null) {
							if ((TVRt[4] & 0x40) == 0x40) {
								mApp.mCurrTran.setIcResult("If the transaction fails, please contact the issuing bank");
								mApp.mCurrTran.setIcResultRsp(-1);
								handler1.sendEmptyMessage(TRANSACTION_RESULT);
								return;
							}
						}

					}

					// Otherwise the IC result is the ProcErr text, and a declined host reply
					// (onlineResult 3) records -99 instead of the kernel code.
					mApp.mCurrTran.setIcResult(ProcErr(ret1));

					if (onlineResult == 3) {
						mApp.mCurrTran.setIcResultRsp(-99);
					} else {
						mApp.mCurrTran.setIcResultRsp(ret1);
					}

					handler1.sendEmptyMessage(TRANSACTION_RESULT);

					return;
				} else if(msg.what == CALL_BACK){
					// CALL_BACK reports code -70001 for the list-creation failures that ProcIcc
					// routes here.
					Intent retIntent = new Intent();
					retIntent.putExtra("state", "PBOC");
					retIntent.putExtra("code", -70001);
					PbocCallbackHandler.getInstence().notifyResult(0,retIntent);
					return;
				}else if(msg.what == QUERY_BALANCE){
					int iRet = 0;
					// A non-negative EmvReadEcBalance result is the balance; a negative one is
					// reported as the code.
					iRet = mPosEmv.EmvReadEcBalance();
					LogUtil.si(getClass(), "balance:" + iRet);
					
					
					if(iRet < 0) {
						Intent retIntent = new Intent();
						retIntent.putExtra("state", "PBOC");
						retIntent.putExtra("code", iRet);
						PbocCallbackHandler.getInstence().notifyResult(0,retIntent);
						return;
					} else {

						LogUtil.si(getClass(), "获取电子现金货币代码及第二货币信息");
						LogUtil.si(getClass(), "Obtain electronic cash currency code and second currency information");
						OutputECBalance data = new OutputECBalance(new Intent());
						
						byte[] bResult;
						
						
						// Tag 0x9F51 is read through the external card reader when one exists,
						// else through comService; when it is absent, the fixed string "0156" goes
						// out with the balance.
						if(Property.getInstance().isCardReaderExist()){
							bResult = comService.getInstance().cardReader.EmvGetDataIcc(0x9f51);
						}
						else{
							bResult = comService.getInstance().EmvGetData(0x9f51);	
							
						}
						if(bResult != null) {
							LogUtil.si(getClass(), "9F51tagbytes:" +BCDHelper.hex2DebugHexString(bResult, bResult.length));
							data.setECBalance(BCDHelper.bcdToString(bResult, 0, bResult.length), iRet);	
						}	
						else{
							LogUtil.si(getClass(), "9F51获取为null");
							LogUtil.si(getClass(), "9F51 gets null");
							data.setECBalance("0156", iRet);	
						}
						
						PbocCallbackHandler.getInstence().notifyResult(10,data.getIntent());
						
						
						return;
					}
					
				}else if(msg.what == QUERY_DETAILS){
					OutputOfflineRecord data = new OutputOfflineRecord(new Intent());
					LogUtil.si(getClass(), "开始读取交易明细数据");
					LogUtil.si(getClass(), "Start reading the trading details");
					LogUtil.si(getClass(), "iLogIndex :" + iLogIndex);
																	
						// Records are stored from index 0 in read order, followed by their count,
						// and sent with callback 11.
						List<String> transRecords =getLastTenDetailInquiryInfo();					
						for(int i = 0;i<transRecords.size();i++)
							data.addRecord(i, transRecords.get(i));
					
					data.setRecordSize(transRecords.size());
						
					PbocCallbackHandler.getInstence().notifyResult(11,data.getIntent());
					return;
				}
				else if (msg.what == TRANSACTION_RESULT) {
		
					// Final step: collects TVR, TSI, TC, AID (0x84), ATC, label, preferred name,
					// IAD, AIP, CSN, unpredictable number, CVM result and capabilities, each null
					// when missing. The IC result text selects callback 8 with 519 (refund
					// denial), 514 (rejection), 513 (approval, with all values) or 516 for any
					// other text; a null IC result throws into the 170 path.
					String TVR = null;
					byte[] tempBuf = mPosEmv.EmvGetTlvData(0x95);

					if(tempBuf != null) {
						
						TVR = BCDHelper.bcdToString(tempBuf, 0, tempBuf.length);
					}
					
					String TSI = null;
					tempBuf = mPosEmv.EmvGetTlvData(0x9b);
					if (tempBuf != null) {
						TSI = BCDHelper.bcdToString(tempBuf, 0, tempBuf.length);
					}
					/*
					 * 获取TC
					 */
					String TC = null;
					tempBuf =  mPosEmv.EmvGetTlvData(0x9f26);

					if(tempBuf != null) {
						
						TC = BCDHelper.bcdToString(tempBuf, 0, tempBuf.length);
					}
					/*
					 * 获取AID
					 */
					String AID = null;
					tempBuf = mPosEmv.EmvGetTlvData(0x84);

					if(tempBuf != null) {
						
						AID = BCDHelper.bcdToString(tempBuf, 0, tempBuf.length);

					}

					String ATC = null;
					tempBuf = mPosEmv.EmvGetTlvData(0x9f36);

					if(tempBuf != null) {
						ATC = BCDHelper.bcdToString(tempBuf, 0, tempBuf.length);
					}
					/*
					 * 获取App Label/Preferred Name
					 */
					tempBuf = mPosEmv.EmvGetTlvData(0x50);
					String app_lbl = null;
					if(tempBuf != null){
						try {
							app_lbl = new String(tempBuf, "GBK");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}				
					}
					String preferredName = null;
								
					byte[] preferredNameTag = mPosEmv.EmvGetTlvData(0xff21);

					if(preferredNameTag != null) {
						try {
							preferredName = new String(preferredNameTag, "GBK");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					
					String IAD = null;
					tempBuf = mPosEmv.EmvGetTlvData(0x9f10);

					if(tempBuf != null) {
						IAD = BCDHelper.bcdToString(tempBuf, 0, tempBuf.length);


					}
					
					String AIP = null;
					tempBuf = mPosEmv.EmvGetTlvData(0x82);

					if(tempBuf != null) {
						AIP = BCDHelper.bcdToString(tempBuf, 0, tempBuf.length);

					}
					
					String CSN = null;
					tempBuf = mPosEmv.EmvGetTlvData(0x5f34);

					if(tempBuf != null) {
						CSN = BCDHelper.bcdToString(tempBuf, 0, tempBuf.length);

					}
					
					String UNPRNUM = null;
					tempBuf = mPosEmv.EmvGetTlvData(0x9f37);

					if(tempBuf != null) {
						UNPRNUM = BCDHelper.bcdToString(tempBuf, 0, tempBuf.length);
					}
					
					
					String CVMR = null;
					
					tempBuf = mPosEmv.EmvGetTlvData(0x9f34);
					if(tempBuf != null){
						CVMR = BCDHelper.bcdToString(tempBuf, 0, tempBuf.length);
					}
					
					String termCap = null;
					tempBuf = mPosEmv.EmvGetTlvData(0x9f33);
					if(tempBuf != null){
						
						termCap = BCDHelper.bcdToString(tempBuf, 0, tempBuf.length);
					}
					
					
					LogUtil.si(getClass(), "  ### NOVA ###   mApp.mCurrTran.getIcResult() :"+ mApp.mCurrTran.getIcResult());
					
					if (mApp.mCurrTran.getIcResult().equals("refund denial")) {
						PbocCallbackHandler.getInstence().notifyResult(
								8, 519,
								new Intent().putExtra("code",
										ServiceManager.getInstence().getPboc()
												.getLastErrorCode()));
						return;
					} else if (mApp.mCurrTran.getIcResult().equals(
							"Transaction rejection")) {
						PbocCallbackHandler.getInstence().notifyResult(
								8, 514,
								new Intent().putExtra("code",
										ServiceManager.getInstence().getPboc()
												.getLastErrorCode()));
						return;
					} else if(mApp.mCurrTran.getIcResult().equals("approval")){
						Intent retIntent = new Intent();
						retIntent.putExtra("TC", TC);
						retIntent.putExtra("TVR", TVR);
						retIntent.putExtra("AID", AID);
						retIntent.putExtra("ATC", ATC);
						retIntent.putExtra("TSI", TSI);
						LogUtil.si(getClass(), "APP_LABEL = "+ app_lbl);
						retIntent.putExtra("APP_LABEL", app_lbl);
						retIntent.putExtra("APN", preferredName);
						retIntent.putExtra("IAD", IAD);
						retIntent.putExtra("AIP", AIP);
						retIntent.putExtra("CSN", CSN);
						retIntent.putExtra("Unpr Num", UNPRNUM);
						retIntent.putExtra("CVMR", CVMR);
						retIntent.putExtra("Term Cap", termCap);
						
						OutputPBOCResult result = new OutputPBOCResult(retIntent);
						result.setResult(0);
						// The TC data sent is the first 8 bytes of tag 0x9F26.
						byte[] tc = mPosEmv.EmvGetTlvData(0x9f26);
						if(tc != null) {
							LogUtil.si(getClass(), "0x9F26[outdata]:" + tc);
							result.setTCData(BCDHelper.bcdToString(tc, 0, 8));
						}
						
						LogUtil.si(getClass(), "[getIssuerScript]:" + mApp.mCurrTran.getIssuerScript());
						if(mApp.mCurrTran.getIssuerScript() != null) {
							result.setScriptData(BCDHelper.bcdToString(mApp.mCurrTran.getIssuerScript(), 0, mApp.mCurrTran.getIssuerScript().length));
						}
						
						LogUtil.si(getClass(),"onTransactionResult----11");
						// Here the reversal data is sent as plain hex of the setReverseF55 bytes.
						byte[] pSrc = setReverseF55();
						result.setReversalData(BCDHelper.bcdToString(pSrc, 0, pSrc.length));				
						PbocCallbackHandler.getInstence().notifyResult(
								8, 513,
								result.getIntent());
						
						return;
					}
					else {

						PbocCallbackHandler.getInstence().notifyResult(
								8, 516,
								new Intent().putExtra("code",
										ServiceManager.getInstence().getPboc()
												.getLastErrorCode()));
						return;
					}
				}
			} catch (Exception e) {
				LogUtil.se(getClass(), "PBOC流程出错" + e.getMessage());
				LogUtil.se(getClass(), "PBOC process error" + e.getMessage());
				Intent retIntent = new Intent();
				retIntent.putExtra("state", "PBOC");
				retIntent.putExtra("code", 170);
				PbocCallbackHandler.getInstence().notifyResult(0,retIntent);
				return;
			}
				
		}

	};
	

	
	/**
	 * Builds field 55 as consecutive TLVs in a 256-byte buffer and stores the used part in the
	 * field55 member. tag is the write offset: each TLVAppend writes at it and returns the new
	 * end, which becomes the next offset. Types not listed below return -1 without building
	 * anything.
	 */
	public int setF55_BILL() {
		int tag = 0;
		int tagl = 0;
		int filedLen;
		
		// This local array shadows the field55 member; the member is replaced only at the end.
		byte[] field55 = new byte[256];

		LogUtil.si(getClass(), "setF55_BILL...");

		int type = mApp.mCurrTran.getType();

		LogUtil.si(getClass(), "funType = " + type);

		switch (mApp.mCurrTran.getType()) {
		case 258:
		case 259:
		case 260:
		case 261:
		case 262:
		case 264:
		case 270:
		case 274:
		case 275:
		case 276:
		case 278:
		case 279:
		case 283:
		case 287:
		case 288:
		case 289:
		case 290:
		case 291:
		case 292:
		case 293:
		case 294:
		case 295:
		case 296:
		case 297:
		case 301:
			break;
		default:
			return -1;
		}

		LogUtil.si(getClass(), " %%%%     mPosEmv : " + mPosEmv);

		// Common tags are appended in a fixed order with fixed value lengths, for example 8 bytes
		// for 0x9F26 and 5 for 0x95; a tag the kernel lacks is skipped.
		byte[] data = mPosEmv.EmvGetTlvData(0x9f26);
		if (data != null) {
			LogUtil.siicdata( 
					getClass(),
					"0x9F26[appCryp]:"
							+ BCDHelper.hex2DebugHexString(data, data.length));
			tagl = AppUtil.TLVAppend((short) 0x9f26, data, 0, field55, tag,8);
			tag = tagl;
		}

		data = mPosEmv.EmvGetTlvData(0x5f34);
		if (data != null) {
			LogUtil.siicdata(
					getClass(),
					"0x5F34[csn1]:"
							+ BCDHelper.hex2DebugHexString(data, data.length));
			tagl = AppUtil.TLVAppend((short) 0x5f34, data, 0, field55, tag,data.length);
			tag = tagl;
		}

		byte[] iad = mPosEmv.EmvGetTlvData(0x9f10);
		if (iad != null) {
			LogUtil.siicdata(
					getClass(),
					"0x9F10[IAD]:"
							+ BCDHelper.bcdToString(iad, 0, iad.length));
			tagl = AppUtil.TLVAppend((short) 0x9f10, iad, 0, field55, tag,iad.length);
			tag = tagl;
		}

		// When 0x9F27 is missing, a one-byte CID is derived by transCID from IAD byte 5; with
		// neither present, no CID is appended.
		data = mPosEmv.EmvGetTlvData(0x9f27);
		if (data != null) {
			LogUtil.siicdata(
					getClass(),
					"1>>>>0x9F27[CID]:"
							+ BCDHelper.bcdToString(data, 0, data.length));
			tagl = AppUtil.TLVAppend((short) 0x9f27, data, 0, field55, tag, 1);
			tag = tagl;
		}
		else if(iad != null){
			// 没有CID时由IAD第5字节推算
			byte cid = transCID(iad[4]);
			byte[] cidString = new byte[] { cid };
			LogUtil.siicdata(
					getClass(),
					"2>>>>0x9F27[CID]:"
							+ BCDHelper.bcdToString(cidString, 0, cidString.length));
			tagl = AppUtil.TLVAppend((short) 0x9f27, cidString, 0, field55, tag, 1);
			tag = tagl;
		}

		data = mPosEmv.EmvGetTlvData(0x9f37);
		if (data != null) {
			LogUtil.siicdata(
					getClass(),
					"0x9F37[unpredNum]:"
							+ BCDHelper.bcdToString(data, 0, data.length));
			tagl = AppUtil.TLVAppend((short) 0x9f37, data, 0, field55, tag, 4);
			tag = tagl;
		}
	
		data = mPosEmv.EmvGetTlvData(0x9f36);
		if (data != null) {
			LogUtil.siicdata(
					getClass(),
					"0x9F36[ATC]:"
							+ BCDHelper.bcdToString(data, 0, data.length));
			tagl = AppUtil.TLVAppend((short) 0x9f36, data, 0, field55, tag, 2);
			tag = tagl;
		}
		
		data = mPosEmv.EmvGetTlvData(0x95);
		if (data != null) {
			LogUtil.siicdata(
					getClass(),
					"0x95[TVR]:"
							+ BCDHelper.bcdToString(data, 0, data.length));
			tagl = AppUtil.TLVAppend((short) 0x95, data, 0, field55, tag, 5);
			tag = tagl;
		}
		data = mPosEmv.EmvGetTlvData(0x9a);
		if (data != null) {
			LogUtil.siicdata(
					getClass(),
					"0x9A[transDate]: "
							+ BCDHelper.hex2DebugHexString(data, data.length));
			tagl = AppUtil.TLVAppend((short) 0x9a, data, 0, field55, tag, 3);
			tag = tagl;
		}

		data = mPosEmv.EmvGetTlvData(0x9c);
		if (data != null) {
			LogUtil.siicdata(
					getClass(),
					"0x9C[transType]:"
							+ BCDHelper.bcdToString(data, 0, data.length));
			tagl = AppUtil.TLVAppend((short) 0x9c, data, 0, field55, tag, 1);
			tag = tagl;
			
			
		}

		/*
		 * 处理0x9F02/0x9F03
		 */

		data = mPosEmv.EmvGetTlvData(0x9f02);
		// When 0x9F02 is missing, nothing is appended for the amount.
		if (data == null) {
			
			LogUtil.siicdata(getClass(), "0x9F02 is null");

			data = "000000".getBytes();

			
		} else {

			LogUtil.siicdata(getClass(),
					"0x9F02[transAmount]:"
							+ BCDHelper.bcdToString(data, 0, data.length));
			tagl = AppUtil.TLVAppend((short) 0x9f02, data, 0, field55, tag, 6);
			tag = tagl;
		}

		data =mPosEmv.EmvGetTlvData(0x5f2a);
		if (data != null) {
			LogUtil.siicdata(
					getClass(),
					"0x5F2A[currencyCode]:"
							+ BCDHelper.bcdToString(data, 0, data.length));
			tagl = AppUtil.TLVAppend((short) 0x5f2a, data, 0, field55, tag, 2);
			tag = tagl;
		}

		/*
		 * 处理0x82
		 */
		data = mPosEmv.EmvGetTlvData(0x82);
		if (data != null) {
			LogUtil.siicdata(
					getClass(),
					"0x82[appInter]:"
							+ BCDHelper.bcdToString(data, 0, data.length));
			tagl = AppUtil.TLVAppend((short) 0x82, data, 0, field55, tag, 2);
			tag = tagl;
		}

		data = mPosEmv.EmvGetTlvData(0x9f1a);
		if (data != null) {
			LogUtil.siicdata(
					getClass(),
					"0x9F1A[terCounCode]:"
							+ BCDHelper.bcdToString(data, 0, data.length));
			tagl = AppUtil.TLVAppend((short) 0x9f1a, data, 0, field55, tag, 2);
			tag = tagl;
		}

		// A missing 0x9F03 is sent as six zero bytes.
		data = mPosEmv.EmvGetTlvData(0x9f03);
		if (data == null) {
			data = new byte[6];
		}
		LogUtil.siicdata(
				getClass(),
				"0x9F03[amountOther]:"
						+ BCDHelper.bcdToString(data, 0, data.length));
		tagl = AppUtil.TLVAppend((short) 0x9f03, data, 0, field55, tag, 6);
		tag = tagl;

		data =mPosEmv.EmvGetTlvData(0x9f33);
		LogUtil.siicdata(
				getClass(),
				"0x9F33[terCapab]:"
						+ BCDHelper.bcdToString(data, 0, data.length));
		tagl = AppUtil.TLVAppend((short) 0x9f33, data, 0, field55, tag, 3);
		tag = tagl;

		// This debug block only logs values and appends nothing.
		if (LogUtil.ifShowLog) {
			data =mPosEmv.EmvGetTlvData(0x57);
			if (data != null) {
				LogUtil.siicdata(getClass(), 
						"0x57 len:"
								+ data.length);
			}

			data =mPosEmv.EmvGetTlvData(0x8a);
			if (data != null) {
				LogUtil.siicdata(getClass(), 
						"0x8A:"
								+ BCDHelper.bcdToString(data, 0, data.length));
			}

			data =mPosEmv.EmvGetTlvData(0x9b);
			String tsi = null;
			if (data != null) {
				tsi = BCDHelper.bcdToString(data, 0, data.length);
			}
			LogUtil.siicdata(getClass(), "tsi:" + tsi);

			data =mPosEmv.EmvGetTlvData(0x9f26);
			String tc = null;
			if (data != null) {
				tc = BCDHelper.bcdToString(data, 0, data.length);
			}
			LogUtil.siicdata(getClass(), "tc:" + tc);

			data = mPosEmv.EmvGetTlvData(0x84);
			String aid = null;
			if (data != null) {
				aid = BCDHelper.bcdToString(data, 0, data.length);
			}
			LogUtil.siicdata(getClass(), "aid:" + aid);

			data = mPosEmv.EmvGetTlvData(0x9f36);
			String atc = null;
			if (data != null) {
				atc = BCDHelper.bcdToString(data, 0, data.length);
			}
			LogUtil.siicdata(getClass(), "atc:" + atc);

			data =mPosEmv.EmvGetTlvData(0x50);
			String appLabel = null;
			if (data != null) {
				try {
					appLabel = new String(data, "GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
			LogUtil.siicdata(getClass(), "applabel:" + appLabel);
			
			data =mPosEmv.EmvGetTlvData(0xff21);
			String apn = null;
			if (data != null) {
				try {
					apn = new String(data, "GBK");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

			}
			LogUtil.siicdata(getClass(), "apn:" + apn);
			
			data =mPosEmv.EmvGetTlvData(0x9f10);
			String iadStr = null;
			if (data != null) {
				iadStr = BCDHelper.bcdToString(data, 0,data.length);
			}
			LogUtil.siicdata(getClass(), "iad:" + iadStr);
			
			data = mPosEmv.EmvGetTlvData(0x82);
			String aip = null;
			if (data != null) {
				aip = BCDHelper.bcdToString(data, 0,data.length);
			}
			LogUtil.siicdata(getClass(), "aip:" + aip);
			
			data =mPosEmv.EmvGetTlvData(0x5f34);
			
			String csn = null;
			if (data != null) {
				csn = BCDHelper.bcdToString(data, 0,data.length);
			}
			LogUtil.siicdata(getClass(), "csn:" + csn);
			
			data = mPosEmv.EmvGetTlvData(0x9f37);
			String unprnum = null;
			if (data != null) {
				unprnum = BCDHelper.bcdToString(data, 0,data.length);
			}
			LogUtil.siicdata(getClass(), "unprnum:" + unprnum);
			
			data = mPosEmv.EmvGetTlvData(0x9f34);
			
			
			String cvmr = null;
			
			if (data != null) {
				cvmr = BCDHelper.bcdToString(data, 0,data.length);
			}
			LogUtil.siicdata(getClass(), "cvmr:" + cvmr);
			
			data = mPosEmv.EmvGetTlvData(0x9f33);
			String termcap = null;
			
			
			if (data != null) {
				termcap = BCDHelper.bcdToString(data, 0,data.length);
			}
			LogUtil.siicdata(getClass(), "termcap:" + termcap);	
			
			
		}

		// EC transactions add their extra tags, ending with 0x9F74, 0x9F63 and a 2-byte 0x8A that
		// falls back to the bytes of "Y1". Other transactions add 0x9F34 (three zero bytes when
		// missing) and then 0x9F35, 0x9F1E, 0x84, 0x9F09, 0x9F41, 0x91, 0x71, 0x72, 0xDF31 and
		// 0x9F63.
		if (mApp.mCurrTran.isbEcBusiness()) {
			/**
			 * 电子现金交易的55域
			 */

			data = mPosEmv.EmvGetTlvData(0x9f1e);
			if (data != null) {
				LogUtil.siicdata(getClass(), "0x9F1E[DataOut]:"+ BCDHelper.bcdToString(data, 0, data.length));
				tagl = AppUtil.TLVAppend((short) 0x9f1e, data, 0, field55,tag, data.length);
				tag = tagl;
			}

			data = mPosEmv.EmvGetTlvData(0x84);
			if (data != null) {
				LogUtil.siicdata(getClass(), "0x84[DataOut]:"+ BCDHelper.bcdToString(data, 0, data.length));
				tagl = AppUtil.TLVAppend((short) 0x84, data, 0, field55, tag,data.length);
				tag = tagl;
			}

			data = mPosEmv.EmvGetTlvData(0x9f09);
			if (data != null) {
				LogUtil.siicdata(getClass(), "0x9F09[DataOut]:"+ BCDHelper.bcdToString(data, 0, data.length));
				tagl = AppUtil.TLVAppend((short) 0x9f09, data, 0, field55, tag,data.length);
				tag = tagl;
			}

			data = mPosEmv.EmvGetTlvData(0x9f41);
			if (data != null) {
				LogUtil.siicdata(getClass(), "0x9F41[DataOut]:"+ BCDHelper.bcdToString(data, 0, data.length));
				tagl = AppUtil.TLVAppend((short) 0x9f41, data, 0, field55, tag,data.length);
				tag = tagl;
			}

			data =mPosEmv.EmvGetTlvData(0x9f34);
			if (data != null) {
				LogUtil.siicdata(getClass(), "0x9F34[DataOut]:"+ BCDHelper.bcdToString(data, 0, data.length));
				tagl = AppUtil.TLVAppend((short) 0x9f34, data, 0, field55, tag,data.length);
				tag = tagl;
			}

			data = mPosEmv.EmvGetTlvData(0x9f35);
			if (data != null) {
				LogUtil.siicdata(getClass(), "0x9F35[DataOut]:"+ BCDHelper.bcdToString(data, 0, data.length));
				tagl = AppUtil.TLVAppend((short) 0x9f35, data, 0, field55, tag,data.length);
				tag = tagl;
			}

			/**
			 * 电子现金发卡行授权码
			 */
			data =mPosEmv.EmvGetTlvData(0x9f74);
			if (data != null) {
				LogUtil.siicdata(getClass(), "0x9F74[DataOut]:"+ BCDHelper.bcdToString(data, 0, data.length));
				tagl = AppUtil.TLVAppend((short) 0x9f74, data, 0, field55, tag, data.length);
				tag = tagl;
			}

			data = mPosEmv.EmvGetTlvData(0x9f63);
			if (data != null){
				LogUtil.siicdata(getClass(), "0x9F63[DataOut]:"+ BCDHelper.bcdToString(data, 0, data.length));
				tagl = AppUtil.TLVAppend((short) 0x9F63, data, 0, field55, tag, data.length);
				tag = tagl;
			}
			byte[] responseCode=mPosEmv.EmvGetTlvData(0x8a);
			if (responseCode != null) {
				LogUtil.siicdata(getClass(), "0x8A[authResCode]:" + BCDHelper.bcdToString(responseCode, 0, responseCode.length));
				tagl = AppUtil.TLVAppend((short) 0x8A, responseCode, 0,field55, tag, 2);
				tag = tagl;
			} else {
				tagl = AppUtil.TLVAppend((short) 0x8A, "Y1".getBytes(), 0,field55, tag, 2);
				tag = tagl;
			}

		}
		// 不是电子现金的域55
		else {

			data =mPosEmv.EmvGetTlvData(0x9f34);
			if (data != null) {
				LogUtil.siicdata(getClass(), "0x9F34[DataOut]:"+ BCDHelper.bcdToString(data, 0, data.length));
				tagl = AppUtil.TLVAppend((short) 0x9f34, data, 0, field55, tag,data.length);
				tag = tagl;
			} else {
				data = new byte[3];
				tagl = AppUtil.TLVAppend((short) 0x9f34, data, 0, field55, tag,3);
				tag = tagl;
			}

			data = mPosEmv.EmvGetTlvData(0x9f35);
			if (data != null) {
				LogUtil.siicdata(getClass(), "0x9F35[DataOut]:"+ BCDHelper.bcdToString(data, 0, data.length));
				tagl = AppUtil.TLVAppend((short) 0x9f35, data, 0, field55, tag,data.length);
				tag = tagl;
			}

			data = mPosEmv.EmvGetTlvData(0x9f1e);
			if (data != null) {
				LogUtil.siicdata(getClass(), "0x9F1E[DataOut]:"+ BCDHelper.bcdToString(data, 0, data.length));
				tagl = AppUtil.TLVAppend((short) 0x9f1e, data, 0, field55, tag,data.length);
				tag = tagl;
			}

			data =mPosEmv.EmvGetTlvData(0x84);
			if (data != null) {
				LogUtil.siicdata(getClass(), "0x84[DataOut]:"+ BCDHelper.bcdToString(data, 0, data.length));
				tagl = AppUtil.TLVAppend((short) 0x84, data, 0, field55, tag,data.length);
				tag = tagl;
			}
			data =mPosEmv.EmvGetTlvData(0x9f09);
			if (data != null) {
				LogUtil.siicdata(getClass(), "0x9F09[DataOut]:"+ BCDHelper.bcdToString(data, 0, data.length));
				tagl = AppUtil.TLVAppend((short) 0x9f09, data, 0, field55, tag,data.length);
				tag = tagl;
			}

			data =mPosEmv.EmvGetTlvData(0x9f41);
			if (data != null) {
				LogUtil.siicdata(getClass(),"0x9F41[DataOut]:"+ BCDHelper.bcdToString(data, 0, data.length));
				tagl = AppUtil.TLVAppend((short) 0x9f41, data, 0, field55, tag,data.length);
				tag = tagl;
			}


			data = mPosEmv.EmvGetTlvData(0x91);
			if (data != null) {
				LogUtil.siicdata(getClass(), "0x91[DataOut]:"+ BCDHelper.bcdToString(data, 0, data.length));
				tagl = AppUtil.TLVAppend((short) 0x91, data, 0, field55, tag,data.length);
				tag = tagl;
			}

			data = mPosEmv.EmvGetTlvData(0x71);
			if (data != null) {
				LogUtil.siicdata(getClass(), "0x71[DataOut]:"+ BCDHelper.bcdToString(data, 0, data.length));
				tagl = AppUtil.TLVAppend((short) 0x71, data, 0, field55, tag,data.length);
				tag = tagl;
			}
			data = mPosEmv.EmvGetTlvData(0x72);
			if (data != null) {
				LogUtil.siicdata(getClass(), "0x72[DataOut]:"+ BCDHelper.bcdToString(data, 0, data.length));
				tagl = AppUtil.TLVAppend((short) 0x72, data, 0, field55, tag,data.length);
				tag = tagl;
			}

			data =mPosEmv.EmvGetTlvData(0xdf31);
			if (data != null) {
				LogUtil.siicdata(getClass(), "0xDF31[DataOut]:"+ BCDHelper.bcdToString(data, 0, data.length));
				tagl = AppUtil.TLVAppend((short) 0xdf31, data, 0, field55, tag,data.length);
				tag = tagl;
			}


			data = mPosEmv.EmvGetTlvData(0x9f63);
			if (data != null) {
				LogUtil.siicdata(getClass(), "0x9F63[DataOut]:"+ BCDHelper.bcdToString(data, 0, data.length));
				tagl = AppUtil.TLVAppend((short) 0x9f63, data, 0, field55, tag,data.length);
				tag = tagl;
			}

			
		}

		// The offset after the last append is the total length. The data is copied into an
		// exact-size array, logged by parseF55, and stored with isSet true.
		filedLen = tag;

		byte tempField55[] = new byte[filedLen];

		System.arraycopy(field55, 0, tempField55, 0, filedLen);

		LogUtil.si(getClass(), "Field55: "+ BCDHelper.hex2DebugHexString(tempField55,filedLen));

		parseF55(tempField55);

		this.field55 = new FieldInfo();
		this.field55.isSet = true;
		this.field55.content = tempField55;
		this.field55.contentLen = filedLen;

		return 0;
	}

	/**
	 * Walks the TLV list only to log it; AppUtil.TLVParse gives the tag, value offset and value
	 * length. The walk stops when parsing fails or a value would run past the end; for example, a
	 * value at offset 3 with length 8 needs at least 11 bytes. It returns 0 in every case.
	 */
	public int parseF55(byte[] pbData) {
		short[] value;
		byte[] data;

		LogUtil.si(getClass(), "parseF55 ..");

		int nLen = pbData.length;
		int nOff = 0;

		LogUtil.si(getClass(), "F55 len = " + nLen);

		while (nOff < nLen) {
			value = AppUtil.TLVParse(pbData, nOff);
			if (value == null || value.length != 3 || nLen < value[1] + value[2]) {
				break;
			}
			nOff = value[1];
			data = new byte[value[2]];
			System.arraycopy(pbData, nOff, data, 0, data.length);
			nOff += value[2];

		
			LogUtil.si(
					getClass(),
					"TLVParse ["
							+ StringUtil.toHexString(AppUtil.shortToByte2(value[0]), false) + "]" 
							+ "[" + value[2]
							+ "]["
							+ StringUtil.toHexString(data) + "]");
			

		}

		return 0;
	}

	public int getOnlineResult() {
		return onlineResult;
	}

	public void setOnlineResult(int online_result) {
		this.onlineResult = online_result;
	}

	
	/**
	 * Builds the reversal TLV data: 0x95 with 5 bytes first, then 0x9F1E and 0x9F10 when present,
	 * returned as an exact-length array.
	 */
	public byte[] setReverseF55() {
						
		byte[] field55 = new byte[256];
	
		int tag = 0;
		int tagl = 0;
		byte[] buffer ;
   
		LogUtil.si(getClass(), "setReverseF55 ....");
		
	
		tagl = AppUtil.TLVAppend((short) 0x95,mPosEmv.EmvGetTlvData(0x95), 0, field55, tag,5);
		tag = tagl;
		
		buffer = mPosEmv.EmvGetTlvData(0x9f1e);
		if (buffer != null) {
			tagl = AppUtil.TLVAppend((short) 0x9f1e, buffer, 0,field55, tag, buffer.length);
			tag = tagl;
		}
				
        buffer = mPosEmv.EmvGetTlvData(0x9f10);
                
		if (buffer != null) {
			tagl = AppUtil.TLVAppend((short) 0x9f10, buffer, 0,field55, tag, buffer.length);
			tag = tagl;
		}
			
		byte[] revers55F = new byte[tag]; 
		
		System.arraycopy(field55, 0, revers55F, 0 , tag);
		LogUtil.si(getClass(), "revers55 = "+ BCDHelper.hex2DebugHexString(revers55F, tag));
		return revers55F;
		
	}

	 // 交易类型(赋值交易类型时必须设置)
	public void setTransType(byte value) {
		// Fetches a fresh terminal info from the kernel, sets only the transaction type and writes
		// it back; from then on, the cached termInfo refers to this copy.
		termInfo = mPosEmv.EmvGetTermInfo();
		LogUtil.si(getClass(), "setTransType:"+value);
		termInfo.bTransType = value;
		mPosEmv.EmvSetTermInfo(termInfo);
	}
		

	/**
	 * Reads the card's RSA PIN key into a new PedRsaPinKey held by GlobalTransData. On failure it
	 * reports -9 to the kernel as the encrypted PIN result and returns -1; otherwise it returns 0.
	 */
	public int EmvGetEncPinRandom() {
		int ret;
		
		GlobalTransData.getInstance().pinKey = new PedRsaPinKey();
		ret = mPosEmv.EmvGetIccRsaPinKey(GlobalTransData.getInstance().pinKey);
		if(ret != 0){
			mPosEmv.EmvSetEncryPinResult(-9);
			return -1;
		}
		
		return 0;
	}
	
	
	/**
	 * Derives a CID from bits 0x30 of IAD byte 5: 0 gives 0x00, 1 gives 0x40, 2 gives 0x80 and 3
	 * gives 0x20. Example: 0x25 & 0x30 is 0x20, which shifted right by 4 is 2, so the CID is 0x80.
	 */
	public byte transCID(byte IAD_5) {
		byte iadByte;
		int nMaskBit;
		byte cid = 0;
		
		iadByte = IAD_5;
		nMaskBit = (iadByte & 0x30) >> 4;
		
		switch (nMaskBit) {
		case 0:
			cid = 0x00;
			break;
		case 1:
			cid = 0x40;
			break;
		case 2:
			cid = (byte) 0x80;
			break;
		case 3:
			cid = 0x20;
			break;
		default:
			break;
		}
		
		return cid;
		
	}
}
