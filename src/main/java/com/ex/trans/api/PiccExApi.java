/*
 * Exposes contactless-card, Mifare block and ID-card reader operations as static methods. Some
 * hand their arguments straight to JFun native calls. The rest follow one serial exchange: they
 * fill a payload buffer, frame it with ExComm.MakeRs232SendPack under a command code, and write
 * the returned byte count with Rs232Write. They then read the reply with Rs232Read under the same
 * code and a timeout, and treat the first reply byte as the device status. Most return 238 for a
 * null argument, 255 when the write fails and 254 when the read fails or a reply length is out of
 * range.
 */
package com.ex.trans.api;

import android.util.Log;

import com.ex.trans.api.jni.ByteArrayCodec;
import com.ex.trans.api.jni.JFun;
import com.ex.trans.api.struct.ApduResp;
import com.ex.trans.api.struct.ApduSend;
import com.ex.utils.ByteUtils;

public class PiccExApi {
    public static final int PICCEXTIMEOUT = 5000;
    /**
     * Holds the value last passed to PiccSetIsoCommandType and is shared by every caller, since it
     * is static.
     */
    public static int piccIsoCommadType;

    /**
     * Function: PiccOpen
     */
    public static int PiccOpenEx_Api() {
        return JFun.PiccOpenEx_jni();
    }

    ;

    /**
     * Function: PiccClose
     */
    public static int PiccCloseEx_Api() {
        return JFun.PiccCloseEx_jni();
    }

    /**
     * Function: PiccCheck
     */
    public static int PiccCheckEx_Api(int TypeA_B, byte[] SnrOut, byte[] lenOut) {
        return JFun.PiccCheckEx_jni(TypeA_B, SnrOut, lenOut);
    }

    /**
     * Function: PiccRemove
     */
    public static int PiccRemoveEx_Api() {
        return JFun.PiccRemoveEx_jni();
    }

    /**
     * Function: PiccQPBOCSale
     */
    public static int PiccQPBOCSaleEx_Api(int card_type, byte[] sBuffer) {
        return JFun.PiccQPBOCSaleEx_jni(card_type, sBuffer);
    }
    /**
     * Function: PiccQPBOCBalance
     */
    public static int PiccQPBOCBalanceEx_Api(byte[] balance) {
        return JFun.PiccQPBOCBalanceEx_jni(balance);
    }
    /**
     * Function: PiccQPBOBDetail
     */
    public static int PiccQPBOCDetailEx_Api(byte[] sBuffer) {
        return JFun.PiccQPBOCDetailEx_jni(sBuffer);
    }

    /**
     * Function: PiccIsoCommand
     */
    public static void PiccIsoCommandEx_Api(ApduSend bytCmd, ApduResp bytResp) {
        // The response array is sized by bytResp.size(), so the native call fills a buffer whose
        // layout toBean expects; the command is serialized first by toBytes.
        byte[] tem = new byte[bytResp.size()];
        JFun.PiccIsoCommandEx_jni(bytCmd.toBytes(), tem);
        bytResp.toBean(tem);
    }
    /**
     * 整体的API，身份证阅读器指令通讯
     * @param InData 输入数据
     * @param InLen 输入数据长度
     * @param OutData 执行后输出的数据
     * @return 执行后输出数据的长度
     */
    public static int SidCardCommandEx_Api(byte[] InData, int InLen,
                                           byte[] OutData) {
        // Request layout: a 4-byte length from ByteArrayCodec.U32ToU8Arr, then InData. The extra 12 bytes leave
        // spare room past the data. Only InLen + 4 bytes are framed and sent, so InLen must not
        // exceed InData.length.
        byte[] SendBuf = new byte[InData.length + 7 + 4 + 1];
        // Reply layout is a status byte, a 4-byte length, then the data; the extra 10 bytes make
        // room for the five header bytes ahead of up to OutData.length data bytes.
        byte[] ParseBuf = new byte[OutData.length + 10];
        byte[] v_lenBuf = new byte[4];
        int OutDataLen;

        ByteArrayCodec.U32ToU8Arr(SendBuf, InLen);
        System.arraycopy(InData, 0, SendBuf, 4, InLen);
        int sendBytes = ExComm.MakeRs232SendPack(0x49, SendBuf, InLen
                + 4);
        if (ExComm.Rs232Write(SendBuf, sendBytes) != 0)
            return 255;
        if (ExComm.Rs232Read(0x49, ParseBuf, v_lenBuf, 2000) != 0)
            return 254;
        if (ParseBuf[0] == 0) {
            // Only the first four bytes are filled, from ParseBuf offsets 1 to 4, before decoding
            // the length.
            byte[] lenBuf = new byte[OutData.length + 10];
            System.arraycopy(ParseBuf, 1, lenBuf, 0, 4);
            OutDataLen = ByteArrayCodec.U8ArrToU32(lenBuf);
            // Rejects lengths that would overrun OutData or the received data. With OutData.length
            // 100, ParseBuf is 110 and the largest accepted length is min(100, 105) = 100.
            if (OutDataLen < 0 || OutDataLen > OutData.length
                    || OutDataLen > ParseBuf.length - (4 + 1))
                return 254;

            System.arraycopy(ParseBuf, 4 + 1, OutData, 0,
                    OutDataLen);
            return OutDataLen;
        }
        // A nonzero status is returned as a signed byte, so status values of 0x80 and above come
        // back negative.
        return ParseBuf[0];

    }

    /**
     * Function: M1Authority
     */
    public static int M1AuthorityEx_Api(byte min_block, byte key_type,
                                        byte[] key) {
        byte[] sendBuffer = new byte[600];
        byte[] receBuffer = new byte[600];

        if (key == null)
            return 238;

        // The key is fixed at six bytes: a longer key is cut to its first six and a shorter one is
        // padded with zeros, because Java zero-fills new arrays.
        byte[] key_buff = new byte[6];
        if (key.length >= 6)
            System.arraycopy(key, 0, key_buff, 0, 6);
        else
            System.arraycopy(key, 0, key_buff, 0, key.length);

        // Payload is block number, key type and the six key bytes, 8 bytes in all.
        sendBuffer[0] = min_block;
        sendBuffer[1] = key_type;
        System.arraycopy(key_buff, 0, sendBuffer, 2, 6);

        int sendBytes = ExComm.MakeRs232SendPack(0x3f, sendBuffer, 8);
        if (ExComm.Rs232Write(sendBuffer, sendBytes) != 0)
            return 255;

        byte[] ord = new byte[4];

        if (ExComm.Rs232Read(0x3f, receBuffer, ord, 2000) != 0)
            return 254;

        if (receBuffer[0] == 0)
            return 0;
        else {
            // Device statuses 1, 2 and 3 map to -1, -2 and -3; any other nonzero status, negative
            // bytes included, gives -4.
            if (receBuffer[0] == 1)
                return -1;
            else if (receBuffer[0] == 2)
                return -2;
            else if (receBuffer[0] == 3)
                return -3;

            return -4;
        }
    }

    /**
     * Function: M1ReadBlock
     */
    public static int M1ReadBlockEx_Api(byte min_block, byte[] out_buff) {
        byte[] sendBuffer = new byte[600];
        byte[] receBuffer = new byte[600];
        if (out_buff == null)
            return 238;

        sendBuffer[0] = min_block;

        int sendBytes = ExComm.MakeRs232SendPack(0x40, sendBuffer, 1);
        if (ExComm.Rs232Write(sendBuffer, sendBytes) != 0)
            return 255;

        byte[] ord = new byte[4];

        if (ExComm.Rs232Read(0x40, receBuffer, ord, 2000) != 0)
            return 254;

        if (receBuffer[0] == 0) {
            // The read length is big-endian in reply bytes 1 and 2 (0x00, 0x10 gives 16), and the
            // data starts at byte 3. On a nonzero status out_buff is left untouched.
            int readLen = ((receBuffer[1] & 0xFF) << 8) | (receBuffer[2] & 0xFF);
            if (readLen > out_buff.length || readLen > receBuffer.length - 3)
                return 254;
            System.arraycopy(receBuffer, 3, out_buff, 0, readLen);
        }

        return receBuffer[0];
    }

    /**
     * Function: M1WriteBlock
     */
    public static int M1WriteBlockEx_Api(byte min_block, byte[] in_buff) {
        byte[] sendBuffer = new byte[600];
        byte[] receBuffer = new byte[600];
        if (in_buff == null)
            return 238;

        // Block data is fixed at 16 bytes, truncated or zero-padded like the key in
        // M1AuthorityEx_Api.
        byte[] in_buff_temp = new byte[16];
        if (in_buff.length >= 16)
            System.arraycopy(in_buff, 0, in_buff_temp, 0, 16);
        else
            System.arraycopy(in_buff, 0, in_buff_temp, 0, in_buff.length);

        sendBuffer[0] = min_block;
        // The length 16 goes out big-endian as 0x00 then 0x10, so the payload is block, two length
        // bytes and 16 data bytes, 19 in all.
        sendBuffer[1] = (byte) (16 / 256);
        sendBuffer[2] = (byte) (16 % 256);
        System.arraycopy(in_buff_temp, 0, sendBuffer, 3, 16);

        int sendBytes = ExComm.MakeRs232SendPack(0x41, sendBuffer, 19);
        if (ExComm.Rs232Write(sendBuffer, sendBytes) != 0)
            return 255;

        byte[] ord = new byte[4];

        if (ExComm.Rs232Read(0x41, receBuffer, ord, 2000) != 0)
            return 254;

        return receBuffer[0];
    }

    /**
     * Function: M1Operate
     */
    public static int M1OperateEx_Api(byte min_block, byte oper_type,
                                      byte bValue, byte[] out_buff) {
        byte[] sendBuffer = new byte[600];
        byte[] receBuffer = new byte[600];
        if (out_buff == null)
            return 238;

        sendBuffer[0] = min_block;
        sendBuffer[1] = oper_type;
        sendBuffer[2] = bValue;
        // out_buff is only read here: its first four bytes fill payload bytes 3 to 6. An array
        // shorter than four throws ArrayIndexOutOfBoundsException.
        System.arraycopy(out_buff, 0, sendBuffer, 3, 4);

        int sendBytes = ExComm.MakeRs232SendPack(0x42, sendBuffer, 7);
        if (ExComm.Rs232Write(sendBuffer, sendBytes) != 0)
            return 255;

        byte[] ord = new byte[4];

        if (ExComm.Rs232Read(0x42, receBuffer, ord, 2000) != 0)
            return 254;
        return receBuffer[0];
    }

    /**
     * Function: PiccReset
     */
    public static int PiccResetEx_Api(byte piccRstType) {
        byte[] sendBuffer = new byte[600];
        byte[] receBuffer = new byte[600];

        // Payload is the single reset-type byte; the reply status byte is returned as is.
        sendBuffer[0] = piccRstType;

        int sendBytes = ExComm.MakeRs232SendPack(0x58, sendBuffer, 1);
        if (ExComm.Rs232Write(sendBuffer, sendBytes) != 0)
            return 255;

        byte[] ord = new byte[4];
        if (ExComm.Rs232Read(0x58, receBuffer, ord, 2000) != 0)
            return 254;
        return receBuffer[0];
    }

    /**
     * Function: PiccIsoCommand2
     */
    public static void PiccIsoCommandEx2_Api(ApduSend bytCmd, ApduResp bytResp) {
        byte[] sendBuffer = new byte[1024];
        byte[] receBuffer = new byte[1024];
        byte[] ord = new byte[4];

        if (bytCmd == null || bytResp == null) {
            return;
        }
        Log.i("INFO", "PiccIsoCommandEx2_Api");
        // Payload layout is four command bytes, Lc big-endian, Lc data bytes, Le big-endian, then
        // the cancel flag. With Lc 5 these fill bytes 0-3, 4-5, 6-10, 11-12 and 13, and 14 bytes
        // are framed.
        ByteUtils.memcpy(sendBuffer, bytCmd.Command, 4);
        sendBuffer[4] = (byte) (bytCmd.Lc / 256);
        sendBuffer[5] = (byte) (bytCmd.Lc % 256);
        ByteUtils.memcpy(sendBuffer, 6, bytCmd.DataIn, 0, bytCmd.Lc);
        sendBuffer[6 + bytCmd.Lc] = (byte) (bytCmd.Le / 256);
        sendBuffer[6 + bytCmd.Lc + 1] = (byte) (bytCmd.Le % 256);
        sendBuffer[6 + bytCmd.Lc + 2] = bytCmd.EnableCancel;

        int sendBytes = ExComm.MakeRs232SendPack(0x56, sendBuffer, 6
                + bytCmd.Lc + 3);

        if (ExComm.Rs232Write(sendBuffer, sendBytes) != 0) {
            // This method returns nothing, so failure is reported by setting readCardDataOk to
            // 0xAA.
            bytResp.readCardDataOk = (byte) 0xAA;
            return;
        }
        if (ExComm.Rs232Read(0x56, receBuffer, ord, 2000) != 0) {
            bytResp.readCardDataOk = (byte) 0xAA;
            return;
        }
        // The device status is stored before validation; a bad reply length below overwrites it
        // with 0xAA.
        bytResp.readCardDataOk = receBuffer[0];

        // Reply bytes 1 and 2 give the data length big-endian. Values of 32768 and above turn
        // negative in the short cast and are rejected by the check below.
        bytResp.lenOut = (short) ((0x000000FF & receBuffer[1]) * 256 + (0x000000FF & receBuffer[2]));
        // The last test keeps both status-word bytes inside the 1024-byte buffer: lenOut may be at
        // most 1019, putting sWA at index 1022 and sWB at 1023.
        if (bytResp.dataOut == null || bytResp.lenOut < 0 || bytResp.lenOut > bytResp.dataOut.length
                || 3 + bytResp.lenOut + 1 >= receBuffer.length) {
            bytResp.lenOut = 0;
            bytResp.readCardDataOk = (byte) 0xAA;
            return;
        }

        ByteUtils.memcpy(bytResp.dataOut, 0, receBuffer, 3, bytResp.lenOut);
        // The two status-word bytes follow the data directly.
        bytResp.sWA = receBuffer[3 + bytResp.lenOut];
        bytResp.sWB = receBuffer[3 + bytResp.lenOut + 1];
    }

    public static void PiccSetIsoCommandType(int type) {
        piccIsoCommadType = type;
    }

    public static int PiccGetCardInfoEx_Api(byte[] rfcard_type,
                                            byte[] card_info_a, byte[] card_info_b, byte[] card_info_c) {
        byte[] sendBuffer = new byte[600];
        byte[] receBuffer = new byte[600];
        byte[] lenBuffer = new byte[8];
        byte[] ord = new byte[4];
        ByteUtils.memset(sendBuffer, 0, 600);
        ByteUtils.memset(receBuffer, 0, 600);
        ByteUtils.memset(lenBuffer, 0, 8);
        if (rfcard_type == null || card_info_a == null || card_info_b == null
                || card_info_c == null)
            return 238;

        // One payload byte is framed, and it is zero because the buffer was just cleared.
        int sendBytes = ExComm.MakeRs232SendPack(0x5e, sendBuffer, 1);
        if (ExComm.Rs232Write(sendBuffer, sendBytes) != 0)
            return 255;

        // Waits 5000 ms for the reply, where the other serial commands here wait 2000 ms.
        if (ExComm.Rs232Read(0x5e, receBuffer, ord, 5000) != 0)
            return 254;
        if (receBuffer[0] == 0) {

            // Reply bytes 1 to 4 are copied both to lenBuffer and to rfcard_type, so rfcard_type
            // receives the same four bytes whose first three hold the lengths.
            ByteUtils.memcpy(lenBuffer, 0, receBuffer, 1, 4);

            ByteUtils.memcpy(rfcard_type, 0, receBuffer, 1, 4);

            // The three lengths are read unsigned, 0 to 255 each.
            int lenA = lenBuffer[0] & 0xFF;
            int lenB = lenBuffer[1] & 0xFF;
            int lenC = lenBuffer[2] & 0xFF;
            if (lenA > card_info_a.length || lenB > card_info_b.length
                    || lenC > card_info_c.length
                    || 4 + 1 + lenA + lenB + lenC > receBuffer.length)
                return 254;

            // The three info blocks lie back to back from byte 5. With lengths 4, 2 and 0, A takes
            // bytes 5-8, B takes 9-10 and C is empty.
            ByteUtils.memcpy(card_info_a, 0, receBuffer, 4 + 1,
                    lenA);
            ByteUtils.memcpy(card_info_b, 0, receBuffer, 4 + 1
                    + lenA, lenB);
            ByteUtils.memcpy(card_info_c, 0, receBuffer, 4 + 1
                    + lenA + lenB, lenC);
        }
        return receBuffer[0];
    }
}
