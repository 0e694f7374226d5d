/*
 * Runs as an Android foreground service that connects a cashbox protocol handler, chosen from
 * saved settings, to the shared AbstractLogic payment singleton. On creation, and on any start
 * command that carries CHECK_SETTINGS, it reloads settings, rebuilds the cashbox and transport
 * when they change, and restarts ECR processing. Each cashbox request goes through execute or
 * executeNotIntent: the request's ECR command is placed on the shared logic, and the service polls
 * every 50 ms until the logic publishes a result. That result is copied and mapped into the
 * response class for the request's transaction type. All reads and writes of the command and
 * result go through AbstractLogic's lock.
 */
package com.sdk.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.utils.logger.Logger;
import com.sdk.R;
import com.sdk.common.cashbox.AbstractCashbox;
import com.sdk.common.cashbox.asap.ASAPCashbox;
import com.sdk.common.cashbox.privat.PrivateCashbox;
import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.response.BalanceResponse;
import com.sdk.common.cashbox.response.CardDataResponse;
import com.sdk.common.cashbox.response.ErrorReason;
import com.sdk.common.cashbox.response.ListDataResponse;
import com.sdk.common.cashbox.response.LogResponse;
import com.sdk.common.cashbox.response.ReadCardBankResponse;
import com.sdk.common.cashbox.response.ReconciliationResponse;
import com.sdk.common.cashbox.response.RefundResponse;
import com.sdk.common.cashbox.response.ReportResponse;
import com.sdk.common.cashbox.response.Response;
import com.sdk.common.cashbox.response.SaleResponse;
import com.sdk.common.cashbox.response.StatusResponse;
import com.sdk.common.cashbox.response.VoidResponse;
import com.sdk.common.cashbox.transport.AbstractTransport;
import com.sdk.common.cashbox.transport.TransportController;
import com.sdk.common.entities.EcrData;
import com.sdk.common.utils.BatteryBroadcastReceiver;
import com.sdk.common.utils.DateTime;
import com.sdk.common.utils.FormatConverter;

import java.util.Date;

public class CashboxService extends Service {
    /**
     * Replaced only when the configured protocol changes (see updateCashbox); it holds the
     * listener that routes requests back into this service.
     */
    private AbstractCashbox cashbox;
    private TransportController transportController;
    /**
     * Registered in onCreate and unregistered in onDestroy, so both calls stay paired to the
     * service lifetime.
     */
    private final BatteryBroadcastReceiver batteryReceiver = new BatteryBroadcastReceiver();
    /**
     * Static so other classes can reach the application context through getContext(); it is set on
     * each onCreate.
     */
    private static Context context;

    /**
     * Intent extra keys read in onStartCommand to remember which client app to return to after an
     * intent-driven request.
     */
    private static final String CLIENT_APP_PACKAGE = "CLIENT_APP_PACKAGE";
    private static final String CLIENT_APP_PACKAGE_ACTIVITY = "CLIENT_APP_PACKAGE_ACTIVITY";
    /**
     * Only the presence of this serializable extra is checked; its value is ignored.
     */
    public final static String CHECK_SETTINGS = "CHECK_SETTINGS";

    /**
     * In launcher mode finishActivity sends nothing and execute keeps the logic's activity
     * reference.
     */
    public boolean isLauncher = false;

    private static final String TAG = CashboxService.class.getName();

    /**
     * Static and overwritten only when a start intent carries the matching extra, so the last
     * client given stays in effect across later starts.
     */
    public static String clientAppPackage;
    public static String clientAppPackageActivity;

    public static void setContext(final Context context) {
        CashboxService.context = context;
    }

    public static Context getContext() {
        return context;
    }

    public TransportController getTransportController() {
        return transportController;
    }

    public void setTransportController(final TransportController transportController) {
        this.transportController = transportController;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getContext() here returns whatever was stored before, because setContext with this
        // service's application context runs three lines later.
        Logger.instance(getContext());
        Logger.instance().i(TAG, "onCreate");
        isLauncher = AbstractLogic.getIsLauncher();
        setContext(getApplicationContext());
        // Goes foreground before any settings work so the service is promoted early on Android O
        // and later.
        startForeground();
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        setTransportController(new TransportController());
        // ECR starts only when update() reports a full rebuild or no transport; otherwise the
        // service runs without calling initEcr.
        if (!update()) return;
        initEcr();
    }

    private void startForeground() {
        // Below Android O no channel or notification is created and the service is not promoted to
        // the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel id, name and description all use the same string resource.
            final String CHANNEL_ID = getString(R.string.app_name_service);
            String channelName = CHANNEL_ID;
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            chan.setDescription(CHANNEL_ID);
            // A null sound keeps notifications on this channel silent.
            chan.setSound(null, null);
            notificationManager.createNotificationChannel(chan);

            final Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle(getString(R.string.app_name_service))
                    .setContentText("TorroVik.POS")
                    .build();
            startForeground(1313, notification);
        }
    }

    private void initEcr() {
        Logger.instance().i(TAG, "initEcr");
        // Both callbacks are empty, so startECR is called right after init returns, whatever the
        // init outcome.
        AbstractLogic.getInstance().init(null, getApplicationContext(),true, new InitCallback() {
            @Override
            public void wasInit() {

            }

            @Override
            public void wasNotInit(final Throwable throwable) {

            }
        });
        AbstractLogic.getInstance().startECR();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.instance().i(TAG, "onDestroy");
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(batteryReceiver);
        AbstractLogic.getInstance().stopECR();
        // Guarded because onDestroy may run before a controller was set.
        if (transportController != null) {
            transportController.stop();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients reach the service only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        Logger.instance().i(TAG, "onStartCommand");
        if (intent != null) {
            // Each key is read separately, so an intent that omits one keeps the earlier stored
            // value.
            if (intent.getStringExtra(CLIENT_APP_PACKAGE) != null) {
                clientAppPackage = intent.getStringExtra(CLIENT_APP_PACKAGE);
            }
            if (intent.getStringExtra(CLIENT_APP_PACKAGE_ACTIVITY) != null) {
                clientAppPackageActivity = intent.getStringExtra(CLIENT_APP_PACKAGE_ACTIVITY);
            }
            // Reinitialises ECR only when update() reports a rebuild, matching the rule in
            // onCreate.
            if (intent.getSerializableExtra(CHECK_SETTINGS) != null) {
                if (update()) {
                    initEcr();
                }
            }
        }
        // If the system kills the service, it is not recreated unless more start intents are
        // pending.
        return START_NOT_STICKY;
    }

    private void moveActivityToFront() {
        // NEW_TASK is required to start an activity from a service context; SINGLE_TOP reuses the
        // activity if it is already on top.
        final Intent intent = new Intent(this, CommonConfig.getClassActivity());
        intent.setAction(Intent.ACTION_MAIN);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle b = new Bundle();
        b.putBoolean(CommonConfig.getStarFlagService(), true);
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Sends a local broadcast that asks the payment activity to close; only receivers in this
     * process can get it.
     */
    private void finishActivity() {
        Logger.instance().i(TAG, "finishActivity");
        if (isLauncher) return;
        final Intent intent = new Intent(CommonConfig.getFinishActivityAction());
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Prefers an explicit package and activity pair; with only a package it uses the package's
     * launcher intent. Any exception thrown while starting is printed and swallowed, so the
     * request result is still returned.
     */
    private void moveClientAppToFront() {
        try {
            if (clientAppPackage != null && !clientAppPackage.isEmpty()) {
                if (clientAppPackageActivity != null && !clientAppPackageActivity.isEmpty()) {
                    Intent intent = new Intent();
                    intent.setClassName(clientAppPackage, clientAppPackageActivity);
                    intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(intent);
                } else {
                    Intent launchIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(clientAppPackage);
                    if (launchIntent != null) {
                        // Clears the package restriction that the launch intent carries, leaving
                        // only its component.
                        launchIntent.setPackage(null);
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    getApplicationContext().startActivity(launchIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback a cashbox invokes to run one request; execute and executeNotIntent are bound to it
     * as method references.
     */
    public interface CashboxListener {
        public Response execute(Request request);
    }

    /**
     * Runs a request whose result hand-off uses activity intents. It brings the payment activity
     * forward, publishes the command, and blocks in transaction until the logic posts a result. It
     * then resets the shared state, closes the activity and brings the client app back. The
     * unchecked cast means the caller must expect the class that transaction builds for the
     * request type, for example SaleResponse for SALE.
     */
    private <T_RESPONSE extends Response> T_RESPONSE execute(final Request request) {
        moveActivityToFront();
        AbstractLogic.getInstance().setECRCommand(request.getEcrCommand());
        final Response response = transaction(request.getType());
        response.setOpCode(request.getOperationCode());
        // Clearing command and result under the lock lets the next request start from an empty
        // state and not pick up this result.
        AbstractLogic.getInstance().lock(() -> {
            AbstractLogic.getInstance().setECRCommand(null);
            AbstractLogic.getInstance().setECRResult(null);
            // In launcher mode the activity reference stays on the logic, because that activity is
            // not closed.
            if (!isLauncher) {
                AbstractLogic.getInstance().setActivity(null);
            }
        });
        finishActivity();
        moveClientAppToFront();
        return (T_RESPONSE) response;
    }

    /**
     * Same flow as execute, but it keeps the activity reference and neither closes the activity
     * nor switches back to the client app.
     */
    private <T_RESPONSE extends Response> T_RESPONSE executeNotIntent(final Request request) {
        moveActivityToFront();
        AbstractLogic.getInstance().setECRCommand(request.getEcrCommand());
        final Response response = transaction(request.getType());
        response.setOpCode(request.getOperationCode());
        AbstractLogic.getInstance().lock(() -> {
            AbstractLogic.getInstance().setECRCommand(null);
            AbstractLogic.getInstance().setECRResult(null);
        });
        return (T_RESPONSE) response;
    }

    /**
     * Clears any earlier result first, so waitEcrResult cannot return a leftover from a previous
     * request, then blocks until a new one arrives. The local timestamp is taken after the result
     * arrives and becomes each response's device date-time. Most types then get success, error
     * reason and error message from the result; CARD_DATA and STATUS return early and set success
     * themselves.
     */
    private Response transaction(Request.TransactionType type) {
        AbstractLogic.getInstance().lock(() -> AbstractLogic.getInstance().setECRResult(null));
        final EcrData ecrResult = waitEcrResult();
        final long currentDateTime = new Date().getTime();
        Response response;
        switch (type) {
            case SALE: {
                response = getSaleResponse(ecrResult, currentDateTime);
                break;
            }
            case VOID: {
                response = getVoidResponse(ecrResult, currentDateTime);
                break;
            }
            case REFUND: {
                response = getRefundResponse(ecrResult, currentDateTime);
                break;
            }
            case BALANCE: {
                response = getBalanceResponse(ecrResult, currentDateTime);
                break;
            }
            case RECONCILIATION: {
                response = getReconciliationResponse(ecrResult, currentDateTime);
                break;
            }
            case DATA_LIST: {
                response = getDataListResponse(ecrResult, currentDateTime);
                break;
            }
            // Bank and discount card reads share one builder, so both produce a
            // ReadCardBankResponse.
            case READ_CARD_BANK:
            case READ_CARD_DISCOUNT: {
                response = getReadCardBankResponse(ecrResult, currentDateTime);
                break;
            }
            case LOG: {
                response = getLogResponse(ecrResult, currentDateTime);
                break;
            }
            case REPORT: {
                response = getReportResponse(ecrResult, currentDateTime);
                break;
            }
            case CARD_DATA: {
                response = getCardDataResponse(ecrResult, currentDateTime);
                return response;
            }
            case STATUS: {
                response = getStatusResponse(ecrResult, currentDateTime);
                return response;
            }
            default: {
                return null;
            }
        }
        response.setSuccess(ecrResult.isSuccess());
        // Example: error code "2000001" becomes REFUSED_BY_HOST, while null or any unlisted code
        // becomes REFUSED_BY_TERMINAL (see fromError).
        response.setErrorReason(fromError(ecrResult.getAriaErrCode()));
        response.setErrorMessage(ecrResult.getAriaErrMessage());
        return response;
    }

    /**
     * Copies text fields unchanged and converts currency, amount, entry mode and transaction code
     * to integers with FormatConverter.strToInt.
     */
    private SaleResponse getSaleResponse(final EcrData ecrResult, final long currentDateTime) {
        final SaleResponse response = new SaleResponse();

        response.setRespCode(ecrResult.getRespCode());
        response.setPrintData(ecrResult.getReceipt());
        response.setExtDeviceId(ecrResult.getTid());
        response.setMerchantId(ecrResult.getMid());
        response.setHostDateTime(ecrResult.getHostTime());
        response.setPan(ecrResult.getPanMasked());
        response.setUniqTrxNumber(ecrResult.getInvoice());
        response.setTrxStatus(ecrResult.getRespCodeDesc());
        response.setExpDate(ecrResult.getExpDate());
        response.setAuthCode(ecrResult.getApprovalCode());
        response.setCardHolderName(ecrResult.getCardHolderName());
        response.setSignVerify(ecrResult.getSignVerify());
        response.setRefNumber(ecrResult.getRrn());
        response.setPaymentSystem(ecrResult.getPaymentSystem());
        response.setAcquiringBank(ecrResult.getAcquiringBank());
        response.setIssuerName(ecrResult.getIssuerName());

        response.setCurrency(FormatConverter.strToInt(ecrResult.getCurrency()));
        response.setAmount(FormatConverter.strToInt(ecrResult.getAmount()));
        response.setReadType(FormatConverter.strToInt(ecrResult.getEntryMode()));
        response.setOperationCode(FormatConverter.strToInt(ecrResult.getTrxCode()));
        // Device date-time is the local clock's date and time joined by one space, not the host
        // time set above.
        response.setExtDeviceDateTime(DateTime.getDate(currentDateTime) + " " + DateTime.getTime(currentDateTime));

        return response;
    }

    /**
     * Fills the same identifiers as a sale, but stores the approval code through setApprovalCode
     * and sets no PAN, host time or entry mode.
     */
    private VoidResponse getVoidResponse(final EcrData ecrResult, final long currentDateTime) {
        final VoidResponse response = new VoidResponse();

        response.setRespCode(ecrResult.getRespCode());
        response.setPrintData(ecrResult.getReceipt());
        response.setExtDeviceId(ecrResult.getTid());
        response.setMerchantId(ecrResult.getMid());
        response.setUniqTrxNumber(ecrResult.getInvoice());
        response.setTrxStatus(ecrResult.getRespCodeDesc());

        response.setCurrency(FormatConverter.strToInt(ecrResult.getCurrency()));
        response.setAmount(FormatConverter.strToInt(ecrResult.getAmount()));
        response.setOperationCode(FormatConverter.strToInt(ecrResult.getTrxCode()));
        response.setExtDeviceDateTime(DateTime.getDate(currentDateTime) + " " + DateTime.getTime(currentDateTime));

        response.setExpDate(ecrResult.getExpDate());
        response.setApprovalCode(ecrResult.getApprovalCode());
        response.setCardHolderName(ecrResult.getCardHolderName());

        response.setPaymentSystem(ecrResult.getPaymentSystem());
        response.setIssuerName(ecrResult.getIssuerName());
        response.setRefNumber(ecrResult.getRrn());
        response.setAcquiringBank(ecrResult.getAcquiringBank());

        return response;
    }

    /**
     * Same fields as the void response except the reference number, which is not set here.
     */
    private RefundResponse getRefundResponse(final EcrData ecrResult, final long currentDateTime) {
        final RefundResponse response = new RefundResponse();

        response.setRespCode(ecrResult.getRespCode());
        response.setPrintData(ecrResult.getReceipt());
        response.setExtDeviceId(ecrResult.getTid());
        response.setMerchantId(ecrResult.getMid());
        response.setUniqTrxNumber(ecrResult.getInvoice());
        response.setTrxStatus(ecrResult.getRespCodeDesc());

        response.setCurrency(FormatConverter.strToInt(ecrResult.getCurrency()));
        response.setAmount(FormatConverter.strToInt(ecrResult.getAmount()));
        response.setOperationCode(FormatConverter.strToInt(ecrResult.getTrxCode()));
        response.setExtDeviceDateTime(DateTime.getDate(currentDateTime) + " " + DateTime.getTime(currentDateTime));

        response.setExpDate(ecrResult.getExpDate());
        response.setApprovalCode(ecrResult.getApprovalCode());
        response.setCardHolderName(ecrResult.getCardHolderName());

        response.setPaymentSystem(ecrResult.getPaymentSystem());
        response.setIssuerName(ecrResult.getIssuerName());
        response.setAcquiringBank(ecrResult.getAcquiringBank());

        return response;
    }

    /**
     * Carries no terminal, merchant or transaction number, only status, amount, currency and
     * payment system.
     */
    private BalanceResponse getBalanceResponse(final EcrData ecrResult, final long currentDateTime) {
        final BalanceResponse response = new BalanceResponse();

        response.setRespCode(ecrResult.getRespCode());
        response.setPrintData(ecrResult.getReceipt());
        response.setTrxStatus(ecrResult.getRespCodeDesc());

        response.setCurrency(FormatConverter.strToInt(ecrResult.getCurrency()));
        response.setAmount(FormatConverter.strToInt(ecrResult.getAmount()));
        response.setOperationCode(FormatConverter.strToInt(ecrResult.getTrxCode()));
        response.setExtDeviceDateTime(DateTime.getDate(currentDateTime) + " " + DateTime.getTime(currentDateTime));

        response.setPaymentSystem(ecrResult.getPaymentSystem());

        return response;
    }

    /**
     * Sets no amount or currency; only identifiers, status, operation code and time.
     */
    private ReconciliationResponse getReconciliationResponse(final EcrData ecrResult, final long currentDateTime) {
        final ReconciliationResponse response = new ReconciliationResponse();

        response.setRespCode(ecrResult.getRespCode());
        response.setPrintData(ecrResult.getReceipt());
        response.setExtDeviceId(ecrResult.getTid());
        response.setMerchantId(ecrResult.getMid());
        response.setUniqTrxNumber(ecrResult.getInvoice());
        response.setTrxStatus(ecrResult.getRespCodeDesc());

        response.setOperationCode(FormatConverter.strToInt(ecrResult.getTrxCode()));
        response.setExtDeviceDateTime(DateTime.getDate(currentDateTime) + " " + DateTime.getTime(currentDateTime));

        response.setPaymentSystem(ecrResult.getPaymentSystem());

        return response;
    }

    /**
     * Only the list data is copied; the timestamp parameter is unused.
     */
    private Response getDataListResponse(final EcrData ecrResult, final long currentDateTime) {
        final ListDataResponse response = new ListDataResponse();

        response.setData(ecrResult.getListData());

        return response;
    }

    /**
     * Copies only the hash and the three track fields.
     */
    private Response getReadCardBankResponse(final EcrData ecrResult, final long currentDateTime) {
        final ReadCardBankResponse response = new ReadCardBankResponse();

        response.setHash(ecrResult.getHash());
        response.setTrack1(ecrResult.getTrack1());
        response.setTrack2(ecrResult.getTrack2());
        response.setTrack3(ecrResult.getTrack3());

        return response;
    }

    private Response getReportResponse(final EcrData ecrResult, final long currentDateTime) {
        final ReportResponse response = new ReportResponse();

        response.setPrintData(ecrResult.getReceipt());
        response.setUniqTrxNumber(ecrResult.getInvoice());
        response.setTrxStatus(ecrResult.getRespCodeDesc());
        // Unlike the strToInt fields, this uses Integer.parseInt, which throws
        // NumberFormatException on null or non-numeric text.
        response.setCommandMode(Integer.parseInt(ecrResult.getCommandMode()));

        return response;
    }

    /**
     * Like a sale response without expiry date, card holder, payment system, issuer or operation
     * code.
     */
    private Response getLogResponse(final EcrData ecrResult, final long currentDateTime) {
        final LogResponse response = new LogResponse();

        response.setRespCode(ecrResult.getRespCode());
        response.setPrintData(ecrResult.getReceipt());
        response.setExtDeviceId(ecrResult.getTid());
        response.setMerchantId(ecrResult.getMid());
        response.setHostDateTime(ecrResult.getHostTime());
        response.setPan(ecrResult.getPanMasked());
        response.setUniqTrxNumber(ecrResult.getInvoice());
        response.setTrxStatus(ecrResult.getRespCodeDesc());
        response.setAuthCode(ecrResult.getApprovalCode());
        response.setRefNumber(ecrResult.getRrn());
        response.setAcquiringBank(ecrResult.getAcquiringBank());

        response.setCurrency(FormatConverter.strToInt(ecrResult.getCurrency()));
        response.setAmount(FormatConverter.strToInt(ecrResult.getAmount()));
        response.setReadType(FormatConverter.strToInt(ecrResult.getEntryMode()));
        response.setExtDeviceDateTime(DateTime.getDate(currentDateTime) + " " + DateTime.getTime(currentDateTime));

        return response;
    }

    /**
     * Called from the early-return branch of transaction, so success is set here and no error
     * reason or message is added.
     */
    private Response getCardDataResponse(final EcrData ecrResult, final long currentDateTime) {
        final CardDataResponse response = new CardDataResponse();

        response.setSuccess(ecrResult.isSuccess());

        response.setPan(ecrResult.getPanMasked());
        response.setRespCode(ecrResult.getRespCode());
        response.setUniqTrxNumber(ecrResult.getInvoice());
        // Transaction status holds the raw error code here, not the response code description used
        // by other builders.
        response.setTrxStatus(ecrResult.getAriaErrCode());

        response.setAmount(FormatConverter.strToInt(ecrResult.getAmount()));
        response.setCurrency(FormatConverter.strToInt(ecrResult.getCurrency()));
        response.setReadType(FormatConverter.strToInt(ecrResult.getEntryMode()));
        response.setPanHash(ecrResult.getHash());
        return response;
    }

    /**
     * Also on the early-return branch, so it sets success itself.
     */
    private Response getStatusResponse(final EcrData ecrResult, final long currentDateTime) {
        final StatusResponse response = new StatusResponse();

        response.setRespCode(ecrResult.getRespCode());
        response.setTrxStatus(ecrResult.getRespCodeDesc());
        response.setPrintData(ecrResult.getReceipt());

        response.setSuccess(ecrResult.isSuccess());
        return response;
    }

    /**
     * Polls the shared result under the lock every 50 ms and returns a copy, so later clearing or
     * changes on the logic do not affect the response being built. There is no timeout: it returns
     * only once a result is published. If interrupted, it restores the interrupt flag and keeps
     * polling.
     */
    private EcrData waitEcrResult() {
        while (true) {
            final EcrData ecrResult = AbstractLogic.getInstance().lockWithResult(() -> {
                final EcrData result = AbstractLogic.getInstance().getECRResult();
                if (result != null) {
                    return new EcrData(result);
                }
                return null;
            });
            if (ecrResult != null) {
                return ecrResult;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Constant-first equals calls keep a null code from throwing; null falls through to
     * REFUSED_BY_TERMINAL.
     */
    private ErrorReason fromError(final String ariaErrCode) {
        if ("2000".equals(ariaErrCode)) {
            return ErrorReason.CANCELLED_BY_USER_OR_USER_TIMEOUT;
        }
        if ("2000001".equals(ariaErrCode)) {
            return ErrorReason.REFUSED_BY_HOST;
        }
        if ("0".equals(ariaErrCode)) {
            return ErrorReason.NO_ERROR;
        }
        return ErrorReason.REFUSED_BY_TERMINAL;
    }

    private boolean updateCashbox(final CashboxSettings cashboxSettings) {
        // Without settings or ECR settings nothing is rebuilt and false is returned.
        if (cashboxSettings == null || cashboxSettings.getEcrSettings() == null) return false;

        final CashboxSettings.ECRSettings.Protocol newProtocol = cashboxSettings.getEcrSettings().getCashRegisterProtocol();

        // Builds a new cashbox only when a protocol is set and no cashbox exists yet or its
        // protocol changed. Otherwise the existing cashbox and its listener are kept and false is
        // returned.
        if (newProtocol != null && (cashbox == null || cashbox.getProtocol() != newProtocol)) {
            switch (newProtocol) {
                case ASAP: {
                    cashbox = new ASAPCashbox();
                    break;
                }
                case PRIVAT: {
                    cashbox = new PrivateCashbox();
                    break;
                }
                default:
                    Logger.instance().e(TAG, "Failed to init cashbox, unknown protocol");
            }

            // Catches the case where no cashbox existed before and the protocol matched neither
            // case.
            if (cashbox == null) {
                Logger.instance().e(TAG, "Failed to init cashbox");
                return false;
            }
            // INTENT communication gets execute, which closes the activity and returns to the
            // client app; every other type gets executeNotIntent.
            if (cashboxSettings.getEcrSettings().getCommunicationType() == CashboxSettings.ECRSettings.CommunicationType.INTENT) {
                cashbox.setCashboxListener(this::execute);
            } else {
                cashbox.setCashboxListener(this::executeNotIntent);
            }

            return true;
        }

        return false;
    }

    private boolean update() {
        return initPosServer();
    }

    /**
     * Loads saved settings, applies the print-on-terminal flag, and then tries to update both
     * cashbox and transport. Both updates always run, so a transport change is applied even when
     * the cashbox is unchanged.
     */
    private boolean initPosServer() {
        final CashboxSettings cashboxSettings = CashboxSettingsPreferences.getCashboxSettings(getApplicationContext());
        if (cashboxSettings.getEcrSettings() != null) {
            AbstractLogic.getInstance().setPrintChequeOnTerminal(cashboxSettings.getEcrSettings().isPrintChequeOnTerminal());
        }
        boolean isUpdatedCashbox = updateCashbox(cashboxSettings);
        boolean isUpdatedTransport = this.transportController.updateTransport(cashboxSettings, getApplicationContext());
        final AbstractTransport transport = this.transportController.getTransport();
        // Rewires the transport to the cashbox's handler whenever either side was rebuilt, so a
        // new transport never keeps a stale handler.
        if (isUpdatedCashbox || isUpdatedTransport) {
            if (cashbox != null) {
                transportController.setCashboxHandler(cashbox.getCashboxHandler());
            }
        }
        // && binds tighter than ||. Example: cashbox unchanged but transport rebuilt gives false
        // && true || false, which is false, so callers skip initEcr. A null transport always gives
        // true.
        return isUpdatedCashbox && isUpdatedTransport || transport == null;
    }
}
