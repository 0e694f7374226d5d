package com.tormerix.services;
import android.webkit.JavascriptInterface;
import com.tormerix.base.application.BaseService;
import com.tormerix.define.GlobalDef;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.DES;
import com.tormerix.utils.GlobalTransData;
import com.tormerix.utils.SMS4;
import com.pos.sdk.security.PosSecurityManager;
import com.pos.sdk.utils.PosByteArray;

public class PinpadBinder extends BaseService {

    private PosSecurityManager mPosSecManager = PosSecurityManager.getDefault();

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
            if (PinpadBinder.this.LoadKey(2, 61, 2, 62, keyBytes.length, keyBytes, 1, kcvBytes)) {
                setAreaIndex(area, tmkId, 2);
                return KeyTools.SaveKey(getKeyIndex(area, 2, tmkId), 2,"havetlk&" + keyValue + "&" + kcv);
            } else {
                return false;
            }
        }else{
            LogUtil.si(getClass(),"kcv为null");
            LogUtil.si(getClass(),"KCV is null");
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
        LogUtil.si(getClass(),"UpdateMainKeyByArea");
        validateNull(newKey,"key");
        String oldKey = KeyTools.GetKeyString(getKeyIndex(area,2,index),2);
        if(oldKey == null){
            throw new Exception("The main key is not loaded,unable to update,use the loadMainKeyByArea interface for the first time");
        }
        LogUtil.si(getClass(),"待更新key为 "+newKey);
        LogUtil.si(getClass(),"To update key for  "+newKey);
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
        LogUtil.si(getClass(),"UpdateMainKeySM4ByArea");
        validateNull(newKey,"key");
        validateEqual(newKey.length(),"key.length()",32);
        String oldKey = KeyTools.GetKeyString(getKeyIndex(area,2,index),2);
        if(oldKey == null){
            throw new Exception("The main key is not loaded,unable to update,use the loadMainKeyByArea interface for the first time");
        }
        LogUtil.si(getClass(),"待更新key为 "+newKey);
        LogUtil.si(getClass(),"To update key for  "+newKey);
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
                if (!LoadKey(2, 62, 4, 60, keyBytes.length, keyBytes, 1, kcvBytes)) {
                    return false;
                }
                if (!LoadKey(2, 62, 5, 57, keyBytes.length, keyBytes, 1, kcvBytes)) {
                    return false;
                }
                setAreaIndex(area, mkid, 4);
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


}
