/*
 * The first test sends a signed SALE request over TCP to ASAPServer. It checks that the request
 * reaches a proxy RequestReceiver, and that the handler's auth code returns in a reply signed with
 * the same exchange random. It then checks that a raw, zero-terminated request arriving in two
 * pieces is read whole. The second test calls ServerAsnc.processingRequest directly, with a
 * transport proxy that captures what is sent. Setup order matters: transport type and port,
 * binding, signer and receiver, then the session written into ServerAsnc's maps by reflection.
 */
package com.torrovik.asap.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Context;

import com.torrovik.asap.ASAPConfig;
import com.torrovik.asap.ASAPTransport;
import com.torrovik.asap.DefaultSignerV2;
import com.torrovik.asap.TCPTransport;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.GetDataExchangeRequest;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.response.SaleResponse;
import com.torrovik.asap.utils.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A cash register's sale over ASAP on TCP (localhost) to the server's request handler. INIT
 * accepts only a chain under the pinned root, so the test begins behind it, with the session
 * that INIT and AUTH leave in the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AsapTcpTest {

    private static final String XCHG_RANDOM = "00112233445566778899AABBCCDDEEFF";

    @Test
    public void saleCrossesTcpToTheHandler() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int port;
        // Binding port 0 finds a free port; the socket is closed at once so the server can take
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ASAPConfig.setTransportType(ASAPTransport.Type.TCP);
        // the JVM's first getInstance binds a transport at once, and under the JDK a port closed
        // while its accept() blocks stays taken for a while: that one takes any free port
        ASAPConfig.setTcpTransportPort(0);
        ASAPServer server = ASAPServer.getInstance(context);
        ASAPConfig.setTcpTransportPort(port);
        // Rebinds the server to the port picked above, now that the config names it.
        server.updateTransport(context);
        server.setSigner(new DefaultSignerV2(null));
        long[] received = new long[1];
        // Every call on this proxy is taken to carry a SaleRequest first; the reply echoes its
        // amount with a fixed auth code and status.
        server.start((RequestReceiver) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{RequestReceiver.class}, (proxy, method, args) -> {
                    received[0] = ((SaleRequest) args[0]).getAmount();
                    SaleResponse response = new SaleResponse();
                    response.setAmount(received[0]);
                    response.setAuthCode("A1B2C3");
                    response.setTrxStatus("APPROVED");
                    return response;
                }));

        ClientData session = new ClientData();
        session.setLastInit(System.currentTimeMillis());
        session.setLastAuth(System.currentTimeMillis());
        session.setXchgRandom(XCHG_RANDOM);
        ServerAsnc asnc = ServerAsnc.getInstance(context);
        // Keys EA and EX tie the session to the name the head below uses, EX.
        map(asnc, "encAuthRandomToClientData").put("EA", session);
        map(asnc, "encXchgRandomToClientData").put("EX", session);
        map(asnc, "encXchgRandomToEncAuthRandom").put("EX", "EA");

        // 1250 is the amount the handler must receive, checked through received[0].
        SaleRequest sale = new SaleRequest(1250, 980, "token-1");
        RequestWrapper<Body.Field_V2> request = new RequestWrapper<>(
                new Head("0.2.5:2.1", "EX", ExchangeState.XCHG, "7"),
                new Body<>(new FieldsSerializer().serialize(sale)), new Tail(""));
        request.getTail().setSign(HexUtils.bytesToHexString(
                new DefaultSignerV2(null).md5(XCHG_RANDOM, request.xmlBody())));
        byte[] xml = request.toXmlString().getBytes(StandardCharsets.UTF_8);

        // Probes the port up to 300 times, 100 ms apart (about 30 seconds), until a connection
        // succeeds.
        for (int i = 0; i < 300 && !listening(port); i++) {
            Thread.sleep(100);
        }
        ASAPTransport client = TCPTransport.getClient("localhost", port);
        ResponseWrapper<Body.Field_V2> response = null;
        // A reply marked as waiting makes the same request go again, up to 50 times.
        for (int i = 0; i < 50 && (response == null || response.isWaitResponse()); i++) {
            Thread.sleep(100);
            response = ResponseWrapper.fromResult(client.exchange(context, xml, 5000));
        }

        assertEquals(1250, received[0]);
        assertFalse(response.isWaitResponse());
        assertEquals(0, response.getTail().getError());
        assertEquals("A1B2C3", response.getBody().getData(13));
        // The server signs its reply as the client signed the request: md5 over XCHG_RANDOM and
        // the response body.
        assertEquals(HexUtils.bytesToHexString(new DefaultSignerV2(null).md5(XCHG_RANDOM, response.xmlBody())),
                response.getTail().getSign());

        // a zero-terminated request without HTTP header that arrives in two reads is read whole
        try (Socket socket = new Socket("localhost", port)) {
            socket.setSoTimeout(5000);
            OutputStream out = socket.getOutputStream();
            // The first 100 bytes are flushed alone and followed by a 300 ms pause, so the server
            // first gets only them; the rest and a 0 byte then end the request.
            out.write(xml, 0, 100);
            out.flush();
            Thread.sleep(300);
            out.write(xml, 100, xml.length - 100);
            out.write(0);
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until the closing RSP tag appears, the stream ends, or the 5 s socket timeout
            // throws.
            for (int n; !answer.toString("UTF-8").contains("</RSP>") && (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            assertEquals("A1B2C3", ResponseWrapper.<Body.Field_V2>fromResult(answer.toByteArray()).getBody().getData(13));
        }
        server.stop();
    }

    /** A GETDATAEXCHANGE of a session the server does not know is answered at once: need-init (100). */
    @Test
    public void dataExchangeOfAnUnknownSessionGetsNeedInit() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[][] sent = new byte[1][];
        ServerAsnc asnc = ServerAsnc.getInstance(context);
        asnc.setTransport((ASAPTransport) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ASAPTransport.class}, (proxy, method, args) -> {
                    // Only send is captured, and its second argument holds the reply bytes; every
                    // other call returns null.
                    if (method.getName().equals("send")) sent[0] = (byte[]) args[1];
                    return null;
                }));
        RequestWrapper<Body.Field_V2> request = new RequestWrapper<>(
                new Head("0.2.5:2.1", "EX-UNKNOWN", ExchangeState.GETDATAEXCHANGE, "9"),
                new Body<>(new FieldsSerializer().serialize(new GetDataExchangeRequest())), new Tail(""));
        // Going through toXmlString and fromData gives the request the same parse one read off the
        // wire gets.
        asnc.processingRequest(context, RequestWrapper.fromData(request.toXmlString().getBytes(StandardCharsets.UTF_8)));
        assertNotNull(sent[0]);
        assertEquals(100, ResponseWrapper.fromResult(sent[0]).getTail().getError());
    }

    private static boolean listening(int port) {
        // A connect that succeeds means the server accepts, and the probe socket is closed at
        // once.
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object owner, String name) throws Exception {
        // Reads a private field by name, so renaming a map in ServerAsnc breaks this test with
        // NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (Map<String, Object>) field.get(owner);
    }
}
