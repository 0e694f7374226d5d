/*
 * Single entry point for a host app to drive card payments. init pushes the caller's config into
 * the client transport, saves default cashbox settings, validates the config and hands it to
 * PaymentLogic. The operation methods turn string arguments into launchers for the payment
 * activity; once that activity returns, the caller passes its result Intent to parseResponse to
 * get a typed Response. Onboarding runs through an Onboarding object kept in a field, so
 * checkOnboarding reuses the one startOnboarding created. Status events from onboarding are posted
 * to the main thread before they reach the callback.
 */
package com.sdk.pos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torrovik.asap.ASAPConfig;
import com.torrovik.asap.ASAPTransport;
import com.torrovik.asap.client.ASAPClient;
import com.torrovik.asap.client.exception.OtherRequestInProgressException;
import com.torrovik.asap.exception.IncorrectCertChainException;
import com.torrovik.asap.exception.IncorrectKeyException;
import com.sdk.common.CashboxService;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.cardterminal.hal.exception.SaveKLKException;
import com.torrovik.cardterminal.hal.onboarding.OnboardingLight;
import com.torrovik.common.ErrorCode;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.CashboxSettings;
import com.sdk.common.CashboxSettingsPreferences;
import com.sdk.common.entities.CertificateInfo;
import com.sdk.common.entities.CertificateType;
import com.sdk.common.exception.NetworkException;
import com.sdk.common.rkl.OnboardingException;
import com.sdk.common.rkl.RKLUtils;
import com.sdk.common.rkl.onboarding.Onboarding;
import com.sdk.common.rkl.onboarding.StatusUpdater;
import com.sdk.pos.certificate.CertificateChain;
import com.sdk.pos.certificate.CertificateChainType;
import com.sdk.pos.response.BalanceResponse;
import com.sdk.pos.response.ErrorReason;
import com.sdk.pos.response.LogResponse;
import com.sdk.pos.response.ReconciliationResponse;
import com.sdk.pos.response.RefundResponse;
import com.sdk.pos.response.ReportResponse;
import com.sdk.pos.response.Response;
import com.sdk.pos.response.SaleResponse;
import com.sdk.pos.response.VoidResponse;

import java.util.ArrayList;
import java.util.List;

public class AriaPaymentSDK {
    /**
     * Created eagerly when the class loads. The constructor is protected, so subclasses can exist,
     * but getInstance always returns this one object.
     */
    private static AriaPaymentSDK INSTANCE = new AriaPaymentSDK();
    private static final String TAG = AriaPaymentSDK.class.getSimpleName();

    protected AriaPaymentSDK() {
    }

    public static AriaPaymentSDK getInstance() {
        return INSTANCE;
    }

    /**
     * Written by startOnboarding and, if still null, by checkOnboarding. startLightOnboarding uses
     * its own local instance and leaves this field alone.
     */
    private Onboarding onboarding = null;

    /**
     * Set the client certificate chain used for requests to the SDK.
     *
     * @param certChain  client certificate chain
     * @throws SDKException Class for represent error codes that can be occurred when interaction with SDK.
     *                      see ErrorCode
     */
    public void setClientCertificates(String certChain) throws SDKException {
        // Either library exception is printed and then wrapped, so callers only need to handle
        // SDKException.
        try {
            ASAPClient.getInstance().setCertChain(certChain);
        } catch (IncorrectCertChainException | OtherRequestInProgressException e) {
            e.printStackTrace();
            throw new SDKException(e);
        }
    }

    /**
     * Set private key of the client certificate chain.
     *
     * @param privateKey private key used with the client certificate.
     * @throws SDKException Class for represent error codes that can be occurred when interaction with SDK.
     *                      see ErrorCode
     */
    public void setClientPrivateKey(String privateKey) throws SDKException {
        // Uses the same wrapping as setClientCertificates, but the set of caught exceptions
        // differs: a key problem is reported through IncorrectKeyException.
        try {
            ASAPClient.getInstance().setPrivateKey(privateKey);
        } catch (OtherRequestInProgressException | IncorrectKeyException e) {
            e.printStackTrace();
            throw new SDKException(e);
        }
    }

    public void initTerminal() {
        AbstractTerminal.getInstance();
    }

    /**
     * @param context Context Application context.
     * @param config  Object of configuration parameters. see SDKConfig
     * @throws SDKException Class for represent error codes that can be occurred when interaction with SDK.
     * @see SDKConfig
     */
    public void init(Context context, SDKConfig config, InitCallback callback) throws SDKException {
        // The logger is set up before the try block, so it is in place even when validation fails
        // later.
        Logger.instance(context);
        try {
            BuildConfigHelper configHelper = new BuildConfigHelper(context);
            // These client-side settings are applied before validateConfig runs, so they stay in
            // effect even if init then throws.
            ASAPConfig.setTransportType(ASAPTransport.Type.TWO_POINT);
            ASAPClient.getInstance().setAsapServerPackage(config.getPackageName());
            ASAPConfig.setRequestTimeout(config.getRequestTimeout());

            // Id and version come from string resources through BuildConfigHelper, which returns
            // an empty string when a lookup fails. The flavor is always empty.
            SDKConfig.Application application = new SDKConfig.Application()
                    .setId(configHelper.getApplicationId())
                    .setFlavor(configHelper.getFlavor())
                    .setActivityClass(AriaPaymentActivity.class)
                    .setFlagStartService("START_FROM_SERVICE")
                    .setFinishActivityAction("com.torrovik.cardterminal.FINISH_ACTIVITY_ACTION")
                    .setVersion(configHelper.getVersion())
                    .setDevice(TerminalFactory.getInstance().getDevice());
            // This must come before validateConfig, because validation reads
            // getApplication().getDevice() to decide whether the acquiring address is required.
            config.setApplication(application);
            // Runs before validation, so the default cashbox settings are saved even for a config
            // that is later rejected.
            setDefaultTwoPointSettings(context);

            // A config that fails validation throws here. It is then printed and rethrown to the
            // caller, so PaymentLogic is never configured or initialised.
            validateConfig(config);
            ((PaymentLogic) PaymentLogic.getInstance()).setConfig(config);

            PaymentLogic.getInstance().init(null, context, false, callback);
            ASAPClient.getInstance().disableLog(context);
        } catch (SDKException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Close SDK by stopping the cashbox service.
     *
     * @param context Context Application context.
     */
    public void close(Context context) {
        Log.i(TAG, "SDK closing ...");
        // Stops CashboxService using an explicit intent. Nothing else owned by this object, such
        // as the onboarding field, is reset.
        context.stopService(new Intent(context, CashboxService.class));
    }

    /**
     * Amount and currency arrive as decimal strings, for example "1050" and "643" become 1050L and
     * 643. A non-numeric value throws NumberFormatException back to the caller before any activity
     * is prepared.
     */
    public AriaPaymentActivity.Initable sale(String amount, String currency, String orderId) {
        return AriaPaymentActivity.initSale(Long.parseLong(amount), Integer.parseInt(currency), orderId);
    }

    public AriaPaymentActivity.Initable cancel(String amount, String currency, String orderId, String uniqTrxNumber) {
        // The init method takes uniqTrxNumber before orderId, which is the reverse of this
        // method's parameter order.
        return AriaPaymentActivity.initVoid(Long.parseLong(amount), Integer.parseInt(currency), uniqTrxNumber, orderId);
    }

    public AriaPaymentActivity.Initable refund(String amount, String currency, String orderId, String uniqTrxNumber) {
        return AriaPaymentActivity.initRefund(Long.parseLong(amount), Integer.parseInt(currency), uniqTrxNumber, orderId);
    }

    /**
     * Balance has no amount; only the currency string is parsed.
     */
    public AriaPaymentActivity.Initable balance(String currency, String orderId) {
        return AriaPaymentActivity.initBalance(Integer.parseInt(currency), orderId);
    }

    /**
     * Takes only an order id, with no amount or currency to parse.
     */
    public AriaPaymentActivity.Initable reconciliation(String orderId) {
        return AriaPaymentActivity.initReconciliation(orderId);
    }

    public AriaPaymentActivity.Initable log(String uniqTrxNumber) {
        return AriaPaymentActivity.initLog(uniqTrxNumber);
    }

    /**
     * commandMode is passed through unchanged and comes back in ReportResponse.
     */
    public AriaPaymentActivity.Initable report(String uniqTrxNumber, int commandMode) {
        return AriaPaymentActivity.initReport(uniqTrxNumber, commandMode);
    }


    public void format(Context context, FormatingCallback callback) {

        // Work runs on a new background thread, and the callback is called on that thread, not
        // posted to the main thread. Because && short-circuits, PaymentLogic.format is skipped
        // whenever the terminal format returns false, and failure() is reported.
        new Thread(() -> {
            if (AbstractTerminal.getInstance().format() && PaymentLogic.getInstance().format(context)) {
                callback.success();
            } else {
                callback.failure();
            }
        }).start();


    }

    /**
     * Runs synchronously on the caller's thread and reports nothing back. Certificates are loaded
     * only when check() finishes without throwing OnboardingException.
     */
    public void startLightOnboarding(Context context) {
        Onboarding onboarding = new OnboardingLight(context);
        boolean needToLoadCertificates = true;
        try {
            try {
                onboarding.check();
            } catch (OnboardingException e) {
                needToLoadCertificates = false;
            }
            // Errors from loadCertificates are printed, and the KLK is then not written.
            if (needToLoadCertificates) {
                try {
                    onboarding.loadCertificates();
                    // Save KLK to crypto device
                    AbstractTerminal.getInstance().getCryptoDevice().saveKLK(new byte[16]);
                } catch (OnboardingException | NetworkException e) {
                    e.printStackTrace();
                }
            }
        } catch (SaveKLKException e) {
            e.printStackTrace();
        }
    }

    public void startOnboarding(Activity activity, OnboardingCallback callback) {
        try {
            // The canceller lambda returns false on every call. OnboardingFactory decides which
            // implementation is built.
            onboarding = OnboardingFactory.getOnboarding(activity, getStatusUpdater(callback), () -> false);
            onboarding.loadCertificates();
        } catch (OnboardingException e) {
            if (callback != null) {
                callback.error(new SDKException(SDKErrorCode.ONBOARDING_ERROR));
            }
        } catch (NetworkException e) {
            if (callback != null) {
                callback.error(new SDKException(SDKErrorCode.NETWORK_ERROR));
            }
        }
    }

    public boolean checkOnboarding(Activity activity) {
        try {
            // If startOnboarding has not run, an instance is created with a null callback, so its
            // status events are dropped.
            if (onboarding == null) {
                onboarding = OnboardingFactory.getOnboarding(activity, getStatusUpdater(null), () -> false);
            }
            // Returns true only when check() completes without throwing. Both onboarding
            // exceptions and network exceptions give false.
            onboarding.check();
            return true;
        } catch (OnboardingException | NetworkException e) {
            return false;
        }
    }

    /**
     * Always returns an array of one production chain, holding the root, CAD and terminal
     * certificate info in that order.
     */
    public CertificateChain[] getCertificateInfo(Context context) {
        List<CertificateInfo> chain = new ArrayList<>();
        chain.add(RKLUtils.createCertificationInfo(CertificateType.ROOT, context));
        chain.add(RKLUtils.createCertificationInfo(CertificateType.CAD, context));
        chain.add(RKLUtils.createCertificationInfo(CertificateType.TERMINAL, context));
        CertificateChain certificateChain = new CertificateChain();
        certificateChain.setType(CertificateChainType.PRODUCTION);
        certificateChain.setChain(chain);
        CertificateChain[] res = {certificateChain};
        return res;
    }

    /**
     * Returns null for a missing intent, missing extras or a missing "response" bundle. It also
     * returns null when "operation" is absent or not a handled value.
     */
    public Response parseResponse(Intent data) {
        if (data == null) {
            return null;
        }
        if (data.getExtras() == null) {
            return null;
        }
        // The extra must be an Operation instance; a value of any other type makes this cast throw
        // ClassCastException.
        Operation operation = (Operation) data.getExtras().get("operation");
        Bundle bundle = data.getBundleExtra("response");

        if (bundle == null) {
            return null;
        }

        Response response = null;

        // Each branch copies only the keys that its response type carries. Missing keys yield
        // Bundle defaults: 0 for numbers and null for strings.
        if (operation == Operation.SALE) {
            response = new SaleResponse();
            ((SaleResponse) response).setAmount(bundle.getLong("amount"));
            ((SaleResponse) response).setCurrency(bundle.getInt("currency"));
            ((SaleResponse) response).setReadType(bundle.getInt("readType"));
            ((SaleResponse) response).setOperationCode(bundle.getInt("operationCode"));
            ((SaleResponse) response).setPan(bundle.getString("pan"));
            ((SaleResponse) response).setRespCode(bundle.getString("respCode"));
            ((SaleResponse) response).setAuthCode(bundle.getString("authCode"));
            ((SaleResponse) response).setTrxStatus(bundle.getString("trxStatus"));
            ((SaleResponse) response).setRefNumber(bundle.getString("refNumber"));
            ((SaleResponse) response).setPrintData(bundle.getString("printData"));
            ((SaleResponse) response).setMerchantId(bundle.getString("merchantId"));
            ((SaleResponse) response).setExtDeviceId(bundle.getString("extDeviceId"));
            ((SaleResponse) response).setHostDateTime(bundle.getString("hostDateTime"));
            ((SaleResponse) response).setUniqTrxNumber(bundle.getString("uniqTrxNumber"));
            ((SaleResponse) response).setExtDeviceDateTime(bundle.getString("extDeviceDateTime"));
        } else if (operation == Operation.VOID) {
            response = new VoidResponse();
            ((VoidResponse) response).setAmount(bundle.getLong("amount"));
            ((VoidResponse) response).setCurrency(bundle.getInt("currency"));
            ((VoidResponse) response).setOperationCode(bundle.getInt("operationCode"));
            ((VoidResponse) response).setRespCode(bundle.getString("respCode"));
            ((VoidResponse) response).setTrxStatus(bundle.getString("trxStatus"));
            ((VoidResponse) response).setPrintData(bundle.getString("printData"));
            ((VoidResponse) response).setMerchantId(bundle.getString("merchantId"));
            ((VoidResponse) response).setExtDeviceId(bundle.getString("extDeviceId"));
            ((VoidResponse) response).setUniqTrxNumber(bundle.getString("uniqTrxNumber"));
            ((VoidResponse) response).setExtDeviceDateTime(bundle.getString("extDeviceDateTime"));
        } else if (operation == Operation.REFUND) {
            response = new RefundResponse();
            ((RefundResponse) response).setAmount(bundle.getLong("amount"));
            ((RefundResponse) response).setCurrency(bundle.getInt("currency"));
            ((RefundResponse) response).setOperationCode(bundle.getInt("operationCode"));
            ((RefundResponse) response).setRespCode(bundle.getString("respCode"));
            ((RefundResponse) response).setTrxStatus(bundle.getString("trxStatus"));
            ((RefundResponse) response).setPrintData(bundle.getString("printData"));
            ((RefundResponse) response).setMerchantId(bundle.getString("merchantId"));
            ((RefundResponse) response).setExtDeviceId(bundle.getString("extDeviceId"));
            ((RefundResponse) response).setUniqTrxNumber(bundle.getString("uniqTrxNumber"));
            ((RefundResponse) response).setExtDeviceDateTime(bundle.getString("extDeviceDateTime"));
        } else if (operation == Operation.BALANCE) {
            response = new BalanceResponse();
            ((BalanceResponse) response).setAmount(bundle.getLong("amount"));
            ((BalanceResponse) response).setCurrency(bundle.getInt("currency"));
            ((BalanceResponse) response).setOperationCode(bundle.getInt("operationCode"));
            ((BalanceResponse) response).setRespCode(bundle.getString("respCode"));
            ((BalanceResponse) response).setTrxStatus(bundle.getString("trxStatus"));
            ((BalanceResponse) response).setPrintData(bundle.getString("printData"));
            ((BalanceResponse) response).setExtDeviceDateTime(bundle.getString("extDeviceDateTime"));
        } else if (operation == Operation.RECONCILIATION) {
            response = new ReconciliationResponse();
            ((ReconciliationResponse) response).setOperationCode(bundle.getInt("operationCode"));
            ((ReconciliationResponse) response).setRespCode(bundle.getString("respCode"));
            ((ReconciliationResponse) response).setTrxStatus(bundle.getString("trxStatus"));
            ((ReconciliationResponse) response).setPrintData(bundle.getString("printData"));
            ((ReconciliationResponse) response).setMerchantId(bundle.getString("merchantId"));
            ((ReconciliationResponse) response).setExtDeviceId(bundle.getString("extDeviceId"));
            ((ReconciliationResponse) response).setUniqTrxNumber(bundle.getString("uniqTrxNumber"));
            ((ReconciliationResponse) response).setExtDeviceDateTime(bundle.getString("extDeviceDateTime"));
        } else if (operation == Operation.LOG) {
            response = new LogResponse();
            ((LogResponse) response).setUniqTrxNumber(bundle.getString("uniqTrxNumber"));
            ((LogResponse) response).setTrxStatus(bundle.getString("trxStatus"));
            ((LogResponse) response).setAmount(bundle.getLong("amount"));
            ((LogResponse) response).setCurrency(bundle.getInt("currency"));
            ((LogResponse) response).setHostDateTime(bundle.getString("hostDateTime"));
            ((LogResponse) response).setReadType(bundle.getInt("readType"));
            ((LogResponse) response).setPan(bundle.getString("pan"));
            ((LogResponse) response).setAuthCode(bundle.getString("authCode"));
            ((LogResponse) response).setRefNumber(bundle.getString("refNumber"));
            ((LogResponse) response).setRespCode(bundle.getString("respCode"));
            ((LogResponse) response).setExtDeviceDateTime(bundle.getString("extDeviceDateTime"));
            ((LogResponse) response).setExtDeviceId(bundle.getString("extDeviceId"));
            ((LogResponse) response).setMerchantId(bundle.getString("merchantId"));
            ((LogResponse) response).setPrintData(bundle.getString("printData"));
        } else if (operation == Operation.REPORT) {
            response = new ReportResponse();
            ((ReportResponse) response).setUniqTrxNumber(bundle.getString("uniqTrxNumber"));
            ((ReportResponse) response).setTrxStatus(bundle.getString("trxStatus"));
            ((ReportResponse) response).setCommandMode(bundle.getInt("commandMode"));
            ((ReportResponse) response).setPrintData(bundle.getString("printData"));
        }
        // Applied to every matched type. A missing "success" key reads as false, and a missing
        // "errorReason" reads as 0. When fromValue returns null, the response keeps its own
        // default error reason.
        if(response != null) {
            response.setSuccess(bundle.getBoolean("success"));
            ErrorReason errorReason = ErrorReason.fromValue(bundle.getInt("errorReason"));
            if(errorReason != null) {
                response.setErrorReason(errorReason);
            }
        }
        return response;
    }

    public String[] getPermissions() {
        return AbstractTerminal.getInstance().getPermissions();
    }

    public enum Operation {
        SALE,
        VOID,
        REFUND,
        BALANCE,
        RECONCILIATION,
        LOG,
        REPORT;

        /**
         * Does a linear, case-sensitive match on the constant name and returns null instead of
         * throwing as valueOf does. For example, "SALE" gives SALE, while "sale" gives null.
         */
        public static Operation lookup(String name) {
            for (Operation o : Operation.values()) {
                if (o.name().equals(name)) {
                    return o;
                }
            }
            return null;
        }
    }

    /**
     * Anything that can launch a payment screen for a result under the caller's request code.
     */
    public interface ActivityInitable {
        void start(Activity activity, int requestCode);
    }

    public interface OnboardingCallback {
        void success();

        void error(Throwable e);
    }

    public interface FormatingCallback {
        void success();

        void failure();
    }

    /**
     * Puts its bundle into the intent under the "bundle" key and starts the payment activity for a
     * result. If setBundle was never called, a null bundle is placed in the intent.
     */
    private static final class Initer implements ActivityInitable {
        public static final String BUNDLE_OPERATION_KEY = "bundle";
        public Bundle bundle;

        void setBundle(Bundle bundle) {
            this.bundle = bundle;
        }

        @Override
        public void start(Activity activity, int requestCode) {
            Intent intent = new Intent(activity, AriaPaymentActivity.class);
            intent.putExtra(BUNDLE_OPERATION_KEY, bundle);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * The progress hooks do nothing. Each error hook maps to its own SDKErrorCode and ignores any
     * ErrorCode argument, and certsAllSuccess reports success. The null check sits inside each
     * posted runnable, so a null callback simply drops the events.
     */
    protected StatusUpdater getStatusUpdater(OnboardingCallback onboardingCallback) {
        return new StatusUpdater() {
            @Override
            public void beforeGenerateCSR() {}

            @Override
            public void keyPairGeneration() {}

            @Override
            public void csrGeneration() {}

            @Override
            public void beforeDownloadCertificates() {}

            @Override
            public void certsAuth() {}

            @Override
            public void keyPairGenerationError() {
                mainThread(()-> {
                    if (onboardingCallback != null) {
                        onboardingCallback.error(new SDKException(SDKErrorCode.ONBOARDING_KEY_PAIR_GENERATION));
                    }
                });
            }

            @Override
            public void csrGenerationError() {
                mainThread(()-> {
                    if (onboardingCallback != null) {
                        onboardingCallback.error(new SDKException(SDKErrorCode.ONBOARDING_CSR_GENERATION));
                    }
                });
            }

            @Override
            public void downloadLinkError(ErrorCode errorCode) {
                mainThread(()-> {
                    if (onboardingCallback != null) {
                        onboardingCallback.error(new SDKException(SDKErrorCode.ONBOARDING_DOWNLOAD_LINK));
                    }
                });
            }

            @Override
            public void downloadResponseError(ErrorCode errorCode) {
                mainThread(()-> {
                    if (onboardingCallback != null) {
                        onboardingCallback.error(new SDKException(SDKErrorCode.ONBOARDING_DOWNLOAD_RESPONSE));
                    }
                });
            }

            @Override
            public void certsReceiveError() {
                mainThread(()-> {
                    if (onboardingCallback != null) {
                        onboardingCallback.error(new SDKException(SDKErrorCode.ONBOARDING_CERTS_RECEIVE));
                    }
                });
            }

            @Override
            public void certsAuthError(ErrorCode errorCode) {
                mainThread(()-> {
                    if (onboardingCallback != null) {
                        onboardingCallback.error(new SDKException(SDKErrorCode.ONBOARDING_CERTS_AUTH));
                    }
                });
            }

            @Override
            public void certsReceivedSuccess() {}

            @Override
            public void certsAuthSuccess() {}

            @Override
            public void certsAllSuccess() {
                mainThread(()-> {
                    if (onboardingCallback != null) {
                        onboardingCallback.success();
                    }
                });
            }
        };
    }

    /**
     * Builds a Handler on the main looper for each call. The runnable is queued, so it runs later
     * even when this is called from the main thread.
     */
    private void mainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Checks run in order: config, package name, acquiring address (skipped for TAP2PHONE), then
     * CA address. The first failure decides the error code. The application must already be set on
     * the config, which init does just before this call.
     */
    private void validateConfig(SDKConfig config) throws SDKException {
        if (config == null) {
            throw new SDKException(SDKErrorCode.NOT_CONFIGURABLE);
        }

        if (config.getPackageName() == null) {
            throw new SDKException(SDKErrorCode.NOT_CONFIGURABLE_PACKAGE_NAME);
        }

        if (config.getApplication().getDevice() != Device.TAP2PHONE) { // для tap2phone нет адреса эквайринга
            if (!validateConfigAddress(config.getAriaAddress())) {
                throw new SDKException(SDKErrorCode.NOT_CONFIGURABLE_ARIA_ADDRESS);
            }
        }

        if (!validateConfigAddress(config.getCaAddress())) {
            throw new SDKException(SDKErrorCode.NOT_CONFIGURABLE_CA_ADDRESS);
        }
    }

    /**
     * An address is valid when host and port are non-empty strings and protocol and type are set.
     * No format check is made, so a port of "abc" passes.
     */
    private boolean validateConfigAddress(SDKConfig.Address address) {
        if (address == null) {
            return false;
        }

        if (address.getHost() == null || address.getHost().isEmpty()) {
            return false;
        }

        if (address.getPort() == null || address.getPort().isEmpty()) {
            return false;
        }

        if (address.getProtocol() == null) {
            return false;
        }

        if (address.getType() == null) {
            return false;
        }

        return true;
    }

    /**
     * Each call saves a newly built settings object: intent communication, the ASAP protocol, and
     * cheque printing on the terminal. Any setting not touched here takes the CashboxSettings
     * default.
     */
    private void setDefaultTwoPointSettings(Context context) {
        CashboxSettings cashboxSettings = new CashboxSettings();
        CashboxSettings.ECRSettings ecrSettings = new CashboxSettings.ECRSettings();
        ecrSettings.setCommunicationType(CashboxSettings.ECRSettings.CommunicationType.INTENT);
        ecrSettings.setCashRegisterProtocol(CashboxSettings.ECRSettings.Protocol.ASAP);
        cashboxSettings.setEcrSettings(ecrSettings);
        ecrSettings.setPrintChequeOnTerminal(true);
        CashboxSettingsPreferences.saveCashboxSettings(cashboxSettings, context);
    }
}
