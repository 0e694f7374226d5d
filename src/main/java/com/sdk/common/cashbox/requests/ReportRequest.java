/*
 * Describes a report request: getEcrCommand sends the operation code, merchant id, token and
 * commandMode, and getType reports REPORT.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
public class ReportRequest extends Request {
    /**
     * The builder uses defaultOperationCode(), 102, unless operationCode is set explicitly.
     */
    @Builder.Default
    @Setter
    private int operationCode = defaultOperationCode();

    @Setter
    private String token;

    /**
     * Sent as the command's ecrParam; as an int it is 0 when never set.
     */
    @Setter
    private int commandMode;

    @Override
    public EcrCommand getEcrCommand() {
        return EcrCommand.builder()
                .operation(getOperationCode())
                .merchantId(getMerchantId())
                .token(getToken())
                .ecrParam(getCommandMode())
                .build();
    }

    @Override
    public TransactionType getType() {
        return TransactionType.REPORT;
    }

    private static int defaultOperationCode() {
        return 102;
    }
}
