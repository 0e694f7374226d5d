package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.webkit.JavascriptInterface;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GlobalDef;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.PinpadBeepManager;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

public class PinpadBinder extends BaseService {

	private sensorBroadcastReceiver receiver = null;
	private boolean ifDebufSN = false;

	public class sensorBroadcastReceiver extends BroadcastReceiver { // 检测到拆机信息后在广播中销毁密钥信息
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.si(getClass(), "进入sensorBroadcastReceiver");
			LogUtil.si(getClass(), "Enter the sensorBroadcastReceiver");
			int state = intent.getIntExtra("state", -1);
			if (state == 1) {
				try {
					String zmkString = KeyTools.GetKeyString(1, 16);
					if (zmkString != null) {
						validateSdkVersion("2.1.26_20170608");
						mPosSecManager.PedSetWriteKeyResult(1, 0);
					}
					KeyTools.deleteAllPersistFiles();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static final int OFFLINE_EN_PIN = 135;
	public static final int OFFLINE_PIN = 134;
	public static final int ONLINE_PIN = 131;
	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
	private static final String TAG = "AIDLPinpad";

	private OnPinInputListener pinpad_listener = null;
	private SpFunctions spdev = new SpFunctions();
	private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
	private GlobalTransData mPosApp = GlobalTransData.getInstance();

	private PinEventListener pinEventListener = new PinEventListener();
	private int keyBoardMode = MODE_RANDOM;
	private byte[] randomKeys = null;
	private PinpadBroadcastReceiver pinpadBroadcastReceiver = null;
	private boolean beep = true;

	private int SpButtonNum = 0;

	private boolean isDukptKey = false;
	private String AlgPaddingMode = "RSA/ECB/PKCS1Padding";
	private int ONEROW = 6;
	private int MAXINDEX = 64;
	private int MAXROWS = MAXINDEX / ONEROW;

	// 当前已加载密钥的区域、索引及存在标志
	private int currentArea = 0;
	private int currentIndex = 0;
	private byte currentKeyExit = 0;
	private int currentAreaWithoutEnc = 0;
	private int currentIndexWithoutEnc = 0;
	private byte currentKeyExitWithoutEnc = 0;
	private String[] array = new String[10];
	private int arrayLastIndex = 0;

	public PinpadBinder(Context context) {
		androidContext = context;
		spdev.PedSetIntervaltime(10); // 每次乱序键盘之间的间隔时间
		LogUtil.si(this.getClass(), "获取PinpadBinder");
		LogUtil.si(getClass(), "Get the PinpadBinder");
		keyBoardMode = GlobalTransData.getInstance().getPinpadMode();
		try {
			KeyTools.createEncFile();
		} catch (Exception e1) {
			e1.printStackTrace();
			LogUtil.si(getClass(), "创建Enc文件失败 " + e1.getMessage());
			LogUtil.si(getClass(), "Failed to create Enc file " + e1.getMessage());
		}

		receiver = new sensorBroadcastReceiver();
		IntentFilter filter = new IntentFilter("com.pos.action.HW_SENSOR_TRIGGERED");
		androidContext.registerReceiver(receiver, filter);

		PinpadBeepManager.getInstance().InitRadio();
		initKey();
		KeyTools.setCurrentAppUsePED(getPackageName(androidContext));
	}

	private boolean ListenerLock = false;

	// 根据保存的区域索引重新加载各级密钥
	private void initKey() {
		currentArea = 0;
		currentIndex = 0;
		currentKeyExit = 0;
		try {
			String keyAreaIndex = GlobalTransData.getInstance().getKeyAreaIndex();
			LogUtil.si(getClass(), "initKey:" + keyAreaIndex);
			if (keyAreaIndex != null && keyAreaIndex.length() == 6) {
				currentArea = Integer.valueOf(keyAreaIndex.substring(0, 2));
				currentIndex = Integer.valueOf(keyAreaIndex.substring(2, 6));
				if (currentArea != 0 && currentIndex != 0) {
					LoadTlkOfArea(currentArea);
					if (LoadTmkOfArea(currentArea, currentIndex)) {
						LoadTakOfArea(currentArea, currentIndex);
						LoadTpkOfArea(currentArea, currentIndex);
						LoadTekOfArea(currentArea, currentIndex);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private boolean getPedKeyExist(int area, int index, int type) {
		LogUtil.see(getClass(), "getPedKeyExist area:" + area);
		LogUtil.see(getClass(), "getPedKeyExist index:" + index);
		LogUtil.see(getClass(), "getPedKeyExist type:" + type);
		boolean currentAppUsePED = KeyTools.isCurrentAppUsePED();
		LogUtil.si(getClass(), "isCurrentAppUsePED:" + currentAppUsePED);
		boolean flag = false;
		if (!currentAppUsePED) {
			currentKeyExit = 0;
			currentKeyExitWithoutEnc = 0;
			array = new String[10];
			arrayLastIndex = 0;
			KeyTools.setCurrentAppUsePED(getPackageName(androidContext));
			return false;
		}
		switch (type) {
		case 1:
			if (area == currentArea && (byte) (currentKeyExit & 0x10) == 0x10) {
				flag = true;
			}
			break;
		case 2:
			if (area == currentArea && index == currentIndex && (byte) (currentKeyExit & 0x20) == 0x20) {
				flag = true;
			}
			break;
		case 3:
			if (area == currentArea && index == currentIndex && (byte) (currentKeyExit & 0x02) == 0x02) {
				flag = true;
			}
			break;
		case 4:
			if (area == currentArea && index == currentIndex && (byte) (currentKeyExit & 0x01) == 0x01) {
				flag = true;
			}
			break;
		case 6:
			if (area == currentArea && index == currentIndex && (byte) (currentKeyExit & 0x04) == 0x04) {
				flag = true;
			}
			// falls through
		case 5:
			if (area == currentAreaWithoutEnc && index == currentIndexWithoutEnc
					&& (byte) (currentKeyExitWithoutEnc & 0x08) == 0x08) {
				flag = true;
			}
			break;
		default:
			break;
		}
		LogUtil.see(getClass(), "getPedKeyExist flag:" + flag);
		return flag;
	}

	private void setAreaIndex(int area, int index, int type) {
		LogUtil.see(getClass(), "setAreaIndex area:" + area);
		LogUtil.see(getClass(), "setAreaIndex index:" + index);
		LogUtil.see(getClass(), "setAreaIndex type:" + type);
		LogUtil.see(getClass(), "setAreaIndex currentArea:" + currentArea);
		LogUtil.see(getClass(), "setAreaIndex currentIndex:" + currentIndex);
		LogUtil.see(getClass(), "setAreaIndex currentKeyExit:" + (int) currentKeyExit);
		switch (type) {
		case 1:
			currentArea = area;
			currentKeyExit = 0x10;
			break;
		case 2:
			if (currentArea == 0 || currentArea != area) {
				currentArea = area;
				currentKeyExit = 0;
			}
			currentIndex = index;
			currentKeyExit = (byte) ((currentKeyExit | 0x20) & 0xF0);
			String str = String.format("%02d%04d", currentArea, currentIndex);
			LogUtil.si(getClass(), "setAreaIndex str:" + str);
			GlobalTransData.getInstance().setKeyAreaIndex(str);
			break;
		case 3:
			if (currentArea == area && currentIndex == index) {
				currentKeyExit |= 0x02;
			}
			break;
		case 4:
			if (currentArea == area && currentIndex == index) {
				currentKeyExit |= 0x01;
			}
			break;
		case 5:
			LogUtil.see(getClass(), "setAreaIndex currentAreaWithoutEnc:" + currentAreaWithoutEnc);
			LogUtil.see(getClass(), "setAreaIndex currentIndexWithoutEnc:" + currentIndexWithoutEnc);
			LogUtil.see(getClass(), "setAreaIndex currentKeyExit2:" + (int) currentKeyExit);
			currentAreaWithoutEnc = area;
			currentIndexWithoutEnc = index;
			currentKeyExitWithoutEnc |= 0x08;
			LogUtil.see(getClass(), "setAreaIndex currentAreaWithoutEnc:" + currentAreaWithoutEnc);
			LogUtil.see(getClass(), "setAreaIndex currentIndexWithoutEnc:" + currentIndexWithoutEnc);
			LogUtil.see(getClass(), "setAreaIndex currentKeyExitWithoutEnc:" + (int) currentKeyExitWithoutEnc);
			break;
		case 6:
			if (currentArea == area && currentIndex == index) {
				currentKeyExit |= 0x04;
			}
			break;
		default:
			break;
		}
		LogUtil.see(getClass(), "setAreaIndex currentArea2:" + currentArea);
		LogUtil.see(getClass(), "setAreaIndex currentIndex2:" + currentIndex);
		LogUtil.see(getClass(), "setAreaIndex currentKeyExit2:" + (int) currentKeyExit);
	}

	@JavascriptInterface
	public void PinBeepStart() {
		PinpadBeepManager.getInstance().beep();
	}

	private String getPackageName(Context mContext) {
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(),
					16384);
			return packageInfo.packageName + "";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";

	}

	@JavascriptInterface
	public void setPinpadMode(int mode) throws Exception {
		if (mode != MODE_RANDOM && mode != MODE_FIXED) {
			throw new Exception("The pinpad mode went wrong");
		}
		GlobalTransData.getInstance().setPinpadMode(mode);
		this.keyBoardMode = mode;
	}

	@JavascriptInterface
	public void setOnPinInputListener(OnPinInputListener pinpad_listener) throws Exception {
		LogUtil.si(this.getClass(), "setOnPinInputListener---0");
		if (pinpad_listener == null) {
			throw new Exception("The OnPinInputListener cannot be null");
		}
		if (this.pinpad_listener == null) {
			LogUtil.si(this.getClass(), "pinpad_listener为空");
			LogUtil.si(getClass(), "Pinpad_listener is empty");
			this.pinpad_listener = pinpad_listener;
		} else {
			LogUtil.si(this.getClass(), "pinpad_listener不为空");
			LogUtil.si(getClass(), "Pinpad_listener isn't empty");
			this.pinpad_listener = pinpad_listener;
		}

	}

	@JavascriptInterface
	public void inputOfflinePin(byte[] plain, int timeOut) throws Exception {

		mPosSecManager.registerListener(pinEventListener);
		int iRet = 0;
		ListenerLock = false;
		String temp = "";
		isDukptKey = false;
		for (int i = 0; i < plain.length; i++) {
			temp += plain[i];
			if (i < plain.length - 1) {
				temp += ',';
			}
		}
		LogUtil.si(this.getClass(), "设置长度为 " + temp);
		LogUtil.si(this.getClass(), "Set length to  " + temp);
		LogUtil.si(getClass(), "卡槽为 " + 1);
		LogUtil.si(getClass(), "The slot for 1");
		LogUtil.si(this.getClass(), "timeout " + timeOut);
		if (timeOut < 0) {
			if (GlobalTransData.getInstance().getPinVerifyType()== 1) {
				iRet = mPosSecManager.PedVerifyCipherPin(0, 0, 300 * 1000, temp,
						GlobalTransData.getInstance().pinKey);
			} else {
				iRet = mPosSecManager.PedVerifyPlainPin(0, 0, 300 * 1000, temp);
			}
		} else {
			if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
				iRet = mPosSecManager.PedVerifyCipherPin(0, 0, timeOut > 1000 ? timeOut : timeOut * 1000, temp,
						GlobalTransData.getInstance().pinKey);
			} else {
				iRet = mPosSecManager.PedVerifyPlainPin(0, 0, timeOut > 1000 ? timeOut : timeOut * 1000, temp);
			}
		}
		LogUtil.si(this.getClass(), "PedVerifyPlainPin iRet = " + iRet);
	}

	@JavascriptInterface
	public boolean format() throws Exception {
		int iRet = spdev.PedErase();
		GlobalTransData.getInstance().setKeyAreaIndex("");

		if (KeyTools.GetKeyString(1, 16) != null) {
			try {
				validateSdkVersion("2.1.26_20170608");
				mPosSecManager.PedSetWriteKeyResult(1, 0);
			} catch (Exception e) {
			}
		}
		try {
			KeyTools.deleteAllPersistFiles();
		} catch (Exception e) {
		}

		if (iRet != 0) {
			return false;
		} else {
			LogUtil.si(this.getClass(), "format() sucess");
			return true;
		}
	}

	public static final int MODE_FIXED = 0;
	public static final int MODE_RANDOM = 1;

	public void setPinpadLayout(byte[] fixedKeyLayout) throws Exception {
		setPinpadLayout(fixedKeyLayout, false);
	}

	@JavascriptInterface
	public void setPinpadLayout(byte[] fixedKeyLayout, boolean cancleMode) throws Exception {
		int iRet = 0;
		byte[] tmp = null;
		if (SpButtonNum == 0) {
			if (AppUtil.ifSpVersionDown356(mPosApp.spVersion)) {
				tmp = new byte[96];
				if (fixedKeyLayout.length != 96) {
					throw new Exception("SetPinpadLayout error of key-value length");
				}
			} else {
				tmp = new byte[104];
				if ((fixedKeyLayout.length != 96) && (fixedKeyLayout.length != 104)) {
					throw new Exception("SetPinpadLayout error of key-value length");
				}
			}
		} else if (SpButtonNum == 12) {
			tmp = new byte[96];
			if (fixedKeyLayout.length != 96) {
				throw new Exception("SetPinpadLayout error of key-value length");
			}
		} else if (SpButtonNum == 13) {
			tmp = new byte[104];
			if ((fixedKeyLayout.length != 96) && (fixedKeyLayout.length != 104)) {
				throw new Exception("SetPinpadLayout error of key-value length");
			}
		} else {
			if (AppUtil.ifSpVersionDown356(mPosApp.spVersion)) {
				tmp = new byte[96];
				if (fixedKeyLayout.length != 96) {
					throw new Exception("SetPinpadLayout error of key-value length");
				}
			} else {
				tmp = new byte[104];
				if ((fixedKeyLayout.length != 96) && (fixedKeyLayout.length != 104)) {
					throw new Exception("SetPinpadLayout error of key-value length");
				}
			}
		}
		LogUtil.si(getClass(), "layout.length:" + fixedKeyLayout.length);

		if (fixedKeyLayout.length == 96) {
			cancleMode = false;
		}
		LogUtil.si(getClass(), "cancleMode:" + cancleMode);
		LogUtil.si(getClass(), "ifSupportPinPadCancleMode():" + Property.getInstance().ifSupportPinPadCancleMode());

		System.arraycopy(fixedKeyLayout, 0, tmp, 0, fixedKeyLayout.length);
		if (keyBoardMode == MODE_FIXED) {
			byte[] tmpRandoKey = new byte[tmp.length];
			switchFixToRandomBytes(tmpRandoKey, tmp, randomKeys);
			LogUtil.si(getClass(), "inputOnlinePin:转换完成的乱序按键位置为 = "
					+ BCDHelper.hex2DebugHexString(tmpRandoKey, tmpRandoKey.length));
			LogUtil.si(getClass(), "InputOnlinePin: the switch completes the chaotic sequence key position = "
					+ BCDHelper.hex2DebugHexString(tmpRandoKey, tmpRandoKey.length));
			if (Property.getInstance().ifSupportPinPadCancleMode()) {
				iRet = mPosSecManager.PedSetKeyLayoutEx(tmpRandoKey, 0, cancleMode);
			} else {
				iRet = mPosSecManager.PedSetKeyLayout(tmpRandoKey, 0);
			}

		} else {
			if (Property.getInstance().ifSupportPinPadCancleMode()) {
				iRet = mPosSecManager.PedSetKeyLayoutEx(tmp, 0, cancleMode);
			} else {
				iRet = mPosSecManager.PedSetKeyLayout(tmp, 0);
			}
		}
		LogUtil.si(getClass(), "inputOnlinePin:PedSetKeyLayout iret = " + iRet);
	}

	private void switchFixToRandomBytes(byte[] out, byte[] fixedKeyLayouts, byte[] randoms) {
		LogUtil.si(getClass(), "switchFixToRandomBytes");
		LogUtil.si(getClass(), "random>>>" + BCDHelper.hex2DebugHexString(randoms, randoms.length));
		System.arraycopy(fixedKeyLayouts, 0, out, 0, fixedKeyLayouts.length);
		LogUtil.si(getClass(), "step1>>>" + BCDHelper.hex2DebugHexString(out, out.length));
		for (int i = 0; i < randoms.length; i++) {
			if (i == 9) {
				continue;
			}
			if (i > 10) {
				continue;
			}
			LogUtil.si(getClass(), "i = " + i + " random[i] = " + randoms[i]);
			int pos = (randoms[i] - 0x30 != 0) ? (randoms[i] - 0x30 - 1) * 8 : 80;
			LogUtil.si(getClass(), "pos = " + (randoms[i] - 0x30 - 1) * 8);
			System.arraycopy(fixedKeyLayouts, pos, out, i * 8, 8);
		}
	}

	@JavascriptInterface
	public String getRandom(int length) throws Exception {
		PosByteArray randNum = spdev.getRandom(length);
		LogUtil.si(this.getClass(),
				"获取随机数byte为：" + BCDHelper.bcdToString(randNum.buffer, 0, randNum.buffer.length));
		LogUtil.si(getClass(), "Get the random number byte is：" + BCDHelper.bcdToString(randNum.buffer, 0, randNum.buffer.length));
		return BCDHelper.bcdToString(randNum.buffer, 0, length);
	}

	@JavascriptInterface
	public void ClosePinpad() {
		mPosSecManager.PedCancelPinBlock();

	}

	@JavascriptInterface
	public boolean LoadKey(int iSrcKeyType, int iSrcKeyIdx, int iDstKeyType, int iDstKeyIdx, int iKeyLen, byte[] aucKeyVal, int iKeyUsage, byte[] aucCheckBufIn) throws Exception {
		byte[] cv = new byte[aucCheckBufIn == null ? 1 : aucCheckBufIn.length + 1];
		LogUtil.see(this.getClass(), "LoadKey:");
		LogUtil.see(this.getClass(), "srcKeyType:" + iSrcKeyType + " srcKeyIdx:" + iSrcKeyIdx + " dstKeyType:"
				+ iDstKeyType + " dstKeyIdx:" + iDstKeyIdx + " dstKeyLen:" + iKeyLen + " bufInLen:"
				+ aucKeyVal.length);
		int nRet;
		LogUtil.see(this.getClass(), "mode:" + iKeyUsage);
		validateInclude(iSrcKeyType, "srcKeyType", GlobalDef.keyTypes);
		validateInclude(iDstKeyType, "dstKeyType", GlobalDef.keyTypes);
		if (aucCheckBufIn != null) {
			LogUtil.see(this.getClass(), "aucCheckBufIn:"
					+ BCDHelper.hex2DebugHexString(aucCheckBufIn, aucCheckBufIn.length));
			cv[0] = (byte) aucCheckBufIn.length;
			System.arraycopy(aucCheckBufIn, 0, cv, 1, aucCheckBufIn.length);
		}
		nRet = spdev.PedWriteKey(iSrcKeyType, iSrcKeyIdx, iDstKeyType, iDstKeyIdx, 0, iKeyLen, aucKeyVal, iKeyUsage,
				cv);
		if (nRet == 0) {
			LogUtil.see(this.getClass(), "LoadKey:" + true);
			return true;
		} else {
			LogUtil.see(this.getClass(),
					"LoadKey:" + false + " " + nRet);
		}
		return false;
	}
	
	@JavascriptInterface
	public int LoadKeyI(int iSrcKeyType, int iSrcKeyIdx, int iDstKeyType, int iDstKeyIdx, int iKeyLen,
			byte[] aucKeyVal, int iKeyUsage, byte[] aucCheckBufIn) throws Exception {
		byte[] cv = new byte[aucCheckBufIn == null ? 1 : aucCheckBufIn.length + 1];
		LogUtil.si(this.getClass(), "LoadKey:");
		LogUtil.si(this.getClass(), "srcKeyType:" + iSrcKeyType + " srcKeyIdx:" + iSrcKeyIdx + " dstKeyType:"
				+ iDstKeyType + " dstKeyIdx:" + iDstKeyIdx + " dstKeyLen:" + iKeyLen + " bufInLen:"
				+ aucKeyVal.length);
		LogUtil.si(this.getClass(), "mode:" + iKeyUsage);
		validateInclude(iSrcKeyType, "srcKeyType", GlobalDef.keyTypes);
		validateInclude(iDstKeyType, "dstKeyType", GlobalDef.keyTypes);
		if (aucCheckBufIn != null) {
			LogUtil.si(this.getClass(), "aucCheckBufIn:"
					+ BCDHelper.hex2DebugHexString(aucCheckBufIn, aucCheckBufIn.length));
			cv[0] = (byte) aucCheckBufIn.length;
			System.arraycopy(aucCheckBufIn, 0, cv, 1, aucCheckBufIn.length);
		}
		 return spdev.PedWriteKey(iSrcKeyType, iSrcKeyIdx, iDstKeyType,iDstKeyIdx, 0, iKeyLen, aucKeyVal, iKeyUsage, cv);
	}
	
	/**
	 * for SM4 Key
	 */
	@JavascriptInterface
	public boolean LoadKeySM4(int iSrcKeyType, int iSrcKeyIdx, int iDstKeyType, int iDstKeyIdx, int iKeyLen,
			byte[] aucKeyVal, int iKeyUsage, byte[] aucCheckBufIn) throws Exception {
		byte[] cv = new byte[aucCheckBufIn == null ? 1 : aucCheckBufIn.length + 1];
		LogUtil.si(this.getClass(), "LoadKey:");
		LogUtil.si(this.getClass(), "srcKeyType:" + iSrcKeyType + " srcKeyIdx:" + iSrcKeyIdx + " dstKeyType:"
				+ iDstKeyType + " dstKeyIdx:" + iDstKeyIdx + " dstKeyLen:" + iKeyLen + " bufInLen:"
				+ aucKeyVal.length);
		int nRet;
		LogUtil.si(this.getClass(), "mode:" + iKeyUsage);
		validateInclude(iSrcKeyType, "srcKeyType", GlobalDef.keyTypes);
		validateInclude(iDstKeyType, "dstKeyType", GlobalDef.keyTypes);
		if (aucCheckBufIn != null) {
			LogUtil.si(this.getClass(), "aucCheckBufIn:"
					+ BCDHelper.hex2DebugHexString(aucCheckBufIn, aucCheckBufIn.length));
			cv[0] = (byte) aucCheckBufIn.length;
			System.arraycopy(aucCheckBufIn, 0, cv, 1, aucCheckBufIn.length);
		}
		if(ifDebufSN){
			nRet = spdev.PedWriteKey(iSrcKeyType, iSrcKeyIdx, iDstKeyType,iDstKeyIdx, 0, iKeyLen, aucKeyVal, iKeyUsage, cv);
		}else{
			nRet = spdev.PedWriteKey(iSrcKeyType, iSrcKeyIdx, iDstKeyType,iDstKeyIdx, 32, iKeyLen, aucKeyVal, iKeyUsage, cv);
		}
		if (nRet == 0) {
			LogUtil.si(this.getClass(), "LoadKey:" + true);
			return true;
		} else {
			LogUtil.si(this.getClass(),
					"LoadKey:" + false + " " + nRet);
		}
		return false;
	}

}
