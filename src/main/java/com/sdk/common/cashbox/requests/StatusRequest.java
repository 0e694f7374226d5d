/*
 * Builds a status query whose command carries only the operation code and the inherited merchant
 * id, with no amount or token; getType reports STATUS.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;

import lombok.Builder.Default;
import lombok.experimental.SuperBuilder;

@SuperBuilder
public class StatusRequest extends Request {
    private static int defaultOperationCode() {
        return 31;
    }

    public void setOperationCode(final int operationCode) {
        this.operationCode = operationCode;
    }

    /**
     * Builder-made instances get 31 unless operationCode(...) is called on the builder.
     */
    @Default
    private int operationCode = defaultOperationCode();

    @Override
    public int getOperationCode() {
        return this.operationCode;
    }

    // Leaves operationCode at 0 instead of the builder default.
    protected StatusRequest(Request.RequestBuilder<?, ?> b) {
        super(b);
    }

    @Override
    public EcrCommand getEcrCommand() {
        // Only operation and merchantId are set, so every other command field keeps whatever
        // EcrCommand's builder leaves it at.
        return EcrCommand.builder()
                .operation(getOperationCode())
                .merchantId(getMerchantId())
                .build();
    }

    @Override
    public TransactionType getType() {
        return TransactionType.STATUS;
    }
}
