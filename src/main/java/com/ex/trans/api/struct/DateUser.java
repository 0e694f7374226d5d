/*
 * Holds a date as year, month, day and day of week, and converts it to and from an 8-byte image.
 * toBytes writes the 2-byte year, then one byte each for month, day and weekday, then three zero
 * bytes. toBean reads back the first five bytes and ignores the rest.
 */
package com.ex.trans.api.struct;

import com.ex.base.interfaces.StructInterface;
import com.ex.utils.CommonConvert;

public class DateUser implements StructInterface {

    private short year ;				        //年
    private byte  mon ;				            //月
    private byte  day ;				            //日
    private byte  dow ;				            //星期

    public short getYear() {
        return year;
    }

    public void setYear(short year) {
        this.year = year;
    }

    public byte getMon() {
        return mon;
    }

    public void setMon(byte mon) {
        this.mon = mon;
    }

    public byte getDay() {
        return day;
    }

    public void setDay(byte day) {
        this.day = day;
    }

    public byte getDow() {
        return dow;
    }

    public void setDow(byte dow) {
        this.dow = dow;
    }

    @Override
    public byte[] toBytes() {
        //声明一个byte数组来接传过来的数据
        byte a1[];
        // size() is always 8 whatever the field values, because every field has a fixed width.
        int plusSize = this.size();
        byte[] result = new byte[plusSize];
        int offset = 0;

        //年
        byte bytesToShort[] = CommonConvert.shortToBytes(this.year);
        System.arraycopy(bytesToShort, 0, result, offset, bytesToShort.length);
        offset += bytesToShort.length;

        a1 = new byte[1];
        a1[0] = this.mon;
        System.arraycopy(a1, 0, result, offset, a1.length);
        offset += a1.length;

        a1 = new byte[1];
        a1[0] = this.day;
        System.arraycopy(a1, 0, result, offset, a1.length);
        offset += a1.length;

        //星期
        a1 = new byte[1];
        a1[0] = this.dow;
        System.arraycopy(a1, 0, result, offset, a1.length);
        offset += a1.length;

        //四字节标准位对齐
        a1 = new byte[3];
        System.arraycopy(a1, 0, result, offset, a1.length);
        offset += a1.length;

        //返回结果，转为c所需的结构体字节
        return result;
    }

    /**
     * data must hold at least 5 bytes. The year is decoded with CommonConvert.bytesToShort, the
     * counterpart of the shortToBytes used in toBytes.
     */
    @Override
    public void toBean(byte[] data) {

        byte b2[];
        b2 = new byte[2];
        int offset = 0;
        System.arraycopy(data, offset, b2, 0, b2.length);
        this.year = CommonConvert.bytesToShort(b2);
        offset += b2.length;

        byte b1[];
        //月
        b1 = new byte[1];
        System.arraycopy(data, offset, b1, 0, b1.length);
        this.mon = b1[0];
        offset += b1.length;

        //日
        b1 = new byte[1];
        System.arraycopy(data, offset, b1, 0, b1.length);
        this.day = b1[0];
        offset += b1.length;

        //星期
        b1 = new byte[1];
        System.arraycopy(data, offset, b1, 0, b1.length);
        this.dow = b1[0];
        offset += b1.length;
    }

    @Override
    public int size() {
        // 2 + 1 + 1 + 1 field bytes plus 3 padding bytes make 8, a multiple of four.
        int dis = 2 + 1 + 1 + 1 + 3;//各字段长度
        //含四字节标准对齐的补位
        int result = dis;
        return result;
    }
}
