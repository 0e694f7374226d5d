/*
 * Describes a balance inquiry: getEcrCommand copies the currency, operation code, merchant id and
 * token into a new EcrCommand, and getType reports BALANCE.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
public class BalanceRequest extends Request {
    @Setter
    private Integer currency;

    @Setter
    private String token;

    @Builder.Default
    @Setter
    private int operationCode = defaultOperationCode();

    @Override
    public EcrCommand getEcrCommand() {
        return EcrCommand.builder()
                .currency(getCurrency())
                .operation(getOperationCode())
                .merchantId(getMerchantId())
                .token(getToken())
                .build();
    }

    @Override
    public TransactionType getType() {
        return TransactionType.BALANCE;
    }

    private static int defaultOperationCode() {
        return 13;
    }
}
