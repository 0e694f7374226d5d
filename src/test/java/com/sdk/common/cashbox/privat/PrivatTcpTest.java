package com.sdk.common.cashbox.privat;

import static org.junit.Assert.assertTrue;

import com.sdk.common.CashboxService;
import com.sdk.common.CashboxServiceHarness;
import com.sdk.common.CashboxSettings;
import com.sdk.common.entities.EcrData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A cash register's Privat-protocol ping and purchase over TCP (localhost) through PrivateCashbox
 * into CashboxService, wired by the service's own settings step; the test stands in for the ECR
 * logic that publishes the result.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivatTcpTest {

    @Test
    public void pingAndPurchaseCrossTcpToTheCashbox() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        CashboxService service = CashboxServiceHarness.startPosServer(RuntimeEnvironment.getApplication(),
                CashboxSettings.ECRSettings.Protocol.PRIVAT, port);
        // the ECR logic's part: approve the posted command for its amount
        Thread ecrSide = CashboxServiceHarness.answerEcrCommands(command -> {
            EcrData result = new EcrData();
            result.setAmount(String.valueOf(command.getAmount()));
            result.setApprovalCode("A1B2C3");
            result.setSuccess(true);
            return result;
        });

        Socket socket = null;
        for (int i = 0; i < 50 && socket == null; i++) {
            try {
                socket = new Socket("localhost", port);
            } catch (java.net.ConnectException e) {
                Thread.sleep(100);
            }
        }
        try {
            socket.setSoTimeout(5000);
            String ping = exchange(socket, "{\"method\":\"PingDevice\",\"step\":0}");
            assertTrue(ping, ping.contains("\"responseCode\":\"0000\"") && ping.contains("\"error\":false"));

            String purchase = exchange(socket, "{\"method\":\"Purchase\",\"step\":0,\"params\":{\"amount\":\"12.50\"}}");
            assertTrue(purchase, purchase.contains("\"amount\":\"12.50\"") && purchase.contains("A1B2C3")
                    && purchase.contains("\"error\":false"));
        } finally {
            ecrSide.interrupt();
            socket.close();
            service.getTransportController().stop();
        }
    }

    @Test
    public void lastParagraphOfAPrintedHtmlReceiptIsKept() throws Exception {
        String text = HTMLParser.parse("<p>A</p><p>B</p>", RuntimeEnvironment.getApplication());
        assertTrue(text, text.contains("A") && text.contains("B"));
        // a paragraph as wide as the receipt's line (32 characters) is printed too
        String full = "0123456789ABCDEF0123456789ABCDEF";
        text = HTMLParser.parse("<p>" + full + "</p>", RuntimeEnvironment.getApplication());
        assertTrue(text, text.contains(full));
    }

    /** Sends one zero-terminated request and reads the reply up to its zero terminator. */
    private static String exchange(Socket socket, String request) throws Exception {
        socket.getOutputStream().write((request + "\0").getBytes(StandardCharsets.UTF_8));
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        for (int b; (b = in.read()) > 0; ) {
            reply.write(b);
        }
        return reply.toString("UTF-8");
    }
}
