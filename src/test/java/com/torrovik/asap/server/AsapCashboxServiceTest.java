/*
 * Sends a signed STATUS request over TCP to a CashboxService started for ASAP and checks that the
 * result a helper thread returns for the posted command comes back in the response fields. The
 * steps run in order: pick a port, point ASAPServer at it with a signer, start the service, write
 * the session into ServerAsnc's maps by reflection, start the answering thread, sign the request,
 * then retry the exchange until a final reply arrives.
 */
package com.torrovik.asap.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.sdk.common.CashboxService;
import com.sdk.common.CashboxServiceHarness;
import com.sdk.common.CashboxSettings;
import com.sdk.common.entities.EcrData;
import com.torrovik.asap.ASAPConfig;
import com.torrovik.asap.ASAPTransport;
import com.torrovik.asap.DefaultSignerV2;
import com.torrovik.asap.TCPTransport;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.protocol.request.StatusRequest;
import com.torrovik.asap.utils.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A cash register's STATUS over ASAP on TCP (localhost) through the cashbox's ASAPTransport and
 * ASAPCashbox into CashboxService, wired by the service's own settings step. The test begins
 * behind the pinned-root INIT/AUTH (with the session they leave) and stands in for the ECR logic
 * that publishes the result.
 */
@RunWith(RobolectricTestRunner.class)
public class AsapCashboxServiceTest {

    private static final String XCHG_RANDOM = "FFEEDDCCBBAA99887766554433221100";

    @Test
    public void statusCrossesTcpIntoCashboxService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int port;
        // Binding port 0 asks the OS for a free port; the socket is closed at once so the server
        // can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ASAPConfig.setTransportType(ASAPTransport.Type.TCP);
        // as in AsapTcpTest: a first getInstance binds any free port, the update then binds this one
        ASAPConfig.setTcpTransportPort(0);
        ASAPServer.getInstance(context);
        ASAPConfig.setTcpTransportPort(port);
        ASAPServer.getInstance(context).updateTransport(context);
        // The server's signer has no private key; this exchange is signed only with md5 over the
        // exchange random.
        ASAPServer.getInstance(context).setSigner(new DefaultSignerV2(null));

        CashboxService service = CashboxServiceHarness.startPosServer(
                context, CashboxSettings.ECRSettings.Protocol.ASAP, port);

        // The last INIT and AUTH are set to now, and the exchange random is the salt the request's
        // signature is made with below.
        ClientData session = new ClientData();
        session.setLastInit(System.currentTimeMillis());
        session.setLastAuth(System.currentTimeMillis());
        session.setXchgRandom(XCHG_RANDOM);
        ServerAsnc asnc = ServerAsnc.getInstance(context);
        // The maps tie keys EA2 and EX2 to the session and EX2 to EA2; the request head names EX2,
        // which is how the server finds this session.
        map(asnc, "encAuthRandomToClientData").put("EA2", session);
        map(asnc, "encXchgRandomToClientData").put("EX2", session);
        map(asnc, "encXchgRandomToEncAuthRandom").put("EX2", "EA2");

        // the ECR logic's part: answer the command CashboxService posts
        EcrData result = new EcrData();
        result.setSuccess(true);
        result.setRespCode("00");
        result.setRespCodeDesc("READY");
        // Every command CashboxService posts is answered with this one result, whose code and
        // description come back in fields 15 and 39.
        Thread ecrSide = CashboxServiceHarness.answerEcrCommands(command -> result);

        RequestWrapper<Body.Field_V2> request = new RequestWrapper<>(
                new Head("0.2.5:2.1", "EX2", ExchangeState.XCHG, "8"),
                new Body<>(new FieldsSerializer().serialize(new StatusRequest())), new Tail(""));
        // The sign must be set before toXmlString so that the serialized request carries it.
        request.getTail().setSign(HexUtils.bytesToHexString(
                new DefaultSignerV2(null).md5(XCHG_RANDOM, request.xmlBody())));
        byte[] xml = request.toXmlString().getBytes(StandardCharsets.UTF_8);
        ResponseWrapper<Body.Field_V2> response = null;
        try {
            com.torrovik.asap.ASAPTransport client = TCPTransport.getClient("localhost", port);
            // Up to 50 tries 100 ms apart. A try that throws, such as before the service listens,
            // resets the response to null, and a reply still marked as waiting is asked for again.
            for (int i = 0; i < 50 && (response == null || response.isWaitResponse()); i++) {
                Thread.sleep(100);
                try {
                    response = ResponseWrapper.fromResult(client.exchange(context, xml, 5000));
                } catch (Exception notYetListening) {
                    response = null;
                }
            }
        } finally {
            // Runs even when the exchange fails, so the answering thread and the transport do not
            // outlive the test.
            ecrSide.interrupt();
            service.getTransportController().stop();
        }
        assertFalse(response.isWaitResponse());
        assertEquals(0, response.getTail().getError());
        assertEquals("00", response.getBody().getData(15));
        assertEquals("READY", response.getBody().getData(39));
    }

    /**
     * Reads a private field by name, so renaming one of those fields makes the test fail with
     * NoSuchFieldException.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (Map<String, Object>) field.get(owner);
    }
}
