/*
 * Chained setters that put the final transaction result extras on the wrapped Intent.
 */
package com.tormerix.define;

import android.content.Intent;

/**
 * Result of a PBOC transaction: the result code and the reversal data (field 55).
 */
public class OutputPBOCResult extends BaseDecoration {
    public static final String RESULT = "result";
    public static final String REVERSAL_DATA = "reversal_data";
    public static final String TC_DATA = "tc_data";
    public static final String SCRIPT_DATA = "script_data";

    public OutputPBOCResult(Intent intent) {
        super(intent);
    }

    public OutputPBOCResult setResult(int value) {
        // Stored as an int extra, so it is read with getIntExtra and a default for a missing key.
        intent.putExtra(RESULT, value);
        return this;
    }

    public OutputPBOCResult setReversalData(String value) {
        intent.putExtra(REVERSAL_DATA, value);
        return this;
    }

    public OutputPBOCResult setTCData(String value) {
        intent.putExtra(TC_DATA, value);
        return this;
    }

    /**
     * Script data has its own key, apart from the reversal data and the TC data.
     */
    public OutputPBOCResult setScriptData(String value) {
        intent.putExtra(SCRIPT_DATA, value);
        return this;
    }
}
