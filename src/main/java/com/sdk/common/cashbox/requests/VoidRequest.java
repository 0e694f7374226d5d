/*
 * Describes the voiding of an earlier transaction. Amount, currency, operation code, transaction
 * number and token are held here, and getEcrCommand maps them, together with the inherited
 * merchant id, onto an EcrCommand. getType reports VOID.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;

import lombok.Builder.Default;
import lombok.experimental.SuperBuilder;

@SuperBuilder
public class VoidRequest extends Request {
    private static int defaultOperationCode() {
        return 4;
    }

    private Long amount;
    private Integer currency;
    /**
     * Defaults to 4 when the request is built without an explicit operationCode(...) call on the
     * builder.
     */
    @Default
    private int operationCode = defaultOperationCode();
    /**
     * Identifies the transaction being voided and is sent as the command's receiptNum.
     */
    private String trxNumber;
    private String token;

    public void setAmount(final Long amount) {
        this.amount = amount;
    }

    public void setCurrency(final Integer currency) {
        this.currency = currency;
    }

    public void setOperationCode(final int operationCode) {
        this.operationCode = operationCode;
    }

    public void setTrxNumber(final String trxNumber) {
        this.trxNumber = trxNumber;
    }

    public void setToken(final String token) {
        this.token = token;
    }

    public Long getAmount() {
        return this.amount;
    }

    public Integer getCurrency() {
        return this.currency;
    }

    @Override
    public int getOperationCode() {
        return this.operationCode;
    }

    public String getTrxNumber() {
        return this.trxNumber;
    }

    public String getToken() {
        return this.token;
    }

    @Override
    public EcrCommand getEcrCommand() {
        // Fields are copied without checks, so a null trxNumber or amount reaches the command
        // builder unchanged.
        return EcrCommand.builder()
                .amount(getAmount())
                .currency(getCurrency())
                .operation(getOperationCode())
                .receiptNum(getTrxNumber())
                .merchantId(getMerchantId())
                .token(this.getToken())
                .build();
    }

    @Override
    public TransactionType getType() {
        return TransactionType.VOID;
    }
}
