/*
 * Detects a payment card on the terminal and hands it to the next processing stage. Detection runs
 * either through a CardReader, when Property reports one, or directly through PosEmvCoreManager.
 * SendMagCardInitCmd arms detection for the enabled media and registers one shared static
 * listener. The listener classifies the card, records CardType and media in GlobalTransData and
 * reports each outcome through PbocCallbackHandler; contact cards then go to the PbocAppActivity
 * handler, and contactless cards go to dealWithPiccEvent, which starts either the KernelApp kernel
 * or a QPboc flow. All paths share static state, so getInstance must run first to set mApp and
 * start the kernel.
 */
package com.tormerix.pboc;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.tormerix.define.ApduResult;
import com.tormerix.define.ConstParam;
import com.tormerix.define.OutputCardInfoData;
import com.tormerix.define.OutputMagCardInfo;
import com.tormerix.define.OutputRFCardPassInfo;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.services.CardReader;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DoCardInfoHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.verify.DataVerify;
import com.bw.jni.ContactlessLedDisplay;
import com.bw.jni.KernelApp;
import com.bw.jni.entity.StartKernel;
import com.pos.sdk.accessory.PosAccessoryManager;
import com.pos.sdk.card.PosCardInfo;
import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.utils.PosByteArray;

import org.json.JSONException;
import org.json.JSONObject;

public class comService {
	/**
	 * Volatile so that the double-checked locking in getInstance never hands out a partly built
	 * instance.
	 */
	private static volatile comService instance;

	/**
	 * Both activity singletons are fetched once, when this class is loaded, and are reused by
	 * every later call.
	 */
	private static PbocAppActivity pboc = PbocAppActivity.getInstance();
	private static QPbocActivity qpboc = QPbocActivity.getInstance();
	private static PosEmvCoreManager mPosEmv;
	private static GlobalTransData mApp;

	/**
	 * onCardDetected only acts while this is false and sets it on entry, so any further detection
	 * callbacks are ignored until other code resets it.
	 */
	public static boolean ListenerLock = false; // true:在执行EVENT回调线程中，false:没在执行EVENT回调线程中
	/**
	 * Polled by the searchCardM1 worker thread on each pass; SendMagCardInitCmd clears it before a
	 * search starts, and setting it true ends the loop without any callback.
	 */
	public static boolean isStop = false; // true：退出寻卡，false :不退出寻卡

	/**
	 * 读卡器入口
	 **/
	public static CardReader cardReader = null;

	/**
	 * The shared static cardReader is created only when Property reports a card reader; otherwise
	 * it stays null and every path uses PosEmvCoreManager directly.
	 */
	public comService() {

		if (Property.getInstance().isCardReaderExist()) {
			LogUtil.si(getClass(), "进入设备检测----走新的单卡流程");
			LogUtil.si(getClass(), "Entering device detection----New single-card process");
			cardReader = new CardReader();
		}
	}

	/**
	 * On first use this sets mApp before the constructor runs, gives it to qpboc and starts the
	 * kernel app. Later calls skip all of that and only log.
	 */
	public static comService getInstance() {
		if (instance == null) {
			synchronized (comService.class) {
				if (instance == null) {
					LogUtil.si(comService.class, "实例化comService");
					LogUtil.si(comService.class, "Instantiation comService");
					mApp = GlobalTransData.getInstance();
					instance = new comService();
					qpboc.setPosApplication(mApp);
					KernelApp.getKernelApp().start();
					LogUtil.si(comService.class, "获取comService");
					LogUtil.si(comService.class, "Get the comService");
				}
			}
		}
		LogUtil.si(comService.class, "初始化comService完成");
		LogUtil.si(comService.class, "Initial comService completion");
		return instance;
	}

	/**
	 * These are instance fields, so the searchCardM1 worker thread reads DevMode and overwrites
	 * ret on the shared singleton.
	 */
	int ret = 0;
	int DevMode = 0;
	String cardNum = "";

	/**
	 * Holds the contactless search mode that searchCardM1 sends with each EmvDevDetectExt call.
	 */
	JSONObject json = new JSONObject();

	/**
	 * Arms card detection and returns the detect result. A zero result only means the search
	 * started; the card type arrives later through mEmvEventListener. The M1 path without a card
	 * reader always returns 0 because the search runs on its own thread.
	 */
	public int SendMagCardInitCmd() {

		LogUtil.si(getClass(), "SendMagCardInitCmd>>>");
		// Releases any previous session and stops the card reader, so mPosEmv is always null here
		// and is fetched again below.
		releaseDev();

		if (mPosEmv == null) {
			mPosEmv = PosEmvCoreManager.getDefault();
		}

		mPosEmv.EmvEnvInit();

		// Kernel parameters carry the current amounts and are set only when overseas cards are
		// supported, because dealWithPiccEvent uses the kernel only in that mode.
		if (Property.getInstance().isIfSupportOverseaCards()) {
			LogUtil.si(this.getClass(), "initparams>>>");
			StartKernel startKernel = new StartKernel(mApp.mCurrTran.getAmt(), mApp.mCurrTran.getOtherAmt());
			startKernel.openLog(LogUtil.ifShowLog);
			KernelApp.getKernelApp().initParams(startKernel);
		}

		// 注册监听器
		LogUtil.si(getClass(), "registerListener");
		// The listener must be registered before detection starts, because results arrive only
		// through its callbacks.
		PosEmvCoreManager.getDefault().registerListener(mEmvEventListener);

		LogUtil.si(getClass(), "进入设备检测----寻卡");
		LogUtil.si(getClass(), "Entering device detection----Find card");
		// Without a card reader, the enabled media are OR-ed into a bit mask: mag 4, IC 1, RF 2.
		// For example, mag plus IC gives 4 | 1 = 5, and all three give 7.
		DevMode = 0;

		if (Property.getInstance().isCardReaderExist()) {
			cardReader.resetCards();
		}

		if (mApp.mCurrTran.getCardDevice().isMagCardUsed()) {
			LogUtil.si(getClass(), "isMagCardUsed");
			if (Property.getInstance().isCardReaderExist()) {
				cardReader.setMag(true);
			} else {
				DevMode |= 4;
			}
		}
		if (mApp.mCurrTran.getCardDevice().isICCardUsed()) {
			LogUtil.si(getClass(), "isICCardUsed");
			if (Property.getInstance().isCardReaderExist()) {
				cardReader.setIcc(true);
			} else {
				DevMode |= 1;
			}
		}
		if (mApp.mCurrTran.getCardDevice().isRFCardUsed()) {
			LogUtil.si(getClass(), "isRFCardUsed");
			if (Property.getInstance().isCardReaderExist()) {
				cardReader.setPicc(true);
			} else {
				DevMode |= 2;
			}
		}
		// The CardReader receives SearchCardTimeout unscaled. The old detect call and the M1 loop
		// receive it multiplied by 1000, for example 60 becomes 60000.
		int i_Timimg = GlobalTransData.getInstance().SearchCardTimeout;
		int res;
		i_Timimg *= 1000;
		if (Property.getInstance().isCardReaderExist()) {
			cardReader.setTimeout(GlobalTransData.getInstance().SearchCardTimeout);
		}

		isStop = false;
		// When M1 is enabled and there is no card reader, the M1 polling thread replaces the
		// normal detect call entirely. With a card reader, M1 is just one more enabled medium.
		if (mApp.mCurrTran.getCardDevice().isM1CardUsed()) {

			if (!Property.getInstance().isCardReaderExist()) {
				searchCardM1(i_Timimg);
				return 0;
			} else {
				cardReader.setM1(true);
			}

		}

		if (Property.getInstance().isCardReaderExist()) {
			LogUtil.si(getClass(), "走新寻卡接口");
			LogUtil.si(getClass(), "The new find card interface");
			res = cardReader.detect(mEmvEventListener);
		} else {
			LogUtil.si(getClass(), "走老寻卡接口 DevMode = " + DevMode);
			LogUtil.si(getClass(), "Old find card interface DevMode = " + DevMode);
			// On a non-zero result, the listener is removed at once because no callback will
			// follow for this search.
			res = mPosEmv.EmvDevDetect(DevMode, i_Timimg);
			if (res != 0) {
				PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
			}
		}
		LogUtil.si(getClass(), "EmvDevDetect>>>() >>>> ret :" + res);
		return res;

	}

	/**
	 * Always tears down and re-initialises the EMV environment, then gives the kernel a fresh
	 * StartKernel with the current amount and other amount. Unlike SendMagCardInitCmd, it does
	 * this whether or not overseas support is on.
	 */
	public void initBeforeEmv() {
		if (mPosEmv != null) {
			mPosEmv.EmvDevRelease();
			mPosEmv = null;
		}

		if (mPosEmv == null) {
			mPosEmv = PosEmvCoreManager.getDefault();
		}
		mPosEmv.EmvEnvInit();

		LogUtil.si(this.getClass(), "initparams>>>");
		StartKernel startKernel = new StartKernel(mApp.mCurrTran.getAmt(), mApp.mCurrTran.getOtherAmt());
		startKernel.openLog(LogUtil.ifShowLog);
		KernelApp.getKernelApp().initParams(startKernel);
	}

	/**
	 * Restarts processing for an already known card type: 260 goes to the contactless flow and 259
	 * posts message 1 to the pboc handler. Any other value only re-initialises.
	 */
	public void beginEmvProcess(int iCardType) {
		initBeforeEmv();
		switch (iCardType) {

		case 260:
			dealWithPiccEvent();
			break;

		case 259:
			pboc.getHandler().sendEmptyMessage(1);
			break;
		}
	}

	/**
	 * One static listener shared by all detect paths; each handled callback unregisters it so a
	 * search produces only one outcome.
	 */
	private static PosEmvCoreManager.EventListener mEmvEventListener = new PosEmvCoreManager.EventListener() {

		@Override
		public void onError(PosEmvCoreManager emv, int errorcode, int subCode) {
			LogUtil.se(getClass(), "onError = " + errorcode);

			Intent intent = new Intent();
			// Every branch sets CardType to 257 and reports result type 0 with state card_search.
			// Error 1 maps to code -8, error 83 is passed through as 83, and error 2 or any other
			// value maps to 170.
			switch (errorcode) {

			case 2:
				PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
				mApp.CardType = 257;
				intent.putExtra("state", "card_search");
				intent.putExtra("code", 170);
				LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
				PbocCallbackHandler.getInstence().notifyResult(0, intent);
				break;

			case 1:
				PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
				mApp.CardType = 257;
				intent.putExtra("state", "card_search");
				intent.putExtra("code", -8);
				LogUtil.se(getClass(), "PosEmvErrCode.EMV_TIME_OUT");
				PbocCallbackHandler.getInstence().notifyResult(0, intent);
				break;

			case 83:
				PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
				mApp.CardType = 257;
				intent.putExtra("state", "card_search");
				intent.putExtra("code", 83);
				LogUtil.se(getClass(), "PosEmvErrCode.MUTIL_INSERTED_PICC");
				PbocCallbackHandler.getInstence().notifyResult(0, intent);
				break;

			default:
				PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
				mApp.CardType = 257;
				intent.putExtra("state", "card_search");
				intent.putExtra("code", 170);
				LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
				PbocCallbackHandler.getInstence().notifyResult(0, intent);
				break;

			}

			LogUtil.si(getClass(), "unregisterListener");

		}

		// Info events are only logged and do not change the search state.
		public void onInfo(PosEmvCoreManager emv, int infocode, int subInfo) {
			LogUtil.si(getClass(), "onInfo");
		}

		@Override
		public void onCardDetected(PosEmvCoreManager emv, int cardtype) {
			LogUtil.si(getClass(), "onCardDetected = " + cardtype);
			// Turns all contactless LEDs off first; the contactless branch turns the processing
			// indicator back on.
			ContactlessLedDisplay.closeAll();

			if (ListenerLock == false) {

				ListenerLock = true;
				switch (cardtype) {
				// Contact card: after unregistering, the callback reports type 1 with 259, then
				// result 2, then posts message 1 to the pboc handler to start the contact flow.
				case 1: // 接触IC卡

					DataVerify.getInstance().verifyIcc();

					mApp.CardType = 259;
					mApp.mCurrTran.setMedia(ConstParam.BUSI_ICC);
					LogUtil.si(getClass(), "icc");

					PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
					PbocCallbackHandler.getInstence().notifyResult(1, 259, null);
					PbocCallbackHandler.getInstence().notifyResult(2);

					pboc.getHandler().sendEmptyMessage(1);

					return;

				case 4: // 磁条卡
					LogUtil.si(getClass(), "检测到磁条卡");
					LogUtil.si(getClass(), "Detect the magnetic stripe card");
					DataVerify.getInstance().verifyMag();
					mApp.CardType = 258; // 设置当前类型为磁条卡

					// One flag per track, index 0 to 2; a flag is set only when that track
					// returned non-null data.
					boolean[] hasTracks = { false, false, false };
					byte[] magdata;

					Intent intent = new Intent();
					OutputMagCardInfo magCardInfo = new OutputMagCardInfo(intent);
					String[] tracks = new String[3];
					// 处理一磁道数据
					LogUtil.si(getClass(), "处理一磁道数据");
					LogUtil.si(getClass(), "Processing track1 data");

					// Track data comes from the CardReader when one exists, otherwise from
					// PosEmvCoreManager, matching the interface that did the detection.
					if (Property.getInstance().isCardReaderExist()) {
						magdata = cardReader.getMagData(1);
					} else {
						magdata = mPosEmv.EmvReadMagData(1);
					}

					if (magdata != null) {
						tracks[0] = new String(magdata);
						hasTracks[0] = true;
						LogUtil.si(getClass(), "一磁道数据长度为：" + magdata.length);
						LogUtil.si(getClass(), "Track1 data length is：" + magdata.length);

					}

					// 处理二磁道数据
					LogUtil.si(getClass(), "处理二磁道数据");
					LogUtil.si(getClass(), "Processing track2 data");

					if (Property.getInstance().isCardReaderExist()) {
						magdata = cardReader.getMagData(2);
					} else {
						magdata = mPosEmv.EmvReadMagData(2);
					}

					// PAN, service code and expiry are all taken from track 2 only. If track 2 is
					// missing, no card number is stored, but the result is still reported.
					if (magdata != null) {
						tracks[1] = new String(magdata);
						LogUtil.si(getClass(), "二磁道数据长度为:" + magdata.length);
						LogUtil.si(getClass(), "Magnetic track2 data length is:" + magdata.length);
						magCardInfo.setTrack2HexString(new String(magdata));
						magCardInfo.setServiceCode(DoCardInfoHelper.getMagCardServerCode(magdata));
						magCardInfo.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(magdata));
						hasTracks[1] = true;

						// 处理卡号
						magCardInfo.setPAN(DoCardInfoHelper.GetCardNumber(magdata, magdata.length));
						LogUtil.si(getClass(), "磁条卡maskcardno = " + DoCardInfoHelper.formatCardNum(
								DoCardInfoHelper.GetCardNumber(magdata, magdata.length), true));
						LogUtil.si(getClass(), "Magnetic stripe card maskcardno = " + DoCardInfoHelper
								.formatCardNum(DoCardInfoHelper.GetCardNumber(magdata, magdata.length), true));
						// The masked PAN is made by formatCardNum with true; the full PAN is also
						// stored on the current transaction for later steps.
						magCardInfo.setMaskedPAN(DoCardInfoHelper.formatCardNum(
								DoCardInfoHelper.GetCardNumber(magdata, magdata.length), true));
						mApp.mCurrTran.setCardNumber(DoCardInfoHelper.GetCardNumber(magdata, magdata.length));
					} else {
						hasTracks[1] = false;
					}

					// 处理三磁道数据
					if (Property.getInstance().isCardReaderExist()) {
						magdata = cardReader.getMagData(3);
					} else {
						magdata = mPosEmv.EmvReadMagData(3);
					}

					if (magdata != null) {
						magCardInfo.setTrack3HexString(new String(magdata));
						hasTracks[2] = true;
						tracks[2] = new String(magdata);
					} else {
						hasTracks[2] = false;
					}
					magCardInfo.setHasTracks(hasTracks);
					magCardInfo.setTracks(tracks);
					// Unregistered only after all three tracks are read, just before the result is
					// sent.
					PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);

					// The beep is optional and uses the frequency and duration set in Property.
					if (Property.getInstance().isIfSupportEmvBeep()) {
						PosAccessoryManager.getDefault().setBeep(true, Property.BeepFreq, Property.BeepTime);
					}

					PbocCallbackHandler.getInstence().notifyResult(1, 258, magCardInfo.getIntent());
					break;

				// Contactless card: the detection is reported first with OutputRFCardPassInfo type
				// 260, then the transaction itself runs on this callback thread through
				// dealWithPiccEvent.
				case 2: // 非接IC卡
					ContactlessLedDisplay.EventNameProcessing();
					DataVerify.getInstance().verifyPicc();
					mApp.CardType = 260;
					mApp.mCurrTran.setMedia(ConstParam.BUSI_PICC);
					LogUtil.si(getClass(), "已检测到 PICC ");
					LogUtil.si(getClass(), "PICC has been detected ");
					OutputRFCardPassInfo rfInfo = new OutputRFCardPassInfo(new Intent());
					rfInfo.setRFCardType(260);

					PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);

					PbocCallbackHandler.getInstence().notifyResult(1, 260, rfInfo.getIntent());

					// Any exception in the contactless flow is turned into a type 0 result with
					// state PBOC and code 170, and the LEDs show the error state.
					try {
						dealWithPiccEvent();
					} catch (Exception e) {
						e.printStackTrace();
						LogUtil.si(getClass(), "dealWithPiccEvent检测到异常 ");
						LogUtil.si(getClass(), e.getMessage());
						LogUtil.si(getClass(), "DealWithPiccEvent detected an exception ");
						intent = new Intent();
						intent.putExtra("state", "PBOC");
						intent.putExtra("code", 170);
						ContactlessLedDisplay.EventNameProcessingError();
						PbocCallbackHandler.getInstence().notifyResult(0, intent, null);
					}

					break;

				// M1 card: only the serial number is reported, with RF type 261. It comes from the
				// CardReader or from PosCardManager, matching the detect path.
				case 8: // m1卡

					PosCardInfo posCardInfo = new PosCardInfo();
					PosCardReaderInfo m1CardInfo = new PosCardReaderInfo();

					if (Property.getInstance().isCardReaderExist()) {
						m1CardInfo = cardReader.getM1cardinfo();
						LogUtil.si(this.getClass(), "posCardInfo.mCardType = " + m1CardInfo.mCardType);
						mApp.CardType = 261; // 设置类型为M1
						LogUtil.si(getClass(), "已检测到 M1 ");
						LogUtil.si(getClass(), "M1 has been detected ");
						OutputRFCardPassInfo getDetectedCard = new OutputRFCardPassInfo(new Intent());
						// 设置RF卡类型为M1卡
						getDetectedCard.setRFCardType(261);
						getDetectedCard.setSERIALNO(m1CardInfo.mSerialNum);
						PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);

						PbocCallbackHandler.getInstence().notifyResult(1, 261, getDetectedCard.getIntent());

					} else {
						PosCardManager.getDefault().getCardInfo(2, posCardInfo);
						LogUtil.si(this.getClass(), "posCardInfo.mCardType = " + posCardInfo.mCardType);
						mApp.CardType = 261; // 设置类型为M1
						LogUtil.si(getClass(), "已检测到 M1 ");
						LogUtil.si(getClass(), "M1 has been detected ");
						OutputRFCardPassInfo getDetectedCard = new OutputRFCardPassInfo(new Intent());
						// 设置RF卡类型为M1卡
						getDetectedCard.setRFCardType(261);
						getDetectedCard.setSERIALNO(posCardInfo.mSerialNum);
						PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);

						PbocCallbackHandler.getInstence().notifyResult(1, 261, getDetectedCard.getIntent());

					}

					break;
				}

			}

			LogUtil.si(getClass(), "unregisterListener");

		}

	};

	/**
	 * Runs the same contactless hand-off as onCardDetected, but without the verifyPicc step and
	 * without the LED updates.
	 */
	public void doPicc() {
		mApp.CardType = 260;
		mApp.mCurrTran.setMedia(ConstParam.BUSI_PICC);
		LogUtil.si(getClass(), "已检测到 PICC ");
		LogUtil.si(getClass(), "PICC has been detected ");
		OutputRFCardPassInfo rfInfo = new OutputRFCardPassInfo(new Intent());
		rfInfo.setRFCardType(260);

		PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);

		PbocCallbackHandler.getInstence().notifyResult(1, 260, rfInfo.getIntent());

		try {
			dealWithPiccEvent();
		} catch (Exception e) {
			LogUtil.si(getClass(), "dealWithPiccEvent检测到异常 ");
			LogUtil.si(getClass(), "DealWithPiccEvent detected an exception ");
			Intent intent = new Intent();
			intent.putExtra("state", "PBOC");
			intent.putExtra("code", 170);
			PbocCallbackHandler.getInstence().notifyResult(0, intent, null);
		}

	}

	public void searchCardM1(final int i_Timimg) {

		// Searches for M1 or contactless cards by polling EmvDevDetectExt on a new thread until a
		// card is found, the timeout passes or isStop is set. The caller returns at once.
		try {
			LogUtil.si(getClass(), "寻M1卡");
			LogUtil.si(getClass(), "Find the M1 card");
			//A、B 寻TYPE B卡,M  M卡  均匹配
			json.put("picccard-mode","a,b,m");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The start time is taken before the thread starts, so time spent before the first poll
		// also counts toward the timeout.
		final long beginTime = System.currentTimeMillis();

		new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {
					LogUtil.si(getClass(), "searchCard brgin :");
					// On timeout this mirrors onError for error 1: CardType 257 and code -8.
					if (AppTools.isTimeout(beginTime, i_Timimg)) {
						LogUtil.si(getClass(), "searchCard brgin timeout:");
						PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
						mApp.CardType = 257;
						Intent intent = new Intent();
						intent.putExtra("state", "card_search");
						intent.putExtra("code", -8);
						LogUtil.se(getClass(), "PosEmvErrCode.EXCEPTION_ERR");
						PbocCallbackHandler.getInstence()
								.notifyResult(0, intent);
						return;
					}
					// A stop request returns quietly and sends no callback.
					if (isStop) {
						LogUtil.si(getClass(), "退出寻卡");
						LogUtil.si(getClass(), "Exit for card");
						return;
					}

					LogUtil.si(getClass(), "EmvDevDetectExt() >>>> begin :");
					// Each poll uses the DevMode mask from SendMagCardInitCmd together with the
					// JSON search mode. Results other than 1, 2 or 4 start the next pass at once,
					// with no pause.
					ret = mPosEmv.EmvDevDetectExt(DevMode, 0, json.toString());

					LogUtil.si(getClass(), "EmvDevDetectExt() >>>> ret :" + ret);

					switch (ret) {
					// IC card: the same hand-off as the contact branch of onCardDetected.
					case 1:
						mApp.CardType = 259;
						mApp.mCurrTran.setMedia(ConstParam.BUSI_ICC);
						LogUtil.si(getClass(), "icc");

						PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
						PbocCallbackHandler.getInstence().notifyResult(1, 259, null);
						PbocCallbackHandler.getInstence().notifyResult(2);

						pboc.getHandler().sendEmptyMessage(1);

						return;
					// A result of 2 is ambiguous, so the session is released and detection retried
					// with an empty mode string. If that retry also returns 2, the card is treated
					// as contactless (260); otherwise the JSON mode is tried once more, and a 2
					// there means M1 (261).
					case 2:
						LogUtil.si(getClass(), "寻到M卡，准备下电寻A卡 :");
						LogUtil.si(getClass(), "Find an M card and prepare to find A card :");
						releaseDev();

						if (mPosEmv == null) {
							mPosEmv = PosEmvCoreManager.getDefault();
						}
						mPosEmv.EmvEnvInit();

						ret = mPosEmv.EmvDevDetectExt(DevMode, 0, "");

						LogUtil.si(getClass(), "EmvDevDetect() >>>> ret :" + ret);
						if (ret == 2) {
							LogUtil.si(getClass(), "寻A卡成功 :");
							LogUtil.si(getClass(), "Find A card successful :");
							mApp.CardType = 260;
							mApp.mCurrTran.setMedia(ConstParam.BUSI_PICC);
							LogUtil.si(getClass(), "已检测到 PICC ");
							LogUtil.si(getClass(), "PICC has been detected ");
							OutputRFCardPassInfo rfInfo = new OutputRFCardPassInfo(new Intent());
							rfInfo.setRFCardType(260);
							PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
							PbocCallbackHandler.getInstence().notifyResult(1, 260, rfInfo.getIntent());

							try {
								dealWithPiccEvent();
							} catch (Exception e) {
								LogUtil.si(getClass(), "dealWithPiccEvent检测到异常 ");
								LogUtil.si(getClass(), e.getMessage());
								LogUtil.si(getClass(), "DealWithPiccEvent detected an exception ");
								Intent intent = new Intent();
								intent.putExtra("state", "PBOC");
								intent.putExtra("code", 170);
								PbocCallbackHandler.getInstence().notifyResult(0,
										intent, null);
							}
							return;
						} else {
							LogUtil.si(getClass(), "寻A卡失败 ，再寻M卡:");
							LogUtil.si(getClass(), "Find A card to fail, then look for M:");
							releaseDev();
							if (mPosEmv == null) {
								mPosEmv = PosEmvCoreManager.getDefault();
							}
							mPosEmv.EmvEnvInit();
							LogUtil.si(getClass(), "EmvDevDetectExt() >>>> begin :");
							ret = mPosEmv.EmvDevDetectExt(DevMode, 0, json.toString());

							LogUtil.si(getClass(), "EmvDevDetectExt() >>>> ret :" + ret);
						}
						// If neither retry found a card, the thread pauses 100 ms and the outer
						// loop starts again.
						if ((ret != 2)) {
							LogUtil.si(getClass(), "寻M卡失败，重新寻卡:");
							LogUtil.si(getClass(), "Failed to search for M card, find card again:");
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							LogUtil.si(getClass(), "寻M卡成功:");
							LogUtil.si(getClass(), "Find M card successfully:");
							PosCardInfo posCardInfo = new PosCardInfo();
							try {
								// A failure in getCardInfo is only printed, so the M1 result may
								// carry an empty serial number.
								PosCardManager.getDefault().getCardInfo(2, posCardInfo);
							} catch (Exception e) {
								e.printStackTrace();
							}
							LogUtil.si(this.getClass(), "posCardInfo.mCardType = " + posCardInfo.mCardType);
							mApp.CardType = 261; // 设置类型为M1
							LogUtil.si(getClass(), "已检测到 M1 ");
							LogUtil.si(getClass(), "M1 has been detected ");
							OutputRFCardPassInfo getDetectedCard = new OutputRFCardPassInfo(new Intent());
							// 设置RF卡类型为M1卡
							getDetectedCard.setRFCardType(261);
							getDetectedCard.setSERIALNO(posCardInfo.mSerialNum);
							PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
							PbocCallbackHandler.getInstence().notifyResult(1, 261, getDetectedCard.getIntent());

							return;
						}

						break;

					// This mag path reads only through mPosEmv, because searchCardM1 runs only
					// when no card reader exists.
					case 4: // 磁条卡
						LogUtil.si(getClass(), "检测到磁条卡");
						LogUtil.si(getClass(), "Detect the magnetic stripe card");

						mApp.CardType = 258; // 设置当前类型为磁条卡

						boolean[] hasTracks = { false, false, false };
						byte[] magdata;

						Intent intent = new Intent();
						OutputMagCardInfo magCardInfo = new OutputMagCardInfo(intent);
						String[] tracks = new String[3];
						// 处理一磁道数据
						LogUtil.si(getClass(), "处理一磁道数据");
						LogUtil.si(getClass(), "Processing track1 data");
						magdata = mPosEmv.EmvReadMagData(1);
						if (magdata != null) {
							tracks[0] = new String(magdata);
							hasTracks[0] = true;
							LogUtil.si(getClass(), "一磁道数据长度为：" + magdata.length);
							LogUtil.si(getClass(), "Track1 data length is：" + magdata.length);
						}

						// 处理二磁道数据
						LogUtil.si(getClass(), "处理二磁道数据");
						LogUtil.si(getClass(), "Processing track2 data");
						magdata = mPosEmv.EmvReadMagData(2);
						// Without track 2 there is no PAN, so the device is released and a mag
						// result is sent with all three track flags false, even if track 1 was
						// read.
						if (magdata == null) {
							mPosEmv.EmvDevRelease();

							hasTracks[0] = false;
							hasTracks[1] = false;
							hasTracks[2] = false;
							magCardInfo.setHasTracks(hasTracks);

							PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);

							PbocCallbackHandler.getInstence().notifyResult(1, 258, magCardInfo.getIntent());
							return;
						}

						tracks[1] = new String(magdata);
						LogUtil.si(getClass(), "二磁道数据长度为:" + magdata.length);
						LogUtil.si(getClass(), "Magnetic track2 data length is:" + magdata.length);
						magCardInfo.setTrack2HexString(new String(magdata));
						magCardInfo.setServiceCode(DoCardInfoHelper.getMagCardServerCode(magdata));
						magCardInfo.setExpiredDate(DoCardInfoHelper.getMagCardExtDate(magdata));
						hasTracks[1] = true;

						// 处理三磁道数据
						byte[] track3data = mPosEmv.EmvReadMagData(3);
						if (track3data != null) {
							magCardInfo.setTrack3HexString(new String(track3data));
							hasTracks[2] = true;
							tracks[2] = new String(track3data);
						} else {
							hasTracks[2] = false;
						}
						magCardInfo.setHasTracks(hasTracks);

						// PAN and masked PAN come from track 2, as in the listener path.
						magCardInfo.setPAN(DoCardInfoHelper.GetCardNumber(magdata, magdata.length));
						LogUtil.si(getClass(), "磁条卡maskcardno = " + DoCardInfoHelper.formatCardNum(
								DoCardInfoHelper.GetCardNumber(magdata, magdata.length), true));
						LogUtil.si(getClass(), "Magnetic stripe card maskcardno = " + DoCardInfoHelper
								.formatCardNum(DoCardInfoHelper.GetCardNumber(magdata, magdata.length), true));
						magCardInfo.setMaskedPAN(DoCardInfoHelper.formatCardNum(
								DoCardInfoHelper.GetCardNumber(magdata, magdata.length), true));
						mApp.mCurrTran.setCardNumber(DoCardInfoHelper.GetCardNumber(magdata, magdata.length));

						magCardInfo.setHasTracks(hasTracks);

						magCardInfo.setTracks(tracks);

						PosEmvCoreManager.getDefault().unregisterListener(mEmvEventListener);
						PbocCallbackHandler.getInstence().notifyResult(1, 258, magCardInfo.getIntent());
						return;

					}

				}
			}
		}).start();

	}

	/**
	 * Releases the EMV device and nulls mPosEmv so the next user fetches a fresh manager; it also
	 * stops CardReader detection when a reader exists.
	 */
	public void releaseDev() {
		if (mPosEmv != null) {
			mPosEmv.EmvDevRelease();
			mPosEmv = null;
		}

		if (Property.getInstance().isCardReaderExist()) {
			if (cardReader != null) {
				cardReader.stopDetect();
			}
		}

	}

	/**
	 * Runs the contactless transaction. It proceeds only if the amount is positive, or if null
	 * amounts or zero amounts are allowed; otherwise it reports code -15.
	 */
	public static void dealWithPiccEvent() {
		LogUtil.si(comService.class, "dealWithPiccEvent");
		// A non-numeric amount makes Long.parseLong throw. onCardDetected, doPicc and searchCardM1
		// catch this and report code 170.
		if ((mApp.mCurrTran.getAmt() != null && Long.parseLong(mApp.mCurrTran.getAmt()) > 0)
				|| Property.getInstance().ifSupportSetContactlessAmtNULL
				|| mApp.mCurrTran.getIfSupportZeroAmount() == true) {
			// In overseas mode the kernel performs the transaction. Its StartKernel is given by
			// initBeforeEmv, or by SendMagCardInitCmd when overseas support is on.
			if (Property.getInstance().isIfSupportOverseaCards()) {
				GlobalTransData.getInstance().addRfCount();

				int iTranType = mApp.mCurrTran.getType();
				LogUtil.si(comService.class, "mApp.mCurrTran.getType()：" + iTranType);
				// Maps the transaction type to the kernel's transaction type code. For example,
				// 283 becomes 9. Types not listed keep whatever value the StartKernel already
				// holds.
				switch (mApp.mCurrTran.getType()) {
				case 260:
					KernelApp.getKernelApp().getStartKernel().setTransType(1);
					break;
				case 283:
					KernelApp.getKernelApp().getStartKernel().setTransType(9);
					break;
				case 291:
					KernelApp.getKernelApp().getStartKernel().setTransType(6);
					break;
				case 292:
					KernelApp.getKernelApp().getStartKernel().setTransType(16);
					break;
				case 293:
					KernelApp.getKernelApp().getStartKernel().setTransType(15);
					break;
				case 294:
					KernelApp.getKernelApp().getStartKernel().setTransType(14);
					break;
				case 295:
					KernelApp.getKernelApp().getStartKernel().setTransType(7);
					break;
				case 296:
					KernelApp.getKernelApp().getStartKernel().setTransType(19);
					break;
				case 298:
					KernelApp.getKernelApp().getStartKernel().setTransType(21);
					break;
				case 299:
					KernelApp.getKernelApp().getStartKernel().setTransType(22);
					break;
				case 300:
					KernelApp.getKernelApp().getStartKernel().setTransType(23);
					break;
				}

				KernelApp.getKernelApp().getStartKernel()
						.setTransKernelStart(mApp.mCurrTran.getContactlessStartType());
				KernelApp.getKernelApp().getStartKernel()
						.setSelectAid(Property.getInstance().isSupportContactlessSelectAid());
				KernelApp.getKernelApp().getStartKernel()
						.setSetCallBack(Property.getInstance().isSupportSetContactlessCallBackType());
				// The status is reset to 0 after the options are set and before the kernel starts
				// the transaction.
				KernelApp.getKernelApp().setStatus((byte) 0);
				KernelApp.getKernelApp().getStartKernel().setSetRefundNoAAC(
						Property.getInstance().isSupportContactlessRefundNotForceAAC());
				KernelApp.getKernelApp().startTrans();
			} else {

				// Types 259, 260, 282 and 272 use the simple QPboc flow, which reports its own
				// result here. Other types use the full flow, which runs without the handler.
				if ((mApp.mCurrTran.getType() == 259)
						|| (mApp.mCurrTran.getType() == 260)
						|| (mApp.mCurrTran.getType() == 282)
						|| (mApp.mCurrTran.getType() == 272)) {
					LogUtil.si(comService.class, "走简易流程");
					LogUtil.si(comService.class, "Simple and easy process");
					int errorCode = qpboc.DoQPbocSimpleFlow();

					// Success reports type 5 with card info; failure reports type 0 with code 170
					// and the flow's own error in err_code.
					if (errorCode == 0) {
						OutputCardInfoData outputCardInfoData = new OutputCardInfoData(new Intent());
						PbocCallbackHandler.getInstence().notifyResult(5,
								outputCardInfoData.getIntent());
					} else {
						Intent intent = new Intent();
						intent.putExtra("state", "PBOC");
						intent.putExtra("code", 170);

						intent.putExtra("err_code", errorCode);
						PbocCallbackHandler.getInstence().notifyResult(0, intent);
					}
				} else {
					LogUtil.si(comService.class, "不走简易流程");
					LogUtil.si(comService.class, "Don't walk simple process");

					// A null amount can get this far only through the null-amount or zero-amount
					// options; it is stored as "0" so pre-processing gets a number.
					if (mApp.mCurrTran.getAmt() == null) {
						mApp.mCurrTran.setAmt("0");
					}
					qpboc.DoPreProc(mApp.mCurrTran.getAmt());

					qpboc.DoQPbocFlowWithoutHandler();

				}
			}
		} else {

			Intent intent = new Intent();
			intent.putExtra("state", "PBOC");
			intent.putExtra("code", -15);

			intent.putExtra("err_code", -15);
			ContactlessLedDisplay.EventNameProcessingError();
			PbocCallbackHandler.getInstence().notifyResult(0, intent);
		}
	}

	/**
	 * Exposed to WebView JavaScript. It sends a raw APDU and returns the response and status words
	 * on result 0, or null on any non-zero result.
	 */
	@JavascriptInterface
	public ApduResult transmitApduToCard(byte[] cmdbuf) {

		PosCardManager posCardManager = PosCardManager.getDefault();

		int ret;
		PosByteArray rep = new PosByteArray();
		PosByteArray swa = new PosByteArray();

		// Reading cmdbuf.length here means a null command throws before anything is sent.
		ret = posCardManager.transmitApduToCard(cmdbuf, cmdbuf.length, rep, swa);

		LogUtil.si(getClass(), "transmitApduToCard = " + ret);

		if (ret == 0) {

			ApduResult result = new ApduResult(rep, swa);
			return result;
		} else {
			return null;
		}
	}

	/**
	 * Builds a GET DATA APDU (80 CA) with the high and low bytes of Tag as P1 and P2. For example,
	 * 0x9F13 gives 80 CA 9F 13 00. It returns the value bytes, or null when there is no response
	 * or the response fails the checks.
	 */
	public byte[] EmvGetData(int Tag) {
		// GET DATA command (CLA 80, INS CA) with the tag as P1/P2
		byte[] cmdbuf = { (byte) 0x80, (byte) 0xCA, (byte) (Tag >> 8), (byte) Tag, (byte) 0x00 };

		LogUtil.si(getClass(), "[EmvGetData]:cmdbuf " + BCDHelper.hex2DebugHexString(cmdbuf, cmdbuf.length));
		ApduResult apduResult = transmitApduToCard(cmdbuf);

		if (apduResult != null) {
			LogUtil.si(getClass(), "[EmvGetData]:apduResult "
					+ BCDHelper.hex2DebugHexString(apduResult.getRep().buffer, apduResult.getRep().len));
			PosByteArray rep = apduResult.getRep();
			// Rejects responses that are too short to hold the length byte at index 2, or whose
			// stated length is larger than the buffer.
			if (rep.buffer == null || rep.len < 3 || rep.len > rep.buffer.length) {
				return null;
			}
			// The response is read as two tag bytes followed by one length byte. For example, with
			// len 5 and buffer[2] = 2, bytes 3 and 4 are returned. A length that would run past
			// len returns null.
			int dataLen = rep.buffer[2] & 0xFF;
			if (3 + dataLen > rep.len) {
				return null;
			}
			byte[] desBuf = new byte[dataLen];
			System.arraycopy(rep.buffer, 3, desBuf, 0, dataLen);

			return desBuf;

		}

		return null;
	}
}
