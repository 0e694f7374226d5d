/*
 * Holds a length and a data buffer and converts them to and from a flat byte image, with the int
 * OutLen first and then OutBufHex. With the default 512-byte buffer the image is 4 + 512 = 516
 * bytes, already a multiple of four, so the padding branches do not run. toBean needs at least
 * that many bytes. toBytes copies the whole buffer whatever OutLen holds.
 */
package com.ex.trans.api.struct;

import com.ex.base.interfaces.StructInterface;
import com.ex.utils.CommonConvert;

/**
 * 存储卡输出数据结构体
 */
public class MemCardOut implements StructInterface {

    public int OutLen;      // 数据区长度
    public byte OutBufHex[] = new byte[512];// ATDE1604卡读时是16进制数据

    public int getOutLen() {
        return OutLen;
    }

    public void setOutLen(int outLen) {
        OutLen = outLen;
    }

    public byte[] getOutBufHex() {
        return OutBufHex;
    }

    public void setOutBufHex(byte[] outBufHex) {
        OutBufHex = outBufHex;
    }

    @Override
    public byte[] toBytes() {
        //声明一个byte数组来接传过来的数据
        byte a1[];
        byte[] result = new byte[this.size()];
        int offset = 0;

        // The byte order follows CommonConvert.intToBytes. toBean reads a fixed 4 bytes back and
        // decodes them with bytesToInt.
        byte bytesToInt[] = CommonConvert.intToBytes(this.OutLen);
        System.arraycopy(bytesToInt, 0, result, offset, bytesToInt.length);
        offset += bytesToInt.length;

        //数据
        a1 = new byte[this.OutBufHex.length];
        System.arraycopy(this.OutBufHex, 0, result, offset, a1.length);
        offset += this.OutBufHex.length;

        //这里是因为在c那边结构体是四字节标准的
        //因此我们也需要处理
        //计算出对应四字节标准的补0数量，然后取得二进制，再赋值
        if (offset % 4 != 0) {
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
        int result = 4 + this.OutBufHex.length;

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

    @Override
    public void toBean(byte[] data) {
        byte b1[];
        int offset = 0;
        b1 = new byte[4];
        System.arraycopy(data, offset, b1, 0, b1.length);
        this.OutLen = CommonConvert.bytesToInt(b1);
        offset = offset + b1.length;

        b1 = new byte[this.OutBufHex.length];
        System.arraycopy(data, offset, b1, 0, b1.length);
        // OutBufHex is replaced by a new array sized from the current buffer, so a buffer set
        // earlier with setOutBufHex decides how many bytes are read.
        this.OutBufHex = b1;
    }
}
