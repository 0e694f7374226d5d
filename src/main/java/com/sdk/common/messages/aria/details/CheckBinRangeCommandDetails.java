/*
 * Command details that carry a PAN and a list of BIN ranges, read by Gson from the PAN and RANGES
 * keys. The copying constructor makes a deep copy: the base fields go through super, and each
 * range gets its own Ranges object. That way copy() returns details that can be edited without
 * changing the source.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Details information for checking a PAN against BIN ranges.
 */
public class CheckBinRangeCommandDetails extends BaseCommandDetails {

    @SerializedName("PAN")
    @Expose
    private String pan;

    @SerializedName("RANGES")
    @Expose
    private List<Ranges> ranges;

    public CheckBinRangeCommandDetails(CheckBinRangeCommandDetails source) {
        super(source);
        // The PAN is a String, so sharing the reference is enough.
        this.pan = source.pan;
        // Each range is copied, so edits to the copy do not reach the source; null stays null.
        if (source.ranges != null) {
            this.ranges = new ArrayList<>();
            for (Ranges range : source.ranges) {
                this.ranges.add(new Ranges(range));
            }
        }
    }

    /**
     * Returns the subtype through the base type, so callers can copy details without knowing the
     * concrete class.
     */
    @Override
    public BaseCommandDetails copy() {
        return new CheckBinRangeCommandDetails(this);
    }

    public String getPan() {
        return pan;
    }

    public List<Ranges> getRanges() {
        return ranges;
    }

    /**
     * One BIN range: the PAN length it applies to and its bounds, all as decimal text.
     */
    public static class Ranges {
        @SerializedName("LENGTH")
        @Expose
        private String length;

        @SerializedName("RANGE_LOW")
        @Expose
        private String rangeLow;

        @SerializedName("RANGE_HIGH")
        @Expose
        private String rangeHigh;

        public Ranges(Ranges source) {
            // All three fields are Strings, so copying them field by field gives a fully
            // independent range.
            this.length = source.length;
            this.rangeLow = source.rangeLow;
            this.rangeHigh = source.rangeHigh;
        }

        public String getLength() {
            return length;
        }

        public String getRangeLow() {
            return rangeLow;
        }

        public String getRangeHigh() {
            return rangeHigh;
        }
    }
}
