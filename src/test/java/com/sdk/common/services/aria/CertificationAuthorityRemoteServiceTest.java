/*
 * Checks end to end that the local CA server started by CAServer signs a freshly made terminal
 * key. The test builds an RSA key pair, wraps a PKCS#10 request for it in PEM, and sends it
 * through a Retrofit proxy of CertificationAuthorityRemoteService to the server's own port. The
 * answer must be a success carrying three PEM certificates that chain terminal to cad to root, and
 * the terminal certificate must hold exactly the requested public key. The server is stopped in a
 * finally block so that a failed assertion does not leave it bound.
 */
package com.sdk.common.services.aria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.GsonBuilder;
import com.sdk.common.rkl.BaseRKLUtils;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;
import org.junit.Test;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import stubs.ca.CAServer;

public class CertificationAuthorityRemoteServiceTest {

    @Test
    public void caStandInSignsTheCsrKey() throws Exception {
        // Port 0 lets the system pick a free port, and the base URL below reads it back from
        // getAddress rather than assuming one.
        HttpServer server = CAServer.start(0, "127.0.0.1:5443");
        try {
            KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            StringWriter csrPem = new StringWriter();
            // PemWriter buffers its output, so it has to be closed before csrPem is read;
            // try-with-resources does that before the request is filled.
            try (PemWriter writer = new PemWriter(csrPem)) {
                writer.writeObject(new PemObject("CERTIFICATE REQUEST",
                        new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=VSN1"), keys.getPublic())
                                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded()));
            }
            CACertRequestMessage request = new CACertRequestMessage();
            request.setCsr(csrPem.toString());
            // The Gson converter maps only fields marked @Expose on the request and response
            // messages.
            CertificationAuthorityRemoteService ca = new Retrofit.Builder()
                    .baseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/")
                    .addConverterFactory(GsonConverterFactory.create(
                            new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()))
                    .build().create(CertificationAuthorityRemoteService.class);

            CAResponseMessage response = ca.getCert(request).execute().body();

            assertTrue(response.isSuccess());
            Certificate terminal = BaseRKLUtils.getCertificateFromPemReader(new StringReader(response.getCert().getCertificate()));
            Certificate cad = BaseRKLUtils.getCertificateFromPemReader(new StringReader(response.getCert().getCadCertificate()));
            Certificate root = BaseRKLUtils.getCertificateFromPemReader(new StringReader(response.getCert().getRootCertificate()));
            // The two SubjectPublicKeyInfo structures are compared rather than raw bytes, which
            // shows the certificate was issued for this request's own key.
            assertEquals(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()), terminal.getSubjectPublicKeyInfo());
            // Both links must verify: terminal against cad, and cad against root.
            assertTrue(BaseRKLUtils.checkSignature(terminal, cad) && BaseRKLUtils.checkSignature(cad, root));
        } finally {
            server.stop(0);
        }
    }
}
