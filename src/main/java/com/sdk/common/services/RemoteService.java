/*
 * Wraps a Retrofit interface over an OkHttp client for a subclass, which supplies the interface
 * class, a RemoteConfig for the address and timeouts, an optional Gson converter and its
 * interceptors. init, reload and reinit build the client and the `service` proxy under
 * `serviceLock`. execute and downloadFile check readiness and create the call under that lock,
 * then run it synchronously outside it, so another thread can reload and cancel it. For an https
 * URL the client does mutual TLS: the client key comes from the terminal crypto device's RKL
 * private key and terminal certificate, and trust comes from the RKL root certificate. Transport
 * failures are turned into NetworkErrors codes.
 */
package com.sdk.common.services;

import android.content.Context;
import android.util.Log;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPrivateKeyException;
import com.torrovik.common.AddressType;
import com.torrovik.common.Protocol;
import com.torrovik.common.exceptions.IncorrectAddressException;
import com.torrovik.common.exceptions.NetworkErrors;
import com.torrovik.common.exceptions.NotInitializedException;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.utils.logger.Level;
import com.torrovik.utils.logger.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.rkl.RKLUtils;
import com.sdk.common.rkl.exception.RootCertificateNotExistsException;
import com.sdk.common.rkl.exception.TerminalCertificateNotExistsException;
import com.sdk.common.services.exception.IncorrectMacException;
import com.sdk.common.utils.CertUtils;
import com.torrovik.asap.utils.RandomGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.internal.connection.RouteException;
import okhttp3.internal.http2.ConnectionShutdownException;
import okhttp3.internal.tls.OkHostnameVerifier;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * T_REMOTE_SERVICE is the Retrofit interface type that internalInit passes to `retrofit.create`.
 */
public abstract class RemoteService<T_REMOTE_SERVICE> {

    /**
     * Uses the runtime class, so log lines carry the concrete subclass's name rather than
     * RemoteService.
     */
    protected final String TAG = this.getClass().getCanonicalName();

    private final Class<T_REMOTE_SERVICE> type;
    private boolean initialized = false;
    /**
     * Guards `initialized` and the swap of `client` and `service` during init, reload and reinit,
     * and the readiness check in execute and downloadFile.
     */
    private final Object serviceLock = new Object();

    private OkHttpClient client;

    /**
     * Keyed by the interceptor's canonical class name, so adding the same kind twice replaces the
     * earlier one. It is read only in internalInit, so an interceptor added after init takes
     * effect only after reload or reinit.
     */
    private HashMap<String, Interceptor> interceptors = new HashMap<>();

    /**
     * Replaced with a fresh random value each time addSSL runs, and shared by the key store and
     * the trust store built during that run.
     */
    private String keyStorePassword = "";

    protected T_REMOTE_SERVICE service;

    /**
     * updateInterceptors runs here, before any subclass field initializers, so an override must
     * not rely on subclass instance fields. The `interceptors` map already exists at this point.
     */
    protected RemoteService(Class<T_REMOTE_SERVICE> tClass) {
        this.type = tClass;
        updateInterceptors();
    }

    public abstract void updateInterceptors();

    /**
     * Defers creating the Retrofit call until the caller holds `serviceLock` and `service` is
     * known to be built. The default null return makes execute return null and downloadFile return
     * false.
     */
    public abstract class HttpCallFactory<T_RESPONSE> {
        protected HttpCallFactory() {
        }

        public Call<T_RESPONSE> getHttpCall() {
            return null;
        }
    }

    /**
     * Builds only once. If internalInit throws IncorrectAddressException, `initialized` stays
     * false and a later call tries again.
     */
    public void init(Context context) throws IncorrectAddressException {
        synchronized (serviceLock) {
            if (!initialized) {
                internalInit(context);
                initialized = true;
            }
        }
    }

    /**
     * Cancels calls in flight, has the config store the new address, then rebuilds. An address
     * that Retrofit rejects surfaces as IncorrectAddressException.
     */
    public void reload(Context context, String ip, AddressType addressType, String port, Protocol protocol)
            throws IncorrectAddressException {
        synchronized (serviceLock) {
            stop();
            getRemoteConfig().updateApiUrl(context, ip, addressType, port, protocol);
            internalInit(context);
        }
    }

    /**
     * Same as reload without an address change. A failure to rebuild is only printed, never
     * thrown.
     */
    public void reinit(Context context) {
        synchronized (serviceLock) {
            stop();
            try {
                internalInit(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocks the calling thread. A thrown exception becomes NetworkException with a mapped code. A
     * non-2xx reply becomes HTTP_ERROR with the status as text (for example 404 gives "404"). A
     * 2xx reply with a null body becomes EMPTY_RESPONSE.
     */
    protected <T_RESPONSE> T_RESPONSE execute(HttpCallFactory<T_RESPONSE> httpCallFactory)
            throws NotInitializedException, NetworkException {
        Call<T_RESPONSE> call = null;
        synchronized (serviceLock) {
            if (service != null && initialized) {
                call = httpCallFactory.getHttpCall();
            } else {
                throw new NotInitializedException();
            }
        }
        if (call == null) {
            return null;
        }
        Response<T_RESPONSE> response;
        try {
            response = call.execute();
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            throw new NetworkException(getNetworkErrorCode(e));
        }
        T_RESPONSE result = response.body();
        if (!response.isSuccessful()) {
            throw new NetworkException(NetworkErrors.HTTP_ERROR, String.valueOf(response.code()));
        } else if (result == null) {
            throw new NetworkException(NetworkErrors.EMPTY_RESPONSE);
        } else {
            return result;
        }
    }

    /**
     * Lookup is by exact class, not by inheritance. A NoRouteToHostException, which extends
     * SocketException, is not a key and so maps to NETWORK rather than SOCKET.
     */
    private HashMap<Class<? extends Exception>, NetworkErrors> mapNetworkErrors = new HashMap<Class<? extends Exception>, NetworkErrors>() {{
        put(ConnectException.class, NetworkErrors.CONNECTION);
        put(SocketTimeoutException.class, NetworkErrors.SOCKET_TIMEOUT);
        put(SocketException.class, NetworkErrors.SOCKET);
        put(RouteException.class, NetworkErrors.ROUTE);
        put(RuntimeException.class, NetworkErrors.RUNTIME);
        put(UnknownHostException.class, NetworkErrors.UNKNOWN_HOST);
        put(SSLPeerUnverifiedException.class, NetworkErrors.SSL_PEER_UNVERIFIED);
        put(SSLHandshakeException.class, NetworkErrors.SSL_HANDSHAKE);
        put(SSLProtocolException.class, NetworkErrors.SSL_PROTOCOL);
        put(SSLException.class, NetworkErrors.SSL);
        put(UnknownServiceException.class, NetworkErrors.UNKNOWN_SERVICE);
        put(ConnectionShutdownException.class, NetworkErrors.CONNECTION_SHUTDOWN);
        put(JsonParseException.class, NetworkErrors.JSON_SYNTAX);
        put(IncorrectMacException.class, NetworkErrors.ARIA_INCORRECT_MAC);
    }};

    private NetworkErrors getNetworkErrorCode(Exception e) {
        return mapNetworkErrors.containsKey(e.getClass())
                ? mapNetworkErrors.get(e.getClass())
                : NetworkErrors.NETWORK;
    }

    /**
     * Returns false for every network, HTTP or file failure, and throws only when the service is
     * not initialized. A RuntimeException thrown by the call is not caught here.
     */
    protected boolean downloadFile(HttpCallFactory<ResponseBody> httpCallFactory, String destinationPath, String fileName,
            Canceller cancelletable, boolean append) throws NotInitializedException {
        Call<ResponseBody> call;
        synchronized (serviceLock) {
            if (service != null && initialized) {
                call = httpCallFactory.getHttpCall();
            } else {
                throw new NotInitializedException();
            }
        }
        if (call == null) {
            return false;
        }

        Response<ResponseBody> response;
        try {
            response = call.execute();
        } catch (IOException e) {
            return false;
        }

        if (response == null) {
            return false;
        }

        if (!response.isSuccessful()) {
            return false;
        }

        ResponseBody responseBody = response.body();

        if (responseBody == null) {
            return false;
        }

        // An existing file is kept. When `append` is false, FileOutputStream then truncates it.
        File file = new File(destinationPath, fileName);
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) {
                    return false;
                }
            } catch (IOException e) {
                return false;
            }
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            byte[] buffer = new byte[4096];
            inputStream = responseBody.byteStream();
            outputStream = new FileOutputStream(file, append);

            int read;
            // The Canceller is polled before each 4096-byte read. Stopping early still reaches the
            // `return true` below, leaving a partial file that can be resumed in append mode.
            while (!cancelletable.cancelled() && (read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            // Close failures are ignored so they cannot change the result already chosen.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * The password must be set first because getSSLContext and trustManagerForCertificates both
     * read it. The trust managers are built twice: once inside the SSLContext, and once here to
     * pass an X509TrustManager to OkHttp. If either step fails, the builder is left with the
     * platform's default TLS setup.
     */
    private void addSSL(Context context, OkHttpClient.Builder builder) {
        keyStorePassword = ByteUtils.bytesToHexString(RandomGenerator.generateRandom(16));
        SSLContext sslContext = getSSLContext(context);
        TrustManager trustManager = null;
        try {
            TrustManager[] managers = trustManagerForCertificates(context);
            trustManager = (managers != null && managers.length > 0) ? managers[0] : null;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        if (sslContext != null && trustManager != null) {
            builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManager)
                    .hostnameVerifier(OkHostnameVerifier.INSTANCE);
        }
    }

    /**
     * Returns null on GeneralSecurityException, which addSSL treats as "skip custom SSL".
     */
    private SSLContext getSSLContext(Context context) {
        SSLContext sslContext = null;
        try {
            TrustManager[] trustManagers = trustManagerForCertificates(context);
            KeyManager[] keyManagers = keyManager(context);
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers, trustManagers, null);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return sslContext;
    }

    /**
     * Stores the RSA private key under alias "0", with a one-element chain holding the terminal
     * certificate. If the key or the certificate cannot be loaded, only a warning is logged and
     * the key managers are built over the empty store.
     */
    private KeyManager[] keyManager(Context context) throws GeneralSecurityException {
        char[] passwordCharArray = keyStorePassword.toCharArray();
        KeyStore keyStore = newEmptyKeyStore(passwordCharArray);
        try {
            keyStore.setKeyEntry(String.valueOf(0),
                    CertUtils.convertRSAPrivateKeyToJava(AbstractTerminal.getInstance().getCryptoDevice().getRKL()
                            .getPrivateKey(context)), passwordCharArray,
                    new Certificate[] {CertUtils.convertFromBouncyToJava(RKLUtils.getTerminalCertX509(context))});
        } catch (LoadPrivateKeyException e) {
            Logger.instance().w(TAG, "Key manager failed to load private key. Load new certificates.");
        } catch (KeyStoreException | TerminalCertificateNotExistsException e) {
            Logger.instance().w(TAG, "While loading private key has happened exception: " + Log.getStackTraceString(e));
        }

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, passwordCharArray);

        return keyManagerFactory.getKeyManagers();
    }

    /**
     * Builds a store whose only entry is the root certificate under alias "0". A missing root
     * certificate is only printed, and the factory is then initialized with an empty store.
     */
    private TrustManager[] trustManagerForCertificates(Context context) throws GeneralSecurityException {
        char[] passwordCharArray = keyStorePassword.toCharArray();
        KeyStore keyStore = newEmptyKeyStore(passwordCharArray);
        try {
            keyStore.setCertificateEntry(String.valueOf(0),
                    CertUtils.convertFromBouncyToJava(RKLUtils.getRootCertX509(context)));
        } catch (RootCertificateNotExistsException e) {
            e.printStackTrace();
        }

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, passwordCharArray);

        TrustManagerFactory trustManagerFactory
                = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        return trustManagers;
    }

    /**
     * Loading from a null stream initializes an empty in-memory key store, so no IOException is
     * expected here and one is rethrown as AssertionError.
     */
    private KeyStore newEmptyKeyStore(char[] password) throws GeneralSecurityException {
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            InputStream in = null;
            keyStore.load(in, password);
            return keyStore;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * cancelAll also cancels synchronous calls started with `execute`, which makes them fail with
     * an IOException. `client` and `service` stay assigned.
     */
    private void stop() {
        if (client != null) {
            client.dispatcher().cancelAll();
        }
    }

    /**
     * Timeouts come from the config in seconds. Interceptors are added in HashMap order. SSL is
     * added only when the API URL contains "https:". Any exception while building Retrofit, such
     * as a malformed base URL, becomes IncorrectAddressException. By then `client` has already
     * been replaced, but `service` has not.
     */
    private void internalInit(Context context) throws IncorrectAddressException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(getRemoteConfig().getConnectionTimeout(), TimeUnit.SECONDS)
                .readTimeout(getRemoteConfig().getReadTimeout(), TimeUnit.SECONDS);
        for (Interceptor interceptor : this.interceptors.values()) {
            builder.addInterceptor(interceptor);
        }
        String apiUrl = getRemoteConfig().getApiUrl(context);
        if (apiUrl != null && apiUrl.contains("https:")) {
            addSSL(context, builder);
        }

        client = builder.build();
        Gson gson;
        Retrofit retrofit;
        try {
            gson = getGson();
            Retrofit.Builder buildRetrofit = new Retrofit.Builder()
                    .baseUrl(getRemoteConfig().getApiUrl(context))
                    .client(client);
            // Without a converter, the service interface can only return raw types such as
            // ResponseBody.
            if (gson != null) {
                buildRetrofit.addConverterFactory(GsonConverterFactory.create(getGson()));
            }
            retrofit = buildRetrofit.build();

        } catch (Exception e) {
            throw new IncorrectAddressException();
        }
        service = retrofit.create(type);
        // Also sets the flag when called from reload or reinit, which do not set it themselves.
        initialized = true;
    }

    protected void addHttpInterceptor(HttpLoggingInterceptor.Level maxLogLevel) {
    }

    /**
     * Uses BODY as the highest level.
     */
    protected void addHttpInterceptor() {
        addHttpInterceptor(HttpLoggingInterceptor.Level.BODY);
    }

    protected void addMacInterceptor() {
        MacInterceptor macInterceptor = new MacInterceptor();
        interceptors.put(MacInterceptor.class.getCanonicalName(), macInterceptor);
    }

    protected void addCustomLoggingInterceptor() {
        CustomLoggingInterceptor customLoggingInterceptor = new CustomLoggingInterceptor();
        interceptors.put(CustomLoggingInterceptor.class.getCanonicalName(), customLoggingInterceptor);
    }

    /**
     * A BASIC cap always stays BASIC. Any other cap becomes BODY when the logger is at DEBUG or
     * VERBOSE, and BASIC otherwise; for example, a BODY cap with the logger at WARN gives BASIC.
     */
    private HttpLoggingInterceptor.Level calculateLogLevel(HttpLoggingInterceptor.Level maxLogLevel) {
        HttpLoggingInterceptor.Level result = maxLogLevel;

        if (maxLogLevel != HttpLoggingInterceptor.Level.BASIC) {
            com.torrovik.utils.logger.Level loggerLevel = Logger.instance()
                    .getLoggerSettings()
                    .getLevel();

            if (loggerLevel == Level.DEBUG || loggerLevel == Level.VERBOSE) {
                result = HttpLoggingInterceptor.Level.BODY;
            } else {
                result = HttpLoggingInterceptor.Level.BASIC;
            }
        }

        return result;
    }

    protected abstract RemoteConfig getRemoteConfig();

    /**
     * Returning null makes internalInit build Retrofit without a Gson converter.
     */
    protected abstract Gson getGson();

    /**
     * Polled between chunks by downloadFile. Returning true stops the copy at the next check.
     */
    public interface Canceller {

        boolean cancelled();
    }
}
