/*
 * Mirrors a native APDU response structure as public fields and converts it to and from a flat
 * byte image. toBytes writes readCardDataOk, lenOut, dataOut, sWA and sWB back to back and leaves
 * zero padding up to a multiple of four, and toBean reads the same offsets back. size() and both
 * conversions take their layout from dataOut.length. Replacing dataOut with an array of another
 * length therefore shifts where sWA and sWB sit.
 */
package com.ex.trans.api.struct;

import com.ex.base.interfaces.StructInterface;
import com.ex.utils.CommonConvert;

/**
 * 本结构用于IsoCommand Resp结构体
 */
public class ApduResp implements StructInterface {

    public byte readCardDataOk ;		        //读卡数据是否成功 0: 失败 1: 成功
    public short lenOut ;				        //应答数据长度 静态接触式不含SW1、SW2，非接触式bit7-1含SW1、SW2
    /**
     * With the default 300 bytes, the offsets are readCardDataOk 0, lenOut 1-2, dataOut 3-302, sWA
     * 303 and sWB 304, giving 305 bytes that are padded to 308.
     */
    public byte[] dataOut = new byte[300] ;	        //应答数据
    public byte sWA ;					        //状态码SW1
    public byte sWB ;					        //状态码SW2

    public byte getReadCardDataOk() {
        return readCardDataOk;
    }

    public void setReadCardDataOk(byte readCardDataOk) {
        this.readCardDataOk = readCardDataOk;
    }

    public short getLenOut() {
        return lenOut;
    }

    public void setLenOut(short lenOut) {
        this.lenOut = lenOut;
    }

    public byte[] getDataOut() {
        return dataOut;
    }

    public void setDataOut(byte[] dataOut) {
        this.dataOut = dataOut;
    }

    public byte getsWA() {
        return sWA;
    }

    public void setsWA(byte sWA) {
        this.sWA = sWA;
    }

    public byte getsWB() {
        return sWB;
    }

    public void setsWB(byte sWB) {
        this.sWB = sWB;
    }

    @Override
    public byte[] toBytes() {
        //声明一个byte数组来接传过来的数据
        byte a1[];
        byte[] result = new byte[this.size()];
        int offset = 0;

        a1 = new byte[1];
        a1[0] = this.readCardDataOk;
        System.arraycopy(a1, 0, result, offset, a1.length);
        offset += a1.length;

        // The byte order of lenOut is whatever CommonConvert.shortToBytes produces, and toBean
        // decodes it with the matching bytesToShort.
        byte bytesToShort[] = CommonConvert.shortToBytes(this.lenOut);
        System.arraycopy(bytesToShort, 0, result, offset, bytesToShort.length);
        offset += bytesToShort.length;

        //应答数据
        a1 = new byte[this.dataOut.length];
        System.arraycopy(this.dataOut, 0, result, offset, this.dataOut.length);
        offset += this.dataOut.length;

        //状态码SW1
        a1 = new byte[1];
        a1[0] = this.sWA;
        System.arraycopy(a1, 0, result, offset, a1.length);
        offset += a1.length;

        //状态码SW2
        a1 = new byte[1];
        a1[0] = this.sWB;
        System.arraycopy(a1, 0, result, offset, a1.length);
        offset += a1.length;

        //这里是因为在c那边结构体是四字节标准的
        //因此我们也需要处理
        //计算出对应四字节标准的补0数量，然后取得二进制，再赋值
        if (offset % 4 != 0) {
            // With 300 data bytes the offset ends at 305. Since 305 % 4 = 1, dis is 3, and three
            // zero bytes fill the image to 308, matching size(). The array was freshly allocated
            // and is already zero.
            int dis = 4 - offset % 4;//差值部分
            //填补四字节标准部分0
            byte paddingTemp[] = new byte[dis];
            System.arraycopy(paddingTemp, 0, result, offset, dis);
        }

        //返回结果，转为c所需的结构体字节
        return result;
    }

    @Override
    public int size() {
        //各字段长度之和，再按4字节标准位对齐
        int result = 1 + 2 + this.dataOut.length + 1 + 1;
        //这里是因为在c那边结构体是四字节标准的
        //因此我们也需要处理
        //计算出对应四字节标准的补0数量
        if (result % 4 != 0) {
            int dis = 4 - result % 4;//差值部分
            //填补四字节标准部分
            result += dis;
        }
        return result;
    }

    /**
     * With the default buffer, data must hold at least 305 bytes or arraycopy throws
     * IndexOutOfBoundsException. Any padding bytes after sWB are ignored.
     */
    @Override
    public void toBean(byte[] data) {
        byte b1[];
        byte b2[];
        b1 = new byte[1];
        System.arraycopy(data, 0, b1, 0, 1);
        this.readCardDataOk = b1[0];


        b2 = new byte[2];
        System.arraycopy(data, 1, b2, 0, b2.length);
        this.lenOut = CommonConvert.bytesToShort(b2);

        b1 = new byte[this.dataOut.length];
        System.arraycopy(data, 1 + b2.length, b1, 0, b1.length);
        // dataOut is replaced by a new array rather than filled in place, so an array obtained
        // earlier from getDataOut no longer reflects this object.
        this.dataOut = b1;

        b1 = new byte[1];
        //APDU_Resp.lenOut 固定是二字节，字节组不存在确定性问题，要注意非定长的需要
        System.arraycopy(data, 1 + b2.length + this.dataOut.length, b1, 0, 1);
        this.sWA = b1[0];

        // b1 is reused for SW2 only after SW1 has already been copied out of it into sWA.
        System.arraycopy(data, 1 + b2.length + this.dataOut.length + 1, b1, 0, 1);
        this.sWB = b1[0];
    }
}
