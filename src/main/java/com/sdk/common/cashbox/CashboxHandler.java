package com.sdk.common.cashbox;

/**
 * {@code CashboxHandler}
 *
 * Cashbox handler
 */
public interface CashboxHandler<Req, Res> {

    /**
     * Handles incoming request and returns the response
     *
     * @param request
     * @return response
     */
    Res requestHandler(Req request);
}
