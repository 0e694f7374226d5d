/*
 * Describes a log request: getEcrCommand sends the operation code, token and merchant id, and
 * getType reports LOG.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
public class LogRequest extends Request {
    /**
     * The builder uses defaultOperationCode(), 101, unless operationCode is set explicitly.
     */
    @Builder.Default
    @Setter
    private int operationCode = defaultOperationCode();

    @Setter
    private String token;

    @Override
    public EcrCommand getEcrCommand() {
        return EcrCommand.builder()
                .operation(getOperationCode())
                .token(getToken())
                .merchantId(getMerchantId())
                .build();
    }

    @Override
    public TransactionType getType() {
        return TransactionType.LOG;
    }

    private static int defaultOperationCode() {
        return 101;
    }
}
