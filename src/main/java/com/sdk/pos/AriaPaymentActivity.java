/*
 * Runs one payment-terminal operation for another activity and returns the outcome as this
 * activity's result. A caller builds an Initable with one of the static init methods, which pack
 * the operation name and its arguments into a Bundle, and then calls start to launch this activity
 * for a result. onCreate shows the terminal fragment first. A background thread then checks
 * onboarding, rebuilds the matching request and response from that Bundle, runs them through
 * ASAPClient and finishes with the response flattened into a Bundle. Stop, resume and back presses
 * are passed on to PaymentLogic, and a local broadcast can close a screen that the service
 * launched.
 */
package com.sdk.pos;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torrovik.asap.client.ASAPClient;
import com.torrovik.asap.client.exception.OtherRequestInProgressException;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.BalanceRequest;
import com.torrovik.asap.protocol.request.LogRequest;
import com.torrovik.asap.protocol.request.ReconciliationRequest;
import com.torrovik.asap.protocol.request.RefundRequest;
import com.torrovik.asap.protocol.request.ReportRequest;
import com.torrovik.asap.protocol.request.Request;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.request.VoidRequest;
import com.torrovik.asap.protocol.response.BalanceResponse;
import com.torrovik.asap.protocol.response.ErrorReason;
import com.torrovik.asap.protocol.response.LogResponse;
import com.torrovik.asap.protocol.response.ReconciliationResponse;
import com.torrovik.asap.protocol.response.RefundResponse;
import com.torrovik.asap.protocol.response.ReportResponse;
import com.torrovik.asap.protocol.response.Response;
import com.torrovik.asap.protocol.response.SaleResponse;
import com.torrovik.asap.protocol.response.VoidResponse;
import com.torrovik.utils.logger.Logger;
import com.sdk.R;
import com.sdk.common.AbstractLogic;
import com.sdk.common.CommonConfig;
import com.sdk.common.Translator;
import com.sdk.common.entities.Option;
import com.sdk.common.ui.fragment.TerminalFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class AriaPaymentActivity extends AppCompatActivity {

    private static final String TAG = AriaPaymentActivity.class.getName();
    /**
     * Every fragment is added under this one tag, so getCurrentFragment finds whichever fragment
     * showFragment placed last.
     */
    private static final String ROOT_FRAGMENT = "ROOT_FRAGMENT";

    /**
     * Static, so once onboarding passes it is not checked again while the process lives; a failed
     * check leaves it false and it is retried on the next launch.
     */
    public static boolean isServerCertificatesChecked;
    /**
     * Shared by all instances. A cached pool makes threads as it needs them, so each operation's
     * blocking work, including the sleep in showInfoForm, runs off the UI thread.
     */
    private static ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();

    /**
     * Set in onStop and cleared in onResume. While it is true, showFragment drops fragment changes
     * instead of committing a transaction after the state has been saved.
     */
    private boolean activityStopped = false;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it hears the finish action for the
     * whole life of this instance.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // only a screen that the service brought up: one the app started ends with its result
            if (startedByService()) finish();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the saved-state branch, so a recreated screen also reacts to the
        // finish broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter(CommonConfig.getFinishActivityAction()));
        // When the activity is recreated, only the layout and the logic's activity reference are
        // restored; this branch starts no operation thread.
        if (savedInstanceState != null) {
            Logger.instance().d(TAG, "ON_CREATE!!!!!! savedInstanceState != null");
            setContentView(R.layout.sdk_activity_main);
            // Points AbstractLogic at this new instance, because the one it held before recreation
            // is gone.
            AbstractLogic.getInstance().setActivity(this);
        } else {
            Logger.instance().d(TAG, "ON_CREATE!!!!!! savedInstanceState == null");
            setContentView(R.layout.sdk_activity_main);
            AbstractLogic.getInstance().setActivity(this);
            // Shown before the paths split, so both service-started and app-started screens begin
            // from the same terminal fragment.
            showFragment(TerminalFragment.getInstance(String.valueOf(104), null));
            // a screen the service brought up shows the terminal's forms until the service ends it
            if (startedByService()) return;
            // Runs on a pool thread because the certificate check, the client call and
            // showInfoForm's sleep all block.
            executor.submit(() -> {
                // Declared outside the try so that the finally block can return the operation and
                // whatever response exists, even after a failure. operation stays null if the
                // failure came before lookup.
                AriaPaymentSDK.Operation operation = null;
                Request request;
                Response response = null;
                Intent intent = new Intent();
                try {
                    // Throws before any request is built, so an onboarding failure reaches the
                    // catch with response still null, and the result then carries no response
                    // bundle.
                    checkServerCertificates();

                    Intent callingIntent = getIntent();
                    if (callingIntent.getExtras() == null)
                        throw new Exception("Bad request. No extras");

                    Bundle extras = callingIntent.getExtras().getBundle(Initer.BUNDLE_OPERATION_KEY);
                    if (extras == null) {
                        throw new Exception("Bad request. Empty operation bundle");
                    }

                    operation = AriaPaymentSDK.Operation.lookup(extras.getString("operation"));
                    if (operation == null)
                        throw new Exception("Bad request. Lookup operation is failed");

                    // Each case reads the keys its init method wrote and pairs the request with an
                    // empty response of the matching type. If the client call throws, that
                    // response is what setError marks and what the finally block returns.
                    switch (operation) {
                        case SALE:
                            // A missing number falls back to 0 and a missing token to null, so an
                            // incomplete bundle still builds a request.
                            long amount = extras.getLong("amount", 0);
                            int currency = extras.getInt("currency", 0);
                            String token = extras.getString("token", null);
                            request = new SaleRequest(amount, currency, token);
                            response = new SaleResponse((SaleRequest) request);
                            break;
                        case VOID:
                            amount = extras.getLong("amount", 0);
                            currency = extras.getInt("currency", 0);
                            String receipt = extras.getString("receipt");
                            token = extras.getString("token", null);
                            request = new VoidRequest(amount, currency, receipt, token);
                            response = new VoidResponse((VoidRequest) request);
                            break;
                        case REFUND:
                            amount = extras.getLong("amount", 0);
                            currency = extras.getInt("currency", 0);
                            receipt = extras.getString("receipt");
                            token = extras.getString("token", null);
                            request = new RefundRequest(amount, currency, receipt, token);
                            response = new RefundResponse((RefundRequest) request);
                            break;
                        case BALANCE:
                            currency = extras.getInt("currency", 0);
                            token = extras.getString("token", null);
                            request = new BalanceRequest(currency, token);
                            response = new BalanceResponse((BalanceRequest) request);
                            break;
                        case RECONCILIATION:
                            token = extras.getString("token", null);
                            request = new ReconciliationRequest(token);
                            response = new ReconciliationResponse((ReconciliationRequest) request);
                            break;
                        case LOG:
                            String trxNumber = extras.getString("trxNumber");
                            request = new LogRequest(trxNumber);
                            response = new LogResponse((LogRequest) request);
                            break;
                        case REPORT:
                            // REPORT reads its receipt from the trxNumber key, because that is
                            // where initReport stores it.
                            int commandMode = extras.getInt("commandMode");
                            String payReceipt = extras.getString("trxNumber");
                            request = new ReportRequest(commandMode, payReceipt);
                            response = new ReportResponse((ReportRequest) request);
                            break;
                        default:
                            request = null;
                            break;
                    }
                    // Only the response class is passed, and the returned object replaces the
                    // prefilled one. On an exception the prefilled response stays in place.
                    response = ASAPClient.getInstance().execute(getApplicationContext(), request,
                            response == null ? null : response.getClass());
                } catch (Exception ex) {
                    // Picks the message for the info form: translated text for a busy client or an
                    // expired certificate, and the exception's own message otherwise. Only
                    // exceptions outside these cases and ASAPException also log a stack trace.
                    String errorMessage = ex.getMessage();
                    String logMessage = "";
                    if (ex instanceof OtherRequestInProgressException) {
                        String key = "OPERATION_IN_PROGRESS";
                        Translator t = Translator.getInstance();
                        errorMessage = t.get(key);
                    } else if ("Certificate expired".equals(errorMessage)) {
                        String key = "CERT_EXPIRE_MSG";
                        Translator t = Translator.getInstance();
                        errorMessage = t.get(key);
                    } else if (ex instanceof ASAPException) {
                        // Do nothing. Will return internal message.
                    } else {
                        logMessage = Log.getStackTraceString(ex);
                    }
                    setError(response, errorMessage);
                    // Blocks this worker for five seconds so the message stays visible before
                    // finish runs in the finally block.
                    showInfoForm(errorMessage, 5000);
                    Logger.instance().w(TAG, String.format("Get exception while proccess operation: %s\n%s", errorMessage, logMessage));
                } finally {
                    // response is null when the failure came before the switch, and the result
                    // then holds only the operation extra, with no response keys at all.
                    if (response != null) {
                        intent.putExtra("response", responseToBundle(response));
                    }
                    // The enum goes in as a Serializable extra; it is null when the failure came
                    // before a successful lookup.
                    intent.putExtra("operation", operation);
                    // RESULT_OK is returned for success and failure alike; the response bundle's
                    // success flag tells them apart.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
    }

    /** Brought up by CashboxService (START_FROM_SERVICE), not started by the app for an operation. */
    private boolean startedByService() {
        // Only the presence of the key is tested; its value is never read.
        return getIntent().hasExtra(CommonConfig.getStarFlagService());
    }

    private void checkServerCertificates() throws Exception {
        if (!isServerCertificatesChecked) {
            // The result is stored before it is tested, so a pass is remembered for later launches
            // in this process.
            isServerCertificatesChecked = AriaPaymentSDK.getInstance().checkOnboarding(this);
            if (!isServerCertificatesChecked) {
                throw new Exception("Invalid certificates. Do onboarding at first");
            }
        }
    }

    private void setError(Response response, String errorMessage) {
        if (response == null) {
            return;
        }
        response.setSuccess(false);
        response.setErrorReason(ErrorReason.OTHER_ERROR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        Logger.instance().d(TAG, "onSaveInstanceState!!!!!! onSaveInstanceState");
    }

    @Override
    public void onBackPressed() {
        // PaymentLogic decides what Back does, so the default finish never runs from here.
        appBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so that a destroyed instance stops getting
        // broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        Logger.instance().d(TAG, "onDestroy!!!!!! onDestroy");
    }

    /**
     * Deferred launcher returned by the init methods. It lets the caller pick the activity and
     * request code that will receive the result.
     */
    public interface Initable {
        void start(Activity activity, int requestCode);
    }

    /**
     * Holds the bundle built by an init method and launches this activity with it nested under
     * BUNDLE_OPERATION_KEY, where onCreate reads it back.
     */
    private static final class Initer implements Initable {
        public static final String BUNDLE_OPERATION_KEY = "bundle";

        public Bundle bundle;

        @Override
        public void start(Activity activity, int requestCode) {
            Intent intent = new Intent(activity, AriaPaymentActivity.class);
            intent.putExtra(BUNDLE_OPERATION_KEY, bundle);
            // The outcome comes back to the caller's onActivityResult with the given requestCode.
            activity.startActivityForResult(intent, requestCode);
        }

        void setBundle(Bundle bundle) {
            this.bundle = bundle;
        }
    }

    /**
     * The keys written here must match the ones the SALE case reads in onCreate: amount as a long,
     * currency as an int.
     */
    public static Initable initSale(long amount, int currency, String token) {
        Initer inner = new Initer();
        Bundle bundle = new Bundle();
        bundle.putString("operation", AriaPaymentSDK.Operation.SALE.name());
        bundle.putLong("amount", amount);
        bundle.putInt("currency", currency);
        bundle.putString("token", token);

        inner.setBundle(bundle);
        return inner;
    }

    /**
     * Uses the same keys as a sale plus receipt, which the VOID case passes to VoidRequest.
     */
    public static Initable initVoid(long amount, int currency, String receipt, String token) {
        Initer inner = new Initer();
        Bundle bundle = new Bundle();
        bundle.putString("operation", AriaPaymentSDK.Operation.VOID.name());
        bundle.putLong("amount", amount);
        bundle.putInt("currency", currency);
        bundle.putString("receipt", receipt);
        bundle.putString("token", token);

        inner.setBundle(bundle);
        return inner;
    }

    public static Initable initRefund(long amount, int currency, String receipt, String token) {
        Initer inner = new Initer();
        Bundle bundle = new Bundle();
        bundle.putString("operation", AriaPaymentSDK.Operation.REFUND.name());
        bundle.putLong("amount", amount);
        bundle.putInt("currency", currency);
        bundle.putString("receipt", receipt);
        bundle.putString("token", token);

        inner.setBundle(bundle);
        return inner;
    }

    public static Initable initBalance(int currency, String token) {
        Initer inner = new Initer();
        Bundle bundle = new Bundle();
        bundle.putString("operation", AriaPaymentSDK.Operation.BALANCE.name());
        bundle.putInt("currency", currency);
        bundle.putString("token", token);

        inner.setBundle(bundle);
        return inner;
    }

    public static Initable initReconciliation(String token) {
        Initer inner = new Initer();
        Bundle bundle = new Bundle();
        bundle.putString("operation", AriaPaymentSDK.Operation.RECONCILIATION.name());
        bundle.putString("token", token);

        inner.setBundle(bundle);
        return inner;
    }

    /**
     * LOG stores its number under trxNumber, the only value LogRequest receives.
     */
    public static Initable initLog(String trxNumber) {
        Initer inner = new Initer();
        Bundle bundle = new Bundle();
        bundle.putString("operation", AriaPaymentSDK.Operation.LOG.name());
        bundle.putString("trxNumber", trxNumber);

        inner.setBundle(bundle);
        return inner;
    }

    /**
     * The argument order differs from ReportRequest's constructor, which takes commandMode first;
     * onCreate puts them back in that order.
     */
    public static Initable initReport(String trxNumber, int commandMode) {
        Initer inner = new Initer();
        Bundle bundle = new Bundle();
        bundle.putString("operation", AriaPaymentSDK.Operation.REPORT.name());
        bundle.putString("trxNumber", trxNumber);
        bundle.putInt("commandMode", commandMode);

        inner.setBundle(bundle);
        return inner;
    }

    /**
     * Can be called from any thread. The transaction is posted to the UI thread and replaces the
     * current fragment under ROOT_FRAGMENT.
     */
    public void showFragment(final Fragment fragment) {
        if (activityStopped) return;
        runOnUiThread(() -> getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.alpha_in, R.anim.alpha_out, R.anim.alpha_in, R.anim.alpha_out)
                .replace(R.id.container_layout, fragment, ROOT_FRAGMENT)
                .commit());
    }

    /**
     * Clearing FLAG_SECURE allows screenshots and screen recording, and setting it blocks them.
     * The change is posted to the UI thread, which owns the window.
     */
    void changeScreenshotEnable(boolean isAvailable) {
        runOnUiThread(() -> {
            if (isAvailable) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Clears activityStopped before resuming the logic, so fragments it asks for on resume are
        // shown.
        appForeground();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.instance().d(TAG, "activityStopped is " + activityStopped);
        // Marks the activity stopped and pauses PaymentLogic; onResume undoes both.
        appBackground();
    }

    /**
     * Null until the first transaction from showFragment has run.
     */
    Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentByTag(ROOT_FRAGMENT);
    }

    private void appBackPressed() {
        PaymentLogic.getInstance().backPressed();
    }

    private void appBackground() {
        Logger.instance().d(TAG, "activityStopped is true");
        activityStopped = true;
        PaymentLogic.getInstance().stop();
    }

    private void appForeground() {
        Logger.instance().d(TAG, "activityStopped is false");
        activityStopped = false;
        PaymentLogic.getInstance().resume();
    }

    /**
     * Flattens the serialized response fields into a Bundle keyed by field name. STR and B64 data
     * stay strings. INT data becomes a long when the field code is 0 and an int otherwise; for
     * example, an INT field with code 0 and data "1500" is stored as 1500L.
     */
    private Bundle responseToBundle(Response r) {
        List<Body.Field_V2> raw;
        Bundle bundle = new Bundle();
        try {
            FieldsSerializer serializer = new FieldsSerializer();
            raw = serializer.serialize(r);
            for (int i = 0; i < raw.size(); i++) {
                Body.Field_V2 f = raw.get(i);
                if (f.getFormat() == Format.STR) {
                    bundle.putString(f.getName(), f.getData());
                } else if (f.getFormat() == Format.INT) {
                    if (f.getCode() == 0) {
                        bundle.putLong(f.getName(), Long.parseLong(f.getData()));
                    } else {
                        bundle.putInt(f.getName(), Integer.parseInt(f.getData()));
                    }
                } else if (f.getFormat() == Format.B64) {
                    bundle.putString(f.getName(), f.getData());
                }

            }
        } catch (ASAPException e) {
            // A serialization failure keeps the fields added so far, and success and errorReason
            // are still added below.
            e.printStackTrace();
        }

        // Added after the fields, so these two keys overwrite any serialized field that has the
        // same name.
        bundle.putBoolean("success", r.isSuccess());
        bundle.putInt("errorReason", r.getErrorReason().value);
        return bundle;
    }

    private void showInfoForm(String message, long timeOut) {
        // Double-brace initialisers build one Option for control cert_expire_msg with a single
        // CERT_EXPIRE parameter holding the message. This same form is used for every error, not
        // only expired certificates.
        showFragment(TerminalFragment.getInstance("cert_expire", new ArrayList<Option>() {{
            add(new Option() {{
                    setControlId("cert_expire_msg");
                    setParams(new ArrayList<Params>() {{
                        add(new Params() {{
                            setParamId("CERT_EXPIRE");
                            setValue(message);
                        }});
                    }});
                }});
        }}));
        try {
            // Sleeps on the calling thread, and the only caller is the worker. An interrupt ends
            // the wait early and is ignored.
            Thread.sleep(timeOut);
        } catch (InterruptedException e) {
        }
    }
}
