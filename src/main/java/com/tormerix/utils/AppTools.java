/*
 * Static helpers for converting between bitmaps and PNG bytes, testing a millisecond timeout,
 * throwing when the SDK_VERSION held by ServiceManager is too old or an API flag is false, and
 * rewriting a serial number.
 */
package com.tormerix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tormerix.log.LogUtil;
import com.tormerix.services.ServiceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 项目中需要用到的一些工具
 *
 */
public class AppTools {
    /**
     * 将Bitmap转换成byte数组
     *
     * @param bm
     * @return
     */
    public static byte[] getBytes(Bitmap bm) {
        LogUtil.si(AppTools.class, "Convert from bitmap to byte array");
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 is ignored. The bitmap is recycled right
        // after, so the caller must not draw or reuse bm after this call.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        bm.recycle();
        byte[] bytes = baos.toByteArray();
        try {
            // Closing a ByteArrayOutputStream has no effect, so the bytes are already complete
            // before this line.
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        LogUtil.si(AppTools.class, "Convert from bitmap to byte array over");
        return bytes;
    }

    /**
     * 将byte数组转换成bitmap
     *
     * @param bytes
     * @return
     */
    public static Bitmap getBitmap(byte[] bytes) {
        // null input yields null, and BitmapFactory also returns null for bytes it cannot decode.
        if (bytes != null)
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        else
            return null;
    }

    /**
     * @param beginTime
     * @param timeout
     * @return
     */
    public static boolean isTimeout(long beginTime, int timeout) {
        // Unlike SerialPortBinder's check, there is no 20 ms margin: timeout 100 expires once more
        // than 100 ms have passed. A negative timeout never expires.
        if (timeout >= 0) {

            return System.currentTimeMillis() - beginTime > timeout;
        } else {
            return false;
        }
    }

    /**
     * 校验SDK版本号
     *
     * @param validVersion
     * @throws Exception
     */
    public static void validateSdkVersion(String validVersion) throws Exception{
        //判断SDK版本
        if( validVersion != null &&  validVersion.contains(".")&&  validVersion.contains("_")){
            // Both version strings need a dot and an underscore. If validVersion lacks either, the
            // check is skipped and nothing throws, while an SDK_VERSION lacking either always
            // throws.
            if(ServiceManager.getInstence().SDK_VERSION == null || !ServiceManager.getInstence().SDK_VERSION.contains(".")|| !ServiceManager.getInstence().SDK_VERSION.contains("_")){
                throw new Exception("It is not allowed to perform this operation on a lower than "+validVersion+" version.");
            }
            String[] needVersion = validVersion.split("_");
            String[] sdkVersion = ServiceManager.getInstence().SDK_VERSION.split("_");
            String[] needVersion1 = needVersion[0].split(".");
            String[] sdkVersion1 = sdkVersion[0].split(".");
            // Only the numbers after the first underscore decide the result; parseInt throws
            // NumberFormatException if either one is not all digits.
            int dateVerNeed  = Integer.parseInt(needVersion[1]);
            int dateVer  = Integer.parseInt(sdkVersion[1]);

            // Passes only when the SDK number is strictly greater. A required x.y_5 against an SDK
            // of a.b_5 throws here, though validateSdkVersionL would accept it.
            if(dateVer <= dateVerNeed){
                throw new Exception("It is not allowed to perform this operation on a lower than "+validVersion+" version");
            }

        }
    }

    /**
     * 校验SDK版本号
     *
     * @param validVersion
     * @throws Exception
     */
    public static void validateSdkVersionL(String validVersion) throws Exception{

        LogUtil.si(AppTools.class,"validateSdkVersionL") ;
        //判断SDK版本
        if( validVersion != null &&  validVersion.contains(".")&&  validVersion.contains("_")){
            if(ServiceManager.getInstence().SDK_VERSION == null || !ServiceManager.getInstence().SDK_VERSION.contains(".")|| !ServiceManager.getInstence().SDK_VERSION.contains("_")){
                throw new Exception("It's not allowed to be below "+validVersion+" this operation is performed on the version");
            }
            String[] needVersion = validVersion.split("_");
            String[] sdkVersion = ServiceManager.getInstence().SDK_VERSION.split("_");
            String[] needVersion1 = needVersion[0].split(".");
            String[] sdkVersion1 = sdkVersion[0].split(".");
            int dateVerNeed  = Integer.parseInt(needVersion[1]);
            int dateVer  = Integer.parseInt(sdkVersion[1]);

            // Equal numbers pass here: a required 5 with SDK 5 is allowed, while SDK 4 throws.
            if(dateVer < dateVerNeed){
                throw new Exception("It's not allowed to be below "+validVersion+" this operation is performed on the version");
            }

        }
    }


    /**
     * 通过此函数判断下api是否已经初始化成功
     *
     * @throws Exception
     */
    public static void validateApiIsExist(boolean isExist) throws Exception{
        // Callers pass whether their API object exists, and false turns into an Exception.
        if(!isExist){
            throw new Exception("The device has not been opened，wrong operation!");
        }
    }



    public static String getFixedDeviceSn(String sn){

        LogUtil.si(AppTools.class,"getFixedDeviceSn = "+sn) ;
        String fixedSn = sn;
    // A serial starting with 0000150400001504 has that 16-character run replaced by 00001504, so
    // 0000150400001504AB becomes 00001504AB. replace acts on every occurrence, not just the
    // prefix. A null sn throws NullPointerException at startsWith.
    if(fixedSn.startsWith("0000150400001504"))    //前16位是 0000150400001504
    {
        LogUtil.se(AppTools.class,"You need to process the serial number!") ;
            fixedSn = fixedSn.replace("0000150400001504","00001504");
        }

        LogUtil.si(AppTools.class,"fixedSn = "+fixedSn) ;
        return fixedSn;
    }


}
