/*
 * Base for cashbox transports: a Runnable that stores the CashboxHandler for incoming requests,
 * with a stop that does nothing unless a subclass overrides it.
 */
package com.sdk.common.cashbox.transport;

import com.sdk.common.cashbox.CashboxHandler;

public abstract class AbstractTransport<Req, Res> implements Runnable {
    private CashboxHandler<Req, Res> cashboxHandler;

    public void setCashboxHandler(CashboxHandler<Req, Res> cashboxHandler) {
        this.cashboxHandler = cashboxHandler;
    }

    public CashboxHandler<Req, Res> getCashboxHandler() {
        return cashboxHandler;
    }

    public void stop() {
    }
}
