/*
 * Message that holds the result of a card read. Exposed fields go into JSON under their serialized
 * names. The non-exposed fields, such as the full PAN, the encrypted PAN and expiry date, the
 * cardholder name and the formatted amount, never reach JSON. They leave the object only through
 * getSetVars, which turns the non-null values into RC_-prefixed variable assignments.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.CommandAction;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@Getter
@Setter
@ToString
public class ReadCardMessage extends Message {
    @SerializedName("FORM_FACTOR")
    @Expose
    private String formFactor;
    @SerializedName("AID")
    @Expose
    private String AID;
    @SerializedName("AIP")
    @Expose
    private String AIP;
    @SerializedName("APP_LABEL")
    @Expose
    private String appLabel;
    @SerializedName("C_CNTRY")
    @Expose
    private String country;
    @SerializedName("ENCRYPTED_CARD_DATA")
    @Expose
    private String encryptedCardData;
    @SerializedName("ENTRY_MODE")
    @Expose
    private String entryMode;
    @SerializedName("PAN_MASKED")
    @Expose
    private String panMasked;
    @SerializedName("PAN_SN")
    @Expose
    private String panSn;
    @SerializedName("EXP_DATE")
    @Expose
    private String expDate;
    @SerializedName("ATC")
    @Expose
    private String ATC;
    @SerializedName("C_CURR")
    @Expose
    private String currency;
    @SerializedName("APP_PREF_NAME")
    @Expose
    private String appPrefName;
    @SerializedName("ISSUER_CODE_TABLE_INDEX")
    @Expose
    private String issuerCodeTableIndex;
    @SerializedName("RC_ADD_CARD_DATA_ENCRYPTED")
    @Expose
    private String addCardDataEncrypted;
    private String pan;
    private String encryptedPan;
    private String encryptedExpDate;
    private String cardHolderName;

    private String formattedAmount;

    /**
     * formattedAmount is not copied, so a clone made here returns no RC_FORMATTED_AMOUNT entry
     * from getSetVars.
     */
    public ReadCardMessage(ReadCardMessage message) {
        super(message);
        if (message == null) {
            return;
        }
        AID = message.AID;
        AIP = message.AIP;
        appLabel = message.appLabel;
        country = message.country;
        encryptedCardData = message.encryptedCardData;
        entryMode = message.entryMode;
        panMasked = message.panMasked;
        panSn = message.panSn;
        expDate = message.expDate;
        encryptedExpDate = message.encryptedExpDate;
        ATC = message.ATC;
        currency = message.currency;
        formFactor = message.formFactor;
        appPrefName = message.appPrefName;
        issuerCodeTableIndex = message.issuerCodeTableIndex;
        pan = message.pan;
        encryptedPan = message.encryptedPan;
        cardHolderName = message.cardHolderName;
        addCardDataEncrypted = message.addCardDataEncrypted;
    }

    /**
     * Builds a new list on each call, with one entry for each non-null field, always in this
     * order. With only AID and panMasked set, the result is [RC_AID, RC_PAN_MASKED]. With every
     * field null, the result is empty. Empty strings are not null, so they are still added.
     * encryptedCardData, ATC, currency, appPrefName and issuerCodeTableIndex have no entry here.
     * Because no setVars field exists, this list never appears in the JSON.
     */
    public List<CommandAction.SetVar> getSetVars() {
        List<CommandAction.SetVar> setVars = new ArrayList<>();
        if (getAID() != null) {
            setVars.add(new CommandAction.SetVar("RC_AID", getAID()));
        }
        if (getAIP() != null) {
            setVars.add(new CommandAction.SetVar("RC_AIP", getAIP()));
        }
        if (getAppLabel() != null) {
            setVars.add(new CommandAction.SetVar("RC_APP_LABEL", getAppLabel()));
        }
        if (getCountry() != null) {
            setVars.add(new CommandAction.SetVar("RC_C_CNTRY", getCountry()));
        }
        if (getEntryMode() != null) {
            setVars.add(new CommandAction.SetVar("RC_ENTRY_MODE", getEntryMode()));
        }
        if (getFormFactor() != null) {
            setVars.add(new CommandAction.SetVar("RC_FORM_FACTOR", getFormFactor()));
        }
        if (getPanMasked() != null) {
            setVars.add(new CommandAction.SetVar("RC_PAN_MASKED", getPanMasked()));
        }
        if (getPanSn() != null) {
            setVars.add(new CommandAction.SetVar("RC_PAN_SN", getPanSn()));
        }
        if (getExpDate() != null) {
            setVars.add(new CommandAction.SetVar("RC_EXP_DATE", getExpDate()));
        }
        // The plain PAN and the cardholder name are available to callers only here, since neither
        // is serialized.
        if (getPan() != null) {
            setVars.add(new CommandAction.SetVar("RC_PAN", getPan()));
        }
        if (getCardHolderName() != null) {
            setVars.add(new CommandAction.SetVar("RC_CARDHOLDER_NAME", getCardHolderName()));
        }
        if (getEncryptedPan() != null) {
            setVars.add(new CommandAction.SetVar("RC_PAN_ENCRYPTED", getEncryptedPan()));
        }
        if (getEncryptedExpDate() != null) {
            setVars.add(new CommandAction.SetVar("RC_EXP_DATE_ENCRYPTED", getEncryptedExpDate()));
        }
        if (getFormattedAmount() != null) {
            setVars.add(new CommandAction.SetVar("RC_FORMATTED_AMOUNT", getFormattedAmount()));
        }
        // The variable name matches this field's own JSON name, so the value can appear in both
        // outputs.
        if (getAddCardDataEncrypted() != null) {
            setVars.add(new CommandAction.SetVar("RC_ADD_CARD_DATA_ENCRYPTED", getAddCardDataEncrypted()));
        }
        return setVars;
    }

    @Override
    public Message copy() {
        return new ReadCardMessage(this);
    }

}
