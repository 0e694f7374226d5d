/*
 * Exercises InitHelper, AuthHelper and XchgHelper directly on parsed requests, with no transport
 * in between. The helpers at the bottom make fresh RSA pairs and self-signed certificates, and
 * turn keys into the RSAPrivateKey form the signers take. They also build INIT and AUTH requests
 * that pass through XML and back. Each check is read through getLastError, and processAuth leaves
 * its reply and the exchange random it chose in getLastResult.
 */
package com.torrovik.asap.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.DefaultSigner;
import com.torrovik.asap.DefaultSignerV2;
import com.torrovik.asap.SignerFactory;
import com.torrovik.asap.protocol.AuthRequest;
import com.torrovik.asap.protocol.AuthResponse;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.InitRequest;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.utils.HexUtils;
import com.torrovik.asap.utils.crypto.X509Utils;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Rules of the INIT, AUTH and XCHG steps on the server side. A client chain must end in the
 * pinned root, so INIT refuses the chain made here; AUTH and XCHG begin behind that check, from
 * the state a passed INIT leaves.
 */
@RunWith(RobolectricTestRunner.class)
public class HandshakeTest {

    private static final String AUTH_RANDOM = "0123456789ABCDEF0123456789ABCDEF";

    @Test
    public void initRefusesChainsOutsideThePinnedRoot() throws Exception {
        KeyPair client = keyPair();
        Certificate cert = certificate(client);
        InitHelper init = new InitHelper();
        init.setSigner(new DefaultSigner(privateKey(client)));

        // The two chain shapes are refused with different codes: 101 for two copies of one
        // certificate, 102 for the certificate alone.
        init.checkRequest(initRequest(Arrays.asList(cert, cert)));
        assertEquals(101, init.getLastError());
        init.checkRequest(initRequest(Collections.singletonList(cert)));
        assertEquals(102, init.getLastError());
    }

    @Test
    public void authAndXchgCheckSignatureAndControlValue() throws Exception {
        KeyPair client = keyPair();
        KeyPair server = keyPair();
        Certificate serverCert = certificate(server);
        ASAPSigner clientSigner = new DefaultSignerV2(privateKey(client));
        // Registers DefaultSigner under VERSION_RSA_ENCRYPT and DefaultSignerV2 under
        // VERSION_RSA_SHA1_SIGN, both with the server's key.
        ASAPSigner serverSigner = new SignerFactory()
                .addSigner(SignerFactory.VERSION_RSA_ENCRYPT, new DefaultSigner(privateKey(server)))
                .addSigner(SignerFactory.VERSION_RSA_SHA1_SIGN, new DefaultSignerV2(privateKey(server)));
        // The control value is AUTH_RANDOM's bytes, encrypted by the client for the server
        // certificate and hex-encoded.
        String controlValue = HexUtils.bytesToHexString(
                clientSigner.encrypt(HexUtils.hexStringToByteArray(AUTH_RANDOM), serverCert));

        // setClientCertificates and setAuthRandom put in what INIT would have stored.
        AuthHelper auth = authHelper(serverSigner, certificate(client));
        auth.checkRequest(authRequest(controlValue, AUTH_RANDOM, clientSigner));
        assertEquals(0, auth.getLastError());
        auth.processAuth(authRequest(controlValue, AUTH_RANDOM, clientSigner));
        // The reply is signed with md5 over AUTH_RANDOM and its body, and it carries the exchange
        // random encrypted for the client; decrypting that with the client's key must give the
        // value the helper kept.
        ResponseWrapper<Body.Field_V2> response = ResponseWrapper.fromResult(auth.getLastResult().authResponse);
        assertTrue(clientSigner.verifyMD5(AUTH_RANDOM, response.xmlBody(), response.getTail().getSign()));
        String encXchgRandom = new FieldsDeserializer().deserialize(response, AuthResponse.class).getEncryptedXchgRandom();
        String xchgRandom = HexUtils.bytesToHexString(clientSigner.decrypt(HexUtils.hexStringToByteArray(encXchgRandom)));
        assertEquals(auth.getLastResult().xchgRandom, xchgRandom);

        auth = authHelper(serverSigner, certificate(client));
        // Only the signature's salt changes, with its first byte replaced by FF, so this 300 comes
        // from the signature check.
        auth.checkRequest(authRequest(controlValue, "FF" + AUTH_RANDOM.substring(2), clientSigner));
        assertEquals(300, auth.getLastError());

        String otherValue = HexUtils.bytesToHexString(clientSigner.encrypt(new byte[16], serverCert));
        auth = authHelper(serverSigner, certificate(client));
        // The signature is valid but the control value encrypts 16 other bytes instead of
        // AUTH_RANDOM, which gives 201.
        auth.checkRequest(authRequest(otherValue, AUTH_RANDOM, clientSigner));
        assertEquals(201, auth.getLastError());

        // XCHG uses the exchange random from AUTH as its salt: a request signed with it passes,
        // and one still signed with AUTH_RANDOM gets 300.
        XchgHelper xchg = new XchgHelper();
        xchg.setSigner(serverSigner);
        xchg.setXchgRandom(xchgRandom);
        xchg.checkRequest(authRequest(controlValue, xchgRandom, clientSigner));
        assertEquals(0, xchg.getLastError());
        xchg.checkRequest(authRequest(controlValue, AUTH_RANDOM, clientSigner));
        assertEquals(300, xchg.getLastError());
    }

    @Test
    public void authReportsAnExchangeRandomItCannotEncrypt() throws Exception {
        // a client certificate with an EC key: the RSA encryption of the exchange random fails
        SecureRandom seeded = SecureRandom.getInstance("SHA1PRNG");
        // The fixed seed makes the EC key the same on every run.
        seeded.setSeed(1);
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(256, seeded);
        // The certificate carries the EC public key but is signed with an RSA private key, because
        // certificate() signs with SHA256withRSA.
        Certificate clientCert = certificate(new KeyPair(ec.generateKeyPair().getPublic(), keyPair().getPrivate()));
        AuthHelper auth = authHelper(new DefaultSignerV2(null), clientCert);
        // The server signer has no key and the control value is only 00. The error shows both in
        // getLastError and in the reply's tail.
        auth.processAuth(authRequest("00", AUTH_RANDOM, new DefaultSignerV2(null)));
        assertEquals(102, auth.getLastError());
        assertEquals(102, ResponseWrapper.fromResult(auth.getLastResult().authResponse).getTail().getError());
    }

    private static AuthHelper authHelper(ASAPSigner signer, Certificate clientCert) {
        AuthHelper auth = new AuthHelper();
        auth.setSigner(signer);
        auth.setClientCertificates(Collections.singletonList(clientCert));
        auth.setAuthRandom(AUTH_RANDOM);
        return auth;
    }

    /** The AUTH request of the client, its body signed with md5(salt, body). */
    private static RequestWrapper<Body.Field_V2> authRequest(String controlValue, String salt, ASAPSigner signer) throws Exception {
        RequestWrapper<Body.Field_V2> request = new RequestWrapper<>(new Head("0.2.5:2.1", "ENC", ExchangeState.AUTH, "2"),
                new Body<>(new FieldsSerializer().serialize(new AuthRequest(controlValue))), new Tail(""));
        request.getTail().setSign(HexUtils.bytesToHexString(signer.md5(salt, request.xmlBody())));
        // Serializing and parsing again lets the helper see the request as it would arrive.
        return RequestWrapper.fromData(request.toXmlString().getBytes(StandardCharsets.UTF_8));
    }

    private static RequestWrapper<Body.Field_V2> initRequest(List<Certificate> chain) throws Exception {
        // AUTH_RANDOM goes in the head's second field, and the chain goes in as PEM.
        return RequestWrapper.fromData(new RequestWrapper<Body.Field_V2>(new Head("0.2.5:2.1", AUTH_RANDOM, ExchangeState.INIT, "1"),
                new Body<>(new FieldsSerializer().serialize(new InitRequest(X509Utils.pemFromCertificates(chain)))),
                new Tail("00")).toXmlString().getBytes(StandardCharsets.UTF_8));
    }

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private static RSAPrivateKey privateKey(KeyPair keyPair) throws Exception {
        // Unwraps the PKCS#8 encoding to the ASN.1 RSAPrivateKey structure that the signer
        // constructors take.
        return RSAPrivateKey.getInstance(PrivateKeyInfo.getInstance(keyPair.getPrivate().getEncoded()).parsePrivateKey());
    }

    private static Certificate certificate(KeyPair keyPair) throws Exception {
        X500Name name = new X500Name("CN=test");
        long now = System.currentTimeMillis();
        // Self-signed, with issuer and subject both CN=test and serial 1. It is valid from a
        // minute ago to an hour ahead, so it holds as soon as it is made.
        return new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(now - 60000), new Date(now + 3600000),
                name, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()))
                .toASN1Structure();
    }
}
