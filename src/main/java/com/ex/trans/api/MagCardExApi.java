/*
 * Drives a magnetic card reader through framed ExComm requests. Each method allocates request and
 * reply buffers, sends a command code with its payload, and reads the reply for that code within
 * 2000 ms. Where a value is returned, a failed write gives 0xff, a failed read gives 0xfe, and
 * otherwise the reply's first byte is returned sign-extended as the reader's status.
 */
package com.ex.trans.api;

import com.ex.trans.api.jni.ByteArrayCodec;
import com.ex.utils.ByteUtils;

public class MagCardExApi {
    //MagOpen命令最大发送接收长度
    private static final int MAXSENDRECVLEN = 2048;


    //open mag串口设备
    public static int MagOpenEx_Api() {
        // Open, close, reset, swipe and read all send an empty payload.
        byte[] reqBuf, ansBuf, ansLen;
        reqBuf = new byte[MAXSENDRECVLEN];
        ansBuf = new byte[MAXSENDRECVLEN];
        ansLen = new byte[4];
        if (ExComm.Rs232Write(reqBuf, ExComm.MakeRs232SendPack(79, reqBuf, 0)) != 0)
            return 0xff;
        if (ExComm.Rs232Read(79, ansBuf, ansLen, 2000) != 0)
            return 0xfe;
        return ansBuf[0];
    }

    //close mag串口设备
    public static int MagCloseEx_Api() {
        byte[] reqBuf, ansBuf, ansLen;
        reqBuf = new byte[MAXSENDRECVLEN];
        ansBuf = new byte[MAXSENDRECVLEN];
        ansLen = new byte[4];
        if (ExComm.Rs232Write(reqBuf, ExComm.MakeRs232SendPack(80, reqBuf, 0)) != 0)
            return 0xff;
        if (ExComm.Rs232Read(80, ansBuf, ansLen, 2000) != 0)
            return 0xfe;
        return ansBuf[0];
    }

    //reset mag
    public static void MagResetEx_Api() {
        // The reply is read, but its status is discarded.
        byte[] reqBuf, ansBuf, ansLen;
        reqBuf = new byte[MAXSENDRECVLEN];
        ansBuf = new byte[MAXSENDRECVLEN];
        ansLen = new byte[4];
        if (ExComm.Rs232Write(reqBuf, ExComm.MakeRs232SendPack(81, reqBuf, 0)) != 0)
            return;
        ExComm.Rs232Read(81, ansBuf, ansLen, 2000);
    }

    //check Magcard
    public static int MagSwipedEx_Api() {
        byte[] reqBuf, ansBuf, ansLen;
        reqBuf = new byte[MAXSENDRECVLEN];
        ansBuf = new byte[MAXSENDRECVLEN];
        ansLen = new byte[4];
        if (ExComm.Rs232Write(reqBuf, ExComm.MakeRs232SendPack(82, reqBuf, 0)) != 0)
            return 0xff;
        if (ExComm.Rs232Read(82, ansBuf, ansLen, 2000) != 0)
            return 0xfe;
        return ansBuf[0];
    }

    //read mag
    public static int MagReadEx_Api(byte[] track, byte[] len) {
        // The reply is a status byte, a two-byte big-endian length and then the track data, so
        // 0x01 0x20 means 288 bytes. len and track are filled only for status '1', and track must
        // hold that many bytes. The status comes back as 0x31, not 1.
        byte[] reqBuf, ansBuf, ansLen;
        reqBuf = new byte[MAXSENDRECVLEN];
        ansBuf = new byte[MAXSENDRECVLEN];
        ansLen = new byte[4];
        if (ExComm.Rs232Write(reqBuf, ExComm.MakeRs232SendPack(83, reqBuf, 0)) != 0)
            return 0xff;
        if (ExComm.Rs232Read(83, ansBuf, ansLen, 2000) != 0)
            return 0xfe;
        if (ansBuf[0] == (byte) '1') {
            int lllen = (ansBuf[1] & 0xff) * 256 + (ansBuf[2] & 0xff);
            ByteArrayCodec.short2lArry(len, (short) lllen);
            System.arraycopy(ansBuf, 3, track, 0, lllen);
        }
        return ansBuf[0];
    }

    //刷卡设置LRC校验
    public static int MagSetCheckLrcEx_Api(boolean bCheckLrc) {
        // The flag is inverted on the wire: true sends 0x00 and false sends 0x01.
        byte[] reqBuf, ansBuf, ansLen;
        reqBuf = new byte[600];
        ansBuf = new byte[600];
        ansLen = new byte[4];

        ByteUtils.memset(reqBuf, 0, 600);
        ByteUtils.memset(ansBuf, 0, 600);
        if (bCheckLrc) reqBuf[0] = 0x00;
        else reqBuf[0] = 0x01;
        if (ExComm.Rs232Write(reqBuf, ExComm.MakeRs232SendPack(95, reqBuf, 1)) != 0)
            return 0xff;
        if (ExComm.Rs232Read(95, ansBuf, ansLen, 2000) != 0)
            return 0xfe;
        return ansBuf[0];
    }

    //获取设置
    public static int MagGetTradCodeEx_Api(int Trackno) {
        // Sends the track number as a single byte under command 96.
        byte[] reqBuf, ansBuf, ansLen;
        reqBuf = new byte[600];
        ansBuf = new byte[600];
        ansLen = new byte[4];

        ByteUtils.memset(reqBuf, 0, 600);
        ByteUtils.memset(ansBuf, 0, 600);
        reqBuf[0] = (byte) Trackno;
        if (ExComm.Rs232Write(reqBuf, ExComm.MakeRs232SendPack(96, reqBuf, 1)) != 0)
            return 0xff;
        if (ExComm.Rs232Read(96, ansBuf, ansLen, 2000) != 0)
            return 0xfe;
        return ansBuf[0];
    }
}
