package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Details information for begin EMV transaction.
 */
@SuppressWarnings("ALL")
public class BeginEmvTrxCommandDetails extends BaseCommandDetails {
    /**
     * These fields are final, so they are set only by the copy constructor or by Gson through
     * reflection when parsing.
     */
    @SerializedName("AMT")
    @Expose
    private final String amount;

    @SerializedName("AMT_OTHER")
    @Expose
    private String amountOther;

    @SerializedName("CURR")
    @Expose
    private final String currency;

    @SerializedName("EMV_TRX_TYPE")
    @Expose
    private final String emvTrxType;

    @SerializedName("OP_TYPE")
    @Expose
    private final String opType;

    @SerializedName("SPIN")
    @Expose
    private final String SPIN;

    /**
     * <p>Make full copy of source object and creates new with no link on source.</p>
     *
     * @param source Copy source object.
     */
    public BeginEmvTrxCommandDetails(BeginEmvTrxCommandDetails source) {
        // The source must be non-null here: the fields below read from it directly after the base
        // constructor returns.
        super(source);

        this.amount = source.amount;
        this.amountOther = source.amountOther;
        this.currency = source.currency;
        this.emvTrxType = source.emvTrxType;
        this.opType = source.opType;
        this.SPIN = source.SPIN;
    }

    /**
     * Payment sum.
     */
    public String getAmount() {
        return amount;
    }

    /**
     * Payment currency.
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * Payment transaction type.
     */
    public String getEmvTrxType() {
        return emvTrxType;
    }

    /**
     * Operation type.
     */
    public String getOpType() {
        return opType;
    }

    /**
     * External payment ID.
     */
    public String getSPIN() {
        return SPIN;
    }

    /**
     * Additional payment sum.
     */
    public String getAmountOther() {
        return amountOther;
    }

    /**
     * Returns a new object, so the caller can change the copy without affecting the original.
     */
    public BaseCommandDetails copy() {
        return new BeginEmvTrxCommandDetails(this);
    }
}
