/*
 * Bean for a 4-byte structure: three value bytes, read and written in field order.
 */
package com.ex.trans.api.struct;

import com.ex.base.interfaces.StructInterface;

/**
 * Serialized as hour, min, sec, then 1 zero byte: 4 bytes total.
 */
public class TimeUser implements StructInterface {

    private byte hour;
    private byte min;
    private byte sec;

    public byte getHour() {
        return hour;
    }

    public void setHour(byte hour) {
        this.hour = hour;
    }

    public byte getMin() {
        return min;
    }

    public void setMin(byte min) {
        this.min = min;
    }

    public byte getSec() {
        return sec;
    }

    public void setSec(byte sec) {
        this.sec = sec;
    }

    @Override
    public byte[] toBytes() {
        // The fourth byte is always written as zero padding.
        return new byte[]{hour, min, sec, 0};
    }

    @Override
    public void toBean(byte[] data) {
        // Reads only the first three bytes, so data needs at least three, and a fourth byte is
        // ignored.
        hour = data[0];
        min = data[1];
        sec = data[2];
    }

    @Override
    public int size() {
        return 4;
    }
}
