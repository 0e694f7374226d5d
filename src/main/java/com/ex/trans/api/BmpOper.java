/*
 * Thin static wrappers that hand a source image buffer and an output buffer straight to native
 * JFun routines and return the native int result unchanged.
 */
package com.ex.trans.api;

import com.ex.trans.api.jni.JFun;

public class BmpOper {
    /*转70和80列的小票*/
    public static int BmpTurn240To80(byte[] sourceImg, byte[] compImg) {
        return JFun.BmpTurn240To80_jni(sourceImg, compImg);
    }

    /*将宽度比240小，长度不限的灰度图片，根据阈值分别为*pBlack，*pWhite，转换为黑白图片，
    最后一位作为byte的最高位，依次分给8位，每行不足8bit对齐时补1*/
    public static int ImageLower_Api(byte[] sourceImg, byte[] compImg) {
        return JFun.ImageLower_jni(sourceImg, compImg);
    }
}
