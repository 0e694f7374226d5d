/*
 * Keeps an ordered list of CAPK entries and converts it to and from BER-TLV, wrapping each entry's
 * own encoding in a 9F06 tag. Entries are matched by their index and RID bytes, compared as hex
 * text without regard to case. parser replaces the whole list with the entries found in its input.
 */
package com.bw.jni.entity;

import com.bw.jni.util.BCDHelper;
import com.bw.jni.util.tlv.BerTag;
import com.bw.jni.util.tlv.BerTlv;
import com.bw.jni.util.tlv.BerTlvBuilder;
import com.bw.jni.util.tlv.BerTlvParser;
import com.bw.jni.util.tlv.BerTlvs;
import com.bw.jni.util.tlv.HexUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * manage all Capks
 */
public class CapkListKernel implements Serializable, IListKernel<CapkKernel> {
    private static final long serialVersionUID = 1L;
    /**
     * Capk list
     */
    private List<CapkKernel> mCapkKernels = new ArrayList<>();

    private static final String CAPK_TAG = "9F06";

    @Override
    public void add(CapkKernel key) {
        Objects.requireNonNull(key);
        mCapkKernels.add(key);
    }

    @Override
    public int delete(CapkKernel key) {
        // Only the first entry whose index and RID both match is removed. The method returns 0 on
        // removal and -1 when nothing matches, and in that case the list is left unchanged.
        Objects.requireNonNull(key);
        for (int i = 0; i < mCapkKernels.size(); i++) {
            if (HexUtil.toHexString(key.getM_pCapkIndex())
                    .equalsIgnoreCase(HexUtil.toHexString(mCapkKernels.get(i).getM_pCapkIndex()))
                    && HexUtil.toHexString(key.getM_pRID())
                    .equalsIgnoreCase(HexUtil.toHexString(mCapkKernels.get(i).getM_pRID()))) {
                mCapkKernels.remove(i);
                return 0;
            }
        }
        return -1;
    }

    @Override
    public List<CapkKernel> all() {
        // Returns the live list rather than a copy, so callers can change the stored entries
        // through it.
        return mCapkKernels;
    }

    @Override
    public int updata(CapkKernel key) {
        Objects.requireNonNull(key);
        // An update is a delete followed by an add, so the replaced entry moves to the end of the
        // list; with no match the key is not added and -1 is returned.
        if (delete(key) == 0) {
            add(key);
            return 0;
        }
        return -1;
    }

    @Override
    public byte[] build() {
        // The builder is created with a size argument of 1024 * 100 = 102400, and entries are
        // emitted in list order.
        BerTlvBuilder builder = new BerTlvBuilder(1024 * 100);
        for (int i = 0; i < mCapkKernels.size(); i++) {
            builder.addBerTlv(new BerTlv(new BerTag(CAPK_TAG), mCapkKernels.get(i).build()));
        }
        return builder.buildArray();
    }

    @Override
    public List<CapkKernel> parser(String hex) {
        // The list is cleared first, so a parse fully replaces the previous contents; input with
        // no 9F06 tags leaves the list empty.
        mCapkKernels.clear();
        BerTlvParser tlvParser = new BerTlvParser();
        BerTlvs tlvs = tlvParser.parse(BCDHelper.StrToBCD(hex));
        List<BerTlv> list = tlvs.findAll(new BerTag(CAPK_TAG));
        for (BerTlv tlv : list) {
            CapkKernel kernel = new CapkKernel();
            kernel.parser(tlv.getHexValue());
            mCapkKernels.add(kernel);
        }
        return mCapkKernels;
    }

    @Override
    public void clear() {
        mCapkKernels.clear();
    }
}
