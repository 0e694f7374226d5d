/*
 * Holds the parameters of a card read command: amounts, currency, a DK value, an EMV transaction
 * type, values for CTLS, ICC, magstripe and manual entry, a form id, a refresh value, an Option
 * list and a magstripe-error flag, each mapped from its JSON key by Gson. All fields are final and
 * are set either by the copy constructor or by the all-arguments constructor for building a
 * command in code.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.Option;

import java.util.List;

public class ReadCardCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName(value = "AMT")
    private final String amount;

    @Expose
    @SerializedName(value = "AMT_OTHER")
    private final String amountOther;

    @Expose
    @SerializedName(value = "CTLS")
    private final String CTLS;

    @Expose
    @SerializedName(value = "CURR")
    private final String currency;

    @Expose
    @SerializedName(value = "DK")
    private final String DK;

    @Expose
    @SerializedName(value = "EMV_TRX_TYPE")
    private final String emvTrxType;

    @Expose
    @SerializedName(value = "ICC")
    private final String ICC;

    @Expose
    @SerializedName(value = "MAGSTRIPE")
    private final String magstripe;

    @Expose
    @SerializedName(value = "MANUAL_ENTRY")
    private final String manualEntry;

    @Expose
    @SerializedName(value = "FORM_ID")
    private final String formId;

    @Expose
    @SerializedName(value = "REFRESH")
    private final String refresh;

    @Expose
    @SerializedName(value = "OPTIONS")
    private final List<Option> options;

    /**
     * The JSON key and the field name both read IGNOR, so payloads must use that exact spelling
     * for the flag to be picked up.
     */
    @Expose
    @SerializedName("IGNOR_MAGSTRIPE_ERROR")
    private final String ignorMagstripeError;

    public String getFormId() {
        return formId;
    }

    public String getAmount() {
        return amount;
    }

    public String getAmountOther() {
        return amountOther;
    }

    public String getCTLS() {
        return CTLS;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDK() {
        return DK;
    }

    public String getEmvTrxType() {
        return emvTrxType;
    }

    public String getICC() {
        return ICC;
    }

    public String getMagstripe() {
        return magstripe;
    }

    public String getManualEntry() {
        return manualEntry;
    }

    public String getRefresh() {
        return refresh;
    }

    public List<Option> getOptions() {
        return options;
    }

    /**
     * True only when the stored string is exactly "1"; null, "0" or any other value gives false,
     * so a missing key reads as not ignoring magstripe errors.
     */
    public boolean isIgnorMagstripeError() {
        return "1".equals(ignorMagstripeError);
    }

    public ReadCardCommandDetails(ReadCardCommandDetails commandDetails) {
        super(commandDetails);
        this.amount = commandDetails.amount;
        this.amountOther = commandDetails.amountOther;
        this.CTLS = commandDetails.CTLS;
        this.currency = commandDetails.currency;
        this.DK = commandDetails.DK;
        this.emvTrxType = commandDetails.emvTrxType;
        this.ICC = commandDetails.ICC;
        this.magstripe = commandDetails.magstripe;
        this.manualEntry = commandDetails.manualEntry;
        this.formId = commandDetails.formId;
        this.refresh = commandDetails.refresh;
        // The options list is shared with the source rather than rebuilt.
        this.options = commandDetails.options;
        this.ignorMagstripeError = commandDetails.ignorMagstripeError;
    }

    /**
     * Arguments are positional and mostly Strings, so callers must pass them in exactly this
     * order, or values land in the wrong field with no compile error; with no explicit super call,
     * the base class's no-argument constructor sets up base state.
     */
    public ReadCardCommandDetails(String amount,String amountOther,String CTLS,String currency,String DK,String emvTrxType,String ICC,
                                  String magstripe,String manualEntry,String formId,String refresh,List<Option> options, String ignorMagstripeError) {
        this.amount = amount;
        this.amountOther = amountOther;
        this.CTLS = CTLS;
        this.currency = currency;
        this.DK = DK;
        this.emvTrxType = emvTrxType;
        this.ICC = ICC;
        this.magstripe = magstripe;
        this.manualEntry = manualEntry;
        this.formId = formId;
        this.refresh = refresh;
        this.options = options;
        this.ignorMagstripeError = ignorMagstripeError;
    }

    @Override
    public BaseCommandDetails copy() {
        return new ReadCardCommandDetails(this);
    }

}
