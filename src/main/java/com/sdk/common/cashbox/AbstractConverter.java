package com.sdk.common.cashbox;

import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.response.Response;

/**
 * {@code AbstractConverter}
 *
 * Parent of all converters
 */
public interface AbstractConverter<T_REQ, T_RES> {

    /**
     * Converts T_REQ request to general SDK request
     *
     * @param t_req
     * @return general SDK request
     */
    Request convertRequest(T_REQ t_req);

    /**
     * Converts general response to required standard response
     *
     * @param response
     * @param t_req
     * @return required standard response
     */
    T_RES convertResponse(Response response, T_REQ t_req);
}
