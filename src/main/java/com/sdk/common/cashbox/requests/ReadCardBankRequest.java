/*
 * Describes a card read that runs local logic: the command carries fixed zero values plus the
 * caller's list of local-logic commands, and getType reports READ_CARD_BANK.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
public class ReadCardBankRequest extends Request {
    @Setter
    private List<String> commandsOfLocalLogic;

    @Override
    public EcrCommand getEcrCommand() {
        // Amount, currency and operation are fixed at 0 and no merchant id is sent; the list is
        // handed over as stored, so a null list stays null.
        return EcrCommand.builder()
                .amount(0L)
                .currency(0)
                .operation(0)
                .isLocalLogic(true)
                .commandsOfLocalLogic(getCommandsOfLocalLogic())
                .build();
    }

    @Override
    public TransactionType getType() {
        return TransactionType.READ_CARD_BANK;
    }

    /**
     * No field backs this, so the code is always 0, matching operation(0) in the command above.
     */
    @Override
    public int getOperationCode() {
        return 0;
    }
}
