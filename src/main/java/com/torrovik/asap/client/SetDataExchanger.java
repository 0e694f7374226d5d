/*
 * Performs the SETDATAEXCHANGE step, sending the client public key hash and cache time. The
 * request head carries the encrypted exchange random from an earlier authentication, and the tail
 * holds an MD5-based sign keyed by the exchange random. The reply goes through the same structure,
 * error-code and ID checks as at init. Its MD5 sign over the XML body is then verified with the
 * same random before the body is deserialized into a SetDataExchangeResponse. Unlike init, only
 * one attempt is made.
 */
package com.torrovik.asap.client;

import android.content.Context;

import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.ASAPTransport;
import com.torrovik.asap.client.exception.NotSuccessResponseException;
import com.torrovik.asap.client.exception.XchgException;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.TimeoutException;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.IField;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.SetDataExchangeRequest;
import com.torrovik.asap.protocol.SetDataExchangeResponse;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.utils.HexUtils;
import com.torrovik.asap.utils.Log;

class SetDataExchanger<F extends IField> {
    private static final String TAG = SetDataExchanger.class.getCanonicalName();
    private final Context context;
    private final ResponseWaiter<F> responseWaiter;
    private final ASAPSigner signer;
    /**
     * Drawn once per instance; the response head ID must equal it, ignoring case.
     */
    private final String id;

    /**
     * timeoutIteration is the transport timeout of the single exchange attempt.
     */
    SetDataExchanger(Context context, ASAPSigner signer, long timeoutIteration) {
        this.context = context;
        this.id = CreateID.next(context);
        this.responseWaiter = new ResponseWaiter<>(timeoutIteration);
        this.signer = signer;
    }

    public void stop() {
        this.responseWaiter.stop();
    }

    /**
     * authData must come from a completed authentication, since both the request sign and the
     * response check depend on its exchange random.
     */
    SetDataExchangeResponse exchange(String clientPubKeyHash, int cacheTime,
                                     Authenticator.AuthData authData,
                                     ASAPTransport asapTransport) throws ASAPException {

        String requestXml = createRequest(clientPubKeyHash, cacheTime, authData);

        ResponseWrapper<F> responseWrapper = null;
        try {
            responseWrapper = responseWaiter.waitResponse(context, requestXml, asapTransport);
        } catch (TimeoutException e) {
            Log.v(context, TAG, String.format("Exchanger exchange %d timeout!", responseWaiter.getTimeoutIteration()));
        }

        return checkResponse(responseWrapper, authData);
    }

    private String createRequest(String clientPubKeyHash, int cacheTime, Authenticator.AuthData authData) throws ASAPException {
        String componentID = id;
        Head head = new Head("0.2.5:2.1", authData.getXchgRandEncClientPubKey(), ExchangeState.SETDATAEXCHANGE, componentID);
        Body body = new Body<>(new FieldsSerializer().serialize(new SetDataExchangeRequest(clientPubKeyHash, cacheTime)));

        // The empty sign is a placeholder so the wrapper can be built; the real sign depends on
        // the serialized body and is set right after.
        Tail tail = new Tail("");
        RequestWrapper<F> request = new RequestWrapper<>(head, body, tail);

        //tail.sign: md5 over xchgRandom and the request xml body
        byte [] signRaw =  signer.md5(authData.getXchgRandom(), request.xmlBody());
        request.getTail().setSign(HexUtils.bytesToHexString(signRaw));

        return request.toXmlString();
    }

    /**
     * Returns the deserialized body only after the checks pass, in this order: not null, head and
     * tail present, error code zero, matching ID, then sign.
     */
    private SetDataExchangeResponse checkResponse(ResponseWrapper<F> responseWrapper, Authenticator.AuthData authData) throws ASAPException {

        //check response not null
        if (responseWrapper == null) {
            throw new XchgException("Response is null");
        }

        //check head/tail not null
        if (responseWrapper.getHead() == null || responseWrapper.getTail() == null) {
            throw new XchgException("Response head or tail empty");
        }

        //check error==0;
        if (responseWrapper.getTail().getError() != 0) {
            throw new NotSuccessResponseException(String.format("SetDataExchange not successful, response code = %d", responseWrapper.getTail().getError()));
        }

        //check ID.of(ResponseHead):equals(RequestHead)
        if (id.compareToIgnoreCase(responseWrapper.getHead().getId()) != 0) {
            throw new XchgException("Ids not equals");
        }

        //verify the response signature
        checkSign(responseWrapper, authData);

        return new FieldsDeserializer().deserialize(responseWrapper, SetDataExchangeResponse.class);
    }

    private void checkSign(ResponseWrapper<F> responseWrapper, Authenticator.AuthData authData) throws ASAPException {

        //check signature != null
        String tailSign = responseWrapper.getTail().getSign();
        if (tailSign == null || tailSign.isEmpty()) {
            throw new XchgException("Response sign empty");
        }

        // The server's sign is checked with the same exchange random against the response XML
        // body, so a response produced without that random fails here.
        if (!signer.verifyMD5(authData.getXchgRandom(), responseWrapper.xmlBody(), tailSign)) {
            throw new XchgException("Response sign incorrect");
        }
    }
}
