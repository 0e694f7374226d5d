/*
 * Describes a data-list request whose command carries only the operation code and merchant id;
 * getType reports DATA_LIST.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
public class ListDataRequest extends Request {
    public final static int GET_MERCHANT_LIST_KEY = 201;
    public final static int GET_MASK_LIST_KEY = 202;
    public final static int VERIFY_COPY_KEY = 203;

    /**
     * No default is declared, so a builder that omits operationCode leaves it at 0 rather than any
     * of the keys above.
     */
    @Setter
    private int operationCode;

    @Override
    public EcrCommand getEcrCommand() {
        return EcrCommand.builder()
                .operation(getOperationCode())
                .merchantId(getMerchantId())
                .build();
    }

    @Override
    public TransactionType getType() {
        return TransactionType.DATA_LIST;
    }
}
