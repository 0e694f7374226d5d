/*
 * Frames commands for a serial-attached peripheral and exchanges them through a pluggable
 * IRs232Oper port installed with setRs232Oper. MakeRs232SendPack builds frames of STX, two length
 * bytes, a two-byte command, data, an XOR checksum and ETX, and Rs232Write sends them. Rs232Read
 * pulls reply bytes one at a time through RecvDatas, rebuilds and checks a frame, and matches it
 * against the expected command. RecvDatas serves bytes from a shared 4096-byte buffer that is
 * refilled from the port only when empty, and SendDatas discards that buffer, so a command must be
 * sent before its reply is read. SigPadCommand does a whole send-and-receive exchange with its own
 * frame layout.
 */
package com.ex.trans.api;

import android.util.Log;

import com.ex.trans.api.jni.ByteArrayCodec;
import com.ex.utils.ByteUtils;
import com.ex.utils.CommonConvert;

public class ExComm {
    /**
     * Command codes carried in the two-byte CMD field of a frame; rRs232Read compares them with
     * the code echoed in each reply.
     */
    public static final int PICCOPENEX_API  = 0x00;    //非接初始化
    public static final int PICCCLOSEEX_API  = 0x01;    //非接关闭
    public static final int PICCCHECKEX_API  = 0x02;    //非接检测
    public static final int PICCISOCOMMANDEX_API  = 0x03;   //非接数据交换
    public static final int PICCREMOVEEX_API  = 0x04;   //非接卡去活(复位)
    public static final int ICCDETECTEX_API  = 0x05;   //IC卡检测
    public static final int  ICCINITEX_API  = 0x06;   //IC卡初始化
    public static final int  ICCPOWEROFFEX_API  = 0x07;//IC 卡下电
    public static final int  ICCISOCOMMANDEX_API  = 0x08;//IC 卡数据交换
    public static final int  SCRCLSEX_API  = 0x09;     //清LCD 全屏
    public static final int  SCRCLRLINEEX_API  = 0x0a;  //  清 LCD 行(列)
    public static final int  SCRGRAYEC_API  = 0x0b;  //设置 LCD 的对比度
    public static final int  SCRBACKLIGHTEX_API  = 0x0c;  // 设置 LCD 背光亮/暗
    public static final int  SCRFONTSETEX_API  = 0x0d;  //设置 LCD 的字体
    public static final int  SCRDISPEX_API  = 0x0e;   //LCD 显示
    public static final int  PPGETPWDEX_API  = 0x0f;   //等待输入 PIN
    public static final int  PPGETEXPRESSEX_API  = 0x10;//等待按实时键
    public static final int  PPWRITEMKEYEX_API  = 0x11;//PINPAD 下载主密钥
    public static final int  PPWRITEWKEYEX_API  = 0x12;//PINPAD 下载工作密钥
    public static final int  PPMACEX_API  = 0x13;    //MAC 运算
    public static final int  PPWRITEICBCKEYEX_API  = 0x14;//工行金融 IC 卡存文件
    public static final int  PPDESEX_API  = 0x15;    //DES 运算
    public static final int  PPSAVEPINPADSNEX_API  = 0x16;//存 PINPAD 序列号
    public static final int  PPREADPINPADSNEX_API  = 0x17;//读 PINPAD 序列号
    public static final int  QPBOCSALEEX_API  = 0x18;    //快速支付小额交易
    public static final int  QPBOCBALANCEEX_API  = 0x19;    //快速支付余额查询
    public static final int  QPBOCDETAILEX_API  = 0x1a;    //快速支付明细查询
    public static final int  PLAYSOUNDEX_API  = 0x1b;    //播放声音
    public static final int  PPWRITEMKEYMODE  = 0x1c;//下载主密钥模式


    /**
     * Returned by rRs232Read when a received frame fails its checksum.
     */
    public static final int     RS232WRITEFAIL          = 0xff;
    public static final int     RS232READFAIL           = 0xfe;
    public static final int     NOUSEDATALEN            = 7;
    public static final int     MAXSENDRECVLEN          = 600;
    /**
     * Width of the leading STX byte, and therefore the offset of the LEN field; MakeRs232SendPack
     * places CMD, data and checksum relative to it.
     */
    public static final int     SOH_LEN                 = 1; //对应外设数据协议中的SOH
    /**
     * Bytes from mStartPos up to mRecvlen-1 have been fetched from the port but not yet handed
     * out; RecvDatas consumes and refills this range, and SendDatas empties it.
     */
    private static byte[] mRecvBuf                        = new byte[4096];
    private static int mRecvlen                             = 0;
    private static int mStartPos                            = 0;

    public static final int     PPPOWERON_API  = 35;
    public static final int     PPPOWEROFF_API  = 36;
    public static final int     PPGETVERSION_API  = 37;
    public static final int     SM2INITEX  = 38;
    public static final int     SM3EX  = 39;
    public static final int     SM2VERIFYEX  = 40;
    public static final int     KBMUTE_API  = 41;

    public static final int     APPUPDATEEX_API  = 47;
    public static final int     SETBAUDEEX_API  = 51;

    public static final int     SCANOPENEX_API  = 54;
    public static final int     SCANGETDATAEX_API  = 55;
    public static final int     SCANCLOSEEX_API  = 56;


    public static final int     WAITENTERANDESCEX  = 87;

    public static final int     SCRDISPSETEX_API    = 58;
    public static final int     SCRFRAMESETCOLOR_API    = 59;
    public static final int		SCRCUSTOMQRFACEEx_API	= 67;

    public static final int     M1_AUTHORITY_API  = 0x3f;   //M1卡密钥校验
    public static final int     M1_READBLOCK_API  = 0x40;   //M1卡按块读取数据
    public static final int     M1_WRITEBLOCK_API = 0x41;  //M1卡按块写入数据
public static final int		M1_OPERATE_API	= 0x42;		//M1卡电子钱包操作

    public static final int     MAGOPENEX_API  = 0x4f;//磁条卡开
    public static final int     MAGCLOSEEX_API  = 0x50;//磁条卡关
    public static final int     MAGRESETEX_API = 0x51;//磁条卡复位
    public static final int     MAGSWIPEDEX_API = 0x52;//磁条卡是否刷卡
    public static final int     MAGREADEX_API  = 0x53;//磁条卡读取
    public static final int     MAGSETCHECKLRCEX_API  = 0x5f;//磁条卡设置LRC校验
    public static final int     MAGGETTRADCODE_API  = 0x60;//磁条卡获取寻卡方式


    public static final int     PPPREGETPWD_API = 0x35;

    public static final int     PPPEDINIT_API = 0x48;

    public static final int     SIDCARDCOMMANDEX_API = 0x49;
    public static final int     BEEFEX_API = 0x4a;
    public static final int     ERRORCMD_API = 0xff;


    public static final int		PICCISOCOMMANDEX2_API	= 0x56;
    public static final int		PICCRESETEX_API	= 0x58;
    public static final int		PICCGETCARDINFOEX_API	= 0x5e;

    public static final int     PPDUKTWRITETIK_API = 100;
    public static final int     PPGETDUKPTKSN_API = 101;
    public static final int     PPDUKPTINCKSN_API = 102;
    public static final int     PPGETPINDUKPT_API = 103;
    public static final int     PPGETMACDUKPT_API = 104;
    public static final int     PPDUKPTTDES_API = 105;

    public static final int     SPADCAL_0xE0 = 42;
    public static final int     PPWRITEKEY_API = 43;
    public static final int     PPGETSCANFEX_API = 0x2c;
    public static final int     PPGETTERMINFOREX_API = 0x2d;
    public static final int     SYSCONFIGEX_API = 0x2e;
    public static final int     FILERENAMEEX_API = 0x1d;//文件函数
    public static final int     FILEREADEX_API = 0x1e;
    public static final int     FILEWRITEEX_API = 0x1f;
    public static final int     FILEGETSIZEEX_API = 0x20;
    public static final int     FILEDELEX_API = 0x21;
    public static final int     FILESAVEWHOLEFILEEX_API = 0x22;


    public static final int     LEDLIGHTONEX_API  = 0x31;
    public static final int     LEDLIGHTOFFEX_API  = 0x32;


    public static final int SCRPINPADFACEEX_API	= 0x4F;


    /**
     * Builds the frame in a 2104-byte scratch array, copies it back over data, and returns the
     * frame length datalen+7, so data must hold that many bytes. LEN is 1+2+datalen; for example,
     * datalen 3 gives LEN bytes 0x00 0x06, CMD at offsets 3-4, data at 5-7, checksum at 8 and ETX
     * at 9, and the method returns 10.
     */
    public static int MakeRs232SendPack(int cmd, byte[] data, int datalen) {
        byte[] SendData = new byte[2104];
        ByteUtils.memset(SendData, 0, ByteArrayCodec.sizeof(SendData));
        // A null data array returns 0 without building a frame.
        if ( data == null) {
            return 0;
        }
        SendData[0] = 0x02;      /* STX */
        int len = 1 + 2 + datalen;
        SendData[1] = (byte) (len / 256);    /* LEN high */
        SendData[2] = (byte) (len % 256);    /* LEN low  */
        byte[] btareaCmd = new byte[2];
        // LongToBcd_Api encodes the command into two bytes, which are copied to offsets 3-4.
        MathsApi.LongToBcd_Api(btareaCmd, cmd, 2);
        ByteUtils.memcpy(SendData, 3, btareaCmd, 0, 2);/* CMD */
        ByteUtils.memcpy(SendData, SOH_LEN + 2 + 2, data, 0, datalen);     /* DATA */
        // XorCalc_Api is given offsets 1 through 4+datalen, which is the last data byte, so the
        // checksum covers LEN, CMD and DATA but not STX.
        SendData[SOH_LEN + 2 + 2 + datalen] = (byte) MathsApi.XorCalc_Api(SendData, SOH_LEN, SOH_LEN + 2 + 2 + datalen - 1);    /* CHECKSUM */
        SendData[SOH_LEN + 2 + 2 + datalen + 1] = 0x03;      /* ETX */

        len = SOH_LEN + 2 + 2 + datalen + 2;
        ByteUtils.memcpy(data, SendData, len);

        return len;
    }

    /**
     * Returns 0xee for null and 1 above the 2104-byte frame limit; otherwise it returns whatever
     * SendDatas returns, which is -1 when no port is set. The class lock keeps a write from
     * interleaving with Rs232Read.
     */
    public static int Rs232Write(byte[] data, int len) {
        if (data == null) {
            return 0xee;
        }

        if (len > 2104) {
            return 0x01;
        }
        int retlen = 0;

        synchronized (ExComm.class) {

            retlen = SendDatas(data, len);
        }
        return retlen;
    }

    /**
     * Reads frames until one carries the requested command, then copies its data into dataout and
     * stores the data length in outlen. Returns 0 on success, 0xee for null buffers, -2 when no
     * byte arrives within nTimeoutMs, RS232WRITEFAIL on a bad checksum, and 1 when the reply
     * carries the ERRORCMD_API code. Frames for other commands are dropped and reading continues.
     */
    private static int rRs232Read(int cmd, byte[] dataout, byte[] outlen, int nTimeoutMs) {
        byte Src[] = new byte[4208];
        byte[] sztmp = new byte[1];
        int i, k, bIsTimeOut;
        boolean bLastState = false;
        int nLEN = 0;

        ByteUtils.memset(Src, 0, ByteArrayCodec.sizeof(Src));

        if ( dataout == null || outlen == null) {
            return 0xee;
        }

        bIsTimeOut = SystemApi.TimerSet_Api();

        do {
            ByteUtils.memset(Src, 0, ByteArrayCodec.sizeof(Src));
            i = 0;
            k = 0;

            do {
                //判断 PIN 键被压下，给PC 发送一个键值，用于完成现有框架的输PIN 功能,主要提供给PPGETPWDEX_API和PPGETEXPRESSEX_API调用。
                if (cmd == PPGETPWDEX_API || cmd == PPGETEXPRESSEX_API) {
                    int key = KeyApi.GetKey_Api();
                    if (key == 0x7b || key == 0x1d) {
                        byte[] cmdPara = CommonConvert.StringToBytes("", "");
                        SendDatas(cmdPara, 12);
                    }
                }
                if (cmd == SPADCAL_0xE0) {
                    if (KeyApi.GetKey_Api() == 0x7b)
                    {
                        byte[] szLRC = CommonConvert.StringToBytes("", "");
                        SendDatas(szLRC, 3);
                    }
                }

                // The timer is restarted on every received byte, so nTimeoutMs limits the silence
                // between bytes, not the total read time.
                if (SystemApi.TimerCheck_Api(bIsTimeOut, nTimeoutMs) != 0) {
                    return -2;
                }

                int nreadlen = 0;

                // Each call waits up to 120 ms for one byte; a zero return loops back to the key
                // polling and the timeout check.
                if (0 < (nreadlen = ExComm.RecvDatas(sztmp, 1, 120))) {
                    bIsTimeOut = SystemApi.TimerSet_Api();

                    byte bc = sztmp[0];
                    // Outside a frame only STX (0x02) starts a new one; any other byte falls
                    // through to the reset below.
                    if (!bLastState && bc == 0x02) {
                        Src[i] = bc;
                        i++;
                        bLastState = true;
                        continue;
                    }
                    if (bLastState) {
                        // Once STX and both LEN bytes are stored, nLEN is known and the frame must
                        // total nLEN+4 bytes; for example, LEN 6 means the frame ends at byte 10.
                        if (i == 3) {
                            nLEN = (int) (ByteArrayCodec.u8(Src[1]) * 256 + ByteArrayCodec.u8(Src[2]));
                        }
                        if (i >= Src.length) {
                            // 数据超出缓冲区，丢弃并重新开始
                            ByteUtils.memset(Src, 0, ByteArrayCodec.sizeof(Src));
                            i = 0;
                            bLastState = false;
                            continue;
                        }
                        Src[i] = bc;
                        i++;
                        // A 0x03 data byte ends nothing unless it also lands exactly at position
                        // nLEN+4.
                        if ((i > 3) && (bc == 0x03) && (nLEN + 4 == i)) {
                            k = i;
                            break;
                        } else {
                            continue;
                        }
                    }
                    // 未收到 STX，丢弃并重新开始
                    ByteUtils.memset(Src, 0, ByteArrayCodec.sizeof(Src));
                    i = 0;
                    bLastState = false;
                }
            } while (true);

            bLastState = false;
            // The range 1 to k-2 includes the checksum byte itself, so a correct frame XORs to
            // zero.
            int nCheckAll = MathsApi.XorCalc_Api(Src, 1, k - 2);
            if (nCheckAll != 0) {
                Log.i("", "");
                return RS232WRITEFAIL;
            }

            // The command code is decoded from offsets 3-4 by BcdToLong_Api.
            int nRecvCmd = (int) MathsApi.BcdToLong_Api(ByteUtils.subBytes(Src, 3, 2), 2);
            if (cmd != nRecvCmd) {
                Log.i("", "");
                if (nRecvCmd == 255) {
                    return 1;
                }
                Log.i("", "" + cmd + "" + nRecvCmd);
                // A reply for a different command is skipped, and reading restarts with a fresh
                // frame buffer.
                continue;
            }

            // This removes the seven framing bytes (STX, two LEN bytes, two CMD bytes, checksum
            // and ETX); a 12-byte frame leaves 5 data bytes, copied from offset 5.
            k = k - 7;
            Log.i("", "" + k);

            if (k != 0) {
                ByteUtils.memcpy(dataout, 0, Src, 5, k);
            }
            // int2lArry writes the data length into outlen, and a frame with no data reports 0.
            ByteArrayCodec.int2lArry(outlen, k);
            return 0;
        } while (true);
    }


    /**
     * This holds the same ExComm.class lock as Rs232Write, so reads and writes from different
     * threads take turns.
     */
    public static int Rs232Read(int cmd, byte[] dataOut, byte[] len, int nTimeout) {
        synchronized (ExComm.class) {

            return rRs232Read(cmd, dataOut, len, nTimeout);

        }
    }

    /**
     * Sends the first datalen bytes of dataout, where the length is read through lArry2int, then
     * reuses dataout as the receive buffer and writes the reply's total frame length back into
     * datalen. Returns 0 for a good frame, 2 when the reply command is 0xB0 with first data byte
     * 0, -1 on an LRC or ETX mismatch, and -2 after time_out seconds.
     */
    public static int SigPadCommand(int nTypeCmd, byte[] dataout, byte[] datalen, int time_out) {
        byte[] send_buf = new byte[256];
        byte[] recvBuf = new byte[1];
        int i = 0, buf_len = 0, len = 0;
        int read_len;
        byte seg = 0;
        int startBit = 0, finishBit = 0;
        int rLen = 0;

        buf_len = ByteArrayCodec.lArry2int(datalen);


        send_buf[startBit++] = 0x02; /* Start */
        send_buf[startBit++] = 0;
        send_buf[startBit++] = (byte) (buf_len + 2);   /* Every Message not bigger than 250*/
        send_buf[startBit++] = (byte) nTypeCmd;  /* Command Code of Get card id */

        ByteUtils.memcpy(send_buf, startBit, dataout, 0, buf_len);
        // The frame is laid out as STX, 0, length, command, data, ETX and LRC; with buf_len 4 the
        // data sits at 4-7, ETX at 8 and LRC at 9, ten bytes in all.
        finishBit = buf_len + startBit;

        send_buf[finishBit++] = (byte) 0x03;  /* End of Message */

        send_buf[finishBit] = 0; /* LRC */

        // The LRC XORs every byte after STX up to and including ETX.
        for (i = 1; i < finishBit; i++) {
            send_buf[finishBit] ^= send_buf[i];
        }

        len = buf_len + 6; /* len = 2(STX,ETX) + 4(LEN CMD_CODE LRC) + n (Length of COMM. Agreement) */
        Log.i("", "" + len);
        Rs232Write(send_buf, len);

        rLen = SystemApi.TimerSet_Api();
        recvLoop:
        while (true) {
            len = 0;
            finishBit = 0;
            do {
                read_len = RecvDatas(recvBuf, 1, 120);

                int recbuf = recvBuf[0];
                if (read_len == 1) {
                    dataout[len] = recvBuf[0];
                    if (finishBit == 0) {
                        // Bytes received before an STX keep len at 0, so each one overwrites
                        // dataout[0] and is discarded.
                        if (len == 0) {
                            if (recbuf == 2) {
                                len++;//STX
                            }
                        } else if (len == 1) {

                            len++; //msglen
                        } else if (len == 2) {

                            len++;
                            // The two length bytes plus 4 give the total frame size; a length
                            // field of 6 means 10 bytes. A size larger than dataout drops the
                            // partial frame and waits for a new STX.
                            finishBit = (ByteArrayCodec.u8(dataout[1]) << 8) + ByteArrayCodec.u8(dataout[2]) + 4;//msglen finishBit
                            if (finishBit > dataout.length) {
                                len = 0;
                                finishBit = 0;
                            }
                        }
                    } else if (++len >= finishBit) {
                        seg = 0;
                        // The XOR runs from offset 1 up to ETX and is compared with the final
                        // byte, matching how the outgoing LRC was built.
                        for (i = 1; i < finishBit - 1; i++)
                            seg ^= dataout[i];
                        Log.i("", "");
                        // This reply is recognised before the ETX and LRC are checked.
                        if ((dataout[3] & 0xFF) == 0xB0 && dataout[4] == 0x00) {
                            return 2;  //extern board not Conncection
                        }
                        if (dataout[finishBit - 2] == 0x03 && dataout[finishBit - 1] == seg) {
                            if ((dataout[3] & 0xFF) == 0xD1) /* SigPad key pressed */
                            {
                                Log.i("", "");
                                // A 0xD1 frame is discarded and reception starts over, but it
                                // keeps the same overall deadline.
                                continue recvLoop;
                            }
                            ByteArrayCodec.int2lArry(datalen, finishBit);
                            Log.i("", "" + finishBit);
                            return 0;
                        }
                        Log.i("", "");
                        return -1;//LRC Error
                    }
                }
                if (KeyApi.GetKey_Api() == 0x7b) {
                    Log.i("", "");
                    SendDatas(CommonConvert.StringToBytes("", ""), 3);
                }
            } while (SystemApi.TimerCheck_Api(rLen, time_out * 1000) == 0);
            Log.i("", "");
            return -2;//timeout
        }
    }

    /**
     * Returns -1 when no port has been installed.
     */
    public static int PPPortSetBaud(int port, int nBaud, int nBitSize, int nStart) {
        if (null != mRs232Oper)
            return mRs232Oper.portSetBaud(port, nBaud, nBitSize, nStart);
        else
            return -1;
    }

    /**
     * Until setRs232Oper is called, RecvDatas, SendDatas and PPPortSetBaud all return -1.
     */
    private static IRs232Oper mRs232Oper = null;

    public static void setRs232Oper(IRs232Oper op) {
        mRs232Oper = op;
    }

    /**
     * Returns up to nLen bytes from the shared buffer. When the buffer is empty, it polls
     * portRecvs until data arrives or timeoutMs passes, and takes only that one chunk. Returns 0
     * on timeout, for a null buffer or for non-positive nLen, and -1 without a port. A 10-byte
     * chunk read one byte at a time serves ten calls before the port is polled again.
     */
    public static int RecvDatas(byte[] pRecvBuf, int nLen, int timeoutMs) {
        if (null == pRecvBuf)
            return 0;

        if (nLen <= 0)
            return 0;

        if (null == mRs232Oper)
            return -1;

        if (0 == mRecvlen - mStartPos) {
            // Both indexes are rewound so the refill starts at offset 0 of mRecvBuf.
            mRecvlen = 0;
            mStartPos = 0;
            int timeOut = SystemApi.TimerSet_Api();
            do {
                if (SystemApi.TimerCheck_Api(timeOut, timeoutMs) != 0) {
                    break;
                }
                int nRet = mRs232Oper.portRecvs(mRecvBuf, mRecvBuf.length);
                if (nRet > 0) {
                    mRecvlen = nRet;
                    break;
                }
            } while (true);
        }

        int nReadData = mRecvlen - mStartPos;
        // This clamps the count to what is buffered, so a request for 5 bytes when 2 remain
        // returns 2.
        if (nLen > nReadData)
            nLen = nReadData;
        if (nLen > 0) {
            ByteUtils.memcpy(pRecvBuf, 0, mRecvBuf, mStartPos, nLen);
            mStartPos += nLen;
        }

        return nLen;
    }

    public static int SendDatas(byte[] pSendBuf, int nLen) {
        // Any bytes still buffered are dropped, so reads after this send see only data fetched
        // afterwards.
        mRecvlen = 0;
        mStartPos = 0;
        if (null == mRs232Oper)
            return -1;
        else
            return mRs232Oper.portSends(pSendBuf, nLen);
    }

    /**
     * Transport supplied by the caller. RecvDatas treats a portRecvs result of 0 or less as no
     * data and keeps polling until its timeout.
     */
    public interface IRs232Oper {
        int portSends(byte[] pSendBuf, int nLen);

        int portSetBaud(int port, int nBaud, int nBitSize, int nStart);

        int portRecvs(byte[] pRecvBuf, int nLen);
    }

}
