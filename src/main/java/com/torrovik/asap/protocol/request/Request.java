package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.response.Response;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Base of all request types; it holds only the callback used to report progress and the outcome.
 */
@ToString
public abstract class Request {


    @Setter
    @Getter
    private RequestCallback callback;

    public interface RequestCallback {
        /**
         * Reports what the library is doing while the request is executing:
         * @param info <ul>
         *             <li>INIT: the cable is being initialized</li>
         *             <li>AUTH: an authentication is taking place</li>
         *             <li>XCHG: a communication is happening with the online server</li>
         *             </ul>
         */
        void onWait(WaitInfo info);
        /**
         * Called with the parsed response once the exchange has finished.
         */
        void onComplete(Response response);
        /**
         * Called instead of onComplete when the request fails.
         */
        void onError(Throwable throwable);
    }

    public enum WaitInfo {
        INIT, AUTH, XCHG
    }



}
