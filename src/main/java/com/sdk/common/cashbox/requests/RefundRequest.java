/*
 * Describes a refund: getEcrCommand sends the amount, currency, operation code, transaction
 * number, merchant id and token, and getType reports REFUND.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
public class RefundRequest extends Request {
    @Setter
    private Long amount;

    @Setter
    private Integer currency;

    /**
     * The builder uses defaultOperationCode(), 29, unless operationCode is set explicitly.
     */
    @Builder.Default
    @Setter
    private int operationCode = defaultOperationCode();

    /**
     * Sent as the command's rrn field, identifying the transaction being refunded.
     */
    @Setter
    private String trxNumber;

    @Setter
    private String token;

    @Override
    public EcrCommand getEcrCommand() {
        return EcrCommand.builder()
                .amount(getAmount())
                .currency(getCurrency())
                .operation(getOperationCode())
                .rrn(getTrxNumber())
                .merchantId(getMerchantId())
                .token(getToken())
                .build();
    }

    @Override
    public TransactionType getType() {
        return TransactionType.REFUND;
    }

    private static int defaultOperationCode() {
        return 29;
    }
}
