package com.sdk.common.cashbox;

import com.sdk.common.CashboxService;
import com.sdk.common.CashboxSettings;

/**
 * {@code AbstractCashbox}
 * Parent of all cashboxes
 */
public abstract class AbstractCashbox  {

    /**
     * CashboxListener
     *
     * @see CashboxService.CashboxListener
     */
    protected CashboxService.CashboxListener cashboxListener;

    /**
     * CashboxHandler
     *
     * @see CashboxHandler
     */
    protected CashboxHandler cashboxHandler;

    /**
     * Sets cashbox listener
     *
     * @param cashboxListener CashboxListener should be implemented by SDK client
     */
    public void setCashboxListener(final CashboxService.CashboxListener cashboxListener) {
        // The listener is read only when a request is handled, so it must be set before the first
        // request or the handler fails with a null listener.
        this.cashboxListener = cashboxListener;
    }

    /**
     * Returns cashbox handler.
     *
     * @return cashboxHandler
     */
    public CashboxHandler getCashboxHandler() {
        return cashboxHandler;
    }
    /**
     * Sets cashbox handler for conversion requests
     *
     * @param cashboxHandler cashbox handler
     */
    public void setCashboxHandler(final CashboxHandler cashboxHandler) {
        // Subclasses install their handler in the constructor; calling this replaces it.
        this.cashboxHandler = cashboxHandler;
    }

    /**
     * Returns protocol for request building
     *
     * @return cashbox protocol
     */
    public abstract CashboxSettings.ECRSettings.Protocol getProtocol();
}
