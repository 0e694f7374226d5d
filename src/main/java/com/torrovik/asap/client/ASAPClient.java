/*
 * Runs a signed request/response session with a service in another app package. The caller first
 * supplies a certificate chain, a private key or signer, and a transport. Each request then runs
 * on an executor thread through a state machine: init, then auth, then exchange. Results go back
 * through the request's callback, and the synchronous execute blocks on a latch around that
 * callback. A lock-guarded in-progress flag admits one request at a time. The state, init data and
 * auth data persist between requests, so later requests skip init and auth until an error or
 * clear() resets them. An optional background thread sends ExchangeRequest repeatedly so that the
 * server's host-data calls reach a HostDataExchanger.
 */
package com.torrovik.asap.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.torrovik.asap.ASAPConfig;
import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.ASAPTransport;
import com.torrovik.asap.DefaultSigner;
import com.torrovik.asap.DefaultSignerV2;
import com.torrovik.asap.SignerFactory;
import com.torrovik.asap.client.exception.NeedAuthException;
import com.torrovik.asap.client.exception.NeedDataExchaneException;
import com.torrovik.asap.client.exception.NeedInitException;
import com.torrovik.asap.client.exception.NotNeedDataExchaneException;
import com.torrovik.asap.client.exception.NullInitException;
import com.torrovik.asap.client.exception.OtherRequestInProgressException;
import com.torrovik.asap.client.exception.XchgException;
import com.torrovik.asap.client.exception.XchgTimeoutException;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.IncorrectCertChainException;
import com.torrovik.asap.exception.IncorrectKeyException;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.GetDataExchangeResponse;
import com.torrovik.asap.protocol.HostData;
import com.torrovik.asap.protocol.ReformatRequestFields;
import com.torrovik.asap.protocol.ReformatResponseFields;
import com.torrovik.asap.protocol.request.ExchangeRequest;
import com.torrovik.asap.protocol.request.Request;
import com.torrovik.asap.protocol.response.ExchangeResponse;
import com.torrovik.asap.protocol.response.Response;
import com.torrovik.asap.utils.Log;
import com.torrovik.asap.utils.Preferences;
import com.torrovik.asap.utils.XMLUtils;
import com.torrovik.asap.utils.crypto.RSAUtils;
import com.torrovik.asap.utils.crypto.X509Utils;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.Certificate;

public class ASAPClient {

    /**
     * Replaces the static tag that every log call in this class passes, including calls made by
     * requests already running.
     */
    public static void setTag(final String tag) {
        ASAPClient.TAG = tag;
    }

    /**
     * NEED_INIT is the start state and the state after clear(). init() moves it to NEED_AUTH, and
     * auth() moves it to READY_XCHG or back to NEED_INIT. Exchange failures send it back to
     * NEED_INIT or NEED_AUTH.
     */
    private enum State {
        NEED_INIT, NEED_AUTH, READY_XCHG
    }

    public static final String clientVersion = "2.1";
    static final String protocolVersion = "0.2.5";
    /**
     * Joins the two versions with a colon, giving "0.2.5:2.1" for the values above.
     */
    static final String version = protocolVersion + ':' + clientVersion;

    public static final String[] serverSupportVer = new String[] {"2.0", "2.1"};

    private static final String ASAP_SERVER_CLASS_NAME = "com.sdk.common.CashboxService";
    private static final int MAX_INIT_TRY_COUNT = 3;
    private static final int MAX_AUTH_TRY_COUNT = 3;
    private static final int MAX_XCHG_TRY_COUNT = -1;
    private static String TAG = ASAPClient.class.getCanonicalName();

    public static final long TRANSACTION_TIMEOUT = 60000;
    /**
     * Static, so it is shared by every transaction. stop() sets it to end the running transaction
     * loop at its next iteration.
     */
    private static AtomicBoolean isComplete = new AtomicBoolean(false);

    private static final ASAPClient ourInstance = new ASAPClient();

    /**
     * Target package for startService(); openSettings() does not read it and launches a fixed
     * package instead.
     */
    private String ASAP_SERVER_PACKAGE = "com.torrovik.cardterminal";
    /**
     * Starts with a DefaultSigner holding no key; setPrivateKey or setSigner replaces it before a
     * real session.
     */
    private ASAPSigner signer = new DefaultSigner(null);
    private ASAPTransport transport = ASAPConfig.Client.getTransport();
    /**
     * Persists across requests, so only the first request, or one after a failure or clear(), pays
     * for init and auth.
     */
    private State currentState = State.NEED_INIT;
    private List<Certificate> clientCertificateChain;
    private RSAPrivateKey privateKey;
    private List<Certificate> serverCertificateChain;
    private Authenticator<Body.Field_V2> authenticator;
    private Initializer<Body.Field_V2> initializer;
    private Initializer.InitData initData;
    private Authenticator.AuthData authData;
    private Exchanger<Body.Field_V2, ?> exchanger;
    /**
     * Guarded by lock together with lastRequestProgress; it is set when a request is admitted and
     * cleared in the task's finally block or in waitResult.
     */
    private boolean requestInProgress;
    private String clientAppPackage = "";
    private String clientAppActivity = "";
    /**
     * Guards the in-progress flag, the last admitted request and the configuration fields written
     * by the setters.
     */
    private final Object lock = new Object();

    /**
     * Each executeOnly call submits one task, and a cached pool creates a thread when none is
     * idle.
     */
    ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();

    /**
     * True while the periodic exchange thread is alive; the thread clears it itself when its loop
     * ends.
     */
    private AtomicBoolean isStartExchange = new AtomicBoolean(false);
    /**
     * Polled by the periodic exchange thread between iterations; setting it ends the thread after
     * its current execute and sleep.
     */
    private AtomicBoolean isStopExchange = new AtomicBoolean(false);
    private Request lastRequestProgress = null;
    private HostDataExchanger hostDataExchanger;
    private Thread threadExchange = null;

    public static final String FINISH_ACTION = "com.torrovik.asap.client.ASAPClient.FINISH_ACTION";

    public String getAsapServerPackage() {
        return ASAP_SERVER_PACKAGE;
    }

    public void setAsapServerPackage(final String asapServerPackage) {
        this.ASAP_SERVER_PACKAGE = asapServerPackage;
    }

    public static ASAPClient getInstance() {
        return ourInstance;
    }

    protected ASAPClient() {
        // do nothing
    }

    public void setClientAppPackage(String clientAppPackage) {
        this.clientAppPackage = clientAppPackage;
    }

    public void setClientAppActivity(String clientAppActivity) {
        this.clientAppActivity = clientAppActivity;
    }

    /**
     * Validates the chain before taking the lock, so an invalid chain throws and leaves the stored
     * chain unchanged.
     */
    public void setCertChain(List<Certificate> cerChain) throws IncorrectCertChainException, OtherRequestInProgressException {
        checkRequestInProgress();
        X509Utils.checkChainValid(cerChain);
        synchronized (lock) {
            clientCertificateChain = cerChain;
        }
    }

    /**
     * Stores the parsed chain first and then validates it; on failure the field is set to null, so
     * the earlier chain is lost as well.
     */
    public void setCertChain(String cerChainPem) throws IncorrectCertChainException, OtherRequestInProgressException {
        checkRequestInProgress();
        synchronized (lock) {
            clientCertificateChain = X509Utils.certificatesFromPem(cerChainPem);
            try {
                X509Utils.checkChainValid(clientCertificateChain);
            } catch (IncorrectCertChainException e) {
                clientCertificateChain = null;
                throw (e);
            }
        }
    }

    /**
     * Chooses the signer class by comparing the fixed clientVersion with the SignerFactory version
     * constants. If neither matches, the key is stored but the signer stays as it was.
     */
    public void setPrivateKey(RSAPrivateKey key) throws OtherRequestInProgressException {
        checkRequestInProgress();
        synchronized (lock) {
            privateKey = key;
            if (clientVersion.compareTo(SignerFactory.VERSION_RSA_ENCRYPT) == 0) {
                signer = new DefaultSigner(key);
            } else if (clientVersion.compareTo(SignerFactory.VERSION_RSA_SHA1_SIGN) == 0) {
                signer = new DefaultSignerV2(key);
            }
        }
    }

    /**
     * Same signer choice as the key-object overload. A PEM that fails to parse sets privateKey to
     * null, while the previous signer is kept.
     */
    public void setPrivateKey(String keyPem) throws IncorrectKeyException, OtherRequestInProgressException {
        checkRequestInProgress();
        synchronized (lock) {
            try {
                privateKey = RSAUtils.privateKeyFromPem(keyPem);
                if (clientVersion.compareTo(SignerFactory.VERSION_RSA_ENCRYPT) == 0) {
                    signer = new DefaultSigner(privateKey);
                } else if (clientVersion.compareTo(SignerFactory.VERSION_RSA_SHA1_SIGN) == 0) {
                    signer = new DefaultSignerV2(privateKey);
                }
            } catch (IncorrectKeyException e) {
                privateKey = null;
                throw(e);
            }
        }
    }

    /**
     * Clears privateKey because the supplied signer now does all signing and no key is kept
     * alongside it.
     */
    public void setSigner(ASAPSigner signer) throws OtherRequestInProgressException {
        checkRequestInProgress();
        synchronized (lock) {
            this.signer = signer;
            privateKey = null;
        }
    }

    public void setTransport(ASAPTransport transport) throws OtherRequestInProgressException {
        checkRequestInProgress();
        synchronized (lock) {
            this.transport = transport;
        }
    }

    /**
     * A null exchanger flags the periodic exchange thread to stop, and a non-null one starts it or
     * keeps it running. Requests that run dataExchange fail with "Host data exchanger not set"
     * while the field is null.
     */
    public void setHostDataExchanger(Context context, HostDataExchanger exchanger, int intervalExchangeMs) throws OtherRequestInProgressException {
        checkRequestInProgress();
        Log.i(context, TAG, "setHostDataExchanger - " + exchanger);
        synchronized (lock) {
            hostDataExchanger = exchanger;
            if (exchanger == null) {
                isStopExchange.set(true);
            } else {
                startExchange(context, intervalExchangeMs);
            }
        }
    }

    /**
     * Uses a 500 ms interval, the same default as the other overloads.
     */
    public <T_RESPONSE extends Response> void executeAsync(Context context, Request request, Class<T_RESPONSE> resClass) throws ASAPException {
        executeAsync(context, request, resClass, 500);
    }

    /**
     * Checks dependencies, starts the remote service, then queues the request. The service is
     * started on every call, not only the first.
     */
    public <T_RESPONSE extends Response> void executeAsync(Context context, Request request, Class<T_RESPONSE> resClass, int intervalMs) throws ASAPException {
        XMLUtils.checkMissedDependecies(context);
        startService(context);
        executeOnly(context, request, resClass, intervalMs);
    }

    protected <T_RESPONSE extends Response> void executeOnly(Context context, Request request, Class<T_RESPONSE> resClass) throws OtherRequestInProgressException {
        executeOnly(context, request, resClass, 500);
    }



    /**
     * Uses the configured request timeout, not TRANSACTION_TIMEOUT. For example, with a 30000 ms
     * timeout and startTs 1000, the check is false at 31000 (30000 is not greater) and true at
     * 31001.
     */
    private boolean isTransactionTimeoutHappend(long startTs) {
        return System.currentTimeMillis() - startTs > ASAPConfig.getRequestTimeout();
    }

    /**
     * Admits the request first, which may block or throw, and then returns at once. All protocol
     * work happens on the executor thread, and every outcome is reported only through the
     * request's callback.
     */
    protected <T_RESPONSE extends Response> void executeOnly(Context context, Request request, Class<T_RESPONSE> resClass, int intervalMs) throws OtherRequestInProgressException {
        Log.i(context, TAG, "execute");
        isRequestInProgressOrWait(context, request);
        executor.submit(() -> {
            try {
                // Reset here because stop() or an earlier transaction may have left the shared
                // flag set.
                isComplete.set(false);
                Log.i(context, TAG, "-------------------- TRANSACTION BEGIN ---------------------");
                long startTs = System.currentTimeMillis();
                // Created once on the first send; later iterations with isPing set reuse the same
                // instance for ping calls.
                Exchanger exchanger = null;
                boolean isPing = false;
                while (!isComplete.get()) {
                    // Checked once per loop pass, so a pass that blocks inside init, auth or
                    // exchange can run past the limit before this fires.
                    if (isTransactionTimeoutHappend(startTs)) {
                        throw new Exception("Transaction timeout [" + TRANSACTION_TIMEOUT + "] is happend");
                    }
                    Log.v(context, TAG, "currentState=" + currentState);
                    switch (currentState) {
                        case NEED_INIT:
                            request.getCallback().onWait(Request.WaitInfo.INIT);
                            init(context);
                            break;
                        case NEED_AUTH:
                            request.getCallback().onWait(Request.WaitInfo.AUTH);
                            auth(context);
                            break;
                        case READY_XCHG:
                            // An ExchangeRequest carries no payload of its own; it only drives the
                            // host-data round trips and then completes with a null response.
                            if (request instanceof ExchangeRequest) {
                                try {
                                    dataExchange(context, authData, intervalMs);
                                } catch (NeedInitException | XchgException e) {
                                    // This break leaves only the switch, so the while loop runs
                                    // again and re-initializes within the same transaction.
                                    currentState = State.NEED_INIT;
                                    break;
                                } catch (NeedAuthException e) {
                                    currentState = State.NEED_AUTH;
                                    break;
                                }
                                request.getCallback().onComplete(null);
                                isComplete.set(true);
                            } else {
                                Response response;
                                ASAPException exchangeError = null;
                                // The first pass builds the Exchanger and sends the request. Later
                                // passes, after a timeout, a wait reply or a data exchange, wait
                                // 500 ms and ask again for the same result.
                                if (!isPing) {
                                    Log.d(context, TAG, "c -> s (XCHG): " + request.toString());
                                    exchanger = new Exchanger<>(context, isPing, resClass, signer, intervalMs);
                                } else {
                                    try {
                                        Thread.sleep(500);
                                    } catch (Exception ex) {
                                        // nobody cares
                                    }
                                    Log.v(context, TAG, "c -> s (PING)");
                                }
                                try {
                                    // The request is serialized for the server version learned
                                    // during init, so initData must be set, which the state order
                                    // ensures.
                                    response = exchanger.exchange(ReformatRequestFields.serialize(request, initData.getVersionServer()), authData, transport);
                                } catch (XchgTimeoutException e) {
                                    // ignore - do ping
                                    isPing = true;
                                    continue;
                                } catch (NeedInitException | XchgException e) {
                                    currentState = State.NEED_INIT;
                                    exchangeError = e;
                                    response = null;
                                } catch (NeedAuthException e) {
                                    currentState = State.NEED_AUTH;
                                    exchangeError = e;
                                    response = null;
                                }
                                catch (NeedDataExchaneException e) {
                                    Log.v(context, TAG, "Need dataExchange");
                                    dataExchange(context, authData, intervalMs);
                                    isPing = true;
                                    continue;
                                }
                                // If a catch above changed the state, the error is only logged and
                                // the loop re-runs init or auth, after which the request is sent
                                // again.
                                if (currentState == State.READY_XCHG) {
                                    // A wait reply is forwarded as XCHG wait info, and the client
                                    // keeps polling.
                                    if (response != null && response.isWait()) {
                                        request.getCallback().onWait(Request.WaitInfo.XCHG);
                                        isPing = true;
                                        continue;
                                    } else {
                                        // Converts the server reply from the server version format
                                        // to the client version format before it reaches the
                                        // callback.
                                        Response deserizlResponse = ReformatResponseFields.deserialize(response, clientVersion, initData.getVersionServer());
                                        Log.d(context, TAG, "c <- s (XCHG): " + (deserizlResponse != null ? deserizlResponse.toString() : "null"));
                                        request.getCallback().onComplete(deserizlResponse);
                                        isComplete.set(true);
                                    }
                                } else {
                                    Log.w(context, TAG, "c <- s (XCHG): next state is '" + currentState + "' because got exception: " + (exchangeError == null ? "" : android.util.Log.getStackTraceString(exchangeError)));
                                    break;
                                }
                            }
                            break;

                        default:
                            // Unreachable with the three current states; it is kept so that a
                            // state added later must be handled explicitly.
                            throw new ASAPException("Critical error: client logic error.");
                    }
                }
            } catch (NullInitException e) {
                // A failed INIT is reported with a fixed explanatory message instead of the
                // original exception text.
                request.getCallback().onError(new ASAPException("Failed to send INIT message. There are connection`s problem  or wrong server`s settings: cash mode property must be ON."));
            } catch (Exception e) {
                String state = currentState.toString();
                String errorString = e.getMessage();
                if(e.getCause() != null)Log.w(context, TAG, e.getCause().toString());
                Log.w(context, TAG, String.format("Failed to execute %s. Get error: %s", state, errorString == null ? "" : errorString));
                request.getCallback().onError(e);
            } finally {
                // Clearing the flag under the lock releases any caller polling in
                // isRequestInProgressOrWait and lets the next request in.
                synchronized (lock) {
                    lastRequestProgress = null;
                    requestInProgress = false;
                }
                isComplete.set(true);
                Log.i(context, TAG, "--------------------- TRANSACTION END ----------------------");
            }
        });
    }

    /**
     * Waits twice the request timeout, for example 60000 ms when the timeout is 30000. When that
     * time runs out, await returns without throwing and the caller goes on with whatever the
     * callbacks have stored by then.
     */
    private void waitResult(CountDownLatch waiter) throws ASAPException {
        long timeout = ASAPConfig.getRequestTimeout() * 2;

        try {
            waiter.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new ASAPException("Sync request: wait interrupt");
        } finally {
            // Releases the in-progress flag even if the task is still running, and sets
            // isComplete, which ends that task's loop at its next check.
            synchronized (lock) {
                lastRequestProgress = null;
                requestInProgress = false;
            }
            isComplete.set(true);
        }
    }


    /**
     * Synchronized, so synchronous calls on this instance run one after another, including those
     * from the periodic exchange thread. The callback set here replaces any callback already on
     * the request.
     */
    public synchronized <T_RESPONSE extends Response> T_RESPONSE execute(Context context, Request request, Class<T_RESPONSE> resClass, int intervalMs) throws ASAPException {  // sync request
        CountDownLatch waiter = new CountDownLatch(1);
        // One-element arrays let the anonymous callback write results that this method reads after
        // the latch opens.
        Response[] responses = new Response[1];
        Throwable[] throwables = new Throwable[1];
        request.setCallback(new Request.RequestCallback() {
            @Override
            public void onComplete(final Response response) {
                responses[0] = response;
                waiter.countDown();
            }

            @Override
            public void onWait(final Request.WaitInfo info) {
                // NOOP wait not support in sync mode
            }

            @Override
            public void onError(final Throwable error) {
                throwables[0] = error;
                waiter.countDown();
            }
        });
        executeAsync(context, request, resClass, intervalMs);
        waitResult(waiter);
        // An error takes precedence over any response. Its message is rewrapped, and the cause is
        // kept only when the message is null.
        if (throwables[0] != null) {
            if (throwables[0].getMessage() != null) {
                throw new ASAPException(throwables[0].getMessage());
            } else {
                throw new ASAPException("Execute exception:", throwables[0]);
            }
        }
        // Unchecked cast. It yields null when the wait timed out or when an ExchangeRequest
        // completed.
        return (T_RESPONSE) responses[0];
    }

    public synchronized <T_RESPONSE extends Response> T_RESPONSE execute(Context context, Request request, Class<T_RESPONSE> resClass) throws ASAPException {  // sync request
        return execute(context, request, resClass, 500);
    }

    public void openSettings(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Looks up a fixed package rather than ASAP_SERVER_PACKAGE; a null intent means that
        // package has no launch activity or is not installed.
        Intent intent = packageManager.getLaunchIntentForPackage("com.torrovik.cardterminal");
        if (intent == null) {
            // Posted to the main looper so the toast can be shown even when this method is called
            // from a worker thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                Toast.makeText(context, "Cannot start Aria.POS", Toast.LENGTH_LONG).show();
            });
            return;
        }
        // Required because the context may not be an Activity, and starting an activity from a
        // non-Activity context needs a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("SETTINGS", true);
        context.startActivity(intent);
    }

    /**
     * Forces the next request to run init and auth again. It stops any helpers left from earlier
     * steps and drops the negotiated session data.
     */
    public void clear() {
        currentState = State.NEED_INIT;
        if (serverCertificateChain != null) {
            serverCertificateChain.clear();
        }
        if (initializer != null) {
            initializer.stop();
        }
        if (authenticator != null) {
            authenticator.stop();
        }
        if (exchanger != null) {
            exchanger.stop();
        }
        initData = null;
        authData = null;
    }

    public void reversal() {
    }

    /**
     * Runs init and auth on the calling thread, with no callbacks, until the state is READY_XCHG.
     * It then returns the chain that init recorded, passed through X509Utils.cloneCetificates.
     */
    public List<Certificate> getServerCertificates(Context context) throws ASAPException {
        List<Certificate> result;
        startService(context);
        synchronized (lock) {
            // The check and the claim happen under one lock, so two callers cannot both pass.
            if (requestInProgress) {
                throw new OtherRequestInProgressException("Other request in progress");
            }
            requestInProgress = true;
        }
        try {
            do {
                switch (currentState) {
                    case NEED_INIT:
                        init(context);
                        break;
                    case NEED_AUTH:
                        // After auth, control falls through to the READY_XCHG break; the loop
                        // condition then decides whether to run again.
                        auth(context);
                    case READY_XCHG:
                        break;
                    default:
                        throw new ASAPException("Critical error: client logic error.");
                }
            } while (currentState != State.READY_XCHG);
            result = X509Utils.cloneCetificates(serverCertificateChain);
        } finally {
            synchronized (lock) {
                requestInProgress = false;
            }
        }
        return result;
    }

    /**
     * Ends the current transaction loop at its next check and stops the transport. If the periodic
     * exchange thread is running, it is flagged to stop as well.
     */
    public void stop() {
        isComplete.set(true);
        if (transport != null) {
            transport.stop();
        }

        if (isStartExchange.get()) {
            isStopExchange.set(true);
        }
    }

    public void enableLog(Context context) {
        Preferences.saveDataBoolean(context, "LOG_ENABLE", true);
    }

    public void disableLog(Context context) {
        Preferences.saveDataBoolean(context, "LOG_ENABLE", false);
    }

    public void setHourCertValidationStock(int hour) {
        X509Utils.setHourCertValidationStock(hour);
    }

    public void finish(Context context) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(FINISH_ACTION);
        context.sendBroadcast(broadcastIntent);
    }

    /**
     * Clears the stop flag first, so a call made while the thread is still running cancels a
     * pending stop instead of starting a second thread.
     */
    public void startExchange(Context context, int intervalMs) {
        isStopExchange.set(false);
        if (!isStartExchange.get()) {
            Log.i(context, TAG, "Start exchange");
            threadExchange = new Thread(() -> {
                while (!isStopExchange.get()) {
                    try {
                        // Synchronous call: the thread blocks until the exchange ends or the
                        // doubled timeout passes, and only then sleeps for intervalMs.
                        execute(context, new ExchangeRequest(), ExchangeResponse.class, 500);
                    } catch (OtherRequestInProgressException e) {
                        // Another request holds the session, so this round is skipped and retried
                        // after the sleep.
                        Log.i(context, TAG, "execute exchange not need");
                    } catch (ASAPException e) {
                        Log.i(context, TAG, "execute exchange exception - " + e.getMessage());
                    }
                    try {
                        Thread.sleep(intervalMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Log.i(context, TAG, "Stop exchange");
                // Cleared inside the thread, so a later startExchange call can start a new thread
                // only after this loop has ended.
                isStartExchange.set(false);
            });
            threadExchange.start();
            // Set after start(); a startExchange call made between those two lines can still see
            // false.
            isStartExchange.set(true);
        }
    }

    /**
     * Admits the request at once if none is in progress. An ExchangeRequest is refused while
     * anything runs, and any request is refused while a non-exchange request runs. A normal
     * request arriving during an exchange polls every 200 ms until that exchange finishes and then
     * takes its place.
     */
    private void isRequestInProgressOrWait(Context context, Request request) throws OtherRequestInProgressException {
        Log.i(context, TAG, "isRequestInProgressOrWait: requestInProgress = " + requestInProgress
                + "; lastRequestProgress = " + lastRequestProgress
                + "; request = " + request);
        synchronized (lock) {
            if (requestInProgress == false) {
                lastRequestProgress = request;
                requestInProgress = true;
                return;
            }
        }
        // Periodic exchanges never wait; the exchange thread's next round will try again.
        if (request instanceof ExchangeRequest) {
            throw new OtherRequestInProgressException();
        }
        if (!(lastRequestProgress instanceof ExchangeRequest)) {
            throw new OtherRequestInProgressException();
        }
        Log.i(context, TAG, "isRequestInProgressOrWait: need wait exchange end");
        // No deadline here; the loop ends only when the running exchange releases the flag.
        while (true) {
            synchronized (lock) {
                if (requestInProgress == false) {
                    lastRequestProgress = request;
                    requestInProgress = true;
                    return;
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void init(Context context) throws ASAPException {
        // At most three attempts with a 2000 ms pause between them. With a count of 3, failures at
        // 3 and 2 sleep, and a failure at 1 rethrows, so a full failure adds about 4 seconds.
        for(int tryCount = MAX_INIT_TRY_COUNT; tryCount > 0; --tryCount) {
            initializer = new Initializer<>(context);
            try {
                initData = initializer.init(clientCertificateChain, signer, transport);
                // Kept for getServerCertificates; clear() empties this list.
                serverCertificateChain = initData.getServerCertificates();
                break;
            } catch (ASAPException e) {
                Log.w(context, TAG, "ASAPException: " + e);
                if(tryCount <= 1)
                    throw e;
                else try {
                    Thread.sleep(2000);
                } catch(Exception ex) {
                }
            }
        }
        // Reached only after a successful attempt, because the last failure rethrows before the
        // loop can end.
        currentState = State.NEED_AUTH;
    }

    private void auth(Context context) throws ASAPException {
        // A new Authenticator for every attempt; the field keeps it so that clear() can stop it.
        authenticator = new Authenticator<>(context, signer);
        try {
            authData = authenticator.auth(initData, signer, transport);
        } catch (NeedInitException e) {
            // The server rejected the init session, so the caller's loop goes back to init instead
            // of failing.
            currentState = State.NEED_INIT;
            return;
        }

        currentState = State.READY_XCHG;
    }

    /**
     * Repeats the get, host call and set steps until the server reports that no exchange is
     * needed. If the host call fails, the error is reported with a set step and the loop ends.
     * The requestTimeout argument receives the caller's interval value.
     */
    private void dataExchange(Context context, Authenticator.AuthData authData, int requestTimeout) throws ASAPException {
        // Checked before any server call, so a missing callback fails the whole transaction with
        // an ASAPException.
        if (hostDataExchanger == null) {
            throw new ASAPException("Host data exchanger not set");
        }
        while (true) {
            GetDataExchangeResponse getDataExchangeResponse = null;
            // A fresh GetDataExchanger for each round; requestTimeout here carries the interval
            // passed down from execute.
            GetDataExchanger getDataExchanger = new GetDataExchanger<>(context, signer, requestTimeout);
            try {
                getDataExchangeResponse = (GetDataExchangeResponse) getDataExchanger.exchange(authData, transport);
            } catch (NotNeedDataExchaneException e) {
                // This exception is the only way the loop ends normally.
                return;
            }
            // Packs the HTTP address, method, headers and body sent by the server for the host
            // callback.
            HostData hostDataResponse = new HostData(getDataExchangeResponse.getHttpAddress(), getDataExchangeResponse.getHttpMethod(), getDataExchangeResponse.getHttpHeader(), getDataExchangeResponse.getHttpDataBytes());
            Log.d(context, TAG, "hostDataResponse: " + hostDataResponse);
            HostData hostDataRequest = null;
            try {
                hostDataRequest = hostDataExchanger.exchange(hostDataResponse);
            } catch (ASAPException e) {
                Log.w(context, TAG, "ASAPException: " + e);
                try {
                    // Reports the failure to the server with empty data and the
                    // ERROR_EXCHANGE_DATA_NULL code. Any failure of this report is only logged.
                    new SetDataExchanger<>(context, signer, requestTimeout).exchange("", HostData.ERROR_EXCHANGE_DATA_NULL, authData, transport);
                } catch (ASAPException setError) {
                    Log.w(context, TAG, "ASAPException: " + setError);
                }
                return;
            }
            Log.d(context, TAG, "hostDataExchanger.exchange return: " + hostDataRequest);

            // A failure to send the host result is only logged, and the loop goes on to ask the
            // server again.
            SetDataExchanger setDataExchanger = new SetDataExchanger<>(context, signer, requestTimeout);
            try {
                setDataExchanger.exchange(hostDataRequest.getDataAsBase64(), hostDataRequest.getError(), authData, transport);
            } catch (ASAPException e) {
                Log.w(context, TAG, "ASAPException: " + e);
            }

        }
    }

    /**
     * Used by the configuration setters, so signer, chain and transport cannot change while a
     * transaction is running.
     */
    private void checkRequestInProgress() throws OtherRequestInProgressException {
        if (requestInProgress()) {
            throw new OtherRequestInProgressException("Other request in progress");
        }
    }

    private boolean requestInProgress() {
        synchronized (lock) {
            return requestInProgress;
        }
    }

    /**
     * Logs the versions and transport, then starts the service class inside the configured server
     * package. The client package and activity names are passed as extras.
     */
    public void startService(Context context) {
        Log.i(context, TAG, "===================== NEW ASAP CLIENT ======================");
        Log.i(context, TAG, "ASAP versions: library-1.5.26 protocol-" + ASAPClient.protocolVersion + " client-" + ASAPClient.clientVersion);
        Log.d(context, TAG, String.format("Transport: %s", this.transport.getType().name()));
        ComponentName comp = new ComponentName(getAsapServerPackage(), ASAP_SERVER_CLASS_NAME);
        Intent i = new Intent();
        i.putExtra("CLIENT_APP_PACKAGE", clientAppPackage);
        i.putExtra("CLIENT_APP_PACKAGE_ACTIVITY", clientAppActivity);
        i.setComponent(comp);
        // From Android O on, starting a service while the app may be in the background requires
        // startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(i);
        } else {
            context.startService(i);
        }

    }
}
