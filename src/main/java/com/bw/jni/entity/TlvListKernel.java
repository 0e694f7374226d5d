/*
 * Stores records in insertion order and converts the whole list to and from TLV bytes. build wraps
 * each record's own bytes in a 9F06 TLV; parser clears the list and rebuilds one record per 9F06
 * through newItem and the record's parser. Subclasses supply only newItem and same, and same
 * drives delete and, through delete, updata.
 */
package com.bw.jni.entity;

import com.bw.jni.util.BCDHelper;
import com.bw.jni.util.tlv.BerTag;
import com.bw.jni.util.tlv.BerTlv;
import com.bw.jni.util.tlv.BerTlvBuilder;
import com.bw.jni.util.tlv.BerTlvParser;
import com.bw.jni.util.tlv.BerTlvs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A list of records kept as CapkListKernel keeps its keys: each record's TLV list wrapped in its
 * own 9F06 TLV, in list order.
 */
abstract class TlvListKernel<T extends IKernel> implements Serializable, IListKernel<T> {
    private static final long serialVersionUID = 1L;
    private static final String ITEM_TAG = "9F06";

    private final List<T> mItems = new ArrayList<>();

    abstract T newItem();

    /** True when both records are for the same key (AID, RID and index, ...). */
    abstract boolean same(T a, T b);

    @Override
    public void add(T item) {
        Objects.requireNonNull(item);
        // No duplicate check: two records with the same key can both be stored, and delete then
        // removes only the first.
        mItems.add(item);
    }

    @Override
    public int delete(T item) {
        Objects.requireNonNull(item);
        for (int i = 0; i < mItems.size(); i++) {
            if (same(item, mItems.get(i))) {
                mItems.remove(i);
                return 0;
            }
        }
        return -1;
    }

    @Override
    public List<T> all() {
        // Returns the live backing list, not a copy; changes to it change what build writes.
        return mItems;
    }

    @Override
    public int updata(T item) {
        // A successful update moves the record to the end of the list, which changes its position
        // in build's output.
        if (delete(item) == 0) {
            add(item);
            return 0;
        }
        return -1;
    }

    @Override
    public byte[] build() {
        // A buffer of 1024 * 100 = 102400 bytes for the whole list.
        BerTlvBuilder builder = new BerTlvBuilder(1024 * 100);
        for (T item : mItems) {
            builder.addBerTlv(new BerTlv(new BerTag(ITEM_TAG), item.build()));
        }
        return builder.buildArray();
    }

    @Override
    public List<T> parser(String hex) {
        // Cleared first, so a parse failure leaves the list empty or holding only the records read
        // before the failure.
        mItems.clear();
        BerTlvs tlvs = new BerTlvParser().parse(BCDHelper.StrToBCD(hex));
        for (BerTlv tlv : tlvs.findAll(new BerTag(ITEM_TAG))) {
            T item = newItem();
            item.parser(tlv.getHexValue());
            mItems.add(item);
        }
        return mItems;
    }

    @Override
    public void clear() {
        mItems.clear();
    }

    static boolean sameBytes(byte[] a, byte[] b) {
        return java.util.Arrays.equals(a, b);
    }
}
