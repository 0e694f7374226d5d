/*
 * Stand-in for the certification authority servers the terminal onboards against, run on this
 * machine (127.0.0.1 only):
 *  - the POS CA: POST aria-web/getCadCert {"csr"} -> {"success", "body": {"certificate",
 *    "cad_certificate", "root_certificate"}} (CertificationAuthorityRemoteService, RemoteCADownloader);
 *  - the tap2phone CA: POST reg/init -> {"status", "data": {"nonce", "ca-pem"}} and POST reg/certs
 *    {"nonce", "csr", ...} -> {"status", "data": {"pos-pem", "config": {"host-uri", "host-pem"}}}
 *    (T2PCertificationAuthorityApi, T2POnboarding).
 * Each CSR is checked and signed by a CAD certificate under a root of its own, both made fresh at
 * start. That root is not the one the terminal pins: the terminal's fingerprint check refuses it.
 * Start: java -cp target/classes:$(cat target/cp.txt) stubs.ca.CAServer <port> [aria-host-uri]
 */
package stubs.ca;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads each POST body as JSON and passes it through handle, which answers any other method with a
 * bodiless 405 and any exception with a 400 carrying the exception message. A nonce from reg/init
 * is held only in memory and removed on its first reg/certs use, so it works once and is lost on
 * restart.
 */
public class CAServer {

    private static final long DAY = 86_400_000L;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final KeyPair cadKeys;
    private final X509CertificateHolder root;
    private final X509CertificateHolder cad;
    private final String hostUri;
    private final X509CertificateHolder host;

    private CAServer(String hostUri) throws Exception {
        KeyPair rootKeys = newKeys();
        cadKeys = newKeys();
        X500Name rootName = new X500Name("CN=Stand-in CA Root, O=Stand-in CA");
        root = sign(rootName, rootName, SubjectPublicKeyInfo.getInstance(rootKeys.getPublic().getEncoded()),
                rootKeys.getPrivate(), 3650, 1);
        cad = sign(rootName, new X500Name("CN=Stand-in CAD, O=Stand-in CA"),
                SubjectPublicKeyInfo.getInstance(cadKeys.getPublic().getEncoded()), rootKeys.getPrivate(), 1825, 0);
        this.hostUri = hostUri;
        String hostName = URI.create(hostUri.contains("://") ? hostUri : "http://" + hostUri).getHost();
        host = issue(new X500Name("CN=" + hostName), SubjectPublicKeyInfo.getInstance(newKeys().getPublic().getEncoded()));
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "http://127.0.0.1:5443");
        System.out.println("CA stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, String hostUri) throws Exception {
        CAServer ca = new CAServer(hostUri);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/aria-web/getCadCert", ex -> ca.handle(ex, ca::getCadCert));
        server.createContext("/reg/init", ex -> ca.handle(ex, ca::regInit));
        server.createContext("/reg/certs", ex -> ca.handle(ex, ca::regCerts));
        server.start();
        return server;
    }

    private interface Action {
        JsonObject answer(JsonObject request) throws Exception;
    }

    private void handle(HttpExchange ex, Action action) throws IOException {
        int code = 200;
        byte[] out;
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                code = 405;
                out = new byte[0];
            } else {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                out = action.answer(JsonParser.parseString(body).getAsJsonObject()).toString()
                        .getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            code = 400;
            out = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject getCadCert(JsonObject request) throws Exception {
        JsonObject answer = new JsonObject();
        X509CertificateHolder terminal = issueFromCsr(request);
        answer.addProperty("success", terminal != null);
        if (terminal != null) {
            JsonObject body = new JsonObject();
            body.addProperty("certificate", pem(terminal));
            body.addProperty("cad_certificate", pem(cad));
            body.addProperty("root_certificate", pem(root));
            answer.add("body", body);
        }
        return answer;
    }

    private JsonObject regInit(JsonObject request) {
        byte[] bytes = new byte[96];
        random.nextBytes(bytes);
        String nonce = HexFormat.of().formatHex(bytes);
        nonces.add(nonce);
        JsonObject data = new JsonObject();
        data.addProperty("nonce", nonce);
        data.addProperty("ca-pem", pem(root) + pem(cad));
        return t2p("success", data);
    }

    private JsonObject regCerts(JsonObject request) throws Exception {
        JsonObject data = new JsonObject();
        if (!request.has("nonce") || !nonces.remove(request.get("nonce").getAsString())) {
            data.addProperty("error-code", "NONCE");
            return t2p("error", data);
        }
        X509CertificateHolder terminal = issueFromCsr(request);
        if (terminal == null) {
            data.addProperty("error-code", "CSR");
            return t2p("error", data);
        }
        data.addProperty("pos-pem", pem(root) + pem(cad) + pem(terminal));
        JsonObject config = new JsonObject();
        config.addProperty("host-uri", hostUri);
        config.addProperty("host-pem", pem(host));
        data.add("config", config);
        return t2p("success", data);
    }

    private static JsonObject t2p(String status, JsonObject data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.add("data", data);
        return answer;
    }

    /** The terminal certificate for the request's PEM CSR, or null when the CSR is absent or its signature fails. */
    private X509CertificateHolder issueFromCsr(JsonObject request) throws Exception {
        if (!request.has("csr") || request.get("csr").isJsonNull()) {
            return null;
        }
        Object parsed;
        try (PEMParser parser = new PEMParser(new StringReader(request.get("csr").getAsString()))) {
            parsed = parser.readObject();
        } catch (IOException e) {
            return null;
        }
        if (!(parsed instanceof PKCS10CertificationRequest)) {
            return null;
        }
        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) parsed;
        if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
            return null;
        }
        return issue(csr.getSubject(), csr.getSubjectPublicKeyInfo());
    }

    private X509CertificateHolder issue(X500Name subject, SubjectPublicKeyInfo key) throws Exception {
        return sign(cad.getSubject(), subject, key, cadKeys.getPrivate(), 730, -1);
    }

    /** pathLen below 0 makes an end-entity certificate. */
    private X509CertificateHolder sign(X500Name issuer, X500Name subject, SubjectPublicKeyInfo key,
            PrivateKey issuerKey, int days, int pathLen) throws Exception {
        long now = System.currentTimeMillis();
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(issuer, new BigInteger(64, random).add(BigInteger.ONE),
                new Date(now - DAY), new Date(now + days * DAY), subject, key);
        if (pathLen >= 0) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(pathLen));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        } else {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            builder.addExtension(Extension.keyUsage, true,
                    new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
        }
        return builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey));
    }

    private static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static String pem(X509CertificateHolder cert) {
        StringWriter out = new StringWriter();
        try (PemWriter writer = new PemWriter(out)) {
            writer.writeObject(new PemObject("CERTIFICATE", cert.getEncoded()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toString();
    }
}
