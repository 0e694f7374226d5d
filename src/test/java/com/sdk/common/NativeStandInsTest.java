/*
 * Each test calls a JNI-backed class the way the app does and checks its output. The cases are the
 * card kernel self-test log, NativeHttpBridge against a local HttpServer, JFun amount formatting,
 * the Magisk detector, NativeBridge's byte buffer, and DataCollecter's text and bitmap print rows.
 * The HTTP handler echoes the method, URI, body and two header characters, so a single reply
 * string shows exactly what the bridge sent.
 */
package com.sdk.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ex.trans.api.jni.JFun;
import com.sdk.common.services.aria.NativeHttpBridge;
import com.sdk.common.services.aria.RemoteResult;
import com.sun.net.httpserver.HttpServer;
import com.torrovik.emulator.hal.NativeMagiskDetector;
import com.tormerix.print.DataCollecter;
import com.tormerix.printService.PrintParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The native stand-ins built from stubs/native load and answer their Java callers. */
@RunWith(RobolectricTestRunner.class)
public class NativeStandInsTest {

    @Test
    public void cardKernelLibraryLoadsAndRunsItsSelfTest() {
        // libReadCard must be loaded before com.sdk.common.Test calls into it. The first ReadCard
        // log line is the self-test outcome.
        System.loadLibrary("ReadCard");
        new com.sdk.common.Test().test(RuntimeEnvironment.getApplication());
        assertEquals("self-test passed", ShadowLog.getLogsForTag("ReadCard").get(0).msg);
    }

    @Test
    public void httpBridgeCarriesRequestsToTheServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Characters 26 and 27 of X-Terminal-Codes are echoed. At two hex digits per byte that
            // is byte 13, the one set with setCode below, so "80" in the reply shows the code was
            // sent.
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body + " "
                    + exchange.getRequestHeaders().getFirst("X-Terminal-Codes").substring(26, 28)).getBytes();
            // /missing answers 404 so that downloadFile's failure result can be checked. Every
            // other path answers 200.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            String host = "http://localhost:" + server.getAddress().getPort();
            NativeHttpBridge bridge = new NativeHttpBridge();
            bridge.setCode(13, (byte) 0x80);
            RemoteResult result = bridge.executeRequest(host, "/cmd?x=1", "{\"a\":1}", 1, null);
            assertEquals(200, result.httpCode);
            assertEquals(0, result.errorCurlCode);
            // The request is POST because a body was given, and the URI keeps its query string.
            assertEquals("POST /cmd?x=1 {\"a\":1} 80", result.responseBody);

            File file = File.createTempFile("download", ".bin");
            assertTrue(bridge.downloadFile(host, "/file", file.getAbsolutePath(), 0, null));
            // A GET without a body leaves two spaces before the code, and the downloaded file
            // holds exactly the reply body.
            assertEquals("GET /file  80", new String(Files.readAllBytes(file.toPath())));
            assertFalse(bridge.downloadFile(host, "/missing", file.getAbsolutePath(), 0, null));
        } finally {
            server.stop(0);
        }
        // Nothing is expected to listen on localhost port 1. A refused connection shows up as a
        // nonzero errorCurlCode in the result, not as an exception.
        RemoteResult refused = new NativeHttpBridge().executeRequest("http://localhost:1", "/", null, 0, null);
        assertNotEquals(0, refused.errorCurlCode);
    }

    @Test
    public void deviceLibrariesAnswerTheirCallers() {
        byte[] text = new byte[16];
        // "0012345" becomes "123.45": the leading zeros are dropped and a point goes before the
        // last two digits. The return value 6 is the number of bytes written.
        assertEquals(6, JFun.CoveDispAmt("0012345".getBytes(), text));
        assertEquals("123.45", new String(text, 0, 6));

        NativeMagiskDetector detector = new NativeMagiskDetector();
        detector.initialize();
        assertFalse(detector.detectMagisk());

        com.torrovik.common.NativeBridge bridge = new com.torrovik.common.NativeBridge();
        // readBytes returns a 16-byte buffer that holds what writeByte put at index 2. A second
        // read gives the same contents, so reading does not clear it.
        bridge.writeByte(2, (byte) 7);
        byte[] bytes = bridge.readBytes();
        assertEquals(16, bytes.length);
        assertEquals(7, bytes[2]);
        assertArrayEquals(bytes, bridge.readBytes());

        // the binder printer's text: its font format (32 dots high, bold) as DataCollecter passes it, the font type after it
        byte[] bold = DataCollecter.getTextPrintData("A", new PrintParams(DataCollecter.FONT_32x32_B, 0, 0));
        // 32 rows of 48 bytes gives 1536 bytes, since a 384-dot line at 8 dots per byte is 48
        // bytes.
        assertEquals(32 * 48, bold.length);
        // The bold font must set more dots than the regular one for the same letter, counted as
        // the set bits of the whole buffer.
        assertTrue(new BigInteger(1, bold).bitCount() > new BigInteger(1, DataCollecter.getTextPrintData("A", new PrintParams(DataCollecter.FONT_32x32, 0, 0))).bitCount());
    }

    @Test
    public void bitmapWiderThanTheLineIsCutToTheLine() {
        // 400 black dots, centred: the 384 dots of a line are printed, nothing runs out of the row
        Bitmap bitmap = Bitmap.createBitmap(400, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        byte[] rows = DataCollecter.getBmpPrintData(bitmap, new PrintParams(0, DataCollecter.CENTER, 0));
        // 8 rows of 48 bytes: the 400-dot width is cut to one 384-dot line.
        assertEquals(8 * 48, rows.length);
        // All 384 dots in each of the 8 rows are set, which is 3072 bits, so the cut keeps a full
        // black line and nothing spills into the next row.
        assertEquals(8 * 384, new BigInteger(1, rows).bitCount());
    }
}
