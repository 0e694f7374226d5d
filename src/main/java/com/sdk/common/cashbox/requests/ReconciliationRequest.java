/*
 * Describes a reconciliation: getEcrCommand sends the operation code, merchant id, ecrParam and
 * token, and getType reports RECONCILIATION.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
public class ReconciliationRequest extends Request {
    /**
     * The builder uses defaultOperationCode(), 59, unless operationCode is set explicitly.
     */
    @Builder.Default
    @Setter
    private int operationCode = defaultOperationCode();

    /**
     * Boxed, so it stays null when not set and is passed to the command as null.
     */
    @Setter
    private Integer ecrParam;

    @Setter
    private String token;

    @Override
    public EcrCommand getEcrCommand() {
        return EcrCommand.builder()
                .operation(getOperationCode())
                .merchantId(getMerchantId())
                .ecrParam(getEcrParam())
                .token(getToken())
                .build();
    }

    @Override
    public TransactionType getType() {
        return TransactionType.RECONCILIATION;
    }

    private static int defaultOperationCode() {
        return 59;
    }
}
