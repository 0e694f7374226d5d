package com.garrilio.test.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sdk.common.entities.CertificateInfo;
import com.sdk.pos.AriaPaymentSDK;
import com.sdk.pos.Device;
import com.sdk.pos.SDKConfig;
import com.sdk.pos.SDKException;
import com.sdk.pos.TerminalFactory;
import com.sdk.pos.certificate.CertificateChain;
import com.sdk.pos.response.Response;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.common.AddressType;
import com.torrovik.common.Protocol;

/**
 * The payment app's start: picks the terminal model, inits the SDK from BuildConfig and offers
 * each job of the SDK, showing its result.
 * Intent extras point it elsewhere for runs and tests on this machine: "device" (a Device name;
 * TAP2PHONE when absent), "vsn", and "aria_host"/"aria_port"/"aria_type" and
 * "ca_host"/"ca_port"/"ca_type" in place of the addresses that BuildConfig names.
 */
public class MainActivity extends Activity {

    private static final int REQUEST_PAYMENT = 1;

    private final AriaPaymentSDK sdk = AriaPaymentSDK.getInstance();
    private TextView result;
    private EditText amount;
    private EditText trxNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        TerminalFactory.getInstance().initTerminal(Device.valueOf(extra(intent, "device", Device.TAP2PHONE.name())));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        result = new TextView(this);
        amount = new EditText(this);
        amount.setHint("amount");
        amount.setText("100");
        trxNumber = new EditText(this);
        trxNumber.setHint("transaction number");
        layout.addView(result);
        layout.addView(amount);
        layout.addView(trxNumber);
        addButton(layout, "Onboarding", () -> sdk.startOnboarding(this, new AriaPaymentSDK.OnboardingCallback() {
            @Override
            public void success() {
                show("onboarding: success");
            }

            @Override
            public void error(Throwable e) {
                show("onboarding: " + (e instanceof SDKException ? ((SDKException) e).getErrorCode() : e));
            }
        }));
        addButton(layout, "Check onboarding", () -> show("onboarded: " + sdk.checkOnboarding(this)));
        addButton(layout, "Light onboarding", () -> {
            sdk.startLightOnboarding(this);
            show("light onboarding: done");
        });
        addButton(layout, "Certificates", () -> {
            StringBuilder text = new StringBuilder();
            for (CertificateChain chain : sdk.getCertificateInfo(this)) {
                for (CertificateInfo info : chain.getChain()) {
                    text.append(info.getType()).append(' ').append(info.getStatus()).append(' ')
                            .append(info.getExpirationDate()).append('\n');
                }
            }
            show(text.toString());
        });
        addButton(layout, "Sale", () -> sdk.sale(amount(), currency(), orderId()).start(this, REQUEST_PAYMENT));
        addButton(layout, "Void", () -> sdk.cancel(amount(), currency(), orderId(), trx()).start(this, REQUEST_PAYMENT));
        addButton(layout, "Refund", () -> sdk.refund(amount(), currency(), orderId(), trx()).start(this, REQUEST_PAYMENT));
        addButton(layout, "Balance", () -> sdk.balance(currency(), orderId()).start(this, REQUEST_PAYMENT));
        addButton(layout, "Reconciliation", () -> sdk.reconciliation(orderId()).start(this, REQUEST_PAYMENT));
        addButton(layout, "Log", () -> sdk.log(trx()).start(this, REQUEST_PAYMENT));
        addButton(layout, "Report", () -> sdk.report(trx(), 0).start(this, REQUEST_PAYMENT));
        addButton(layout, "Format", () -> sdk.format(this, new AriaPaymentSDK.FormatingCallback() {
            @Override
            public void success() {
                show("format: success");
            }

            @Override
            public void failure() {
                show("format: failure");
            }
        }));
        addButton(layout, "Close", () -> {
            sdk.close(this);
            show("closed");
        });
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);

        SDKConfig config = new SDKConfig();
        config.setPackageName(BuildConfig.APPLICATION_ID);
        config.setAriaAddress(new SDKConfig.Address(extra(intent, "aria_host", BuildConfig.ARIA_URL),
                extra(intent, "aria_port", BuildConfig.ARIA_PORT), Protocol.lookup(BuildConfig.ARIA_PROTOCOL),
                AddressType.lookup(extra(intent, "aria_type", BuildConfig.ARIA_TYPE).toUpperCase())));
        config.setCaAddress(new SDKConfig.Address(extra(intent, "ca_host", BuildConfig.CA_URL),
                extra(intent, "ca_port", BuildConfig.CA_PORT), Protocol.lookup(BuildConfig.CA_PROTOCOL),
                AddressType.lookup(extra(intent, "ca_type", BuildConfig.CA_TYPE).toUpperCase())));
        try {
            sdk.init(getApplicationContext(), config, new InitCallback() {
                @Override
                public void wasInit() {
                    if (intent.hasExtra("vsn")) {
                        MainActivityPreferences.saveVSN(MainActivity.this, intent.getStringExtra("vsn"));
                    }
                    show("init: wasInit");
                }

                @Override
                public void wasNotInit(Throwable error) {
                    show("init: wasNotInit " + error);
                }
            });
        } catch (SDKException e) {
            show("init: " + e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Response response = sdk.parseResponse(data);
        show(response == null ? "no response" : response.getClass().getSimpleName()
                + ": success " + response.isSuccess() + ", " + response.getErrorReason());
    }

    private void addButton(LinearLayout layout, String label, Runnable job) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(v -> {
            try {
                job.run();
            } catch (NumberFormatException e) {
                show(label + ": " + e);
            }
        });
        layout.addView(button);
    }

    private void show(String text) {
        runOnUiThread(() -> result.setText(text));
    }

    private static String extra(Intent intent, String name, String otherwise) {
        String value = intent.getStringExtra(name);
        return value != null ? value : otherwise;
    }

    private String amount() {
        return amount.getText().toString();
    }

    private String trx() {
        return trxNumber.getText().toString();
    }

    private static String currency() {
        return "980";
    }

    private static String orderId() {
        return String.valueOf(System.currentTimeMillis());
    }
}
