/*
 * Forwards each signature-pad call to its native JFun routine and returns the result. Only the
 * signing call converts an argument, appending a NUL to the title String before turning it into
 * bytes.
 */
package com.ex.trans.api;

import com.ex.trans.api.jni.JFun;
import com.ex.utils.CommonConvert;

public class SignPadExApi {

	public static int SPadCalEx_Api() {
		return JFun.SPadCalEx_jni();
	}
	

	public static int SPadOpenEx_Api(int iOffSetX, int iOffSetY) {
		return JFun.SPadOpenEx_jni(iOffSetX, iOffSetY);
	}
	
	public static int SPadCloseEx_Api()	{
		return JFun.SPadCloseEx_jni();
	}
	
	public static int SPadStatusEx_Api(byte[] pData, byte[] iLinesPerPage) {
		return JFun.SPadStatusEx_jni(pData, iLinesPerPage);
	}
	
	public static int SPadMakeSignEx_Api(String tTitle, int iMode, byte[] pKey, int iKeyLen) {
		return JFun.SPadMakeSignEx_jni(CommonConvert.StringToBytes(tTitle+"\0"), iMode, pKey, iKeyLen);
	}
	
}
