package com.tormerix.services;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppTools;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.PSAM;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {

    private SpFunctions spdev = new SpFunctions();
    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();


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
            validateSdkVersion("2.1.26_20170608");
            // SN Key load successfully flag
            mPosSecManager.PedSetWriteKeyResult(1, 0);
        } catch (Exception e) {

        }

        KeyTools.SaveKey(0x01, 16, dataSn);

        return ret;
    }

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
        LogUtil.see(getClass(), area + "Regional TLK = " + dataString);
        if (dataString != null) {
            // TLK属于区域密钥，不需要对应ID
            byte[] dataByte = BCDHelper.stringToBcd(dataString, dataString.length());
            boolean ret = false;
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

    private boolean LoadTlkSM4OfArea(int area) throws Exception {
        // 不同区域从SP中读取对应的主密钥
        validateMinNumber(area, "area", 1);
        validateMaxNumber(area, "area", 60);
        // 获取到TLK
        String dataString = KeyTools.GetKeyString(area, 1);
        LogUtil.si(getClass(), area + "区域TLK = " + dataString);
        LogUtil.si(getClass(), area + "Regional TLK = " + dataString);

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
        LogUtil.see(getClass(), area + "区域TMK = " + dataString);
        LogUtil.see(getClass(), area + "Regional TMK = " + dataString);
        if (dataString != null) {
            // "havetlk&<TMK>[&<check value>]": TMK encrypted under the area TLK
            if (dataString.startsWith("havetlk")) {

                LoadTlkOfArea(area);
                String[] tmklist = dataString.split("&");
                LogUtil.see(getClass(), "tmklist.length = " + tmklist.length);
                LogUtil.see(getClass(), "tmklist.toString = " + tmklist.toString());

                if (tmklist.length == 3) {
                    LogUtil.see(getClass(), "tmklist[0] = " + tmklist[0]);
                    LogUtil.see(getClass(), "tmklist[1] = " + tmklist[1]);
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
                    LogUtil.see(getClass(), "tmklist[1] = " + tmklist[1]);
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

        int index = getKeyIndex(area, 2, keyIdx);

        String dataString = KeyTools.GetKeyString(index, 2);
        LogUtil.si(getClass(), area + "区域TMK = " + dataString);
        LogUtil.si(getClass(), area + "Regional TMK = " + dataString);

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
            LogUtil.see(getClass(), "TAK = " + dataString);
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
}
