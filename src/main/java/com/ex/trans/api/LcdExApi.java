/*
 * Display, LED and keypad functions for the terminal. Screen and LED calls pass straight to JFun
 * native methods, with strings sent as NUL-terminated bytes. The buzzer, key-wait and pinpad calls
 * instead build an ExComm frame with a command code, write it, and then read the reply for the
 * same code within a timeout. Mostly 0xff signals a failed write and 0xfe a failed read; otherwise
 * the first reply byte is returned.
 */
package com.ex.trans.api;

import com.ex.trans.api.jni.ByteArrayCodec;
import com.ex.trans.api.jni.JFun;
import com.ex.utils.ByteUtils;
import com.ex.utils.CommonConvert;
import com.ex.utils.PinpadFace;

import java.util.List;

public class LcdExApi {
    public static void ScrClsEx_Api(){//清屏  
		JFun.ScrClsEx_jni();
	}

	public static void ScrClrLineEx_Api(int y0,int y1){
		JFun.ScrClrLineEx_jni(y0,y1);
	}
	
	public static void ScrGrayEx_Api(int mode){
		JFun.ScrGrayEx_jni(mode);
	}
	
	public static void ScrBackLightEx_Api(int mode){
		JFun.ScrBackLightEx_jni(mode);
	}
	
	public static void ScrFontSetEx_Api(int mode){
		JFun.ScrFontSetEx_jni(mode);
	}
	
	public static void ScrDispEx_Api(int line,int col,String disp,int mode){
		// The appended NUL gives the native side a C-style terminated string.
		JFun.ScrDispEx_jni(line,col,CommonConvert.StringToBytes(disp+"\0"),mode);
	}
	
	//led灯控制
	public static int LedLightOnEx_Api(int LedIndex){
		return JFun.LedLightOnEx_jni(LedIndex);
	}
	public static int LedLightOffEx_Api(int LedIndex){
		return JFun.LedLightOffEx_jni(LedIndex);
	}
	
	//改变数据比对的数据
	public static int ScrDispSetEx_Api(int mmode, String str1, String str2){
		return JFun.ScrDispSetEx_jni(mmode, CommonConvert.StringToBytes(str1+"\0"),CommonConvert.StringToBytes(str2+"\0"));
	}
	
	//设置菜单颜色
	public static void ScrFrameSetColorEx_Api(int ForeColor, int BackColor1,int BackColor2){
		JFun.ScrFrameSetColorEx_jni(ForeColor, BackColor1, BackColor2);
	}
	
	//开关蜂鸣器
	public static void KBMuteEx_Api(int mode) {
        // Sends mode as a one-byte payload under command 41. A failed write returns early, and the
        // reply is read but ignored.
        byte[] reqBuf, ansBuf, ansLen;
        reqBuf = new byte[32];
        ansBuf = new byte[32];
        ansLen = new byte[4];

        ByteUtils.memset(reqBuf, 0, 32);
        ByteUtils.memset(ansBuf, 0, 32);
        reqBuf[0] = (byte) mode;
        if (ExComm.Rs232Write(reqBuf, ExComm.MakeRs232SendPack(41, reqBuf, 1)) != 0)
            return;
        ExComm.Rs232Read(41, ansBuf, ansLen, 2000);
    }
	
	//等待键盘按键
	public static int WaitEnterAndEscKeyEx_Api(int timeout) {
        // timeout is packed into the first four payload bytes, but the reply read itself waits
        // only 2000 ms. The returned byte is signed, so reply values above 0x7f come back
        // negative.
        byte[] reqBuf, ansBuf, ansLen;
        reqBuf = new byte[600];
        ansBuf = new byte[600];
        ansLen = new byte[4];

        ByteUtils.memset(reqBuf, 0, 600);
        ByteUtils.memset(ansBuf, 0, 600);
        ByteArrayCodec.U32ToU8Arr(reqBuf, timeout);
        if (ExComm.Rs232Write(reqBuf, ExComm.MakeRs232SendPack(87, reqBuf, 4)) != 0)
            return 0xff;
        if (ExComm.Rs232Read(87, ansBuf, ansLen, 2000) != 0)
            return 0xfe;
        return ansBuf[0];
    }
	
	//蜂鸣器
	public static void BeefEx_Api(char mode,short Time) {
        // Four bytes of tmp are copied after mode, but the frame length of 3 sends only mode,
        // tmp[0] and tmp[1]. The reply waits just 50 ms and is ignored.
        byte[] reqBuf, ansBuf, ansLen;
        reqBuf = new byte[600];
        ansBuf = new byte[600];
        ansLen = new byte[4];

        ByteUtils.memset(reqBuf, 0, 600);
        ByteUtils.memset(ansBuf, 0, 600);
        reqBuf[0] = (byte) mode;
        byte[] tmp = new byte[4];
        ByteUtils.memset(tmp, 0, 4);
        ByteArrayCodec.U16ToU8Arr(tmp, Time);
        ByteUtils.memcpy(reqBuf, 1, tmp, 0, 4);
        if (ExComm.Rs232Write(reqBuf, ExComm.MakeRs232SendPack(74, reqBuf, 3)) != 0)
            return;
        ExComm.Rs232Read(74, ansBuf, ansLen, 50);
    }
	
	//安全加密键盘
	public static int ScrPinpadFaceEx_Api(List<PinpadFace> pinpadFaces, int ScrPinpadTimeOut) {
        // Byte 0 holds the full list size, while at most ten faces are copied, each at offset 1 +
        // size * i. The frame length uses the first face's size, so an empty list throws. Both
        // failures return 0xff, and the reply may take up to 5000 ms.
        byte[] reqBuf, ansBuf, ansLen;
        reqBuf = new byte[1024];
        ansBuf = new byte[1024];
        ansLen = new byte[4];
        reqBuf[0] = (byte) pinpadFaces.size();
        for (int i = 0; i < ((pinpadFaces.size() < 10) ? pinpadFaces.size() : 10); i++) {
            System.arraycopy(pinpadFaces.get(i).getDatas(), 0, reqBuf, 1 + pinpadFaces.get(i).getSize() * i, pinpadFaces.get(i).getSize());
        }
        if (ExComm.Rs232Write(reqBuf, ExComm.MakeRs232SendPack(79, reqBuf, 1 + pinpadFaces.get(0).getSize() * ((pinpadFaces.size() < 10) ? pinpadFaces.size() : 10))) != 0)
            return 0xff;
        if (ExComm.Rs232Read(79, ansBuf, ansLen, 5000) != 0)
            return 0xff;
        return ansBuf[0];
    }
}
