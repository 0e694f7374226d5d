package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tormerix.aidl.OnPinInputListener;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.pboc.PbocAppActivity;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {
    private OnPinInputListener pinpad_listener = null;
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    private PinEventListener pinEventListener = new PinEventListener();
    private int keyBoardMode = 1;//键盘模式
    private byte[] randomKeys = null;//键值表存储
    private int SpButtonNum = 0;//按键个数
    private boolean ListenerLock = false;
    private boolean isDukptKey = false;
    private class PinEventListener implements PosSecurityManager.EventListener {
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
                    LogUtil.si(this.getClass(), "脱机密文验证失败!还有" + (byte) (b2 - 0xc0) + "次机会!");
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
                    LogUtil.se(this.getClass(), "脱机密文验证失败!69或83错误," + "设置-22验证码");
                    if (GlobalTransData.getInstance().getPinVerifyType() == 1) {
                        PosEmvCoreManager.getDefault().EmvSetEncryPinResult(-22);
                    } else {
                        PosEmvCoreManager.getDefault().EmvSetPlainVerifyResult(-22);
                    }
                    pinpad_listener.onError(errcode);
                } else {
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
                SpButtonNum = keyData.length;
                // In mode 0 the pad layout is randomized: the real layout is kept in randomKeys,
                // while the caller receives an ordered layout to draw.
                if (keyBoardMode == 0) {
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

        @Override
        public void onError(PosSecurityManager posSecurityManager, int i, int i1) {//错误,取消,执行完成
            LogUtil.si(this.getClass(), "onError:" + i + " " + i1);
            // Any outcome ends the session, so the listener is unregistered and the transaction is
            // ended before branching.
            mPosSecManager.unregisterListener(pinEventListener);
            AppUtil.TransEnd();
            try {
                switch (i1) {
                    case 2://密码输入完成
                        PinBeepStart();
                        if (i == 131) {
                            LogUtil.si(this.getClass(), "联机密码输入完成，验证码0");
                            PosEmvCoreManager.getDefault().EmvSetOnlinePinResult(0);
                        }
                        pinpad_listener.onConfirm(null, true);
                        break;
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
                    case 65229:
                        pinpad_listener.onError(i1);
                        break;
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

    public class sensorBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            LogUtil.si(getClass(), "进入sensorBroadcastReceiver");
            LogUtil.si(getClass(), "Enter the sensorBroadcastReceiver");
            // A state of 1 from the sensor broadcast clears stored keys; any other value,
            // including a missing extra (-1), does nothing.
            int state = intent.getIntExtra("state", -1);
            if (state == 1) {
                try {
                    // The write-key result is only reported when key slot 1/0x10 holds a key;
                    // persisted key files are deleted in either case.
                    if (KeyTools.GetKeyString(1, 0x10) != null) {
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
}
