/*
 * Runs the server side of a signed, session-based request protocol whose requests pass through
 * five states: INIT, AUTH, XCHG, GETDATAEXCHANGE and SETDATAEXCHANGE. processingRequest dispatches
 * on the request state. INIT links an auth random to an encrypted auth random and a ClientData.
 * AUTH adds an xchg random and indexes the same ClientData by the encrypted xchg random that later
 * requests carry in their head auth. XCHG always answers at once, either with a cached result or
 * with a signed wait reply, while new XCHG requests are posted to a HandlerThread; processingXchg
 * stores their results for the client's next poll with the same id. The signer, certificates,
 * transport and optional host command executer are set through setters and must be in place before
 * requests arrive, because every handler uses them without checking.
 */
package com.torrovik.asap.server;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.torrovik.asap.ASAPConfig;
import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.ASAPTransport;
import com.torrovik.asap.DefaultAndroidTransport;
import com.torrovik.asap.DefaultSignerV2;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.IncorrectCertChainException;
import com.torrovik.asap.exception.IncorrectKeyException;
import com.torrovik.asap.protocol.ASAPRespCodes;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.HostData;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.SetDataExchangeRequest;
import com.torrovik.asap.protocol.response.WaitResponse;
import com.torrovik.asap.utils.Log;
import com.torrovik.asap.utils.crypto.RSAUtils;
import com.torrovik.asap.utils.crypto.X509Utils;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.Certificate;

@SuppressWarnings({"WeakerAccess", "unused"})
public class ServerAsnc {

    // Holds the single instance; once it exists, getInstance returns it and ignores the context it
    // is given.
    private static ServerAsnc ourInstance;

    private static final String TAG = ServerAsnc.class.getName();
    // 8 * 60 * 60 * 1000 = 28,800,000 ms, or eight hours; authActual accepts an auth whose age is
    // at most this value.
    private static final long AUTH_LIFETIME = 8 * 60 * 60 * 1000;
    // Same eight hours, applied by initActual to the time of the last INIT.
    private static final long INIT_LIFETIME = 8 * 60 * 60 * 1000;

    // Maps the init random from an INIT result to its encrypted auth random; processingInit looks
    // it up with the head auth of an incoming INIT to spot a repeated INIT.
    private final HashMap<String, String> initAuthToEncAuthRandom;
    // The session table: INIT adds an entry, and AUTH, XCHG and data exchange reach the same
    // ClientData through the encrypted auth random.
    private final HashMap<String, ClientData> encAuthRandomToClientData;
    // Filled only by a successful AUTH; XCHG and data exchange requests carry the encrypted xchg
    // random in their head auth and find their session here.
    private final HashMap<String, ClientData> encXchgRandomToClientData;
    // Leads from an xchg token back to its auth key, so the XCHG and data exchange paths can check
    // that INIT and AUTH are still fresh.
    private final HashMap<String, String> encXchgRandomToEncAuthRandom;
    // Latest XCHG outcome per encrypted xchg random, written on the handler thread by
    // storeResponse and read by responseForRequest; every access synchronizes on the map itself.
    private final HashMap<String, ResponseWrapper<?>> responseForRequest;

    // Guards only the stopped flag.
    private final Object lock;
    private final HandlerThread thread;
    // Starts true; start, restart and stop change it, and stopped() reads it under lock.
    private boolean stopped;
    // When set and holding pending dataIn, XCHG answers need-exchange and the data exchange states
    // do real work; when null, the data exchange states answer not-need-exchange.
    private HostCommandExecuter hostCommandExecuter;

    // One helper of each kind is reused across requests and cleared first, so each request
    // overwrites their lastError and lastResult; responseForRequest builds its own XchgHelper
    // rather than use xchgHelper, which processingXchg uses on the handler thread.
    private final InitHelper initHelper;
    private final AuthHelper authHelper;
    private final XchgHelper xchgHelper;
    private final DataExchangeHelper dataExchangeHelper;

    // Set only by setPrivateKey; setSigner clears it.
    private RSAPrivateKey privateKey;
    // Handed to every helper before it checks or signs anything.
    private ASAPSigner signer;

    // Both versions are passed to xchg and dataExchange, and clientVersion is passed to
    // dataExchange alone.
    private String clientVersion;
    private String clientASAPVersion;

    // Parsed by setCertChain; INIT and the first AUTH header check are given this list.
    private List<Certificate> serverCertificates;

    // Sends every immediate reply; the XCHG path sends only what responseForRequest returns.
    private ASAPTransport transport;

    // Set by start and passed to xchgHelper.xchg, which handles the actual XCHG payload.
    private RequestReceiver requestReceiver;

    // Schedules the countdown of the shared response waiter once the server response timeout
    // passes.
    private final Timer requestHandlerTimer;

    // Remembers at most the two most recent XCHG requests accepted as new; isNew uses them to tell
    // fresh requests from polls.
    private ArrayDeque<RequestWrapper<?>> requests;


    // Creates the instance on the first call; every later call returns that same object.
    public static ServerAsnc getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new ServerAsnc(context);
        }
        return ourInstance;
    }

    // All maps start empty and stopped starts true; the handler thread is started here, so post
    // can use its looper right away.
    private ServerAsnc(Context context) {
        initAuthToEncAuthRandom = new HashMap<>();
        encAuthRandomToClientData = new HashMap<>();
        encXchgRandomToClientData = new HashMap<>();
        encXchgRandomToEncAuthRandom = new HashMap<>();
        responseForRequest = new HashMap<>();
        stopped = true;
        lock = new Object();

        thread = new HandlerThread("queue_asn");
        thread.start();

        initHelper = new InitHelper();
        authHelper = new AuthHelper();
        xchgHelper = new XchgHelper();
        dataExchangeHelper = new DataExchangeHelper();

        requestHandlerTimer = new Timer();
        requests = new ArrayDeque<>();
    }

    // The key is parsed first, so an IncorrectKeyException leaves the current signer untouched.
    // setSigner resets privateKey to null, which is why the field is assigned afterwards.
    public void setPrivateKey(String value) throws IncorrectKeyException {
        RSAPrivateKey key = RSAUtils.privateKeyFromPem(value);
        setSigner(new DefaultSignerV2(key));
        privateKey = key;
    }

    // Clearing privateKey means the field holds a key only when it came from setPrivateKey
    // together with this signer.
    public void setSigner(ASAPSigner signer) {
        this.signer = signer;
        privateKey = null;
    }

    public void setClientVersions(String clientVersion, String clientASAPVersion) {
        this.clientVersion = clientVersion;
        this.clientASAPVersion = clientASAPVersion;
    }

    // If parsing throws, the previous certificate list stays in place.
    public void setCertChain(String pemChain) throws IncorrectCertChainException {
        serverCertificates = X509Utils.certificatesFromPem(pemChain);
    }

    public void setTransport(ASAPTransport transport) {
        this.transport = transport;
    }

    public void setHostCommandExecuter(HostCommandExecuter hostCommandExecuter) {
        this.hostCommandExecuter = hostCommandExecuter;
    }

    // Does nothing while already running, so the receiver cannot be swapped without a stop first;
    // the check and the write take the lock separately.
    public void start(RequestReceiver requestReceiver) {
        if (!stopped()) {
            return;
        }
        synchronized (lock) {
            stopped = false;
        }
        this.requestReceiver = requestReceiver;
    }

    // Clears stopped without touching requestReceiver, so the receiver from the last start stays
    // in use.
    public void restart() {
        synchronized (lock) {
            stopped = false;
        }
    }

    public void stop() {
        synchronized (lock) {
            stopped = true;
        }
    }

    public boolean stopped() {
        synchronized (lock) {
            return stopped;
        }
    }

    // Runs reset and also empties the certificate list in place.
    public void clear() {
        reset();

        if (serverCertificates != null) {
            serverCertificates.clear();
        }
    }

    // After this, token lookups fail, so XCHG and data exchange requests get need-init replies and
    // clients must run INIT again.
    public void reset() {
        requests.clear();
        initAuthToEncAuthRandom.clear();
        encAuthRandomToClientData.clear();
        encXchgRandomToClientData.clear();
        encXchgRandomToEncAuthRandom.clear();
    }

    // For a new request, puts a fresh latch with count 1 in ASAPConfig and schedules its countdown
    // after the server response timeout. For a repeated request whose reply is not a wait reply, a
    // real answer exists, so it counts the current latch down at once. It must run before addNew,
    // or isNew would already see the request as old.
    private void handleRequestTimeout(Context context, RequestWrapper<?> request, ResponseWrapper<?> response) {
        if (isNew(context, request)) {
            ASAPConfig.setResponseWaiter(new CountDownLatch(1));
            requestHandlerTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ASAPConfig.getResponseWaiter().countDown();
                }
            }, ASAPConfig.getServerResponseTimeout());
        } else if (!response.isWaitResponse()) {
            ASAPConfig.getResponseWaiter().countDown();
        }
    }

    // With the intent transport and DefaultAndroidTransport, the request XML is handed to the
    // transport before any state handling.
    public void processingRequest(final Context context, final RequestWrapper<?> request) throws ASAPException {

        if(ASAPConfig.getTransportType() == ASAPTransport.Type.INTENT && transport instanceof DefaultAndroidTransport) {
            ((DefaultAndroidTransport)transport).setClientData(request.toXmlString().getBytes());
        }

        // A state not listed reaches default and gets no reply.
        switch (request.getHead().getState()) {

            case INIT: {
                Log.d(context, TAG, String.format("s <- c (%s)", request.getHead().getState().toString()));
                processingInit(context, request);
                break;
            }
            case AUTH: {
                Log.d(context, TAG, String.format("s <- c (%s)", request.getHead().getState().toString()));
                processingAuth(context, request);
                break;
            }
            case XCHG: {
                // Answer right away; new requests are processed asynchronously on the handler thread
                // Always answers synchronously. The reply is either the cached reply for the same
                // id, need-exchange, need-init, or a signed WaitResponse; the real processing
                // result comes on a later poll with the same id.
                final ResponseWrapper<?> response = responseForRequest(request);
                // The reply goes out before any queuing, so the client is answered even while its
                // request is still being worked on.
                transport.send(context, response.getBytes());

                // A need-exchange reply skips the timeout and the queue; the client must finish
                // the data exchange and then send the XCHG again.
                if (!isNeedExchangeResponse(response)) {
                    handleRequestTimeout(context, request, response);
                    // Checked again after handleRequestTimeout; addNew then makes later polls with
                    // the same id and auth count as repeats.
                    if (isNew(context, request)) {
                        addNew(context, request);
                        Log.d(context, TAG, "s -> c GET NEW REQUEST");
                        Log.v(context, TAG, request.toXmlString());
                        // The actual work happens later on the handler thread; its result is
                        // picked up by responseForRequest on a following poll.
                        post(context, request);
                    } else if (response.isWaitResponse()) {
                        Log.v(context, TAG, "s -> c (PONG)");
                    } else {
                        Log.d(context, TAG, "s -> c: SEND ANSWER");
                        Log.v(context, TAG, response.toXmlString());
                    }
                }
                break;
            }
            case GETDATAEXCHANGE: {
                Log.d(context, TAG, String.format("s <- c (%s)", request.getHead().getState().toString()));
                processingGetDataExchange(context, request);
                break;
            }
            case SETDATAEXCHANGE: {
                Log.d(context, TAG, String.format("s <- c (%s)", request.getHead().getState().toString()));
                processingSetDataExchange(context, request);
                break;
            }
            default:
                break;
        }
    }

    // The helper is cleared and given the certificates and signer on every call, because it is
    // shared between requests.
    private void processingInit(Context context, final RequestWrapper<?> request) {
        Log.d(context, TAG, "begin processing init");
        initHelper.clear();
        initHelper.setServerCertificates(serverCertificates);
        initHelper.setSigner(signer);
        initHelper.checkRequest(request);
        // On a failed check the helper's ready-made error response is sent and no state changes.
        if (initHelper.getLastError() != 0) {
            Log.w(context, TAG, String.format("Failed to create INIT. Error:%s", initHelper.getLastError()));
            transport.send(context, initHelper.getLastResult().initResponse);
            return;
        }

        String authRandom = request.getHead().getAuth();
        String encryptedAuthRandom = initAuthToEncAuthRandom.get(request.getHead().getAuth());

        // A repeated INIT is one whose auth random already leads to a live session and whose id
        // equals the stored last INIT id, ignoring case ("AB12" matches "ab12"); the stored
        // response is sent again instead of making a new session.
        if (initCompleted(authRandom) && initActual(encryptedAuthRandom)) {
            String id = request.getHead().getId();
            ClientData clientData = encAuthRandomToClientData.get(encryptedAuthRandom);

            if (id.compareToIgnoreCase(clientData.getLastInitId()) == 0) {
                Log.d(context, TAG, String.format("Get INIT request with the same id:%s", id));
                transport.send(context, clientData.getLastInitResponse());
                return;
            }
        }

        initHelper.processInit(request);
        final InitHelper.InitResult result = initHelper.getLastResult();
        // Only a successful INIT is stored in both maps; a failed result still sends its response.
        if (initHelper.getLastError() == 0) {
            initAuthToEncAuthRandom.put(result.initRandom, result.encryptedAuthRandom);
            encAuthRandomToClientData.put(result.encryptedAuthRandom, result.clientData);
        }
        transport.send(context, result.initResponse);
    }

    // Checks in two stages: the header against the configured certificates, then the full request
    // against the certificates and auth random saved for this session.
    private void processingAuth(Context context, final RequestWrapper<?> request) {
        authHelper.clear();
        authHelper.setSigner(signer);
        authHelper.setClientCertificates(serverCertificates);
        authHelper.checkHeader(request);
        if (authHelper.getLastError() != 0) {
            Log.w(context, TAG, String.format("Failed to create AUTH. Error:%d", authHelper.getLastError()));
            transport.send(context, authHelper.getLastResult().authResponse);
            return;
        }

        String encryptedAuthRandom = request.getHead().getAuth();

        // An unknown or older-than-eight-hours init gets a need-init reply before the session is
        // looked up, so clientData below is never null.
        if (!initActual(encryptedAuthRandom)) {
            Log.d(context, TAG, "Failed to check AUTH. Need reinit.");
            final byte[] notActualInit = authHelper.createNeedInitResponse(request);
            transport.send(context, notActualInit);
            return;
        }

        ClientData clientData = encAuthRandomToClientData.get(encryptedAuthRandom);

        authHelper.setClientCertificates(clientData.getCertificates());
        authHelper.setAuthRandom(clientData.getAuthRandom());
        authHelper.checkRequest(request);
        if (authHelper.getLastError() != 0) {
            Log.w(context, TAG, String.format("Failed to setup payload AUTH. Error:%d", authHelper.getLastError()));
            transport.send(context, authHelper.getLastResult().authResponse);
            return;
        }

        // While the last AUTH is fresh, a request with the same id (ignoring case) gets the stored
        // response again and no new xchg random is made.
        if (authActual(encryptedAuthRandom)) {
            String id = request.getHead().getId();

            if (id.compareToIgnoreCase(clientData.getLastAuthId()) == 0) {
                Log.d(context, TAG, String.format("Get AUTH request with the same id:%s", id));
                transport.send(context, clientData.getLastAuthResponse());
                return;
            }
        }

        authHelper.processAuth(request);
        final AuthHelper.AuthResult result = authHelper.getLastResult();
        // On success, records the response, time, id and xchg random, and indexes the session
        // under the new encrypted xchg random in both xchg maps, which the XCHG and data exchange
        // paths need.
        if (authHelper.getLastError() == 0) {
            clientData.setLastAuthResponse(result.authResponse);
            clientData.setLastAuth(System.currentTimeMillis());
            clientData.setLastAuthId(request.getHead().getId());
            clientData.setXchgRandom(result.xchgRandom);
            encXchgRandomToClientData.put(result.encryptedXchgRandom, clientData);
            encXchgRandomToEncAuthRandom.put(result.encryptedXchgRandom, encryptedAuthRandom);
        }

        transport.send(context, result.authResponse);
    }

    // Runs on the handler thread. Every outcome is stored in responseForRequest, not sent, and is
    // delivered when the client polls again.
    private void processingXchg(Context context, RequestWrapper<?> request) {
        xchgHelper.clear();
        xchgHelper.setSigner(signer);

        // The head auth is the encrypted xchg random; it is the storage key even when the header
        // check fails.
        String encryptedXchgRandom = request.getHead().getAuth();
        xchgHelper.checkHeader(request);
        if (xchgHelper.getLastError() != 0) {
            Log.w(context, TAG, String.format("Failed to check auth header on XCHG. Error:%d", xchgHelper.getLastError()));
            storeResponse(encryptedXchgRandom, xchgHelper.getLastResult().getResponseWrapper());
            return;
        }

        ClientData clientData = encXchgRandomToClientData.get(encryptedXchgRandom);
        String encryptedAuthRandom = encXchgRandomToEncAuthRandom.get(encryptedXchgRandom);

        // An unknown token has no session to record on, so only the stored need-init reply exists.
        if (clientData == null) {
            Log.e(context, TAG, "Failed to process XCHG. Force INIT.");
            storeResponse(encryptedXchgRandom, xchgHelper.createNeedInitResponse(request));
            return;
        }

        // For an expired init or auth, the reply is saved on clientData along with the id, so
        // responseForRequest matches the next poll with that id and returns the stored reply.
        if (!initActual(encryptedAuthRandom)) {
            Log.d(context, TAG, "Failed to check actual init on XCHG. Need re-init.");
            clientData.setLastResponse(xchgHelper.createNeedInitResponse(request));
            clientData.setLastRequestId(request.getHead().getId());
            storeResponse(encryptedXchgRandom, xchgHelper.createNeedInitResponse(request));
            return;
        }

        if (!authActual(encryptedAuthRandom)) {
            Log.d(context, TAG, "Failed to check avtual auth on XCHG. Need re-auth.");
            clientData.setLastResponse(xchgHelper.createNeedAuthResponse(request));
            clientData.setLastRequestId(request.getHead().getId());
            storeResponse(encryptedXchgRandom, xchgHelper.createNeedAuthResponse(request));
            return;
        }

        // Pending host input takes priority over the signature check: the client is told to do a
        // data exchange first.
        if(hostCommandExecuter != null && hostCommandExecuter.getDataIn() != null) {
            Log.d(context, TAG, "Failed to check dataIn on XCHG. Need data exchange.");
            clientData.setLastResponse(xchgHelper.createNeedExchange(request));
            clientData.setLastRequestId(request.getHead().getId());
            storeResponse(encryptedXchgRandom, xchgHelper.createNeedExchange(request));
            return;
        }

        xchgHelper.setXchgRandom(clientData.getXchgRandom());
        xchgHelper.checkRequest(request);
        if (xchgHelper.getLastError() != 0) {
            Log.w(context, TAG, "Failed to check request XCHG. Bad signature.");
            clientData.setLastResponse(xchgHelper.getLastResult().getResponseWrapper());
            clientData.setLastRequestId(request.getHead().getId());
            storeResponse(encryptedXchgRandom, xchgHelper.getLastResult().getResponseWrapper());
            return;
        }

        // Reaching this point with the last processed id means the poll path did not return the
        // cached answer, so the session is forced back to INIT.
        if (responseActual(encryptedXchgRandom)) {
            if (request.getHead().getId().compareToIgnoreCase(clientData.getLastRequestId()) == 0) {
                Log.e(context, TAG, "Get XCHG with ID which already has been proccessed. Must be proccessed in processingRequest. Force INIT");
                storeResponse(encryptedXchgRandom, xchgHelper.createNeedInitResponse(request));
                return;
            }
        }

        // xchg hands the request to requestReceiver; the result is saved on clientData and in
        // responseForRequest, and both are needed for the next poll with the same id to return it.
        xchgHelper.xchg(context, request, requestReceiver, clientVersion, clientASAPVersion);
        clientData.setLastResponse(xchgHelper.getLastResult().getResponseWrapper());
        clientData.setLastRequestId(request.getHead().getId());
        storeResponse(encryptedXchgRandom, xchgHelper.getLastResult().getResponseWrapper());
    }

    // Header, signature, data-exchange and session-state failure replies are all sent directly.
    private void processingGetDataExchange(Context context, RequestWrapper<?> request) {
        // Marks the shared helper for the GET direction; it uses the same order of checks as SET,
        // with each reply sent at once.
        dataExchangeHelper.clear();
        dataExchangeHelper.setSigner(signer);
        dataExchangeHelper.setIsGetData(true);

        dataExchangeHelper.checkHeader(request);
        if (dataExchangeHelper.getLastError() != 0) {
            Log.w(context, TAG, String.format("Failed to check auth header on GETDATAEXHANGE. Error:%d", dataExchangeHelper.getLastError()));
            transport.send(context, dataExchangeHelper.getLastResult().getResponseWrapper().getBytes());
            return;
        }

        String encryptedXchgRandom = request.getHead().getAuth();
        ClientData clientData = encXchgRandomToClientData.get(encryptedXchgRandom);
        String encryptedAuthRandom = encXchgRandomToEncAuthRandom.get(encryptedXchgRandom);

        // Without a session for the token, the client is sent back to INIT.
        if (clientData == null) {
            Log.e(context, TAG, "Failed to process GETDATAEXHANGE. Force INIT.");
            transport.send(context, dataExchangeHelper.createNeedInitResponse(request).getBytes());
            return;
        }

        if (!initActual(encryptedAuthRandom)) {
            Log.d(context, TAG, "Failed to check actual init on XCHG. Need re-init.");
            clientData.setLastResponse(dataExchangeHelper.createNeedInitResponse(request));
            clientData.setLastRequestId(request.getHead().getId());
            transport.send(context, dataExchangeHelper.createNeedInitResponse(request).getBytes());
            return;
        }

        if (!authActual(encryptedAuthRandom)) {
            Log.d(context, TAG, "Failed to check actual auth on GETDATAEXHANGE. Need re-auth.");
            clientData.setLastResponse(dataExchangeHelper.createNeedAuthResponse(request));
            clientData.setLastRequestId(request.getHead().getId());
            transport.send(context, dataExchangeHelper.createNeedAuthResponse(request).getBytes());
            return;
        }

        // No executer, or an executer with no pending dataIn, means there is nothing to fetch.
        if (hostCommandExecuter == null) {
            Log.d(context, TAG, "Failed to check actual GETDATAEXHANGE. Not need exchange.");
            transport.send(context, dataExchangeHelper.createNotNeedExchange(request).getBytes());
            return;
        }

        if(hostCommandExecuter.getDataIn() == null) {
            Log.d(context, TAG, "Failed to check actual GETDATAEXHANGE. Not need exchange.");
            transport.send(context, dataExchangeHelper.createNotNeedExchange(request).getBytes());
            return;
        }

        // The signature is checked only after the session and pending-data checks pass, using the
        // session's xchg random.
        dataExchangeHelper.setXchgRandom(clientData.getXchgRandom());
        dataExchangeHelper.checkRequest(request);
        if (dataExchangeHelper.getLastError() != 0) {
            Log.w(context, TAG, "Failed to check request GETDATAEXHANGE. Bad signature.");
            transport.send(context, dataExchangeHelper.getLastResult().getResponseWrapper().getBytes());
            return;
        }

        // The pending host dataIn goes into the reply built by the helper.
        dataExchangeHelper.dataExchange(context, request, hostCommandExecuter.getDataIn(), clientVersion);
        transport.send(context, dataExchangeHelper.getLastResult().getResponseWrapper().getBytes());
    }

    private void processingSetDataExchange(Context context, RequestWrapper<?> request) {
        dataExchangeHelper.clear();
        dataExchangeHelper.setSigner(signer);
        // The SET direction: the client returns HTTP data that is passed on to the host executer.
        dataExchangeHelper.setIsGetData(false);

        dataExchangeHelper.checkHeader(request);
        if (dataExchangeHelper.getLastError() != 0) {
            Log.w(context, TAG, String.format("Failed to check auth header on SETDATAEXHANGE. Error:%d", dataExchangeHelper.getLastError()));
            transport.send(context, dataExchangeHelper.getLastResult().getResponseWrapper().getBytes());
            return;
        }

        String encryptedXchgRandom = request.getHead().getAuth();
        ClientData clientData = encXchgRandomToClientData.get(encryptedXchgRandom);
        String encryptedAuthRandom = encXchgRandomToEncAuthRandom.get(encryptedXchgRandom);

        if (clientData == null) {
            Log.e(context, TAG, "Failed to process SETDATAEXHANGE. Force INIT.");
            transport.send(context, dataExchangeHelper.createNeedInitResponse(request).getBytes());
            return;
        }

        if (!initActual(encryptedAuthRandom)) {
            Log.d(context, TAG, "Failed to check actual init on SETDATAEXHANGE. Need re-init.");
            clientData.setLastResponse(dataExchangeHelper.createNeedInitResponse(request));
            clientData.setLastRequestId(request.getHead().getId());
            transport.send(context, dataExchangeHelper.createNeedInitResponse(request).getBytes());
            return;
        }

        if (!authActual(encryptedAuthRandom)) {
            Log.d(context, TAG, "Failed to check avtual auth on SETDATAEXHANGE. Need re-auth.");
            clientData.setLastResponse(dataExchangeHelper.createNeedAuthResponse(request));
            clientData.setLastRequestId(request.getHead().getId());
            transport.send(context, dataExchangeHelper.createNeedAuthResponse(request).getBytes());
            return;
        }

        // As in the GET path, no executer or no pending input means no exchange is needed.
        if(hostCommandExecuter == null || hostCommandExecuter.getDataIn() == null) {
            Log.d(context, TAG, "Failed to check avtual auth on GETDATAEXHANGE. Not need exchange.");
            transport.send(context, dataExchangeHelper.createNotNeedExchange(request).getBytes());
            return;
        }

        dataExchangeHelper.setXchgRandom(clientData.getXchgRandom());
        dataExchangeHelper.checkRequest(request);
        if (dataExchangeHelper.getLastError() != 0) {
            Log.w(context, TAG, "Failed to check request SETDATAEXHANGE. Bad signature.");
            transport.send(context, dataExchangeHelper.getLastResult().getResponseWrapper().getBytes());
            return;
        }

        // The helper's reply is built first; if reading the body then fails, a data exchange
        // response carrying the exception code is sent instead.
        dataExchangeHelper.dataExchange(context, request, hostCommandExecuter.getDataIn(), clientVersion);
        SetDataExchangeRequest r;
        try {
            r = new FieldsDeserializer().deserialize(request, SetDataExchangeRequest.class);
        } catch (ASAPException e) {
            transport.send(context, dataExchangeHelper.createDataExchangeResponse(request, null, e.getCode()).getBytes());
            return;
        }
        // A parsed body gives its HTTP bytes and HTTP error to the executer in a HostData whose
        // first three strings are empty.
        if(r != null) {
            hostCommandExecuter.setDataOut(new HostData("", "", "", r.getHttpDataBytes(), r.getHttpError()));
        }
        transport.send(context, dataExchangeHelper.getLastResult().getResponseWrapper().getBytes());
    }

    // True only if both steps of the lookup succeed: auth random to encrypted auth random, then
    // encrypted auth random to a session.
    private boolean initCompleted(String authRandom) {
        String encAuthRandom = initAuthToEncAuthRandom.get(authRandom);
        return encAuthRandom != null && encAuthRandomToClientData.containsKey(encAuthRandom);
    }

    // A null or unknown key gives false. With lastInit 0, a now of 28,800,000 is still fresh and
    // 28,800,001 is not.
    private boolean initActual(String encAuthRandom) {
        ClientData clientData = encAuthRandomToClientData.get(encAuthRandom);
        if (clientData != null) {
            if ((System.currentTimeMillis() - clientData.getLastInit()) <= INIT_LIFETIME) {
                return true;
            }
        }
        return false;
    }

    // The same age test as initActual, measured from the session's last AUTH time.
    private boolean authActual(String encAuthRandom) {
        if (encAuthRandomToClientData.containsKey(encAuthRandom)) {
            ClientData clientData = encAuthRandomToClientData.get(encAuthRandom);
            if (clientData != null) {
                if ((System.currentTimeMillis() - clientData.getLastAuth()) <= AUTH_LIFETIME) {
                    return true;
                }
            }
        }
        return false;
    }

    // True once any XCHG outcome has been saved on the session behind this token.
    private boolean responseActual(String encXchgRandom) {
        ClientData clientData = encXchgRandomToClientData.get(encXchgRandom);
        return clientData != null && clientData.getLastResponse() != null;
    }

    // Decides in order: a stored answer whose id matches the session's last request id (ignoring
    // case); otherwise need-exchange if the host has pending input; need-init if the token has no
    // session; else a WaitResponse with code 0, signed with the session's xchg random. A cached
    // need-exchange answer is removed as it is returned, so it is delivered only once.
    private ResponseWrapper<?> responseForRequest(RequestWrapper<?> request) {
        String encryptedXchgRandom = request.getHead().getAuth();
        ResponseWrapper lastResponse;
        synchronized (responseForRequest) {
            lastResponse = responseForRequest.get(encryptedXchgRandom);
        }
        ClientData clientData = encXchgRandomToClientData.get(encryptedXchgRandom);
        String id = request.getHead().getId();
        android.util.Log.v(TAG, "id:" + id);

        if (lastResponse != null && clientData != null &&
                id.compareToIgnoreCase(clientData.getLastRequestId()) == 0) {
            android.util.Log.v(TAG, "HAS ANSWER");
            if(isNeedExchangeResponse(lastResponse)) {
                synchronized (responseForRequest) {
                    responseForRequest.remove(encryptedXchgRandom);
                }
            }
            return lastResponse;
        }

        XchgHelper pollHelper = new XchgHelper();
        pollHelper.setSigner(signer);

        if(hostCommandExecuter != null && hostCommandExecuter.getDataIn() != null) {
            android.util.Log.v(TAG, "need excute exchange");
            return pollHelper.createNeedExchange(request);
        }

        if (clientData == null) {
            return pollHelper.createNeedInitResponse(request);
        }

        pollHelper.setXchgRandom(clientData.getXchgRandom());
        return pollHelper.createXchgResponse(request, new WaitResponse(), 0);
    }

    // A request is not new if one of the last remembered requests has the same id and auth (or body)
    private boolean isNew(Context context, RequestWrapper<?> request) {
        // Not new if a remembered request has the same id and either the same head auth or the
        // same body text. For example, id "7" with a different auth but an identical body still
        // counts as a repeat.
        for (RequestWrapper<?> r : requests) {
            if (r.getHead().getAuth().equals(request.getHead().getAuth()) &&
                    r.getHead().getId().equals(request.getHead().getId())) {
                return false;
            } else if (r.getBody().toString().equals(request.getBody().toString()) &&
                    r.getHead().getId().equals(request.getHead().getId())) {
                Log.w(context, TAG, "The verifying of new request by AUTH is failed. Has been verified by BODY and ID.");
                return false;
            }
        }
        return true;
    }

    // Keeps only the two latest requests; adding a third drops the oldest.
    private void addNew(Context context, RequestWrapper<?> request) {
        Log.d(context, TAG, "ADD new request + " + request.getBody().toString());
        requests.addLast(request);
        if (requests.size() > 2) {
            requests.removeFirst();
        }
    }

    // Compares the tail error code of the response with the need-exchange code.
    private boolean isNeedExchangeResponse(ResponseWrapper<?> response) {
        return response.getTail().getError() == ASAPRespCodes.NEED_EXCHANGE;
    }

    // A later outcome for the same token replaces the earlier one.
    private void storeResponse(String key, ResponseWrapper<?> response) {
        synchronized (responseForRequest) {
            responseForRequest.put(key, response);
        }
    }

    // Each call makes a Handler on the worker looper, so queued XCHG requests run one at a time in
    // the order they were posted.
    private void post(final Context context, final RequestWrapper<?> request) {
        new Handler(thread.getLooper()).post(() -> processingXchg(context, request));
    }
}
