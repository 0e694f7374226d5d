/*
 * Holds the values of an offline transaction start, each mapped by Gson to a "BOT_"-prefixed JSON
 * key. getSetVars turns the same values into CommandAction.SetVar entries whose names match those
 * keys, so the data can be passed on as variables under the names it has on the wire. The copy
 * constructor backs copy(), and @ToString prints these fields but not the Message state.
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
@ToString
public class BeginOfflineTrxMessage extends Message {

    @Expose @SerializedName("BOT_AC1")
    @Setter @Getter
    private String AC1;

    @Expose @SerializedName("BOT_ATC")
    @Setter @Getter
    private String ATC;

    @Setter @Getter
    @Expose @SerializedName("BOT_CID1")
    private String CID1;

    @Setter @Getter
    @Expose @SerializedName("BOT_CVM_RES")
    private String CVMRes;

    @Setter @Getter
    @Expose @SerializedName("BOT_IAPPD")
    private String issuerAppData;

    @Setter @Getter
    @Expose @SerializedName("BOT_RND")
    private String RND;

    @Setter @Getter
    @Expose @SerializedName("BOT_TR_ID")
    private String transactionId;

    @Setter @Getter
    @Expose @SerializedName("BOT_RCPT_NO")
    private String rcptNo;

    @Setter @Getter
    @Expose @SerializedName("BOT_TRX_DATE")
    private String trxDate;

    @Setter @Getter
    @Expose @SerializedName("BOT_TSI")
    private String TSI;

    @Setter @Getter
    @Expose @SerializedName("BOT_TVR")
    private String TVR;

    @Setter @Getter
    @Expose @SerializedName("BOT_AMT_OTHER")
    private String amountOther;

    @Setter @Getter
    @Expose @SerializedName("BOT_RC")
    private String RC;

    /**
     * Sets eleven fields, leaving transactionId and rcptNo null until their setters are called, so
     * by default getSetVars omits BOT_TR_ID and BOT_RCPT_NO.
     */
    public BeginOfflineTrxMessage(String AC1, String ATC, String CID1, String CVMRes, String issuerAppData,
            String RND, String trxDate, String TSI, String TVR, String amountOther, String RC) {
        this.AC1 = AC1;
        this.ATC = ATC;
        this.CID1 = CID1;
        this.CVMRes = CVMRes;
        this.issuerAppData = issuerAppData;
        this.RND = RND;
        this.trxDate = trxDate;
        this.TSI = TSI;
        this.TVR = TVR;
        this.amountOther = amountOther;
        this.RC = RC;
    }

    /**
     * Unlike the eleven-argument constructor, this copies all thirteen fields, including
     * transactionId and rcptNo.
     */
    public BeginOfflineTrxMessage(BeginOfflineTrxMessage message) {
        super(message);

        // A null source leaves every field of this class null.
        if (message == null) {
            return;
        }

        this.AC1 = message.AC1;
        this.ATC = message.ATC;
        this.CID1 = message.CID1;
        this.CVMRes = message.CVMRes;
        this.issuerAppData = message.issuerAppData;
        this.RND = message.RND;
        this.transactionId = message.transactionId;
        this.rcptNo = message.rcptNo;
        this.trxDate = message.trxDate;
        this.TSI = message.TSI;
        this.TVR = message.TVR;
        this.amountOther = message.amountOther;
        this.RC = message.RC;
    }

    @Override
    public Message copy() {
        return new BeginOfflineTrxMessage(this);
    }

    /**
     * Builds a new list on each call, with one SetVar for each non-null field, named by that
     * field's serialized key. The entries follow the order of the checks below, not the field
     * order. Example: if only AC1 and RC are set, the result is two entries, BOT_AC1 and then
     * BOT_RC. An empty string is non-null, so it is still added.
     */
    public List<CommandAction.SetVar> getSetVars() {
        List<CommandAction.SetVar> setvars = new ArrayList<>();

        // A null check is needed on each field because absent values must produce no variable at
        // all, rather than a SetVar holding null.
        if (this.getAC1() != null)
            setvars.add(new CommandAction.SetVar("BOT_AC1", this.getAC1()));
        if (this.getAmountOther() != null)
            setvars.add(new CommandAction.SetVar("BOT_AMT_OTHER", this.getAmountOther()));
        if (this.getATC() != null)
            setvars.add(new CommandAction.SetVar("BOT_ATC", this.getATC()));
        if (this.getCID1() != null)
            setvars.add(new CommandAction.SetVar("BOT_CID1", this.getCID1()));
        if (this.getCVMRes() != null)
            setvars.add(new CommandAction.SetVar("BOT_CVM_RES", this.getCVMRes()));
        if (this.getIssuerAppData() != null)
            setvars.add(new CommandAction.SetVar("BOT_IAPPD", this.getIssuerAppData()));
        if (this.getRND() != null)
            setvars.add(new CommandAction.SetVar("BOT_RND", this.getRND()));
        if (this.getTrxDate() != null)
            setvars.add(new CommandAction.SetVar("BOT_TRX_DATE", this.getTrxDate()));
        if (this.getTSI() != null)
            setvars.add(new CommandAction.SetVar("BOT_TSI", this.getTSI()));
        if (this.getTVR() != null)
            setvars.add(new CommandAction.SetVar("BOT_TVR", this.getTVR()));
        if (this.getTransactionId() != null)
            setvars.add(new CommandAction.SetVar("BOT_TR_ID", this.getTransactionId()));
        if (this.getRcptNo() != null)
            setvars.add(new CommandAction.SetVar("BOT_RCPT_NO", this.getRcptNo()));
        if (this.getRC() != null)
            setvars.add(new CommandAction.SetVar("BOT_RC", this.getRC()));

        // A message with no fields set returns an empty list, never null.
        return setvars;
    }
}
