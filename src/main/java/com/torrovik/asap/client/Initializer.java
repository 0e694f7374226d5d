/*
 * Runs the INIT handshake for a client and returns what later steps need. It builds a signed XML
 * request carrying a fresh random value and the client certificate chain, then sends it repeatedly
 * through a ResponseWaiter until an answer arrives or the total wait reaches the limit. The answer
 * is checked for its tail error code and for a head ID matching the one fixed at construction. Its
 * server certificate chain is parsed and validated, the server signature over the head auth value
 * is verified, and the server's encrypted random is decrypted with the client signer. The results
 * are returned as an InitData.
 */
package com.torrovik.asap.client;

import android.content.Context;

import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.ASAPTransport;
import com.torrovik.asap.client.exception.InitException;
import com.torrovik.asap.client.exception.NotSuccessResponseException;
import com.torrovik.asap.client.exception.NullInitException;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.IncompleteCertChainException;
import com.torrovik.asap.exception.IncorrectCertChainException;
import com.torrovik.asap.exception.TimeoutException;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.IField;
import com.torrovik.asap.protocol.InitRequest;
import com.torrovik.asap.protocol.InitResponse;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.utils.HexUtils;
import com.torrovik.asap.utils.Log;
import com.torrovik.asap.utils.RandomGenerator;
import com.torrovik.asap.utils.crypto.X509Utils;

import java.util.List;

import org.bouncycastle.asn1.x509.Certificate;

/**
 * Generic in the field type of the response wrapper it receives; one instance keeps one ID for all
 * of its requests.
 */
class Initializer<T extends IField> {

    private static final String TAG = Initializer.class.getCanonicalName();
    /**
     * INIT_TIK is both the per-attempt transport timeout given to ResponseWaiter and the amount
     * added to the elapsed counter per attempt, so the loop counts each timed-out attempt as
     * taking exactly this long.
     */
    public static final long INIT_TIK = 2000; // 2s
    /**
     * With a 2000 ms tick, 60000 ms allows 30 timed-out attempts before init gives up.
     */
    public static final long INIT_TIMEOUT = 60000; // 60s

    private final Context context;
    private final String id;
    private ResponseWaiter<T> responseWaiter;
    Initializer(Context context) {
        this.context = context;
        // The ID is drawn once here and reused for every request; checkResponse rejects any
        // response whose head ID differs from it, ignoring case.
        id = CreateID.next(context);
        responseWaiter = new ResponseWaiter<>(INIT_TIK);
    }

    /**
     * Returns only after a response passes every check; a TimeoutException is thrown once the
     * budget is spent, and any other ASAPException from the transport or the checks propagates at
     * once without a retry.
     */
    InitData init(List<Certificate> clientCertificates, ASAPSigner signer, ASAPTransport asapTransport) throws ASAPException {

        boolean timeoutOut = false;
        ResponseWrapper<T> responseWrapper = null;
        int timeWait = 0;
        // The request, with its random value and signature, is built once outside the loop, so
        // every retry resends the identical XML.
        String requestXml = createRequest(clientCertificates, signer);

        Log.d(context, TAG, "c -> s (INIT)");
        Log.v(context, TAG, requestXml);

        while (!timeoutOut) {

            // timeWait counts attempts times the tick rather than measured time: after the 30th
            // timed-out attempt it reaches 60000 and the loop ends.
            timeWait += INIT_TIK;

            try {
                responseWrapper = responseWaiter.waitResponse(context, requestXml, asapTransport);
                // Any return ends the loop, even null when the transport gave no bytes; a null is
                // then rejected in checkResponse as NullInitException.
                break;
            } catch (TimeoutException e) {
                timeoutOut = timeWait >= INIT_TIMEOUT;
            }
        }

        Log.d(context, TAG, "c <- s (INIT)");
        Log.v(context, TAG, responseWrapper == null ? "responseWrapper: null" :  "responseWrapper: " + responseWrapper.toXmlString());

        // timeoutOut is true only when the last attempt timed out, so responseWrapper is still
        // null here.
        if (timeoutOut) {
            Log.v(context, TAG, String.format("Initializer exchange %d timeout!", INIT_TIMEOUT));
            throw new TimeoutException();
        }

        return checkResponse(responseWrapper, signer);
    }

    public void stop() {
        responseWaiter.stop();
    }

    /**
     * The hex form of 16 fresh random bytes goes in the head auth, the raw bytes are what the
     * signer signs, and the tail holds the hex signature, so the server can check the signature
     * against the head value.
     */
    private String createRequest(List<Certificate> clientCertificates, ASAPSigner asapSigner) throws ASAPException {
        //generate random 16 byte
        byte[] authRandom = RandomGenerator.generateRandom(16);
        //map: random bytes -> hex string
        String authRandomHexString = HexUtils.bytesToHexString(authRandom);

        String clientPubKeyPem = X509Utils.pemFromCertificates(clientCertificates);

        String initID = id;
        // The version string is colon-separated; ResponseWaiter checks the part after the colon of
        // the server's version in the same form.
        Head head = new Head("0.2.5:2.1", authRandomHexString, ExchangeState.INIT, initID);
        Body body = new Body<>(new FieldsSerializer().serialize(new InitRequest(clientPubKeyPem)));

        //sign the random bytes
        byte[] rawSign = asapSigner.sign(authRandom);
        //sign: bytes -> hex string
        Tail tail = new Tail(HexUtils.bytesToHexString(rawSign));

        return new RequestWrapper<>(head, body, tail).toXmlString();
    }

    /**
     * Structure, error code and ID are checked before any certificate parsing or cryptography, so
     * a failed or mismatched response never reaches signature verification or decryption.
     */
    private InitData checkResponse(ResponseWrapper<T> responseWrapper, ASAPSigner asapSigner) throws ASAPException {

        //check response not null
        if (responseWrapper == null) {
            throw new NullInitException("Response is null");
        }

        //check head/tail not null
        if (responseWrapper.getHead() == null || responseWrapper.getTail() == null) {
            throw new InitException("Response head or tail empty");
        }

        //check error==0;
        if (responseWrapper.getTail().getError() != 0) {
            throw new NotSuccessResponseException(String.format("Init not successful, response code = %d", responseWrapper.getTail().getError()));
        }

        //check ID.of(ResponseHead):equals(RequestHead)
        if (id.compareToIgnoreCase(responseWrapper.getHead().getId()) != 0) {
            throw new InitException("Ids not equals");
        }

        //verify the response signature with the server certificate
        InitResponse initResponse = new FieldsDeserializer().deserialize(responseWrapper, InitResponse.class);
        // The chain is validated before its first certificate is used to verify the response
        // signature.
        List<Certificate> serverCertificates = getServerCertificates(initResponse.getPem());
        checkSign(responseWrapper, asapSigner, serverCertificates.get(0));

        //AuthRandom = decrypt(AuthRandom, ClientPrivKey)
        //map: hex string -> bytes
        String encryptedAuthRandomStr = initResponse.getEncryptedAuthRandom();
        if (encryptedAuthRandomStr == null || encryptedAuthRandomStr.isEmpty()) {
            throw new InitException("EncryptedAuthRandom is null or empty");
        }
        // The server returns the client random encrypted; after decryption with the client signer
        // the bytes are hex-encoded again, and both the decrypted and the encrypted hex strings
        // are passed on in InitData.
        String authRandom = HexUtils.bytesToHexString(
                asapSigner.decrypt(HexUtils.hexStringToByteArray(encryptedAuthRandomStr)));

        return new InitData(responseWrapper.getHead().getVersion(), authRandom, encryptedAuthRandomStr, serverCertificates);
    }

    /**
     * Hex-decodes head auth and tail sign and verifies the signature over the auth bytes with the
     * given server certificate; both values must be non-empty first.
     */
    private void checkSign(ResponseWrapper<T> responseWrapper, ASAPSigner asapSigner, Certificate serverCertificate) throws ASAPException {

        //check signature != null
        String tailSign = responseWrapper.getTail().getSign();
        String headAuth = responseWrapper.getHead().getAuth();
        if (tailSign == null || tailSign.isEmpty() || headAuth == null || headAuth.isEmpty()) {
            throw new InitException("Response sign or auth empty");
        }

        //checkSign(ResponseTail, ServerPubKey)
        //map: hex string -> bytes
        try {
            asapSigner.verify(HexUtils.hexStringToByteArray(headAuth), HexUtils.hexStringToByteArray(tailSign), serverCertificate);
        } catch (ASAPException e) {
            // Any ASAPException from verify becomes an InitException with a fixed message, so
            // callers see one failure type for a bad signature.
            throw new InitException("Response sign incorrect");
        }
    }

    /**
     * Parses the PEM into certificates and checks the chain; the two chain exceptions are rethrown
     * with fixed messages, and other ASAPExceptions pass through unchanged.
     */
    private List<Certificate> getServerCertificates(String serverCertificatesPem) throws ASAPException {
        if (serverCertificatesPem == null || serverCertificatesPem.isEmpty()) {
            throw new IncompleteCertChainException("Server pem is null or empty");
        }

        //check a chain certificates
        try {
            List<Certificate> serverCertificates = X509Utils.certificatesFromPem(serverCertificatesPem);
            X509Utils.checkChainValid(serverCertificates);
            return serverCertificates;
        } catch (IncompleteCertChainException e) {
            throw new IncompleteCertChainException("Server certificate chain incomplete");
        } catch (IncorrectCertChainException e) {
            throw new IncorrectCertChainException("Server certificate chain incorrect");
        }
    }

    /**
     * Immutable result of a successful init: the server version from the response head, the
     * decrypted random as hex, the encrypted random hex as received, and the validated server
     * chain in parsed order.
     */
    static class InitData {
        private final String versionServer;
        private final String authRandom;
        private final String authRandEncClientPubKey;
        private final List<Certificate> serverCertificates;

        InitData(String versionServer, String authRandom, String authRandEncClientPubKey,
                 List<Certificate> serverCertificates) {
            this.versionServer = versionServer;
            this.authRandom = authRandom;
            this.authRandEncClientPubKey = authRandEncClientPubKey;
            this.serverCertificates = serverCertificates;
        }

        String getVersionServer() {
            return versionServer;
        }

        String getAuthRandom() {
            return authRandom;
        }

        String getAuthRandEncClientPubKey() {
            return authRandEncClientPubKey;
        }

        List<Certificate> getServerCertificates() {
            return serverCertificates;
        }
    }
}
