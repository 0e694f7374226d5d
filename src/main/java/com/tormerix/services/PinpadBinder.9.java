package com.tormerix.services;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;
import com.tormerix.utils.BCDASCII;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.PSAM;
import com.tormerix.utils.SpFunctions;
import com.pos.sdk.security.PosSecurityManager;

public class PinpadBinder extends BaseService {
    private SpFunctions spdev = new SpFunctions();

    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

    private GlobalTransData mPosApp = GlobalTransData.getInstance();

    private PinEventListener pinEventListener = new PinEventListener();

    private int SpButtonNum = 0;


    private boolean ListenerLock = false;
    private boolean isDukptKey = false;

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

    @JavascriptInterface
    public boolean loadMainKeyWithKcv(String key,String kcv) throws Exception{
        LogUtil.si(getClass(), "loadMainKeyWithKcv: key = "+ key + " kcv = " + kcv);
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
}
