/*
 * Passes scanner control and barcode bitmap generation to native JFun routines and returns their
 * results directly. The two bitmap calls append a NUL to each String before converting it to
 * bytes, so the native side receives terminated text.
 */
package com.ex.trans.api;

import com.ex.trans.api.jni.JFun;
import com.ex.utils.CommonConvert;

public class ScanExApi {

	public static int ScanOpenEx_Api() {
		return JFun.ScanOpenEx_jni();
	}
	
	
	public static int ScanCloseEx_Api() {
		return JFun.ScanCloseEx_jni();
	}
	
	public static int ScanGetDataEx_Api(byte[] psData, int piDataLen) {
		return JFun.ScanGetDataEx_jni(psData, piDataLen);
	}

	public static void ScanSetTypeEx_Api(int ScanType) {
		JFun.ScanSetTypeEx_jni(ScanType);
	}
	
	public static int ScanBcr39BmpEx_Api(String PathFile, String BarCode) {
		return JFun.ScanBcr39BmpEx_jni(CommonConvert.StringToBytes(PathFile+"\0"), CommonConvert.StringToBytes(BarCode+"\0"));
	}
	
	
	public static int ScanBcr128BmpEx_Api(String PathFile, String BarCode) {
		return JFun.ScanBcr128BmpEx_jni(CommonConvert.StringToBytes(PathFile+"\0"), CommonConvert.StringToBytes(BarCode+"\0"));
	}
	
	
}
