/*
 * Describes a card-data request: getEcrCommand builds an EcrCommand from the operation code, this
 * class's own merchantId, the token and commandMode, and getType reports CARD_DATA.
 */
package com.sdk.common.cashbox.requests;

import com.sdk.common.messages.aria.commands.EcrCommand;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
public class CardDataRequest extends Request {
    @Builder.Default
    @Setter
    private int operationCode = defaultOperationCode();

    @Setter
    private Long amount;

    @Setter
    private Integer currency;

    @Setter
    private String token;

    // Shadows the inherited merchantId; the builder's merchantId sets only this field.
    @Setter
    private String merchantId;

    /**
     * Sent as the command's ecrParam; as an int it is 0 when never set.
     */
    @Setter
    private int commandMode;

    /**
     * Passes b only to the Request constructor, so only the inherited fields are filled from it;
     * none of this class's own fields are read from any builder here.
     */
    protected CardDataRequest(Request.RequestBuilder<?, ?> b) {
        super(b);
    }

    @Override
    public EcrCommand getEcrCommand() {
        // getMerchantId() resolves to this class's getter, so the shadowing field is sent, not
        // Request.merchantId.
        return EcrCommand.builder()
                .operation(getOperationCode())
                .merchantId(getMerchantId())
                .token(getToken())
                .ecrParam(getCommandMode())
                .build();
    }

    @Override
    public TransactionType getType() {
        return TransactionType.CARD_DATA;
    }

    private static int defaultOperationCode() {
        return 30;
    }
}
