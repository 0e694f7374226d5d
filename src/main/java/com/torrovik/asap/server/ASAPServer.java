/*
 * Runs one server instance that owns a synchronous and an asynchronous request server and keeps
 * them sharing one transport, signer, key, certificate chain and lifecycle. Every setter and
 * lifecycle call fans out to both. Incoming transport data goes to processRequest, which reads the
 * client's version string from the request head. handleApiVersion then picks an API variant, sets
 * it on Wrapper and passes the versions to both servers and to the signer. The request is then
 * sent to the matching server, unless that server is stopped. exchange sends host data through a
 * shared executer and always returns a HostData.
 */
package com.torrovik.asap.server;

import android.content.Context;

import com.torrovik.asap.ASAPConfig;
import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.ASAPTransport;
import com.torrovik.asap.DefaultSigner;
import com.torrovik.asap.DefaultSignerV2;
import com.torrovik.asap.SignerFactory;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.IncorrectCertChainException;
import com.torrovik.asap.exception.IncorrectKeyException;
import com.torrovik.asap.protocol.API;
import com.torrovik.asap.protocol.HostData;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.Wrapper;
import com.torrovik.asap.utils.Log;
import com.torrovik.asap.utils.Preferences;
import com.torrovik.asap.utils.Versions;
import com.torrovik.asap.utils.crypto.RSAUtils;

import java.util.Arrays;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;

/**
 * The base class of the ASAP server
 */

public class ASAPServer {

    private final static String TAG = ASAPServer.class.getName();

    static final String protocolVersion = "0.2.5";
    static final String serverVersion = "2.1";
    static final String version = protocolVersion + ":" + serverVersion;
    /**
     * Client protocol versions from this one on, when sent without a server part, are routed as
     * sync V2.
     */
    static final String PROTOCOL_VERSION_CLIENT_ASAP_ONLY_V2 = "0.2.3";
    static final String VERSION_CLIENT_ASAP_V2 = "2.1";
    static final String VERSION_CLIENT_ASAP_V1 = "2.0";

    // Client versions the ASAP server can recognize (support)
    static final String[] supportClientVer = {"", VERSION_CLIENT_ASAP_V1, VERSION_CLIENT_ASAP_V2};

    private static ASAPServer ourInstance;

    /**
     * Starts as a DefaultSigner with no key; in this class it is read only by
     * versionProtocolToProcess, which passes the client version to a SignerFactory.
     */
    private ASAPSigner signer = new DefaultSigner(null);
    private static ServerAsnc srvAsnc = null;
    private static ServerSync srvSync = null;
    /**
     * Taken from ASAPConfig when the class loads, and replaced only by updateTransport.
     */
    private static ASAPTransport transport = ASAPConfig.Server.getTransport();

    private HostCommandExecuter hostCommandExecuter = new HostCommandExecuter();

    /**
     * Mappers are built and both servers get the transport before the receive callback is
     * registered, so data only reaches processRequest once both servers hold the transport.
     */
    private ASAPServer(Context context) {
        Log.i(context, TAG, "===================== NEW ASAP SERVER ======================");
        Log.i(context, TAG, "ASAP versions: library-1.5.26 protocol-" + protocolVersion + " server-" + serverVersion);
        Log.d(context, TAG, String.format("Transport: %s", transport.getType().name()));

        Wrapper.createMappers();

        srvAsnc = ServerAsnc.getInstance(context);
        srvSync = ServerSync.getInstance(context);

        srvAsnc.setTransport(transport);
        srvSync.setTransport(transport);

        transport.receive(context, data -> this.processRequest(context, data));
    }

    // we need context only first call this method
    public static ASAPServer getInstance(Context context) {
        if (null == ourInstance) {
            ourInstance = new ASAPServer(context);
        }
        return ourInstance;
    }

    /**
     * Returns null until getInstance(Context) has run.
     */
    public static ASAPServer getInstance() {
        return ourInstance;
    }

    /**
     * Both servers get the PEM key first. Then a SignerFactory holding a V1 encrypt signer and a
     * V2 SHA1 signer over the same key replaces the signer everywhere through setSigner.
     */
    public void setPrivateKey(String privateKey) throws IncorrectKeyException {
        srvSync.setPrivateKey(privateKey);
        srvAsnc.setPrivateKey(privateKey);
        RSAPrivateKey key = RSAUtils.privateKeyFromPem(privateKey);
        ASAPSigner signerV1 = new DefaultSigner(key);
        ASAPSigner signerV2 = new DefaultSignerV2(key);
        ASAPSigner signerFact = new SignerFactory().addSigner(SignerFactory.VERSION_RSA_ENCRYPT, signerV1)
                .addSigner(SignerFactory.VERSION_RSA_SHA1_SIGN, signerV2);
        this.setSigner(signerFact);
    }

    /**
     * Keeps this instance and both servers on the same signer.
     */
    public void setSigner(ASAPSigner signer) {
        this.signer = signer;
        srvAsnc.setSigner(signer);
        srvSync.setSigner(signer);
    }

    public void setCertChain(String cer) throws IncorrectCertChainException {
        srvAsnc.setCertChain(cer);
        srvSync.setCertChain(cer);
    }

    public void start(RequestReceiver requestReceiver) {
        srvAsnc.start(requestReceiver);
        srvSync.start(requestReceiver);
    }

    public void restart() {
        srvAsnc.restart();
        srvSync.restart();
    }

    public void stop() {
        srvAsnc.stop();
        srvSync.stop();
    }

    public void clear() {
        srvAsnc.clear();
        srvSync.clear();
    }

    public void reset() {
        srvAsnc.reset();
        srvSync.reset();
    }

    public void enableLog(Context context) {
        Preferences.saveDataBoolean(context, "LOG_ENABLE", true);
    }

    public void disableLog(Context context) {
        Preferences.saveDataBoolean(context, "LOG_ENABLE", false);
    }

    /**
     * Reports stopped only when both servers are stopped.
     */
    public boolean stopped() {
        return srvAsnc.stopped() && srvSync.stopped();
    }

    /**
     * A TWO_POINT transport is never swapped. Otherwise the servers are stopped and reset, and the
     * old transport is stopped. The current transport from ASAPConfig is then attached to both
     * servers and given the same receive callback.
     */
    public void updateTransport(Context context) {
        ASAPTransport.Type fType = transport.getType();
        if (fType == ASAPTransport.Type.TWO_POINT) return;
        if (!stopped()) stop();
        transport.stop();
        reset();
        transport = ASAPConfig.Server.getTransport();
        Log.i(context, TAG, "update transport from: " + fType.name() + " to: " + (transport != null ? transport.getType().name() : "null"));
        srvAsnc.setTransport(transport);
        srvSync.setTransport(transport);
        transport.receive(context, data -> this.processRequest(context, data));
    }


    /**
     * A null request yields an ERROR_EXCHANGE_DATA_NULL reply. An ASAPException from the executer
     * is swallowed and, like a null result, becomes ERROR_EXCHANGE_TIMEOUT.
     */
    public HostData exchange(Context context, HostData hostData) throws ASAPException {
        if (hostData == null)
            return new HostData("", "", "", "", HostData.ERROR_EXCHANGE_DATA_NULL);
        Log.i(context, TAG, "exchange data=" + hostData.toString());
        // Registers the shared executer with both servers again on every call.
        setHostCommandExecuter();
        HostData returnData = null;
        try {
            returnData = hostCommandExecuter.execute(hostData, 120000L);
        } catch (ASAPException e) {
        }
        if (returnData == null)
            returnData = new HostData("", "", "", "", HostData.ERROR_EXCHANGE_TIMEOUT);
        Log.i(context, TAG, "return exchange data=" + returnData.toString());
        return returnData;
    }

    private void setHostCommandExecuter() {
        srvSync.setHostCommandExecuter(hostCommandExecuter);
        srvAsnc.setHostCommandExecuter(hostCommandExecuter);
    }

    /**
     * Any ASAPException, including the one for an unsupported version, is printed and dropped, so
     * no reply is produced here.
     */
    private void processRequest(Context context, byte[] bytes) {
        try {
            RequestWrapper requestWrapper = RequestWrapper.fromData(bytes);
            String clientVersions = requestWrapper.getHead().getVersion();
            API api = handleApiVersion(clientVersions);
            RequestWrapper rw;

            switch (api) {
                // Requests for a stopped server are ignored. The V1 paths parse the bytes again
                // after handleApiVersion has switched the Wrapper version, instead of reusing the
                // wrapper parsed before the switch.
                case VERSION_SYNC_FIELD_V1:
                    if (srvSync.stopped()) return;
                    rw = RequestWrapper.fromData(bytes);
                    srvSync.processingRequest(context, bytes, rw);
                    break;
                case VERSION_ASNC_FIELD_V1:
                    if (srvAsnc.stopped()) return;
                    rw = RequestWrapper.fromData(bytes);
                    srvAsnc.processingRequest(context, rw);
                    break;
                case VERSION_SYNC_FIELD_V2:
                    if (srvSync.stopped()) return;
                    srvSync.processingRequest(context, bytes, requestWrapper);
                    break;
                case VERSION_ASNC_FIELD_V2:
                    if (srvAsnc.stopped()) return;
                    srvAsnc.processingRequest(context, requestWrapper);
                    break;
                case UNSUPPORTED:
                    throw new ASAPException(
                            "No support version ASAP client, required: " + Arrays.asList(supportClientVer) + " presented: " + clientVersions);
                default:
                    break;
            }
        } catch (ASAPException e) {
            e.printStackTrace();
        }
    }

    /**
     * The version string is protocol[:server]. String.split drops trailing empty parts, so
     * "0.2.5:" takes the protocol-only sync path; an empty server part is seen only when more
     * parts follow it. Supported branches also set the API on Wrapper and hand the versions on,
     * while UNSUPPORTED results set nothing on Wrapper.
     */
    public API handleApiVersion(String clientVersions) {
        String[] versions = clientVersions.split(":");
        if (versions.length == 1) { // protocol version only
            versionProtocolToProcess("", versions[0]);
            // Sync V2 when Versions.compare places 0.2.3 at or before the client's protocol
            // version; otherwise sync V1.
            if (Versions.compare(PROTOCOL_VERSION_CLIENT_ASAP_ONLY_V2, versions[0]) <= 0) {
                Wrapper.setVersion(API.VERSION_SYNC_FIELD_V2);
                return API.VERSION_SYNC_FIELD_V2;
            } else {
                Wrapper.setVersion(API.VERSION_SYNC_FIELD_V1);
                return API.VERSION_SYNC_FIELD_V1;
            }
        } else if (Versions.support(supportClientVer, versions[1])) {
            versionProtocolToProcess(versions[1], versions[0]);
            // A server part of 2.0 or empty selects async V1, and 2.1 selects async V2.
            if (versions[1].equals("") || versions[1].equals(VERSION_CLIENT_ASAP_V1)) {
                Wrapper.setVersion(API.VERSION_ASNC_FIELD_V1);
                return API.VERSION_ASNC_FIELD_V1;
            } else if (versions[1].equals(VERSION_CLIENT_ASAP_V2)) {
                Wrapper.setVersion(API.VERSION_ASNC_FIELD_V2);
                return API.VERSION_ASNC_FIELD_V2;
            } else {
                return API.UNSUPPORTED;
            }
        } else
            return API.UNSUPPORTED;
    }

    public void hasIdle() {
        srvSync.restart();
        srvAsnc.restart();
    }

    /**
     * version is the server part ("" for protocol-only requests) and aVersion the protocol part;
     * only the server part reaches a SignerFactory.
     */
    private void versionProtocolToProcess(String version, String aVersion) {
        srvSync.setClientVersions(version, aVersion);
        srvAsnc.setClientVersions(version, aVersion);
        ASAPSigner signer = this.signer;
        if (null != signer && signer instanceof SignerFactory) {
            ((SignerFactory) signer).setLastClientVersionRequest(version);
        }
    }
}
