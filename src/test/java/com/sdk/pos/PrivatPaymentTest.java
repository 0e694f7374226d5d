package com.sdk.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sdk.common.CashboxService;
import com.sdk.common.CashboxServiceHarness;
import com.sdk.common.CashboxSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

/**
 * A cash register's Privat-protocol requests over TCP into CashboxService, switched to Privat by
 * its own settings step, through PaymentLogic's command loop and the Aria stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivatPaymentTest {

    private PaymentHarness harness;
    private Socket register;
    private AriaPaymentActivity screen;
    private long shownAt;

    @After
    public void stop() throws Exception {
        if (register != null) register.close();
        if (harness != null) harness.stop();
    }

    @Test
    public void purchaseWithChipAndPinIsApproved() throws Exception {
        CompletableFuture<String> reply = purchase();
        harness.insertCard();
        harness.enterPin("1234");
        JsonObject purchase = JsonParser.parseString(await(reply)).getAsJsonObject();
        JsonObject params = purchase.getAsJsonObject("params");
        assertFalse(purchase.toString(), purchase.get("error").getAsBoolean());
        assertEquals("10.11", params.get("amount").getAsString());
        assertEquals("00", params.get("responseCode").getAsString());
        assertEquals(PaymentHarness.PAN_MASKED, params.get("pan").getAsString());
        // the host's RRN, as it printed it, and its 6-digit authorisation code
        String rrn = params.get("rrn").getAsString();
        assertTrue(rrn, rrn.matches("\\d{12}") && params.get("receipt").getAsString().contains("RRN " + rrn));
        assertTrue(params.get("approvalCode").getAsString().matches("\\d{6}"));
        // over TCP the service keeps the screen it brought up, past the 5 s a "Bad request" would show
        Thread.sleep(Math.max(0, shownAt + 6000 - System.currentTimeMillis()));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void purchaseWithAStopListedCardIsDeclined() throws Exception {
        CompletableFuture<String> reply = purchase();
        harness.stopListCard();
        harness.insertCard();
        JsonObject purchase = JsonParser.parseString(await(reply)).getAsJsonObject();
        assertTrue(purchase.toString(), purchase.get("error").getAsBoolean());
        assertEquals("05", purchase.getAsJsonObject("params").get("responseCode").getAsString());
        assertFalse(purchase.getAsJsonObject("params").has("approvalCode"));
    }

    /** Job 15's card read: the terminal's own local flow (LOCAL_READ_CARD, ECR_RESULT), no server. */
    @Test
    public void readCardBankGivesTheSwipedTracks() throws Exception {
        CompletableFuture<String> reply = request("{\"method\":\"ReadCardBank\",\"step\":0}");
        harness.swipe("B4761739001010119^CARD/TEST^2512", "4761739001010119=2512", null);
        JsonObject params = JsonParser.parseString(await(reply)).getAsJsonObject().getAsJsonObject("params");
        assertEquals("4761739001010119=2512", params.get("track2").getAsString());
        assertEquals("", params.get("track3").getAsString());
    }

    private CompletableFuture<String> purchase() throws Exception {
        CompletableFuture<String> reply = request("{\"method\":\"Purchase\",\"step\":0,\"params\":{\"amount\":\"10.11\"}}");
        paymentScreen();
        return reply;
    }

    /** Starts the harness, switches the service to Privat on a free port and sends a request. */
    private CompletableFuture<String> request(String request) throws Exception {
        harness = new PaymentHarness(null).start();
        // the settings step re-inits the logic and its host services: not while a message is in flight
        harness.terminalIdle();
        int port = usePrivat();
        register = connect(port);
        return CompletableFuture.supplyAsync(() -> exchange(register, request));
    }

    /** Starts the payment screen the service brings to the front, as the system would. */
    private void paymentScreen() throws Exception {
        Intent[] next = new Intent[1];
        PaymentHarness.waitFor(() -> {
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null && AriaPaymentActivity.class.getName().equals(next[0].getComponent().getClassName());
        }, 20);
        screen = Robolectric.buildActivity(AriaPaymentActivity.class, next[0]).setup().get();
        shownAt = System.currentTimeMillis();
    }

    /** The service's own settings step: Privat over ETHERNET saved, then CHECK_SETTINGS. */
    private int usePrivat() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CashboxServiceHarness.saveEthernetSettings(harness.context, CashboxSettings.ECRSettings.Protocol.PRIVAT, port);
        harness.service.withIntent(new Intent().putExtra(CashboxService.CHECK_SETTINGS, true)).startCommand(0, 1);
        return port;
    }

    private static Socket connect(int port) throws Exception {
        for (int i = 0; ; i++) {
            try {
                Socket socket = new Socket("localhost", port);
                socket.setSoTimeout(90000);
                return socket;
            } catch (java.net.ConnectException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    private static String await(CompletableFuture<String> reply) throws Exception {
        PaymentHarness.waitFor(reply::isDone, 90);
        return reply.get();
    }

    /** Sends one zero-terminated request and reads the reply up to its zero terminator. */
    private static String exchange(Socket socket, String request) {
        try {
            socket.getOutputStream().write((request + "\0").getBytes(StandardCharsets.UTF_8));
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            for (int b; (b = in.read()) > 0; ) {
                reply.write(b);
            }
            return reply.toString("UTF-8");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
