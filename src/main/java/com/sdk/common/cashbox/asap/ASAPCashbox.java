/*
 * Bridges ASAP-protocol requests into the SDK cashbox flow through a handler built in the
 * constructor, and reports ASAP as its protocol.
 */
package com.sdk.common.cashbox.asap;

import com.torrovik.asap.protocol.request.Request;
import com.torrovik.asap.protocol.response.Response;
import com.sdk.common.CashboxSettings;
import com.sdk.common.cashbox.AbstractCashbox;
import com.sdk.common.cashbox.CashboxHandler;

public class ASAPCashbox extends AbstractCashbox {

    private ASAPConverter converter = new ASAPConverter();

    public ASAPCashbox() {
        // The lambda reads cashboxListener on each request, so the listener may be set after
        // construction but must be set before any request arrives.
        setCashboxHandler(
                (CashboxHandler<Request, Response>) request -> converter.convertResponse(cashboxListener.execute(converter.convertRequest(request)), request)
        );
    }

    /**
     * Returns protocol for request building
     *
     * @return {@link CashboxSettings.ECRSettings.Protocol#ASAP}
     */
    @Override
    public CashboxSettings.ECRSettings.Protocol getProtocol() {
        return CashboxSettings.ECRSettings.Protocol.ASAP;
    }
}
