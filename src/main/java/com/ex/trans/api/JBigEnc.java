/*
 * Thin static wrappers that pass their arguments unchanged to JFun native methods for bitmap
 * creation, JBIG encoding and JBIG decoding. Each returns the native result as is, and nothing is
 * kept between calls.
 */
package com.ex.trans.api;

import com.ex.trans.api.jni.JFun;

public class JBigEnc {

    //1、压缩******************************************************
    public static int ToMakeBimap_Api(byte[] picpath, byte[] OutBuff) {
        return JFun.ToMakeBimap_jni(picpath, OutBuff);
    }

    //2码流编码******************************************************
    public static int JBIGEncode_Api(byte[] InBuff, int len, byte[] OutBuff, byte[] OutLenStr) {
        return JFun.JBIGEncode_jni(InBuff, len, OutBuff, OutLenStr);
    }

    //3码流解码******************************************************
    public static int JBIGMemDecode_Api(byte[] InBuff, int len, byte[] picinfo, byte[] OutBuff, byte[] DispPage, byte[] thickness) {
        return JFun.JBIGMemDecode_jni(InBuff, len, picinfo, OutBuff, DispPage, thickness);
    }
}
