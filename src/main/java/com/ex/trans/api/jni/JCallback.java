/*
 * Adapts raw byte arrays and primitive arguments into the Java device APIs. The APDU methods
 * decode the incoming array into an ApduSend and pass it, with an empty ApduResp, to IcExApi or
 * PiccExApi. They then serialize the response and copy it into the caller's array, because only
 * the array contents travel back. The serial port, signature pad and baud methods forward to
 * ExComm and return its result unchanged, while the file, card detection, port and time methods
 * return fixed values.
 */
package com.ex.trans.api.jni;

import com.ex.trans.api.ExComm;
import com.ex.trans.api.IcExApi;
import com.ex.trans.api.PiccExApi;
import com.ex.trans.api.SystemApi;
import com.ex.trans.api.struct.ApduResp;
import com.ex.trans.api.struct.ApduSend;
import com.ex.utils.ByteUtils;

public class JCallback{

    public static void IccIsoCommand_Api(byte Slot, byte[] apdu_send, byte[] apdu_resp)
    {
        //【注意】回调接口，核心库以byte[size] 数组传递入， 传出也是返回byte[size]数组参数
        ApduSend ApduSend = new ApduSend();
        ApduResp ApduResp = new ApduResp();
        // ApduSend.toBean reads 309 bytes at fixed offsets (Command 0-3, Lc 4-5, DataIn 6-305, Le
        // 306-307, EnableCancel 308), so apdu_send must be at least that long or arraycopy throws.
        ApduSend.toBean(apdu_send);
        // The response image copied back later is ApduResp.toBytes(), which is 308 bytes: 305
        // bytes of fields padded up to a multiple of four.
        IcExApi.IccIsoCommandEx_Api(Slot, ApduSend, ApduResp);

        //应答结构需要拷贝回传入的数组，才能传回去
        ByteUtils.memcpy(apdu_resp, ApduResp.toBytes());
    }

    public static void PiccIsoCommand_Api(byte[] apdu_send, byte[] apdu_resp)
    {
        ApduSend ApduSend = new ApduSend();
        ApduResp ApduResp = new ApduResp();
        ApduSend.toBean(apdu_send);
        PiccExApi.PiccIsoCommandEx_Api(ApduSend, ApduResp);
        // The body is the same as PiccIsoCommandEx_Api below; both paths go through
        // PiccExApi.PiccIsoCommandEx_Api and return the same 308-byte response image.
        ByteUtils.memcpy(apdu_resp, ApduResp.toBytes());
    }

    //---- PiccExApi
    public static void PiccIsoCommandEx_Api(byte[] apdu_send, byte[] apdu_resp)
    {
        ApduSend ApduSend = new ApduSend();
        ApduResp ApduResp = new ApduResp();
        ApduSend.toBean(apdu_send);
        // PiccExApi fills ApduResp before it is serialized back.
        PiccExApi.PiccIsoCommandEx_Api(ApduSend, ApduResp);
        ByteUtils.memcpy(apdu_resp, ApduResp.toBytes());
    }

    /*
     *
     * 功    能：延时函数
     * 名    称：Delay_Api
     *
     * 输入参数：ms - 延时时间
     */
    public static void Delay_Api( int ms)
    {
        SystemApi.Delay_Api(ms);
    }

    public static int Rs232WriteC(byte[] buf, int sendlen)
    {
        int n = ExComm.Rs232Write(buf, sendlen);
        return n;
    }

    public static int Rs232ReadC(int readlen, byte[] readbuf, byte[] pTimerObj, int time)
    {
        // readbuf and pTimerObj are passed through as the same array objects, so anything ExComm
        // writes into them is visible to the caller.
        int n = ExComm.Rs232Read(readlen, readbuf, pTimerObj, time);

        return n;
    }

    public static int SigPadCommandC(int dwWidth, byte[] bCommand, byte[] bOutBuf, int wLen)
    {
        int n = ExComm.SigPadCommand(dwWidth, bCommand, bOutBuf, wLen);
        return n;
    }

    public static int PPPortSetBaudC(int com, int baudrate, int parity, int stopbit)
    {
        int n = ExComm.PPPortSetBaud(com, baudrate, parity, stopbit);
        return n;
    }

    public static int DelFile_Api( byte[] filename)
    {
        int nRet = 1;
        return nRet;
    }

    public static int GetFileSize_Api(byte[] filename)
    {

        return 0;
    }

    public static int IccDetect_Api( int slot)
    {
        int nRet = 0;
        return nRet;
    }


    public static int IccInit_Api(int slot, int model, byte[] atr, byte[] atrLen)
    {
        int nRet = 1;
        return nRet;
    }

    public static  int PortSends_Api( int PortNum, byte[] buff, int sLen)
    {
        int nRet = 1;
        return nRet;
    }

    public static  int ReNameFile_Api( byte[] oldname,byte[] newname)
    {
       return 1;
    }

    public static int ReadFile_Api(byte[] filename,byte[] filebuf,int len,byte[] reallen)
    {
        return 1;
    }

    public static int SaveWholeFile_Api(byte[] filename,byte[] filebuf,int filelen)
    {
        return 1;
    }

    public static int WriteFile_Api(byte[] filename,byte[] filebuf,int offset,int filelen)
    {
        return 1;
    }


    public static void GetSysTime_Api(byte[] DateTimeBuf)
    {
        return;
    }

}
