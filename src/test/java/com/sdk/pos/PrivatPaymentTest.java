package com.sdk.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sdk.common.AbstractLogic;
import com.sdk.common.CashboxLogicAdapter;
import com.sdk.common.CashboxService;
import com.sdk.common.CashboxSettings;
import com.sdk.common.CashboxSettingsPreferences;
import com.sdk.common.CommandsLogicTask;
import com.sdk.common.messages.aria.commands.EcrCommand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.CompletableFuture;

import stubs.aria.AriaServer;

/**
 * A cash register's Privat-protocol requests over TCP into CashboxService, switched to Privat by
 * its own settings step, through PaymentLogic's command loop and the Aria stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivatPaymentTest {

    /** The harness card's PAN as the terminal masks it. */
    private static final String PAN_MASKED = "476173******0119";

    private PaymentHarness harness;
    private Socket register;

    @After
    public void stop() throws Exception {
        if (register != null) register.close();
        if (harness != null) harness.stop();
        endCommandLoop();
    }

    @Test
    public void purchaseWithChipAndPinIsApproved() throws Exception {
        CompletableFuture<String> reply = purchase();
        harness.insertCard();
        harness.enterPin("1234");
        JsonObject purchase = JsonParser.parseString(await(reply)).getAsJsonObject();
        JsonObject params = purchase.getAsJsonObject("params");
        assertFalse(purchase.toString(), purchase.get("error").getAsBoolean());
        assertEquals("12.50", params.get("amount").getAsString());
        assertEquals("00", params.get("responseCode").getAsString());
        assertEquals(PAN_MASKED, params.get("pan").getAsString());
        // the host's RRN, as it printed it, and its 6-digit authorisation code
        String rrn = params.get("rrn").getAsString();
        assertTrue(rrn, rrn.matches("\\d{12}") && params.get("receipt").getAsString().contains("RRN " + rrn));
        assertTrue(params.get("approvalCode").getAsString().matches("\\d{6}"));
    }

    @Test
    public void purchaseWithAStopListedCardIsDeclined() throws Exception {
        CompletableFuture<String> reply = purchase();
        String hash = AriaServer.hexStr(MessageDigest.getInstance("SHA-256").digest(PAN_MASKED.getBytes(StandardCharsets.UTF_8)));
        harness.aria.stopList("BLACK", "{\"added\":[\"" + hash + "\"]}");
        harness.insertCard();
        JsonObject purchase = JsonParser.parseString(await(reply)).getAsJsonObject();
        assertTrue(purchase.toString(), purchase.get("error").getAsBoolean());
        assertEquals("05", purchase.getAsJsonObject("params").get("responseCode").getAsString());
        assertFalse(purchase.getAsJsonObject("params").has("approvalCode"));
    }

    /** Starts the harness, switches the service to Privat on a free port and sends a purchase. */
    private CompletableFuture<String> purchase() throws Exception {
        endCommandLoop();
        harness = new PaymentHarness(null).start();
        // the settings step re-inits the logic and its host services: not while a message is in flight
        CashboxLogicAdapter logic = (CashboxLogicAdapter) AbstractLogic.getInstance();
        PaymentHarness.waitFor(() -> "IDLE".equals(logic.getCurrentCommandId()), 30);
        int port = usePrivat();
        register = connect(port);
        CompletableFuture<String> reply = CompletableFuture.supplyAsync(() -> exchange(register,
                "{\"method\":\"Purchase\",\"step\":0,\"params\":{\"amount\":\"12.50\"}}"));
        paymentScreen();
        return reply;
    }

    /** Starts the payment screen the service brings to the front, as the system would. */
    private void paymentScreen() throws Exception {
        Intent[] next = new Intent[1];
        PaymentHarness.waitFor(() -> {
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return next[0] != null && next[0].getComponent() != null && AriaPaymentActivity.class.getName().equals(next[0].getComponent().getClassName());
        }, 20);
        Robolectric.buildActivity(AriaPaymentActivity.class, next[0]).setup();
    }

    /**
     * Ends a command loop left by an earlier test: stopped, it still waits in IDLE for an ECR
     * command (IdleCommand never looks at the stop), and would take the next test's. One is given
     * to it, and the loop ends after sending the IDLE reply.
     */
    private static void endCommandLoop() throws Exception {
        Field logic = AbstractLogic.class.getDeclaredField("ourInstance");
        Field task = PaymentLogic.class.getDeclaredField("commandsLogicTask");
        Field worker = CommandsLogicTask.class.getDeclaredField("worker");
        logic.setAccessible(true);
        task.setAccessible(true);
        worker.setAccessible(true);
        Object loop = logic.get(null) == null ? null : task.get(logic.get(null));
        Thread thread = loop == null ? null : (Thread) worker.get(loop);
        if (thread == null || !thread.isAlive()) return;
        AbstractLogic.getInstance().stopECR();
        AbstractLogic.getInstance().setECRCommand(EcrCommand.builder().build());
        thread.join(30000);
        AbstractLogic.getInstance().setECRCommand(null);
    }

    /** The service's own settings step: Privat over ETHERNET saved, then CHECK_SETTINGS. */
    private int usePrivat() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CashboxSettings settings = new CashboxSettings();
        CashboxSettings.ECRSettings ecr = new CashboxSettings.ECRSettings();
        ecr.setCashRegisterProtocol(CashboxSettings.ECRSettings.Protocol.PRIVAT);
        ecr.setCommunicationType(CashboxSettings.ECRSettings.CommunicationType.ETHERNET);
        settings.setEcrSettings(ecr);
        CashboxSettings.EthernetSettings ethernet = new CashboxSettings.EthernetSettings();
        ethernet.setTcpIpPort(Integer.toHexString(port));
        settings.setEthernetSettings(ethernet);
        CashboxSettingsPreferences.saveCashboxSettings(settings, harness.context);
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
