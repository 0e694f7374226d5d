/*
 * Carries out the authentication step of an exchange for one client. It holds the signer, the auth
 * random and the client certificates, which the caller sets before running any check. checkHeader
 * and checkRequest do not throw: on failure they store an error response and code in
 * lastAuthResult and lastError. processAuth makes a fresh exchange random, encrypts it for the
 * client's first certificate and builds a signed AUTH response around it. The codes used here are
 * 300 for a bad signature, 201 for a bad control value, 102 for a failed encryption and 100 for
 * "needs init".
 */
package com.torrovik.asap.server;

import android.util.Log;

import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.FieldFormatException;
import com.torrovik.asap.protocol.AuthRequest;
import com.torrovik.asap.protocol.AuthResponse;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseTail;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.utils.HexUtils;
import com.torrovik.asap.utils.RandomGenerator;

import java.util.List;

import org.bouncycastle.asn1.x509.Certificate;

class AuthHelper extends RequestProcessor {

    private static final String TAG = AuthHelper.class.getName();

    private ASAPSigner signer;
    private String authRandom;
    private List<Certificate> clientCertificates;
    /**
     * Outcome of the latest failed check or auth step; on failure only authResponse is filled,
     * holding a response with the error code.
     */
    private AuthResult lastAuthResult;
    /**
     * 0 means no error recorded. Checks set it on failure but never reset it; only processAuth and
     * clear do.
     */
    private int lastError = 0;

    void clear() {
        signer = null;
        lastAuthResult = null;
        lastError = 0;
        authRandom = null;
        clientCertificates = null;
    }

    void setSigner(ASAPSigner signer) {
        this.signer = signer;
    }

    void setClientCertificates(List<Certificate> clientCertificates) {
        this.clientCertificates = clientCertificates;
    }

    void setAuthRandom(String authRandom) {
        this.authRandom = authRandom;
    }

    AuthResult getLastResult() {
        return lastAuthResult;
    }

    int getLastError() {
        return lastError;
    }

    /**
     * A failure is recorded in lastAuthResult and lastError instead of thrown; success changes
     * neither.
     */
    void checkHeader(RequestWrapper<?> requestWrapper) {
        try {
            verifyRequestHead(requestWrapper);
        } catch (ASAPException e) {
            AuthResult authResult = new AuthResult();
            authResult.authResponse = createAuthResponse(requestWrapper, "", e.getCode());
            lastAuthResult = authResult;
            lastError = e.getCode();
        }
    }

    /**
     * The signature is checked before the control value, so a bad signature reports 300 even when
     * the control value is also wrong.
     */
    void checkRequest(RequestWrapper<?> requestWrapper) {
        try {
            Log.v(TAG, "checkSignature");
            checkSignature(requestWrapper);
            Log.v(TAG, "checkControlValue");
            checkControlValue(requestWrapper);
        } catch (ASAPException e) {
            AuthResult authResult = new AuthResult();
            authResult.authResponse = createAuthResponse(requestWrapper, "", e.getCode());
            lastAuthResult = authResult;
            lastError = e.getCode();
        }
    }

    /**
     * A missing or empty sign, or one that fails verifyMD5 keyed by authRandom over the XML body,
     * gives 300; signer must be set first.
     */
    private void checkSignature(RequestWrapper<?> requestWrapper) throws ASAPException {
        Tail tail = requestWrapper.getTail();
        if (null == tail || null == tail.getSign() || tail.getSign().isEmpty()) {
            throw new ASAPException(300);
        }
        boolean isSignature = signer.verifyMD5(authRandom, requestWrapper.xmlBody(), requestWrapper.getTail().getSign());
        if (!isSignature) throw new ASAPException(300);
    }

    /**
     * Every failure, whether in parsing, a missing value, decryption or a mismatch, collapses into
     * code 201.
     */
    private void checkControlValue(RequestWrapper<?> requestWrapper) throws ASAPException {
        Log.v(TAG, "Start checkControlValue");
        AuthRequest authRequest = null;
        try {
            authRequest = new FieldsDeserializer().deserialize(requestWrapper, AuthRequest.class);
        } catch (ASAPException e) {
            throw new ASAPException(201);
        }
        Log.v(TAG, "after deserialize");
        String encCrtlValue = authRequest.getEncryptedAuthRandom2();
        if (null == encCrtlValue || encCrtlValue.isEmpty()) {
            throw new ASAPException(201);
        }
        byte[] decCtrlValueBytes = null;
        Log.v(TAG, "decrypt");
        try {
            decCtrlValueBytes = signer.decrypt(HexUtils.hexStringToByteArray(encCrtlValue));
        } catch (ASAPException e) {
            throw new ASAPException(201);
        }
        // The decrypted bytes are turned back into hex and compared with String.equals, so
        // authRandom must be in exactly the hex form bytesToHexString produces, letter case
        // included.
        String decrCtrlValue = HexUtils.bytesToHexString(decCtrlValueBytes);
        if (!authRandom.equals(decrCtrlValue)) {
            throw new ASAPException(201);
        }
        Log.v(TAG, "Finish checkControlValue");
    }

    byte[] createNeedInitResponse(RequestWrapper<?> requestWrapper) {
        return createAuthResponse(requestWrapper, "", 100);
    }

    /**
     * lastError is cleared before the random is generated, so a 102 set by a failed encryption is
     * the code the response carries.
     */
    void processAuth(RequestWrapper<?> requestWrapper) {
        Log.v(TAG, "Start processAuth");
        this.lastError = 0;
        String[] randomData = generateEncXchgRandom();
        String xchgRandom = randomData[0];
        String encXchgRandom = randomData[1];
        byte[] authResponse = createAuthResponse(requestWrapper, encXchgRandom, lastError);
        AuthResult lastAuthResult = new AuthResult();
        lastAuthResult.authResponse = authResponse;
        lastAuthResult.xchgRandom = xchgRandom;
        lastAuthResult.encryptedXchgRandom = encXchgRandom;
        this.lastAuthResult = lastAuthResult;
        Log.v(TAG, "Finish processAuth");
    }

    /**
     * 16 random bytes become a 32-character hex string, and a copy is encrypted for the first
     * client certificate. With no signer the encrypted value stays empty and no error is set. An
     * encryption failure also leaves it empty but sets 102. Only ASAPException is caught, so a
     * null or empty certificate list is not handled here.
     */
    String[] generateEncXchgRandom() {
        String[] result = new String[2];
        byte[] xchgRandomBytes = RandomGenerator.generateRandom(16);
        String xchgRandom = HexUtils.bytesToHexString(xchgRandomBytes);
        String encryptedXchgRandom = "";
        try {
            if (null != signer) {
                byte[] encXchgRandomBytes = signer.encrypt(xchgRandomBytes, clientCertificates.get(0));
                encryptedXchgRandom = HexUtils.bytesToHexString(encXchgRandomBytes);
            }
        } catch (ASAPException e) {
            lastError = 102;
        }
        result[0] = xchgRandom;
        result[1] = encryptedXchgRandom;
        return result;
    }

    /**
     * The response reuses the request's auth and id with state AUTH. The MD5 sign keyed by
     * authRandom covers only the XML body and is written into the tail afterwards. With no signer,
     * or on a FieldFormatException, the sign is the hex of an empty array. If XML output fails,
     * the result is an empty byte array.
     */
    private byte[] createAuthResponse(RequestWrapper<?> requestWrapper, String encryptedXchgRandom, int responseCode) {
        Head head = new Head(ASAPServer.protocolVersion, requestWrapper.getHead().getAuth(), ExchangeState.AUTH, requestWrapper.getHead().getId());
        AuthResponse authResponse = new AuthResponse(encryptedXchgRandom);
        String responseAsString = "";
        ResponseWrapper<?> responseWrapper = requestWrapper.getResponseWrapper(head, authResponse, new ResponseTail("", responseCode, ""));
        byte[] signMD5 = new byte[0];
        try {
            if (null != signer) {
                signMD5 = signer.md5(authRandom, responseWrapper.xmlBody());
            }
        } catch (FieldFormatException e) {
        }
        responseWrapper.getTail().setSign(HexUtils.bytesToHexString(signMD5));
        try {
            responseAsString = responseWrapper.toXmlString();
        } catch (ASAPException ignored) {
        }

        return responseAsString.getBytes();
    }

    /**
     * xchgRandom holds the plain hex value and encryptedXchgRandom the hex that goes to the
     * client; failed checks fill only authResponse.
     */
    class AuthResult {
        byte[] authResponse;
        String xchgRandom;
        String encryptedXchgRandom;
    }

}
