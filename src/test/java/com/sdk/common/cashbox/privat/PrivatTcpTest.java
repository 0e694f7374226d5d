package com.sdk.common.cashbox.privat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sdk.common.CashboxSettings;
import com.sdk.common.cashbox.requests.SaleRequest;
import com.sdk.common.cashbox.response.SaleResponse;
import com.sdk.common.cashbox.transport.TransportController;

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
 * A cash register's Privat-protocol ping and purchase over TCP (localhost) to PrivateCashbox, with
 * the transport and handler joined as CashboxService joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivatTcpTest {

    @Test
    public void pingAndPurchaseCrossTcpToTheCashbox() throws Exception {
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

        PrivateCashbox cashbox = new PrivateCashbox();
        long[] amount = new long[1];
        cashbox.setCashboxListener(request -> {
            amount[0] = ((SaleRequest) request).getAmount();
            SaleResponse response = new SaleResponse();
            response.setAmount(amount[0]);
            response.setAuthCode("A1B2C3");
            response.setSuccess(true);
            return response;
        });
        TransportController controller = new TransportController();
        assertTrue(controller.updateTransport(settings, RuntimeEnvironment.getApplication()));
        controller.setCashboxHandler(cashbox.getCashboxHandler());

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
            assertEquals(1250, amount[0]);
            assertTrue(purchase, purchase.contains("\"amount\":\"12.50\"") && purchase.contains("A1B2C3")
                    && purchase.contains("\"error\":false"));
        } finally {
            socket.close();
            controller.stop();
        }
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
