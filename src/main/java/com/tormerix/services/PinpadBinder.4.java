package com.tormerix.services;
import android.content.Intent;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.MacUtil;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {
    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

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

    private void sTlk() {
        LogUtil.si(getClass(),"sTlk");
        Intent intent = new Intent("com.pos.action.instrance.backup.upload.tlk");
        androidContext.sendBroadcast(intent);
    }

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
        encryData = MacUtil.XorBcd(encryData, IVBcd, 8);

        return BCDHelper.bcdToString(encryData, 0, encryData.length);
    }
}
