/*
 * Brings up the app's MainActivity, its CashboxService and an AriaServer from stubs in one
 * Robolectric process, and lets tests press buttons, present cards, enter PINs and collect
 * results. start writes the state that onboarding and the trust steps leave: the encrypted host
 * URI and the KLK on disk and in the crypto device, an ASAP session already agreed by client and
 * server, and the payment screen's certificate flag. Private fields of the server, the SDK kernel
 * and the ASAP classes are reached through the reflection helpers at the bottom. A harness is
 * started once and ended with stop, which also ends the command loop's thread so that it cannot
 * take the next test's input.
 */
package com.sdk.pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garrilio.test.app.MainActivity;
import com.pos.sdk.cardreader.EmvCard;
import com.sdk.common.AbstractLogic;
import com.sdk.common.CashboxLogicAdapter;
import com.sdk.common.CashboxService;
import com.sdk.common.CommandsLogicTask;
import com.sdk.common.messages.aria.commands.EcrCommand;
import com.sdk.common.rkl.KeyStoreEncrypter;
import com.sunmi.pay.hardware.aidl.AidlConstants;
import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2;
import com.torrovik.asap.ASAPConfig;
import com.torrovik.asap.DefaultSignerV2;
import com.torrovik.asap.client.ASAPClient;
import com.torrovik.asap.server.ASAPServer;
import com.torrovik.asap.server.ServerAsnc;
import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.Files;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.common.utils.FilesUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.aria.AriaServer;
import sunmi.paylib.SunmiPayKernel;

/**
 * The payment app on a SUNMI P2 (stand-in), its terminal service and the Aria stand-in, all on
 * this machine. It begins behind the trust checks, with the state they leave: onboarding's KLK
 * in the crypto device and its host URI (the Aria stand-in over HTTP), the certificate check of
 * AriaPaymentActivity passed, and the ASAP session that INIT/AUTH leave in client and server.
 */
public final class PaymentHarness {

    /**
     * Key placed in the crypto device the way onboarding would, and also given to the server so
     * that both hold the same one.
     */
    static final byte[] KLK = ByteUtils.hexStringToByteArray("0123456789ABCDEFFEDCBA9876543210");
    /**
     * Application id written into APPS.TLV and given to the test chip card.
     */
    static final String AID = "A0000000031010";
    /** The card's PAN as the terminal masks it. */
    static final String PAN_MASKED = "476173******0119";
    /** A chip card: PAN 4761739001010119, expiry 2512, CDOL1 amount/other/country/TVR/currency/date/type/UN. */
    static final String RECORD = "5A0847617390010101195F24032512315F3401018C159F02069F03069F1A0295055F2A029A039C019F37048D0B8A029F02069F03069F3704";

    /**
     * Started on a free port in the constructor; the terminal reaches it over HTTP on 127.0.0.1.
     */
    final AriaServer aria;
    final Context context;
    /**
     * The main activity's view list: child 0 is the result text read by result(), and the job
     * buttons are found among the others.
     */
    LinearLayout layout;
    Activity main;
    /**
     * Created in start and destroyed in stop.
     */
    ServiceController<CashboxService> service;

    PaymentHarness(Path files) throws Exception {
        this(files, null);
    }

    /** With the configuration files and the software (aria.apk) that the stand-in serves. */
    PaymentHarness(Path files, Path software) throws Exception {
        context = RuntimeEnvironment.getApplication();
        aria = new AriaServer(false, files, software, KLK, null, null);
        // Port 0 lets the system choose; port() passes it on to start's extras and to the host
        // URI.
        aria.start(0);
    }

    /** The app's start, then its terminal service; the command loop begins. */
    PaymentHarness start() throws Exception {
        // The extras choose the device profile and the hosts to use, and aria_port points to this
        // run's server.
        Intent intent = new Intent().putExtra("device", "SUNMI_P2")
                .putExtra("aria_host", "127.0.0.1").putExtra("aria_type", "ip").putExtra("aria_port", String.valueOf(aria.port()))
                .putExtra("ca_host", "127.0.0.1").putExtra("ca_type", "ip").putExtra("ca_port", "7777");
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ViewGroup content = main.findViewById(android.R.id.content);
        // The content's ScrollView holds the LinearLayout of result text and buttons; the casts
        // fail here if the activity lays its views out differently.
        layout = (LinearLayout) ((ScrollView) content.getChildAt(0)).getChildAt(0);
        // init must report wasInit before the files below are written; otherwise the current
        // result text becomes the failure message.
        if (!await("init").equals("init: wasInit")) throw new AssertionError(result());
        // behind onboarding: the host URI it stores, and the KLK it loads
        File hostUri = new File(FilesUtils.getConffilesDir(context), Files.Name.CONF_FILE_HOST_URI.fileName());
        hostUri.getParentFile().mkdirs();
        // The URI is stored as hex of its KeyStoreEncrypter encryption.
        FilesUtils.saveFile(hostUri, ByteUtils.bytesToHexString(KeyStoreEncrypter.getInstance()
                .encrypt(("http://127.0.0.1:" + aria.port()).getBytes())));
        AbstractTerminal.getInstance().getCryptoDevice().saveKLK(KLK);
        // APPS.TLV gets one entry: 9F06, length 07, then the 7-byte AID given as 14 hex digits.
        java.nio.file.Files.write(new File(FilesUtils.getConffilesDir(context), "APPS.TLV").toPath(),
                ByteUtils.hexStringToByteArray("9F0607" + AID));

        // behind the cashbox's certificate-chain check, which would set the server's transport
        // (the SDK's in-process two-point pair) and signer
        ASAPServer.getInstance(context).updateTransport(context);
        ASAPServer.getInstance(context).setSigner(new DefaultSignerV2(null));
        service = Robolectric.buildService(CashboxService.class).create();
        behindAsapHandshake();
        // the service's init finishes on the main looper and reloads the services; then the loop reaches IDLE
        ShadowLooper.idleMainLooper();
        // idle() looks at what the server has sent, so this waits up to 60 seconds for its IDLE
        // answer.
        waitFor(this::idle, 60);
        return this;
    }

    /** The session that INIT and AUTH leave on both sides of ASAP. */
    private void behindAsapHandshake() throws Exception {
        // Exchange random shared by the server-side session and the client's authData.
        String random = "00112233445566778899AABBCCDDEEFF";
        // Server-side session record, built through its first declared constructor with no
        // arguments.
        Object session = make("com.torrovik.asap.server.ClientData");
        for (String time : new String[]{"setLastInit", "setLastAuth"}) {
            call(session, time, long.class, System.currentTimeMillis());
        }
        call(session, "setXchgRandom", String.class, random);
        // each handshake gives a new encrypted random: no answer of an earlier session applies
        String auth = "EA" + System.nanoTime(), xchg = "EX" + System.nanoTime();
        ServerAsnc asnc = ServerAsnc.getInstance(context);
        // The three maps tie both keys to the session and xchg to auth; the client below is given
        // the same auth and xchg values, so its requests match these entries.
        map(asnc, "encAuthRandomToClientData").put(auth, session);
        map(asnc, "encXchgRandomToClientData").put(xchg, session);
        map(asnc, "encXchgRandomToEncAuthRandom").put(xchg, auth);
        ASAPClient client = ASAPClient.getInstance();
        client.setSigner(new DefaultSignerV2(null));
        client.setTransport(ASAPConfig.Client.getTransport());
        set(client, "initData", make("com.torrovik.asap.client.Initializer$InitData", "2.1", "A", auth, null));
        set(client, "authData", make("com.torrovik.asap.client.Authenticator$AuthData", random, xchg));
        // The enum type is taken from the field itself, and READY_XCHG marks the client as past
        // INIT and AUTH.
        Field state = field(ASAPClient.class, "currentState");
        state.set(client, Enum.valueOf((Class) state.getType(), "READY_XCHG"));
        // Marks the payment screen's server-certificate check as already passed.
        AriaPaymentActivity.isServerCertificatesChecked = true;
    }

    /** Waits until the terminal itself runs IDLE: start() only knows that the stand-in sent it. */
    void terminalIdle() throws Exception {
        // The cast assumes the app's logic is a CashboxLogicAdapter; its current command id is
        // polled for up to 30 seconds.
        CashboxLogicAdapter logic = (CashboxLogicAdapter) AbstractLogic.getInstance();
        waitFor(() -> "IDLE".equals(logic.getCurrentCommandId()), 30);
    }

    /** Whether the stand-in's last answer to the terminal was IDLE. */
    boolean idle() {
        // Holds aria's monitor while it reads the server's private terminals map and each
        // terminal's sent map.
        synchronized (aria) {
            for (Object terminal : ((Map<?, ?>) get(field(AriaServer.class, "terminals"), aria)).values()) {
                // True as soon as any terminal's sent map holds the value IDLE.
                if (((Map<?, ?>) get(field(terminal.getClass(), "sent"), terminal)).containsValue("IDLE")) return true;
            }
            return false;
        }
    }

    /** The master PIN key that the stand-in loaded in the terminal (LOAD_KEYS). */
    byte[] mpin() {
        synchronized (aria) {
            // Takes the first registered terminal; with none registered, next() throws
            // NoSuchElementException.
            Object terminal = ((Map<?, ?>) get(field(AriaServer.class, "terminals"), aria)).values().iterator().next();
            return (byte[]) get(field(terminal.getClass(), "mpin"), terminal);
        }
    }

    /**
     * Clicks a job's button; the payment screen it asks for is started as the system would: it is
     * up (resumed) before the server's answer to the request it sends reaches the terminal. Its
     * onResume cancels the form on screen, so the stand-in takes no message until then.
     */
    AriaPaymentActivity pay(String label) {
        click(label);
        // Robolectric records an activity started for a result instead of launching it, so its
        // intent is taken from there and the screen is built here.
        Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
        synchronized (aria) {
            // setup() runs create, start and resume, so the screen is resumed before this returns.
            return Robolectric.buildActivity(AriaPaymentActivity.class, next).setup().get();
        }
    }

    /** Hands the payment screen's result back to the app, as the system does when it finishes. */
    String resultOf(AriaPaymentActivity payment) throws Exception {
        // isFinishing turns true once the screen calls finish; the wait is up to 60 seconds.
        waitFor(payment::isFinishing, 60);
        // a result set after the screen finished would not reach the app
        if (shadowOf(payment).getResultIntent() == null) throw new AssertionError("finished without a result");
        // Delivers the screen's code and intent to main as the result of its request, then returns
        // the text the app writes after handling it.
        shadowOf(main).receiveResult(new Intent(main, AriaPaymentActivity.class),
                shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
        return result();
    }

    void click(String label) {
        // The match on button text is exact and case-sensitive, and the first match is clicked.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof Button && label.equals(((Button) layout.getChildAt(i)).getText().toString())) {
                layout.getChildAt(i).performClick();
                return;
            }
        }
        // The label becomes the failure message when no button matches.
        throw new AssertionError(label);
    }

    /**
     * The child at index must be a TextView, or the cast throws.
     */
    void type(int index, String text) {
        ((TextView) layout.getChildAt(index)).setText(text);
    }

    String result() {
        // Queued main-looper tasks run first, so text the app has posted is applied before it is
        // read.
        ShadowLooper.idleMainLooper();
        return ((TextView) layout.getChildAt(0)).getText().toString();
    }

    String await(String prefix) throws Exception {
        // Polls the result text for up to 20 seconds.
        waitFor(() -> result().startsWith(prefix), 20);
        return result();
    }

    /** Puts the card on the stand-in's stop list: its payments are declined. */
    void stopListCard() throws Exception {
        // Hashes the masked PAN in UTF-8, not the full PAN, and adds it to the BLACK list.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(PAN_MASKED.getBytes(StandardCharsets.UTF_8));
        aria.stopList("BLACK", "{\"added\":[\"" + AriaServer.hexStr(hash) + "\"]}");
    }

    /** Inserts the chip card once the reader waits for one. */
    void insertCard() throws Exception {
        ReadCardOptV2 reader = reader();
        // The card answers from RECORD under AID; the reset answer and the APDUs below are handed
        // to it.
        EmvCard card = new EmvCard(AID, "VISA", RECORD, "1234", "00112233445566778899AABBCCDDEEFF", 0);
        // present gives the waiting reader an IC card whose reset answer and APDU exchanges come
        // from the EmvCard.
        reader.present(AidlConstants.CardType.IC, new ReadCardOptV2.Card() {
            public byte[] answerToReset() {
                return card.atr();
            }

            public byte[] exchange(byte[] apdu) {
                return card.transmit(apdu);
            }
        });
    }

    /** Swipes a magnetic card with these tracks once the reader waits for one. */
    void swipe(String track1, String track2, String track3) throws Exception {
        reader().swipe(track1, track2, track3);
    }

    /** The card reader, once it waits for a card. */
    private static ReadCardOptV2 reader() throws Exception {
        // The reader exists once the kernel has created it and is waiting once its private
        // callback is set; both are polled for 30 seconds.
        Field callback = field(ReadCardOptV2.class, "callback");
        waitFor(() -> SunmiPayKernel.getInstance().mReadCardOptV2 != null
                && get(callback, SunmiPayKernel.getInstance().mReadCardOptV2) != null, 30);
        return SunmiPayKernel.getInstance().mReadCardOptV2;
    }

    /** Types the PIN once the PIN pad waits for one. */
    void enterPin(String pin) throws Exception {
        // inputPin is retried until it returns 0, and any exception counts as not ready yet.
        waitFor(() -> {
            try {
                return SunmiPayKernel.getInstance().mPinPadOptV2.inputPin(pin) == 0;
            } catch (Exception e) {
                return false;
            }
        }, 30);
    }

    /**
     * Stops the service and the stand-in, and ends the command loop: stopped, it still waits in
     * IDLE for an ECR command (IdleCommand never looks at the stop) and would take the next run's.
     * It is given an empty one and ends after sending the IDLE reply.
     */
    void stop() throws Exception {
        // The command loop's task and its worker thread are read first; with no task there is no
        // thread to end.
        Object loop = get(field(PaymentLogic.class, "commandsLogicTask"), AbstractLogic.getInstance());
        Thread thread = loop == null ? null : (Thread) get(field(CommandsLogicTask.class, "worker"), loop);
        AbstractLogic.getInstance().stopECR();
        service.destroy();
        if (thread != null && thread.isAlive()) {
            // An empty ECR command wakes the loop waiting in IDLE so it can send its reply and
            // end; the join waits up to 30 seconds.
            AbstractLogic.getInstance().setECRCommand(EcrCommand.builder().build());
            thread.join(30000);
            // Cleared again so that no ECR command is left for the next test's loop.
            AbstractLogic.getInstance().setECRCommand(null);
        }
        // The server is stopped last, after the loop has had its chance to send the final reply.
        aria.stop();
    }

    static void waitFor(BooleanSupplier done, int seconds) throws Exception {
        // Wall-clock deadline; the condition is tested before the deadline is, so one that holds
        // on the last round still passes.
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // On the main thread, pending main-looper tasks run for up to 100 ms each round, since
            // nothing else runs them while this loop holds that thread.
            if (Looper.myLooper() == Looper.getMainLooper()) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
    }

    /**
     * Reflection helpers turn checked exceptions into IllegalStateException, so callers, lambdas
     * included, need not declare them.
     */
    private static Object get(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Looks only in owner itself, not in its superclasses, and opens the field for access.
     */
    private static Field field(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object make(String cls, Object... args) throws Exception {
        // Uses the first declared constructor of the named class, so args must fit that
        // constructor's parameters.
        Constructor<?> c = Class.forName(cls).getDeclaredConstructors()[0];
        c.setAccessible(true);
        return c.newInstance(args);
    }

    private static void call(Object owner, String name, Class<?> type, Object arg) throws Exception {
        // Finds a method declared on the object's runtime class that takes exactly one parameter
        // of type.
        java.lang.reflect.Method m = owner.getClass().getDeclaredMethod(name, type);
        m.setAccessible(true);
        m.invoke(owner, arg);
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        // The field must be declared on owner's runtime class itself.
        field(owner.getClass(), name).set(owner, value);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object owner, String name) {
        return (Map<String, Object>) get(field(owner.getClass(), name), owner);
    }
}
