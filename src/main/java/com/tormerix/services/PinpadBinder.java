/*
 * Manages the secure key hardware reached through PosSecurityManager and SpFunctions. It loads and
 * updates layered keys, encrypts and decrypts data, computes MACs and kcv values, handles DUKPT
 * and RSA keys, and drives PIN entry. The hardware holds one key per fixed slot (TLK in 61, TMK in
 * 62, work keys in 55 to 60 and 63), so the 60 areas and 1000 key ids per area share those slots:
 * every key is also persisted through KeyTools under getKeyIndex, and the Load*OfArea helpers
 * rewrite a slot from storage before each use. currentArea, currentIndex and the bit flags in
 * currentKeyExit record what the slots hold, so reloads can be skipped, and the area/index pair
 * survives restarts through GlobalTransData and initKey. PIN entry is asynchronous: the input
 * methods register PinEventListener, whose callbacks report to the EMV kernel and to the
 * OnPinInputListener. Methods guarded by validateW9110 work on fixed slots with no areas.
 */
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
import com.tormerix.utils.DES;
import com.tormerix.utils.SMS4;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.PSAM;
import com.tormerix.utils.MacUtil;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.tormerix.utils.BCDASCII;
import com.pos.sdk.security.PedKcvInfo;
import android.os.RemoteException;
import java.util.ArrayList;
import java.util.List;
import com.tormerix.utils.FileOperate;
import com.pos.sdk.utils.PosUtils;
import java.io.File;
import java.io.IOException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import javax.crypto.Cipher;
import java.math.BigInteger;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import com.tormerix.pboc.PbocAppActivity;

/**
 * androidContext and the validate* helpers used throughout (validateMinNumber, validateMaxNumber,
 * validateNull, validateEqual, validateInclude, validateSdkVersion, validateW9110) are inherited
 * from BaseService, not declared here.
 */
public class PinpadBinder extends BaseService {

	/**
	 * Created and registered in the constructor for the hardware sensor action, so it lives as
	 * long as this binder does.
	 */
	private sensorBroadcastReceiver receiver = null;
	/**
	 * Chooses the fifth PedWriteKey argument in LoadKeySM4: 0 when true, 32 when false. It starts
	 * false.
	 */
	private boolean ifDebufSN = false;

	/**
	 * Registered with registerReceiver and no handler, so Android delivers its broadcasts on the
	 * main thread of the registering context, and the key clean-up below runs there.
	 */
	public class sensorBroadcastReceiver extends BroadcastReceiver { // 检测到拆机信息后在广播中销毁密钥信息
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.si(getClass(), "进入sensorBroadcastReceiver");
			LogUtil.si(getClass(), "Enter the sensorBroadcastReceiver");
			// A state of 1 from the sensor broadcast clears stored keys; any other value,
			// including a missing extra (-1), does nothing.
			int state = intent.getIntExtra("state", -1);
			if (state == 1) {
				try {
					// The write-key result is only reported when key slot 1/0x10 holds a key;
					// persisted key files are deleted in either case.
					String zmkString = KeyTools.GetKeyString(1, 16);
					if (zmkString != null) {
						// validateSdkVersion is inherited. If it or PedSetWriteKeyResult throws,
						// control jumps to the catch and deleteAllPersistFiles does not run for
						// this broadcast.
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

	/**
	 * PIN-type codes the hardware reports as the first argument of PinEventListener.onError. That
	 * method compares them as the literals 131, 134 and 135 rather than through these names.
	 */
	public static final int OFFLINE_EN_PIN = 135;
	public static final int OFFLINE_PIN = 134;
	public static final int ONLINE_PIN = 131;
	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
	private static final String TAG = "AIDLPinpad";

	/**
	 * Receives every pinpad event. The callbacks use it without a null check, so
	 * setOnPinInputListener must run before any PIN entry begins.
	 */
	private OnPinInputListener pinpad_listener = null;
	/**
	 * Used for most key writes, block cipher calls, hardware MACs and kcv reads. A few methods
	 * create their own SpFunctions, or call PosSecurityManager directly for PIN entry, DUKPT and
	 * kcv requests.
	 */
	private SpFunctions spdev = new SpFunctions();
	private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
	/**
	 * Shared transaction singleton. The PIN methods read the current card number from it only for
	 * logging; the system pinpad path also reads the amount from it.
	 */
	private GlobalTransData mPosApp = GlobalTransData.getInstance();

	/**
	 * One listener is reused for every PIN entry. Each input method registers it, and the result
	 * callbacks unregister it.
	 */
	private PinEventListener pinEventListener = new PinEventListener();
	/**
	 * Loaded from GlobalTransData in the constructor and changed only by setPinpadMode. The value
	 * 0 (MODE_FIXED) makes onKeyboardShow keep the device's own layout in randomKeys, and makes
	 * setPinpadLayout remap the caller's rectangles.
	 */
	private int keyBoardMode = MODE_RANDOM;//键盘模式
	/**
	 * Written only by onKeyboardShow in mode 0. setPinpadLayout reads it in fixed mode, so a fixed
	 * layout can only be applied after the keyboard has been shown for the current entry.
	 */
	private byte[] randomKeys = null;//键值表存储
	/**
	 * Used only when the system pinpad service handles PIN entry. A new receiver is built and
	 * registered for each such entry, carrying the listener current at that moment.
	 */
	private PinpadBroadcastReceiver pinpadBroadcastReceiver = null;
	/**
	 * Sent only as the beep extra of the system pinpad request. Local entry always beeps through
	 * PinBeepStart.
	 */
	private boolean beep = true;

	/**
	 * Key count reported by the last onKeyboardShow. It is 0 before any show and is reset to 0 by
	 * inputOnlinePin(String, byte[]). setPinpadLayout uses it to choose between a 96-byte and a
	 * 104-byte layout.
	 */
	private int SpButtonNum = 0;//按键个数

	/**
	 * Each input method sets this before registering the listener. It is true only for
	 * inputOnlinePinDukpt, and it makes onPedPinBlockRet pass the returned buffer through without
	 * parsing it.
	 */
	private boolean isDukptKey = false;                                // dukpt算法
	/**
	 * Transformation string given to Cipher.getInstance by encryptByRSA and decryptByRSA.
	 * setRsaAlgPaddingMode replaces it for every later RSA call.
	 */
	private String AlgPaddingMode = "RSA/ECB/PKCS1Padding";
	private int ONEROW = 6;
	private int MAXINDEX = 64;
	private int MAXROWS = MAXINDEX / ONEROW;

	// 当前已加载密钥的区域、索引及存在标志
	private int currentArea = 0;
	/**
	 * currentKeyExit is a bit set describing which slots hold keys of currentArea and
	 * currentIndex: 0x10 TLK, 0x20 TMK, 0x02 TPK, 0x01 TAK, 0x04 type-6 data key. setAreaIndex
	 * writes it, and getPedKeyExist reads it.
	 */
	private int currentIndex = 0;
	private byte currentKeyExit = 0;
	/**
	 * Separate record for the type-5 key in slot 55, which loads without any TMK, so its area and
	 * id can differ from the main pair. Only bit 0x08 of currentKeyExitWithoutEnc is used.
	 */
	private int currentAreaWithoutEnc = 0;
	private int currentIndexWithoutEnc = 0;
	private byte currentKeyExitWithoutEnc = 0;
	private String[] array = new String[10];
	private int arrayLastIndex = 0;

	/**
	 * Order of steps: the tamper receiver is registered before initKey restores keys, and
	 * setCurrentAppUsePED runs after initKey. This package is therefore marked as the hardware
	 * user whichever loads initKey performed or skipped.
	 */
	public PinpadBinder(Context context) {
		androidContext = context;
		spdev.PedSetIntervaltime(10); // 每次乱序键盘之间的间隔时间
		LogUtil.si(this.getClass(), "获取PinpadBinder");
		LogUtil.si(getClass(), "Get the PinpadBinder");
		// Restores the persisted keyboard mode, so a mode chosen through setPinpadMode survives a
		// restart.
		keyBoardMode = GlobalTransData.getInstance().getPinpadMode();
		try {
			// A failure to create the file is only logged. Construction carries on, and the
			// failure shows up later in whatever KeyTools operation needs the file.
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

	/**
	 * Every input method clears this before registering the listener, and the first onKeyboardShow
	 * of an entry sets it. While it is set, further show events for that entry are ignored.
	 */
	private boolean ListenerLock = false;                              // 同一时间下只允许调用一次密码键盘 ,

	// 根据保存的区域索引重新加载各级密钥
	private void initKey() {
		// The cache is cleared before parsing, so a missing or invalid stored pair leaves no flags
		// describing an older area. The type-5 record is not touched here.
		currentArea = 0;
		currentIndex = 0;
		currentKeyExit = 0;
		try {
			String keyAreaIndex = GlobalTransData.getInstance().getKeyAreaIndex();
			LogUtil.si(getClass(), "initKey:" + keyAreaIndex);
			// The stored pair is two area digits followed by four index digits. For example,
			// "030025" gives area 3 and TMK id 25, which loads area 3's TLK, then TMK 25, then its
			// TAK, TPK and data key. A null value, a value whose length is not 6, or an area or
			// index of 0 leaves everything unloaded. An exception from any loader ends the
			// sequence in the catch, so the remaining keys load on demand later.
			if (keyAreaIndex != null && keyAreaIndex.length() == 6) {
				currentArea = Integer.valueOf(keyAreaIndex.substring(0, 2));
				currentIndex = Integer.valueOf(keyAreaIndex.substring(2, 6));
				if (currentArea != 0 && currentIndex != 0) {
					// The TLK result is ignored. A TMK stored in plain form loads without it, and
					// a TMK stored under the TLK makes LoadTmkOfArea reload the TLK itself.
					LoadTlkOfArea(currentArea);
					// The work keys are written under slot 62, so they are attempted only when the
					// TMK actually loaded.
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

	/**
	 * Answers from the cache only; the hardware is never queried. type selects the flag: 1 is the
	 * TLK and is matched on area alone; 2, 3, 4 and 6 need both area and index to match; 5 uses
	 * the separate slot-55 record. For example, with currentArea 3, currentIndex 25 and
	 * currentKeyExit 0x31, type 4 for (3, 25) is true, but for (3, 26) it is false.
	 */
	private boolean getPedKeyExist(int area, int index, int type) {
		LogUtil.see(getClass(), "getPedKeyExist area:" + area);
		LogUtil.see(getClass(), "getPedKeyExist index:" + index);
		LogUtil.see(getClass(), "getPedKeyExist type:" + type);
		boolean currentAppUsePED = KeyTools.isCurrentAppUsePED();
		LogUtil.si(getClass(), "isCurrentAppUsePED:" + currentAppUsePED);
		boolean flag = false;
		// When KeyTools reports that the hardware is not marked as used by this package, the cache
		// is treated as stale. Every flag is dropped, this package is marked again, and false
		// makes the caller rewrite the key from storage.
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
			break;
		// Type 5 is compared with the WithoutEnc fields, independent of currentArea and
		// currentIndex.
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

	/**
	 * Records that a key of the given type now sits in its slot. Type 1 sets the area and leaves
	 * only the TLK flag, dropping every other flag. Type 2 keeps the TLK flag only when the area
	 * is unchanged, sets the TMK flag, clears the work-key flags and persists the pair. Types 3, 4
	 * and 6 add their flag only when area and index equal the current pair. Type 5 overwrites the
	 * separate slot-55 record.
	 */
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
			// A change of area drops every flag, including the TLK flag, because the single TLK
			// slot still holds the previous area's key.
			if (currentArea == 0 || currentArea != area) {
				currentArea = area;
				currentKeyExit = 0;
			}
			currentIndex = index;
			// For example, currentKeyExit 0x13 (TLK, TPK, TAK) becomes (0x13 | 0x20) & 0xF0 =
			// 0x30. Work keys written under the previous TMK no longer count as loaded.
			currentKeyExit = (byte) ((currentKeyExit | 0x20) & 0xF0);
			// This zero-padded form is what initKey parses back. Area 3, index 25 gives "030025",
			// and ids are capped at 1000, so four digits always fit.
			String str = String.format("%02d%04d", currentArea, currentIndex);
			LogUtil.si(getClass(), "setAreaIndex str:" + str);
			GlobalTransData.getInstance().setKeyAreaIndex(str);
			break;
		case 3:
			// A work key loaded for some pair other than the current one is not recorded, so the
			// next use of the current pair does not mistake it for its own key.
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
			// The WithoutEnc flag is only ORed in here. Only getPedKeyExist clears it, so after
			// the first load the area and id alone tell entries apart.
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

	/**
	 * The listener beeps through this on each accepted key press and on each result, and callers
	 * can trigger the same beep directly.
	 */
	@JavascriptInterface
	public void PinBeepStart() {
		PinpadBeepManager.getInstance().beep();
	}

	/**
	 * Returns this context's own package name, or an empty string when the lookup throws. KeyTools
	 * records the result as the current hardware user.
	 */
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

	/**
	 * Only MODE_RANDOM (1) and MODE_FIXED (0) are accepted; anything else throws before any state
	 * changes. The mode is persisted, then applied, and onKeyboardShow and setPinpadLayout read it
	 * at the moment they run.
	 */
	@JavascriptInterface
	public void setPinpadMode(int mode) throws Exception {
		if (mode != MODE_RANDOM && mode != MODE_FIXED) {
			throw new Exception("The pinpad mode went wrong");
		}
		GlobalTransData.getInstance().setPinpadMode(mode);
		this.keyBoardMode = mode;
	}

	/**
	 * Both branches store the new listener, so a second call simply replaces the first. Later
	 * callbacks of an entry already in progress reach the replacement, except on the system pinpad
	 * path, whose receiver keeps the listener it was built with.
	 */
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

	/**
	 * Starts offline PIN verification. The outcome arrives later through
	 * PinEventListener.onPedVerifyPin or onError, not through a return value. plain holds the
	 * allowed PIN lengths, which are joined as text, so {4, 6} becomes "4,6". A global verify type
	 * of 1 selects encrypted verification with GlobalTransData.pinKey; any other value selects
	 * plaintext verification.
	 */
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
		// Timeout rule: a negative value means 300 s. A value above 1000 is read as milliseconds,
		// and anything else as seconds. For example, 30 gives 30000 ms, 5000 stays 5000 ms, 1000
		// gives 1000000 ms, and 0 gives 0.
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

	/**
	 * Erases the hardware keys and clears the persisted area/index. When an SN key is stored, the
	 * SN write flag is reset. All persisted key files are then deleted. The return value depends
	 * only on the erase result; failures of the later clean-up steps are swallowed.
	 */
	@JavascriptInterface
	public boolean format() throws Exception {
		int iRet = spdev.PedErase();
		GlobalTransData.getInstance().setKeyAreaIndex("");

		// KeyTools entry (1, 16) is where loadSnKey stores the SN key. As in the sensor receiver,
		// the flag is reset only when such a key exists.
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

	/**
	 * Values of keyBoardMode. onKeyboardShow compares against the literal 0 rather than
	 * MODE_FIXED.
	 */
	public static final int MODE_FIXED = 0;
	public static final int MODE_RANDOM = 1;

	/**
	 * Convenience form that always passes cancleMode as false.
	 */
	public void setPinpadLayout(byte[] fixedKeyLayout) throws Exception {
		setPinpadLayout(fixedKeyLayout, false);
	}

	/**
	 * Sends the caller's key rectangles to the hardware at 8 bytes per key: 96 bytes for 12 keys
	 * or 104 bytes for 13. The accepted lengths come from the key count seen by onKeyboardShow.
	 * Before any show (count 0), or for any other count, they come from the SP version. A 96-byte
	 * layout given where 104 bytes are expected is zero-filled to 104, because tmp is larger than
	 * the copy.
	 */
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

		// Cancel mode is honoured only with a 104-byte layout. A 96-byte layout forces it off,
		// whatever the caller passed.
		if (fixedKeyLayout.length == 96) {
			cancleMode = false;
		}
		LogUtil.si(getClass(), "cancleMode:" + cancleMode);
		LogUtil.si(getClass(), "ifSupportPinPadCancleMode():" + Property.getInstance().ifSupportPinPadCancleMode());

		System.arraycopy(fixedKeyLayout, 0, tmp, 0, fixedKeyLayout.length);
		// In fixed mode the caller drew its rectangles for the ordered digits it received in
		// onKeyboardShow. They are moved to the positions where the device actually placed each
		// digit before the layout is sent.
		if (keyBoardMode == MODE_FIXED) {
			byte[] tmpRandoKey = new byte[tmp.length];
			switchFixToRandomBytes(tmpRandoKey, tmp, randomKeys);
			LogUtil.si(getClass(), "inputOnlinePin:转换完成的乱序按键位置为 = "
					+ BCDHelper.hex2DebugHexString(tmpRandoKey, tmpRandoKey.length));
			LogUtil.si(getClass(), "InputOnlinePin: the switch completes the chaotic sequence key position = "
					+ BCDHelper.hex2DebugHexString(tmpRandoKey, tmpRandoKey.length));
			// Property decides whether the call that accepts cancleMode is available. Without it,
			// the flag is dropped and the plain layout call is used.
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

	/**
	 * out starts as a copy of the fixed layout. Then, for each position i from 0 to 8, plus 10,
	 * the 8-byte entry of the digit the device placed at i is copied into slot i; positions 9 and
	 * 11 upward keep their fixed entry. Digits '1' to '9' are entries 0 to 8 of the fixed layout,
	 * and '0' is entry 10. For example, randoms[0] = '5' (0x35) copies fixedKeyLayouts[32..39]
	 * into out[0..7], and randoms[4] = '0' copies bytes 80..87 into out[32..39].
	 */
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

	/**
	 * Returns length random bytes as hex text, so length 8 gives 16 characters. The whole returned
	 * buffer is logged, but only its first length bytes are returned.
	 */
	@JavascriptInterface
	public String getRandom(int length) throws Exception {
		PosByteArray randNum = spdev.getRandom(length);
		LogUtil.si(this.getClass(),
				"获取随机数byte为：" + BCDHelper.bcdToString(randNum.buffer, 0, randNum.buffer.length));
		LogUtil.si(getClass(), "Get the random number byte is：" + BCDHelper.bcdToString(randNum.buffer, 0, randNum.buffer.length));
		return BCDHelper.bcdToString(randNum.buffer, 0, length);
	}

	/**
	 * Cancels a PIN entry started through this security manager, whichever input method started
	 * it. The listener is not unregistered here.
	 */
	@JavascriptInterface
	public void ClosePinpad() {
		mPosSecManager.PedCancelPinBlock();

	}

	/**
	 * Writes a key into a hardware slot. The source type/index pair names the slot the new key is
	 * loaded under; callers use 0/0 for keys given in the clear, such as in LoadTlkOfArea. The
	 * check buffer is prefixed with its own length: four kcv bytes become {4, k0, k1, k2, k3},
	 * null becomes {0}, and the five-zero buffers many callers pass become {5, 0, 0, 0, 0, 0}.
	 * iKeyUsage is forwarded unchanged; callers pass 1 with a kcv and 0 otherwise.
	 */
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
		// Only 0 counts as success. Any other code is logged and then reduced to false, so callers
		// cannot tell one failure from another.
		if (nRet == 0) {
			LogUtil.see(this.getClass(), "LoadKey:" + true);
			return true;
		} else {
			LogUtil.see(this.getClass(),
					"LoadKey:" + false + " " + nRet);
		}
		return false;
	}
	
	/**
	 * Sends the same request as LoadKey but returns the raw result code. loadDukptTLK needs that
	 * code to tell 65223, which its log describes as an existing TLK, from other failures.
	 */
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
		// Identical to LoadKey except for the fifth PedWriteKey argument, chosen by ifDebufSN.
		// Every SM4 loader and both SN-key loads go through this method.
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

    /**
     * All GM_* methods follow one pattern. The security manager call fills outData, and a thrown
     * exception is treated like a non-zero result. Callers receive null (false for verify) instead
     * of an exception, so missing chip support and a failed operation look the same.
     */
    @JavascriptInterface
    public PosByteArray GM_RAW(byte[] inData){
        PosByteArray outData = new PosByteArray();
        int ret = 0;
        try {
            ret = mPosSecManager.GmTransmitData(inData,outData);
        }catch (Exception e){
            // 不支持时直接返回空值
            LogUtil.se(getClass(),"GM_RAW接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(),"GM_RAW interface does not support or exist，Please confirm whether the device has a state chip");
            ret = -1;
        }
        if(ret != 0)
            return null;
        return outData;
    }

    /**
     * Encrypts inData under the given SM2 public key. It returns null on any failure, including a
     * thrown exception.
     */
    @JavascriptInterface
    public  PosByteArray GM_SM2_Encrypt(byte[] inData, byte[] publickKey){
        PosByteArray outData = new PosByteArray();
        int ret = 0;
        try {
            ret = mPosSecManager.GmSM2Encrypt(inData, publickKey, outData);
        }catch (Exception e){
            // 不支持时直接返回空值
            LogUtil.se(getClass(),"GM_SM2_Encrypt接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(),"The GM_SM2_Encrypt interface does not support or does not exist，Please confirm whether the device has a state chip");
            ret = -1;
        }
        if(ret != 0)
            return null;
        return outData;
    }

    /**
     * Decrypts inData with the given private key. It returns null on failure.
     */
    @JavascriptInterface
    public PosByteArray  GM_SM2_Decrypt(byte[] inData, byte[] privateKey){
        PosByteArray outData = new PosByteArray();
        int ret = 0;
        try {
            ret = mPosSecManager.GmSM2Decrypt(inData, privateKey, outData);
        }catch (Exception e){
            // 不支持时直接返回空值
            LogUtil.se(getClass(),"GM_SM2_Decrypt接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(),"GM_SM2_Decrypt interface does not support or does not exist，Please confirm whether the device has a state chip");
            ret = -1;
        }
        if(ret != 0)
            return null;
        return outData;
    }

    /**
     * Signs inData with the given private key. It returns null on failure.
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Sign(byte[] inData, byte[] privateKey){
        PosByteArray outData = new PosByteArray();
        int ret = 0;
        try {
            ret = mPosSecManager.GmSM2Sign(inData, privateKey, outData);
        }catch (Exception e){
            // 不支持时直接返回空值
            LogUtil.se(getClass(),"GM_SM2_Sign接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(),"The GM_SM2_Sign interface does not support or does not exist，Please confirm whether the device has a state chip");
            ret = -1;
        }
        if(ret != 0)
            return null;
        return outData;

    }

    /**
     * Returns true only for result 0. A thrown exception and a failed verification both give
     * false.
     */
    @JavascriptInterface
    public boolean GM_SM2_Verify(byte[] inData, byte[] publickKey,byte[] signData){
        int ret = 0;
        try {
            ret = mPosSecManager.GmSM2Verify(inData,publickKey,signData);
        }catch (Exception e){
            // 不支持时直接返回false
            LogUtil.se(getClass(),"GM_SM2_Verify接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(),"The GM_SM2_Verify interface does not support or does not exist，Please confirm whether the device has a state chip");
            ret = -1;
        }
        if(ret != 0)
            return false;
        else
            return true;
    }

    /**
     * Passes data, public key and userId to GmSM2Digest in that order. It returns null on failure.
     */
    @JavascriptInterface
    public PosByteArray GM_SM2_Digest(byte[] inData, byte[] publickKey, byte[] userId){
        PosByteArray outData = new PosByteArray();
        int ret = 0;
        try {
            ret = mPosSecManager.GmSM2Digest(inData,publickKey,userId,outData);
        }catch (Exception e){
            // 不支持时直接返回空值
            LogUtil.se(getClass(),"GM_SM2_Digest接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(),"The GM_SM2_Digest interface does not support or exist，Please confirm whether the device has a state chip");
            ret = -1;
        }
        if(ret != 0)
            return null;
        return  outData;

    }

    /**
     * Hashes inData with GmSM3Digest. It returns null on failure.
     */
    @JavascriptInterface
    public PosByteArray GM_SM3_Digest(byte[] inData){
        PosByteArray outData = new PosByteArray();
        int ret = 0;
        try {
            ret = mPosSecManager.GmSM3Digest(inData,outData);
        }catch (Exception e){
            // 不支持时直接返回空值
            LogUtil.se(getClass(),"GM_SM3_Digest接口不支持或不存在，请确认设备是否有国密芯片");
            LogUtil.se(getClass(),"GM_SM3_Digest interface does not support or exist，Please confirm whether the device has a state chip");
            ret = -1;
        }
        if(ret != 0)
            return null;
        return outData;
    }


    /**
     * Maps (area, type, id) to a KeyTools index. Type 1 keys are stored per area, so the index is
     * the area itself. Every other type uses 1000*(area-1)+mkid, which gives each area a block of
     * 1000. For example, area 3 and id 25 give 2025, and area 60 and id 1000 give 60000. It throws
     * for an unknown type, an area outside 1..60 or an mkid outside 1..1000, even for type 1,
     * where mkid is not used.
     */
    private int getKeyIndex(int area,int keyType,int mkid) throws Exception {
        validateInclude(keyType,"keyType",GlobalDef.keyTypes);
        validateMinNumber(area,"area",1);
        validateMaxNumber(area,"area",60);
        validateMinNumber(mkid,"mkid",1);
        validateMaxNumber(mkid,"mkid",1000);
        // 类型1的密钥只按区域编号,其余按区域和密钥id编号
        if(keyType != 1){
            return 1000*(area-1) + mkid;
        }
        return area;
    }

    /**
     * 根据区域id载入区域顶层密钥
     * @param area:区域id范围为[1,60]
     * @param keyValue:顶层密钥
     */
    @JavascriptInterface
    public boolean loadProtectKeyByArea(int area,String keyValue) throws Exception {
        // Delegates to loadTlk, which writes the single TLK slot and persists the key under the
        // area. Keys stored for other areas stay in storage and are rewritten into the slot when
        // their area is next used.
        LogUtil.si(getClass(),"loadProtectKeyByArea");
        validateNull(keyValue,"keyValue");
        validateMinNumber(area,"area",1);
        validateMaxNumber(area,"area",60);

        return loadTlk(area,keyValue);
    }


    /**
     * 根据区域id载入区域顶层密钥国密SM4
     * @param area:区域id范围为[1,60]
     * @param keyValue:SM4密钥,长度为32
     */
    @JavascriptInterface
    public boolean loadProtectKeySM4ByArea(int area,String keyValue) throws Exception {
        // keyValue must be 32 hex characters, which is 16 bytes. Unlike the DES path, loadTlkSM4
        // leaves the cache unchanged, so a later cache check may still describe the previous TLK.
        LogUtil.si(getClass(),"loadProtectKeyByArea");
        validateNull(keyValue,"keyValue");
        validateMinNumber(area,"area",1);
        validateMaxNumber(area,"area",60);
        validateEqual(keyValue.length(),"The length of the keyValue ",32);
        return loadTlkSM4(area,keyValue);
    }

    /**
     * 根据区域id载入带kcv的主密钥
     * @param area:区域id范围为[1,60]
     * @param tmkId:主密钥id
     * @param keyValue:主密钥
     * @param kcv:主密钥kcv
     */
    @JavascriptInterface
    public boolean loadMainKeyWithKcvByArea(int area,int tmkId,String keyValue,String kcv) throws Exception {
        // Stores a TMK that arrives wrapped under the area's TLK. The TLK is loaded into slot 61
        // first, then the TMK is loaded under it into slot 62, checked against kcv when one is
        // given. The key is persisted with the prefix "havetlk&", so LoadTmkOfArea repeats the TLK
        // step on reload. UpdateMainKeyByArea refuses such entries.
        LogUtil.si(getClass(),"loadMainKeyWithKcvByArea");
        validateNull(keyValue,"key");
        validateMinNumber(area,"area",1);
        validateMaxNumber(area,"area",60);
        validateMinNumber(tmkId,"tmkid",1);
        validateMaxNumber(tmkId,"tmkid",1000);

        LoadTlkOfArea(area);
        byte[] keyBytes = new byte[keyValue.length()/2+keyValue.length()%2];
        byte[] kcvBytes = null;
        if(kcv != null){
            kcvBytes = BCDHelper.stringToBcd(kcv,kcv.length());
            byte[] out = new byte[kcvBytes.length+1];
            byte lenOfData = (byte)kcvBytes.length;
            out[0] = lenOfData;
            System.arraycopy(kcvBytes,0,out,1,kcvBytes.length);
        }
        keyBytes = BCDHelper.stringToBcd(keyValue,keyValue.length());
        LogUtil.si(getClass(),"AIDL主密钥索引为:"+tmkId);
        LogUtil.si(getClass(),"AIDL master key index is:"+tmkId);
        LogUtil.si(getClass(),"AIDL主密钥kcv为:"+kcv);
        LogUtil.si(getClass(),"AIDL master key KCV is:"+kcv);
        if(kcvBytes != null) {
            LogUtil.si(getClass(),"AIDL主密钥kcv byte为:"+BCDHelper.bcdToString(kcvBytes,0,kcvBytes.length));
            LogUtil.si(getClass(),"AIDL main key KCV byte is:"+BCDHelper.bcdToString(kcvBytes,0,kcvBytes.length));
        }
        if (kcvBytes != null) {
            LogUtil.si(getClass(),"kcv不为null");
            LogUtil.si(getClass(),"KCV not null");
            // LoadKey adds the length prefix itself, so the raw kcv bytes go in here, with usage 1
            // to request the check.
            if (PinpadBinder.this.LoadKey(2, 61, 2, 62, keyBytes.length, keyBytes, 1, kcvBytes)) {
                // The cache is updated before the key is persisted. If SaveKey fails, the method
                // returns false even though slot 62 already holds the new TMK.
                setAreaIndex(area, tmkId, 2);
                return KeyTools.SaveKey(getKeyIndex(area, 2, tmkId), 2,"havetlk&" + keyValue + "&" + kcv);
            } else {
                return false;
            }
        }else{
            LogUtil.si(getClass(),"kcv为null");
            LogUtil.si(getClass(),"KCV is null");
            // Without a kcv, usage 0 is passed together with a zeroed five-byte check buffer.
            if (PinpadBinder.this.LoadKey(2, 61, 2, 62, keyBytes.length, keyBytes, 0, new byte[5])) {
                setAreaIndex(area, tmkId, 2);
                return KeyTools.SaveKey(getKeyIndex(area, 2, tmkId), 2,"havetlk&" + keyValue);
            } else {
                return false;
            }
        }
    }


    /**
     * 根据区域id载入带kcv的SM4主密钥
     * @param area:区域id范围为[1,60]
     * @param tmkId:主密钥id
     * @param keyValue:主密钥
     * @param kcv:主密钥kcv
     */
    @JavascriptInterface
    public boolean loadMainKeyWithKcvSM4ByArea(int area,int tmkId,String keyValue,String kcv) throws Exception {
        // Same flow as loadMainKeyWithKcvByArea, using the SM4 loaders. setAreaIndex is never
        // called, so the cache keeps describing whatever the DES paths last loaded.
        LogUtil.si(getClass(),"loadMainKeyWithKcvByArea");
        validateNull(keyValue,"key");
        validateMinNumber(area,"area",1);
        validateMaxNumber(area,"area",60);
        validateMinNumber(tmkId,"tmkid",1);
        validateMaxNumber(tmkId,"tmkid",1000);
        validateEqual(keyValue.length(),"key.length()",32);

        LoadTlkSM4OfArea(area);
        byte[] keyBytes = new byte[keyValue.length()/2+keyValue.length()%2];
        byte[] kcvBytes = null;
        if(kcv != null){
            kcvBytes = BCDHelper.stringToBcd(kcv,kcv.length());
            byte[] out = new byte[kcvBytes.length+1];
            byte lenOfData = (byte)kcvBytes.length;
            out[0] = lenOfData;
            System.arraycopy(kcvBytes,0,out,1,kcvBytes.length);
        }
        keyBytes = BCDHelper.stringToBcd(keyValue,keyValue.length());
        LogUtil.si(getClass(),"AIDL主密钥索引为:"+tmkId);
        LogUtil.si(getClass(),"AIDL master key index is:"+tmkId);
        LogUtil.si(getClass(),"AIDL主密钥kcv为:"+kcv);
        LogUtil.si(getClass(),"AIDL master key KCV is:"+kcv);
        if(kcvBytes != null) {
            LogUtil.si(getClass(),"AIDL主密钥kcv byte为:"+BCDHelper.bcdToString(kcvBytes,0,kcvBytes.length));
            LogUtil.si(getClass(),"AIDL master key KCV byte is:"+BCDHelper.bcdToString(kcvBytes,0,kcvBytes.length));
        }
        if(kcvBytes!=null){
            LogUtil.si(getClass(),"kcv不为null");
            LogUtil.si(getClass(),"KCV not null");
            if (PinpadBinder.this.LoadKeySM4(2, 61, 2, 62, keyBytes.length, keyBytes, 1, kcvBytes)) {
                return KeyTools.SaveKey(getKeyIndex(area, 2, tmkId),2,"havetlk&" + keyValue + "&" + kcv);
            }else{
                return false;
            }
        }else{
            LogUtil.si(getClass(),"kcv为null");
            LogUtil.si(getClass(),"kcv is null");
            if (PinpadBinder.this.LoadKeySM4(2, 61, 2, 62, keyBytes.length, keyBytes, 0, new byte[5])) {
                return KeyTools.SaveKey(getKeyIndex(area, 2, tmkId),2,"havetlk&" + keyValue);
            }else{
                return false;
            }
        }
    }

    /**
     * 根据区域id，主密钥id载入主密钥
     * @param area:区域id,范围为[1,60]
     * @param index:主密钥id
     * @param key:主密钥值
     */
    @JavascriptInterface
    public boolean loadMainKeyByArea(int area,int index,String key) throws Exception {
        // Loads a TMK given in the clear into slot 62 and persists it as plain hex, the form
        // LoadTmkOfArea's plain branch and UpdateMainKeyByArea expect. Success and failure are
        // reported through SysSetWriteKeyResult(0) or (2), and exceptions from that call are
        // ignored. On success, an upload record with algorithm flag 1 is saved and the TLK-upload
        // broadcast is sent. key must be non-null, because it is converted before any check.
        LogUtil.si(getClass(),"loadMainKeyByArea");
        validateMinNumber(area,"area",1);
        validateMaxNumber(area,"area",60);
        validateMinNumber(index,"index",1);
        validateMaxNumber(index,"index",1000);
        byte[] keyBytes = BCDHelper.stringToBcd(key,key.length());
        LogUtil.si(getClass(),"AIDL主密钥索引为:"+index);
        LogUtil.si(getClass(),"AIDL master key index is:"+index);
        if (PinpadBinder.this.LoadKey(0, 0, 2, 62, keyBytes.length, keyBytes, 0, new byte[5])) {
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            }catch (Exception e){
            }
            setAreaIndex(area, index, 2);
            // If persisting fails, the slot and the cache already hold the new key, but false is
            // returned and no upload record is written.
            if (KeyTools.SaveKey(getKeyIndex(area, 2, index), 2, key)) {
                KeyTools.SaveUploadKeyFile(3, 2,area,index,key,1);
                sTlk();
                return true;
            }
        }else{
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            }catch (Exception e){
            }
            return false;
        }
        return false;
    }

    /**
     * 根据区域id，主密钥id载入主密钥SM4
     * @param area:区域id,范围为[1,60]
     * @param index:主密钥id
     * @param key:主密钥值,长度为32
     */
    @JavascriptInterface
    public boolean loadMainKeySM4ByArea(int area,int index,String key) throws Exception {
        // Same as loadMainKeyByArea but uses the SM4 write, and the upload record carries
        // algorithm flag 2. It does not update the cache, and a failed write is not reported
        // through SysSetWriteKeyResult.
        LogUtil.si(getClass(),"loadMainKeySM4ByArea");
        validateMinNumber(area,"area",1);
        validateMaxNumber(area,"area",60);
        validateMinNumber(index,"index",1);
        validateMaxNumber(index,"index",1000);
        validateEqual(key.length(),"key.length()",32);
        byte[] keyBytes = BCDHelper.stringToBcd(key,key.length());
        LogUtil.si(getClass(),"AIDL主密钥索引为:"+index);
        LogUtil.si(getClass(),"AIDL master key index is:"+index);
        if (PinpadBinder.this.LoadKeySM4(0, 0, 2, 62, keyBytes.length, keyBytes, 0, new byte[5])) {
            try {
                mPosSecManager.SysSetWriteKeyResult(0);
            }catch (Exception e){
            }
            if(KeyTools.SaveKey(getKeyIndex(area, 2, index), 2, key)) {
                KeyTools.SaveUploadKeyFile(3, 2,area,index,key,2);
                sTlk();
                return true;
            }else{
                return false;
            }
        }else{
            return false;
        }
    }
    /**
     * 主密钥更新,新主密钥由原主密钥解密得到
     * @param area:区域id,范围为[1,60]
     * @param index:主密钥id
     * @param newKey:新的主密钥
     */
    @JavascriptInterface
    public boolean UpdateMainKeyByArea(int area,int index,String newKey) throws Exception {
        // Derives the new TMK from newKey and the stored plain TMK through DES.DES_3_ECB with mode
        // argument 1, then loads the result as a first load would. The stored entry is replaced,
        // so the next update treats the new key as the old one. getKeyIndex performs the only
        // range check on area and index, before the lookup.
        LogUtil.si(getClass(),"UpdateMainKeyByArea");
        validateNull(newKey,"key");
        String oldKey = KeyTools.GetKeyString(getKeyIndex(area,2,index),2);
        if(oldKey == null){
            throw new Exception("The main key is not loaded,unable to update,use the loadMainKeyByArea interface for the first time");
        }
        LogUtil.si(getClass(),"待更新key长度为 "+newKey.length());
        LogUtil.si(getClass(),"To update key length "+newKey.length());
        if(oldKey.startsWith("havetlk")){
            throw new Exception("This interface cannot support TMK updates with top-level TLK");
        }
        String result = DES.DES_3_ECB(newKey,oldKey,1);
        return loadMainKeyByArea(area,index,result);
    }

    /**
     * 主密钥更新SM4,新主密钥由原主密钥解密得到
     * @param area:区域id,范围为[1,60]
     * @param index:主密钥id
     * @param newKey:新的主密钥
     */
    @JavascriptInterface
    public boolean UpdateMainKeySM4ByArea(int area,int index,String newKey) throws Exception {
        // SMS4.decodeSMS4 receives newKey and the old key as bytes. The 32-character check keeps
        // newKey at 16 bytes; an old key stored through loadMainKeySM4ByArea passed the same
        // check.
        LogUtil.si(getClass(),"UpdateMainKeySM4ByArea");
        validateNull(newKey,"key");
        validateEqual(newKey.length(),"key.length()",32);
        String oldKey = KeyTools.GetKeyString(getKeyIndex(area,2,index),2);
        if(oldKey == null){
            throw new Exception("The main key is not loaded,unable to update,use the loadMainKeyByArea interface for the first time");
        }
        LogUtil.si(getClass(),"待更新key长度为 "+newKey.length());
        LogUtil.si(getClass(),"To update key length "+newKey.length());
        if(oldKey.startsWith("havetlk")){
            throw new Exception("This interface cannot support TMK updates with top-level TLK");
        }
        byte[] result = SMS4.decodeSMS4(BCDHelper.stringToBcd(newKey,newKey.length()),
                BCDHelper.stringToBcd(oldKey,oldKey.length()));
        return loadMainKeySM4ByArea(area,index,BCDHelper.bcdToString(result,0,result.length));
    }

    /**
     * 根据区域id载入MACkey
     * @param area:区域id范围为[1,60]
     * @param mkid:mac密钥id
     * @param keyValue:mac密钥
     * @param kcv:mac密钥校验值
     */
    @JavascriptInterface
    public boolean loadMacKeyByArea(int area,int mkid,String keyValue,String kcv) throws Exception {
        // Loads a TAK wrapped under the TMK (area, mkid). The TMK is brought into slot 62, then
        // the TAK is written twice under it, to 4/60 for the hardware MAC and to 5/57, which the
        // software MAC and the type-3 data paths use. The value is persisted still wrapped, so
        // LoadTakOfArea repeats the same unwrapping later. The calling package is added as an
        // owner.
        LogUtil.si(getClass(),"loadWorkKey");
        validateNull(keyValue,"keyValue");
        if(keyValue.length()%2 > 0){
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        validateMinNumber(area,"area",1);
        validateMaxNumber(area,"area",60);
        validateMinNumber(mkid,"mkid",1);
        validateMaxNumber(mkid,"mkid",1000);
        if(LoadTmkOfArea(area,mkid)) {
            if(kcv!=null){
                byte[] keyBytes = BCDHelper.stringToBcd(keyValue,keyValue.length());
                byte[] kcvBytes = BCDHelper.stringToBcd(kcv,kcv.length());
                // If the second write fails, the first slot has already been updated, but the
                // cache and storage stay unchanged.
                if (!LoadKey(2, 62, 4, 60, keyBytes.length, keyBytes, 1, kcvBytes)) {
                    return false;
                }
                if (!LoadKey(2, 62, 5, 57, keyBytes.length, keyBytes, 1, kcvBytes)) {
                    return false;
                }
                setAreaIndex(area, mkid, 4);
                // The owner is added before SaveKey runs, so a failed save still leaves the
                // calling package listed as owner.
                addKeyOwner(area,mkid,4, GlobalTransData.getInstance().appPackageName);
                //保存密钥
                return KeyTools.SaveKey(getKeyIndex(area,4,mkid),4,keyValue);
            }else{
                byte[] keyBytes = BCDHelper.stringToBcd(keyValue,keyValue.length());
                if (!LoadKey(2, 62, 4, 60, keyBytes.length, keyBytes, 0, new byte[5])) {
                    return false;
                }
                if (!LoadKey(2, 62, 5, 57, keyBytes.length, keyBytes, 0, new byte[5])) {
                    return false;
                }
                setAreaIndex(area, mkid, 4);
                addKeyOwner(area,mkid,4, GlobalTransData.getInstance().appPackageName);
                //保存密钥
                return KeyTools.SaveKey(getKeyIndex(area,4,mkid),4,keyValue);
            }
        }
        return false;
    }


    /**
     * SM4 form of loadMacKeyByArea. masterKey is used as the check value (usage 1 when non-null),
     * and the cache is never updated.
     */
    @JavascriptInterface
    public boolean loadMacKeySM4ByArea(int area, int mkid, String keyValue, String masterKey) throws Exception {
        LogUtil.si(getClass(), "loadWorkKey");
        // Check key validity
        validateNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }

        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);

        if (LoadTmkSM4OfArea(area, mkid)) {    // According to TMK in the current area
            // Key type 4 is the MAC key (TAK)
            if (masterKey != null) {
                byte[] masterKeyBytes = BCDHelper.stringToBcd(keyValue,keyValue.length
                        ());
                byte[] byteKeyVerify = BCDHelper.stringToBcd(masterKey, masterKey
                        .length());
                boolean ret = false;
                ret = LoadKeySM4(2, 62, 4, 60, masterKeyBytes.length, masterKeyBytes, 1, byteKeyVerify);
                if (!ret) {
                    return false;
                }
                ret = LoadKeySM4(2, 62, 5, 57, masterKeyBytes.length, masterKeyBytes, 1, byteKeyVerify);
                if (!ret) {
                    return false;
                }
                addKeyOwner(area, mkid, 4, GlobalTransData.getInstance().appPackageName);
                return KeyTools.SaveKey(getKeyIndex(area, 4, mkid), 4,
                        keyValue);
            } else {
                byte[] masterKeyBytes = BCDHelper.stringToBcd(keyValue,keyValue.length()
                        );
                boolean ret = false;
                ret = LoadKeySM4(2, 62, 4, 60, masterKeyBytes.length, masterKeyBytes, 0, new byte[5]);
                if (!ret) {
                    return false;
                }
                ret = LoadKeySM4(2, 62, 5, 57, masterKeyBytes.length, masterKeyBytes, 0, new byte[5]);
                if (!ret) {
                    return false;
                }
                addKeyOwner(area, mkid, 4, GlobalTransData.getInstance().appPackageName);
                return KeyTools.SaveKey(getKeyIndex(area, 4, mkid), 4,
                        keyValue);
            }
        } else {
            return false;
        }
    }

    /**
     * Loads a TPK wrapped under the TMK into 3/63, which PIN entry uses, and into 5/58, which
     * encryptDataByArea type 1 uses. masterKey serves as the check value. The wrapped value is
     * persisted and later reloaded by LoadTpkOfArea.
     */
    @JavascriptInterface
    public boolean loadPinKeyByArea(int area, int mkid, String keyValue, String masterKey) throws Exception {
        LogUtil.si(getClass(), "loadPinKeyByArea");
        // Check key validity
        validateNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }

        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);

        if (LoadTmkOfArea(area, mkid)) {    // According to TMK in the current area
            // Key type 3 is the PIN key (TPK)
            if (masterKey != null) {
                byte[] masterKeyBytes = BCDHelper.stringToBcd(keyValue,keyValue.length
                        ());
                byte[] byteKeyVerify = BCDHelper.stringToBcd(masterKey, masterKey
                        .length());
                boolean ret = false;
                ret = LoadKey(2, 62, 3, 63, masterKeyBytes.length, masterKeyBytes, 1, byteKeyVerify);
                if (!ret) {
                    return false;
                }
                ret = LoadKey(2, 62, 5, 58, masterKeyBytes.length,
                        masterKeyBytes, 1, byteKeyVerify);
                if (!ret) {
                    return false;
                }
                setAreaIndex(area, mkid, 3);
                addKeyOwner(area, mkid, 3, GlobalTransData.getInstance().appPackageName);
                return KeyTools.SaveKey(getKeyIndex(area, 3, mkid), 3,
                        keyValue);
            } else {
                byte[] masterKeyBytes = BCDHelper.stringToBcd(keyValue,keyValue.length
                        ());
                boolean ret = false;
                ret = LoadKey(2, 62, 3, 63, masterKeyBytes.length, masterKeyBytes, 0, new byte[5]);
                if (!ret) {
                    return false;
                }
                ret = LoadKey(2, 62, 5, 58, masterKeyBytes.length,
                        masterKeyBytes, 0, new byte[5]);
                if (!ret) {
                    return false;
                }
                setAreaIndex(area, mkid, 3);
                addKeyOwner(area, mkid, 3, GlobalTransData.getInstance().appPackageName);
                return KeyTools.SaveKey(getKeyIndex(area, 3, mkid), 3,
                        keyValue);
            }
        } else {
            return false;
        }

    }

    /**
     * SM4 form of loadPinKeyByArea. It performs the same two writes and the owner update, but no
     * cache update.
     */
    @JavascriptInterface
    public boolean loadPinKeySM4ByArea(int area, int mkid, String keyValue, String masterKey) throws Exception {
        LogUtil.si(getClass(), "loadPinKeyByArea");
        // Check key validity
        validateNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }

        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);

        if (LoadTmkSM4OfArea(area, mkid)) {    // According to TMK in the current area
            // Key type 3 is the PIN key (TPK)
            if (masterKey != null) {
                byte[] masterKeyBytes = BCDHelper.stringToBcd(keyValue,keyValue.length
                        ());
                byte[] byteKeyVerify = BCDHelper.stringToBcd(masterKey, masterKey
                        .length());
                boolean ret = false;
                ret = LoadKeySM4(2, 62, 3, 63, masterKeyBytes.length, masterKeyBytes, 1, byteKeyVerify);
                if (!ret) {
                    return false;
                }
                ret = LoadKeySM4(2, 62, 5, 58, masterKeyBytes.length,
                        masterKeyBytes, 1, byteKeyVerify);
                if (!ret) {
                    return false;
                }
                addKeyOwner(area, mkid, 3, GlobalTransData.getInstance().appPackageName);
                return KeyTools.SaveKey(getKeyIndex(area, 3, mkid), 3,
                        keyValue);
            } else {
                byte[] masterKeyBytes = BCDHelper.stringToBcd(keyValue,keyValue.length
                        ());
                boolean ret = false;
                ret = LoadKeySM4(2, 62, 3, 63, masterKeyBytes.length, masterKeyBytes, 0, new byte[5]);
                if (!ret) {
                    return false;
                }
                ret = LoadKeySM4(2, 62, 5, 58, masterKeyBytes.length,
                        masterKeyBytes, 0, new byte[5]);
                if (!ret) {
                    return false;
                }
                addKeyOwner(area, mkid, 3, GlobalTransData.getInstance().appPackageName);
                return KeyTools.SaveKey(getKeyIndex(area, 3, mkid), 3,
                        keyValue);
            }
        } else {
            return false;
        }

    }

    /**
     * Loads the data key wrapped under the TMK into 6/59, read by the data-key kcv getters, and
     * into 5/56, used by encryptDataByArea type 2 and the magnetic-track methods. masterKey is the
     * check value. Success is recorded as cache type 6.
     */
    @JavascriptInterface
    public boolean loadTDKeyByArea(int area, int mkid, String keyValue, String masterKey) throws Exception {
        LogUtil.si(getClass(), "loadTDKeyByArea");
        // Check key validity
        validateNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }

        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);

        if (LoadTmkOfArea(area, mkid)) {    // According to TMK in the current area
            // Key type 6 is the data key (TDK)
            if (masterKey != null) {
                byte[] masterKeyBytes = BCDHelper.stringToBcd(keyValue,keyValue.length
                        ());
                byte[] byteKeyVerify = BCDHelper.stringToBcd(masterKey, masterKey
                        .length());
                boolean ret = false;

                ret = LoadKey(2, 62, 6, 59, masterKeyBytes.length, masterKeyBytes, 1, byteKeyVerify);
                if (!ret) {
                    return false;
                }
                ret = LoadKey(2, 62, 5, 56, masterKeyBytes.length, masterKeyBytes, 1, byteKeyVerify);
                if (!ret) {
                    return false;
                }
                setAreaIndex(area, mkid, 6);
                addKeyOwner(area, mkid, 6, GlobalTransData.getInstance().appPackageName);
                return KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6,
                        keyValue);
            } else {
                byte[] masterKeyBytes = BCDHelper.stringToBcd(keyValue,keyValue.length
                        ());
                boolean ret = false;

                ret = LoadKey(2, 62, 6, 59, masterKeyBytes.length, masterKeyBytes, 0, new byte[5]);
                if (!ret) {
                    return false;
                }
                ret = LoadKey(2, 62, 5, 56, masterKeyBytes.length, masterKeyBytes, 0, new byte[5]);
                if (!ret) {
                    return false;
                }
                setAreaIndex(area, mkid, 6);
                addKeyOwner(area, mkid, 6, GlobalTransData.getInstance().appPackageName);
                return KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6,
                        keyValue);
            }
        } else {
            return false;
        }

    }

    /**
     * SM4 form of loadTDKeyByArea. It performs the same slots and owner update, but no cache
     * update.
     */
    @JavascriptInterface
    public boolean loadTDKeySM4ByArea(int area, int mkid, String keyValue, String masterKey) throws Exception {
        LogUtil.si(getClass(), "loadTDKeyByArea");
        // Check key validity
        validateNull(keyValue, "keyValue");
        if (keyValue.length() % 2 > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }

        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);

        if (LoadTmkSM4OfArea(area, mkid)) {    // According to TMK in the current area
            // Key type 6 is the data key (TDK)
            if (masterKey != null) {
                byte[] masterKeyBytes = BCDHelper.stringToBcd(keyValue,keyValue.length
                        ());
                byte[] byteKeyVerify = BCDHelper.stringToBcd(masterKey, masterKey
                        .length());
                boolean ret = false;

                ret = LoadKeySM4(2, 62, 6, 59, masterKeyBytes.length, masterKeyBytes, 1, byteKeyVerify);
                if (!ret) {
                    return false;
                }
                ret = LoadKeySM4(2, 62, 5, 56, masterKeyBytes.length, masterKeyBytes, 1, byteKeyVerify);
                if (!ret) {
                    return false;
                }
                addKeyOwner(area, mkid, 6, GlobalTransData.getInstance().appPackageName);
                return KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6,
                        keyValue);
            } else {
                byte[] masterKeyBytes = BCDHelper.stringToBcd(keyValue,keyValue.length
                        ());
                boolean ret = false;

                ret = LoadKeySM4(2, 62, 6, 59, masterKeyBytes.length, masterKeyBytes, 0, new byte[5]);
                if (!ret) {
                    return false;
                }
                ret = LoadKeySM4(2, 62, 5, 56, masterKeyBytes.length, masterKeyBytes, 0, new byte[5]);
                if (!ret) {
                    return false;
                }
                addKeyOwner(area, mkid, 6, GlobalTransData.getInstance().appPackageName);
                return KeyTools.SaveKey(getKeyIndex(area, 6, mkid), 6,
                        keyValue);
            }
        } else {
            return false;
        }

    }

    /**
     * Loads the SN key into slot 6/64 through the SM4 writer. The key is given in the clear as hex
     * whose length is a multiple of 16 (for example, 32 characters give 16 bytes). On success it
     * sets the write flag and stores the hex at KeyTools (1, 16), where format, the sensor
     * receiver and loadSnk look for it. The stored copy is written only after a successful
     * hardware write, and the save result is ignored.
     */
    public boolean loadSnKey(String dataSn) throws Exception {

        if ((dataSn == null) || (!(dataSn.length() % 16 == 0))) {
            LogUtil.se(getClass(), "序列号密钥格式错误！");
            LogUtil.se(getClass(), "Key format error of serial number!");
            throw new Exception("Key format error of serial number!");
        }

        // 发送数据的二进制流
        byte[] dataByte = BCDHelper.stringToBcd(dataSn,dataSn.length());

        boolean ret = LoadKeySM4(0, 0, 6, 64, dataByte.length, dataByte,
                0, new byte[] { (byte) 0x00, (byte) 0x00, (byte)
                0x00, (byte) 0x00, (byte) 0x00 });
        if (ret) {
            LogUtil.si(getClass(), "序列号密钥载入成功！");
            LogUtil.si(getClass(), "Serial number key loaded successfully!");
        } else {
            LogUtil.se(getClass(), "序列号密钥载入失败！");
            LogUtil.se(getClass(), "Serial number key load failed!");
            return ret;
        }
        try {
            // A validateSdkVersion failure only skips the flag; the load still counts as success.
            validateSdkVersion("2.1.26_20170608");
            // SN Key load successfully flag
            mPosSecManager.PedSetWriteKeyResult(1, 0);
        } catch (Exception e) {

        }

        KeyTools.SaveKey(0x01, 16, dataSn);

        return ret;
    }

    /**
     * Reloads the SN key from storage and normalises apkSn through AppTools.getFixedDeviceSn. It
     * then runs the 16-byte-block MAC over the bytes of apkSn + dataSn. The 8 returned bytes are
     * ASCII hex characters, so the String holds 8 hex characters. Any error inside the MAC step is
     * printed and gives null.
     */
    public String getEncryptedUniqueCode(String apkSn, String dataSn) throws Exception {
        if ((apkSn == null) || (dataSn == null)) {
            LogUtil.se(getClass(), "getEncryptedUniqueCode数据不对");
            LogUtil.se(getClass(), "getEncryptedUniqueCode data is not correct");
            throw new Exception("getEncryptedUniqueCode data is not correct");
        }
        boolean loadSnk = loadSnk();
        if (!loadSnk) {
            throw new Exception("Load the sn key error");
        }
        apkSn = AppTools.getFixedDeviceSn(apkSn);
        // 要计算 MAC 的数据
        byte byteDataSendTmp[] = null;
        try {
            byteDataSendTmp = macSM4(apkSn + dataSn);
            LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString
                    (byteDataSendTmp, byteDataSendTmp.length));
            LogUtil.si(getClass(), "Calculate the data after the MAC：" + BCDHelper
                    .hex2DebugHexString(byteDataSendTmp, byteDataSendTmp.length));
            return new String(byteDataSendTmp);
        } catch (Exception e) {
           e.printStackTrace();
        }

        return null;

    }


    /**
     * 用序列号密钥（索引 0x40）加密十六进制数据
     */
    public String encryptDataBySnKey(String info) throws Exception {

        byte[] encrypted = new byte[info.length() / 2 + info.length() % 2];
        byte[] bytes = BCDHelper.stringToBcd(info, info.length());
        int ret = -1;

        LogUtil.si(getClass(), "bcdData[" + bytes.length + "] :" + BCDHelper
                        .hex2DebugHexString(bytes, bytes.length));

        byte returnBytes[] = new byte[bytes.length];
        // Encrypts with slot 0x40 (64), where loadSnKey and loadSnk put the SN key, in mode 1. The
        // output has the input's byte length, so 32 characters in give 32 characters out. The
        // hardware result is only logged, not checked.
        ret = spdev.PedDes(0x40, bytes.length, bytes, returnBytes, 1);// returnBytes 是加密后的数据
        LogUtil.si(getClass(), "加密返回值为 " + ret);
        LogUtil.si(getClass(), "The encrypted return value is " + ret);
        return BCDHelper.bcdToString(returnBytes, 0, returnBytes.length);
    }

    /**
     * 用序列号密钥计算唯一标识
     */
    private byte[] macSM4(String dataSn) throws Exception {
        // 要计算 MAC 的数据
        LogUtil.si(getClass(), "唯一标识计算数据 " + dataSn);
        LogUtil.si(getClass(), "Unique identification of calculated data  " + dataSn);
        // The text's bytes use the platform default charset. For hex and digit strings these are
        // the plain ASCII codes.
        byte[] inputBytes = dataSn.getBytes();

        return macSM4(inputBytes);
    }

    /**
     * 按16字节分组异或后，用序列号密钥两次加密得到唯一标识
     */
    private byte[] macSM4(byte[] inputBytes) throws Exception {
        // 要计算 MAC 的数据
        LogUtil.si(getClass(), "唯一标识计算数据bytes " + BCDHelper.bcdToString(inputBytes, 0,
                inputBytes.length));
        LogUtil.si(getClass(), "The unique identification of the calculated data bytes  " +
                BCDHelper.bcdToString(inputBytes, 0, inputBytes.length));

        byte byteDataSendTmp[] = inputBytes;
        // Number of 16-byte blocks, rounded up. For example, 20 bytes give 2 blocks. The last
        // block is copied into a fresh zero array, so it is zero-filled; earlier blocks are copied
        // whole.
        int count = (byteDataSendTmp.length + 15) / 16;
        byte[] returnBytes = null;
        int offset = 0;
        for (int i = 0; i < count; i++) {
            byte[] bytes = new byte[16];
            if (i != (count - 1)) {
                System.arraycopy(byteDataSendTmp, offset, bytes, 0, 16);
                offset += 16;
            } else {
                System.arraycopy(byteDataSendTmp, offset, bytes, 0, byteDataSendTmp.length - offset);
            }
            // 异或运算
            if (i != 0) {
                returnBytes = PSAM.XOR(returnBytes, bytes);
            } else {
                returnBytes = bytes;
            }
        }
        //前64位
        LogUtil.si(getClass(), "TM2--edate:" + PSAM.bytes2HexString(returnBytes));
        // tm2 holds the 32 ASCII hex characters of the 16-byte XOR; for example, byte 0xAB
        // contributes 'A', 'B' (0x41, 0x42). tm3 re-encodes the first 16 of those characters as
        // hex, so the first encryption sees 16 bytes. The second encryption sees its output XORed
        // with characters 16 to 31.
        byte[] tm2 = PSAM.bytes2HexString(PSAM.subByte(returnBytes, 0, 16))
                .getBytes();
        LogUtil.si(getClass(), "TM2:" + PSAM.bytes2HexString(tm2));
        String tm3 = PSAM.bytes2HexString(PSAM.subByte(tm2, 0, 16));
        LogUtil.si(getClass(), "TM3:" + tm3);

        //TM3 64位加密
        String s = encryptDataBySnKey(tm3);
        LogUtil.si(getClass(), "TM4--das:" + s);
        byte[] das = PSAM.hexString2Bytes(s);
        LogUtil.si(getClass(), "TM4:" + PSAM.bytes2HexString(das));
        //TM4 和TM2 后64位异或
        byte[] xor = PSAM.XOR(das, PSAM.subByte(tm2, 16, 32));

        //TM5 加密
        String TM5 = encryptDataBySnKey(PSAM.bytes2HexString(xor));
        LogUtil.si(getClass(), "TM5:" + TM5);

        // The result is the first 8 ASCII characters of the final hex text, not 8 binary bytes.
        byte[] s1 = TM5.getBytes();
        s1 = PSAM.subByte(s1, 0, 8);
        return s1;
    }

    /**
     * 加载区域主密钥
     *
     * @return
     */
    private boolean LoadTlkOfArea(int area) throws Exception {
        // Area 0 is the cache's "nothing loaded" value and is never valid, so it returns false
        // before validation instead of throwing. Areas outside 1..60 do throw.
        if (area == 0) {
            return false;
        }
        if (getPedKeyExist(area, 0, 1)) {
            // TLK 已经存在
            return true;
        }

        // 不同区域从SP中读取对应的主密钥
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        // 获取到TLK
        String dataString = KeyTools.GetKeyString(area, 1);
        LogUtil.see(getClass(), area + "Regional TLK exists = " + (dataString != null));
        if (dataString != null) {
            // TLK属于区域密钥，不需要对应ID
            byte[] dataByte = BCDHelper.stringToBcd(dataString, dataString.length());
            boolean ret = false;
            // The stored hex is written in the clear into slot 2/61 with usage 0 and a zeroed
            // five-byte check buffer. setAreaIndex type 1 then drops every other cached flag.
            ret = LoadKey(0, 0, 2, 61, dataByte.length, dataByte, 0, new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,});
            if (ret) {
                LogUtil.see(getClass(), area + "LoadTlkOfArea success");
                setAreaIndex(area, 0, 1);
                return true;
            }
        }
        LogUtil.see(getClass(), area + "LoadTlkOfArea fail");
        return false;
    }

    /**
     * Unlike LoadTlkOfArea, there is no area-0 shortcut and no cache: the TLK is rewritten on
     * every call, and the cache is left as it was.
     */
    private boolean LoadTlkSM4OfArea(int area) throws Exception {
        // 不同区域从SP中读取对应的主密钥
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        // 获取到TLK
        String dataString = KeyTools.GetKeyString(area, 1);
        LogUtil.si(getClass(), area + "区域TLK存在 = " + (dataString != null));
        LogUtil.si(getClass(), area + "Regional TLK exists = " + (dataString != null));

        if (dataString != null) {
            // TLK 属于区域密钥，不需要对应ID
            byte[] dataByte = BCDHelper.stringToBcd(dataString, dataString.length());
            boolean ret = false;
            ret = LoadKeySM4(0, 0, 2, 61, dataByte.length, dataByte, 0, new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,});
            if (ret) {
                return true;
            }
        }

        return false;
    }

    /**
     * 加载区域工作密钥
     *
     * @return
     */
    private boolean LoadTmkOfArea(int area, int mkid) throws Exception {
        // Area 0 returns false before validation; other out-of-range values throw. A cache hit
        // skips storage entirely. Otherwise the stored entry decides the source slot, and only a
        // successful write updates the cache. A missing entry returns false.
        if (area == 0) {
            return false;
        }

        // 不同区域从SP中读取对应的工作密钥
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);

        if (getPedKeyExist(area, mkid, 2)) {
            // 工作密钥已经存在
            return true;
        }

        int keyIndex = getKeyIndex(area, 2, mkid);

        String dataString = KeyTools.GetKeyString(keyIndex, 2);
        LogUtil.see(getClass(), area + "区域TMK存在 = " + (dataString != null));
        LogUtil.see(getClass(), area + "Regional TMK exists = " + (dataString != null));
        if (dataString != null) {
            // "havetlk&<TMK>[&<check value>]": TMK encrypted under the area TLK
            if (dataString.startsWith("havetlk")) {

                // The TLK result is ignored here; only the TMK write below decides success.
                LoadTlkOfArea(area);
                String[] tmklist = dataString.split("&");
                LogUtil.see(getClass(), "tmklist.length = " + tmklist.length);
                LogUtil.see(getClass(), "tmklist.toString = " + tmklist.toString());

                // "havetlk&<key>&<kcv>" splits into three parts and is written with usage 1 and
                // the kcv. "havetlk&<key>" splits into two parts and is written with usage 0. Any
                // other part count returns false without writing.
                if (tmklist.length == 3) {
                    LogUtil.see(getClass(), "tmklist[0] = " + tmklist[0]);
                    LogUtil.see(getClass(), "tmklist[1].length = " + tmklist[1].length());
                    LogUtil.see(getClass(), "tmklist[2] = " + tmklist[2]);
                    byte[] dataByte = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
                    byte[] checkbytes = BCDHelper.stringToBcd(tmklist[2], tmklist[2].length());
                    boolean ret = LoadKey(2, 61, 2, 62, dataByte.length,
                            dataByte, 1, checkbytes);
                    if (ret) {
                        setAreaIndex(area, mkid, 2);
                        return true;
                    }
                } else if (tmklist.length == 2) {
                    LogUtil.see(getClass(), "tmklist[0] = " + tmklist[0]);
                    LogUtil.see(getClass(), "tmklist[1].length = " + tmklist[1].length());
                    byte[] dataByte = BCDHelper.stringToBcd(tmklist[1], tmklist[1].length());
                    boolean ret = LoadKey(2, 61, 2, 62, dataByte.length,
                            dataByte, 0, new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,});
                    if (ret) {
                        setAreaIndex(area, mkid, 2);
                        return true;
                    }
                } else {
                    return false;
                }
            } else {
                byte[] dataByte = BCDHelper.stringToBcd(dataString, dataString.length());
                boolean ret = LoadKey(0, 0, 2, 62, dataByte
                        .length, dataByte, 0, new byte[]{(byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,});
                if (ret) {
                    setAreaIndex(area, mkid, 2);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * SM4区域工作密钥加载
     *
     * @param area
     * @param keyIdx
     * @return
     * @throws Exception
     */
    private boolean LoadTmkSM4OfArea(int area, int keyIdx) throws Exception {
        // 不同区域从SP中读取对应的工作密钥
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(keyIdx, "mkid", 1);
        validateMaxNumber(keyIdx, "mkid", 1000);

        // Reads the same storage forms as LoadTmkOfArea but with no cache lookup or update, so
        // every SM4 operation rewrites slot 62.
        int index = getKeyIndex(area, 2, keyIdx);

        String dataString = KeyTools.GetKeyString(index, 2);
        LogUtil.si(getClass(), area + "区域TMK存在 = " + (dataString != null));
        LogUtil.si(getClass(), area + "Regional TMK exists = " + (dataString != null));

        if (dataString != null) {
            if (dataString.startsWith("havetlk")) {
                LoadTlkSM4OfArea(area);
                String[] tmklist = dataString.split("&");

                if (tmklist.length == 3) {
                    byte[] dataByte = BCDHelper.stringToBcd(tmklist[1], tmklist[1]
                            .length());
                    byte[] checkbytes = BCDHelper.stringToBcd(tmklist[2],
                            tmklist[2].length());
                    boolean ret = LoadKeySM4(2, 61, 2, 62, dataByte
                            .length, dataByte, 1, checkbytes);
                    if (ret) {
                        return true;
                    }
                } else if (tmklist.length == 2) {
                    byte[] dataByte = BCDHelper.stringToBcd(tmklist[1], tmklist[1]
                            .length());
                    boolean ret = LoadKeySM4(2, 61, 2, 62, dataByte
                                    .length, dataByte, 0, new byte[]{(byte)
                                    0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, });
                    if (ret) {
                        return true;
                    }
                } else {
                    return false;
                }
            } else {
                byte[] dataByte = BCDHelper.stringToBcd(dataString, dataString.length());
                boolean ret = LoadKeySM4(0, 0, 2, 62, dataByte
                        .length, dataByte, 0, new byte[]{(byte) 0x00,
                        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,});
                if (ret) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 加载区域工作密钥
     *
     * @param area
     * @return
     */
    private boolean LoadTakOfArea(int area, int mkid) throws Exception {
        // Reloads the TAK of (area, mkid) from its stored wrapped form into 5/57 and 4/60. When
        // the TMK cannot be loaded this throws instead of returning false; a missing or empty
        // stored TAK returns false.
        if (area == 0) {
            return false;
        }
        if (getPedKeyExist(area, mkid, 4)) {
            // 工作密钥已经存在
            return true;
        }
        // 获取区域TMK
        if (LoadTmkOfArea(area, mkid)) {
            LogUtil.see(getClass(), "Load TMK success");
            // 不同区域从SP中读取对应的工作密钥
            String dataString = KeyTools.GetKeyString(getKeyIndex(area, 4, mkid), 4);
            if (dataString == null || dataString.isEmpty())
                return false;
            byte[] dataByte = BCDHelper.stringToBcd(dataString, dataString.length());
            LogUtil.see(getClass(), "TAK length = " + dataString.length());
            // Only the 4/60 write decides the result. A failed 5/57 write still counts as loaded
            // and is cached.
            LoadKey(2, 62, 5, 57, dataByte.length, dataByte,
                    0, new byte[]{(byte) 0x00,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,});

            boolean ret = LoadKey(2, 62, 4, 60, dataByte
                    .length, dataByte, 0, new byte[]{(byte) 0x00,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,});
            LogUtil.see(getClass(), "ret = " + ret);
            if (ret) {
                setAreaIndex(area, mkid, 4);
                return true;
            }
        } else {
            throw new Exception("Failed to load TMK");
        }
        return false;
    }

    /**
     * SM4区域工作密钥加载
     *
     * @param area
     * @param keyIdx
     * @return
     * @throws Exception
     */
    private boolean LoadTakSM4OfArea(int area, int keyIdx) throws Exception {
        // 获取SM4密钥
        if (LoadTmkSM4OfArea(area, keyIdx)) {
            // 不同区域从SP中读取对应的工作密钥
            String dataString = KeyTools.GetKeyString(getKeyIndex(area, 4, keyIdx), 4);
            // Needs a stored TAK, because no empty check is made. There is no cache either, so
            // both slots are rewritten on every call. As in LoadTakOfArea, only the 4/60 write
            // decides the result.
            byte[] dataByte = BCDHelper.stringToBcd(dataString, dataString.length());
            LoadKeySM4(2, 62, 5, 57, dataByte.length, dataByte,
                    0, new byte[]{(byte) 0x00,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,});

            boolean ret = LoadKeySM4(2, 62, 4, 60, dataByte
                    .length, dataByte, 0, new byte[]{(byte) 0x00,
                    (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,});
            if (ret) {
                return true;
            }
        } else {
            throw new Exception("Failed to load TMK");
        }
        return false;
    }

    /**
     * Reloads the TPK into 5/58 and 3/63. A TMK failure also reports -13 to the EMV kernel as the
     * online PIN result before throwing, the same value inputOnlinePinByArea reports when its own
     * load fails. An empty stored TPK returns false, and only the 3/63 write decides the result.
     */
    private boolean LoadTpkOfArea(int currentArea, int mkid) throws Exception {
        if (currentArea == 0) {
            return false;
        }

        if (getPedKeyExist(currentArea, mkid, 3)) {
            return true;
        }

        if (!LoadTmkOfArea(currentArea, mkid)) {
            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
            throw new Exception("Failed to load TMK");
        }
        String clearTpk = KeyTools.GetKeyString(getKeyIndex(currentArea, 3, mkid), 3);
        if (clearTpk.isEmpty()) {
            return false;
        }
        byte[] clearTpkByte = BCDHelper.stringToBcd(clearTpk, clearTpk.length());

        LoadKey(0x02, 0x3E, 5, 0x3A, clearTpkByte.length, clearTpkByte, 0, new byte[]{0, 0, 0, 0, 0});
        if (LoadKey(0x02, 0x3E, 3, 0x3f, clearTpkByte.length, clearTpkByte, 0, new byte[]{0, 0, 0, 0, 0})) {
            setAreaIndex(currentArea, mkid, 3);
        } else {
            return false;
        }
        return true;
    }

    /**
     * SM4 form with no cache, no empty check and no EMV result. The stored TPK must exist.
     */
    private boolean LoadTpkSM4OfArea(int currentArea, int mkid) throws Exception {
        if (!LoadTmkSM4OfArea(currentArea, mkid)) {
            throw new Exception("Failed to load TMK");
        }

        String clearTpk = KeyTools.GetKeyString(getKeyIndex(currentArea, 3, mkid), 3);
        byte[] clearTpkByte = BCDHelper.stringToBcd(clearTpk, clearTpk.length());

        LoadKeySM4(0x02, 0x3E, 5, 0x3A, clearTpkByte.length, clearTpkByte, 0, new byte[]{0, 0, 0, 0, 0});
        if (LoadKeySM4(0x02, 0x3E, 3, 0x3f, clearTpkByte.length, clearTpkByte, 0, new byte[]{0, 0, 0, 0, 0})) {
            return true;
        }

        return false;
    }


    /**
     * Reloads the data key into 5/56 (0x38) and 6/59 (0x3B) and records it as cache type 6.
     * Failures behave as in LoadTpkOfArea, except that no EMV result is set.
     */
    private boolean LoadTekOfArea(int currentArea, int mkid) throws Exception {
        if (currentArea == 0) {
            return false;
        }
        if (getPedKeyExist(currentArea, mkid, 6)) {
            return true;
        }

        if (!LoadTmkOfArea(currentArea, mkid)) {
            throw new Exception("Failed to load TMK");
        }

        String clearTpk = KeyTools.GetKeyString(getKeyIndex(currentArea, 6, mkid), 6);

        if (clearTpk.isEmpty()) {
            return false;
        }
        byte[] clearTpkByte = BCDHelper.stringToBcd(clearTpk, clearTpk.length());

        LoadKey(0x02, 0x3E, 5, 0x38, clearTpkByte.length, clearTpkByte, 0, new byte[]{0, 0, 0, 0, 0});
        if (LoadKey(0x02, 0x3E, 6, 0x3B, clearTpkByte.length, clearTpkByte, 0, new byte[]{0, 0, 0, 0, 0})) {
            setAreaIndex(currentArea, mkid, 6);
        } else {
            return false;
        }
        return true;
    }

    /**
     * SM4 form of LoadTekOfArea with no cache and no empty check. The 6/59 write decides the
     * result.
     */
    private boolean LoadTekSM4OfArea(int currentArea, int mkid) throws Exception {
        if (!LoadTmkSM4OfArea(currentArea, mkid)) {
            throw new Exception("Failed to load TMK");
        }

        String clearTpk = KeyTools.GetKeyString(getKeyIndex(currentArea, 6, mkid), 6);

        byte[] clearTpkByte = BCDHelper.stringToBcd(clearTpk, clearTpk.length());

        LoadKeySM4(0x02, 0x3E, 5, 0x38, clearTpkByte.length, clearTpkByte, 0, new byte[]{0, 0, 0, 0, 0});
        if (LoadKeySM4(0x02, 0x3E, 6, 0x3B, clearTpkByte.length, clearTpkByte, 0, new byte[]{0, 0, 0, 0, 0})) {
            return true;
        }
        return false;
    }

    /**
     * Writes a clear TLK into slot 0x3D (61) with PedWriteTMK, then records it: cache type 1 for
     * the area, KeyTools under the area alone, write result 0, an upload record with algorithm
     * flag 1, and the TLK-upload broadcast. A failed write reports 2 and stores nothing. Because
     * type 1 clears the TMK and work-key flags, the next use of any TMK reloads it under the new
     * TLK.
     */
    private boolean loadTlk(int currentArea, String keyBody) throws Exception {
        if (keyBody == null) {
            return false;
        }

        validateNull(keyBody, "key");
        byte[] clearTlkByte = BCDHelper.stringToBcd(keyBody, keyBody.length());
        int ret = spdev.PedWriteTMK(clearTlkByte, 0x3D, clearTlkByte.length);
        if (ret != 0) {
            LogUtil.si(getClass(),"载入主密钥失败 " + ret);
            LogUtil.si(getClass(),"Failed to load the main key " + ret);
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {

            }
            return false;
        }
        setAreaIndex(currentArea, 0, 1);
        KeyTools.SaveKey(currentArea, 1, keyBody);

        try {
            mPosSecManager.SysSetWriteKeyResult(0);
        } catch (Exception e) {
        }
        KeyTools.SaveUploadKeyFile(3, 1, currentArea, 0, keyBody, 1);
        sTlk();
        return true;
    }

    /**
     * SM4 form written with PedWriteTMKSM4. It records algorithm flag 2 in the upload record and
     * does not touch the cache.
     */
    private boolean loadTlkSM4(int currentArea, String keyBody) throws Exception {
        if (keyBody == null) {
            return false;
        }

        validateNull(keyBody, "key");
        byte[] clearTlkByte = BCDHelper.stringToBcd(keyBody, keyBody.length());
        int ret = spdev.PedWriteTMKSM4(clearTlkByte, 0x3D, clearTlkByte.length);
        if (ret != 0) {
            LogUtil.si(getClass(),"载入主密钥失败 " + ret);
            LogUtil.si(getClass(),"Failed to load the main key " + ret);
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {
            }
            return false;
        }

        KeyTools.SaveKey(currentArea, 1, keyBody);

        try {
            mPosSecManager.SysSetWriteKeyResult(0);
        } catch (Exception e) {
        }
        KeyTools.SaveUploadKeyFile(3, 1, currentArea, 0, keyBody, 2);
        sTlk();
        return true;
    }

    /**
     * Broadcast without extras, sent after each load that saved an upload record. Its receivers
     * are outside this class.
     */
    private void sTlk() {
        LogUtil.si(getClass(),"sTlk");
        Intent intent = new Intent("com.pos.action.instrance.backup.upload.tlk");
        androidContext.sendBroadcast(intent);
    }

    /**
     * Rewrites slot 6/64 from the copy loadSnKey stored. When no copy exists, validateNull throws,
     * so getEncryptedUniqueCode fails before any MAC work.
     */
    private boolean loadSnk() throws Exception {
        LogUtil.si(getClass(),"loadSnk");
        String strkey = KeyTools.GetKeyString(1, 16);
        validateNull(strkey, "key");
        byte[] snk = BCDHelper.stringToBcd(strkey, strkey.length());
        byte[] m_sKeyDesc = new byte[5];
        if (LoadKeySM4(0, 0, 6, 64, snk.length, snk, 0, m_sKeyDesc)) {
            LogUtil.si(getClass(),"序列号密钥载入成功！");
            LogUtil.si(getClass(),"Serial number key loaded successfully!");
            try {
                String IcSdkVersion = "2.1.26_20170608";
                validateSdkVersion(IcSdkVersion);
                mPosSecManager.PedSetWriteKeyResult(1, 0);
            } catch (Exception e) {
            }
            return true;
        } else {
            LogUtil.se(getClass(),"序列号密钥载入失败！");
            LogUtil.se(getClass(),"Serial number key load failed!");
            return false;
        }
    }

    /**
     * The 9-byte request buffer starting with 8 is passed with mode 0 to PedGetKcv, the same as in
     * every kcv method below. The TLK for area must load, otherwise this throws; the kcv read
     * covers slot 0x3d (61).
     */
    @JavascriptInterface
    public String calcKcvForProtectKeyByArea(int area) throws Exception {
        byte[] kcv = new byte[9];
        kcv[0] = (byte) 8;
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        if (!LoadTlkOfArea(area)) {
            throw new Exception("Failed to load TLK");
        }
        return spdev.PedGetKcv(2, 0x3d, 0, kcv);

    }

    /**
     * Reads the kcv of slot 0x3e (62) after bringing in the requested TMK. A TMK that cannot be
     * loaded throws.
     */
    @JavascriptInterface
    public String calcKcvForMainKeyByArea(int area, int mkid) throws Exception {
        byte[] kcv = new byte[9];
        kcv[0] = (byte) 8;
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (!LoadTmkOfArea(area, mkid)) {
            throw new Exception("Failed to load TMK");
        }
        return spdev.PedGetKcv(2, 0x3e, 0, kcv);

    }

    /**
     * keyType here means 1 PIN key (slot 0x3f), 2 data key (0x3b) or 3 MAC key (0x3c). This
     * numbering differs from the storage types 3, 6 and 4 used by the loaders. A key that fails to
     * load gives null, and an unknown type throws after the owner check.
     */
    @JavascriptInterface
    public String calcKcvForWorkKeyByArea(int area, int mkid, int keyType) throws Exception {
        byte[] kcv = new byte[9];
        kcv[0] = (byte) 8;
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (!OwnerPermission(area, mkid, keyType)) {
            LogUtil.se(getClass(),"用户非法，请添加owner列表");
            LogUtil.se(getClass(),"Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }

        switch (keyType) {
            case 1:
                if (!LoadTpkOfArea(area, mkid)) {
                    return null;
                }
                return spdev.PedGetKcv(2, 0x3f, 0, kcv);
            case 2:
                if (!LoadTekOfArea(area, mkid)) {
                    return null;
                }
                return spdev.PedGetKcv(2, 0x3b, 0, kcv);
            case 3:
                if (!LoadTakOfArea(area, mkid)) {
                    return null;
                }

                return spdev.PedGetKcv(2, 0x3c, 0, kcv);

            default:
                throw new Exception("KeyType does not exist");

        }
    }


    /**
     * Encrypts hex data in mode 1 with the type-5 copy of the chosen key: 1 TPK at 0x3A (58), 2
     * data key at 0x38 (56), 3 TAK at 0x39 (57), 6 the clear-loaded key at 0x37 (55). The output
     * keeps the input's byte length, so 16 hex characters in give 16 out. A load failure or a
     * non-zero hardware result gives null. The caller must pass the owner check for (area, mkid,
     * keyType).
     */
    @JavascriptInterface
    public String encryptDataByArea(int area, int mkid, int keyType, String data) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (!OwnerPermission(area, mkid, keyType)) {
            LogUtil.se(getClass(),"用户非法，请添加owner列表");
            LogUtil.se(getClass(),"Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        byte[] dataByte = new byte[data.length() / 2 + data.length() % 2];
        byte[] encryData;
        int dataLen = 0;
        byte[] bcddata = BCDHelper.stringToBcd(data, data.length());
        encryData = new byte[bcddata.length];
        dataLen = bcddata.length;
        int ret = 0;
        switch (keyType) {
            case 1:
                if (!LoadTpkOfArea(area, mkid)) {
                    return null;
                }
                ret = spdev.PedDes(0x3A, bcddata.length, bcddata, encryData, 1);
                break;
            case 2:
                if (!LoadTekOfArea(area, mkid)) {
                    return null;
                }
                ret = spdev.PedDes(0x38, bcddata.length, bcddata, encryData, 1);
                break;
            case 3:
                if (!LoadTakOfArea(area, mkid)) {
                    return null;
                }
                ret = spdev.PedDes(0x39, bcddata.length, bcddata, encryData, 1);
                break;
            case 6:
                if (!LoadTdkOfAreaWithoutEnc(area, mkid)) {
                    return null;
                }
                ret = spdev.PedDes(0x37, bcddata.length, bcddata, encryData, 1);
                break;
            default:
                throw new Exception("KeyType does not exist");
        }

        LogUtil.si(getClass(),"encryptDataByArea ret:" + ret);
        if (ret != 0) {
            return null;
        }
        LogUtil.si(getClass(),"加密后的数据:" + BCDHelper.hex2DebugHexString(encryData, dataLen));
        LogUtil.si(getClass(),"Encrypted data:" + BCDHelper.hex2DebugHexString(encryData, dataLen));
        return BCDHelper.bcdToString(encryData, 0, dataLen);
    }

    /**
     * iv must be 16 hex characters (8 bytes), and data must be at least 16 characters. The IV is
     * combined with the data through MacUtil.XorBcd over 8 bytes before the hardware call, which
     * uses mode 3 instead of the mode 1 of encryptDataByArea. The slots match encryptDataByArea.
     */
    public String encryptDataCBCByArea(int area, int mkid, int keyType, String data, String iv) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateEqual(iv.length(), "iv", 16);
        validateMinNumber(data.length(), "data", 16);
        if (!OwnerPermission(area, mkid, keyType)) {
            LogUtil.se(getClass(),"用户非法，请添加owner列表");
            LogUtil.se(getClass(),"Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        byte[] dataByte = new byte[data.length() / 2 + data.length() % 2];
        byte[] encryData;
        int dataLen = 0;
        byte[] dataStrByte = BCDHelper.stringToBcd(data, data.length());
        byte[] IVBcd = BCDHelper.stringToBcd(iv, iv.length());
        // Only the combined buffer reaches the hardware, so the output length equals the data's
        // byte length.
        byte[] bcddata = MacUtil.XorBcd(dataStrByte, IVBcd, 8);
        encryData = new byte[bcddata.length];
        dataLen = bcddata.length;
        int ret = 0;
        switch (keyType) {
            case 1:
                if (!LoadTpkOfArea(area, mkid)) {
                    return null;
                }
                ret = spdev.PedDes(0x3A, bcddata.length, bcddata, encryData, 3);
                break;
            case 2:
                if (!LoadTekOfArea(area, mkid)) {
                    return null;
                }
                ret = spdev.PedDes(0x38, bcddata.length, bcddata, encryData, 3);
                break;
            case 3:
                if (!LoadTakOfArea(area, mkid)) {
                    return null;
                }
                ret = spdev.PedDes(0x39, bcddata.length, bcddata, encryData, 3);
                break;
            case 6:
                if (!LoadTdkOfAreaWithoutEnc(area, mkid)) {
                    return null;
                }
                ret = spdev.PedDes(0x37, bcddata.length, bcddata, encryData, 3);
                break;
            default:
                throw new Exception("KeyType does not exist");
        }

        LogUtil.si(getClass(),"encryptDataCBCByArea ret:" + ret);
        if (ret != 0) {
            return null;
        }
        LogUtil.si(getClass(),"加密后的数据:" + BCDHelper.hex2DebugHexString(encryData, dataLen));
        LogUtil.si(getClass(),"Encrypted data:" + BCDHelper.hex2DebugHexString(encryData, dataLen));
        return BCDHelper.bcdToString(encryData, 0, dataLen);
    }

    /**
     * SM4 form of encryptDataByArea with no type 6. Load failures throw instead of returning null,
     * and the hardware result is not checked.
     */
    @JavascriptInterface
    public String encryptDataSM4ByArea(int area, int mkid, int keyType, String data) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (!OwnerPermission(area, mkid, keyType)) {
            LogUtil.se(getClass(),"用户非法，请添加owner列表");
            LogUtil.se(getClass(),"Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        byte[] dataByte = new byte[data.length() / 2 + data.length() % 2];
        byte[] encryData;
        int dataLen = 0;
        byte[] bcddata = BCDHelper.stringToBcd(data, data.length());
        encryData = new byte[bcddata.length];
        dataLen = bcddata.length;
        switch (keyType) {
            case 1:
                if (!LoadTpkSM4OfArea(area, mkid)) {
                    throw new Exception("Failed to load tpk");
                }
                spdev.PedDes(0x3A, bcddata.length, bcddata, encryData, 1);
                break;
            case 2:
                if (!LoadTekSM4OfArea(area, mkid)) {
                    throw new Exception("Failed to load tek");
                }
                spdev.PedDes(0x38, bcddata.length, bcddata, encryData, 1);
                break;
            case 3:
                if (!LoadTakSM4OfArea(area, mkid)) {
                    throw new Exception("Failed to load tak");
                }
                spdev.PedDes(0x39, bcddata.length, bcddata, encryData, 1);
                break;
            default:
                throw new Exception("KeyType does not exist");
        }

        LogUtil.si(getClass(),"加密后的数据:" + BCDHelper.hex2DebugHexString(encryData, dataLen));
        LogUtil.si(getClass(),"Encrypted data:" + BCDHelper.hex2DebugHexString(encryData, dataLen));
        return BCDHelper.bcdToString(encryData, 0, dataLen);
    }

    /**
     * Mode 0 on the same slots as encryptDataByArea. The PIN-key type is refused outright, so
     * ciphertext made with that key cannot be reversed through this method.
     */
    @JavascriptInterface
    public String decryptDataByArea(int area, int mkid, int keyType, String data) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (!OwnerPermission(area, mkid, keyType)) {
            LogUtil.se(getClass(),"用户非法，请添加owner列表");
            LogUtil.se(getClass(),"Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        byte[] dataByte = new byte[data.length() / 2 + data.length() % 2];
        byte[] decryData;
        int dataLen = 0;
        byte[] bcddata = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(getClass(),"bcdData[" + bcddata.length + "] :" + BCDHelper.hex2DebugHexString(bcddata, bcddata.length));
        decryData = new byte[bcddata.length];
        dataLen = bcddata.length;
        int ret = 0;
        switch (keyType) {
            case 1:
                throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
            case 2:
                if (!LoadTekOfArea(area, mkid)) {
                    return null;
                }
                ret = spdev.PedDes(0x38, bcddata.length, bcddata, decryData, 0);
                break;
            case 3:
                if (!LoadTakOfArea(area, mkid)) {
                    return null;
                }
                ret = spdev.PedDes(0x39, bcddata.length, bcddata, decryData, 0);
                break;
            case 6:
                if (!LoadTdkOfAreaWithoutEnc(area, mkid)) {
                    return null;
                }
                ret = spdev.PedDes(0x37, bcddata.length, bcddata, decryData, 0);
                break;
            default:
                throw new Exception("KeyType does not exist");
        }
        LogUtil.si(getClass(),"decryptDataByArea ret:" + ret);
        if (ret != 0) {
            return null;
        }
        return BCDHelper.bcdToString(decryData, 0, dataLen);
    }

    /**
     * Reverse of encryptDataCBCByArea: the hardware runs in mode 2, then the IV is combined into
     * the result through MacUtil.XorBcd over 8 bytes. The owner check and key loading come before
     * any data work.
     */
    public String decryptDataCBCByArea(int area, int mkid, int keyType, String data, String iv) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateEqual(iv.length(), "iv", 16);
        validateMinNumber(data.length(), "data", 16);
        if (!OwnerPermission(area, mkid, keyType)) {
            LogUtil.se(getClass(),"用户非法，请添加owner列表");
            LogUtil.se(getClass(),"Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }

        byte[] dataByte = new byte[data.length() / 2 + data.length() % 2];
        byte[] bcddata = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(getClass(),"bcdData[" + bcddata.length + "] :" + BCDHelper.hex2DebugHexString(bcddata, bcddata.length));
        byte[] encryData = new byte[bcddata.length];

        int ret = 0;
        switch (keyType) {
            case 1:
                throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
            case 2:
                if (!LoadTekOfArea(area, mkid)) {
                    return null;
                }
                ret = spdev.PedDes(0x38, bcddata.length, bcddata, encryData, 2);
                break;
            case 3:
                if (!LoadTakOfArea(area, mkid)) {
                    return null;
                }
                ret = spdev.PedDes(0x39, bcddata.length, bcddata, encryData, 2);
                break;
            case 6:
                if (!LoadTdkOfAreaWithoutEnc(area, mkid)) {
                    return null;
                }
                ret = spdev.PedDes(0x37, bcddata.length, bcddata, encryData, 2);
                break;
            default:
                throw new Exception("KeyType does not exist");
        }
        LogUtil.si(getClass(),"decryptDataCBCByArea ret:" + ret);
        if (ret != 0) {
            return null;
        }
        //将iv与解密数据异或
        byte[] IVBcd = BCDHelper.stringToBcd(iv, iv.length());
        // Applied to the output, not the input, the mirror image of the step in
        // encryptDataCBCByArea.
        encryData = MacUtil.XorBcd(encryData, IVBcd, 8);

        return BCDHelper.bcdToString(encryData, 0, encryData.length);
    }

    /**
     * Uses the decimal slot numbers 57 (TAK) and 56 (data key), which are the slots written as
     * 0x39 and 0x38 elsewhere. The hardware result is not checked, load failures throw, and the
     * returned hex always has the input's length.
     */
    @JavascriptInterface
    public String decryptDataSM4ByArea(int area, int mkid, int keyType, String data) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (!OwnerPermission(area, mkid, keyType)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        byte[] mout = new byte[data.length() / 2 + data.length() % 2];
        byte[] enctrack = BCDHelper.stringToBcd(data, data.length());
        LogUtil.si(getClass(), "bcdData[" + enctrack.length + "] :" + BCDHelper.hex2DebugHexString(enctrack, enctrack.length));
        byte[] track = new byte[enctrack.length];

        // key type 1: PIN key, 2: TEK, 3: TAK
        switch (keyType) {
            case 1:
                throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
            case 3:
                if (!LoadTakSM4OfArea(area, mkid)) {
                    throw new Exception("Failed to load tak");
                }
                spdev.PedDes(57, enctrack.length, enctrack, track, 0);
                break;
            case 2:
                if (!LoadTekSM4OfArea(area, mkid)) {
                    throw new Exception("Failed to load tek");
                }
                spdev.PedDes(56, enctrack.length, enctrack, track, 0);
                break;
            default:
                throw new Exception("KeyType does not exist");
        }

        LogUtil.si(getClass(), "解密后的数据长度:" + track.length);
        LogUtil.si(getClass(), "Decryption data length:" + track.length);
        return BCDHelper.bcdToString(track, 0, enctrack.length);
    }

    /**
     * Mode 3 is computed in software by mac(data, 57) over the TAK copy in slot 57; its errors
     * give null. Modes 0, 1, 2 and 4 use PedGetMac on slot 60 with the text converted by BCDASCII,
     * and the first 8 of the 16 output bytes are returned as 16 hex characters. The owner check
     * uses type 4, the TAK's storage type.
     */
    @JavascriptInterface
    public String calcMACByArea(int area, int mkid, String data, int macMode) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (macMode != 0 &&
                macMode != 1 &&
                macMode != 2 &&
                macMode != 3 &&
                macMode != 4) {
            LogUtil.se(getClass(), new Exception("MAC加密模式错误"));
            LogUtil.se(getClass(), new Exception("MAC encryption mode error"));
            throw new Exception("MAC encryption mode error");
        }
        if (!OwnerPermission(area, mkid, 4)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        if (!LoadTakOfArea(area, mkid)) {
            throw new Exception("Failed to load TAK");
        }

        // Runs after the TAK load, which writes both the 4/60 slot and the 5/57 slot used here.
        if (macMode == 3) {
            try {
                byte[] result = mac(data, 57);
                return BCDHelper.bcdToString(result, 0, result.length);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        // mode 4 is computed by the device as mode 3
        if (macMode == 4) {
            macMode = 3;
        }

        byte[] mout = new byte[16];
        byte[] macout = new byte[8];
        byte[] din = new byte[data.length() / 2 + data.length() % 2];

        byte[] byNChar = data.toString().getBytes();
        byte[] ascii_data = BCDASCII.fromASCIIToBCD(byNChar, 0, byNChar.length, false);
        // The hardware result is not checked. mout starts zeroed, so its first 8 bytes are what
        // gets returned.
        spdev.PedGetMac(60, ascii_data.length, ascii_data, mout, macMode);
        System.arraycopy(mout, 0, macout, 0, 8);

        LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(macout, macout.length));
        LogUtil.si(getClass(), "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(macout, macout.length));
        return BCDHelper.bcdToString(macout, 0, macout.length);
    }

    /**
     * Mode 3 uses the 16-byte-block macSM4(data, 57). The other modes call PedGetMac on slot 60
     * after the SM4 TAK load, as in the DES form.
     */
    @JavascriptInterface
    public String calcMACSM4ByArea(int area, int mkid, String data, int macMode) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (macMode != 0 &&
                macMode != 1 &&
                macMode != 2 &&
                macMode != 3 &&
                macMode != 4) {
            LogUtil.se(getClass(), new Exception("MAC加密模式错误"));
            LogUtil.se(getClass(), new Exception("MAC encryption mode error"));
            throw new Exception("MAC encryption mode error");
        }
        if (!OwnerPermission(area, mkid, 4)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        if (!LoadTakSM4OfArea(area, mkid)) {
            throw new Exception("Failed to load TAK");
        }

        if (macMode == 3) {
            try {
                byte[] result = macSM4(data, 57);
                return BCDHelper.bcdToString(result, 0, result.length);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        // mode 4 is computed by the device as mode 3
        if (macMode == 4) {
            macMode = 3;

        }

        byte[] mout = new byte[16];
        byte[] macout = new byte[8];
        byte[] din = new byte[data.length() / 2 + data.length() % 2];

        byte[] byNChar = data.toString().getBytes();
        byte[] ascii_data = BCDASCII.fromASCIIToBCD(byNChar, 0, byNChar.length, false);
        spdev.PedGetMac(60, ascii_data.length, ascii_data, mout, macMode);
        System.arraycopy(mout, 0, macout, 0, 8);

        LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(macout, macout.length));
        LogUtil.si(getClass(), "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(macout, macout.length));
        return BCDHelper.bcdToString(macout, 0, macout.length);
    }

    /**
     * Encrypts the formatted track with the data-key copy in slot 56. The owner check uses type 6,
     * the data key's storage type, and the hardware result is not checked.
     */
    @JavascriptInterface
    public String encryptMagTrackByArea(int area, int mkid, String data) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (!OwnerPermission(area, mkid, 6)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        if (!LoadTekOfArea(area, mkid)) {
            throw new Exception("Failed to load TEK");
        }

        LogUtil.si(getClass(), "TrackValue length = " + data.length());
        // A separate SpFunctions instance is used here instead of the spdev field.
        SpFunctions functions = new SpFunctions();
        String srcData = data.replace('=', 'D');
        LogUtil.si(getClass(), "等号替换为D以后的数据srcData长度" + srcData.length());
        LogUtil.si(getClass(), "The equal sign is replaced by the data srcData after D, length " + srcData.length());

        // prefix the track with its length, four digits when longer than 50
        int len = srcData.length();
        if (len > 50) {
            String slen = AppUtil.fillZeroLeft(len + "", 4);
            srcData = slen + srcData;
        } else {
            // For example, "1234=5678" (9 characters) becomes "1234D5678" and then "91234D5678".
            // Padding makes it "91234D5678000000", which is 8 bytes in and 16 hex characters out.
            // A 60-character track gets the prefix "0060".
            srcData = len + srcData;
        }
        LogUtil.si(getClass(), "len:" + len);
        LogUtil.si(getClass(), "加长度以后的数据srcData长度" + srcData.length());
        LogUtil.si(getClass(), "Add length to the data srcData, length " + srcData.length());

        // pad with '0' to a multiple of 16 characters
        int tlen = srcData.length() % 16;
        if (tlen != 0) {
            srcData += "0000000000000000".substring(0, 16 - tlen);
        }

        LogUtil.si(getClass(), "补0以后的数据srcData长度" + srcData.length());
        LogUtil.si(getClass(), "Data srcData after 0, length " + srcData.length());

        byte[] bytesrcData = srcData.getBytes();
        byte[] mout = new byte[srcData.length() / 2 + srcData.length() % 2];
        byte[] enctrack = BCDHelper.stringToBcd(srcData, srcData.length());
        LogUtil.si(getClass(), "bcdData[" + enctrack.length + "]");
        int inLen = enctrack.length;
        int len1 = enctrack.length;
        byte[] track = new byte[len1];

        functions.PedDes(56, inLen, enctrack, track, 1);

        LogUtil.si(getClass(), "磁道加密后的数据:" + new String(track));
        LogUtil.si(getClass(), "Data after the magnetic track is encrypted:" + new String(track));
        LogUtil.si(getClass(), BCDHelper.hex2DebugHexString(track, len1));
        return BCDHelper.bcdToString(track, 0, len1);
    }

    /**
     * Encrypts one 16-byte block taken from near the end of the packed track. The text, with '='
     * replaced by 'D', is padded to an even length and packed. The result is 32 hex characters
     * whatever the track length, and the owner check uses type 6.
     */
    @JavascriptInterface
    public String encryptMagTrackSM4ByArea(int area, int mkid, String data) throws Exception {
        validateNull(data, "data");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        if (!OwnerPermission(area, mkid, 6)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }
        if (!LoadTekSM4OfArea(area, mkid)) {
            throw new Exception("Failed to load TEK");
        }

        LogUtil.si(getClass(), "TrackValue length = " + data.length());
        SpFunctions functions = new SpFunctions();
        String srcData = data.replace('=', 'D');
        LogUtil.si(getClass(), "等号替换为D以后的数据srcData长度" + srcData.length());
        LogUtil.si(getClass(), "The equal sign is replaced by the data srcData after D, length " + srcData.length());

        int len = srcData.length();
        if (len % 2 != 0) {
            srcData = srcData + "0";
            len = len + 1;
        }
        LogUtil.si(getClass(), "len:" + len);
        LogUtil.si(getClass(), "补0以后的数据srcData长度" + srcData.length());
        LogUtil.si(getClass(), "Data srcData after 0, length " + srcData.length());

        byte[] enctrack = BCDHelper.stringToBcd(srcData, srcData.length());
        LogUtil.si(getClass(), "bcdData[" + enctrack.length + "]");
        // 16-byte block filled with 0xFF, holding the tail of the track data
        byte[] block = new byte[16];
        BCDHelper.memset(block, (byte) 0xFF, 16);
        if (enctrack.length >= 17) {
            // With 17 or more bytes, the 16 bytes before the last byte are taken; for example, 20
            // bytes give bytes 3 to 18. Shorter input copies all but its last byte, and the rest
            // of the block stays 0xFF.
            System.arraycopy(enctrack, enctrack.length - 17, block, 0, 16);
        } else {
            System.arraycopy(enctrack, 0, block, 0, enctrack.length - 1);
        }
        byte[] mout = new byte[16];

        int len1 = block.length;

        LogUtil.si(getClass(), "enctrack length " + len1);
        // The length passed is the smaller of the character count and 16. For example, 40
        // characters give 16 and 10 characters give 10.
        functions.PedDes(56, Math.min(len, block.length), block, mout, 1);

        LogUtil.si(getClass(), "enCodeTrack " + BCDHelper.bcdToString(mout, 0, len1));

        return BCDHelper.bcdToString(mout, 0, len1);
    }

    /**
     * Every kcv getter has the same shape. It loads the key and ignores the result, then calls
     * PedGetKcv for the key's slot with mode 0 and a 9-byte request starting with 8. The String
     * form returns hex of kcvout.len bytes, or null. Exceptions, including range errors from the
     * loaders, are printed and become null.
     */
    @JavascriptInterface
    public String getProtectKeyKcvStringByArea(int area) {
        byte[] kcvData = new byte[9];
        kcvData[0] = 8;
        PedKcvInfo kcvinfo = new PedKcvInfo(0, kcvData);
        PosByteArray kcvout = new PosByteArray();
        int ret = -1;
        try {
            LoadTlkOfArea(area);
            ret = mPosSecManager.PedGetKcv(2, 61, kcvinfo, kcvout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            return BCDHelper.bcdToString(kcvout.buffer, 0, kcvout.len);
        }
        return null;
    }

    /**
     * Returns kcvout.buffer itself, not trimmed to kcvout.len as the String form is.
     */
    @JavascriptInterface
    public byte[] getProtectKeyKcvBytesByArea(int area) {
        byte[] kcvData = new byte[9];
        kcvData[0] = 8;
        PedKcvInfo kcvinfo = new PedKcvInfo(0, kcvData);
        PosByteArray kcvout = new PosByteArray();
        int ret = -1;
        try {
            LoadTlkOfArea(area);
            ret = mPosSecManager.PedGetKcv(2, 61, kcvinfo, kcvout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            return kcvout.buffer;
        }
        return null;
    }

    /**
     * TMK kcv from slot 2/62 after LoadTmkOfArea.
     */
    @JavascriptInterface
    public String getMainKeyKcvStringByArea(int area, int mkid) {
        byte[] kcvData = new byte[9];
        kcvData[0] = 8;
        PedKcvInfo kcvinfo = new PedKcvInfo(0, kcvData);
        PosByteArray kcvout = new PosByteArray();
        int ret = -1;
        try {
            LoadTmkOfArea(area, mkid);
            ret = mPosSecManager.PedGetKcv(2, 62, kcvinfo, kcvout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            return BCDHelper.bcdToString(kcvout.buffer, 0, kcvout.len);
        }
        return null;
    }

    /**
     * Byte form of the TMK kcv, returned as the untrimmed buffer.
     */
    @JavascriptInterface
    public byte[] getMainKeyKcvBytesByArea(int area, int mkid) {
        byte[] kcvData = new byte[9];
        kcvData[0] = 8;
        PedKcvInfo kcvinfo = new PedKcvInfo(0, kcvData);
        PosByteArray kcvout = new PosByteArray();
        int ret = -1;
        try {
            LoadTmkOfArea(area, mkid);
            ret = mPosSecManager.PedGetKcv(2, 62, kcvinfo, kcvout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            return kcvout.buffer;
        }
        return null;
    }

    /**
     * TAK kcv from slot 4/60, the slot the hardware MAC uses.
     */
    @JavascriptInterface
    public String getMacKeyKcvStringByArea(int area, int mkid) {
        byte[] kcvData = new byte[9];
        kcvData[0] = 8;
        PedKcvInfo kcvinfo = new PedKcvInfo(0, kcvData);
        PosByteArray kcvout = new PosByteArray();
        int ret = -1;
        try {
            LoadTakOfArea(area, mkid);
            ret = mPosSecManager.PedGetKcv(4, 60, kcvinfo, kcvout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            return BCDHelper.bcdToString(kcvout.buffer, 0, kcvout.len);
        }
        return null;
    }

    /**
     * Byte form of the TAK kcv, returned as the untrimmed buffer.
     */
    @JavascriptInterface
    public byte[] getMacKeyKcvBytesByArea(int area, int mkid) {
        byte[] kcvData = new byte[9];
        kcvData[0] = 8;
        PedKcvInfo kcvinfo = new PedKcvInfo(0, kcvData);
        PosByteArray kcvout = new PosByteArray();
        int ret = -1;
        try {
            LoadTakOfArea(area, mkid);
            ret = mPosSecManager.PedGetKcv(4, 60, kcvinfo, kcvout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            return kcvout.buffer;
        }
        return null;
    }

    /**
     * TPK kcv from slot 3/63, the slot PIN entry uses.
     */
    @JavascriptInterface
    public String getPinKeyKcvStringByArea(int area, int mkid) {
        byte[] kcvData = new byte[9];
        kcvData[0] = 8;
        PedKcvInfo kcvinfo = new PedKcvInfo(0, kcvData);
        PosByteArray kcvout = new PosByteArray();
        int ret = -1;
        try {
            LoadTpkOfArea(area, mkid);
            ret = mPosSecManager.PedGetKcv(3, 63, kcvinfo, kcvout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            return BCDHelper.bcdToString(kcvout.buffer, 0, kcvout.len);
        }
        return null;
    }

    /**
     * Byte form of the TPK kcv, returned as the untrimmed buffer.
     */
    @JavascriptInterface
    public byte[] getPinKeyKcvBytesByArea(int area, int mkid) {
        byte[] kcvData = new byte[9];
        kcvData[0] = 8;
        PedKcvInfo kcvinfo = new PedKcvInfo(0, kcvData);
        PosByteArray kcvout = new PosByteArray();
        int ret = -1;
        try {
            LoadTpkOfArea(area, mkid);
            ret = mPosSecManager.PedGetKcv(3, 63, kcvinfo, kcvout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret == 0) {
            return kcvout.buffer;
        }
        return null;
    }

    /**
     * Data-key kcv from slot 6/59.
     */
    @JavascriptInterface
    public String getTDKeyKcvStringByArea(int area, int mkid) {
        byte[] kcvData = new byte[9];
        kcvData[0] = 8;
        PedKcvInfo kcvinfo = new PedKcvInfo(0, kcvData);
        PosByteArray kcvout = new PosByteArray();
        int ret = -1;
        try {
            LoadTekOfArea(area, mkid);
            ret = mPosSecManager.PedGetKcv(6, 59, kcvinfo, kcvout);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ret == 0) {
            return BCDHelper.bcdToString(kcvout.buffer, 0, kcvout.len);
        }
        return null;
    }

    /**
     * Byte form of the data-key kcv, returned as the untrimmed buffer.
     */
    @JavascriptInterface
    public byte[] getTDKeyKcvBytesByArea(int area, int mkid) {
        byte[] kcvData = new byte[9];
        kcvData[0] = 8;
        PedKcvInfo kcvinfo = new PedKcvInfo(0, kcvData);
        PosByteArray kcvout = new PosByteArray();
        int ret = -1;
        try {
            LoadTekOfArea(area, mkid);
            ret = mPosSecManager.PedGetKcv(6, 59, kcvinfo, kcvout);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (ret == 0) {
            return kcvout.buffer;
        }
        return null;
    }

    /**
     * Hex of the byte form; null passes straight through.
     */
    public String getTDESKeyKcvStringByArea(int area, int mkid) {
        byte[] result = getTDESKeyKcvBytesByArea(area, mkid);
        if (result == null) {
            return null;
        }
        return BCDHelper.bcdToString(result, 0, result.length);
    }

    /**
     * Slot 5/55 holds the clear-loaded key. Null is returned both when that key cannot be loaded
     * and when the kcv request fails.
     */
    public byte[] getTDESKeyKcvBytesByArea(int area, int mkid) {
        byte[] kcvData = new byte[9];
        kcvData[0] = 8;
        PedKcvInfo kcvinfo = new PedKcvInfo(0, kcvData);
        PosByteArray kcvout = new PosByteArray();
        int ret = -1;
        try {
            if (!LoadTdkOfAreaWithoutEnc(area, mkid)) {
                return null;
            }
            ret = mPosSecManager.PedGetKcv(5, 55, kcvinfo, kcvout);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ret != 0) {
            return null;
        }
        return kcvout.buffer;
    }

    /**
     * 60000 is above 1000, so the five-argument form treats it as milliseconds: 60 seconds.
     */
    @JavascriptInterface
    public void inputOnlinePinByArea(int area, int mkid, String cardNo, byte[] pinBlock) throws Exception {
        inputOnlinePinByArea(area, mkid, 60000, cardNo, pinBlock);
    }

    /**
     * 调用持卡人PIN键盘输入PIN
     *
     * @param area    密钥分区索引号
     * @param mkid    主密钥索引号
     * @param timeout pin键盘输入密码超时,单位[s]/[ms],
     *                输入的值小于1000时单位为秒,否则为毫秒;小于等于0时默认60000毫秒
     * @param cardNo  卡号
     * @param lens    限制长度
     * @throws Exception
     */
    public void inputOnlinePinByArea(int area, int mkid, int timeout, String cardNo, byte[] lens) throws Exception {
        // Starts online PIN entry with the area's TPK. The PIN block arrives later in
        // PinEventListener.onPedPinBlockRet, or through PinpadBroadcastReceiver when the system
        // pinpad service is used. When the owner check or the TPK load fails, -13 is reported to
        // the EMV kernel before throwing.
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);

        int timeout_local;
        // For example, 0 or -5 give 60000 ms, 30 gives 30000 ms, and 1000 or more is taken as
        // milliseconds.
        if (timeout <= 0) {
            timeout_local = 60000;
        } else {
            timeout_local = (timeout < 1000) ? (timeout * 1000) : timeout;
        }

        // check the owner 如出现模拟登录情况，则不允许
        if (!OwnerPermission(area, mkid, 3)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
            throw new Exception("Users of illegal，please add the owner list");
        }

        // 加载密钥
        if (!LoadTpkOfArea(area, mkid)) {
            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
            throw new Exception("Load TPK failure");
        }

        LogUtil.si(this.getClass(), "进入inputOnlinePin");
        LogUtil.si(this.getClass(), "panBlock为 " + cardNo);
        LogUtil.si(this.getClass(), "timeout: " + timeout_local);

        String lenStr = "";
        for (int i = 0; i < lens.length; i++) {
            lenStr += lens[i];
            if (i < lens.length - 1) {
                lenStr += ',';
            }
        }

        // When this system property is "true", PIN entry is delegated by broadcast and the local
        // hardware path is skipped. The intent carries a fixed "60000" timeout and slot 63, not
        // timeout_local.
        if (AppUtil.getProp("ro.scan.ifpinpadservicesupport", "false").equals("true")) {
            LogUtil.si(this.getClass(), "存在系统pinpad服务！！使用系统服务");
            LogUtil.si(this.getClass(), "Exist pinpad system service!Use system services");
            // 增加广播
            pinpadBroadcastReceiver = new PinpadBroadcastReceiver(pinpad_listener, androidContext);
            // Registered before the request is sent, so a reply cannot arrive before the receiver
            // is in place.
            androidContext.registerReceiver(pinpadBroadcastReceiver, new IntentFilter("recvpinblock"));
            Intent intent = new Intent("startgetpinblock");
            intent.putExtra("amount", GlobalTransData.getInstance().mCurrTran.getAmt());
            intent.putExtra("panblock", cardNo);
            intent.putExtra("timeout", "60000");
            intent.putExtra("tpkindex", String.valueOf(63));
            intent.putExtra("lenlimit", lenStr);
            intent.putExtra("format", "0");
            intent.putExtra("beep", beep);
            androidContext.sendBroadcast(intent);
            return;
        } else {
            // Cleared before registering, so the first keyboard show of this entry is processed
            // and the PIN block is parsed in its non-DUKPT form.
            ListenerLock = false;
            isDukptKey = false;
            mPosSecManager.registerListener(pinEventListener);
            LogUtil.si(this.getClass(), "设置长度为 " + lenStr);
            LogUtil.si(this.getClass(), "Set length to " + lenStr);
            LogUtil.si(this.getClass(), "设置卡号为 " + mPosApp.mCurrTran.getCardNumber());// Set the card number
            LogUtil.si(this.getClass(), "Set the card number as " + mPosApp.mCurrTran.getCardNumber());
            // PAN shaping shared by all online methods. Null becomes 16 zeros, and fewer than 13
            // digits are left-padded to 16. Then the 12 digits before the last one are kept and
            // left-padded to 16. For example, "1234567890123456" gives "456789012345", then
            // "0000456789012345".
            cardNo = cardNo == null ? "0000000000000000" : (cardNo.length() < 13) ? String.format(String.format("%%0%dd", 16 - cardNo.length()), 0) + cardNo : cardNo;
            cardNo = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);

            // 打包PINBlock参数
            byte pinBlock[] = new byte[24];
            int fillLen = 16 - cardNo.length();
            for (int i = 0; i < fillLen; i++) {
                cardNo = "0" + cardNo;
            }
            // PAN 16 位补0
            System.arraycopy(cardNo.getBytes(), 0, pinBlock, 0, 16);

            // 00000000 8位
            System.arraycopy(new byte[8], 0, pinBlock, 16, 8);
            LogUtil.si(this.getClass(), "pinkeyindex = " + 63);
            // The 24-byte buffer holds the 16 ASCII PAN characters followed by 8 zero bytes. Slot
            // 63 is where LoadTpkOfArea put the TPK. The result code is only logged; the outcome
            // comes through the listener.
            int iRet = mPosSecManager.PedGetPinBlock(1, 63, 0, timeout_local, pinBlock, lenStr);
            LogUtil.si(this.getClass(), "setPinLengthLimit iRet = " + iRet);
        }
    }

    /**
     * Passes 60000, which is taken as milliseconds.
     */
    @JavascriptInterface
    public void inputOnlinePinSM4ByArea(int area, int mkid, String cardNo, byte[] lens) throws Exception {
        this.inputOnlinePinSM4ByArea(area, mkid, 60000, cardNo, lens);
    }

    /**
     * 调用持卡人PIN键盘输入PIN
     *
     * @param cardNo  卡号
     * @param lens    pin长度
     * @param area    密钥分区索引号
     * @param mkid    主密钥索引号
     * @param timeout pin键盘输入密码超时,单位[s]/[ms],
     *                输入的值小于1000时单位为秒,否则为毫秒;小于0时默认60000毫秒
     * @throws Exception
     */
    public void inputOnlinePinSM4ByArea(int area, int mkid, int timeout, String cardNo, byte[] lens) throws Exception {
        // Same flow as the DES method, with three differences: only a negative timeout maps to
        // 60000 (0 gives 0 ms), there is no system pinpad path, and failures throw without telling
        // the EMV kernel.
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);

        int timeout_local;
        if (timeout < 0) {
            timeout_local = 60000;
        } else {
            timeout_local = (timeout < 1000) ? (timeout * 1000) : timeout;
        }

        // check the owner 如出现模拟登录情况，则不允许
        if (!OwnerPermission(area, mkid, 3)) {
            LogUtil.se(getClass(), "用户非法，请添加owner列表");
            LogUtil.se(getClass(), "Users of illegal，please add the owner list");
            throw new Exception("Users of illegal，please add the owner list");
        }

        // 加载密钥
        if (!LoadTpkSM4OfArea(area, mkid)) {
            throw new Exception("Load TPK failure");
        }

        LogUtil.si(this.getClass(), "进入inputOnlinePinSM4ByArea");
        LogUtil.si(this.getClass(), "Enter the inputOnlinePinSM4ByArea");
        LogUtil.si(this.getClass(), "panBlock为 " + cardNo);
        LogUtil.si(this.getClass(), "panBlock is " + cardNo);
        LogUtil.si(this.getClass(), "timeout: " + timeout_local);

        ListenerLock = false;
        isDukptKey = false;
        mPosSecManager.registerListener(pinEventListener);
        String lenStr = "";
        for (int i = 0; i < lens.length; i++) {
            lenStr += lens[i];
            if (i < lens.length - 1) {
                lenStr += ',';
            }

        }
        LogUtil.si(this.getClass(), "设置长度为 " + lenStr);
        LogUtil.si(this.getClass(), "Set length to " + lenStr);
        LogUtil.si(this.getClass(), "设置卡号为 " + mPosApp.mCurrTran.getCardNumber());// Set the card number
        LogUtil.si(this.getClass(), "Set the card number as " + mPosApp.mCurrTran.getCardNumber());
        cardNo = cardNo == null ? "0000000000000000" : (cardNo.length() < 13) ? String.format(String.format("%%0%dd", 16 - cardNo.length()), 0) + cardNo : cardNo;
        cardNo = cardNo.substring(cardNo.length() - 13, cardNo.length() - 1);

        // 打包PINBlock参数
        byte pinBlock[] = new byte[24];
        int fillLen = 16 - cardNo.length();
        for (int i = 0; i < fillLen; i++) {
            cardNo = "0" + cardNo;
        }
        // PAN 16 位补0
        System.arraycopy(cardNo.getBytes(), 0, pinBlock, 0, 16);

        // 00000000 8位
        System.arraycopy(new byte[8], 0, pinBlock, 16, 8);
        LogUtil.si(this.getClass(), "pinkeyindex = " + 63);
        int iRet = mPosSecManager.PedGetPinBlock(1, 63, 0, timeout_local, pinBlock, lenStr);
        LogUtil.si(this.getClass(), "setPinLengthLimit iRet = " + iRet);
    }

    /**
     * Adds owner to the list stored for (area, mkid, type) unless it is already there, creating
     * the list when none exists. The whole list is saved back even when unchanged. Once a
     * non-empty list exists, OwnerPermission admits only the packages in it.
     */
    @JavascriptInterface
    public boolean addKeyOwner(int area, int mkid, int type, String owner) throws Exception {
        validateNull(owner, "ownerPackName");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateInclude(type, "keyType", GlobalDef.keyTypes);
        List<Object> ownerPackNames = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, type, mkid), type);
        if (ownerPackNames != null) {
            if (!ownerPackNames.contains(owner))
                ownerPackNames.add(owner);
        } else {
            ownerPackNames = new ArrayList<Object>();
            ownerPackNames.add(owner);
        }
        return KeyTools.SaveKeyOwner(getKeyIndex(area, type, mkid), type, ownerPackNames);
    }

    /**
     * Removes one occurrence of owner. With no stored list, nothing is saved and true is returned.
     * Removing the last owner leaves an empty list, which OwnerPermission treats as open to every
     * package.
     */
    @JavascriptInterface
    public boolean deleteKeyOwner(int area, int mkid, int type, String owner) throws Exception {
        validateNull(owner, "ownerPackName");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateInclude(type, "keyType", GlobalDef.keyTypes);
        List ownerPackNames = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, type, mkid), type);
        if (ownerPackNames != null) {
            LogUtil.si(this.getClass(), "删除之前的owner " + ownerPackNames.toString());
            LogUtil.si(this.getClass(), "Delete the previous owner " + ownerPackNames.toString());
            ownerPackNames.remove(owner);
            LogUtil.si(this.getClass(), "删除之后的owner " + ownerPackNames.toString());
            LogUtil.si(this.getClass(), "The owner after the deletion " + ownerPackNames.toString());
            return KeyTools.SaveKeyOwner(getKeyIndex(area, type, mkid), type, ownerPackNames);
        }
        return true;
    }

    /**
     * Grants access when no list is stored or the list is empty; otherwise only when
     * GlobalTransData.appPackageName is listed. For example, a list ["a.b"] with app "c.d" gives
     * false.
     */
    @JavascriptInterface
    public boolean OwnerPermission(int area, int mkid, int type) throws Exception {
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(mkid, "mkid", 1);
        validateMaxNumber(mkid, "mkid", 1000);
        validateInclude(type, "keyType", GlobalDef.keyTypes);

        List<Object> keyOwnerlist = KeyTools.GetKeyOwnerStringList(getKeyIndex(area, type, mkid), type);
        if (keyOwnerlist != null && keyOwnerlist.size() > 0) {
            if (!keyOwnerlist.contains(GlobalTransData.getInstance().appPackageName)) {
                LogUtil.si(getClass(), "[area] " + area + " [mkid] " + mkid + " [keyType] " + type
                        + "Key owner setup，exclude" + GlobalTransData.getInstance().appPackageName);
                return false;
            }
        }
        return true;
    }

    // dukpt 规范
    @JavascriptInterface
    public boolean loadDukptTLK(String dukptTlk) throws Exception {
        // Loads the DUKPT TLK in the clear into slot 1/1 and stores its hex at KeyTools (1, 20).
        // When the write returns 65223, which the log describes as an existing TLK, the whole
        // device is formatted and the load is retried. format erases all keys and persisted files,
        // not only the DUKPT ones. Only RemoteException from format is caught here.
        LogUtil.si(this.getClass(), "loadDukptTLK");
        validateNull(dukptTlk, "tlk");
        byte[] tlkValue = BCDHelper.stringToBcd(dukptTlk, dukptTlk.length());
        int tlkLen = tlkValue.length;
        byte[] kcv = new byte[5];
        int ret = LoadKeyI(0, 0, 1, 1, tlkLen, tlkValue, 0, kcv);
        LogUtil.si(this.getClass(), "loadDukptTLK [ret] = " + ret);
        if (ret == 0) {
            return KeyTools.SaveKey(1, 20, dukptTlk);
        } else if (ret == 65223) {
            LogUtil.si(this.getClass(), "原来设备存在TLK，准备执行format操作");
            LogUtil.si(this.getClass(), "The original device has TLK，prepare to perform the format operation");
            try {
                format();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return loadDukptTLK(dukptTlk);
        } else {
            return false;
        }
    }

    // dukpt 规范
    @JavascriptInterface
    public boolean loadDukptTLK(byte[] dukptTlk) throws Exception {
        // Same as the String form; the stored copy is the hex of the bytes.
        LogUtil.si(this.getClass(), "loadDukptTLK");
        validateNull(dukptTlk, "tlk");
        int tlkLen = dukptTlk.length;
        byte[] kcv = new byte[5];
        int ret = LoadKeyI(0, 0, 1, 1, tlkLen, dukptTlk, 0, kcv);
        LogUtil.si(this.getClass(), "loadDukptTLK [ret] = " + ret);
        if (ret == 0) {
            return KeyTools.SaveKey(1, 20, BCDHelper.bcdToString(dukptTlk, 0, dukptTlk.length));
        } else if (ret == 65223) {
            LogUtil.si(this.getClass(), "原来设备存在TLK，准备执行format操作");
            LogUtil.si(this.getClass(), "The original device has TLK，prepare to perform the format operation");
            try {
                format();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return loadDukptTLK(dukptTlk);
        } else {
            return false;
        }
    }

    /**
     * Writes a TIK of 8 or 16 bytes for group grpid with 1 as the second PedWriteTIK argument;
     * loadDukptTIK passes 0 there. With a kcv, the check buffer is its length followed by its
     * bytes, in mode 1; without one, it is five zeros in mode 0.
     */
    @JavascriptInterface
    public boolean loadDukptEncTIK(int grpid, String tik, String ksn, String kcv) throws Exception {
        LogUtil.si(this.getClass(), "loadDukptEncTIK");
        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        byte[] tikValue = BCDHelper.stringToBcd(tik, tik.length());
        if (tikValue.length != 8 && tikValue.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        LogUtil.si(this.getClass(), "loadDukptEncTIK length:" + tikValue.length);
        byte[] ksnValue = BCDHelper.stringToBcd(ksn, ksn.length());
        int ret;
        PedKcvInfo pedKcvInfo = new PedKcvInfo();
        pedKcvInfo.checkMode = 0;
        pedKcvInfo.checkBuf = new byte[5];
        if (kcv == null) {
            LogUtil.si(this.getClass(), "不校验kcv");
            LogUtil.si(this.getClass(), "Don't check KCV");
            ret = mPosSecManager.PedWriteTIK(grpid, 1, tikValue.length, tikValue, ksnValue, pedKcvInfo);
            LogUtil.si(this.getClass(), "ret = " + ret);
        } else {
            LogUtil.si(this.getClass(), "校验kcv");
            LogUtil.si(this.getClass(), "Check KCV");
            pedKcvInfo.checkMode = 1;
            byte[] kcvValue = BCDHelper.stringToBcd(kcv, kcv.length());
            pedKcvInfo.checkBuf = new byte[kcvValue.length + 1];
            pedKcvInfo.checkBuf[0] = (byte) kcvValue.length;
            System.arraycopy(kcvValue, 0, pedKcvInfo.checkBuf, 1, kcvValue.length);
            ret = mPosSecManager.PedWriteTIK(grpid, 1, tikValue.length, tikValue, ksnValue, pedKcvInfo);
            LogUtil.si(this.getClass(), "ret = " + ret);
        }
        if (ret == 0) {
            // Saved as "havetlk&<tik>&<ksn>" under getKeyIndex(1, 21, grpid), which equals grpid.
            // grpid is range-checked only there, after the hardware write.
            return KeyTools.SaveKey(getKeyIndex(1, 21, grpid), 21, "havetlk&" + tik + "&" + ksn);
        } else {
            return false;
        }
    }

    /**
     * Byte form of loadDukptEncTIK; the stored entry holds the hex of tik and ksn.
     */
    @JavascriptInterface
    public boolean loadDukptEncTIK(int grpid, byte[] tik, byte[] ksn, byte[] kcv) throws Exception {
        LogUtil.si(this.getClass(), "loadDukptEncTIK");
        validateNull(tik, "tik");
        validateNull(ksn, "ksn");

        if (tik.length != 8 && tik.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        LogUtil.si(this.getClass(), "loadDukptEncTIK length:" + tik.length);
        int ret;
        PedKcvInfo pedKcvInfo = new PedKcvInfo();
        pedKcvInfo.checkMode = 0;
        pedKcvInfo.checkBuf = new byte[5];
        if (kcv == null) {
            LogUtil.si(this.getClass(), "不校验kcv");
            LogUtil.si(this.getClass(), "Don't check KCV");
            ret = mPosSecManager.PedWriteTIK(grpid, 1, tik.length, tik, ksn, pedKcvInfo);
            LogUtil.si(this.getClass(), "ret = " + ret);
        } else {
            LogUtil.si(this.getClass(), "校验kcv");
            LogUtil.si(this.getClass(), "Check KCV");
            pedKcvInfo.checkMode = 1;
            pedKcvInfo.checkBuf = new byte[kcv.length + 1];
            pedKcvInfo.checkBuf[0] = (byte) kcv.length;
            System.arraycopy(kcv, 0, pedKcvInfo.checkBuf, 1, kcv.length);
            ret = mPosSecManager.PedWriteTIK(grpid, 1, tik.length, tik, ksn, pedKcvInfo);
            LogUtil.si(this.getClass(), "ret = " + ret);
        }
        if (ret == 0) {
            return KeyTools.SaveKey(getKeyIndex(1, 21, grpid), 21, "havetlk&" + BCDHelper.bcdToString(tik, 0, tik.length) + "&" + BCDHelper.bcdToString(ksn, 0, ksn.length));
        } else {
            return false;
        }
    }

    /**
     * Plain-TIK form: grpid must be 1 to 40, the second PedWriteTIK argument is 0, and the entry
     * is saved as "<tik>&<ksn>" without the "havetlk&" prefix.
     */
    @JavascriptInterface
    public boolean loadDukptTIK(int grpid, String tik, String ksn, String kcv) throws Exception {
        LogUtil.si(this.getClass(), "loadDukptTIK");
        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        validateMinNumber(grpid, "grpid", 1);
        validateMaxNumber(grpid, "grpid", 40);
        byte[] tikValue = BCDHelper.stringToBcd(tik, tik.length());
        if (tikValue.length != 8 && tikValue.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        byte[] ksnValue = BCDHelper.stringToBcd(ksn, ksn.length());
        int ret;
        PedKcvInfo pedKcvInfo = new PedKcvInfo();
        pedKcvInfo.checkMode = 0;
        pedKcvInfo.checkBuf = new byte[5];
        if (kcv == null) {
            LogUtil.si(this.getClass(), "不校验kcv");
            LogUtil.si(this.getClass(), "Don't check KCV");
            ret = mPosSecManager.PedWriteTIK(grpid, 0, tikValue.length, tikValue, ksnValue, pedKcvInfo);
            LogUtil.si(this.getClass(), "ret = " + ret);
        } else {
            LogUtil.si(this.getClass(), "校验kcv");
            LogUtil.si(this.getClass(), "Check KCV");
            pedKcvInfo.checkMode = 1;
            byte[] kcvValue = BCDHelper.stringToBcd(kcv, kcv.length());
            pedKcvInfo.checkBuf = new byte[kcvValue.length + 1];
            pedKcvInfo.checkBuf[0] = (byte) kcvValue.length;
            System.arraycopy(kcvValue, 0, pedKcvInfo.checkBuf, 1, kcvValue.length);
            ret = mPosSecManager.PedWriteTIK(grpid, 0, tikValue.length, tikValue, ksnValue, pedKcvInfo);
            LogUtil.si(this.getClass(), "ret = " + ret);
        }
        if (ret == 0) {
            return KeyTools.SaveKey(getKeyIndex(1, 21, grpid), 21, tik + "&" + ksn);
        } else {
            return false;
        }
    }

    /**
     * Byte form of loadDukptTIK; the stored entry holds the hex of tik and ksn.
     */
    @JavascriptInterface
    public boolean loadDukptTIK(int grpid, byte[] tik, byte[] ksn, byte[] kcv) throws Exception {
        LogUtil.si(this.getClass(), "loadDukptTIK");
        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        validateMinNumber(grpid, "grpid", 1);
        validateMaxNumber(grpid, "grpid", 40);

        if (tik.length != 8 && tik.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        int ret;
        PedKcvInfo pedKcvInfo = new PedKcvInfo();
        pedKcvInfo.checkMode = 0;
        pedKcvInfo.checkBuf = new byte[5];
        if (kcv == null) { // 不校验
            LogUtil.si(this.getClass(), "不校验kcv");
            LogUtil.si(this.getClass(), "Don't check KCV");
            ret = mPosSecManager.PedWriteTIK(grpid, 0, tik.length, tik, ksn, pedKcvInfo);
            LogUtil.si(this.getClass(), "ret = " + ret);
        } else {
            LogUtil.si(this.getClass(), "校验kcv");
            LogUtil.si(this.getClass(), "Check KCV");
            pedKcvInfo.checkMode = 1;
            pedKcvInfo.checkBuf = new byte[kcv.length + 1];
            pedKcvInfo.checkBuf[0] = (byte) kcv.length;
            System.arraycopy(kcv, 0, pedKcvInfo.checkBuf, 1, kcv.length);
            ret = mPosSecManager.PedWriteTIK(grpid, 0, tik.length, tik, ksn, pedKcvInfo);
            LogUtil.si(this.getClass(), "ret = " + ret);
        }
        if (ret == 0) {
            return KeyTools.SaveKey(getKeyIndex(1, 21, grpid),
                    21,
                    BCDHelper.bcdToString(tik, 0, tik.length) + "&" + BCDHelper.bcdToString(ksn, 0, ksn.length));
        } else {
            return false;
        }
    }

    /**
     * Derives a 16-byte key with DukptBDK2IPEK, using tik as the BDK and ksn, and writes it for
     * the group with no kcv check. Unlike loadDukptTIK, nothing is saved in KeyTools.
     */
    public boolean loadDukptTIKByBDK(int grpid, byte[] tik, byte[] ksn) throws Exception {

        LogUtil.si(this.getClass(), "loadDukptTIKByBDK byte[]");
        validateNull(tik, "tik");
        validateNull(ksn, "ksn");
        validateMinNumber(grpid, "grpid", 1);
        validateMaxNumber(grpid, "grpid", 40);

        if (tik.length != 8 && tik.length != 16) {
            throw new Exception("tikvalue length error，must be 8 or 16");
        }
        int ret;
        PedKcvInfo pedKcvInfo = new PedKcvInfo();
        pedKcvInfo.checkMode = 0;
        pedKcvInfo.checkBuf = new byte[5];
        byte[] ipekValue = DukptBDK2IPEK(tik, ksn);
        if (ipekValue == null) {
            return false;
        }
        LogUtil.si(this.getClass(), "ipek length:" + ipekValue.length);
        LogUtil.si(this.getClass(), "Don't check KCV");
        ret = mPosSecManager.PedWriteTIK(grpid, 0, ipekValue.length, ipekValue, ksn, pedKcvInfo);
        LogUtil.si(this.getClass(), "ret = " + ret);
        return ret == 0 ? true : false;
    }
	
	
	/**
	 * Hex-text form of loadDukptTIKByBDK. The text is converted before DukptBDK2IPEK, which
	 * repeats the 8-or-16 length check.
	 */
	@JavascriptInterface
	public boolean loadDukptTIKByBDK(int grpid, String tik, String ksn) throws Exception{
		LogUtil.si(getClass(), "loadDukptTIKByBDK");
		validateNull(tik, "tik");
		validateNull(ksn, "ksn");
		validateMinNumber(grpid, "grpid", 1);
		validateMaxNumber(grpid, "grpid", 40);
		byte bTik[] = BCDHelper.stringToBcd(tik, tik.length());
		if (bTik.length != 8 && bTik.length != 16){
			throw new Exception("tikvalue length error，must be 8 or 16");
		}
		byte bKsn[] = BCDHelper.stringToBcd(ksn, ksn.length());
		
		PedKcvInfo kcvInfo = new PedKcvInfo();
		kcvInfo.checkMode = 0;
		kcvInfo.checkBuf = new byte[5];

		byte[] ipek = DukptBDK2IPEK(bTik, bKsn);
		if(ipek == null) {
			return false;
		}
		LogUtil.si(getClass(), "ipek len:"+ipek.length);
		LogUtil.si(getClass(), "Don't check KCV");
		int iRet = mPosSecManager.PedWriteTIK(grpid, 0, ipek.length, ipek, bKsn, kcvInfo);
		LogUtil.si(getClass(), "ret = "+iRet);
		return iRet == 0 ? true : false;
	}
	
	/**
	 * Builds the result from two hardware PedCalcDesEx(3, ...) runs over the masked KSN with a
	 * zero IV. The first run uses bdk; the second uses bdk XOR bTempMask. The first 8 bytes of
	 * each output are concatenated into the 16-byte result.
	 */
	private byte[] DukptBDK2IPEK(byte[] bdk, byte[] ksn) throws Exception {
		byte bTempMask[] = BCDHelper.StrToBCD("C0C0C0C000000000C0C0C0C000000000");
		byte bKsnMask[] = BCDHelper.StrToBCD("FFFFFFFFFFFFFFE0");
		byte bIV[] = BCDHelper.StrToBCD("0000000000000000");
		PosByteArray tIPEK1 = new PosByteArray();
		PosByteArray tIPEK2 = new PosByteArray();
		byte ipek[] = new byte[16];
		
		// Exactly 8 bytes also pass, despite the message text; only the first 8 KSN bytes are
		// used.
		if (ksn.length < 8){
			throw new Exception("ksn length error，must > 8");
		}
		
		if (bdk.length != 8 && bdk.length != 16){
			throw new Exception("tikvalue length error，must be 8 or 16");
		}
		
		byte tkDeviceVedor[] = new byte[16];
		// Only bytes 0 to 7 are filled, so all 16 bytes sent to PedCalcDesEx are the masked KSN
		// followed by 8 zeros. For example, a KSN byte 7 of 0x3F is masked to 0x20.
		for (int i = 0; i < 8; i++)
		{
			tkDeviceVedor[i] = (byte) (bKsnMask[i] & ksn[i]);
		}
		LogUtil.si(getClass(), "tempKsn:"+BCDHelper.bcdToString(tkDeviceVedor, 0, tkDeviceVedor.length));
		
		byte bTempSessionKey[] = new byte[16];
		for (int i = 0; i < bdk.length; i++)
		{
			bTempSessionKey[i] = (byte) (bdk[i] ^ bTempMask[i]);
		}
		LogUtil.si(getClass(), "tempBdk computed");
		int ret = mPosSecManager.PedCalcDesEx(3, bdk, tkDeviceVedor, bIV, tIPEK1);
		LogUtil.si(getClass(), "ret:"+ret);
		if (ret != 0) {
			return null;
		}
		LogUtil.si(getClass(), "ipek1 len:"+tIPEK1.len);
		mPosSecManager.PedCalcDesEx(3, bTempSessionKey, tkDeviceVedor, bIV, tIPEK2);
		LogUtil.si(getClass(), "ret:"+ret);
		if (ret != 0) {
			return null;
		}
		LogUtil.si(getClass(), "ipek2 len:"+tIPEK2.len);
		// Both outputs must hold at least 8 bytes, otherwise null is returned.
		if (tIPEK2.len >= 8 && tIPEK1.len>=8){
			System.arraycopy(tIPEK1.buffer, 0, ipek, 0, 8);
			System.arraycopy(tIPEK2.buffer, 0, ipek, 8, 8);
		}else{
			return null;
		}
		LogUtil.si(getClass(), "outData len:"+ipek.length);
		return ipek;
	}
	
	/**
	 * DUKPT PIN entry. isDukptKey makes the listener return the raw buffer, the PAN is shaped as
	 * in inputOnlinePinByArea, and grpid and fmt go straight to PedGetPinBlock with type 2.
	 */
	@JavascriptInterface
	public void inputOnlinePinDukpt(int grpid, int fmt,int timeout, String panBlock, byte[] lenLimit) throws Exception {
		LogUtil.si(getClass(), "进入inputOnlinePinDukpt");
		LogUtil.si(getClass(), "grpid "+grpid);
		LogUtil.si(getClass(), "fmt "+fmt);
		LogUtil.si(getClass(), "timeout "+timeout);
		LogUtil.si(getClass(), "panBlock "+panBlock);
		validateNull(lenLimit, "lenLimit");
		ListenerLock = false;
		isDukptKey = true;
		LogUtil.si(getClass(), "lenLimit "+BCDHelper.bcdToString(lenLimit, 0, lenLimit.length));
		mPosSecManager.registerListener(pinEventListener);
		String len = "";
		for(int i = 0; i< lenLimit.length; i++) {
			len += lenLimit[i];
			if(i < lenLimit.length -1 ) {
				len +=',';
			}
		}
		String tmp = panBlock;
		if(tmp == null) {
			tmp = "0000000000000000";
		} else if(tmp.length()<13) {
			String fmt0 = String.format("%%0%dd", 16 - tmp.length());
			String zero = String.format(fmt0,0);
			tmp = zero + tmp;
		}
		tmp = tmp.substring(tmp.length() -13, tmp.length()-1);
		byte[] panblock = new byte[24];
	    int  padlen = 16 - tmp.length();
	    for (int i = 0; i < padlen; i++) {
	    	tmp = "0" + tmp;
	    }
	    System.arraycopy( tmp.getBytes(), 0 ,panblock, 0, 16);
	    byte[] session = new byte[8];
	    System.arraycopy( session, 0 ,panblock, 16, 8);
	    // timeout is always in seconds here: 30 gives 30000 ms, with none of the 1000 threshold
	    // the other inputs apply.
	    int iRet = mPosSecManager.PedGetPinBlock(2, grpid, fmt, timeout*1000, panblock, len);
		LogUtil.si(getClass(), "PedGetPinBlock iRet = "+iRet);
	}
	
	/**
	 * Pass-through. macOut and ksnOut are filled by the security manager, and its result code is
	 * returned unchanged.
	 */
	@JavascriptInterface
	public int calMacForDukpt(int grpid, int macBlock, byte[] dataIn, PosByteArray macOut, PosByteArray ksnOut) {
		LogUtil.si(getClass(), "进入calMacForDukpt:"+BCDHelper.bcdToString(dataIn, 0, dataIn.length));
		return mPosSecManager.PedGetMacDukpt(grpid, macBlock, dataIn, macOut, ksnOut);
	}
	
	/**
	 * A null iv becomes 16 zero bytes. PedDukptDes takes ksnOut before dataOut, the reverse of
	 * this method's parameter order.
	 */
	@JavascriptInterface
	public int calDesForDukpt(int grpid, int desBlock, byte[] iv, int mode, byte[] dataIn, PosByteArray dataOut, PosByteArray ksnOut) {
		LogUtil.si(getClass(), "进入calDesForDukpt:"+BCDHelper.bcdToString(dataIn, 0, dataIn.length));
		byte[] tmp = iv;
		if(iv == null) {
			tmp = new byte[16];
		}
		return mPosSecManager.PedDukptDes(grpid,desBlock, tmp, mode, dataIn, ksnOut, dataOut);
	}
	
	/**
	 * Reads the group's KSN into ksnOut and returns the raw result code. IncreaseKsn below calls
	 * PedDukptIncreaseKsn for a group in the same way.
	 */
	@JavascriptInterface
	public int getKsnForNextTime(int grpid,PosByteArray ksnOut) {
		LogUtil.si(getClass(), "进入getKsnForNextTime");
		return mPosSecManager.PedGetDukptKsn(grpid, ksnOut);
	}
	@JavascriptInterface
	public int IncreaseKsn(int grpid) {
		LogUtil.si(getClass(), "进入IncreaseKsn");
		return mPosSecManager.PedDukptIncreaseKsn(grpid);
	}
	
	/**
	 * Affects only the beep extra sent to the system pinpad service.
	 */
	@JavascriptInterface
	public void setPinpadBeep(boolean isBeep){
		beep = isBeep;
	}
	/**
	 * Copies the named asset to /sdcard/pinpadService/raw/beep.wav. The existence check is only
	 * logged; nothing is reported back unless FileOperate throws.
	 */
	@JavascriptInterface
	public void setPinpadClickBeepAssert(String beepAssert) throws IOException{
		FileOperate.copyFileToSD(androidContext, beepAssert, "/sdcard/pinpadService/raw/", "beep.wav");
		File keyBoardMp3 = new File("/sdcard/pinpadService/raw/beep.wav");
		LogUtil.si(getClass(), "Click文件是否存在"+ keyBoardMp3.exists());
		LogUtil.si(getClass(), "Is it The Click file exists "+ keyBoardMp3.exists());
	}
	/**
	 * Same as the click sound, but the target file is voice.wav.
	 */
	@JavascriptInterface
	public void setPinpadVoiceAssert(String voice) throws IOException{
		FileOperate.copyFileToSD(androidContext, voice, "/sdcard/pinpadService/raw/", "voice.wav");
		File voiceMp3 = new File("/sdcard/pinpadService/raw/voice.wav");
		LogUtil.si(getClass(), "Click文件是否存在"+ voiceMp3.exists());
		LogUtil.si(getClass(), "Is it The Click file exists "+ voiceMp3.exists());
	}
	/**
	 * Generates a 2048-bit RSA pair in software, then stores the private key's PKCS#8 encoding and
	 * the public key's X.509 encoding at keyIdx (0 to 20), replacing any pair there. The save
	 * results are ignored.
	 */
	@JavascriptInterface
	public void GenerateRsaKeyPair(int keyIdx) throws Exception {	
		validateMinNumber(keyIdx, "rsa index", 0);
		validateMaxNumber(keyIdx, "rsa index", 20);
	    KeyPairGenerator keygen = KeyPairGenerator.getInstance("RSA");
	    SecureRandom random = new SecureRandom();
	    keygen.initialize(2048, random);
	    KeyPair keyPair = keygen.genKeyPair();
	    byte[] rsapubKey = keyPair.getPublic().getEncoded();
	    byte[] rsaPriKey = keyPair.getPrivate().getEncoded();
	    
	    LogUtil.si(getClass(), "rsa publickey format:"+keyPair.getPublic().getFormat()+" alg:"+keyPair.getPublic().getAlgorithm());
	    LogUtil.si(getClass(), "rsa privatekey format:"+keyPair.getPrivate().getFormat()+" alg:"+keyPair.getPrivate().getAlgorithm());
	    LogUtil.si(getClass(), "generate rsa publickey:"+BCDHelper.bcdToString(rsapubKey, 0, rsapubKey.length));
	    // key use 18 holds the private key, 17 the public key
	    KeyTools.SaveKey(keyIdx, 18, rsaPriKey);
	    KeyTools.SaveKey(keyIdx, 17, rsapubKey);
	}
	/**
	 * Deletes both halves of the pair at keyIdx.
	 */
	@JavascriptInterface
	public void removeRSAKey(int keyIdx) throws Exception{
		validateMinNumber(keyIdx, "rsa index", 0);
		validateMaxNumber(keyIdx, "rsa index", 20);
		KeyTools.DeleteKey(keyIdx, 18);
		KeyTools.DeleteKey(keyIdx, 17);
	}

	/**
	 * Certificates are stored at KeyTools type 19 with indexes 0 to 20, next to the RSA keys.
	 */
	@JavascriptInterface
	public boolean storeCertificate(int certIndex, byte[] cert) throws Exception{
		validateMinNumber(certIndex, "certIndex", 0);
		validateMaxNumber(certIndex, "certIndex", 20);
		validateNull(cert, "certData");
		return KeyTools.SaveKey(certIndex, 19, cert);
	}
	
	/**
	 * Returns exactly what KeyTools holds for the index, without any parsing.
	 */
	@JavascriptInterface
	public byte[] getCertificate(int certIndex) throws Exception{
		validateMinNumber(certIndex, "certIndex", 0);
		validateMaxNumber(certIndex, "certIndex", 20);
		byte[] data = KeyTools.GetKeyBytes(certIndex, 19);
		return data;
	}
	/**
	 * Range errors and read failures are printed and become null.
	 */
	@JavascriptInterface
	public byte[] getRsaPublicKey(int rsaIndex){
		try {
			validateMinNumber(rsaIndex, "rsa index", 0);
			validateMaxNumber(rsaIndex, "rsa index", 20);
			byte[] key = KeyTools.GetKeyBytes(rsaIndex, 17);
			return key;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Parses X.509 bytes, the form getEncoded produces for public keys in GenerateRsaKeyPair and
	 * covertPublicKey. Parse failures give null, which the RSA helpers reject.
	 */
	private PublicKey getPublicKey(byte[] key) {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(key);
        PublicKey publicKey = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            publicKey = keyFactory.generatePublic(keySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return publicKey;
    }
	/**
	 * Parses PKCS#8 bytes, the form GenerateRsaKeyPair stores for the private key. It returns null
	 * on failure.
	 */
	private PrivateKey getPrivateKey(byte[] key) {
		PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(key);
        PrivateKey privateKey = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            privateKey = keyFactory.generatePrivate(keySpec);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return privateKey;
    }
	/**
	 * Applies to later calls only. The string is not checked until Cipher.getInstance runs, where
	 * an invalid value makes that operation return null.
	 */
	@JavascriptInterface
	public void setRsaAlgPaddingMode(String AlgPadding) throws Exception{
		validateNull(AlgPadding, "alg and padding mode");
		AlgPaddingMode = AlgPadding;
	}
	/**
	 * All four RSA entry points validate the index, read the stored key and return null on any
	 * error. Range errors, missing keys and failed cipher operations therefore look the same to
	 * the caller.
	 */
	@JavascriptInterface
	public byte[] encrypByRsaPub(int rsaIndex,byte[] srcData){
		try {
			validateMinNumber(rsaIndex, "rsa index", 0);
			validateMaxNumber(rsaIndex, "rsa index", 20);
			return encryptByRSA(getPublicKey(KeyTools.GetKeyBytes(rsaIndex, 17)), srcData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Encrypts with the private key stored at type 18 under the current transformation.
	 */
	@JavascriptInterface
	public byte[] encrypByRsaPri(int rsaIndex,byte[] srcData){
		try {
			validateMinNumber(rsaIndex, "rsa index", 0);
			validateMaxNumber(rsaIndex, "rsa index", 20);
			return encryptByRSA(getPrivateKey(KeyTools.GetKeyBytes(rsaIndex, 18)), srcData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Decrypts with the public key stored at type 17.
	 */
	@JavascriptInterface
	public byte[] decryptByRsaPub(int rsaIndex,byte[] srcData){
		try {
			validateMinNumber(rsaIndex, "rsa index", 0);
			validateMaxNumber(rsaIndex, "rsa index", 20);
			return decryptByRSA(getPublicKey(KeyTools.GetKeyBytes(rsaIndex, 17)), srcData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * Decrypts with the private key stored at type 18. The DUKPT and protect-key loaders below
	 * build on this method.
	 */
	@JavascriptInterface
	public byte[] decryptByRsaPri(int rsaIndex,byte[] srcData){
		try {
			validateMinNumber(rsaIndex, "rsa index", 0);
			validateMaxNumber(rsaIndex, "rsa index", 20);
			return decryptByRSA(getPrivateKey(KeyTools.GetKeyBytes(rsaIndex, 18)), srcData);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
    /**
     * A single doFinal covers the whole input, so the input must fit one RSA block under the
     * current padding. For 2048-bit keys with PKCS#1 v1.5 padding that is at most 245 bytes.
     * Errors are printed and give null.
     */
    private byte[] encryptByRSA(Key key, byte[] plainBytes) {
        byte[] encryptBytes = null;
        if (key != null && plainBytes != null) {
            try {
                Cipher cipher = Cipher.getInstance(AlgPaddingMode);
                cipher.init(Cipher.ENCRYPT_MODE, key);
                encryptBytes = cipher.doFinal(plainBytes,0,plainBytes.length);
                String tmp1 = PosUtils.bytesToHexString(encryptBytes);
                LogUtil.si(PinpadBinder.class, "encryptByRSA: encryptBytes: " + tmp1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return encryptBytes;
        }
        LogUtil.se(PinpadBinder.class, "encryptByRSA:: invalid parameters!");
        return null;
    }

    /**
     * Single-block decryption. The log prints the ciphertext, not the result.
     */
    private byte[] decryptByRSA(Key key, byte[] encryptBytes) {
        byte[] decryptedBytes = null;
        if (key != null && encryptBytes != null) {
            try {
                Cipher cipher = Cipher.getInstance(AlgPaddingMode);
                cipher.init(Cipher.DECRYPT_MODE, key);
                decryptedBytes = cipher.doFinal(encryptBytes,0,encryptBytes.length);
                String tmp = PosUtils.bytesToHexString(encryptBytes);
                LogUtil.si(PinpadBinder.class, "decryptByRSA: " + "encryptBytes: " + tmp);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return decryptedBytes;
        }
        LogUtil.se(PinpadBinder.class, "encryptByRSA:: invalid parameters!");
        return null;
    }

	/**
	 * Decrypts with the private key at rsaIndex and loads the hex of the result as the area's TLK.
	 * An rsaIndex above 20 surfaces as the null check failing, because decryptByRsaPri swallows
	 * its range error. Area 0 passes here but is rejected by loadProtectKeyByArea.
	 */
	@JavascriptInterface
	public boolean decryptByRsaPriAndLoadProtectKeyByArea(int rsaIndex,byte[] encryptedIpek, int area) throws Exception {
		LogUtil.si(getClass(), "decryptByRsaPriAndLoadProtectKeyByArea");
		LogUtil.si(getClass(), "rsaIndex="+rsaIndex+ " encryptedData="+BCDHelper.bcdToString(encryptedIpek, 0, encryptedIpek.length)+ " area="+area);
		validateMinNumber(rsaIndex, "rsa index", 0);
		validateMinNumber(area, "area", 0);
		validateNull(encryptedIpek, "encryptedData");
		byte[] decData = decryptByRsaPri(rsaIndex, encryptedIpek);
		validateNull(decData, "decryptByRsaPri data");
		LogUtil.si(getClass(), "decData len="+decData.length);
		return loadProtectKeyByArea(area, BCDHelper.bcdToString(decData, 0, decData.length));
	}
	/**
	 * Loads only bytes [start, end) of the decrypted block; for example, start 10 and end 26 take
	 * 16 bytes, which is 32 hex characters. end is checked against the decrypted length and must
	 * be at least start, so the length is never negative.
	 */
	@JavascriptInterface
	public boolean decryptByRsaPriAndLoadProtectKeyByArea(int rsaIndex,byte[] encryptedIpek, int area, int decryptedIndexStart, int decryptedIndexEnd) throws Exception {
		LogUtil.si(getClass(), "decryptByRsaPriAndLoadProtectKeyByArea");
		LogUtil.si(getClass(), "rsaIndex="+rsaIndex+ " encryptedData="+BCDHelper.bcdToString(encryptedIpek, 0, encryptedIpek.length)+ " area="+area+
				" decryptedIndexStart="+decryptedIndexStart+" decryptedIndexEnd="+decryptedIndexEnd);
		validateMinNumber(rsaIndex, "rsa index", 0);
		validateMinNumber(area, "area", 0);
		validateNull(encryptedIpek, "encryptedData");
		validateMinNumber(decryptedIndexStart, "decryptedIndexStart", 0);
		validateMinNumber(decryptedIndexEnd, "decryptedIndexEnd", 0);
		validateMinNumber(decryptedIndexEnd, "decryptedIndexEnd", decryptedIndexStart);
		byte[] tmp = decryptByRsaPri(rsaIndex, encryptedIpek);
		validateNull(tmp, "decryptByRsaPri data");
		LogUtil.si(getClass(), "tmp len="+tmp.length);
		validateMaxNumber(decryptedIndexEnd, "decryptedIndexEnd", tmp.length);
		int length = decryptedIndexEnd-decryptedIndexStart;
		byte[] decData = new byte[length];
		System.arraycopy(tmp, decryptedIndexStart, decData, 0, length);
		LogUtil.si(getClass(), "decData len="+length);
		return loadProtectKeyByArea(area, BCDHelper.bcdToString(decData, 0, decData.length));
	}

	/**
	 * An odd-length hex string gets a trailing '0' so it packs into whole bytes; for example,
	 * "ABC" becomes "ABC0", which is 2 bytes.
	 */
	private byte[] mac(String data, int index) throws Exception {
		if(data.length() % 2 != 0) {
			LogUtil.si(getClass(), "传入计算mac的数据长度为 "+data.length()+ "非整数，需要补齐");
			LogUtil.si(getClass(), "The data length of the incoming calculation of MAC is "+data.length()+ "noninteger，need to be complemented");
			data = data + '0';
		}
		return mac(BCDHelper.stringToBcd(data, data.length()), index);
	}

	/**
	 * The result is the first 8 characters of the final hex text as ASCII bytes, not binary. For
	 * example, 12 input bytes form one block of bytes 0 to 7 and one of bytes 8 to 11 plus four
	 * zeros. A XOR byte of 0x5C becomes the characters '5', 'C' (0x35, 0x43) before the first
	 * encryption. index may be any PedDes slot; calcMACByArea passes 57.
	 */
	private byte[] mac(byte[] data, int index) throws Exception {
		// XOR all 8-byte blocks together, the last block zero-padded
		int blockCount = (data.length + 7) / 8;
		byte[] xorResult = null;
		int offset = 0;
		for (int k = 0; k < blockCount; k++) {
			byte[] block = new byte[8];
			if (k != blockCount - 1) {
				System.arraycopy(data, offset, block, 0, 8);
				offset += 8;
			} else {
				System.arraycopy(data, offset, block, 0, data.length - offset);
			}
			if (k != 0) {
				xorResult = PSAM.XOR(xorResult, block);
			} else {
				xorResult = block;
			}
		}
		LogUtil.si(getClass(), "TM2--edate:"+PSAM.bytes2HexString(xorResult));
		// hex text of the XOR result, encrypted in two 8-byte halves
		byte[] hexBytes = PSAM.bytes2HexString(PSAM.subByte(xorResult, xorResult.length - 8, xorResult.length)).getBytes();
		LogUtil.si(getClass(), "TM2:"+PSAM.bytes2HexString(hexBytes));
		String firstHalf = PSAM.bytes2HexString(PSAM.subByte(hexBytes, 0, 8));
		LogUtil.si(getClass(), "TM3:"+firstHalf);
		LogUtil.si(getClass(), "encryptDataByindex:[index] = "+index+" [data] = "+firstHalf);
		String encFirst = encryptDataByindex(index, firstHalf);
		LogUtil.si(getClass(), "TM4--das:"+encFirst);
		byte[] encFirstBytes = PSAM.hexString2Bytes(encFirst);
		LogUtil.si(getClass(), "TM4:"+PSAM.bytes2HexString(encFirstBytes));
		String result = encryptDataByindex(index, PSAM.bytes2HexString(PSAM.XOR(encFirstBytes, PSAM.subByte(hexBytes, 8, 16))));
		LogUtil.si(getClass(), "TM5:"+result);
		return PSAM.subByte(result.getBytes(), 0, 8);
	}

	/**
	 * Pads odd hex the same way as mac(String, int) before the 16-byte-block MAC.
	 */
	private byte[] macSM4(String data, int index) throws Exception {
		if(data.length() % 2 != 0) {
			LogUtil.si(getClass(), "传入计算macSM4的数据长度为 "+data.length()+ "非整数，需要补齐");
			LogUtil.si(getClass(), "The data length of the incoming calculation of macSM4 is "+data.length()+ "noninteger，need to be complemented");
			data = data + '0';
		}
		return macSM4(BCDHelper.stringToBcd(data, data.length()), index);
	}
    
    /**
     * Checks storage only, not the hardware: true when KeyTools holds a TLK for areaID.
     */
    public boolean KeyTlkExists(int areaID) {
        return KeyExists(areaID, 0, 1);
    }

    /**
     * keyIndex is passed to getKeyIndex as the area, and keyArea as the id. Types 2 to 6 and 9 go
     * through getKeyIndex, so an id of 0 or any range error becomes false through the catch. Type
     * 1 reads the area entry directly, and every other type gives false.
     */
    private boolean KeyExists(int keyIndex, int keyArea, int keyType) {
        String keyHex = null;
        try {
            switch (keyType) {
            case 1:
                keyHex = KeyTools.GetKeyString(keyIndex, 1);
                break;

            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                keyHex = KeyTools.GetKeyString(getKeyIndex(keyIndex, keyType, keyArea), keyType);
                break;
            case 9:
                keyHex = KeyTools.GetKeyString(getKeyIndex(keyIndex, keyType, keyArea), keyType);
                break;
            default:
                break;
            }
        } catch (Exception e) {
            keyHex = null;
            e.printStackTrace();
        }
        return keyHex != null;
    }

    /**
     * Same 16-byte-block scheme as macSM4(byte[]), but it encrypts through encryptDataByindex with
     * the caller's slot instead of the SN-key slot; calcMACSM4ByArea passes 57.
     */
    private byte[] macSM4(byte[] src, int keyIndex) throws Exception {
        LogUtil.si(getClass(), "唯一标识计算数据bytes " + BCDHelper.bcdToString(src, 0, src.length));
        LogUtil.si(getClass(), "The unique identification of the calculated data bytes  " + BCDHelper.bcdToString(src, 0, src.length));

        int len = (src.length + 16 - 1) / 16;
        int pos = 0;
        byte[] edate = null;
        for (int i = 0; i < len; i++) {
            byte[] data = new byte[16];
            if (i != len - 1) {
                System.arraycopy(src, pos, data, 0, 16);
                pos += 16;
            } else {
                System.arraycopy(src, pos, data, 0, src.length - pos);
            }

            if (i != 0) {
                edate = PSAM.XOR(edate, data);
            } else {
                edate = data;
            }
        }
        LogUtil.si(getClass(), "TM2--edate:" + PSAM.bytes2HexString(edate));

        byte[] TM2 = PSAM.bytes2HexString(PSAM.subByte(edate, 0, 16)).getBytes();
        LogUtil.si(getClass(), "TM2:" + PSAM.bytes2HexString(TM2));

        String TM3 = PSAM.bytes2HexString(PSAM.subByte(TM2, 0, 16));
        LogUtil.si(getClass(), "TM3:" + TM3);

        String TM4_das = encryptDataByindex(keyIndex, TM3);
        LogUtil.si(getClass(), "TM4--das:" + TM4_das);

        byte[] TM4bytes = PSAM.hexString2Bytes(TM4_das);
        LogUtil.si(getClass(), "TM4:" + PSAM.bytes2HexString(TM4bytes));

        String TM5 = encryptDataByindex(keyIndex, PSAM.bytes2HexString(PSAM.XOR(TM4bytes, PSAM.subByte(TM2, 16, 32))));
        LogUtil.si(getClass(), "TM5:" + TM5);

        return PSAM.subByte(TM5.getBytes(), 0, 8);
    }

    //data=明文数据，index=密钥索引
    private String encryptDataByindex(int index, String data) throws Exception {
        // Encrypts hex text with any PedDes slot in mode 1 and returns hex of the same length. The
        // hardware result is not checked. A null data throws.
        byte[] bcdData;
        byte[] dalenrData;
        if (data != null) {
            dalenrData = new byte[data.length() / 2 + data.length() % 2];
            bcdData = BCDHelper.stringToBcd(data, data.length());
            LogUtil.si(getClass(), "bcdData[" + bcdData.length + "] :"
                    + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
            byte[] desBuf = new byte[bcdData.length];
            spdev.PedDes(index, bcdData.length, bcdData, desBuf, 1);
            LogUtil.si(getClass(), "加密后的数据:"
                    + BCDHelper.hex2DebugHexString(desBuf, desBuf.length));
            LogUtil.si(getClass(), "Encrypted data:"
                    + BCDHelper.hex2DebugHexString(desBuf, desBuf.length));
            return BCDHelper.bcdToString(desBuf, 0, desBuf.length);
        } else {
            throw new Exception("Data should not be null");
        }
    }

    /**
     * 使用本设备的Rsa私钥以SHA256withRSA对数据进行签名。
     */
    public byte[] signBySha256WithRsa(int index, String info) throws Exception {
        // Signs the UTF-8 bytes of info with the private key GenerateRsaKeyPair stored at index 0
        // to 20, using SHA256withRSA.
        validateMinNumber(index, "rsa index", 0);
        validateMaxNumber(index, "rsa index", 20);
        Signature sign = Signature.getInstance("SHA256withRSA");
        sign.initSign(getPrivateKey(KeyTools.GetKeyBytes(index, 18)));
        sign.update(info.getBytes("UTF-8"));
        return sign.sign();
    }

    /**
     * 使用Rsa公钥验证SHA256withRSA签名数据。
     */
    public boolean verifySignBySha256WithRsa(int index, byte[] sigdata, String info) throws Exception {
        // Verifies against the public key stored at index. The signer must also have used UTF-8
        // bytes of the same text, or verification fails.
        validateMinNumber(index, "rsa index", 0);
        validateMaxNumber(index, "rsa index", 20);
        Signature sign = Signature.getInstance("SHA256withRSA");
        sign.initVerify(getPublicKey(KeyTools.GetKeyBytes(index, 17)));
        sign.update(info.getBytes("UTF-8"));
        return sign.verify(sigdata);
    }

    /**
     * Index 0 asks for the kcv of slot 1/1, where loadDukptTLK writes the TLK; any other index
     * asks for that group's KSN. Any non-zero result means absent.
     */
    public boolean DupkExists(int keyIndex) {
        PosByteArray posByteRet = new PosByteArray();
        if (keyIndex == 0) {
            byte[] kcv = new byte[5];
            PedKcvInfo kcvInfo = new PedKcvInfo(0, kcv);
            int iRet = mPosSecManager.PedGetKcv(1, 1, kcvInfo, posByteRet);
            if (iRet == 0) {
                return true;
            }
        } else {
            int iRet = mPosSecManager.PedGetDukptKsn(keyIndex, posByteRet);
            if (iRet == 0) {
                return true;
            }
        }
        return false;
    }
    /**
     * Stores the bytes at type 17 without parsing them. They must be X.509 encoded for the RSA
     * helpers to use them, as covertPublicKey produces.
     */
    public boolean loadRsaPublicKey(int index, byte[] publickey) throws Exception {
        validateMinNumber(index, "rsa index", 0);
        validateMaxNumber(index, "rsa index", 20);
        try {
            if (KeyTools.SaveKey(index,
                    17, publickey)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Hex text is parsed with BigInteger(s, 16), so exponent "010001" gives 65537. The returned
     * X.509 encoding is the form loadRsaPublicKey and getPublicKey expect.
     */
    public byte[] covertPublicKey(String Modulus, String Exponent) {
        try {
            BigInteger modulusValue = new BigInteger(Modulus, 16);
            BigInteger exponentValue = new BigInteger(Exponent, 16);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey rsaPublickey = (RSAPublicKey) keyFactory.generatePublic(new RSAPublicKeySpec(modulusValue, exponentValue));
            return rsaPublickey.getEncoded();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            return null;
        } catch (InvalidKeySpecException e2) {
            e2.printStackTrace();
            return null;
        }
    }


    /*
    *  modulus：公钥中的Modulus
    * exponent：公钥中的Exponent
    *  */
    public byte[] covertPublicKey(byte[] Modulus, byte[] Exponent) {
        // Returns the same X.509 encoding as the text form, or null when the values are rejected.
        try {
            // 模数和指数按无符号大端数解析
            BigInteger modulusValue = new BigInteger(1, Modulus);
            BigInteger exponentValue = new BigInteger(1, Exponent);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey rsaPublickey = (RSAPublicKey) keyFactory.generatePublic(new RSAPublicKeySpec(modulusValue, exponentValue));
            return rsaPublickey.getEncoded();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
            return null;
        } catch (InvalidKeySpecException e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * 使用本设备的Rsa私钥解密TIK密文，再加载DUKPT TIK。
     */
    public boolean loadDukptTIKByRsaEnc(int RsaIndex, int tmkIndex, byte[] tik, byte[] ksn, byte[] vcr) {
        // Decrypts tik with the private key at RsaIndex, then loads it through loadDukptTIK with
        // tmkIndex as the group id and vcr as the kcv. Every failure becomes false.
        byte[] dec = decryptByRsaPri(RsaIndex, tik);
        if(dec == null) {
            return false;
        }else{
            LogUtil.se(getClass(),"tik length:" + dec.length);
            try{
                return loadDukptTIK(tmkIndex, dec, ksn, vcr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }



    /**
     * <p>功能：采用明文导入TDES密钥到指定区域：</p>
     * <p>参数	：
     * <br>			area:安全区域(1-60)
     * <br>			tmkid:TMK的索引
     * <br>			key：需要导入的TDES密钥 密钥数据HEX字符串</p>
     * <p>返回值：执行成功，返回true；否则，返回false</p>
     */
    public boolean loadTDESKeyByAreaWithoutEncrypt(int area, int tmkid, String key) throws Exception {
        // Persists the key first and then writes it in the clear into slot 5/55, so a failed write
        // still leaves the stored copy. Only success sets the type-5 cache record. This slot backs
        // keyType 6 in the data methods and the TDES kcv getters.
        LogUtil.si(getClass(), "loadTDESKeyByAreaWithoutEncrypt");
        byte[] bufKeyValue;
        byte[] dalenrKeyValue;
        boolean ret = false;
        byte kcvBytes[] = new byte[5];
        validateNull(key, "key");
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        validateMinNumber(tmkid, "tmkid", 1);
        validateMaxNumber(tmkid, "tmkid", 1000);

        int POS_KEY_TYPE_USERKEY = 5;
        int KCVMODE_KCV_NONE = 0;

        int mKeyType = POS_KEY_TYPE_USERKEY;

        dalenrKeyValue = new byte[key.length() / 2 + key.length() % 2];

        bufKeyValue = BCDHelper.stringToBcd(key, key.length());

        try {
            KeyTools.SaveKey(getKeyIndex(area, mKeyType, tmkid), mKeyType, key);
            ret = LoadKey(KCVMODE_KCV_NONE, 0, mKeyType, 55, bufKeyValue.length, bufKeyValue, 0, kcvBytes);
        } catch (Exception e) {
            e.printStackTrace();
            ret = false;
        }

        if (ret) {
            setAreaIndex(area, tmkid, mKeyType);
            return true;
        } else {
            return false;
        }
    }
    /**
     * Reloads slot 5/55 from storage unless the type-5 record already matches. An empty stored key
     * returns false.
     */
    private boolean LoadTdkOfAreaWithoutEnc(int area, int tmkid) throws Exception {
        boolean ret;
        if (area == 0) {
            return false;
        }

        int POS_KEY_TYPE_USERKEY = 5;
        int KCVMODE_KCV_NONE = 0;

        if (getPedKeyExist(area, tmkid, POS_KEY_TYPE_USERKEY)) {
            return true;
        }

        String strKey = KeyTools.GetKeyString(getKeyIndex(area, POS_KEY_TYPE_USERKEY, tmkid),
                POS_KEY_TYPE_USERKEY);
        if (strKey.isEmpty()) {
            return false;
        }
        byte[] bufBcdKey = BCDHelper.stringToBcd(strKey, strKey.length());
        LogUtil.see(getClass(), "PED_TTK length = " + bufBcdKey.length);

        byte kcvBytes[] = new byte[5];
        ret = LoadKey(KCVMODE_KCV_NONE, 0, POS_KEY_TYPE_USERKEY, 55, bufBcdKey.length, bufBcdKey, 0, kcvBytes);

        LogUtil.si(getClass(), "ret = "+ret);
        if (ret) {
            setAreaIndex(area, tmkid, POS_KEY_TYPE_USERKEY);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Single-slot path: writes the clear key as TMK index 1, saves an upload record with area and
     * id 0, and sends the broadcast. No KeyTools.SaveKey copy or cache update is made.
     */
    @JavascriptInterface
    public boolean loadMainKey(String key) throws Exception {
        LogUtil.si(getClass(), "loadMainKey");
        validateW9110();
        if (key == null) {
            throw new Exception("The key cannot be null");
        }
        byte[] dalenrKeyValue = new byte[key.length() / 2 + key.length() % 2];
        byte[] bufKeyValue = BCDHelper.stringToBcd(key, key.length());
        LogUtil.si(getClass(), "AIDL主密钥长度为:" + key.length());
        LogUtil.si(getClass(), "AIDL master key length is:" + key.length());
        LogUtil.si(getClass(), "AIDL主密钥byte长度为:" + bufKeyValue.length);
        LogUtil.si(getClass(), "The AIDL master key byte length is:" + bufKeyValue.length);
        if (spdev.PedWriteTMK(bufKeyValue, 1, bufKeyValue.length) != 0) {
            LogUtil.si(getClass(), "Failed to load the primary key");
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {
                // 上报写密钥结果失败时忽略
            }
            return false;
        }
        try {
            mPosSecManager.SysSetWriteKeyResult(0);
        } catch (Exception e) {
            // 上报写密钥结果失败时忽略
        }
        KeyTools.SaveUploadKeyFile(1, 2, 0, 0, key, 1);
        sTlk();
        return true;
    }

    /**
     * Writes to any TMK index but, unlike the one-argument form, saves no upload record and sends
     * no broadcast.
     */
    @JavascriptInterface
    public boolean loadMainKey(int keyIndex, String key) throws Exception {
        LogUtil.si(getClass(), "loadMainKey");
        validateW9110();
        if (key == null) {
            throw new Exception("The key cannot be null");
        }
        byte[] dalenrKeyValue = new byte[key.length() / 2 + key.length() % 2];
        byte[] bufKeyValue = BCDHelper.stringToBcd(key, key.length());
        LogUtil.si(getClass(), "AIDL主密钥索引为:" + keyIndex);
        LogUtil.si(getClass(), "AIDL master key index is:" + keyIndex);
        LogUtil.si(getClass(), "AIDL主密钥长度为:" + key.length());
        LogUtil.si(getClass(), "AIDL master key length is:" + key.length());
        LogUtil.si(getClass(), "AIDL主密钥byte长度为:" + bufKeyValue.length);
        LogUtil.si(getClass(), "The AIDL master key byte length is:" + bufKeyValue.length);
        if (spdev.PedWriteTMK(bufKeyValue, keyIndex, bufKeyValue.length) != 0) {
            LogUtil.si(getClass(), "Failed to load the primary key");
            try {
                mPosSecManager.SysSetWriteKeyResult(2);
            } catch (Exception e) {
                // 上报写密钥结果失败时忽略
            }
            return false;
        }
        try {
            mPosSecManager.SysSetWriteKeyResult(0);
        } catch (Exception e) {
            // 上报写密钥结果失败时忽略
        }
        return true;
    }

    /**
     * An odd-length keyValue returns false here, whereas loadMacKey, loadPinKey and loadTDKey
     * throw.
     */
    @JavascriptInterface
    public boolean loadWorkKey(int tmkid, int keytype, int keyid, String keyValue, String kcv) throws Exception {
        LogUtil.si(getClass(),
                "loadWorkKey tmkid = " + tmkid + " keytype = " + keytype + " keyid = " + keyid + " kcv = " + kcv);
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue cannot be null");
        }
        if (keyValue.length() % 2 > 0) {
            return false;
        }
        if (kcv != null) {
            return loadWorkKeyBytes(tmkid, keytype, keyid, BCDHelper.stringToBcd(keyValue, keyValue.length()),
                    BCDHelper.stringToBcd(kcv, kcv.length()));
        }
        return loadWorkKeyBytes(tmkid, keytype, keyid, BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
    }

    /**
     * With a kcv, only its first 4 bytes are used, prefixed by length 4 and sent with usage 1, so
     * kcv must hold at least 4 bytes. Without a kcv, null is passed with usage 0.
     */
    @JavascriptInterface
    private boolean loadWorkKeyBytes(int tmkid, int keytype, int keyid, byte[] keyValue, byte[] kcv) throws Exception {
        LogUtil.si(getClass(), "loadWorkKeyBytes tmkid = " + tmkid + " keytype = " + keytype + " keyid = " + keyid);
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue cannot be null");
        }
        byte[] bufChk = new byte[5];
        int iRet;
        if (kcv != null) {
            bufChk[0] = 4;
            System.arraycopy(kcv, 0, bufChk, 1, 4);
            LogUtil.si(getClass(), "loadWorkKeyBytes[bufIn].length:" + keyValue.length);
            LogUtil.si(getClass(), "loadWorkKeyBytes[bufchk]:" + BCDHelper.hex2DebugHexString(bufChk, 5));
            iRet = spdev.PedWriteKey(keytype, keyid, tmkid, keyValue, 1, bufChk);
        } else {
            LogUtil.si(getClass(), "loadWorkKeyBytes[bufIn].length:" + keyValue.length);
            iRet = spdev.PedWriteKey(keytype, keyid, tmkid, keyValue, 0, kcv);
        }
        LogUtil.si(getClass(), "loadWorkKeyBytes[iRet]:" + iRet);
        return iRet == 0;
    }

    /**
     * TAK load into index 1 through loadMacKeyBytes, after the same hex checks as loadPinKey.
     */
    @JavascriptInterface
    public boolean loadMacKey(String keyValue, String kcv) throws Exception {
        LogUtil.si(getClass(), "loadWorkKey");
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue cannot be null");
        }
        if (keyValue.length() % 2 > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        if (kcv != null) {
            return loadMacKeyBytes(BCDHelper.stringToBcd(keyValue, keyValue.length()), BCDHelper.stringToBcd(kcv, kcv.length()));
        }
        return loadMacKeyBytes(BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
    }

    /**
     * Here success is a result above 0, unlike the other writes, where 0 means success.
     */
    @JavascriptInterface
    public boolean loadMacKeyNotDecrpt(String keyValue) throws Exception {
        LogUtil.si(getClass(), "loadWorkKey");
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue cannot be null");
        }
        if (keyValue.length() % 2 > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        byte[] bufKeyValue = BCDHelper.stringToBcd(keyValue, keyValue.length());
        return spdev.PedWriteTAKNotDecrpt(bufKeyValue, bufKeyValue.length) > 0;
    }

    /**
     * TPK load into index 1 through loadPinKeyBytes.
     */
    @JavascriptInterface
    public boolean loadPinKey(String keyValue, String kcv) throws Exception {
        LogUtil.si(getClass(), "loadPinKey");
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue cannot be null");
        }
        if (keyValue.length() % 2 > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        if (kcv != null) {
            return loadPinKeyBytes(BCDHelper.stringToBcd(keyValue, keyValue.length()), BCDHelper.stringToBcd(kcv, kcv.length()));
        }
        return loadPinKeyBytes(BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
    }

    /**
     * Data-key load into index 1 through loadTDKeyBytes.
     */
    @JavascriptInterface
    public boolean loadTDKey(String keyValue, String kcv) throws Exception {
        LogUtil.si(getClass(), "loadEncKey");
        validateW9110();
        if (keyValue == null) {
            throw new Exception("KeyValue cannot be null");
        }
        if (keyValue.length() % 2 > 0) {
            throw new Exception("The length of keyValue cannot be divisible by 2");
        }
        if (kcv != null) {
            return loadTDKeyBytes(BCDHelper.stringToBcd(keyValue, keyValue.length()), BCDHelper.stringToBcd(kcv, kcv.length()));
        }
        return loadTDKeyBytes(BCDHelper.stringToBcd(keyValue, keyValue.length()), null);
    }

    /**
     * Modes 0 to 2 use PedGetMac on index 2. Mode 3 uses the software scheme of mac(byte[]),
     * through encryptData type 3 (slot 11).
     */
    @JavascriptInterface
    public String calcMAC(String data, int mode) throws Exception {
        validateW9110();
        if (data == null) {
            throw new Exception("Data should not be null");
        }
        if (mode != 0 && mode != 1 && mode != 2 && mode != 3) {
            throw new Exception("MAC encryption mode error");
        }
        if (mode == 3) {
            byte[] macBytes = mac(data);
            LogUtil.si(getClass(),
                    "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(macBytes, macBytes.length));
            LogUtil.si(getClass(),
                    "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(macBytes, macBytes.length));
            return BCDHelper.bcdToString(macBytes, 0, macBytes.length);
        }
        byte[] bufMac = new byte[16];
        byte[] tempbuf = new byte[8];
        byte[] dalenrData = new byte[data.length() / 2 + data.length() % 2];
        byte[] bufIn = data.toString().getBytes();
        byte[] bcdData = BCDASCII.fromASCIIToBCD(bufIn, 0, bufIn.length, false);
        spdev.PedGetMac(2, bcdData.length, bcdData, bufMac, mode);
        System.arraycopy(bufMac, 0, tempbuf, 0, 8);
        LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(tempbuf, 8));
        LogUtil.si(getClass(), "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(tempbuf, 8));
        return BCDHelper.bcdToString(tempbuf, 0, 8);
    }

    /**
     * Byte form: data goes to PedGetMac unconverted, whereas the String form converts the text
     * with BCDASCII first.
     */
    @JavascriptInterface
    public String calcMAC(byte[] data, int mode) throws Exception {
        validateW9110();
        if (data == null) {
            throw new Exception("Data should not be null");
        }
        if (mode != 0 && mode != 1 && mode != 2 && mode != 3) {
            throw new Exception("MAC encryption mode error");
        }
        if (mode == 3) {
            byte[] macBytes = mac(data);
            LogUtil.si(getClass(),
                    "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(macBytes, macBytes.length));
            LogUtil.si(getClass(),
                    "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(macBytes, macBytes.length));
            return BCDHelper.bcdToString(macBytes, 0, macBytes.length);
        }
        byte[] bufMac = new byte[16];
        byte[] tempbuf = new byte[8];
        spdev.PedGetMac(2, data.length, data, bufMac, mode);
        System.arraycopy(bufMac, 0, tempbuf, 0, 8);
        LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(tempbuf, 8));
        LogUtil.si(getClass(), "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(tempbuf, 8));
        return BCDHelper.bcdToString(tempbuf, 0, 8);
    }

    /**
     * Slot-6 form of encryptMagTrackByArea with no owner check. It uses the same length prefix and
     * padding; for example, a 60-character track gets "0060".
     */
    @JavascriptInterface
    public String encryptMagTrack(String trackValue) throws Exception {
        validateW9110();
        if (trackValue == null) {
            throw new Exception("Data should not be null");
        }
        LogUtil.si(getClass(), "TrackValue = " + new String(trackValue));
        SpFunctions functions = new SpFunctions();
        String srcData = trackValue.replace('=', 'D');
        LogUtil.si(getClass(), "等号替换为D以后的数据srcData" + srcData);
        LogUtil.si(getClass(), "The equal sign is replaced by the data srcData after D " + srcData);
        int len = srcData.length();
        // 数据前加长度，超过50时长度左补0到4位
        String lenData;
        if (len > 50) {
            String lenStr = AppUtil.fillZeroLeft(String.valueOf(len), 4);
            lenData = lenStr + srcData;
        } else {
            lenData = len + srcData;
        }
        LogUtil.si(getClass(), "len:" + len);
        LogUtil.si(getClass(), "加长度以后的数据srcData" + lenData);
        LogUtil.si(getClass(), "Add length to the data srcData " + lenData);
        // 右补0到16的倍数
        int remainder = lenData.length() % 16;
        if (remainder != 0) {
            lenData = lenData + "0000000000000000".substring(0, 16 - remainder);
        }
        LogUtil.si(getClass(), "补0以后的数据srcData" + lenData);
        LogUtil.si(getClass(), "Data srcData after 0 " + lenData);
        lenData.getBytes();
        byte[] dalenrData = new byte[lenData.length() / 2 + lenData.length() % 2];
        byte[] bcdData = BCDHelper.stringToBcd(lenData, lenData.length());
        LogUtil.si(getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
        int dataLen = bcdData.length;
        int desLen = bcdData.length;
        byte[] desBuf = new byte[desLen];
        functions.PedDes(6, dataLen, bcdData, desBuf, 1);
        LogUtil.si(getClass(), "磁道加密后的数据:" + new String(desBuf));
        LogUtil.si(getClass(), "Data after the magnetic track is encrypted:" + new String(desBuf));
        LogUtil.si(getClass(), BCDHelper.hex2DebugHexString(desBuf, desLen));
        return BCDHelper.bcdToString(desBuf, 0, desLen);
    }

    /**
     * Online PIN entry with a fixed 60 s timeout and key index 1. It is the only input that calls
     * AppUtil.TransStart, which the listener's TransEnd pairs with. It also resets SpButtonNum, so
     * setPinpadLayout checks sizes by SP version until the keyboard is shown.
     */
    @JavascriptInterface
    public void inputOnlinePin(String panBlock, byte[] pinLengths) throws Exception {
        LogUtil.si(getClass(), "进入inputOnlinePin");
        LogUtil.si(getClass(), "Enter the inputOnlinePin");
        LogUtil.si(getClass(), "panBlock为 " + panBlock);
        LogUtil.si(getClass(), "PanBlock for " + panBlock);
        validateW9110();
        ListenerLock = false;
        isDukptKey = false;
        AppUtil.TransStart();
        mPosSecManager.registerListener(pinEventListener);
        SpButtonNum = 0;
        String sLength = "";
        for (int i = 0; i < pinLengths.length; i++) {
            sLength += pinLengths[i];
            if (i < pinLengths.length - 1)
                sLength += ',';
        }
        LogUtil.si(getClass(), "设置长度为 " + sLength);
        LogUtil.si(getClass(), "Set length to " + sLength);
        LogUtil.si(getClass(), "设置卡号为 " + mPosApp.mCurrTran.getCardNumber());
        LogUtil.si(getClass(), "Set the card number as " + mPosApp.mCurrTran.getCardNumber());
        String acct;
        byte[] pinBlock;
        if (panBlock == null) {
            panBlock = "0000000000000000";
        } else if (panBlock.length() < 13) {
            String strTemp = String.format("%%0%dd", 16 - panBlock.length());
            strTemp = String.format(strTemp, 0);
            panBlock = strTemp + panBlock;
        }
        acct = panBlock.substring(panBlock.length() - 13, panBlock.length() - 1);// 卡号
        pinBlock = new byte[24];
        for (int i = 0, length = 16 - acct.length(); i < length; i++) {
            acct = "0" + acct; // 不足16位的在前补0
        }
        System.arraycopy(acct.getBytes(), 0, pinBlock, 0, 16);
        System.arraycopy(new byte[8], 0, pinBlock, 16, 8);
        int iRet = mPosSecManager.PedGetPinBlock(1, 1, 0, 60000, pinBlock, sLength);
        LogUtil.si(getClass(), "setPinLengthLimit iRet = " + iRet);
    }

    /**
     * Same kcv handling as loadWorkKeyBytes: the first 4 kcv bytes with length 4. The key is
     * written through PedWriteTAK at index 1.
     */
    @JavascriptInterface
    public boolean loadMacKeyBytes(byte[] keyValue, byte[] kcv) throws Exception {
        LogUtil.si(getClass(), "loadMacKeyBytes");
        validateW9110();
        int iRet;
        if (keyValue == null) {
            throw new Exception("KeyValue should not be null");
        } else {
            byte[] bufIn = keyValue;
            byte[] bufchk = new byte[5];
            if (kcv != null) {
                bufchk[0] = 4;
                System.arraycopy(kcv, 0, bufchk, 1, 4);

                LogUtil.si(this.getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
                LogUtil.si(this.getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(bufchk, 5));
                iRet = spdev.PedWriteTAK(1, bufIn, bufIn.length, bufchk);
            } else {
                LogUtil.si(this.getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
                iRet = spdev.PedWriteTAK(1, bufIn, bufIn.length, null);
            }
            LogUtil.si(this.getClass(), "loadWorkKey[iRet]:" + iRet);
            if (iRet == 0) {
                return true;
            } else
                return false;
        }
    }

    /**
     * Writes through PedWriteTPK at index 1, with the same 4-byte kcv rule.
     */
    @JavascriptInterface
    public boolean loadPinKeyBytes(byte[] keyValue, byte[] kcv) throws Exception {
        LogUtil.si(getClass(), "loadPinKeyBytes");
        validateW9110();
        int iRet;
        if (keyValue == null) {
            throw new Exception("KeyValue should not be null");
        } else {
            byte[] bufIn = keyValue;
            byte[] bufchk = new byte[5];
            if (kcv != null) {
                bufchk[0] = 4;
                System.arraycopy(kcv, 0, bufchk, 1, 4);

                LogUtil.si(this.getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
                LogUtil.si(this.getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(bufchk, 5));
                iRet = spdev.PedWriteTPK(1, bufIn, bufIn.length, bufchk);
            } else {
                LogUtil.si(this.getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
                iRet = spdev.PedWriteTPK(1, bufIn, bufIn.length, null);
            }
            LogUtil.si(this.getClass(), "loadPinKey[iRet]:" + iRet);
            if (iRet == 0) {
                return true;
            } else
                return false;
        }
    }

    /**
     * Writes through PedWriteTRK at index 1, with the same 4-byte kcv rule.
     */
    @JavascriptInterface
    public boolean loadTDKeyBytes(byte[] keyValue, byte[] kcv) throws Exception {
        LogUtil.si(getClass(), "loadTDKeyBytes");
        validateW9110();
        int iRet;
        if (keyValue == null) {
            throw new Exception("KeyValue should not be null");
        } else {
            byte[] bufIn = keyValue;
            byte[] bufchk = new byte[5];
            if (kcv != null) {
                bufchk[0] = 4;
                System.arraycopy(kcv, 0, bufchk, 1, 4);

                LogUtil.si(this.getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
                LogUtil.si(this.getClass(), "loadWorkKey[bufchk]:" + BCDHelper.hex2DebugHexString(bufchk, 5));
                iRet = spdev.PedWriteTRK(1, bufIn, bufIn.length, bufchk);
            } else {
                LogUtil.si(this.getClass(), "loadWorkKey[bufIn]:" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));
                iRet = spdev.PedWriteTRK(1, bufIn, bufIn.length, null);
            }
            LogUtil.si(this.getClass(), "loadTDKey[iRet]:" + iRet);
            if (iRet == 0) {
                return true;
            } else
                return false;
        }
    }

    /**
     * Key types map to fixed PedDes slots: 1 to 10, 2 to 6, 3 to 11, 4 to 9, 5 to 12. It runs mode
     * 1, and the hardware result is not checked.
     */
    @JavascriptInterface
    public String encryptData(int keyType, String data) throws Exception {
        validateW9110();
        if (data == null) {
            throw new Exception("Data should not be null");
        } else {
            byte[] bufIns = null;
            byte[] bufOuts = null;

            bufIns = new byte[data.length() / 2 + data.length() % 2];
            byte[] bcdData = BCDHelper.stringToBcd(data, data.length());

            LogUtil.si(getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));

            bufOuts = new byte[bcdData.length];
            switch (keyType) {
                case 1:
                    spdev.PedDes(10, bcdData.length, bcdData, bufOuts, 1);
                    break;
                case 2:
                    spdev.PedDes(6, bcdData.length, bcdData, bufOuts, 1);
                    break;
                case 4:
                    spdev.PedDes(9, bcdData.length, bcdData, bufOuts, 1);
                    break;
                case 3:
                    spdev.PedDes(11, bcdData.length, bcdData, bufOuts, 1);
                    break;
                case 5:
                    spdev.PedDes(12, bcdData.length, bcdData, bufOuts, 1);
                    break;
                default:
                    throw new Exception("KeyType does not exist");
            }
            LogUtil.si(getClass(), "加密后的数据:" + BCDHelper.hex2DebugHexString(bufOuts, bufOuts.length));
            LogUtil.si(getClass(), "Encrypted data:" + BCDHelper.hex2DebugHexString(bufOuts, bufOuts.length));
            return BCDHelper.bcdToString(bufOuts, 0, bufOuts.length);
        }
    }

    /**
     * Same slot map in mode 0. Type 1 is refused.
     */
    @JavascriptInterface
    public String decryptData(int keyType, String data) throws Exception {
        validateW9110();
        if (data == null) {
            throw new Exception("Data should not be null");
        } else {
            byte[] bufIns = null;
            byte[] bufOuts = null;
            bufIns = new byte[data.length() / 2 + data.length() % 2];
            byte[] bcdData = BCDHelper.stringToBcd(data, data.length());
            LogUtil.si(getClass(), "bcdData[" + bcdData.length + "] :" + BCDHelper.hex2DebugHexString(bcdData, bcdData.length));
            bufOuts = new byte[bcdData.length];
            switch (keyType) {
                case 2:
                    spdev.PedDes(6, bcdData.length, bcdData, bufOuts, 0);
                    break;
                case 4:
                    spdev.PedDes(9, bcdData.length, bcdData, bufOuts, 0);
                    break;
                case 3:
                    spdev.PedDes(11, bcdData.length, bcdData, bufOuts, 0);
                    break;
                case 5:
                    spdev.PedDes(12, bcdData.length, bcdData, bufOuts, 0);
                    break;
                case 1:
                    throw new Exception("KeyType.PIN_KEY cannot be used to decrypt");
                default:
                    throw new Exception("KeyType does not exist");
            }
            return BCDHelper.bcdToString(bufOuts, 0, bufOuts.length);
        }
    }

    /**
     * The incoming key is first decrypted with type 4 (slot 9). With a kcv, the clear key is
     * written without a kcv through PedWriteTmpKeyWithoutKcv, and 8 zero bytes are encrypted with
     * type 5 (slot 12). The key is loaded only if that hex starts with kcv; for example, "1A2B3C"
     * matches "1A2B3C4D5E6F7788". The comparison is case-sensitive.
     */
    @JavascriptInterface
    public boolean loadMainKeyWithKcv(String key,String kcv) throws Exception{
        LogUtil.si(getClass(), "loadMainKeyWithKcv: kcv = " + kcv);
        validateW9110();
        if (key ==null){
            throw new Exception("Key should not be null");
        }else {

            key = decryptData(4,key);

            if (kcv != null) {

                byte[] bufIn = new byte[key.length() / 2 + key.length() % 2];
                byte[] bufIn2 = BCDHelper.stringToBcd(key, key.length());

                spdev.PedWriteTmpKeyWithoutKcv(bufIn2,bufIn2.length);

                LogUtil.si(getClass(), "将主密钥明文写入tmp密钥");
                LogUtil.si(getClass(), "Writes the master key to the TMP key");
                String kcv1 = encryptData(5,"0000000000000000");
                LogUtil.si(getClass(), "tmp密钥计算kcv为 = "+ kcv1);
                LogUtil.si(getClass(), "TMP key calculates KCV = "+ kcv1);

                if (kcv1.startsWith(kcv)){
                    LogUtil.si(getClass(), "kcv比对正确");
                    LogUtil.si(getClass(), "KCV is correct");
                    return loadMainKey(key);
                }else {
                    LogUtil.si(getClass(), "kcv比对错误");
                    LogUtil.si(getClass(), "KCV comparison error");
                    return false;
                }
            } else {
                LogUtil.si(getClass(), "kcv 为null,直接写入主密钥");
                LogUtil.si(getClass(), "KCV is null,write directly to the main key");
                return loadMainKey(key);
            }
        }
    }

    /**
     * Protect-key write without a kcv. On success it reports 0, saves an upload record with type 1
     * and area 0, and broadcasts; on failure it reports 2.
     */
    @JavascriptInterface
    public boolean loadProtectKey(String key) throws Exception{
        LogUtil.si(getClass(), "loadProtectKey");
        validateW9110();
        int iRet;
        if (key ==null){
            throw new Exception("KeyValue should not be null");
        }else {
            byte[] bufIn = new byte[key.length() / 2 + key.length() % 2];
            byte[] bufIn2 = BCDHelper.stringToBcd(key, key.length());
            iRet = spdev.PedWriteProtectKeyWithoutKcv(bufIn2,bufIn2.length);
            LogUtil.si(getClass(), "loadProtectKey "+iRet);
            if (iRet == 0){
                //密钥上传返回0
                try {
                    mPosSecManager.SysSetWriteKeyResult(0);
                } catch (Exception e) {
                }
                KeyTools.SaveUploadKeyFile(1, 1, 0, 0, key, 1);
                sTlk();
                return true;
            }else{
                //密钥上传返回2
                try {
                    mPosSecManager.SysSetWriteKeyResult(2);
                } catch (Exception e) {
                }
                return false;
            }
        }
    }

    /**
     * Pads odd hex with '0', like mac(String, int).
     */
    @JavascriptInterface
    private byte[] mac(String mac_bf) throws Exception {
        byte[] mac_bb;
        if ((mac_bf.length() % 2) != 0) {
            LogUtil.si(getClass(), "传入计算mac的数据长度为 " + mac_bf.length() + "非整数，需要补齐");
            LogUtil.si(getClass(), "The data length of the incoming calculation of MAC is " + mac_bf.length() + "noninteger，Need to be complemented");
            mac_bf += '0';
        }
        LogUtil.si(getClass(), "传入计算mac的数据为 " + mac_bf);
        LogUtil.si(getClass(), "The data passed into the MAC is calculated " + mac_bf);
        mac_bb = BCDHelper.stringToBcd(mac_bf, mac_bf.length());
        return mac(mac_bb);
    }

    /**
     * Same software scheme as mac(byte[], int), but it encrypts through encryptData type 3 (slot
     * 11).
     */
    @JavascriptInterface
    private byte[] mac(byte[] data) throws Exception {
        byte[] buf8;
        byte[] mac;
        byte[] temp_data;
        int offset = 0;
        int group_count = (data.length + 7) / 8;
        mac = null;
        for (int i = 0; i < group_count; i++) {
            buf8 = new byte[8];
            if (i != (group_count - 1)) {
                System.arraycopy(data, offset, buf8, 0, 8);
                offset = offset + 8;
            } else {
                System.arraycopy(data, offset, buf8, 0, data.length - offset);
            }
            if (i != 0) {
                mac = PSAM.XOR(mac, buf8);
            } else {
                mac = buf8;
            }

        }
        LogUtil.si(this.getClass(), "TM2--edate:" + PSAM.bytes2HexString(mac));
        byte[] TM2 = PSAM.bytes2HexString(PSAM.subByte(mac, mac.length - 8, mac.length)).getBytes();
        LogUtil.si(this.getClass(), "TM2:" + PSAM.bytes2HexString(TM2));
        byte[] TM3 = PSAM.subByte(TM2, 0, 8);
        LogUtil.si(this.getClass(), "TM3:" + PSAM.bytes2HexString(TM3));

        String TM4 = encryptData(3, PSAM.bytes2HexString(TM3));
        LogUtil.si(this.getClass(), "TM4--das:" + TM4);
        byte[] TM4_B = PSAM.hexString2Bytes(TM4);
        LogUtil.si(this.getClass(), "TM4:" + PSAM.bytes2HexString(TM4_B));
        temp_data = PSAM.XOR(TM4_B, PSAM.subByte(TM2, 8, 16));
        String TM5 = encryptData(3,PSAM.bytes2HexString(temp_data));
        LogUtil.si(this.getClass(), "TM5:" + TM5);
        byte[] TM5_B = TM5.getBytes();
        return PSAM.subByte(TM5_B, 0, 8);
    }


    /**
     * Writes the bytes unchanged through PedWriteTDK with 6; 0 means success.
     */
    @JavascriptInterface
    public boolean loadTDKeyWithoutEncrypt(byte[] data) throws Exception{
        LogUtil.si(getClass(), "loadTDKeyWithoutEncrypt");
        validateW9110();
        int iRet;
        if (data ==null){
            throw new Exception("KeyValue should not be null");
        }else {
            byte[] bufIn = data;
            iRet = spdev.PedWriteTDK(6, bufIn, bufIn.length);
            LogUtil.si(this.getClass(), "loadTDKey[iRet]:" + iRet);
            if (iRet == 0) {
                return true;
            } else
                return false;
        }
    }

    /**
     * keyIndex selects the slot for both the hardware modes 0 to 2 and the software mode 3. A
     * mode-3 error gives null; an unknown mode throws.
     */
    @JavascriptInterface
    public String calcMAC(String data, int mode,int keyIndex) throws Exception {
        validateW9110();
        byte[] bufOuts = null;
        if (data == null) {
            throw new Exception("Data should not be null");
        } else if (mode == 0 || mode == 1 || mode == 2) {
            bufOuts = new byte[16];
            byte[] bufOut = new byte[8];
            byte[] bufIn = null;
            bufIn = new byte[data.length() / 2 + data.length() % 2];
            byte[] b = data.toString().getBytes();
            bufIn = BCDASCII.fromASCIIToBCD(b, 0, b.length, false);

            spdev.PedGetMac(keyIndex, bufIn.length, bufIn, bufOuts, mode);
            System.arraycopy(bufOuts, 0, bufOut, 0, 8);

            LogUtil.si(this.getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(bufOut, bufOut.length));
            LogUtil.si(this.getClass(), "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(bufOut, bufOut.length));
            return BCDHelper.bcdToString(bufOut, 0, bufOut.length);
        } else if (mode == 3) {
            try {
                byte[] mac = mac(data,keyIndex);
                return BCDHelper.bcdToString(mac, 0, mac.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            throw new Exception("MAC encryption mode error");
        }

        return null;
    }

    /**
     * KeyType is used directly as the PedDes slot. The local spdev shadows the field.
     */
    @JavascriptInterface
    public String encryptMagTrack(String TrackValue, int KeyType) throws Exception{
        validateW9110();
        if (TrackValue==null){
            throw new Exception("Data should not be null");
        }else {
            byte[] bufIns = null;
            byte[] bufOuts = null;
            LogUtil.si(getClass(), "TrackValue = "+ new String(TrackValue));
            SpFunctions spdev = new SpFunctions();
            //等号 替换为D
            String srcData = TrackValue.replace('=', 'D');
            LogUtil.si(getClass(), "等号替换为D以后的数据srcData"+ srcData);
            LogUtil.si(getClass(), "The equal sign is replaced by the data srcData after D"+ srcData);
            //添加长度
            int len = srcData.length();//计算长度
            if (len > 50){
                String slen = AppUtil.fillZeroLeft(len+"",4);
                srcData = slen + srcData;//放在明文前面
            }else{
                srcData = len+srcData;//放在明文前面
            }
            LogUtil.si(getClass(), "len:"+len);
            LogUtil.si(getClass(), "加长度以后的数据srcData"+ srcData);
            LogUtil.si(getClass(), "Add length to the data srcData"+ srcData);
            //补0
            int suffixLen = srcData.length() % 16; //计算补0的长度
            String sixteenData = "0000000000000000";
            if(suffixLen != 0){
                srcData = srcData + sixteenData.substring(0,16-suffixLen);
            }
            LogUtil.si(getClass(), "补0以后的数据srcData"+ srcData);
            LogUtil.si(getClass(), "Data srcData after 0"+ srcData);
            //加密
            byte[] bMagIn = srcData.getBytes();

            bufIns = new byte[srcData.length() / 2 + srcData.length() % 2];
            byte[] bufIn = BCDHelper.stringToBcd(srcData, srcData.length());

            LogUtil.si(this.getClass(), "bcdData[" + bufIn.length + "] :" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));

            bufOuts = new byte[bufIn.length];
            spdev.PedDes(KeyType, bufIn.length,bufIn,bufOuts, 1);
            LogUtil.si(getClass(), "磁道加密后的数据:"+  new String(bufOuts));
            LogUtil.si(getClass(), "Data after the magnetic track is encrypted:"+  new String(bufOuts));
            LogUtil.si(getClass(), BCDHelper.hex2DebugHexString(bufOuts,bufOuts.length));
            return BCDHelper.bcdToString(bufOuts, 0, bufOuts.length);
        }
    }



    /**
     * pintype becomes PedGetPinBlock's key index. Unlike the two-argument form, this does not call
     * TransStart or reset SpButtonNum.
     */
    @JavascriptInterface
    public void inputOnlinePin(String panBlock, byte[] pinLengths, int pintype) throws Exception{
        LogUtil.si(getClass(), "进入inputOnlinePin");
        LogUtil.si(getClass(), "Enter the inputOnlinePin");
        LogUtil.si(getClass(), "panBlock为 "+ panBlock);
        LogUtil.si(getClass(), "panBlock is "+ panBlock);
        validateW9110();
        ListenerLock = false;
        isDukptKey = false;
        int iRet;
        mPosSecManager.registerListener(pinEventListener);
        String sLength = "";
        for (int i = 0; i < pinLengths.length; i++) {
            sLength += pinLengths[i];
            if (i < pinLengths.length - 1)
                sLength += ',';
        }
        LogUtil.si(getClass(), "设置长度为 "+ sLength);
        LogUtil.si(getClass(), "Set length to "+sLength);
        LogUtil.si(getClass(), "Set the card number as "+ mPosApp.mCurrTran.getCardNumber());
        String acct;
        byte[] pinBlock;
        if (panBlock == null) {
            panBlock = "0000000000000000";
        } else if (panBlock.length() < 13) {
            String strTemp = String.format("%%0%dd", 16 - panBlock.length());
            strTemp = String.format(strTemp, 0);
            panBlock = strTemp + panBlock;
        }
        acct = panBlock.substring(panBlock.length() - 13, panBlock.length() - 1);// 卡号
        pinBlock = new byte[24];
        for (int i = 0, length = 16 - acct.length(); i < length; i++) {
            acct = "0" + acct; // 不足16位的在前补0
        }
        System.arraycopy(acct.getBytes(), 0, pinBlock, 0, 16);
        System.arraycopy(new byte[8], 0, pinBlock, 16, 8);
        // 超时时间60秒
        iRet = mPosSecManager.PedGetPinBlock(1, pintype, 0, 60 * 1000, pinBlock, sLength);
        LogUtil.si(getClass(), "setPinLengthLimit iRet = "+ iRet);
    }

    /**
     * Mode 0 on any slot. The hex length is preserved, and the hardware result is not checked.
     */
    @JavascriptInterface
    public String decryptDataByindex(int keyIndex, String data) throws Exception{
        validateW9110();
        if (data==null){
            throw new Exception("Data should not be null");
        }else {
            byte[] bufIns = null;
            byte[] bufOuts = null;
            bufIns = new byte[data.length() / 2 + data.length() % 2];
            byte[] bufIn = BCDHelper.stringToBcd(data, data.length());
            LogUtil.si(this.getClass(), "bcdData[" + bufIn.length + "] :" + BCDHelper.hex2DebugHexString(bufIn, bufIn.length));

            bufOuts = new byte[bufIn.length];
            spdev.PedDes(keyIndex, bufIn.length,bufIn,bufOuts, 0);
            return BCDHelper.bcdToString(bufOuts, 0, bufOuts.length);

        }
    }
    /**
     * Receives every asynchronous event of the security manager while registered: key presses, the
     * keyboard layout, the PIN block, offline verify results and errors. The result callbacks
     * report to the EMV kernel through PosEmvCoreManager and then call pinpad_listener; the
     * surrounding catches swallow exceptions from either.
     */
    private class PinEventListener implements PosSecurityManager.EventListener {
        /**
         * errorCode is not inspected; every call is treated as a delivered PIN block.
         */
        public void onPedPinBlockRet(PosSecurityManager posSecurityManager, int errorCode, byte[] pin) {
            try {
                LogUtil.si(this.getClass(), "onPedPinBlockRet: length = " + pin.length);
                if (!isDukptKey) {
                    // In non-DUKPT mode the first byte of the returned buffer is the PIN block
                    // length and the block follows it; a length byte above 127 reads as negative
                    // and makes the array allocation throw, which the empty catch swallows
                    // silently.
                    byte pinBlockLen = pin[0];
                    byte[] pinBlockData = new byte[pinBlockLen];
                    System.arraycopy(pin, 1, pinBlockData, 0, pinBlockLen);
                    String newpin = BCDHelper.bcdToString(pinBlockData, 0, pinBlockLen);
                    // The listener is unregistered before the EMV kernel and caller are told, so
                    // no further pinpad events arrive for this entry once a result is delivered.
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                    PinBeepStart();
                    PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
                    // The PIN block is handed on as the ASCII bytes of its BCD string, not the raw
                    // block; e.g. two bytes 0x12 0x34 become the four bytes "1234".
                    pinpad_listener.onConfirm(newpin.getBytes(), false);
                }else{
                    // With a DUKPT key the whole buffer, length byte included, is handed to the
                    // listener unparsed.
                    mPosSecManager.unregisterListener(pinEventListener);
                    AppUtil.TransEnd();
                    PinBeepStart();

                    PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
                    pinpad_listener.onConfirm(pin, false);
                }
            } catch (Exception e) {
            }
        }

        /**
         * Handles the offline PIN outcome from the card's two status bytes, bArr[1] and bArr[2];
         * bArr[0] is not read. Each branch sets the EMV kernel's encrypted or plaintext result and
         * then calls onConfirm or onError. The listener stays registered here.
         */
        public void onPedVerifyPin(PosSecurityManager posSecurityManager, int pinType, byte[] bArr) {
            try {
                LogUtil.si(this.getClass(), "onPedVerifyPin:" + pinType);
                if (bArr != null) {
                    LogUtil.si(this.getClass(), "onPedVerifyPin:" + BCDHelper.hex2DebugHexString(bArr, bArr.length));
                }
                // Adding 256 to a negative byte and casting back to byte yields the same value, so
                // b1 and b2 stay equal to bArr[1] and bArr[2]; the following "& 0xff" is what
                // gives the unsigned value.
                byte b1 = (bArr[1] >= 0) ? bArr[1] : (byte) (bArr[1] + 256);
                byte b2 = (bArr[2] >= 0) ? bArr[2] : (byte) (bArr[2] + 256);
                // Status word from the card response, e.g. bytes 0x63 0xC2 give 0x63C2 = 25538; a
                // status above 0x7FFF wraps negative in the short.
                short errcode = (short) ((short) ((b1 & 0xff) << 8) + (short) (b2 & 0xff));
                LogUtil.si(this.getClass(), "errorcode:" + errcode);
                // 90 00 means the offline PIN verified; the result goes to the encrypted or
                // plaintext verify path depending on the global verify type (1 = encrypted).
                if (b1 == (byte) 0x90 && b2 == (byte) 0x00) {//verify pass
                    LogUtil.si(this.getClass(), "脱机密文验证成功!设置内核验证结果标志为0");
                    if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                        PosEmvCoreManager.getDefault().EmvSetEncryPinResult(0);
                    } else {
                        PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(0);
                    }
                    pinpad_listener.onConfirm(null, true);
                } else if (b1 == (byte) 0x63 && (b2 & (byte) 0xC0) == (byte) 0xc0) {//verify retry
                    // Any b2 from 0xC0 to 0xFF reaches this branch. Its low bits are the tries
                    // left, so 0xC2 leaves 2.
                    LogUtil.si(this.getClass(), "脱机密文验证失败!还有" + (byte) (b2 - 0xc0) + "次机会!");
                    // No tries left is reported to the kernel as -22. With tries left on the
                    // encrypted path, EmvGetEncPinRandom is called, and no kernel result is set.
                    if (b2 == (byte) 0xc0) {
                        LogUtil.si(this.getClass(), "设置-22验证码");
                        if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                            PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-22);
                        } else {
                            PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-22);
                        }
                    } else {
                        if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                            if (PbocAppActivity.getInstance().EmvGetEncPinRandom() != 0) {
                                LogUtil.se(this.getClass(), "脱机密文随机码获取失败");
                                // If fetching the new random fails, the caller receives 27013
                                // instead of the card status so it can tell that no retry is
                                // possible.
                                errcode = 27013;
                            }
                        }
                    }
                    pinpad_listener.onError(errcode);
                } else if (b1 == (byte) 0x69 && (b2 == (byte) 0x83 || b2 == (byte) 0x84)) {//verify block
                    // Status 0x6983 or 0x6984 also gives -22, and the raw status still reaches
                    // onError.
                    LogUtil.se(this.getClass(), "脱机密文验证失败!69或83错误," + "设置-22验证码");
                    if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                        PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-22);
                    } else {
                        PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-22);
                    }
                    pinpad_listener.onError(errcode);
                } else {
                    // Any other status gives -4. For example, 0x6A80 passes 27264 to onError.
                    LogUtil.se(this.getClass(), "脱机密文验证失败!设置-4验证码");
                    if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                        PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-4);
                    } else {
                        PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-4);
                    }
                    pinpad_listener.onError(errcode);
                }
            } catch (Exception e) {

            }

        }

        public void onKeyboardInput(PosSecurityManager posSecurityManager, int key) {
            LogUtil.si(this.getClass(), "onKeyboardInput:" + key);
            // Only key codes 0 to 36 are beeped and forwarded; any other code is logged and
            // dropped.
            if (key >= 0 && key <= 36) {
                PinBeepStart();
                try {
                    pinpad_listener.onInput(key, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        /**
         * Runs when the device reports its key layout; only the first report after an input method
         * cleared ListenerLock is acted on.
         */
        public void onKeyboardShow(PosSecurityManager posSecurityManager, byte[] keyData, int timeout) {
            LogUtil.si(this.getClass(), "onKeyboardShow: length = " + keyData.length + " data = " + BCDHelper.hex2DebugHexString(keyData, keyData.length));
            LogUtil.si(this.getClass(), "onKeyboardShow: timeout = " + timeout);
            // ListenerLock is set once and never cleared here, so only the first keyboard layout
            // for this binder is processed; later show events are ignored.
            if (ListenerLock == true) {
                return;
            }

            try {
                ListenerLock = true;
                // Recorded for setPinpadLayout, which chooses 96 or 104 bytes from this count.
                SpButtonNum = keyData.length;
                // In mode 0 the pad layout is randomized: the real layout is kept in randomKeys,
                // while the caller receives an ordered layout to draw.
                if (keyBoardMode == 0) {
                    // keyData must hold at least 11 entries for index 10 below. A shorter array
                    // makes the assignments throw inside the try after ListenerLock is already
                    // set, and no layout reaches the caller.
                    randomKeys = new byte[keyData.length];
                    int length = keyData.length;
                    //系统键盘的顺序键值表
                    byte[] s_keyData = new byte[length];
                    System.arraycopy(keyData, 0, randomKeys, 0, keyData.length);
                    System.arraycopy(keyData, 0, s_keyData, 0, keyData.length);
                    // digits '1'..'9' in order, '0' at index 10, other keys as reported
                    s_keyData[0] = 49;
                    s_keyData[1] = 50;
                    s_keyData[2] = 51;
                    s_keyData[3] = 52;
                    s_keyData[4] = 53;
                    s_keyData[5] = 54;
                    s_keyData[6] = 55;
                    s_keyData[7] = 56;
                    s_keyData[8] = 57;
                    s_keyData[10] = 48;
                    LogUtil.si(this.getClass(), "onKeyboardShow: 乱序按键 " + BCDHelper.hex2DebugHexString(randomKeys, randomKeys.length));
                    LogUtil.si(this.getClass(), "onKeyboardShow: Random button " + BCDHelper.hex2DebugHexString(randomKeys, randomKeys.length));
                    LogUtil.si(this.getClass(), "onKeyboardShow: 顺序按键" + BCDHelper.hex2DebugHexString(s_keyData, length));
                    LogUtil.si(this.getClass(), "onKeyboardShow: Sequence button " + BCDHelper.hex2DebugHexString(s_keyData, length));
                    pinpad_listener.onPinpadShow(s_keyData);
                } else {
                    pinpad_listener.onPinpadShow(keyData);
                }
            } catch (Exception e) {
            }
        }

        /**
         * This and the next three callbacks only log. Key-management, self-check and sensor events
         * have no effect here; tamper handling is done by sensorBroadcastReceiver.
         */
        @Override
        public void onInfo(PosSecurityManager posSecurityManager, int i, int i1) {
            LogUtil.si(this.getClass(), "onKeyboardonInfo:" + i + " " + i1);
        }

        @Override
        public void onPedKeyManageRet(PosSecurityManager posSecurityManager, int i) {
            LogUtil.si(this.getClass(), "onPedKeyManageRet:" + i);
        }

        @Override
        public void onHwSelfCheckRet(PosSecurityManager posSecurityManager, int i, int i1) {
            LogUtil.si(this.getClass(), "onHwSelfCheckRet:" + i);
        }

        @Override
        public void onHwSensorTriggered(PosSecurityManager posSecurityManager, int i, byte[] bytes, byte[] bytes1) {
            LogUtil.si(this.getClass(), "onHwSensorTriggered:" + i);
        }

        /**
         * i is the PIN type (131, 134 or 135, the values of ONLINE_PIN, OFFLINE_PIN and
         * OFFLINE_EN_PIN) and i1 is the outcome code. Each case reports to the EMV kernel only for
         * the PIN types it checks, then tells the caller.
         */
        @Override
        public void onError(PosSecurityManager posSecurityManager, int i, int i1) {//错误,取消,执行完成
            LogUtil.si(this.getClass(), "onError:" + i + " " + i1);
            // Any outcome ends the session, so the listener is unregistered and the transaction is
            // ended before branching.
            mPosSecManager.unregisterListener(pinEventListener);
            AppUtil.TransEnd();
            try {
                switch (i1) {
                    // Normal completion. Only an online entry sets the kernel result here; offline
                    // results are set in onPedVerifyPin.
                    case 2://密码输入完成
                        PinBeepStart();
                        if (i == 131) {
                            LogUtil.si(this.getClass(), "联机密码输入完成，验证码0");
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
                        }
                        pinpad_listener.onConfirm(null, true);
                        break;
                    // Three cancel codes share one path. The beep comes before any reporting.
                    case 64524://取消
                    case 65531:
                    case 65533:
                        PinBeepStart();
                        // In E-Data mode a cancel either becomes a forced bypass (-14 offline, 0
                        // online) reported as confirm, or a -7 cancel, chosen by the global verify
                        // type rather than by i.
                        if (Property.getInstance().getPinPadEDataMode()) {
                            LogUtil.si(this.getClass(), "Pinpad input Cancel E-Data Mode, pin verify type--"
                                    + GlobalTransData.getInstance().getPinVerifyType());
                            LogUtil.si(this.getClass(), "Pinpad input Cancel E-Data Mode, is support pin by pass--"
                                    + Property.getInstance().isIfForceSupportPinByPass());
                            if (Property.getInstance().isIfForceSupportPinByPass()) {
                                if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                                    LogUtil.si(this.getClass(), "脱机密文pin直接确认输入" + ",强制pin by pass，验证码 -14");
                                    PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-14);
                                } else if (GlobalTransData.getInstance().getPinVerifyType() == 0) {
                                    LogUtil.si(this.getClass(), "脱机明文pin直接确认输入" + ",强制pin by pass，验证码 -14");
                                    PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-14);
                                } else if (GlobalTransData.getInstance().getPinVerifyType() == 2) {
                                    LogUtil.si(this.getClass(), "联机pin直接确认输入" + ",强制pin by pass，验证码 0");
                                    PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
                                }
                                pinpad_listener.onConfirm(null, true);
                            } else {
                                if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                                    LogUtil.si(this.getClass(), "脱机密文pin取消，验证码 -7");
                                    PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-7);
                                } else if (GlobalTransData.getInstance().getPinVerifyType() == 0) {
                                    LogUtil.si(this.getClass(), "脱机明文pin取消，验证码 -7");
                                    PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-7);
                                } else if (GlobalTransData.getInstance().getPinVerifyType() == 2) {
                                    LogUtil.si(this.getClass(), "联机pin取消，验证码 -7");
                                    PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-7);
                                }
                                pinpad_listener.onCancel();
                            }
                        } else {
                            LogUtil.si(this.getClass(), "Pinpad input Cancel common Mode");
                            if (i == 131) {
                                LogUtil.si(this.getClass(), "联机密码用户取消,验证码-7");
                                PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-7);
                            } else if (i == 134 || i == 135) {
                                LogUtil.si(this.getClass(), "脱机密码用户取消,验证码-7");
                                if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                                    PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-7);
                                } else {
                                    PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-7);
                                }
                            }
                            pinpad_listener.onCancel();
                        }

                        break;
                    // Confirm with no digits: online is bypassed with 0 only when forced bypass is
                    // on, otherwise -14; offline is always -14. The caller sees a confirm either
                    // way.
                    case 65231: //直接确认
                        if (i == 131) {
                            if (Property.getInstance().ifForceSupportPinByPass) {
                                LogUtil.si(this.getClass(), "联机密码直接确认输入,强制pin by pass，验证码 0");
                                PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
                            } else {
                                LogUtil.si(this.getClass(), "联机密码直接确认输入,验证码-14");
                                PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-14);
                            }
                        } else if (i == 134 || i == 135) {
                            LogUtil.si(this.getClass(), "脱机密码直接确认，验证码-14");
                            if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                                PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-14);
                            } else {
                                PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-14);
                            }
                        }
                        pinpad_listener.onConfirm(null, true);
                        break;
                    // Same as direct confirm but only the online case is reported to the kernel,
                    // and it beeps.
                    case 65532:
                        PinBeepStart();
                        if (i == 131) {
                            if (Property.getInstance().ifForceSupportPinByPass) {
                                LogUtil.si(this.getClass(), "联机密码直接确认输入,强制pin by pass，验证码 0");
                                PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
                            } else {
                                LogUtil.si(this.getClass(), "联机密码直接确认输入,验证码-14");
                                PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-14);
                            }
                        }
                        pinpad_listener.onConfirm(null, true);
                        break;
                    // Passed to the caller with no kernel result.
                    case 65229:
                        pinpad_listener.onError(i1);
                        break;
                    // Online entries also get -7, as on cancel.
                    case 65230:
                        if (i == 131) {
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-7);
                        }
                        pinpad_listener.onError(i1);
                        break;
                    // On timeout only the online and 134 paths set -14; a 135 timeout is passed to
                    // the caller without a kernel result.
                    case 65535://密码超时
                        if (i == 131) {//超时
                            LogUtil.se(this.getClass(), "联机密码输入超时,验证码-14");
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-14);
                        } else if (i == 134) {
                            LogUtil.se(this.getClass(), "脱机密码输入超时,验证码-14");
                            if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                                PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-14);
                            } else {
                                PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-14);
                            }
                        }
                        pinpad_listener.onError(i1);
                        break;
                    // For offline entries these three codes give -2 to the kernel. Online entries
                    // only reach the caller.
                    case 64519:
                    case 64520:
                    case 64522:
                        if (i == 134 || i == 135) {
                            if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                            	PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-2);
                            } else {
                            	PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-2);
                            }
                        }
                        pinpad_listener.onError(i1);
                        break;
                    // Unknown outcomes fail online PIN entry with -13; for offline entries the
                    // kernel is left without a result.
                    default:
                        if (i == 131) {
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(-13);
                        }
                        pinpad_listener.onError(i1);
                        break;
                }
            } catch (Exception e) {
            }

        }

    }

}
