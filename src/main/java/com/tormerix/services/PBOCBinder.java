/*
 * Exposes card detection and EMV transaction control to callers by filling shared transaction
 * state and then handing control to other singletons. startTransfer, or checkCards followed by
 * startEmvProcess, copies the caller's intent into GlobalTransData and registers the
 * OnPBOCListener with PbocCallbackHandler before comService takes over. The card type that the
 * detection callback stores in mApp.CardType decides which later calls are allowed. The confirm,
 * select and step methods resume the contact flow by posting numbered messages to the
 * PbocAppActivity handler, while the contactless steps call KernelFun directly. The parameter
 * methods turn hex AID and CAPK strings into packed bytes for LoadParamManage, and the delete and
 * terminal-parameter methods also update PiccParam or LoadParam when Property reports
 * overseas-card support.
 */
package com.tormerix.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnCheckCardListener;
import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.ConstParam;
import com.tormerix.define.InputPBOCInitData;
import com.tormerix.define.OutputMagCardInfo;
import com.tormerix.define.OutputRFCardPassInfo;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.pboc.PaymentApplication;
import com.tormerix.pboc.PbocAppActivity;
import com.tormerix.pboc.PbocCallbackHandler;
import com.tormerix.pboc.QPbocActivity;
import com.tormerix.pboc.comService;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.LoadParamManage;
import com.tormerix.utils.StringUtils;
import com.tormerix.verify.DataVerify;
import com.bw.jni.BwKernel;
import com.bw.jni.ContactlessLedDisplay;
import com.bw.jni.KernelApp;
import com.bw.jni.KernelFun;
import com.bw.jni.LoadParam;
import com.bw.jni.PiccParam;
import com.bw.jni.entity.RuPayPRMacqParam;
import com.bw.jni.entity.RuPayServicesParam;
import com.bw.jni.entity.TerminalInfoKernel;
import com.bw.jni.util.tlv.BerTag;
import com.bw.jni.util.tlv.BerTlv;
import com.bw.jni.util.tlv.BerTlvBuilder;
import com.bw.jni.util.tlv.BerTlvParser;
import com.bw.jni.util.tlv.BerTlvs;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.emvcore.PosEmvParam;
import com.pos.sdk.emvcore.PosTermInfo;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

import java.util.List;

/**
 * androidContext and the validateNull, validateMinNumber and validateInclude checks are not
 * declared here, so they come from BaseService or one of its ancestors.
 */
public class PBOCBinder extends BaseService {

	/**
	 * These are the levels that setEmvCallBackLevel accepts. Its switch matches the literal values
	 * 0, 1, 4 and 8, not these names, so changing a constant here does not change that method's
	 * behaviour.
	 */
	public static final int NO_SUPPORT_EXTRA_CALLBACK = 0;
	public static final int SUPPORT_EXTRA_CALLBACK_CONTACT_CONTACTLESS = 1;
	public static final int SUPPORT_EXTRA_CALLBACK_ONLY_CONTACTLESS = 4;
	public static final int SUPPORT_EXTRA_CALLBACK_ONLY_CONTACT = 8;


	/**
	 * The constructor looks up these singletons once. pboc's handler receives every numbered
	 * message that the chip-flow methods below post.
	 */
	private PbocAppActivity pboc;
	private QPbocActivity qpboc;
	private comService comSvc;

	private GlobalTransData mApp;
	/**
	 * startTransfer and startEmvProcess set this when the start amount is null, empty or not above
	 * zero. While it is true, setAmount posts message 21 after it stores the new amount.
	 */
	private boolean NeedGoTo;
	/**
	 * This holds the callback from the most recent checkCards call. The detection listener reads
	 * this field when an event arrives, so a later checkCards call also redirects any detection
	 * that is still pending.
	 */
	private OnCheckCardListener listener;

	private int cardtype;
	/**
	 * All instances share one reader, created lazily in checkCards with double-checked locking.
	 * The field is volatile so that the unlocked null check never sees a half-built object.
	 */
	private static volatile CardReader reader;
	
	/**
	 * The value starts at -1 and changes only through setLastErrCode. No other code in this class
	 * writes it.
	 */
	public int lastErrCode = -1;

	/**
	 * The constructor only looks up singletons and keeps the context. Because mApp, pboc and
	 * comSvc are process-wide, every binder instance works on the same transaction data and
	 * handler.
	 */
	public PBOCBinder(Context base) {
		listener = null;
		NeedGoTo = false;
		pboc = PbocAppActivity.getInstance();
		qpboc = QPbocActivity.getInstance();
		comSvc = comService.getInstance();
		mApp = GlobalTransData.getInstance();
		LogUtil.si(getClass(), "获取一次PBOC_SERVICE！！！");
		LogUtil.si(getClass(), "Get a PBOC_SERVICE!!!");
		androidContext = base;
	}

	/**
	 * 进行交易
	 * 
	 * @param pbocType
	 *            交易类型
	 * @param agrs
	 *            输入的交易参数
	 * @param listener
	 *            交易过程中的回调
	 */
	@JavascriptInterface
	public void startTransfer(int pbocType, Intent agrs, OnPBOCListener listener)
			throws Exception {

		// Both arguments are checked before any shared state or device is touched.
		validateNull(agrs, "intent");
		validateNull(listener, "listener");

		// The start is marked, the logged IC data is cleared and any contactless kernel
		// transaction still running is stopped before the new request's values are stored.
		AppUtil.TransStart();
		LogUtil.clearIcData();
		KernelFun.stopContactlessTrans();
		// Every transaction value set below is read from the caller's intent through this wrapper.
		InputPBOCInitData ipi = new InputPBOCInitData(agrs);
		LogUtil.si(getClass(), ">>PBOC开始金额为 " + ipi.getAmount());
		LogUtil.si(getClass(), ">>The PBOC started the amount is " + ipi.getAmount());
		LogUtil.si(getClass(), ">>pbocType:" + pbocType);



		// These values go onto the GlobalTransData singleton itself, not into mCurrTran.
		// startEmvProcess overwrites the QPBOC and load flags again, but SearchCardTimeout is set
		// only here.
		GlobalTransData.getInstance().SearchCardTimeout = ipi.getTimeout();
		GlobalTransData.getInstance().ifQSupport = ipi.isQPBOCSupport();
		GlobalTransData.getInstance().ifEMV_LOAD_SPEC = ipi.isEMV_LOAD_SPEC();
		GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC = ipi
				.isEMV_LOAD_UNSPEC();
		LogUtil.si(getClass(), ">>寻卡超时时间为 " + GlobalTransData.getInstance().SearchCardTimeout);
		LogUtil.si(getClass(), ">>The finder time timeout is " + GlobalTransData.getInstance().SearchCardTimeout);
		LogUtil.si(getClass(), ">>是否支持QPBOC为 " + GlobalTransData.getInstance().ifQSupport);
		LogUtil.si(getClass(), ">>Whether or not the QPBOC is supported " + GlobalTransData.getInstance().ifQSupport);
		LogUtil.si(getClass(), ">>是否为指定账户圈存交易 "
				+ GlobalTransData.getInstance().ifEMV_LOAD_SPEC);
		LogUtil.si(getClass(), ">>Whether to trade for the specified account ring "
				+ GlobalTransData.getInstance().ifEMV_LOAD_SPEC);
		LogUtil.si(getClass(), ">>是否为非指定账户圈存交易 "
				+ GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC);
		LogUtil.si(getClass(), ">>Whether to store transactions for non-specified accounts "
				+ GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC);

		// refreshListener makes this same call, so a caller can swap the callback later without
		// restarting the transaction.
		PbocCallbackHandler.getInstence().initCallBack(listener);

		// Both amounts are stored as decimal text, which the NeedGoTo check below and setAmount
		// both rely on. The EC flag from the request fills both bSupportEc and bEcBusiness.
		mApp.mCurrTran.setType(pbocType);
		mApp.mCurrTran.setAmt(String.valueOf(ipi.getAmount()));
		mApp.mCurrTran.setOtherAmt(String.valueOf(ipi.getOtherAmount()));
		mApp.mCurrTran.setCardDevice(ipi);
		mApp.mCurrTran.setbSupportEc(ipi.isECSupport());
		mApp.mCurrTran.setbEcBusiness(ipi.isECSupport());
		mApp.mCurrTran.setbForceOnline(ipi.isPBOCForceOnline());
		mApp.mCurrTran.setIfSupportZeroAmount(ipi.ifSupportZeroAmount());
		mApp.mCurrTran.setContactlessStartType(ipi.getContactlessStartType());
		LogUtil.si(getClass(), ">>setbForceOnline " + ipi.isPBOCForceOnline());
		// The force-online flag is also pushed into PiccParam and synchronized, so the contactless
		// parameters match the value held in mCurrTran.
		PiccParam.getInstance().setM_Force_Online(ipi.isPBOCForceOnline());
		PiccParam.getInstance().synchronParams();


		LogUtil.si(getClass(), ">>是否支持EC交易 " + ipi.isECSupport());
		LogUtil.si(getClass(), ">>Whether to support EC transaction " + ipi.isECSupport());

		LogUtil.si(getClass(), "PBOC开始金额为 " + mApp.mCurrTran.getAmt());
		LogUtil.si(getClass(), "PBOC开始其他金额为 " + mApp.mCurrTran.getOtherAmt());
		LogUtil.si(getClass(), "The PBOC started the amount " + mApp.mCurrTran.getAmt());
		// For example, an amount of 0 is stored as "0", which parses to 0 and sets NeedGoTo, while
		// 1500 clears it. Text that is not a number makes Long.parseLong throw
		// NumberFormatException.
		if ((mApp.mCurrTran.getAmt() == null) || mApp.mCurrTran.getAmt().isEmpty()
				|| (Long.parseLong(mApp.mCurrTran.getAmt()) <= 0) ) {
			NeedGoTo = true;
		} else
			NeedGoTo = false;

		// The listener lock is released and the card manager closed before comService sends the
		// magnetic-card init command. The method returns right after sending it and does not wait
		// for a card.
		comService.ListenerLock = false;
		PosCardManager.getDefault().close();
		ContactlessLedDisplay.EventNameNoReady();
		comSvc.SendMagCardInitCmd();
	}



	/**
	 * Only the callback held by PbocCallbackHandler is replaced. Amounts, card type and flags stay
	 * as they were.
	 */
	@JavascriptInterface
	public void refreshListener(OnPBOCListener listener)
	{
		PbocCallbackHandler.getInstence().initCallBack(listener);
	}
	
	/**
	 * 停止交易
	 */
	@JavascriptInterface
	public void stopTransfer() throws Exception {
		// Shutdown runs in this order: close the card manager, set comService.isStop, release the
		// device, end the transaction, stop the contactless kernel and turn off all LEDs. The
		// listener and mCurrTran are left in place.
		LogUtil.si(getClass(), "stopTransfer");
		PosCardManager.getDefault().close();
		comService.isStop = true;
		comSvc.releaseDev();
		AppUtil.TransEnd();
		KernelFun.stopContactlessTrans();
		ContactlessLedDisplay.closeAll();
	}

	/**
	 * 检测卡片，启动寻卡
	 * 
	 * @param mag
	 *            是否检测磁条卡
	 * @param icc
	 *            是否检测接触式IC卡
	 * @param picc
	 *            是否检测非接卡
	 * @param m1
	 *            是否检测M1卡
	 * @param timeout
	 *            寻卡超时时间
	 * @param cb
	 *            寻卡回调
	 * @throws Exception
	 */
	@JavascriptInterface
	public void checkCards(boolean mag, boolean icc, boolean picc, boolean m1,
			int timeout, OnCheckCardListener cb) throws Exception {
		// The timeout is checked against a minimum of 0 and the callback against null before the
		// shared reader is created or changed.
		validateMinNumber(timeout, "timeout", 0);
		validateNull(cb, "callback");

		// The first caller builds the reader with all five settings. Later callers reuse it and
		// overwrite every setting, so the latest checkCards arguments always apply.
		if (reader == null) {
			synchronized (PBOCBinder.class) {
				if (reader == null)
					reader = new CardReader(mag, icc, picc, m1, timeout);
			}
		} else {
			reader.setMag(mag);
			reader.setIcc(icc);
			reader.setPicc(picc);
			reader.setM1(m1);
			reader.setTimeout(timeout);
		}
		// This is stored before detection starts because the anonymous listener reads the field,
		// not cb, when it runs.
		listener = cb;
		// Results come back only through the listener's onCardDetected and onError. Each of these
		// writes mApp.CardType, which startEmvProcess and the confirm methods later check.
		reader.detect_new(new PosEmvCoreManager.EventListener() {

			@Override
			public void onCardDetected(PosEmvCoreManager posEmvCoreManager,
					int event) {
				LogUtil.si(this.getClass(), "onCardDetected = " + event);
				Intent intent;

				// Event 2 is handled as PICC (type 260), 1 as contact IC (259), 8 as M1 (261) and
				// 4 as magnetic stripe (258). Any other event reaches only the final log line,
				// leaving CardType unchanged and the listener uncalled.
				switch (event) {
				case 2:
					// Each branch runs its DataVerify check first, then sets CardType and the
					// media, and only then notifies the listener.
					DataVerify.getInstance().verifyPicc();

					mApp.CardType = 260;
					mApp.mCurrTran.setMedia(ConstParam.BUSI_PICC);
					LogUtil.si(this.getClass(), "已检测到 PICC ");
					LogUtil.si(this.getClass(), "PICC has been detected ");
					OutputRFCardPassInfo cardInfo = new OutputRFCardPassInfo(
							new Intent());
					// The PICC intent carries only the card type. Unlike the M1 branch, no serial
					// number is added.
					cardInfo.setRFCardType(260);
					listener.onFindingCard(260,
							cardInfo.getIntent());

					break;
				case 1:
					DataVerify.getInstance().verifyIcc();

					mApp.CardType = 259;
					mApp.mCurrTran.setMedia(ConstParam.BUSI_ICC);
					LogUtil.si(this.getClass(), "icc");

					listener.onFindingCard(259, null);
					// The contact branch returns instead of breaking, so it skips the final log
					// line. The listener receives a null intent for this media.
					return;
				case 8:
					mApp.CardType = 261;
					LogUtil.si(this.getClass(), "已检测到 M1 ");
					LogUtil.si(this.getClass(), "M1 has been detected ");
					OutputRFCardPassInfo cardInfo2 = new OutputRFCardPassInfo(
							new Intent());
					cardInfo2.setRFCardType(261);
					// The serial number comes from the M1 card info that the reader captured
					// during detection.
					cardInfo2.setSERIALNO(reader.getM1cardinfo().mSerialNum);
					listener.onFindingCard(261, cardInfo2.getIntent());
					break;
				case 4:
					LogUtil.si(this.getClass(), "检测到磁条卡");
					LogUtil.si(this.getClass(), "Detect the magnetic stripe card");
					DataVerify.getInstance().verifyMag();
					mApp.CardType = 258;
					// The three flags cover tracks 1 to 3 in order. A flag becomes true only when
					// getMagData returns a buffer for that track, and tracks holds the matching
					// text or null.
					boolean[] MagCardInfo = { false, false, false };
					intent = new Intent();
					OutputMagCardInfo mis = new OutputMagCardInfo(intent);
					String[] tracks = new String[3];

					LogUtil.si(this.getClass(), "处理一磁道数据");
					LogUtil.si(this.getClass(), "Processing track1 data");
					byte[] track1Buffer = reader.getMagData(1);
					if (track1Buffer != null) {
						// Track 1 is only kept as text and flagged. No PAN or date is derived from
						// it.
						tracks[0] = new String(track1Buffer);

						MagCardInfo[0] = true;
						LogUtil.si(this.getClass(), "一磁道数据长度为："
								+ track1Buffer.length);
						LogUtil.si(this.getClass(), "Track1 data length is："
								+ track1Buffer.length);
					}

					LogUtil.si(this.getClass(), "处理二磁道数据");
					LogUtil.si(this.getClass(), "Processing track2 data");
					byte[] track2Buffer = reader.getMagData(2);
					if (track2Buffer != null) {
						tracks[1] = new String(track2Buffer);
						LogUtil.si(this.getClass(), "获取的二磁道数据长度为:"
								+ track2Buffer.length);
						LogUtil.si(this.getClass(), "The obtained magnetic track2 data length is:"
								+ track2Buffer.length);
						// Every derived field comes from track 2: the service code, the expiry
						// date, the PAN, the masked PAN and the transaction's card number. The raw
						// bytes become text through the platform default charset.
						mis.setTrack2HexString(new String(track2Buffer));
						mis.setServiceCode(DoCardInfoHelper
								.getMagCardServerCode(track2Buffer));
						mis.setExpiredDate(DoCardInfoHelper
								.getMagCardExtDate(track2Buffer));

						MagCardInfo[1] = true;
						LogUtil.si(this.getClass(), "Comservice::track2value length = "
								+ track2Buffer.length);

						mis.setPAN(DoCardInfoHelper.GetCardNumber(track2Buffer,
								track2Buffer.length));
						LogUtil.si(this.getClass(), "磁条卡cardno = "
								+ DoCardInfoHelper
										.formatCardNum(DoCardInfoHelper
												.GetCardNumber(track2Buffer,
														track2Buffer.length),
												true));

						LogUtil.si(this.getClass(), "Magnetic stripe card cardno = "
								+ DoCardInfoHelper
								.formatCardNum(DoCardInfoHelper
										.GetCardNumber(track2Buffer,
												track2Buffer.length),
										true));

						LogUtil.si(this.getClass(), "磁条卡maskcardno = "
								+ DoCardInfoHelper
										.formatCardNum(DoCardInfoHelper
												.GetCardNumber(track2Buffer,
														track2Buffer.length),
												true));
						LogUtil.si(this.getClass(), "Magnetic stripe card maskcardno = "
								+ DoCardInfoHelper
								.formatCardNum(DoCardInfoHelper
										.GetCardNumber(track2Buffer,
												track2Buffer.length),
										true));
						mis.setMaskedPAN(DoCardInfoHelper
								.formatCardNum(DoCardInfoHelper.GetCardNumber(
										track2Buffer, track2Buffer.length),
										true));
						// mCurrTran keeps the unformatted GetCardNumber result, while the intent's
						// MaskedPAN holds the formatCardNum(..., true) form.
						mApp.mCurrTran
								.setCardNumber(DoCardInfoHelper.GetCardNumber(
										track2Buffer, track2Buffer.length));
					} else {
						MagCardInfo[1] = false;
					}

					byte[] track3Buffer = reader.getMagData(3);
					if (track3Buffer != null) {
						mis.setTrack3HexString(new String(track3Buffer));

						MagCardInfo[2] = true;
						tracks[2] = new String(track3Buffer);
					} else {
						MagCardInfo[2] = false;
					}

					mis.setHasTracks(MagCardInfo);
					mis.setTracks(tracks);

					// Only the magnetic branch beeps, and only when Property enables the EMV beep,
					// using the configured frequency and duration.
					if (Property.getInstance().isIfSupportEmvBeep())
						PosAccessoryManager.getDefault().setBeep(true,
								Property.BeepFreq, Property.BeepTime);

					listener.onFindingCard(258,
							mis.getIntent());
					break;
				}

				LogUtil.si(this.getClass(), "unregisterListener");
			}

			// Every error code sets CardType to 257 and state "card_search". Code 1 is reported as
			// -8, and any other code, including 2, as 0xAA (170).
			@Override
			public void onError(PosEmvCoreManager posEmvCoreManager,
					int errorCode, int error) {
				LogUtil.se(this.getClass(), "onError = " + errorCode);
				Intent res = new Intent();
				switch (errorCode) {
				case 1:
					mApp.CardType = 257;
					res.putExtra("state", "card_search");
					res.putExtra("code", -8);
					LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
					break;
				case 2:
					mApp.CardType = 257;
					res.putExtra("state", "card_search");
					res.putExtra("code", 0xAA);
					LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
					break;
				default:
					mApp.CardType = 257;
					res.putExtra("state", "card_search");
					res.putExtra("code", 0xAA);
					LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
					break;
				}
				listener.onError(res);
			}

			// Info events are only logged and change no state.
			public void onInfo(PosEmvCoreManager arg0, int arg1, int arg2) {
				LogUtil.si(getClass(), "onInfo");
			}
		});
	}

	/**
	 * This does nothing if checkCards has never created the reader.
	 */
	@JavascriptInterface
	public void StopCheckCards() throws Exception{
		if(reader!=null)
		{
			reader.stopDetect();
		}
	}
	
	/**
	 * One media is stopped, using the same type numbers that the detection callback stores in
	 * CardType. An unknown value, or a reader that was never created, does nothing.
	 */
	@JavascriptInterface
	public void StopCheckCards(int cardtype) throws Exception{
		if(reader!=null)
		{
			switch(cardtype)
			{
			case 258:
				reader.stopMag();
				break;
			case 259:
				reader.stopIcc();
				break;
			case 260:
				reader.stopPicc();
				break;
			case 261:
				reader.stopM1();
				break;
			}
		}
	}

	/**
	 * 启动EMV流程
	 * 
	 * @param pbocType
	 *            交易类型，查看PbocType的定义。
	 * @param param
	 *            输入的交易参数
	 * @param listener
	 *            交易过程中的数据交互回调函数。
	 * @throws Exception
	 */
	@JavascriptInterface
	public void startEmvProcess(int pbocType, Intent param,
			OnPBOCListener listener) throws Exception {
		// A card must already have been found by checkCards. Only contact (259) and contactless
		// (260) types pass, because the flow below runs on chip data.
		validateInclude(mApp.CardType, "cardType",
				new int[]{259, 260});

		// The parameter copying repeats startTransfer's, but the kernel is not stopped,
		// SearchCardTimeout is not changed and the card manager is not closed, so the card already
		// detected stays in use.
		LogUtil.clearIcData();
		InputPBOCInitData ipi = new InputPBOCInitData(param);
		LogUtil.si(getClass(), ">>PBOC开始金额为 " + ipi.getAmount());
		LogUtil.si(getClass(), ">>The PBOC started the amount is " + ipi.getAmount());
		LogUtil.si(getClass(), ">>startEmvProcess pbocType:" + pbocType);

		GlobalTransData.getInstance().ifQSupport = ipi.isQPBOCSupport();
		GlobalTransData.getInstance().ifEMV_LOAD_SPEC = ipi.isEMV_LOAD_SPEC();
		GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC = ipi
				.isEMV_LOAD_UNSPEC();

		LogUtil.si(getClass(), ">>是否支持QPBOC为 " + GlobalTransData.getInstance().ifQSupport);
		LogUtil.si(getClass(), ">>Whether or not the QPBOC is supported " + GlobalTransData.getInstance().ifQSupport);
		LogUtil.si(getClass(), ">>是否为指定账户圈存交易 "
				+ GlobalTransData.getInstance().ifEMV_LOAD_SPEC);
		LogUtil.si(getClass(), ">>Whether to trade for the specified account ring "
				+ GlobalTransData.getInstance().ifEMV_LOAD_SPEC);
		LogUtil.si(getClass(), ">>是否为非指定账户圈存交易 "
				+ GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC);
		LogUtil.si(getClass(), ">>Whether to store transactions for non-specified accounts "
				+ GlobalTransData.getInstance().ifEMV_LOAD_UNSPEC);
		PbocCallbackHandler.getInstence().initCallBack(listener);

		mApp.mCurrTran.setType(pbocType);
		mApp.mCurrTran.setAmt(String.valueOf(ipi.getAmount()));
		mApp.mCurrTran.setOtherAmt(String.valueOf(ipi.getOtherAmount()));
		mApp.mCurrTran.setCardDevice(ipi);
		mApp.mCurrTran.setbSupportEc(ipi.isECSupport());
		mApp.mCurrTran.setbEcBusiness(ipi.isECSupport());
		mApp.mCurrTran.setbForceOnline(ipi.isPBOCForceOnline());
		mApp.mCurrTran.setIfSupportZeroAmount(ipi.ifSupportZeroAmount());
		mApp.mCurrTran.setContactlessStartType(ipi.getContactlessStartType());
		PiccParam.getInstance().setM_Force_Online(ipi.isPBOCForceOnline());
		PiccParam.getInstance().synchronParams();
		LogUtil.si(getClass(), ">>是否支持EC交易 " + ipi.isECSupport());
		LogUtil.si(getClass(), ">>Whether to support EC transaction " + ipi.isECSupport());

		LogUtil.si(getClass(), "PBOC开始金额为 " + mApp.mCurrTran.getAmt());
		LogUtil.si(getClass(), "PBOC开始其他金额为 " + mApp.mCurrTran.getOtherAmt());
		LogUtil.si(getClass(), "The PBOC started the amount " + mApp.mCurrTran.getAmt());
		if ((mApp.mCurrTran.getAmt() == null) || mApp.mCurrTran.getAmt().isEmpty() || (Long
				.parseLong(mApp.mCurrTran.getAmt()) <= 0)) {
			NeedGoTo = true;
		} else {
			NeedGoTo = false;
		}

		// comService runs the EMV flow for the stored card type. The methods below resume it by
		// posting messages to the PbocAppActivity handler.
		comSvc.beginEmvProcess(mApp.CardType);
	}

	/**
	 * 选择应用（存在多个候选应用时，可以通过该方法选择其中一个）
	 * 
	 * @param index
	 *            应用索引号，从1开始
	 * @throws Exception
	 */
	@JavascriptInterface
	public void selectApplication(int index) throws Exception {
		// Only magnetic stripe is rejected here, so any other stored type, including 257 after a
		// detection error, reaches the handler.
		if (mApp.CardType == 258) {
			throw new Exception("The magnetic stripe card process does not need to"
					+ " take the selectApplication interface directly，please go online");
		}
		LogUtil.si(getClass(), "selectApplication " + index);
		// Callers count from 1 but the stored choice counts from 0: index 1 is stored as 0 and
		// index 3 as 2. The range is not checked here.
		pboc.setIUserSel(index - 1);
		pboc.getHandler().sendEmptyMessage(2);
	}

	/**
	 * 取消输密码（不支持，请使用密码键盘模块）
	 */
	@JavascriptInterface
	public void cancelPinpad() throws Exception {
		// This always throws, for any card type or state.
		throw new Exception("This interface is not supported,please use the pinpad module method");
	}

	/**
	 * 确认输密码，继续流程
	 */
	@JavascriptInterface
	public void comfirmPinpad(byte[] pinblockBytes) throws Exception {
		LogUtil.si(getClass(), "进入comfirmPinpad");
		LogUtil.si(getClass(), "Enter the comfirmPinpad");
		// For contact or contactless cards this posts message 11 after a 100 ms delay.
		// comfirmSinature and confirmCerInfo post the same message number.
		if (mApp.CardType == 259
				|| mApp.CardType == 260) {
			pboc.getHandler().sendEmptyMessageDelayed(11, 100);
		} else
			throw new Exception("Non-chip card can not go to comfirmPinpad interface");
	}

	/**
	 * 按下确定按键，表示签名确认
	 */
	@JavascriptInterface
	public void comfirmSinature() throws Exception {
		// The card-type check and the delayed message 11 are the same as in comfirmPinpad.
		LogUtil.si(getClass(), "Enter the comfirmSinature");
		if (mApp.CardType == 259
				|| mApp.CardType == 260) {
			pboc.getHandler().sendEmptyMessageDelayed(11, 100);
		} else
			throw new Exception("Non-chip card can not go to comfirmPinpad interface");

	}

	/**
	 * 确认IC卡交易信息
	 */
	@JavascriptInterface
	public void confirmCardInfo() throws Exception
	{
		LogUtil.si(getClass(), "confirmCardInfo");
		if (mApp.CardType == 259
				|| mApp.CardType == 260) {
			// Message 5 is posted at once, with no delay, for contact or contactless cards.
			pboc.getHandler().sendEmptyMessage(5);
		} else
			throw new Exception("The non-chip card cannot walk the confirmCardInfo interface");
	}

	/**
	 * 确认证书信息
	 */
	@JavascriptInterface
	public void confirmCerInfo() throws Exception
	{
		if (mApp.CardType == 259
				|| mApp.CardType == 260) {
			// The certificate check result is set to 0 on the shared kernel object before message
			// 11 is posted, so the value is in place when the handler acts on the message.
			PbocAppActivity.mPosEmv.EmvSetCertVerifyResult(0);
			pboc.getHandler().sendEmptyMessage(11);

		} else
			throw new Exception("Non-chip card cannot walk the confirmCerInfo interface");
	}

	/**
	 * 确认后联交易数据
	 */

	@JavascriptInterface
	public void inputOnlineProcessResult(Intent data) throws Exception {
		LogUtil.si(getClass(), "inputOnlineProcessResult");
		if (mApp.CardType == 259
				|| mApp.CardType == 260) {

			// The response intent is stored on pboc before message 24 is posted, so the handler
			// reads this response rather than an older one.
			pboc.setRespData(data);
			pboc.getHandler().sendEmptyMessage(24);

		} else
			throw new Exception("The non-chip card cannot go to the inputOnlineProcessResult interface");

	}

	/**
	 * 输入非接联机处理结果
	 */
	@JavascriptInterface
	public void inputContactlessOnlineProcessResult(Intent data) throws Exception
	{
		LogUtil.si(getClass(), "inputContactlessOnlineProcessResult");
		// This is only for contactless cards. The result goes straight to KernelFun and skips the
		// PbocAppActivity handler.
		if(mApp.CardType != 260)
		{
			throw new Exception("The no contactless card cannot go to the inputContactlessOnlineProcessResult interface");
		}
		else
		{
			KernelFun.setContactlessOnlineResult(data);
		}
	}

	/**
	 * 设置RuPay非接二次挥卡的等待超时，非正数时取60
	 * 
	 * @param timeout
	 */
	public void setRupayContactlessSecondTapTimeout(int timeout) {
		// Values that are zero or negative become 60. For example, 0 or -5 both send "60". The
		// kernel receives the timeout as decimal text.
		if (timeout <= 0)
			timeout = 60;

		KernelFun.setSecondTapCardTimeOut(Integer.toString(timeout));
	}

	/**
	 * 更新AID参数
	 * 
	 * @param index
	 *            索引
	 * @param aid
	 *            16进制AID参数
	 * @return true表示更新成功，false表示更新失败
	 */
	@JavascriptInterface
	public boolean updateAID(int index, String aid) throws Exception {
		// Both parameter blocks are passed as null, and LoadParamManage.LoadAIDParam decides how
		// to treat them.
		return writeAid(index, aid, null, null);
	}

	/**
	 * 更新AID参数
	 * 
	 * @param index
	 *            索引
	 * @param aid
	 *            16进制AID参数
	 * @param param
	 *            AID参数详细描述
	 * @return true表示更新成功，false表示更新失败
	 */
	@JavascriptInterface
	public boolean updateAID(int index, String aid, byte[] param)
			throws Exception {
		// The four-argument writeAid passes this one param array as both the contact and the
		// contactless block.
		return writeAid(index, aid, param, null);
	}

	/**
	 * 更新AID参数（含非接参数）
	 * 
	 * @param index
	 * @param aid
	 *            16进制aid参数
	 * @param param
	 *            aid详细参数
	 * @param cl_param
	 *            非接的详细参数
	 * @return true更新成功，false更新失败
	 */
	public boolean updateAID(int index, String aid, byte[] param, byte[] cl_param)
			throws Exception {
		// This goes to the five-argument writeAid, which passes the two blocks separately and no
		// capability TLV.
		return writeAid(index, aid, param, cl_param, null);
	}

	public boolean updateAIDWithCapability(int index, String aid, byte[] t9f09,
			byte[] t9f33) throws Exception {
		return writeAid(index, aid, t9f09, t9f09, t9f33);
	}

	public boolean updateAIDWithCapability(int index, String aid, byte[] ctls,
			byte[] cl, byte[] t9f33) throws Exception {
		return writeAid(index, aid, ctls, cl, t9f33);
	}

	/**
	 * 参数化更新AID参数
	 * 
	 * @param appList
	 *            应用列表
	 * @return true表示更新成功，false表示更新失败
	 */
	@JavascriptInterface
	public boolean updateAID(PosEmvAppList appList) throws Exception {
		// LoadParamManage reports success as 0, and any other return becomes false.
		int ret = LoadParamManage.getInstance().LoadAIDParam(appList);
		return ret == 0 ? true : false;
	}

	@JavascriptInterface
	public boolean updateContactlessAID(int index, String aid, byte[] param)
			throws Exception {
		return writeContactlessAid(index, aid, param);
	}

	@JavascriptInterface
	public boolean updateContactAID(int index, String aid, byte[] contactParam,
			byte[] contactlessParam) throws Exception {
		return writeContactAid(index, aid, contactParam, contactlessParam);
	}

	/**
	 * This overload and updateContactAID(index, aid) call the same writers as their block-taking
	 * forms, passing null for every block.
	 */
	@JavascriptInterface
	public boolean updateContactlessAID(int index, String aid)
			throws Exception {
		return writeContactlessAid(index, aid, null);
	}

	@JavascriptInterface
	public boolean updateContactAID(int index, String aid) throws Exception {
		return writeContactAid(index, aid, null, null);
	}

	/**
	 * 更新CAPK参数
	 * 
	 * @param index
	 *            索引
	 * @param capk
	 *            16进制CAPK参数
	 * @return true表示更新成功，false表示更新失败
	 */
	@JavascriptInterface
	public boolean updateRID(int index, String capk) throws Exception {
		// The hex text is packed into bytes in writeCapk with the same length rule as the AID
		// writers.
		return writeCapk(index, capk);
	}

	/**
	 * 参数化更新CAPK参数
	 * 
	 * @param capk
	 *            数字签名对象
	 * @return true表示更新成功，false表示更新失败
	 */
	@JavascriptInterface
	public boolean updateRID(PosEmvCapk capk) throws Exception {
		int ret = LoadParamManage.getInstance().LoadCAPKParam(capk);
		return ret == 0 ? true : false;
	}

	 /**
	*输入交易金额
	 * * */
	@JavascriptInterface
	public void setAmount(int amountLong) throws Exception {
		// The amount is formatted as plain decimal with no padding, so 1500 becomes "1500".
		// Message 21 is posted only when the start amount was missing or not above zero.
		String amount = String.format("%d", (int) amountLong);
		LogUtil.si(getClass(), "设置进入的金额为 " + amount);
		LogUtil.si(getClass(), "Set the amount to enter " + amount);
		mApp.mCurrTran.setAmt(amount);
		if (NeedGoTo)
			pboc.getHandler().sendEmptyMessage(21);
	}

	@JavascriptInterface
	public void setAmount(long amountLong) throws Exception {
		// This works the same as the int overload, but values beyond the int range are kept
		// intact.
		String amount = String.format("%d", amountLong);
		LogUtil.si(getClass(), "设置进入的金额为 " + amount);
		LogUtil.si(getClass(), "Set the amount to enter " + amount);
		mApp.mCurrTran.setAmt(amount);
		if (NeedGoTo)
			pboc.getHandler().sendEmptyMessage(21);
	}

	/**
	 * aidLen is half the hex length, rounded up: a 16-character string gives 8 bytes and a
	 * 9-character one gives 5. fromASCIIToBCD fills the array, and a null aid throws
	 * NullPointerException at aid.length(). A loader return of 0 means success.
	 */
	private boolean writeAid(int index, String aid, byte[] param,
			byte[] clessParam) {

		LogUtil.si(getClass(), "writeAid() >> ");
		LoadParamManage ConfigParam = LoadParamManage.getInstance();

		int aidLen = aid.length() / 2;
		if ((aid.length() % 2) == 1)
			aidLen++;

		byte[] aid1 = new byte[aidLen];

		BCDASCII.fromASCIIToBCD(aid.getBytes(), 0, aid.length(), aid1, 0,
				false);
		LogUtil.si(getClass(), "AID[0]" + BCDASCII.bytesToHexString(aid1, aidLen));
		int nRet = ConfigParam.LoadAIDParam(aid1, aidLen, param, param,
				clessParam);
		if (0 == nRet)
			return true;
		else
			return false;
	}

	/**
	 * The packing is the same as in writeAid, but a single parameter block goes through
	 * LoadContactlessAIDParam.
	 */
	private boolean writeContactlessAid(int index, String aid, byte[] param) {
		LogUtil.si(getClass(), "writeAid() >> ");
		LoadParamManage ConfigParam = LoadParamManage.getInstance();

		int aidLen = aid.length() / 2;
		if ((aid.length() % 2) == 1)
			aidLen++;

		byte[] aid1 = new byte[aidLen];

		BCDASCII.fromASCIIToBCD(aid.getBytes(), 0, aid.length(), aid1, 0,
				false);
		LogUtil.si(getClass(), "AID[0]" + BCDASCII.bytesToHexString(aid1, aidLen));
		int nRet = ConfigParam.LoadContactlessAIDParam(aid1, aidLen, param);
		if (0 == nRet)
			return true;
		else
			return false;
	}

	/**
	 * The packing is the same, but the contact and contactless blocks go separately to
	 * LoadContactAIDParam.
	 */
	private boolean writeContactAid(int index, String aid,
			byte[] contactParam, byte[] contactlessParam) {
		LogUtil.si(getClass(), "writeAid() >> ");
		LoadParamManage ConfigParam = LoadParamManage.getInstance();

		int aidLen = aid.length() / 2;
		if ((aid.length() % 2) == 1)
			aidLen++;

		byte[] aid1 = new byte[aidLen];

		BCDASCII.fromASCIIToBCD(aid.getBytes(), 0, aid.length(), aid1, 0,
				false);
		LogUtil.si(getClass(), "AID[0]" + BCDASCII.bytesToHexString(aid1, aidLen));
		int nRet = ConfigParam.LoadContactAIDParam(aid1, aidLen, contactParam,
				contactlessParam);
		if (0 == nRet)
			return true;
		else
			return false;
	}

	/**
	 * Unlike the four-argument form, this passes param and clessParam as separate arguments, plus
	 * the capability TLV, to the five-argument LoadAIDParam.
	 */
	private boolean writeAid(int index, String aid, byte[] param,
			byte[] clessParam, byte[] tlvCapability) {

		LogUtil.si(getClass(), "writeAid() >> ");
		LoadParamManage ConfigParam = LoadParamManage.getInstance();

		int aidLen = aid.length() / 2;
		if ((aid.length() % 2) == 1)
			aidLen++;

		byte[] aid1 = new byte[aidLen];

		BCDASCII.fromASCIIToBCD(aid.getBytes(), 0, aid.length(), aid1, 0,
				false);
		LogUtil.si(getClass(), "AID[0]" + BCDASCII.bytesToHexString(aid1, aidLen));
		int nRet = ConfigParam.LoadAIDParam(aid1, aidLen, param, clessParam,
				tlvCapability);
		if (0 == nRet)
			return true;
		else
			return false;
	}

	/**
	 * The byte count rounds up: 6 hex characters give 3 bytes and 7 give 4. A loader return of 0
	 * becomes true.
	 */
	private boolean writeCapk(int index, String capk) {
		LogUtil.si(getClass(), "writeCapk() >> ");
		LoadParamManage ConfigParam = LoadParamManage.getInstance();

		int capkLen = capk.length() / 2;
		if ((capk.length() % 2) == 1)
			capkLen++;
		byte[] capk1 = new byte[capkLen];

		BCDASCII.fromASCIIToBCD(capk.getBytes(), 0, capk.length(), capk1, 0,
				false);
		LogUtil.si(getClass(), "CAPK[0]" + BCDASCII.bytesToHexString(capk1, capkLen));

		int nRet = ConfigParam.LoadCAPKParam(capk1, capkLen);
		if (0 == nRet)
			return true;
		else
			return false;
	}

	/**
	 * The conversion is identical to writeCapk, but the bytes are loaded through LoadSm4CAPKParam.
	 */
	private boolean writeSmCapk(int index, String capk) {
		LogUtil.si(getClass(), "writeCapk() >> ");
		LoadParamManage ConfigParam = LoadParamManage.getInstance();

		int capkLen = capk.length() / 2;
		if ((capk.length() % 2) == 1)
			capkLen++;
		byte[] capk1 = new byte[capkLen];

		BCDASCII.fromASCIIToBCD(capk.getBytes(), 0, capk.length(), capk1, 0,
				false);
		LogUtil.si(getClass(), "CAPK[0]" + BCDASCII.bytesToHexString(capk1, capkLen));

		int nRet = ConfigParam.LoadSm4CAPKParam(capk1, capkLen);
		if (0 == nRet)
			return true;
		else
			return false;
	}

	/**
	 * The three setters write straight into mApp.mTerm with no checks, so the values carry over to
	 * later transactions.
	 */
	@JavascriptInterface
	public void setMerchantName(String name) throws Exception {
		mApp.mTerm.setMerchantName(name);
	}

	@JavascriptInterface
	public void setMerchantId(String merchantId) throws Exception {
		mApp.mTerm.setMerchantId(merchantId);
	}

	@JavascriptInterface
	public void setTerminalId(String teriminalId) throws Exception {
		mApp.mTerm.setTermId(teriminalId);
	}

	@JavascriptInterface
	public byte[] getEmvTlvData(int tag) throws Exception {

		byte[] out = null;
		// The tag bytes are built only for the log line. The lookup itself uses the int tag.
		byte[] tagTest = BCDHelper.intToBytes2(tag);
		LogUtil.si(getClass(), "tag:"
				+ BCDHelper.bcdToString(tagTest, 0, tagTest.length));
		LogUtil.si(getClass(), "mApp.CardType:" + mApp.CardType);
		// Contact cards always read from the EMV core. Every other CardType reads from KernelApp
		// when overseas cards are supported and from the EMV core otherwise. A null result is
		// logged and returned unchanged.
		if (mApp.CardType == 259) {
			out = PosEmvCoreManager.getDefault().EmvGetTlvData(tag);
		} else {

			if(Property.getInstance().isIfSupportOverseaCards())
			{
				out = KernelApp.getKernelApp().getTlvDataByte(tag);
			}
			else
			{
				out = PosEmvCoreManager.getDefault()
						.EmvGetTlvData(tag);
			}

		}
		if (out == null) {
			LogUtil.si(getClass(), "getEmvTlvData null");
		} else {
			LogUtil.si(getClass(), "getEmvTlvData :" + BCDHelper.bcdToString(out, 0, out.length));
		}
		return out;
	}

	@JavascriptInterface
	public int readEcBalance() throws Exception {

		int ret = 0;
		if (mApp.CardType == 259) {
			ret = PosEmvCoreManager.getDefault().EmvReadEcBalance();
		} else {

			// The overseas path parses the text from tag 9F79 as a decimal int. Null or
			// non-numeric text makes Integer.parseInt throw NumberFormatException.
			if(Property.getInstance().isIfSupportOverseaCards())
			{
				// tag 9F79: 电子现金余额
				ret = Integer.parseInt(KernelApp.getKernelApp().getTlvData(0x9F79));

			}
			else
			{
				ret = PosEmvCoreManager.getDefault()
						.EmvReadEcBalance();
			}
		}
		LogUtil.si(getClass(), "读取电子现金余额:" + ret);
		LogUtil.si(getClass(), "Reading electronic cash balance:" + ret);
		return ret;
	}

	@JavascriptInterface
	public byte[] getScriptResult() throws Exception {
		// This and the four term-info and term-parameter accessors below pass straight through to
		// the EMV core, with no card-type check.
		return PosEmvCoreManager.getDefault().EmvGetScriptResult();
	}

	@JavascriptInterface
	public PosTermInfo getPosTermInfo() throws Exception {
		return PosEmvCoreManager.getDefault().EmvGetTermInfo();
	}

	@JavascriptInterface
	public void setPosTermInfo(PosTermInfo info) throws Exception {
		PosEmvCoreManager.getDefault().EmvSetTermInfo(info);
	}

	@JavascriptInterface
	public PosEmvParam getPosTermPara() throws Exception {
		return PosEmvCoreManager.getDefault().EmvGetTermPara();
	}

	@JavascriptInterface
	public void setPosTermPara(PosEmvParam param) throws Exception {
		// param.toString() runs first, so a null param throws before the core is updated.
		LogUtil.si(getClass(), "setPosTermPara = " + param.toString());
		PosEmvCoreManager.getDefault().EmvSetTermPara(param);

		// With overseas-card support, the same parameters are also applied to PiccParam, so both
		// paths share one configuration.
		if(Property.getInstance().isIfSupportOverseaCards())
		{
			PiccParam.getInstance().PiccEmvParamHandle(param);
		}
	}

	@JavascriptInterface
	public void setOnlyContactlessPosTermPara(PosEmvParam param)
			throws Exception {
		// When overseas cards are not supported, this method only logs.
		LogUtil.si(getClass(),
				"setOnlyContactlessPosTermPara = " + param.toString());
		if(Property.getInstance().isIfSupportOverseaCards())
		{
			PiccParam.getInstance().PiccEmvParamHandle(param);
		}
	}

	@JavascriptInterface
	public void setOnlyContactPosTermPara(PosEmvParam param) throws Exception {
		LogUtil.si(getClass(), "setOnlyContactPosTermPara = " + param.toString());
		// Unlike setPosTermPara, this never updates PiccParam.
		PosEmvCoreManager.getDefault().EmvSetTermPara(param);
	}

	@JavascriptInterface
	public void DelAid() throws Exception {
		// Contact applications are always cleared. Overseas AIDs are cleared only when overseas
		// cards are supported. DelContactAid and DelContactlessAid each perform one half of this.
		PosEmvCoreManager.getDefault().EmvDelAllTermSptApp();

		if(Property.getInstance().isIfSupportOverseaCards())
		{
			/*
			 * 清除国际卡的 AID参数
			 */
			LogUtil.si(getClass(),"DelAid>>>");
			LoadParam.getInstance().DeleteAidLoadParam();
		}

	}

	public void DelContactAid() throws Exception {
		PosEmvCoreManager.getDefault().EmvDelAllTermSptApp();

	}

	public void DelContactlessAid() throws Exception {
		/*
		 * 清除国际卡的 AID参数
		 */
		if(Property.getInstance().isIfSupportOverseaCards())
		{
			LogUtil.si(getClass(),"DelAid>>>");
			LoadParam.getInstance().DeleteAidLoadParam();
		}
	}

	@JavascriptInterface
	public void DelCapk() throws Exception {
		// The contact CAPKs are always cleared, and the overseas CAPKs only when overseas cards
		// are supported.
		PosEmvCoreManager.getDefault().EmvDelAllCapk();

		/*
		 *清除国际卡的CAPK参数
		 */
		if(Property.getInstance().isIfSupportOverseaCards())
		{
			LogUtil.si(getClass(),"DelCapk>>>");
			LoadParam.getInstance().DeleteCapkLoadParam();
		}
	}

	@JavascriptInterface
	public int getLastErrorCode() {
		return lastErrCode;
	}
	
	@JavascriptInterface
	public void setLastErrCode(int errCode)
	{
		this.lastErrCode = errCode;
	}
	
	@JavascriptInterface
	public int compressJpg(String inPath, String outPath) {
		// The core's status code is returned unchanged.
		return PosEmvCoreManager.getDefault().EmvCompressToJbg(inPath, outPath);
	}

	@JavascriptInterface
	public void setGM_Support(boolean isGM_Support) {
		PosEmvCoreManager.getDefault().EmvSetGmSupport(isGM_Support);
	}

	/**
	 * 设置emv参数是否由SDK设置
	 * @param ifEmvParamSetBySdk
	 *      */
	@JavascriptInterface
	public void setEmvParamSetBySdk(boolean ifEmvParamSetBySdk)
	{
		// This writes a public field on the Property singleton, so the setting applies to every
		// binder instance.
		Property.getInstance().ifEmvParamSetBySdk = ifEmvParamSetBySdk;
	}

	/**
	 * 设置是否支持非接金额置空
	 * */
	public void setIfSupportSetContactlessAmtNULL(boolean ifSupportSetContactlessAmtNULL)
	{
		Property.getInstance().ifSupportSetContactlessAmtNULL = ifSupportSetContactlessAmtNULL;
	}

	/**
	 * 设置主模 TMRD
	 * @param tmrd 16进制字符串，为null时不设置
	 */
	@JavascriptInterface
	public void setMasterTMRD(String tmrd)
	{
		// A null string is ignored. Otherwise the hex text is packed by StrToBCD before PiccParam
		// stores it.
		if(tmrd != null)
			PiccParam.getInstance().UpdateTRMD_Master(BCDHelper.StrToBCD(tmrd));
	}

	/**
	 * 指定要进行的交易的卡类型
	 * @param cardType
	 * */
	@JavascriptInterface
	public void setCardtype(int cardType)
	{
		// This writes a static field, so it applies to every PbocAppActivity instance and to later
		// transactions.
		PbocAppActivity.cardType = cardType;
	}


	/**
	 * 获取支持的支付应用列表
	 * */
	@JavascriptInterface
	public List<PaymentApplication> getPaymentApplication()
	{
		return PbocAppActivity.getInstance().getPaymentApplication();
	}


	/**
	 * you can get the field 55  by set the tlvs which in the list tags.
	 */
	public String getF55Filed(int[] tags) throws Exception{

		// The output goes into a fixed 512-byte buffer. A null or empty tag array returns null
		// before any lookup is made.
		byte[] emvFiled55 = new byte[512];
		if(tags == null || tags.length == 0)
		{

			return null;
		}

		int position = 0;
		for(int i = 0; i < tags.length; i++) {
			byte[] temp = getEmvTlvData(tags[i]);

			LogUtil.si(getClass(), "tag:"+Integer.toHexString(tags[i]));
			if(temp != null) {
				LogUtil.si(getClass(), "DataOut:"+BCDHelper.bcdToString(temp, 0, temp.length));

				// Tags with no data are skipped. The cast to short keeps only the low 16 bits of
				// each tag, so tags are limited to two bytes. TLVAppend returns the next write
				// position.
				position = AppUtil.TLVAppend((short)tags[i], temp, 0, emvFiled55, position, temp.length);
			}
		}

		// If nothing was appended, the result is null. Otherwise only the bytes written are copied
		// and returned as a hex string.
		if(position <= 0) {
			return null;
		}else {
			byte[] buf = new byte[position];
			System.arraycopy(emvFiled55, 0, buf, 0, position);
			LogUtil.si(getClass(), "Field55: " + BCDHelper.hex2DebugHexString(buf, position));
			return BCDHelper.bcdToString(buf, 0, position);
		}
	}

	/*
	 * 启动GPO
	 */
	public void startGPO() throws Exception{
		// The contact step methods share one pattern. They require a contact card (259) and extra
		// contact callbacks enabled through setEmvCallBackLevel, then post one message: 3 here, 51
		// for read record, 26 after read record, 12 for the first GAC and 9000 for the second.
		LogUtil.si(getClass(), "startGPO");
		if(mApp.CardType != 259)
			throw new Exception("the card type error");

		if(!Property.getInstance().isIfSupportContactBeforCallBack())
			throw new Exception("not support contact call back");

		pboc.getHandler().sendEmptyMessage(3);

	}


	/**
	 * 启动读取记录
	 * */
	public void startReadRecord() throws Exception
	{
		LogUtil.si(getClass(), "startReadRecord");
		if(mApp.CardType != 259)
			throw new Exception("the card type error");

		if(!Property.getInstance().isIfSupportContactBeforCallBack())
			throw new Exception("not support contact call back");

		pboc.getHandler().sendEmptyMessage(51);
	}



	/**
	 * 继续读记录之后的接触式流程
	 * */
	public void startContactAfterReadRecord() throws Exception {

		LogUtil.si(getClass(), "startContactAfterReadRecord");
		if(mApp.CardType != 259)
			throw new Exception("the card type error");
		if(!Property.getInstance().isIfSupportContactBeforCallBack())
			throw new Exception("not support contact call back");

		pboc.getHandler().sendEmptyMessage(26);
	}


	/*
	 * 启动第一次GAC
	 */
	public void startGAC1() throws Exception{
		LogUtil.si(getClass(), "startGAC1");
		if(mApp.CardType != 259)
			throw new Exception("the card type error");
		if(!Property.getInstance().isIfSupportContactBeforCallBack())
			throw new Exception("not support contact call back");

		pboc.getHandler().sendEmptyMessage(12);

	}


	public void startGAC2() throws Exception{
		LogUtil.si(getClass(), "startGAC2");
		if(mApp.CardType != 259)
			throw new Exception("the card type error");
		if(!Property.getInstance().isIfSupportContactBeforCallBack())
			throw new Exception("not support contact call back");

		pboc.getHandler().sendEmptyMessage(9000);

	}

	//把TLV数据设置进EMV内核（仅接触式IC卡）
	public void setEmvTlvData(int tag, byte[] value, int length) throws Exception
	{
		// A non-contact card, a null value or disabled TLV support all throw the same exception.
		// length is passed to the core exactly as given.
		if(mApp.CardType != 259 || value == null || !Property.getInstance().ifSupportSetEmvTlv())
			throw new Exception("Card type error or not support this function");

		LogUtil.si(getClass(), "setEmvTlvData tag:" + tag);
		LogUtil.si(getClass(), "setEmvTlvData len:" + length);
		LogUtil.si(getClass(), "setEmvTlvData data:" + BCDHelper.bcdToString(value, 0, length));
		PosEmvCoreManager.getDefault().EmvSetTlvData(tag, value, length);
	}

	//强制CDA,POS端走CDA流程
	public void setEmvForceCDA() throws Exception
	{
		// This uses the same gate as setEmvTlvData, but without the value check.
		if(mApp.CardType != 259 || !Property.getInstance().ifSupportSetEmvTlv())
			throw new Exception("Card type error or not support this function");

		LogUtil.si(getClass(), "EmvSetForceCDA");
		PosEmvCoreManager.getDefault().EmvSetForceCDA(true);
	}


	public void setEmvCallBackLevel(int level)
	{
		// Each level sets both callback flags. For example, 4 enables only contactless and 8 only
		// contact.
		switch(level)
		{
			case 0://NO_SUPPORT_EXTRA_CALLBACK
				Property.getInstance().setIfSupportContactBeforCallBack(false);
				Property.getInstance().setIfSupportContactLessBeforCallBack(false);
				break;
			case 1://SUPPORT_EXTRA_CALLBACK_CONTACT_CONTACTLESS
				Property.getInstance().setIfSupportContactBeforCallBack(true);
				Property.getInstance().setIfSupportContactLessBeforCallBack(true);
				break;
			case 4://SUPPORT_EXTRA_CALLBACK_ONLY_CONTACTLESS
				Property.getInstance().setIfSupportContactBeforCallBack(false);
				Property.getInstance().setIfSupportContactLessBeforCallBack(true);
				break;
			case 8://SUPPORT_EXTRA_CALLBACK_ONLY_CONTACT
				Property.getInstance().setIfSupportContactBeforCallBack(true);
				Property.getInstance().setIfSupportContactLessBeforCallBack(false);
				break;
			// Any value outside 0, 1, 4 and 8 enables both flags, the same as 1. For example,
			// level 2 turns on both.
			default:
				Property.getInstance().setIfSupportContactBeforCallBack(true);
				Property.getInstance().setIfSupportContactLessBeforCallBack(true);
				break;
		}
	}

	/**
	 * 外部调用EMV外设置IFD
	 * @param serialNumber 8个字节长度
	 * @throws Exception 设置异常
	 */
	public void setEmvIFD(String serialNumber) throws Exception
	{
		// The length is counted in characters, and a null serialNumber throws NullPointerException
		// here.
		if(serialNumber.length() != 8)
		{
			throw new Exception("the param length is error, the length must be 8");
		}
		GlobalTransData.getInstance().setEmvIFD(serialNumber);

		// The kernel's terminal info is read, changed and saved back. The 8 characters become
		// bytes through the platform default charset.
		TerminalInfoKernel terminalInfoKernel = LoadParam.getInstance().getTerminalInfo();
		terminalInfoKernel.setM_IFD_Serial_Number(serialNumber.getBytes());
		LoadParam.getInstance().SaveTerminalInfo(terminalInfoKernel);
	}

	/**
	 * 获取内核的版本号
	 * @param kernel_type 内核类型
	 * @return  内核版本号
	 */
	public String getKernelVersion(int kernel_type)
	{
		LogUtil.i(getClass(), "type:" + kernel_type);

		// Type 1 returns a fixed string. Other types query BwKernel only when overseas cards are
		// supported, and return null otherwise.
		if(kernel_type == 1)
		{
			return "4.3A";
		}
		else
		{
			if(Property.getInstance().isIfSupportOverseaCards())
			{
				return BwKernel.GetKernelVersion(kernel_type);
			}
		}
		return null;
	}

	/**
	 * 非接，启动GPO
	 * @param phone_msg_data 手机交易信息data
	 * @throws Exception 卡类型错误或不支持非接回调
	 */
	public void startContactlessGPO(String phone_msg_data) throws Exception
	{
		LogUtil.si(getClass(), "startContactlessGPO");
		// The contactless step methods require a contactless card (260) and extra contactless
		// callbacks enabled, then call KernelFun directly instead of posting handler messages.
		if(mApp.CardType != 260)
			throw  new Exception("the card type error");
		if(!Property.getInstance().isIfSupportContactLessBeforCallBack())
			throw new Exception("not support contactless call back");

		KernelFun.startGPO(phone_msg_data);
	}

	/**
	 * 非接，启动GPO
	 * @param phone_msg_data
	 * @param bundle
	 * @throws Exception
	 */
	public void startContactlessGPO(String phone_msg_data,Bundle bundle)
			throws Exception {
		LogUtil.si(getClass(), "startContactlessGPO");
		if (mApp.CardType != 260)
			throw new Exception("the card type error");
		if (!Property.getInstance().isIfSupportContactLessBeforCallBack())
			throw new Exception("not support contactless call back");
		// A null bundle falls back to the single-argument startGPO.
		if (bundle != null)
			KernelFun.startGPO(phone_msg_data,bundle);
		else
			KernelFun.startGPO(phone_msg_data);

	}

	/**
	 * 非接，启动GAC
	 * @param phone_msg_data 手机交易信息data
	 * @throws Exception 卡类型错误或不支持非接回调
	 */

	public void startContactlessGAC(String phone_msg_data) throws Exception
	{
		// This has the same gate as startContactlessGPO. The caller's text goes to
		// KernelFun.startGAC.
		LogUtil.si(getClass(), "startContactlessGAC");
		if(mApp.CardType != 260)
			throw  new Exception("the card type error");
		if(!Property.getInstance().isIfSupportContactLessBeforCallBack())
			throw new Exception("not support contactless call back");

		KernelFun.startGAC(phone_msg_data);
	}

	/**
	 * 非接，启动读记录之后的交易
	 * @param phone_msg_data 手机交易信息data
	 * @throws Exception 卡类型错误或不支持非接回调
	 */

	public void startContactlessAfterReadRecord(String phone_msg_data) throws Exception
	{
		// This has the same gate again. The caller's text goes to KernelFun.startAfterReadRecord.
		LogUtil.si(getClass(), "startContactlessAfterReadRecord");
		if(mApp.CardType != 260)
			throw  new Exception("the card type error");
		if(!Property.getInstance().isIfSupportContactLessBeforCallBack())
			throw new Exception("not support contactless call back");

		KernelFun.startAfterReadRecord(phone_msg_data);
	}

	/**
	 * 设置是否支持非接选择AID
	 * @param isSupport 是否支持
	 * */
	public void setSupportContactlessSelectAid(boolean isSupport)
	{
		// This setter and the three that follow it write Property flags only and perform no
		// card-type check.
		Property.getInstance().setSupportContactlessSelectAid(isSupport);
	}

	/**
	 * 设置非接cash back的流程类型
	 * @param isSupport
	 * */

	public void setSupportContactlessCashBackType(boolean isSupport)
	{
		Property.getInstance().setSupportSetContactlessCallBackType(isSupport);
	}

	/**
	 * 初始化接触式Create Service
	 * @param bundle
	 * @throws Exception
	 */

	public void loadContactCreateService(Bundle bundle) throws Exception
	{
		LogUtil.si(getClass(), "loadContactCreateService");

		// This throws unless Property enables contact Create Service. A null bundle throws
		// NullPointerException at the first containsKey call.
		if(!Property.getInstance().isSupportContactCreateService())
			throw new Exception("Not Support this function");

		RuPayServicesParam ruPayServicesParam = new RuPayServicesParam();
		// The array has ten slots, which stay null unless the TLV key or the index array below
		// fills them.
		RuPayPRMacqParam[] ruPayPRMacqParams = new RuPayPRMacqParam[10];

		String prmiss_key = "";

		// The plain key text is read first. A readable RUPAY_PRMISSKEY_INDEX entry below replaces
		// it.
		if(bundle.containsKey("RUPAY_PRMISSKEY"))
		{
			prmiss_key = bundle.getString("RUPAY_PRMISSKEY");
		}

		if(bundle.containsKey("RUPAY_SERVICE_PRMACQ"))
		{
			String service_prmacq = bundle.getString("RUPAY_SERVICE_PRMACQ");
			if(service_prmacq != null)
			{
				BerTlvParser berTlvParser = new BerTlvParser();
				BerTlvs berTlvs = berTlvParser.parse(BCDHelper.StrToBCD(service_prmacq));

				BerTlv targetTlv = null;
				for (int i = 1; i <= 10; i++)
				{
					// This looks for tags 5F01 to 5F0A, one per slot; for example, i = 3 searches
					// 5F03 and fills index 2. Every slot gets a new object even when its tag is
					// absent.
					targetTlv = berTlvs.find(new BerTag(new byte[]{(byte)0x5F,(byte)i}));
					ruPayPRMacqParams[i - 1] = new RuPayPRMacqParam();
					if(targetTlv != null)
						ruPayPRMacqParams[i - 1].parser(targetTlv.getHexValue());
				}
			}
		}


		// The key is read from secure storage. If GetKeyBytes returns null, the text key taken
		// from the bundle is kept.
		if(bundle.containsKey("RUPAY_PRMISSKEY_INDEX"))
		{
			int prmiss_key_index = bundle.getInt("RUPAY_PRMISSKEY_INDEX");
			byte[] buffer = GetKeyBytes(prmiss_key_index);
			if(buffer != null)
				prmiss_key = BCDHelper.bcdToString(buffer, 0, buffer.length);
		}

		if(bundle.containsKey("RUPAY_SERVICE_PRMACQ_INDEX_ARRAY"))
		{
			int[] prmacq_key_index = bundle.getIntArray("RUPAY_SERVICE_PRMACQ_INDEX_ARRAY");
			// Position i fills slot i with index i+1 and its KCV. This overwrites any TLV-parsed
			// slot. More than ten entries throw ArrayIndexOutOfBoundsException, and a null array
			// throws NullPointerException.
			for (int i = 0; i < prmacq_key_index.length; i++)
			{
				byte[] buffer = GetKeyBytes(prmacq_key_index[i]);
				if(buffer != null)
				{
					RuPayPRMacqParam ruPayPRMacqParam = new RuPayPRMacqParam();
					ruPayPRMacqParam.setM_PRMacqIndex((byte)(i + 1));
					ruPayPRMacqParam.setM_PRMacqKey(buffer);
					ruPayPRMacqParam.setM_PRMacqKCV(KernelFun.getKcv(buffer));
					ruPayPRMacqParams[i] = ruPayPRMacqParam;
				}
			}
		}

		String service_data = "";
		String service_id = "";
		String service_qalifier = "";

		if(bundle.containsKey("RUPAY_SERVICE_DATA"))
			service_data = bundle.getString("RUPAY_SERVICE_DATA");
		if(bundle.containsKey("RUPAY_SERVICE_ID"))
			service_id = bundle.getString("RUPAY_SERVICE_ID");
		if(bundle.containsKey("RUPAY_SERVICE_QUALIFIER"))
			service_qalifier = bundle.getString("RUPAY_SERVICE_QUALIFIER");


		// The service data and qualifier are packed from hex only when they are non-empty. The
		// service ID is passed as text, even when it is empty.
		ruPayServicesParam.setM_Active(true);
		ruPayServicesParam.setM_ServiceID(service_id);
		ruPayServicesParam.setM_RuPayPRMacqParams(ruPayPRMacqParams);
		if(!StringUtils.isEmpty(service_data))
			ruPayServicesParam.setM_ServiceData(BCDHelper.StrToBCD(service_data));
		if(!StringUtils.isEmpty(service_qalifier))
			ruPayServicesParam.setM_ServiceQualifier(BCDHelper.StrToBCD(service_qalifier));
		byte[] ctls_services = ruPayServicesParam.build();

		// An optional 9F06 TLV holding the key and a 9F08 TLV holding the built service bytes are
		// wrapped together inside one DF77 TLV. The core receives that DF77 TLV with its length.
		BerTlvBuilder berTlvBuilder_tlv9F08 = new BerTlvBuilder();
		if(!StringUtils.isEmpty(prmiss_key))
			berTlvBuilder_tlv9F08.addBerTlv(new BerTlv(new BerTag("9F06"), BCDHelper.StrToBCD(prmiss_key)));
		berTlvBuilder_tlv9F08.addBerTlv(new BerTlv(new BerTag("9F08"), ctls_services));
		byte[] bytes_tlv9F08 = berTlvBuilder_tlv9F08.buildArray();

		BerTlvBuilder berTlvBuilder = new BerTlvBuilder();
		berTlvBuilder.addBerTlv(new BerTlv(new BerTag("DF77"),bytes_tlv9F08));
		byte[] create_service = berTlvBuilder.buildArray();

		PosEmvCoreManager.getDefault().EmvSetRuPayServicesParam(create_service,create_service.length);
	}

	/**
	 * 设置Contact支持Create Service的特性
	 * @param enable
	 */
	public void EmvSetRuPaySupportCreateService(boolean enable)
	{
		PosEmvCoreManager.getDefault().EmvSetRuPaySupportCreateService(enable);
	}

	/**
	 * 设置contactless Refund 不走ForceAAC
	 * @param isSupport
	 * */
	public void EmvSetContactlessRefundNotForceAAC(boolean isSupport)
	{
		Property.getInstance().setSupportContactlessRefundNotForceAAC(isSupport);
	}


	/**
	 * The SDK version and the persist API are checked first. The entry name is the decimal index
	 * followed by a fixed suffix, so index 3 looks up "3CUSTOMIZE_KEY.key". A non-zero return from
	 * PedGetKeyEntry gives null.
	 */
	private static byte[] GetKeyBytes(int key_index) throws Exception
	{
		AppTools.validateSdkVersion("2.0.17_20161222");
		AppTools.validateApiIsExist(Property.getInstance().isPersistApiExist());

		PosSecurityManager securityManager = PosSecurityManager.getDefault();
		String targetKcv = key_index + "CUSTOMIZE_KEY.key";
		PosByteArray posByteArray = new PosByteArray();
		byte[] key_bytes = null;

		int ret = securityManager.PedGetKeyEntry(targetKcv, posByteArray);
		if (ret == 0)
		{
			key_bytes = posByteArray.buffer;
		}
		return key_bytes;
	}
}
