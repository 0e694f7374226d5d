/*
 * A message bean holding register-side values: operation, amount, currency, receipt number, RRN,
 * host id, parameter, transaction and reference token. Gson maps them to keys such as ECR_OP
 * through @SerializedName, and four of them have offline twins under I_-prefixed keys. The copy
 * constructor and copy() build a new instance carrying the same field values. getSetVars turns the
 * current values into SetVar entries, but first it overwrites the offline twins, so calling it
 * changes the message.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.CommandAction;

import java.util.ArrayList;
import java.util.List;

/**
 *  холостой пакет по Aria
 */
public class IdleMessage extends Message {

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setCommandsOfLocalLogic(List<String> commandsOfLocalLogic) {
        this.commandsOfLocalLogic = commandsOfLocalLogic;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setEcrParam(String ecrParam) {
        this.ecrParam = ecrParam;
    }

    public void setEcrTrn(String ecrTrn) {
        this.ecrTrn = ecrTrn;
    }

    public void setLocalLogic(boolean localLogic) {
        isLocalLogic = localLogic;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public void setOfflineAmount(String offlineAmount) {
        this.offlineAmount = offlineAmount;
    }

    public void setOfflineCurrency(String offlineCurrency) {
        this.offlineCurrency = offlineCurrency;
    }

    public void setOfflineOperation(String offlineOperation) {
        this.offlineOperation = offlineOperation;
    }

    public void setOfflineReceiptNum(String offlineReceiptNum) {
        this.offlineReceiptNum = offlineReceiptNum;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setReceiptNum(String receiptNum) {
        this.receiptNum = receiptNum;
    }

    public void setRrn(String rrn) {
        this.rrn = rrn;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        // Prints all fifteen fields, including the two local-logic fields that carry no @Expose.
        return "IdleMessage(operation=" + this.getOperation() + ", offlineOperation=" + this.getOfflineOperation() + ", amount=" + this.getAmount() + ", offlineAmount=" + this.getOfflineAmount() + ", currency=" + this.getCurrency() + ", offlineCurrency=" + this.getOfflineCurrency() + ", receiptNum=" + this.getReceiptNum() + ", offlineReceiptNum=" + this.getOfflineReceiptNum() + ", rrn=" + this.getRrn() + ", merchantId=" + this.getMerchantId() + ", ecrParam=" + this.getEcrParam() + ", ecrTrn=" + this.getEcrTrn() + ", token=" + this.getToken() + ", isLocalLogic=" + this.isLocalLogic() + ", commandsOfLocalLogic=" + this.getCommandsOfLocalLogic() + ")";
    }

    /**
     * Leaves every string and the list null and isLocalLogic false, so a fresh or partly
     * deserialized message has nulls where keys were absent.
     */
    public IdleMessage() {
    }


    private boolean isLocalLogic = false;
    @Expose @SerializedName("ECR_OP")
    private String operation;
    @Expose @SerializedName("I_ECR_OP")
    private String offlineOperation;
    @Expose @SerializedName("ECR_AMT")
    private String amount;
    @Expose @SerializedName("I_ECR_AMT")
    private String offlineAmount;
    @Expose @SerializedName("ECR_CUR")
    private String currency;
    @Expose @SerializedName("I_ECR_CUR")
    private String offlineCurrency;
    @Expose @SerializedName("ECR_RNUM")
    private String receiptNum;
    @Expose @SerializedName("I_ECR_RNUM")
    private String offlineReceiptNum;
    @Expose @SerializedName("ECR_RRN")
    private String rrn;
    @Expose @SerializedName("ECR_HOSTID")
    private String merchantId;
    private List<String> commandsOfLocalLogic;
    @Expose @SerializedName("ECR_PARAM")
    private String ecrParam;
    @Expose @SerializedName("ECR_TRN")
    private String ecrTrn;
    @Expose @SerializedName("ECR_REF_TOKEN")
    private String token;

    public String getOperation() {
        return operation;
    }

    public String getOfflineOperation() {
        return offlineOperation;
    }

    public String getAmount() {
        return amount;
    }

    public String getOfflineAmount() {
        return offlineAmount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getOfflineCurrency() {
        return offlineCurrency;
    }

    public String getReceiptNum() {
        return receiptNum;
    }

    public String getOfflineReceiptNum() {
        return offlineReceiptNum;
    }

    public String getRrn() {
        return rrn;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getEcrParam() {
        return ecrParam;
    }

    public String getEcrTrn() {
        return ecrTrn;
    }

    public String getToken() {
        return token;
    }

    /**
     * The source goes to the superclass first; a null source then returns early, leaving this
     * class's fields at their defaults. The list is copied by reference, so adding to it through
     * one instance shows up in the other.
     */
    public IdleMessage(IdleMessage idleMessage){
        super(idleMessage);
        if (idleMessage == null) return ;
        operation = idleMessage.operation;
        offlineOperation = idleMessage.offlineOperation;
        amount = idleMessage.amount;
        offlineAmount = idleMessage.offlineAmount;
        currency = idleMessage.currency;
        offlineCurrency = idleMessage.offlineCurrency;
        receiptNum = idleMessage.receiptNum;
        offlineReceiptNum = idleMessage.offlineReceiptNum;
        rrn = idleMessage.rrn;
        merchantId = idleMessage.merchantId;
        isLocalLogic = idleMessage.isLocalLogic;
        commandsOfLocalLogic = idleMessage.commandsOfLocalLogic;
        ecrParam = idleMessage.ecrParam;
        ecrTrn = idleMessage.ecrTrn;
        token = idleMessage.token;
    }


    public boolean isLocalLogic() {
        return isLocalLogic;
    }

    public List<String> getCommandsOfLocalLogic() {
        return commandsOfLocalLogic;
    }

    /**
     * Delegates to the copy constructor, so the result is an IdleMessage even though it is typed
     * as Message.
     */
    @Override
    public Message copy() {
        return new IdleMessage(this);
    }

    /**
     * Builds a new list on each call, but the offline fields it overwrites persist on the object.
     */
    public List<CommandAction.SetVar> getSetVars() {
        List<CommandAction.SetVar> lst = new ArrayList<>();
        // The copy is unconditional: a null amount clears offlineAmount too. With amount "100" and
        // offlineAmount "50", offlineAmount is "100" after the call.
        this.offlineAmount = this.amount;
        this.offlineCurrency = this.currency;
        this.offlineOperation = this.operation;
        this.offlineReceiptNum = this.receiptNum;
        // Only non-null current values become entries, in the order operation, amount, currency,
        // receipt number, keyed by the offline fields' serialized names. With operation "A",
        // amount null, currency "C" and receiptNum null, the list holds I_ECR_OP=A and then
        // I_ECR_CUR=C.
        if(getOperation() != null)
                lst.add(new CommandAction.SetVar("I_ECR_OP", getOperation()));
        if(getAmount() != null)
            lst.add(new CommandAction.SetVar("I_ECR_AMT", getAmount()));
        if(getCurrency() != null)
            lst.add(new CommandAction.SetVar("I_ECR_CUR", getCurrency()));
        if(getReceiptNum() != null)
            lst.add(new CommandAction.SetVar("I_ECR_RNUM", getReceiptNum()));
        return lst;
    }
}
