/*
 * Stand-in for the Aria server (aria-web), the host that commands the payment terminals. It speaks
 * the server side of the protocol as the terminal's clients read it (CommandsRemoteService,
 * StreamingRemoteService, T2PCommandService, MacInterceptor):
 *  - POST aria-web/message: the terminal's messages in, {"success","body":[commands]} out, each
 *    command {CMD, MAC, DETAILS}; keys loaded first (LOAD_KEYS, or SEND_CERT/LOAD_KLK/LOAD_KEYS),
 *    every command signed and every message checked with the session MAC key it loaded
 *    (SHA-256 over the message with top-level keys sorted and MAC "0000000000000000", then
 *    X9.19 retail MAC with 3DES keys, or AES CMAC cut to 8 bytes with --aes);
 *  - GET aria-web/getStopList, aria-web/getFile (files of --files DIR, listed by CHECK_FILES with
 *    their SHA-1), aria-web/getSoftware (a zip holding aria.apk, the --software file).
 * Control, for runs and tests: POST stub/queue (a command {CMD, DETAILS} or an array of them, sent
 * before the next answer once keys are loaded and no operation runs, IDLE only once it is empty; CHECK_FILES, UPDATE_STOPLISTS
 * and UPGRADE_SW without DETAILS get the server's files, stop lists and software zip; a given MAC is sent as it is), GET stub/replies (the terminal's replies to queued commands;
 * a flow of EXEC_FLOW runs on the terminal and its end comes back as the ENDPOINT of the next
 * INIT, kept there with CMD "EXEC_FLOW"),
 * POST stub/stoplist?list=TYPE ({"added":[hashes],"removed":[hashes]}; a card whose PAN_MASKED
 * hash is listed is declined).
 * Start: java -cp target/classes:$(cat target/cp.txt) stubs.aria.AriaServer PORT [--files DIR]
 *   [--software FILE] [--klk HEX] [--kdm-cert FILE --kdm-key FILE] [--aes]
 * It binds 127.0.0.1 only.
 */
package stubs.aria;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AriaServer {

    public static final String ZERO_MAC = "0000000000000000";
    /** Replies of these commands carry no MAC (MacInterceptor's excludedMessagesToSetMac). */
    private static final Set<String> UNSIGNED_REPLIES = Set.of("SEND_CERT", "LOAD_KLK");

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom rnd = new SecureRandom();
    private final boolean aes;
    private final Path files;
    private final Path software;
    private final byte[] givenKlk;
    private final String kdmCert;
    private final byte[] kdmKey;
    private HttpServer http;
    /** Command ids stay unique across servers of one JVM, so a reply to another server's command is refused. */
    private static int cmdIds;

    private final Deque<JsonObject> queue = new ArrayDeque<>();
    private final JsonArray replies = new JsonArray();
    private final Map<String, Set<String>> stopLists = new TreeMap<>();
    private final Map<String, Long> stopListTimes = new TreeMap<>();
    /** Each terminal by serial number. */
    private final Map<String, Terminal> terminals = new HashMap<>();
    /** Approved transactions by RRN, for void, refund and the reports. */
    private final Map<String, JsonObject> journal = new LinkedHashMap<>();

    /** What the server knows of one terminal: its keys, the commands it was sent, its operation. */
    static final class Terminal {
        byte[] klk, mmac, smac, mpin;
        /** The terminal holds mmac/smac/mpin (its init message showed their KCVs, or LOAD_KEYS went through). */
        boolean keysOk;
        byte[] pendingKlk, pendingMmac, pendingSmac, pendingMpin, spin;
        final Map<String, String> sent = new HashMap<>();
        JsonObject op, card, emv;
    }

    public AriaServer(boolean aes, Path files, Path software, byte[] givenKlk, String kdmCert, byte[] kdmKey) {
        this.aes = aes;
        this.files = files;
        this.software = software;
        this.givenKlk = givenKlk;
        this.kdmCert = kdmCert;
        this.kdmKey = kdmKey;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Map<String, String> opt = new HashMap<>();
        boolean aes = false;
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--aes")) aes = true;
            else opt.put(args[i], args[++i]);
        }
        String kdmCert = opt.containsKey("--kdm-cert") ? Files.readString(Paths.get(opt.get("--kdm-cert"))) : null;
        byte[] kdmKey = opt.containsKey("--kdm-key") ? pemOrDer(Files.readString(Paths.get(opt.get("--kdm-key")), StandardCharsets.ISO_8859_1)) : null;
        AriaServer server = new AriaServer(aes,
                opt.containsKey("--files") ? Paths.get(opt.get("--files")) : null,
                opt.containsKey("--software") ? Paths.get(opt.get("--software")) : null,
                opt.containsKey("--klk") ? hex(opt.get("--klk")) : null, kdmCert, kdmKey);
        server.start(port);
        System.out.println("Aria stand-in on 127.0.0.1:" + server.port());
    }

    public void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/aria-web/message", ex -> handle(ex, () -> message(body(ex))));
        http.createContext("/aria-web/getStopList", ex -> handleBytes(ex, () -> stopListZip(query(ex))));
        http.createContext("/aria-web/getFile", ex -> handleBytes(ex, () -> configFile(query(ex).get("name"))));
        http.createContext("/aria-web/getSoftware", ex -> handleBytes(ex, () -> softwareZip(ex.getRequestHeaders().getFirst("Range"))));
        http.createContext("/stub/queue", ex -> handle(ex, () -> queue(JsonParser.parseString(body(ex)))));
        http.createContext("/stub/replies", ex -> handle(ex, this::replies));
        http.createContext("/stub/stoplist", ex -> handle(ex, () -> stopList(query(ex).get("list"), body(ex))));
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    // ---- control ----

    /** Queues a command (or an array of them) for the terminal; they go before the next answer. */
    public synchronized String queue(JsonElement commands) {
        for (JsonElement c : commands.isJsonArray() ? commands.getAsJsonArray() : single(commands)) {
            queue.add(c.getAsJsonObject().deepCopy());
        }
        return "{\"queued\":" + queue.size() + "}";
    }

    public synchronized String replies() {
        return replies.toString();
    }

    public synchronized String stopList(String list, String json) {
        JsonObject changes = JsonParser.parseString(json).getAsJsonObject();
        Set<String> hashes = stopLists.computeIfAbsent(list, k -> new HashSet<>());
        if (changes.has("added")) changes.getAsJsonArray("added").forEach(h -> hashes.add(h.getAsString()));
        if (changes.has("removed")) changes.getAsJsonArray("removed").forEach(h -> hashes.remove(h.getAsString()));
        stopListTimes.put(list, System.currentTimeMillis());
        return "{\"size\":" + hashes.size() + "}";
    }

    // ---- aria-web/message ----

    /** The last message list and its answer: a list sent again (its answer lost) gets the same answer. */
    private String lastIn, lastOut;

    /** Takes the terminal's message list, answers with the commands that come next. */
    public synchronized String message(String json) throws Exception {
        if (json.equals(lastIn)) return lastOut;
        JsonArray messages = JsonParser.parseString(json).getAsJsonArray();
        List<JsonObject> out = new ArrayList<>();
        Terminal t = null;
        for (JsonElement e : messages) {
            JsonObject m = e.getAsJsonObject();
            String sn = str(m, "SN");
            t = terminals.computeIfAbsent(sn == null ? "" : sn, k -> new Terminal());
            String cmdId = str(m, "CMD_ID");
            String cmd = cmdId == null ? null : t.sent.get(cmdId);
            if (cmd == null && cmdId != null) return refuse();
            if (cmd == null) t.keysOk = keysCurrent(t, m);
            // the reply to LOAD_KEYS is signed with the keys it loaded
            byte[] key = "LOAD_KEYS".equals(cmd) ? t.pendingSmac : t.keysOk ? t.smac : null;
            if ((cmd == null || !UNSIGNED_REPLIES.contains(cmd)) && key != null && !macOk(m, key)) return refuse();
            if (cmdId != null) t.sent.remove(cmdId);
            out.clear();
            if (cmd == null) {
                if (m.has("ENDPOINT")) {
                    JsonObject r = m.getAsJsonObject("ENDPOINT").deepCopy();
                    r.addProperty("CMD", "EXEC_FLOW");
                    replies.add(r);
                }
                init(t, m, out);
            } else if (cmdId.startsWith("Q")) {
                JsonObject r = m.deepCopy();
                r.addProperty("CMD", cmd);
                replies.add(r);
            } else {
                next(t, cmd, m, out);
            }
        }
        if (t == null) return refuse();
        if (out.isEmpty() && queue.isEmpty() && t.keysOk && t.op == null && t.sent.isEmpty()) out.add(command(t, "IDLE", new JsonObject()));
        JsonArray body = new JsonArray();
        while (!queue.isEmpty() && t.keysOk && t.op == null) {
            JsonObject q = queue.poll();
            String cmd = str(q, "CMD");
            JsonObject details = q.has("DETAILS") ? q.getAsJsonObject("DETAILS")
                    : cmd.equals("CHECK_FILES") ? checkFilesDetails()
                    : cmd.equals("UPDATE_STOPLISTS") ? stopListsDetails()
                    : cmd.equals("UPGRADE_SW") ? softwareDetails() : new JsonObject();
            JsonObject c = command(t, "Q", cmd, details);
            if (q.has("MAC")) c.add("MAC", q.get("MAC"));
            body.add(c);
        }
        for (JsonObject c : out) body.add(c);
        JsonObject response = new JsonObject();
        response.add("body", body);
        response.addProperty("success", true);
        byte[] macKey = t.keysOk ? t.smac : t.pendingSmac;
        for (JsonElement c : body) {
            if (macKey != null && !c.getAsJsonObject().has("MAC")) c.getAsJsonObject().addProperty("MAC", mac(c.getAsJsonObject(), macKey));
        }
        lastIn = json;
        lastOut = gson.toJson(response);
        return lastOut;
    }

    private String refuse() {
        return "{\"body\":[],\"success\":false}";
    }

    private boolean keysCurrent(Terminal t, JsonObject init) {
        return t.smac != null && kcv(t.smac).equals(str(init, "KCV_SMAC")) && kcv(t.mmac).equals(str(init, "KCV_MMAC"));
    }

    private void init(Terminal t, JsonObject m, List<JsonObject> out) throws Exception {
        t.op = null;
        t.sent.clear();
        if (t.keysOk) {
            out.add(command(t, "IDLE", new JsonObject()));
            return;
        }
        String kcvKlk = str(m, "KCV_KLK");
        for (byte[] klk : new byte[][]{t.klk, givenKlk, new byte[keyLength()]}) {
            if (klk != null && kcv(klk).equals(kcvKlk)) {
                t.klk = klk;
                out.add(loadKeys(t));
                return;
            }
        }
        if (kdmCert != null && kdmKey != null) {
            newSessionKeys(t);
            JsonObject d = new JsonObject();
            d.addProperty("CERTIFICATE", kdmCert);
            out.add(command(t, "SEND_CERT", d));
        }
    }

    private void next(Terminal t, String cmd, JsonObject m, List<JsonObject> out) throws Exception {
        String err = str(m, "ERR_CODE");
        boolean ok = err == null || err.equals("0");
        switch (cmd) {
            case "SEND_CERT":
                if (ok) out.add(loadKlk(t, m));
                return;
            case "LOAD_KLK":
                if (ok && kcv(t.pendingKlk).equals(str(m, "KCV_KLK"))) {
                    t.klk = t.pendingKlk;
                    out.add(loadKeys(t));
                }
                return;
            case "LOAD_KEYS":
                if (ok) {
                    t.mmac = t.pendingMmac;
                    t.smac = t.pendingSmac;
                    t.mpin = t.pendingMpin;
                    t.pendingSmac = null;
                    t.keysOk = true;
                }
                return;
            case "IDLE":
                if (!ok || str(m, "ECR_OP") == null) return;
                t.op = m;
                t.spin = random(keyLength());
                operation(t, out);
                return;
            case "READ_CARD":
                if (!ok) { result(t, err, out); return; }
                t.card = m;
                if (listed(str(m, "PAN_MASKED"))) { result(t, "05", out); return; }
                JsonObject b = amounts(t);
                b.addProperty("EMV_TRX_TYPE", "00");
                b.addProperty("OP_TYPE", str(t.op, "ECR_OP"));
                b.addProperty("SPIN", spin(t));
                out.add(command(t, "BEGIN_EMV_TRX", b));
                return;
            case "BEGIN_EMV_TRX":
                if (!ok) { result(t, err, out); return; }
                t.emv = m;
                if (str(m, "PINBLOCK") == null) {
                    JsonObject p = amounts(t);
                    p.addProperty("SPIN", spin(t));
                    out.add(command(t, "ENTER_PIN", p));
                } else {
                    complete(t, out);
                }
                return;
            case "ENTER_PIN":
                if (!ok) { result(t, err, out); return; }
                complete(t, out);
                return;
            case "COMPLETE_EMV_TRX":
                if (!ok) { result(t, err, out); return; }
                approve(t, out);
                return;
            default:
        }
    }

    /**
     * The ECR operation: with an RRN or receipt number of the journal a void or refund, with an
     * amount a card payment, else (balance, reconciliation, log 101, report 102) a report.
     */
    private void operation(Terminal t, List<JsonObject> out) {
        String rrn = original(t);
        if (rrn != null && !Set.of("101", "102").contains(str(t.op, "ECR_OP"))) {
            JsonObject trx = journal.get(rrn);
            if (trx == null) { result(t, "1", out); return; }
            t.card = trx;
            approve(t, out);
        } else if (str(t.op, "ECR_AMT") != null) {
            JsonObject r = amounts(t);
            r.addProperty("ICC", "1");
            r.addProperty("CTLS", "1");
            r.addProperty("MAGSTRIPE", "1");
            out.add(command(t, "READ_CARD", r));
        } else {
            StringBuilder text = new StringBuilder("REPORT\n");
            long total = 0;
            for (Map.Entry<String, JsonObject> e : journal.entrySet()) {
                String amt = str(e.getValue(), "AMT");
                text.append(e.getKey()).append(' ').append(amt).append('\n');
                total += amt == null ? 0 : Long.parseLong(amt);
            }
            text.append("TOTAL ").append(total).append('\n');
            JsonObject p = new JsonObject();
            p.addProperty("COPIES", "1");
            p.addProperty("RECEIPT", text.toString());
            out.add(command(t, "PRINT", p));
            result(t, "0", out);
        }
    }

    private void complete(Terminal t, List<JsonObject> out) {
        JsonObject c = new JsonObject();
        c.addProperty("RC", "00");
        c.addProperty("AUTH_CODE", String.format("%06d", rnd.nextInt(1000000)));
        out.add(command(t, "COMPLETE_EMV_TRX", c));
        t.emv.addProperty("AUTH_CODE", str(c, "AUTH_CODE"));
    }

    /** The journal key of the transaction an operation refers to: its RRN, or the receipt number the cash register gives (the sale's RRN). */
    private static String original(Terminal t) {
        return str(t.op, "ECR_RRN") != null ? str(t.op, "ECR_RRN") : str(t.op, "ECR_RNUM");
    }

    private void approve(Terminal t, List<JsonObject> out) {
        String rrn = original(t);
        JsonObject trx = new JsonObject();
        trx.addProperty("RRN", rrn != null ? rrn : String.format("%012d", Math.abs(rnd.nextLong()) % 1000000000000L));
        trx.addProperty("AMT", rrn != null ? "-" + str(t.card, "AMT") : str(t.op, "ECR_AMT"));
        trx.addProperty("PAN_MASKED", str(t.card, "PAN_MASKED"));
        trx.addProperty("APPROVAL_CODE", t.emv != null ? str(t.emv, "AUTH_CODE") : "");
        if (rrn != null) journal.remove(rrn); else journal.put(str(trx, "RRN"), trx);
        JsonObject p = new JsonObject();
        p.addProperty("COPIES", "1");
        p.addProperty("RECEIPT", "OP " + str(t.op, "ECR_OP") + "\nAMT " + str(trx, "AMT") + "\nPAN " + str(trx, "PAN_MASKED")
                + "\nRRN " + str(trx, "RRN") + "\nAPPROVED\n");
        out.add(command(t, "PRINT", p));
        t.card = trx;
        result(t, "0", out);
    }

    /** ECR_RESULT with the outcome and FINISH; the operation ends. */
    private void result(Terminal t, String code, List<JsonObject> out) {
        JsonObject ecr = new JsonObject();
        ecr.addProperty("RC", code.equals("0") ? "00" : code);
        ecr.addProperty("AMT", str(t.op, "ECR_AMT"));
        ecr.addProperty("CUR", str(t.op, "ECR_CUR"));
        ecr.addProperty("H_TIME", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        ecr.addProperty("ECR_PARAM", str(t.op, "ECR_PARAM"));
        if (t.card != null && code.equals("0")) {
            for (String k : new String[]{"RRN", "PAN_MASKED", "APPROVAL_CODE"}) ecr.addProperty(k, str(t.card, k));
        }
        JsonObject d = new JsonObject();
        d.addProperty("ERR_CODE", code);
        d.add("ECR", ecr);
        out.add(command(t, "ECR_RESULT", d));
        JsonObject f = new JsonObject();
        f.addProperty("FLOW_ID", "ECR");
        f.addProperty("STEP_ID", "END");
        out.add(command(t, "FINISH", f));
        t.op = null;
        t.card = null;
        t.emv = null;
    }

    private JsonObject amounts(Terminal t) {
        JsonObject o = new JsonObject();
        o.addProperty("AMT", str(t.op, "ECR_AMT"));
        o.addProperty("CURR", str(t.op, "ECR_CUR"));
        return o;
    }

    private boolean listed(String pan) throws Exception {
        if (pan == null) return false;
        String h = hexStr(MessageDigest.getInstance("SHA-256").digest(pan.getBytes(StandardCharsets.UTF_8)));
        for (Set<String> l : stopLists.values()) if (l.contains(h)) return true;
        return false;
    }

    /** The operation's session PIN key under the terminal's MPIN. */
    private String spin(Terminal t) {
        return hexStr(cipher(true, t.mpin, t.spin));
    }

    // ---- keys ----

    private int keyLength() {
        return aes ? 32 : 16;
    }

    private void newSessionKeys(Terminal t) {
        t.pendingKlk = random(keyLength());
        t.pendingMmac = random(keyLength());
        t.pendingSmac = random(keyLength());
        t.pendingMpin = random(keyLength());
    }

    /** LOAD_KEYS: MMAC and MPIN under the KLK, SMAC under the MMAC; signed with the new SMAC. */
    private JsonObject loadKeys(Terminal t) {
        if (t.pendingSmac == null || t.pendingKlk != t.klk) {
            byte[] klk = t.klk;
            newSessionKeys(t);
            t.pendingKlk = klk;
        }
        JsonObject d = new JsonObject();
        d.addProperty("MMAC", hexStr(cipher(true, t.klk, t.pendingMmac)));
        d.addProperty("MPIN", hexStr(cipher(true, t.klk, t.pendingMpin)));
        d.addProperty("SMAC", hexStr(cipher(true, t.pendingMmac, t.pendingSmac)));
        return command(t, "LOAD_KEYS", d);
    }

    /** LOAD_KLK: the KLK under the terminal certificate's RSA key, the salt signed with the KDM key. */
    private JsonObject loadKlk(Terminal t, JsonObject reply) throws Exception {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certBytes(str(reply, "DEVICE_CERT"))));
        PKCS1Encoding rsa = new PKCS1Encoding(new RSAEngine());
        rsa.init(true, PublicKeyFactory.createKey(cert.getPublicKey().getEncoded()));
        byte[] block = new byte[4 + keyLength()];
        block[3] = (byte) keyLength();
        System.arraycopy(t.pendingKlk, 0, block, 4, keyLength());
        RSADigestSigner signer = new RSADigestSigner(new SHA256Digest());
        signer.init(true, PrivateKeyFactory.createKey(kdmKey));
        byte[] salt = Base64.getDecoder().decode(str(reply, "SALT"));
        signer.update(salt, 0, salt.length);
        JsonObject d = new JsonObject();
        d.addProperty("KLK", Base64.getEncoder().encodeToString(rsa.processBlock(block, 0, block.length)));
        d.addProperty("SIGNATURE", Base64.getEncoder().encodeToString(signer.generateSignature()));
        return command(t, "LOAD_KLK", d);
    }

    private static byte[] certBytes(String text) {
        return text.contains("-----BEGIN") ? text.getBytes(StandardCharsets.ISO_8859_1) : Base64.getMimeDecoder().decode(text);
    }

    private static byte[] pemOrDer(String text) {
        return Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
    }

    private BlockCipher engine() {
        return aes ? AESEngine.newInstance() : new DESedeEngine();
    }

    /** ECB without padding, as the terminal's crypto device unwraps keys; 3DES keys are K1K2K1. */
    public byte[] cipher(boolean encrypt, byte[] key, byte[] data) {
        BlockCipher c = engine();
        byte[] k = key;
        if (!aes) {
            k = new byte[24];
            System.arraycopy(key, 0, k, 0, 16);
            System.arraycopy(key, 0, k, 16, 8);
        }
        c.init(encrypt, new KeyParameter(k));
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += c.getBlockSize()) c.processBlock(data, i, out, i);
        return out;
    }

    /** Key check value: the first 3 bytes of a zero block under the key, in hex. */
    public String kcv(byte[] key) {
        if (key == null) return "";
        return hexStr(cipher(true, key, new byte[engine().getBlockSize()])).substring(0, 6);
    }

    // ---- MAC ----

    /** The MAC of a message or command: its top-level keys sorted, MAC zeroed, SHA-256, then the key's MAC. */
    public String mac(JsonObject message, byte[] smac) {
        TreeMap<String, JsonElement> keys = new TreeMap<>(message.asMap());
        keys.put("MAC", new JsonPrimitive(ZERO_MAC));
        JsonObject sorted = new JsonObject();
        keys.forEach((k, v) -> {
            if (!v.isJsonNull()) sorted.add(k, v);
        });
        return macOf(gson.toJson(sorted), smac);
    }

    public String macOf(String json, byte[] smac) {
        byte[] hash;
        try {
            hash = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        byte[] out = new byte[8];
        if (aes) {
            CMac m = new CMac(AESEngine.newInstance(), 64);
            m.init(new KeyParameter(smac));
            m.update(hash, 0, hash.length);
            m.doFinal(out, 0);
        } else {
            ISO9797Alg3Mac m = new ISO9797Alg3Mac(new DESEngine());
            m.init(new KeyParameter(smac));
            m.update(hash, 0, hash.length);
            m.doFinal(out, 0);
        }
        return hexStr(out);
    }

    /**
     * A message passes with the MAC over its top-level-sorted form (MacInterceptor) or over its
     * fully sorted form read back as Gson reads Objects (T2PCommandService with CustomSortSerializer).
     */
    private boolean macOk(JsonObject m, byte[] smac) {
        String got = str(m, "MAC");
        if (got == null) return false;
        if (got.equals(mac(m, smac))) return true;
        Map<?, ?> deep = gson.fromJson(m, Map.class);
        ((Map<String, Object>) deep).put("MAC", ZERO_MAC);
        return got.equals(macOf(gson.toJson(sortDeep(deep)), smac));
    }

    private static Object sortDeep(Object o) {
        if (o instanceof Map) {
            TreeMap<String, Object> t = new TreeMap<>();
            ((Map<?, ?>) o).forEach((k, v) -> t.put(String.valueOf(k), sortDeep(v)));
            return t;
        }
        if (o instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object v : (List<?>) o) l.add(sortDeep(v));
            return l;
        }
        return o;
    }

    /** A command {CMD, DETAILS}, DETAILS given a new CMD_ID the server remembers. */
    private JsonObject command(Terminal t, String cmd, JsonObject details) {
        return command(t, "C", cmd, details);
    }

    /** Ids of queued commands start with "Q", so their replies go to stub/replies. */
    private JsonObject command(Terminal t, String prefix, String cmd, JsonObject details) {
        JsonObject d = details.deepCopy();
        String id = prefix + (++cmdIds);
        d.addProperty("CMD_ID", id);
        t.sent.put(id, cmd);
        JsonObject c = new JsonObject();
        c.addProperty("CMD", cmd);
        c.add("DETAILS", d);
        return c;
    }

    // ---- files ----

    private byte[] configFile(String name) throws IOException {
        if (files == null || name == null || name.contains("/") || name.contains("..")) return null;
        Path p = files.resolve(name);
        return Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
    }

    /** UPGRADE_SW of the software zip: its name, SHA-256 and size. */
    private JsonObject softwareDetails() throws Exception {
        byte[] zip = softwareZip(null);
        JsonObject d = new JsonObject();
        d.addProperty("FILE", "aria.zip");
        d.addProperty("HASH", zip == null ? "" : hexStr(MessageDigest.getInstance("SHA-256").digest(zip)));
        d.addProperty("SIZE", String.valueOf(zip == null ? 0 : zip.length));
        return d;
    }

    /** CHECK_FILES details for every file of the files folder, each with its SHA-1 in hex. */
    public JsonObject checkFilesDetails() throws Exception {
        JsonArray list = new JsonArray();
        if (files != null) {
            try (var s = Files.list(files)) {
                for (Path p : (Iterable<Path>) s.sorted()::iterator) {
                    byte[] data = Files.readAllBytes(p);
                    JsonObject f = new JsonObject();
                    f.addProperty("FILE_NAME", p.getFileName().toString());
                    f.addProperty("FILE_HASH", hexStr(MessageDigest.getInstance("SHA-1").digest(data)));
                    f.addProperty("FILE_SIZE", String.valueOf(data.length));
                    list.add(f);
                }
            }
        }
        JsonObject d = new JsonObject();
        d.add("FILES", list);
        return d;
    }

    /** UPDATE_STOPLISTS details naming each stop list with the time of its last change. */
    private JsonObject stopListsDetails() {
        JsonArray lists = new JsonArray();
        stopListTimes.forEach((type, time) -> {
            JsonObject l = new JsonObject();
            l.addProperty("TYPE", type);
            l.addProperty("LAST_UPDATE", time);
            lists.add(l);
        });
        JsonObject d = new JsonObject();
        d.addProperty("SUPPLIER", "ARIA");
        d.add("LISTS", lists);
        return d;
    }

    private byte[] softwareZip(String range) throws IOException {
        if (software == null || !Files.isRegularFile(software)) return null;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            ZipEntry entry = new ZipEntry("aria.apk");
            // the same bytes on every request, so a download resumed by range fits its start
            entry.setTime(Files.getLastModifiedTime(software).toMillis());
            zip.putNextEntry(entry);
            zip.write(Files.readAllBytes(software));
            zip.closeEntry();
        }
        byte[] all = bytes.toByteArray();
        long from = range != null && range.startsWith("bytes=") ? Long.parseLong(range.substring(6, range.indexOf('-'))) : 0;
        byte[] part = new byte[(int) Math.max(0, all.length - from)];
        System.arraycopy(all, (int) Math.min(from, all.length), part, 0, part.length);
        return part;
    }

    /** A zip with one JSON file of the list's hashes: {"lastUpdate","added","removed"}. */
    private synchronized byte[] stopListZip(Map<String, String> q) throws IOException {
        String list = q.get("list");
        Set<String> hashes = stopLists.get(list);
        if (hashes == null) return null;
        JsonObject o = new JsonObject();
        o.addProperty("lastUpdate", stopListTimes.get(list));
        JsonArray added = new JsonArray();
        hashes.forEach(added::add);
        o.add("added", added);
        o.add("removed", new JsonArray());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(list + ".json"));
            zip.write(o.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    // ---- HTTP plumbing ----

    interface Call<T> {
        T call() throws Exception;
    }

    private static void handle(HttpExchange ex, Call<String> call) throws IOException {
        try {
            byte[] out = call.call().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            send(ex, 200, out);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void handleBytes(HttpExchange ex, Call<byte[]> call) throws IOException {
        try {
            byte[] out = call.call();
            send(ex, out == null ? 404 : 200, out == null ? new byte[0] : out);
        } catch (Exception e) {
            send(ex, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, byte[] out) throws IOException {
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String p : raw.split("&")) {
                int i = p.indexOf('=');
                if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    // ---- small helpers ----

    private static JsonArray single(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private byte[] random(int n) {
        byte[] b = new byte[n];
        rnd.nextBytes(b);
        return b;
    }

    public static String hexStr(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x));
        return s.toString();
    }

    public static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
