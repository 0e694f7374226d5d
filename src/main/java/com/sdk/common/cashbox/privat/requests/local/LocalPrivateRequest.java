/*
 * Default local request: it claims no exclusive cashbox access and answers with an empty byte
 * array, leaving real handling to subclasses that override these.
 */
package com.sdk.common.cashbox.privat.requests.local;

import com.sdk.common.CashboxService;
import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.requests.PrivateRequest;

public class LocalPrivateRequest<T_PARAMS extends PrivateParams> extends PrivateRequest<T_PARAMS> {

    @Override
    public boolean isOneAtTime() {
        return false;
    }

    @Override
    public byte[] handleRequest(CashboxService.CashboxListener cashboxListener) {
        return new byte[0];
    }
}
