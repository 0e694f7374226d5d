package com.tormerix.services;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

public class PinpadBinder extends BaseService {
    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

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
        spdev.PedGetMac(60, ascii_data.length, ascii_data, mout, macMode);
        System.arraycopy(mout, 0, macout, 0, 8);

        LogUtil.si(getClass(), "计算MAC后的数据：" + BCDHelper.hex2DebugHexString(macout, macout.length));
        LogUtil.si(getClass(), "Calculate the data after the MAC：" + BCDHelper.hex2DebugHexString(macout, macout.length));
        return BCDHelper.bcdToString(macout, 0, macout.length);
    }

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
            System.arraycopy(enctrack, enctrack.length - 17, block, 0, 16);
        } else {
            System.arraycopy(enctrack, 0, block, 0, enctrack.length - 1);
        }
        byte[] mout = new byte[16];

        int len1 = block.length;

        LogUtil.si(getClass(), "enctrack length " + len1);
        functions.PedDes(56, Math.min(len, block.length), block, mout, 1);

        LogUtil.si(getClass(), "enCodeTrack " + BCDHelper.bcdToString(mout, 0, len1));

        return BCDHelper.bcdToString(mout, 0, len1);
    }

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

    public String getTDESKeyKcvStringByArea(int area, int mkid) {
        byte[] result = getTDESKeyKcvBytesByArea(area, mkid);
        if (result == null) {
            return null;
        }
        return BCDHelper.bcdToString(result, 0, result.length);
    }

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

    @JavascriptInterface
    public void inputOnlinePinByArea(int area, int mkid, String cardNo, byte[] pinBlock) throws Exception {
        inputOnlinePinByArea(area, mkid, 60000, cardNo, pinBlock);
    }
}
