/*
 * Mutable holder for the outcome of one native HTTP call: the HTTP status, the curl error code
 * (which checkResponse treats as success only when it is 0), and the response body as text.
 */
package com.sdk.common.services.aria;

public class RemoteResult {

    public int httpCode;
    public int errorCurlCode;
    public String responseBody;

    public RemoteResult() {
    }

    public RemoteResult(int httpCode, int errorCurlCode, String responseBody) {
        this.httpCode = httpCode;
        this.errorCurlCode = errorCurlCode;
        this.responseBody = responseBody;
    }
}
