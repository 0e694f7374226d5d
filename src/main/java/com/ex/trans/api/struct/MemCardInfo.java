/*
 * Packs a memory card number and a card type into a 4-byte image and reads them back. toBytes
 * writes CardNo at offset 0, CardType at offset 1 and two zero bytes after them. toBean reads only
 * the first two bytes, so data needs at least two.
 */
package com.ex.trans.api.struct;

import com.ex.base.interfaces.StructInterface;

/**
 * 存储卡信息结构体
 */
public class MemCardInfo implements StructInterface {

    public byte CardNo;                 // 0x00：除ATMEL1604外卡号(0~3) 0x04：ATMEL1604卡号(0~256 分64块读写0x04~0x07)
    public byte CardType;		        //卡类型 0:SLE4428; 1:SLE4442; 2:64位预付费卡; 3:128位用户卡

    public byte getCardNo() {
        return CardNo;
    }

    public void setCardNo(byte cardNo) {
        CardNo = cardNo;
    }

    public byte getCardType() {
        return CardType;
    }

    public void setCardType(byte cardType) {
        CardType = cardType;
    }


    @Override
    public byte[] toBytes() {
        //声明一个byte数组来接传过来的数据
        byte a1[];
        byte[] result = new byte[this.size()];
        int offset = 0;

        a1 = new byte[1];
        a1[0] = this.CardNo;
        System.arraycopy(a1, 0, result, offset, a1.length);
        offset += a1.length;

        a1 = new byte[1];
        a1[0] = this.CardType;
        System.arraycopy(a1, 0, result, offset, a1.length);
        offset += a1.length;

        // These two padding bytes bring the image to 4 bytes, matching size(). They are zero
        // because the array is freshly allocated.
        a1 = new byte[2];
        System.arraycopy(a1, 0, result, offset, a1.length);

        //返回结果，转为c所需的结构体字节
        return result;
    }

    @Override
    public int size() {
        //两个字节字段，再补2字节对齐到4字节标准位
        int result = 1 + 1 + 2;
        return result;
    }

    @Override
    public void toBean(byte[] data) {
        byte b1[];
        int offset = 0;
        b1 = new byte[1];
        System.arraycopy(data, offset, b1, 0, b1.length);
        this.CardNo = b1[0];
        offset += b1.length;

        b1 = new byte[1];
        System.arraycopy(data, offset, b1, 0, b1.length);
        this.CardType = b1[0];
    }
}
