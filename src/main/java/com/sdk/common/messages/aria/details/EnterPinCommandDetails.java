/*
 * Carries the fields of a PIN entry command, read from the JSON keys SPIN, AMT, CURR, LANG_CODE,
 * MESSAGE, DK and ENCRYPTED_PAN through Gson's Expose and SerializedName annotations. All seven
 * fields are final and have only getters, so the values of an existing instance never change; new
 * values mean a new instance.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EnterPinCommandDetails extends BaseCommandDetails {

    @Expose
    @SerializedName("SPIN")
    private final String SPIN;

    @Expose
    @SerializedName("AMT")
    private final String amount;

    @Expose
    @SerializedName("CURR")
    private final String currency;

    @Expose
    @SerializedName("LANG_CODE")
    private final String langCode;

    @Expose
    @SerializedName("MESSAGE")
    private final String message;

    @Expose
    @SerializedName("DK")
    private final String dk;

    @Expose
    @SerializedName(value = "ENCRYPTED_PAN")
    private final String encryptedPan;

    /**
     * Base state is copied first through the super copy constructor, then each of the seven fields
     * by reference; the source must not be null, because its fields are read directly.
     */
    public EnterPinCommandDetails(EnterPinCommandDetails enterPinCommandDetails) {
        super(enterPinCommandDetails);

        this.SPIN = enterPinCommandDetails.SPIN;
        this.amount = enterPinCommandDetails.amount;
        this.currency = enterPinCommandDetails.currency;
        this.langCode = enterPinCommandDetails.langCode;
        this.message = enterPinCommandDetails.message;
        this.dk = enterPinCommandDetails.dk;
        this.encryptedPan = enterPinCommandDetails.encryptedPan;
    }

    @Override
    public BaseCommandDetails copy() {
        return new EnterPinCommandDetails(this);
    }

    public String getSPIN() {
        return SPIN;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getLangCode() {
        return langCode;
    }

    public String getMessage() {
        return message;
    }

    public String getDk() {
        return dk;
    }

    public String getEncryptedPan() {
        return encryptedPan;
    }

}
