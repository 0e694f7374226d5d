/*
 * Holds the values a terminal reports when a chip transaction completes, as strings that Gson maps
 * to the keys given by each @SerializedName. The TVR, TSI and IAPPD keys are the same ones
 * BeginEmvTransactionMessage uses. The generated all-args constructor takes CID2, AC2, TVR, TSI,
 * scriptRes and iappData, in that order.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@AllArgsConstructor
@ToString
public class CompleteEmvTransactionMessage extends Message {
    @Getter @Setter
    @Expose @SerializedName("CID2")
    private String CID2;
    @Getter @Setter
    @Expose @SerializedName("AC2")
    private String AC2;
    @Getter @Setter
    @Expose @SerializedName("TVR")
    private String TVR;
    @Getter @Setter
    @Expose @SerializedName("TSI")
    private String TSI;
    @Getter @Setter
    @Expose @SerializedName("SCRRES")
    private String scriptRes;
    @Getter @Setter
    @Expose @SerializedName("IAPPD")
    private String iappData;

    @Override
    public Message copy() {
        return new CompleteEmvTransactionMessage(this);
    }

    /**
     * Copies the six string references after Message's copy constructor runs; a null source leaves
     * them null.
     */
    public CompleteEmvTransactionMessage(CompleteEmvTransactionMessage message) {
        super(message);

        if (message == null) {
            return;
        }

        this.CID2 = message.CID2;
        this.AC2 = message.AC2;
        this.TVR = message.TVR;
        this.TSI = message.TSI;
        this.scriptRes = message.scriptRes;
        this.iappData = message.iappData;
    }
}
