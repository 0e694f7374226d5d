/*
 * Starts an AriaServer on a free port and plays the terminal's side of the Aria exchange over
 * HTTP, checking every MAC with MACUtils' hash and X919MACCalculator. The first post announces
 * terminal T1 and gets LOAD_KEYS back. MMAC is unwrapped under the KLK and SMAC under MMAC, and
 * SMAC then checks every later MAC. A reply signed wrongly is refused, and the correctly signed
 * one is accepted and answered with a signed IDLE.
 */
package com.sdk.common.services;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sdk.common.utils.MACUtils;
import com.torrovik.cardterminal.crypto.X919MACCalculator;
import com.torrovik.common.utils.ByteUtils;

import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stubs.aria.AriaServer;

/** The Aria stand-in loads keys, signs its commands and checks messages with the terminal's own MAC parts. */
public class AriaStandInMacTest {

    // MacInterceptor's Gson: top-level keys sorted by TreeMapTypeAdapter, nested values as they came
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(new TypeToken<TreeMap<String, Object>>() {}.getType(), new TreeMapTypeAdapter())
            .excludeFieldsWithoutExposeAnnotation().disableHtmlEscaping().create();

    @Test
    public void commandsVerifyWithTheTerminalMacAndAWrongMacIsRefused() throws Exception {
        // The constructor arguments are passed as they stand. start(0) binds a free port, which
        // post reads back through port().
        AriaServer server = new AriaServer(false, null, null, null, null, null);
        server.start(0);
        try {
            // After onboarding the terminal's KLK is 16 zero bytes, KCV 8CA64D.
            Map<String, Object> answer = post(server, "[{\"SN\":\"T1\",\"KCV_KLK\":\"8CA64D\",\"MAC\":\"0000000000000000\"}]");
            TreeMap<String, Object> loadKeys = bodies(answer).get(0);
            assertEquals("LOAD_KEYS", loadKeys.get("CMD"));
            JsonObject details = (JsonObject) loadKeys.get("DETAILS");
            // MMAC is decrypted under the KLK, and SMAC under MMAC. SMAC is the key for every MAC
            // below.
            byte[] mmac = decrypt(new byte[16], details.get("MMAC").getAsString());
            byte[] smac = decrypt(mmac, details.get("SMAC").getAsString());
            String mac = (String) loadKeys.get("MAC");
            // The server's MAC, recomputed with the terminal's MAC parts, must match exactly.
            assertEquals(mac, macOf(loadKeys, smac));

            String id = details.get("CMD_ID").getAsString();
            // The reply echoes CMD_ID so the server can tie it to LOAD_KEYS. It is first sent with
            // a MAC that was not computed from the body and must get success false.
            TreeMap<String, Object> reply = GSON.fromJson("{\"CMD_ID\":\"" + id + "\",\"ERR_CODE\":\"0\",\"SN\":\"T1\"}",
                    new TypeToken<TreeMap<String, Object>>() {}.getType());
            reply.put("MAC", "0123456789ABCDEF");
            assertEquals("false", post(server, "[" + GSON.toJson(reply) + "]").get("success").toString());

            // The same reply signed with SMAC is accepted, and the answer is an IDLE command whose
            // MAC also verifies.
            reply.put("MAC", macOf(reply, smac));
            answer = post(server, "[" + GSON.toJson(reply) + "]");
            assertEquals("true", answer.get("success").toString());
            TreeMap<String, Object> idle = bodies(answer).get(0);
            assertEquals("IDLE", idle.get("CMD"));
            assertEquals(idle.get("MAC"), macOf(idle, smac));
        } finally {
            server.stop();
        }
    }

    /** The MAC as MacInterceptor computes it, with X9.19 over the hash as the 3DES crypto devices do. */
    private static String macOf(TreeMap<String, Object> body, byte[] smac) throws Exception {
        // The MAC is computed over a copy whose MAC field is set to 16 zero digits, so the value
        // being checked is not part of its own input. Because TreeMap keeps keys sorted, the JSON
        // always comes out in the same order.
        TreeMap<String, Object> copy = new TreeMap<>(body);
        copy.put("MAC", "0000000000000000");
        return ByteUtils.bytesToHexString(X919MACCalculator.calculateMAC(MACUtils.calculateHash(GSON.toJson(copy)), smac));
    }

    /**
     * Decrypts hex in 8-byte ECB blocks with two-key 3DES. The 16-byte key is extended to 24 bytes
     * by copying bytes 0–15 and then bytes 0–7 again at offset 16. The input must be a multiple of
     * 8 bytes.
     */
    private static byte[] decrypt(byte[] key, String hex) {
        DESedeEngine des = new DESedeEngine();
        byte[] k = new byte[24];
        System.arraycopy(key, 0, k, 0, 16);
        System.arraycopy(key, 0, k, 16, 8);
        des.init(false, new KeyParameter(k));
        byte[] in = ByteUtils.hexStringToByteArray(hex), out = new byte[in.length];
        for (int i = 0; i < in.length; i += 8) des.processBlock(in, i, out, i);
        return out;
    }

    /**
     * The body value is turned back into its string form and parsed again as a list of sorted
     * maps, one per command.
     */
    private static List<TreeMap<String, Object>> bodies(Map<String, Object> answer) {
        return GSON.fromJson(answer.get("body").toString(), new TypeToken<List<TreeMap<String, Object>>>() {}.getType());
    }

    /**
     * Posts the JSON array to /aria-web/message and parses the answer into a sorted map.
     * getInputStream throws for a 4xx or 5xx status, so a refused message still has to come back
     * as a normal answer with success false.
     */
    private static TreeMap<String, Object> post(AriaServer server, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/aria-web/message").openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(json.getBytes(StandardCharsets.UTF_8));
        }
        String text = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return GSON.fromJson(text, new TypeToken<TreeMap<String, Object>>() {}.getType());
    }
}
