package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("ALL")
/**
 * Details information for begin offline transaction.
 */
public class BeginOfflineTrxCommandDetails extends BaseCommandDetails {
    @SerializedName("AMT")
    @Expose
    private String amt;

    @SerializedName("CURR")
    @Expose
    private String curr;

    @SerializedName("EMV_TRX_TYPE")
    @Expose
    private String evmTrxType;

    @SerializedName("OP_TYPE")
    @Expose
    private String opType;

    /**
     * <p>Make full copy of source object and creates new with no link on source.</p>
     *
     * @param source Copy source object.
     */
    public BeginOfflineTrxCommandDetails(BeginOfflineTrxCommandDetails source) {
        // The source must be non-null, because its fields are read right after super.
        super(source);

        this.amt = source.amt;
        this.curr = source.curr;
        this.evmTrxType = source.evmTrxType;
        this.opType = source.opType;
    }


    /**
     * All fields are strings, so this field-by-field copy shares nothing that can be changed.
     */
    public BaseCommandDetails copy() {
        return new BeginOfflineTrxCommandDetails(this);
    }

    /**
     * Payment sum.
     */
    public String getAmt() {
        return amt;
    }

    public void setAmt(String amt) {
        this.amt = amt;
    }

    /**
     * Payment currency.
     */
    public String getCurr() {
        return curr;
    }

    public void setCurr(String curr) {
        this.curr = curr;
    }

    /**
     * Payment transaction type.
     */
    public String getEvmTrxType() {
        return evmTrxType;
    }

    public void setEvmTrxType(String evmTrxType) {
        this.evmTrxType = evmTrxType;
    }

    /**
     * Operation type.
     */
    public String getOpType() {
        return opType;
    }

    public void setOpType(String opType) {
        this.opType = opType;
    }
}
