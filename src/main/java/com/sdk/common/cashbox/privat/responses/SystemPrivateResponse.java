/*
 * Generic base for system-type responses that adds no state of its own and forwards both
 * constructors to PrivateResponse with the same params type.
 */
package com.sdk.common.cashbox.privat.responses;

import com.sdk.common.cashbox.privat.PrivateParams;

public class SystemPrivateResponse<T_PARAMS extends PrivateParams> extends PrivateResponse<T_PARAMS> {
    public SystemPrivateResponse() {
    }

    public SystemPrivateResponse(PrivateResponse<PrivateParams> privateResponse) {
        super(privateResponse);
    }
}
