/*
 * Base for remote services that send requests through NativeHttpBridge against a host resolved
 * once in internalInit. execute and executeGetFile pass the bridge the host, the action, the url
 * or file path, the numeric Destination value and the stored context. checkResponse accepts a
 * RemoteResult only when the HTTP code is 200 and the curl code is 0, then hands parsing to a
 * JsonResponseParser. Any other result goes to buildException, which builds a NetworkException
 * whose module depends on the subclass's destination(). internalInit must run first, because host
 * starts empty and context starts null.
 */
package com.sdk.common.services.aria;

import android.content.Context;

import com.torrovik.common.ErrorCode;
import com.torrovik.common.ErrorModules;
import com.torrovik.common.T2PRemoteService;
import com.torrovik.common.exceptions.IncorrectAddressException;
import com.torrovik.common.exceptions.NetworkErrors;
import com.torrovik.common.exceptions.NotInitializedException;
import com.sdk.common.exception.NetworkException;

public abstract class BaseCurlRemoteService extends T2PRemoteService {

    protected Context context;

    /**
     * True only for curl codes 35, 58 and 60, the SSL connect, certificate and peer verification
     * failures named in CurlErrors.
     */
    protected final boolean isFailSSLVerification(int curlCode) {
        return curlCode == CurlErrors.CURLE_SSL_CONNECT_ERROR ||
                curlCode == CurlErrors.CURLE_SSL_CERTPROBLEM ||
                curlCode == CurlErrors.CURLE_PEER_FAILED_VERIFICATION;
    }

    public abstract static class JsonResponseParser<T> {

        protected JsonResponseParser() {
        }

        public abstract T parseInternal();

        /**
         * Any exception from parseInternal, runtime ones included, is reported as a JSON syntax
         * error, so callers only ever see NetworkException.
         */
        public T parse() throws NetworkException {
            try {
                return parseInternal();
            } catch (Exception ex) {
                throw new NetworkException(NetworkErrors.JSON_SYNTAX);
            }
        }
    }

    private String host = "";

    @Override
    protected void stop() {
    }

    @Override
    protected void internalInit(Context context) throws IncorrectAddressException {
        this.context = context;

        host = getApiUrl(context);
    }

    protected RemoteResult execute(String action, String url, Destination destination) throws NotInitializedException, NetworkException {
        // A new bridge is created for each call, and destination.value sends 0 for CA and 1 for
        // ARIA.
        return new NativeHttpBridge().executeRequest(host, action, url, destination.value, context);
    }

    protected boolean executeGetFile(String action, String filePath, Destination destination) {
        return new NativeHttpBridge().downloadFile(host, action, filePath, destination.value, context);
    }

    protected abstract Destination destination();

    protected <T> T checkResponse(RemoteResult request, JsonResponseParser<T> parser) throws NetworkException {
        // Any one of the three conditions fails the request; for example, HTTP 200 with a nonzero
        // curl code still throws.
        if (request == null || request.httpCode != 200 || request.errorCurlCode != 0) {
            throw buildException(request);
        }
        return parser.parse();
    }

    private NetworkException buildException(RemoteResult request) {
        // Checks in a fixed order: a null result, then the curl code, then the HTTP status. A
        // nonzero curl code therefore wins over a bad HTTP code.
        if (request == null) {
            return new NetworkException(createNetworkError(CurlNetworkErrors.RESULT_ERROR, destination()));
        } else if (request.errorCurlCode != 0) {
            return new NetworkException(createNetworkError(request.errorCurlCode, destination()));
        } else if (request.httpCode != 200) {
            // HTTP failures carry the status as text, not as a module-coded value.
            return new NetworkException(NetworkErrors.HTTP_ERROR, String.valueOf(request.httpCode));
        } else if (request.responseBody == null) {
            return new NetworkException(NetworkErrors.EMPTY_RESPONSE);
        }
        return new NetworkException(createNetworkError(CurlNetworkErrors.UNKNOWN_ERROR, destination()));
    }

    protected static class CurlErrors {
        public static final int CURLE_PEER_FAILED_VERIFICATION = 60;
        public static final int CURLE_SSL_CERTPROBLEM = 58;
        public static final int CURLE_SSL_CONNECT_ERROR = 35;
    }

    public enum Destination {
        CA(0), ARIA(1);

        public final int value;

        Destination(int value) {
            this.value = value;
        }
    }

    /**
     * ARIA maps to AriaCurlNetworkErrors and CA maps to CaCurlNetworkErrors, so the same curl code
     * gets a different module prefix.
     */
    private CurlNetworkErrors createNetworkError(int code, Destination destination) {
        if (destination == Destination.ARIA) {
            return new AriaCurlNetworkErrors(code);
        } else if (destination == Destination.CA) {
            return new CaCurlNetworkErrors(code);
        }

        return null;
    }

    public static class CaCurlNetworkErrors extends CurlNetworkErrors {

        CaCurlNetworkErrors(int code) {
            super(code);
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_CURL_CA;
        }

        @Override
        public String code() {
            // The code is the module value times 1000 plus the curl code; for example, a module
            // value of 7 with curl code 60 gives "7060".
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }

    public static class AriaCurlNetworkErrors extends CurlNetworkErrors {

        AriaCurlNetworkErrors(int code) {
            super(code);
        }

        @Override
        public ErrorModules getModuleCode() {
            return ErrorModules.MODULE_CURL_ARIA;
        }

        @Override
        public String code() {
            return String.valueOf(getModuleCode().getValue() * 1000 + getValue());
        }
    }

    public static abstract class CurlNetworkErrors implements ErrorCode {

        private final int code;

        CurlNetworkErrors(int code) {
            this.code = code;
        }

        /**
         * Codes used by buildException when no curl code applies: RESULT_ERROR for a null result,
         * UNKNOWN_ERROR as the final fallback.
         */
        public static final int UNKNOWN_ERROR = 100;
        public static final int RESULT_ERROR = 101;

        @Override
        public int getValue() {
            return this.code;
        }
    }
}
