/*
 * Base type for the cashbox requests: each subclass supplies its EcrCommand, operation code and
 * TransactionType, while this class holds the merchant id and the error flag with its description.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@ToString
@Getter
@Setter
public abstract class Request {
    protected String errorDescription;

    /**
     * A subclass that declares its own merchantId field, as CardDataRequest does, hides this one
     * from its builder and getter.
     */
    protected String merchantId;

    protected boolean error;

    /**
     * Called to turn the request into the command object; each subclass chooses which of its
     * fields go in.
     */
    public abstract EcrCommand getEcrCommand();

    public abstract int getOperationCode();

    public abstract TransactionType getType();

    public enum TransactionType {
        SALE,
        VOID,
        REFUND,
        BALANCE,
        RECONCILIATION,
        DATA_LIST,
        READ_CARD_BANK,
        READ_CARD_DISCOUNT,
        LOG,
        REPORT,
        CARD_DATA,
        STATUS
    }
}
