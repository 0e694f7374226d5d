/*
 * Receives protocol requests on one background looper thread and answers each through the
 * configured transport, taking a client through INIT, then AUTH, then XCHG or a data-exchange
 * state. processingInit records which encrypted auth random belongs to an init random, together
 * with its ClientData. processingAuth looks that session up by the head's auth value and, on
 * success, registers an encrypted xchg random that points to the same ClientData and auth key. The
 * later stages look the session up by that xchg random. Every stage re-checks the init and auth
 * lifetimes and resends the stored response when the same request id repeats. The signer,
 * certificate chain and transport must be set before requests arrive, because every handler signs
 * and replies through them.
 */
package com.torrovik.asap.server;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.torrovik.asap.ASAPConfig;
import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.ASAPTransport;
import com.torrovik.asap.DefaultAndroidTransport;
import com.torrovik.asap.DefaultSignerV2;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.IncorrectCertChainException;
import com.torrovik.asap.exception.IncorrectKeyException;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.HostData;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.SetDataExchangeRequest;
import com.torrovik.asap.utils.HexUtils;
import com.torrovik.asap.utils.crypto.RSAUtils;
import com.torrovik.asap.utils.crypto.X509Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.Certificate;

public class ServerSync {

  /**
   * Both lifetimes are in milliseconds: 8*60*60*1000 = 28,800,000 ms, or eight hours. initActual
   * and authActual compare against them, and past that age the client gets a need-init or
   * need-auth reply.
   */
  private final static long INIT_LIFETIME = 8 * 60 * 60 * 1000;
  private final static long AUTH_LIFETIME = 8 * 60 * 60 * 1000;

  /**
   * Started in the constructor; each posted request runs on its looper, so requests are handled
   * one at a time in the order they were posted.
   */
  private final HandlerThread thread = new HandlerThread("queue_snc");

  private List<Certificate> serverCertificates;

  private RSAPrivateKey privateKey;

  /**
   * Maps an init random (the INIT head's auth) to the encrypted auth random created by init, which
   * in turn keys encAuthRandomToClientData; AUTH requests carry that encrypted auth random as
   * their head auth.
   */
  private final HashMap<String, String> initAuthToEncAuthRandom = new HashMap<>();
  private final HashMap<String, ClientData> encAuthRandomToClientData = new HashMap<>();
  /**
   * Filled by a successful auth: the encrypted xchg random, carried as head auth by XCHG and
   * data-exchange requests, maps to the same ClientData object stored under the auth key, so
   * updates through either map are shared.
   */
  private final HashMap<String, ClientData> encXchgRandomToClientData = new HashMap<>();

  /**
   * Links an xchg key back to its auth key, because the init and auth lifetime checks are indexed
   * by the auth key only.
   */
  private final HashMap<String, String> encXchgRandomToEncAuthRandom = new HashMap<>();

  private ASAPSigner signer;

  private ASAPTransport transport;

  private RequestReceiver requestReceiver;

  private HostCommandExecuter hostCommandExecuter;

  /**
   * Starts true, so stopped() reports not running until start() or restart() is called; reads and
   * writes go through lock.
   */
  private boolean stopped = true;
  private final Object lock = new Object();

  private final InitHelper initHelper = new InitHelper();
  private final AuthHelper authHelper = new AuthHelper();
  private final XchgHelper xchgHelper = new XchgHelper();
  private final DataExchangeHelper dataExchangeHelper = new DataExchangeHelper();

  private String clientVersion;
  private String clientASAPVersion;

  private static ServerSync ourInstance;

  /**
   * Lazily creates the one shared instance; the context argument is not stored.
   */
  public static ServerSync getInstance(Context context) {
    if(ourInstance == null) {
      ourInstance = new ServerSync(context);
    }
    return  ourInstance;
  }

  private ServerSync(Context context) {
    stopped = true;
    thread.start();
  }

  /**
   * If parsing throws IncorrectKeyException, neither privateKey nor signer is changed.
   */
  public void setPrivateKey(String privateKeyPEM) throws IncorrectKeyException {
    privateKey = RSAUtils.privateKeyFromPem(privateKeyPEM);
    signer = new DefaultSignerV2(privateKey);
  }

  /**
   * Replaces the signer with an external one and drops any key loaded earlier by setPrivateKey.
   */
  public void setSigner(ASAPSigner signer) {
    this.signer = signer;
    privateKey = null;
  }

  public void setClientVersions(String clientVersion, String clientASAPVersion) {
    this.clientVersion = clientVersion;
    this.clientASAPVersion = clientASAPVersion;
  }

  public void setCertChain(String encodedChain) throws IncorrectCertChainException {
    serverCertificates = X509Utils.certificatesFromPem(encodedChain);
  }

  public void setTransport(ASAPTransport transport) {
    this.transport = transport;
  }

  public void setHostCommandExecuter(HostCommandExecuter hostCommandExecuter) {
    this.hostCommandExecuter = hostCommandExecuter;
  }

  /**
   * Hex strings of raw request bytes that are queued or still being handled; used to drop exact
   * duplicates.
   */
  private HashSet<String> requests = new HashSet<>();

  /**
   * Takes effect only when currently stopped; while running it returns early and the earlier
   * receiver stays in place. XCHG requests are dispatched to this receiver.
   */
  public void start(RequestReceiver requestReceiver) {
    if(!this.stopped()) {
      return;
    }
    synchronized (lock) {
      stopped = false;
    }
    this.requestReceiver = requestReceiver;
  }

  /**
   * Marks running again without touching the receiver, so the one given to start() keeps serving
   * XCHG.
   */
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

  /**
   * Besides dropping sessions, empties the certificate list in place; the field still refers to
   * that now-empty list until setCertChain replaces it.
   */
  public void clear() {
    reset();
    if(serverCertificates != null) {
      serverCertificates.clear();
    }
  }

  /**
   * Forgets every session and queued-request key; clients must repeat INIT because every later
   * stage finds its ClientData through these maps.
   */
  public void reset() {
    requests.clear();
    initAuthToEncAuthRandom.clear();
    encAuthRandomToClientData.clear();
    encXchgRandomToClientData.clear();
    encXchgRandomToEncAuthRandom.clear();
  }

  /**
   * With the intent transport, the request XML is handed to the transport before dispatch. The
   * head state then picks the handler, and an unknown state sends no reply.
   */
  private void processingRequest(Context context, RequestWrapper<?> requestWrapper) throws ASAPException {
    if(ASAPConfig.getTransportType() == ASAPTransport.Type.INTENT) {
      if((transport instanceof DefaultAndroidTransport)) {
        ((DefaultAndroidTransport)transport).setClientData(requestWrapper.toXmlString().getBytes());
      }
    }

    switch (requestWrapper.getHead().getState()) {
      case INIT:
        processingInit(context, requestWrapper);
        break;
      case AUTH:
        processingAuth(context, requestWrapper);
        break;
      case XCHG:
        processingXchg(context, requestWrapper);
        break;
      case GETDATAEXCHANGE:
        processingGetDataExchange(context, requestWrapper);
        break;
      case SETDATAEXCHANGE:
        processingSetDataExchange(context, requestWrapper);
        break;
      default:
        break;
    }
  }

  /**
   * The hex of the raw bytes is the duplicate key: identical bytes posted twice before the first
   * finishes give the same key, so the second call returns without queuing. The key is removed
   * only when processing returns normally; if ASAPException escapes, the key stays and the same
   * bytes are skipped until reset().
   */
  public void processingRequest(Context context, byte[] json, RequestWrapper<?> requestWrapper) throws ASAPException {

    String request = HexUtils.bytesToHexString(json);

    // skip a request that is already queued
    if (requests.contains(request)) return;
    requests.add(request);

    // A new Handler is created per call, but all are bound to the same looper, so ordering follows
    // post order.
    Handler handler = new Handler(thread.getLooper());

    handler.post(() -> {
      try {
        processingRequest(context, requestWrapper);
        requests.remove(request);
      } catch (ASAPException e) {
        e.printStackTrace();
      }
    });

  }

  /**
   * Without an executer, or with no pending host data, the client is told no exchange is needed.
   * Otherwise the checks run in this order: header, init lifetime, auth lifetime, then signature
   * under the session's xchg random. Any failed check replies at once and stops. Only after all
   * pass is getDataIn() passed to dataExchange.
   */
  private void processingGetDataExchange(Context context, RequestWrapper<?> requestWrapper) {
    if(hostCommandExecuter == null) {
      ResponseWrapper responseWrapper = dataExchangeHelper.createNotNeedExchange(requestWrapper);
      transport.send(context, responseWrapper.getBytes());
      return;
    }

    // clear() drops the helper's signer, so setSigner must follow it for every request.
    dataExchangeHelper.clear();
    dataExchangeHelper.setSigner(signer);

    dataExchangeHelper.setIsGetData(true);

    dataExchangeHelper.checkHeader(requestWrapper);
    if (dataExchangeHelper.getLastError() != 0) {
      transport.send(context, dataExchangeHelper.getLastResult().getResponseWrapper().getBytes());
      return;
    }

    // Here the head auth is the encrypted xchg random. An unknown value gives null ClientData and
    // a null auth key, and initActual(null) returns false, so the need-init reply goes out before
    // clientData is dereferenced.
    String encXchgRandomStr = requestWrapper.getHead().getAuth();
    ClientData clientData = encXchgRandomToClientData.get(encXchgRandomStr);
    String encAuthRandomStr = encXchgRandomToEncAuthRandom.get(encXchgRandomStr);

    if (!initActual(encAuthRandomStr)) {
      ResponseWrapper responseWrapper =  dataExchangeHelper.createNeedInitResponse(requestWrapper);
      transport.send(context, responseWrapper.getBytes());
      return;
    }

    if (!authActual(encAuthRandomStr)) {
      ResponseWrapper responseWrapper =  dataExchangeHelper.createNeedAuthResponse(requestWrapper);
      transport.send(context, responseWrapper.getBytes());
      return;
    }

    if(hostCommandExecuter.getDataIn() == null) {
      ResponseWrapper responseWrapper = dataExchangeHelper.createNotNeedExchange(requestWrapper);
      transport.send(context, responseWrapper.getBytes());
      return;
    }

    dataExchangeHelper.setXchgRandom(clientData.getXchgRandom());

    dataExchangeHelper.checkRequest(requestWrapper);
    if (dataExchangeHelper.getLastError() != 0) {
      transport.send(context, dataExchangeHelper.getLastResult().getResponseWrapper().getBytes());
      return;
    }

    dataExchangeHelper.dataExchange(context, requestWrapper, hostCommandExecuter.getDataIn(), clientVersion);

    DataExchangeHelper.DataExchangeResult result = dataExchangeHelper.getLastResult();
    int error = dataExchangeHelper.getLastError();
    transport.send(context, result.getResponseWrapper().getBytes());
  }

  /**
   * Uses the same check order as the GET path but does not require pending host data, and passes
   * null as outgoing data. After the helper builds its reply, the body is deserialized as
   * SetDataExchangeRequest. If that fails, an error reply with the exception's code is sent
   * instead, and setDataOut is not called.
   */
  private void processingSetDataExchange(Context context, RequestWrapper<?> requestWrapper) {
    if(hostCommandExecuter == null) {
      ResponseWrapper responseWrapper = dataExchangeHelper.createNotNeedExchange(requestWrapper);
      transport.send(context, responseWrapper.getBytes());
      return;
    }

    dataExchangeHelper.clear();
    dataExchangeHelper.setSigner(signer);

    dataExchangeHelper.setIsGetData(false);

    dataExchangeHelper.checkHeader(requestWrapper);
    if (dataExchangeHelper.getLastError() != 0) {
      transport.send(context, dataExchangeHelper.getLastResult().getResponseWrapper().getBytes());
      return;
    }

    String encXchgRandomStr = requestWrapper.getHead().getAuth();
    ClientData clientData = encXchgRandomToClientData.get(encXchgRandomStr);
    String encAuthRandomStr = encXchgRandomToEncAuthRandom.get(encXchgRandomStr);

    if (!initActual(encAuthRandomStr)) {
      ResponseWrapper responseWrapper =  dataExchangeHelper.createNeedInitResponse(requestWrapper);
      transport.send(context, responseWrapper.getBytes());
      return;
    }

    if (!authActual(encAuthRandomStr)) {
      ResponseWrapper responseWrapper =  dataExchangeHelper.createNeedAuthResponse(requestWrapper);
      transport.send(context, responseWrapper.getBytes());
      return;
    }

    dataExchangeHelper.setXchgRandom(clientData.getXchgRandom());

    dataExchangeHelper.checkRequest(requestWrapper);
    if (dataExchangeHelper.getLastError() != 0) {
      transport.send(context, dataExchangeHelper.getLastResult().getResponseWrapper().getBytes());
      return;
    }

    dataExchangeHelper.dataExchange(context, requestWrapper, null, clientVersion);

    DataExchangeHelper.DataExchangeResult result = dataExchangeHelper.getLastResult();
    int error = dataExchangeHelper.getLastError();

    SetDataExchangeRequest setDataExchangeRequest;
    try {
        FieldsDeserializer deserializer = new FieldsDeserializer();
        setDataExchangeRequest = deserializer.deserialize(requestWrapper, SetDataExchangeRequest.class);
    } catch (ASAPException e) {
      ResponseWrapper errorResponse = dataExchangeHelper.createDataExchangeResponse(requestWrapper, null, e.getCode());
      transport.send(context, errorResponse.getBytes());
      return;
    }

    // The reply is sent first; the executer then receives the client's HTTP bytes and error, with
    // the other three HostData fields empty.
    transport.send(context, result.getResponseWrapper().getBytes());
    if(setDataExchangeRequest != null) hostCommandExecuter.setDataOut(new HostData(
            "",
            "",
            "",
            setDataExchangeRequest.getHttpDataBytes(),
            setDataExchangeRequest.getHttpError()
            ));
  }

  /**
   * The head auth is the client's init random. If that random already has a live session and the
   * request id equals the last init id, the stored init response is resent and no new session is
   * made. Otherwise processInit builds one, and it is registered in both maps only when the error
   * is zero. The reply is sent either way.
   */
  private void processingInit(Context context, RequestWrapper<?> requestWrapper) {
    Log.d("asap !!!!!!!!", "processingInit");
    initHelper.clear();
    initHelper.setServerCertificates(serverCertificates);
    initHelper.setSigner(signer);

    initHelper.checkRequest(requestWrapper);
    if (initHelper.getLastError() != 0) {
      transport.send(context, initHelper.getLastResult().initResponse);
      return;
    }

    InitHelper.InitResult result;
    String initRandomStr = requestWrapper.getHead().getAuth();
    String encAuthRandomStr = initAuthToEncAuthRandom.get(requestWrapper.getHead().getAuth());
    if (initCompleted(initRandomStr) && initActual(encAuthRandomStr)) {
      String id = requestWrapper.getHead().getId();
      ClientData clientData = encAuthRandomToClientData.get(encAuthRandomStr);
      // The comparison ignores case, so ids that differ only in letter case count as a repeat.
      if (id.compareToIgnoreCase(clientData.getLastInitId()) == 0) {
        transport.send(context, clientData.getLastInitResponse());
        return;
      }
    }

    initHelper.processInit(requestWrapper);
    result = initHelper.getLastResult();

    if (initHelper.getLastError() == 0) {
      initAuthToEncAuthRandom.put(result.initRandom, result.encryptedAuthRandom);
      encAuthRandomToClientData.put(result.encryptedAuthRandom, result.clientData);
    }

    transport.send(context, result.initResponse);
  }

  /**
   * The header check runs with the server chain set as client certificates. Before the body check,
   * these are replaced by the chain and auth random recorded for this session at init.
   */
  private void processingAuth(Context context, RequestWrapper<?> requestWrapper) {
    authHelper.clear();
    authHelper.setSigner(signer);
    authHelper.setClientCertificates(serverCertificates);

    // verify header only
    authHelper.checkHeader(requestWrapper);
    if (authHelper.getLastError() != 0) {
      transport.send(context, authHelper.getLastResult().authResponse);
      return;
    }

    // The head auth here is the encrypted auth random produced by init.
    String encAuthRandomStr = requestWrapper.getHead().getAuth();
    if (!initActual(encAuthRandomStr)) {
      transport.send(context, authHelper.createNeedInitResponse(requestWrapper));
      return;
    }

    ClientData clientData = encAuthRandomToClientData.get(encAuthRandomStr);

    authHelper.setClientCertificates(clientData.getCertificates());
    authHelper.setAuthRandom(clientData.getAuthRandom());

    // verify body
    authHelper.checkRequest(requestWrapper);
    if (authHelper.getLastError() != 0) {
      transport.send(context, authHelper.getLastResult().authResponse);
      return;
    }

    // A repeat of the last auth id within its lifetime replays the stored auth response after the
    // signature check, and no new xchg key is registered.
    if (authActual(encAuthRandomStr)) {
      if (requestWrapper.getHead().getId().compareToIgnoreCase(clientData.getLastAuthId()) == 0) {
        transport.send(context, clientData.getLastAuthResponse());
        return;
      }
    }

    authHelper.processAuth(requestWrapper);
    AuthHelper.AuthResult result = authHelper.getLastResult();

    // On success the shared ClientData records the time, id and xchg random, and the new encrypted
    // xchg random is added to both xchg maps. Xchg keys from earlier auths of this client stay in
    // the maps.
    if (authHelper.getLastError() == 0) {
      clientData.setLastAuthResponse(result.authResponse);
      clientData.setLastAuth(System.currentTimeMillis());
      clientData.setLastAuthId(requestWrapper.getHead().getId());
      clientData.setXchgRandom(result.xchgRandom);
      encXchgRandomToClientData.put(result.encryptedXchgRandom, clientData);
      encXchgRandomToEncAuthRandom.put(result.encryptedXchgRandom, encAuthRandomStr);
    }
    transport.send(context, result.authResponse);
  }

  /**
   * Runs the header, init and auth checks first. If the executer has pending host data, the client
   * gets a need-exchange reply before any signature check. After that come the signature check, a
   * replay for a repeated id, and finally dispatch to the receiver.
   */
  private void processingXchg(Context context, RequestWrapper<?> requestWrapper) {
    xchgHelper.clear();
    xchgHelper.setSigner(signer);

    xchgHelper.checkHeader(requestWrapper);
    if (xchgHelper.getLastError() != 0) {
      transport.send(context, xchgHelper.getLastResult().getResponseWrapper().getBytes());
      return;
    }

    String encXchgRandomStr = requestWrapper.getHead().getAuth();
    ClientData clientData = encXchgRandomToClientData.get(encXchgRandomStr);
    String encAuthRandomStr = encXchgRandomToEncAuthRandom.get(encXchgRandomStr);
    if (!initActual(encAuthRandomStr)) {
      transport.send(context, xchgHelper.createNeedInitResponse(requestWrapper).getBytes());
      return;
    }

    if (!authActual(encAuthRandomStr)) {
      transport.send(context, xchgHelper.createNeedAuthResponse(requestWrapper).getBytes());
      return;
    }

    if(hostCommandExecuter != null) {
      if(hostCommandExecuter.getDataIn() != null) {
        transport.send(context, xchgHelper.createNeedExchange(requestWrapper).getBytes());
        return;
      }
    }

    xchgHelper.setXchgRandom(clientData.getXchgRandom());

    xchgHelper.checkRequest(requestWrapper);
    if (xchgHelper.getLastError() != 0)  {
      transport.send(context, xchgHelper.getLastResult().getResponseWrapper().getBytes());
      return;
    }

    // responseActual only confirms that a response is stored for this xchg key; the id comparison
    // decides whether it is replayed.
    if (responseActual(encXchgRandomStr)) {
      if (requestWrapper.getHead().getId().compareToIgnoreCase(clientData.getLastRequestId()) == 0) {
        transport.send(context, clientData.getLastResponse().getBytes());
        return;
      }
    }

    xchgHelper.xchg(context, requestWrapper, requestReceiver, clientVersion, clientASAPVersion);

    XchgHelper.XchgResult result = xchgHelper.getLastResult();

    // Only error-free responses are stored, so retrying a failed request with the same id
    // processes it again.
    if (xchgHelper.getLastError() == 0) {
      clientData.setLastResponse(result.getResponseWrapper());
      clientData.setLastRequestId(requestWrapper.getHead().getId());
    }
    transport.send(context, result.getResponseWrapper().getBytes());
  }

  /**
   * True when the init random is mapped and its auth key still has ClientData; it says nothing
   * about age.
   */
  private boolean initCompleted(String initRandomStr) {
    String encAuthRandomStr = initAuthToEncAuthRandom.get(initRandomStr);
    return encAuthRandomStr != null && encAuthRandomToClientData.containsKey(encAuthRandomStr);
  }

  /**
   * A null or unknown key gives false. For example, an init made nine hours ago gives 32,400,000 >
   * 28,800,000, so the result is false.
   */
  private boolean initActual(String encAuthRandomStr) {
    ClientData clientData = encAuthRandomToClientData.get(encAuthRandomStr);
    if (clientData == null) {
      return false;
    }
    long interval = System.currentTimeMillis() - clientData.getLastInit();
    return interval <= INIT_LIFETIME;
  }

  /**
   * Applies the same rule as initActual, but measures age from the ClientData's lastAuth value.
   */
  private boolean authActual(String encAuthRandomStr) {
    if (!encAuthRandomToClientData.containsKey(encAuthRandomStr)) {
      return false;
    }

    ClientData clientData = encAuthRandomToClientData.get(encAuthRandomStr);
    if (clientData == null) {
      return false;
    }

    long interval = System.currentTimeMillis() - clientData.getLastAuth();
    return interval <= AUTH_LIFETIME;
  }

  /**
   * Checks only that a response exists, not how old it is.
   */
  private boolean responseActual(String encXchgRandomStr) {
    ClientData clientData = encXchgRandomToClientData.get(encXchgRandomStr);
    return clientData != null && clientData.getLastResponse() != null;
  }
}
