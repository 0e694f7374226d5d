package com.tormerix.services;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.PSAM;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PedKcvInfo;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

public class PinpadBinder extends BaseService {

    private SpFunctions spdev = new SpFunctions();

    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();
    
    public boolean KeyTlkExists(int areaID) {
        return KeyExists(areaID, 0, 1);
    }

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
        validateMinNumber(index, "rsa index", 0);
        validateMaxNumber(index, "rsa index", 20);
        Signature sign = Signature.getInstance("SHA256withRSA");
        sign.initVerify(getPublicKey(KeyTools.GetKeyBytes(index, 17)));
        sign.update(info.getBytes("UTF-8"));
        return sign.verify(sigdata);
    }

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

    @JavascriptInterface
    public boolean loadWorkKey(int tmkid, int keytype, int keyid, String keyValue, String kcv) throws Exception {
        LogUtil.si(getClass(),
                "loadWorkKey tmkid = " + tmkid + " keytype = " + keytype + " keyid = " + keyid + " keyValue = " + keyValue + " kcv = " + kcv);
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
            LogUtil.si(getClass(), "loadWorkKeyBytes[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
            LogUtil.si(getClass(), "loadWorkKeyBytes[bufchk]:" + BCDHelper.hex2DebugHexString(bufChk, 5));
            iRet = spdev.PedWriteKey(keytype, keyid, tmkid, keyValue, 1, bufChk);
        } else {
            LogUtil.si(getClass(), "loadWorkKeyBytes[bufIn]:" + BCDHelper.hex2DebugHexString(keyValue, keyValue.length));
            iRet = spdev.PedWriteKey(keytype, keyid, tmkid, keyValue, 0, kcv);
        }
        LogUtil.si(getClass(), "loadWorkKeyBytes[iRet]:" + iRet);
        return iRet == 0;
    }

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

}
