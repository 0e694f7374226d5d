/*
 * Describes a sale to be sent to the terminal. Fields are filled through the Lombok builder or the
 * setters. getEcrCommand copies amount, currency, operation code, the inherited merchant id and
 * token onto an EcrCommand, and getType tags the request as a SALE.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;

import lombok.Builder.Default;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@ToString
public class SaleRequest extends Request {
    private static int defaultOperationCode() {
        return 1;
    }
    private Long amount;
    private Integer currency;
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

    public void setToken(final String token) {
        this.token = token;
    }

    @Default
    private int operationCode = defaultOperationCode();

    public Long getAmount() {
        return this.amount;
    }

    public Integer getCurrency() {
        return this.currency;
    }

    public String getToken() {
        return this.token;
    }

    @Override
    public int getOperationCode() {
        return this.operationCode;
    }

    @Override
    public EcrCommand getEcrCommand() {
        // Null amount, currency or token values are passed to the command builder as they are,
        // since nothing is checked here.
        return EcrCommand.builder()
                .amount(getAmount())
                .currency(getCurrency())
                .operation(getOperationCode())
                .merchantId(getMerchantId())
                .token(this.getToken())
                .build();
    }

    @Override
    public TransactionType getType() {
        return TransactionType.SALE;
    }
}
