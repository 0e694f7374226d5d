/*
 * Runs the ASAP server for the cashbox and passes each request it receives to the CashboxHandler.
 * When run finds the server stopped, it first initialises it. Initialising joins the terminal, CA
 * and root certificates into one chain, sets the server transport from the cashbox settings, and
 * registers signers that hand signing and decryption to the terminal's crypto device. It then
 * starts the server with a receiver whose nine callbacks each pass the request to the handler and
 * cast the reply to the matching response type. The server and ASAPConfig are reached through
 * static accessors rather than fields of this object.
 */
package com.sdk.common.cashbox.transport;

import android.content.Context;
import android.util.Log;

import com.torrovik.asap.ASAPConfig;
import com.torrovik.asap.DefaultSigner;
import com.torrovik.asap.DefaultSignerV2;
import com.torrovik.asap.SignerFactory;
import com.torrovik.asap.exception.DecryptException;
import com.torrovik.asap.exception.EncryptException;
import com.torrovik.asap.exception.IncorrectCertChainException;
import com.torrovik.asap.exception.IncorrectKeyException;
import com.torrovik.asap.protocol.request.BalanceRequest;
import com.torrovik.asap.protocol.request.CardDataRequest;
import com.torrovik.asap.protocol.request.LogRequest;
import com.torrovik.asap.protocol.request.ReconciliationRequest;
import com.torrovik.asap.protocol.request.RefundRequest;
import com.torrovik.asap.protocol.request.ReportRequest;
import com.torrovik.asap.protocol.request.Request;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.request.StatusRequest;
import com.torrovik.asap.protocol.request.VoidRequest;
import com.torrovik.asap.protocol.response.BalanceResponse;
import com.torrovik.asap.protocol.response.CardDataResponse;
import com.torrovik.asap.protocol.response.LogResponse;
import com.torrovik.asap.protocol.response.ReconciliationResponse;
import com.torrovik.asap.protocol.response.RefundResponse;
import com.torrovik.asap.protocol.response.ReportResponse;
import com.torrovik.asap.protocol.response.Response;
import com.torrovik.asap.protocol.response.SaleResponse;
import com.torrovik.asap.protocol.response.StatusResponse;
import com.torrovik.asap.protocol.response.VoidResponse;
import com.torrovik.asap.server.ASAPServer;
import com.torrovik.asap.server.RequestReceiver;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.exception.rkl.LoadPrivateKeyException;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.CashboxSettings;
import com.sdk.common.rkl.RKLUtils;

import org.bouncycastle.asn1.pkcs.RSAPrivateKey;

public class ASAPTransport extends AbstractTransport<Request, Response> {
    private static final String TAG = ASAPTransport.class.getName();
    private CashboxSettings cashboxSettings;
    private Context context;
    /**
     * Set true only after every init step has succeeded; any early return leaves it false, so the
     * next run repeats the whole init.
     */
    private boolean inited = false;

    public ASAPTransport(Context context, CashboxSettings cashboxSettings) {
        this.context = context;
        this.cashboxSettings = cashboxSettings;
    }

    @Override
    public void run() {
        // Returns at once when the server does not report itself stopped, so calling run on a
        // running server neither re-initialises it nor starts it again.
        if (!stopped(context)) {
            return;
        }

        if (!inited) {
            // A failed init only logs and returns, and the start call below still runs after it.
            initServer(context, cashboxSettings);
        }
        // Each callback needs a handler set through setCashboxHandler beforehand, because with
        // none set getCashboxHandler returns null and the call fails. The handler must also return
        // the response subtype that matches the request, or the cast throws ClassCastException.
        ASAPServer.getInstance(context).start(new RequestReceiver() {
            @Override
            public SaleResponse saleReceived(SaleRequest saleRequest) {
                return (SaleResponse) getCashboxHandler().requestHandler(saleRequest);
            }

            @Override
            public VoidResponse voidReceived(VoidRequest voidRequest) {
                return (VoidResponse) getCashboxHandler().requestHandler(voidRequest);
            }

            @Override
            public StatusResponse statusReceived(StatusRequest statusRequest) {
                return (StatusResponse) getCashboxHandler().requestHandler(statusRequest);
            }

            @Override
            public RefundResponse refundReceived(RefundRequest refundRequest) {
                return (RefundResponse) getCashboxHandler().requestHandler(refundRequest);
            }

            @Override
            public BalanceResponse balanceReceived(BalanceRequest balanceRequest) {
                return (BalanceResponse) getCashboxHandler().requestHandler(balanceRequest);
            }

            @Override
            public ReconciliationResponse reconciliationReceived(ReconciliationRequest reconciliationRequest) {
                return (ReconciliationResponse) getCashboxHandler().requestHandler(reconciliationRequest);
            }

            @Override
            public ReportResponse reportReceived(ReportRequest reportRequest) {
                return (ReportResponse) getCashboxHandler().requestHandler(reportRequest);
            }

            @Override
            public LogResponse logReceived(LogRequest reportRequest) {
                return (LogResponse) getCashboxHandler().requestHandler(reportRequest);
            }

            @Override
            public CardDataResponse cardDataReceived(CardDataRequest cardDataRequest) {
                return (CardDataResponse) getCashboxHandler().requestHandler(cardDataRequest);
            }
        });
    }

    private boolean stopped(Context context) {
        return ASAPServer.getInstance(context).stopped();
    }

    @Override
    public void stop() {
        // Stops the server but leaves inited true, so a later run restarts it without rebuilding
        // the certificate chain, transport or signers.
        ASAPServer.getInstance(context).stop();
    }

    /**
     * The steps run in a fixed order: certificate chain, then transport, then signers. A failure
     * in either certificate step returns before the transport or signers are touched.
     */
    private void initServer(Context context, CashboxSettings cashboxSettings) {
        Logger.instance().d(TAG, "initServer");

        // certChain = terminalCert + caCert + rootCert
        String certChain;
        try {
            // The leading empty string makes the first operand a String, so the three results join
            // as text. Any exception from the three certificate reads is caught below and aborts
            // init.
            certChain = "" + RKLUtils.getTerminalCert(context);
            certChain += RKLUtils.getCADCert(context);
            certChain += RKLUtils.getRootCert(context);
        } catch (Exception e) {
            Logger.instance().w(TAG, String.format("Failed init server: bad certificates chain. %s", Log.getStackTraceString(e)));
            return;
        }

        try {
            // If the server rejects the chain with IncorrectCertChainException, init ends and
            // inited stays false.
            setCertChain(context, certChain);
        } catch (IncorrectCertChainException e) {
            Logger.instance().w(TAG, String.format("Failed init server: set certificates chain. %s", Log.getStackTraceString(e)));
            return;
        }
        updateTransport(context, cashboxSettings);
        setSigner(context);

        // Logs "not set" when neither an earlier configuration nor updateTransport has chosen a
        // transport type.
        Logger.instance().i(TAG, String.format("Server transport: %s", ASAPConfig.getTransportType() == null ? "not set" : ASAPConfig.getTransportType().name()));
        inited = true;
    }

    /**
     * Signer for the RSA-encrypt version. The superclass receives a null key, and both overridden
     * methods send the data to the terminal's RKL crypto device instead, turning its failures into
     * the signer exceptions. It is an inner class so that it can read the outer context field.
     */
    private class AsapSignerRKL extends DefaultSigner {
        public AsapSignerRKL(RSAPrivateKey privateKey) {
            super(privateKey);
        }

        @Override
        public byte[] sign(byte[] unsignedData) throws IncorrectKeyException, EncryptException {
            try {
                // Here signing uses the device's encrypt call, whereas AsapSignerRKLV2 calls sign.
                return AbstractTerminal.getInstance().getCryptoDevice().getRKL().encrypt(context, unsignedData);
            } catch (LoadPrivateKeyException e) {
                // Errors from the terminal while loading the key or encrypting are rethrown as the
                // ASAP exception types that the signer methods declare.
                throw new IncorrectKeyException("TerminalSigner: Cannot load terminal signed private key");
            } catch (com.torrovik.cardterminal.hal.exception.rkl.EncryptException e) {
                throw new EncryptException("TerminalSigner: Cannot sign data with terminal private key");
            }
        }

        @Override
        public byte[] decrypt(byte[] encryptedData) throws IncorrectKeyException, DecryptException {
            try {
                return AbstractTerminal.getInstance().getCryptoDevice().getRKL().decrypt(context, encryptedData);
            } catch (LoadPrivateKeyException e) {
                throw new IncorrectKeyException("TerminalSigner: Cannot load terminal decrypted private key");
            } catch (com.torrovik.cardterminal.hal.exception.rkl.DecryptException e) {
                throw new DecryptException("TerminalSigner: Cannot decrypt data with terminal private key");
            }
        }
    }

    /**
     * Follows the same pattern for the RSA-SHA1 sign version; decrypt is identical, but sign calls
     * the device's sign method.
     */
    private class AsapSignerRKLV2 extends DefaultSignerV2 {
        public AsapSignerRKLV2(RSAPrivateKey privateKey) {
            super(privateKey);
        }

        @Override
        public byte[] sign(byte[] unsignedData) throws IncorrectKeyException, EncryptException {
            try {
                return AbstractTerminal.getInstance().getCryptoDevice().getRKL().sign(context, unsignedData);
            } catch (LoadPrivateKeyException e) {
                throw new IncorrectKeyException("TerminalSigner: Cannot load terminal signed private key");
            } catch (com.torrovik.cardterminal.hal.exception.rkl.EncryptException e) {
                throw new EncryptException("TerminalSigner: Cannot sign data with terminal private key");
            }
        }

        @Override
        public byte[] decrypt(byte[] encryptedData) throws IncorrectKeyException, DecryptException {
            try {
                return AbstractTerminal.getInstance().getCryptoDevice().getRKL().decrypt(context, encryptedData);
            } catch (LoadPrivateKeyException e) {
                throw new IncorrectKeyException("TerminalSigner: Cannot load terminal decrypted private key");
            } catch (com.torrovik.cardterminal.hal.exception.rkl.DecryptException e) {
                throw new DecryptException("TerminalSigner: Cannot decrypt data with terminal private key");
            }
        }
    }

    private void setCertChain(Context context, String certChain) throws IncorrectCertChainException {
        ASAPServer.getInstance(context).setCertChain(certChain);
    }

    /**
     * Both signers go into one SignerFactory under their version constants. Each is built with a
     * null key, and their overridden sign and decrypt methods never read it.
     */
    private void setSigner(Context context) {
        ASAPServer
            .getInstance(context)
            // Set RSAEncrypt signer version
            .setSigner(new SignerFactory()
                .addSigner(SignerFactory.VERSION_RSA_ENCRYPT, new AsapSignerRKL(null))
                // Set RSASHA1Sign signer version
                .addSigner(SignerFactory.VERSION_RSA_SHA1_SIGN, new AsapSignerRKLV2(null))
            );
    }

    /**
     * Maps the cashbox communication type onto the static ASAPConfig transport setting, then calls
     * the server's updateTransport.
     */
    private void updateTransport(Context context, CashboxSettings cashboxSettings) {
        // A TWO_POINT transport already set in ASAPConfig is kept as it is: the method returns
        // before the settings are read and before the server's updateTransport is called.
        if (ASAPConfig.getTransportType() == com.torrovik.asap.ASAPTransport.Type.TWO_POINT)
            return;

        // Only ETHERNET and INTENT change the config. Any other type leaves the current transport
        // type unchanged, but the server's updateTransport is still called.
        switch (cashboxSettings.getEcrSettings().getCommunicationType()) {
            case ETHERNET:
                ASAPConfig.setTransportType(com.torrovik.asap.ASAPTransport.Type.TCP);
                // The port string is parsed as hexadecimal, so "1F90" gives 8080. A non-hex string
                // throws NumberFormatException out of initServer, and run does not catch it.
                ASAPConfig.setTcpTransportPort(
                        Integer.parseInt(cashboxSettings.getEthernetSettings().getTcpIpPort(), 16));
                break;
            case INTENT:
                ASAPConfig.setTransportType(com.torrovik.asap.ASAPTransport.Type.INTENT);
                break;
        }
        // Runs only after ASAPConfig has been changed above.
        ASAPServer.getInstance(context).updateTransport(context);
    }
}
