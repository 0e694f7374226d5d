/*
 * Handles the init step: it checks the request head, parses and validates the client certificate
 * chain from the request PEM, and verifies the client's signature over the head auth value.
 * checkRequest does not throw; a failure leaves an error response in lastInitResult and its code
 * in lastError. processInit then generates a new auth random, encrypts it for the client's first
 * certificate and builds the success response along with a ClientData record. Every response is
 * XML bytes carrying the server PEM and a server signature over the request auth. The last PEM
 * that validated is cached across calls to skip parsing it again.
 */
package com.torrovik.asap.server;

import android.util.Log;

import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.DecryptException;
import com.torrovik.asap.exception.IncompleteCertChainException;
import com.torrovik.asap.exception.IncorrectCertChainException;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.InitRequest;
import com.torrovik.asap.protocol.InitResponse;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseTail;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.utils.HexUtils;
import com.torrovik.asap.utils.RandomGenerator;
import com.torrovik.asap.utils.crypto.X509Utils;

import java.util.List;

import org.bouncycastle.asn1.x509.Certificate;

class InitHelper extends RequestProcessor {
	
	private final static String TAG = InitHelper.class.getCanonicalName();

	/**
	 * After a failure only initResponse is filled and the code is kept in lastError; after success
	 * every field is set and responseCode is 0.
	 */
	class InitResult {
		int responseCode;
		byte[] initResponse;
		String initRandom;
		String authRandom;
		String encryptedAuthRandom;

		ClientData clientData;
	}

	private ASAPSigner signer;
	/**
	 * PEM-encoded into every init response; when null, the response carries an empty PEM.
	 */
	private List<Certificate> serverCertificates;

	private int lastError = 0;
	private InitResult lastInitResult;

	/**
	 * Set by checkRequest; index 0 is taken as the client's own certificate for signature checks
	 * and for encrypting the auth random.
	 */
	private List<Certificate> clientCertificates;
	
	// optimization for check pem
	private List<Certificate> lastVerificationClientCertificates = null;
	/**
	 * The cache check requires a non-empty value, so the first request is always parsed and
	 * validated.
	 */
	private String lastVerificationPem = "";
	
	void setServerCertificates(List<Certificate> serverCertificates) {
		this.serverCertificates = serverCertificates;
	}

	void setSigner(ASAPSigner signer) {
		this.signer = signer;
	}

	/**
	 * The PEM cache is not reset here, so it outlives clear.
	 */
	void clear() {
		lastError = 0;
		signer = null;
		serverCertificates = null;
		lastInitResult = null;
		clientCertificates = null;
	}

	InitResult getLastResult() {
		return lastInitResult;
	}

	int getLastError() {
		return lastError;
	}
	
	
	/**
	 * Steps run in order and the first failure skips the rest; clientCertificates is assigned
	 * before the signature check, so it is set even when that check fails.
	 */
	void checkRequest(RequestWrapper<?> requestWappper) {
		
		try {
			Log.v(TAG,"verifyRequestHead");
			verifyRequestHead(requestWappper);
			Log.v(TAG,"getCertsFromInitRequest");
			clientCertificates = getCertsFromInitRequest(requestWappper);
			Log.v(TAG, "checkSignature");
			checkSignature(requestWappper, clientCertificates.get(0));
		} catch (ASAPException ae) {

			InitResult result = new InitResult();

			result.initResponse = createInitResponse(requestWappper, "", ae.getCode());
			lastInitResult = result;
			lastError = ae.getCode();
		}

		Log.v(TAG,"Finish checkRequest");
		
	}

	/**
	 * Does not look at lastError, so the caller decides whether checkRequest succeeded before
	 * calling this.
	 */
	void processInit(RequestWrapper<?> requestWappper) {
		
		Log.v(TAG,"Start processInit");

		String[] encAuthRandomString;
		try {
			encAuthRandomString = generateEncAuthRandom();
		} catch (ASAPException ae) {
			InitResult result = new InitResult();
			result.initResponse = createInitResponse(requestWappper, "",  ae.getCode());
			lastError = ae.getCode();			
			lastInitResult = result;
			return;
		}
		
		// generateEncAuthRandom returns the plain hex value first and the encrypted hex value
		// second.
		String authRandom = encAuthRandomString[0];
		String encAuthRandom = encAuthRandomString[1];
		
		Log.v(TAG,"createInitResponse");
		byte[] initResponse = createInitResponse(requestWappper, encAuthRandom,  0);

		// The plain authRandom is kept only in ClientData and InitResult; the response body
		// carries just the encrypted form.
		ClientData clientData = new ClientData();
		clientData.setLastInitResponse(initResponse);
		clientData.setLastInit(System.currentTimeMillis());
		clientData.setLastInitId(requestWappper.getHead().getId());
		clientData.setAuthRandom(authRandom);
		clientData.setCertificates(clientCertificates);
		
		InitResult result = new InitResult();
		result.authRandom = authRandom;
		result.encryptedAuthRandom = encAuthRandom;
		result.initRandom = requestWappper.getHead().getAuth();
		result.initResponse = initResponse;
		result.responseCode = 0;
		result.clientData = clientData;

		lastInitResult = result;
		lastError = 0;
		
		Log.v(TAG,"Finish processInit");

	}
	
	
	/**
	 * The signed data is the head auth hex-decoded to bytes; a DecryptException becomes code 300,
	 * and a missing signer becomes 102.
	 */
	private void checkSignature(RequestWrapper<?> requestWappper, Certificate traderCertificate) throws ASAPException {
		Tail tail = requestWappper.getTail();
		if (tail == null || tail.getSign()== null || tail.getSign().isEmpty())
			throw new ASAPException(300);

		try {
			byte[] authRandom = HexUtils.hexStringToByteArray(requestWappper.getHead().getAuth());
			byte[] signature = HexUtils.hexStringToByteArray(tail.getSign());

			if (signer == null)
				throw new ASAPException(102);

			signer.verify(authRandom, signature, traderCertificate);

		} catch (DecryptException e) {
			throw new ASAPException(300);
		}
	}


	/**
	 * A deserialization failure maps to 102, an incomplete chain to 102, and an incorrect chain to
	 * 101.
	 */
	private List<Certificate> getCertsFromInitRequest(RequestWrapper<?> requestWappper) throws ASAPException {

		Log.v(TAG,"Start getCertsFromInitRequest");

		InitRequest request = null;
		try {
			request = new FieldsDeserializer().deserialize(requestWappper, InitRequest.class);
		} catch (ASAPException e) {
			throw new ASAPException(102);
		}
		
		String certPem = request.getPem();

		// When the same PEM arrives again, the chain cached from the earlier call is returned
		// without being parsed or checked again.
		if (!lastVerificationPem.isEmpty() && certPem.equals(lastVerificationPem))
			if (lastVerificationClientCertificates != null)
				return lastVerificationClientCertificates;

		List<Certificate> certificates = null;
		try {
			Log.v(TAG,"certificatesFromPem");
			certificates = X509Utils.certificatesFromPem(certPem);
			
			Log.v(TAG,"checkChainValid");
			X509Utils.checkChainValid(certificates);
												  	 
		} catch (IncompleteCertChainException e) {
			throw new ASAPException(102);
		} catch (IncorrectCertChainException e) {
			throw new ASAPException(101);
		}

		Log.v(TAG,"Finish getCertsFromInitRequest");
		
		// The cache is updated only after checkChainValid has passed, so a chain that fails is
		// never cached.
		lastVerificationPem = certPem;
		lastVerificationClientCertificates = certificates;
		
		return certificates;
	}

	/**
	 * 16 random bytes give a 32-character hex string; any ASAPException, including a missing
	 * signer, is reported as 102, and clientCertificates must already be set by checkRequest.
	 */
	private String[] generateEncAuthRandom() throws ASAPException {

		byte[] authRandom = RandomGenerator.generateRandom(16);
		String authRandomString = HexUtils.bytesToHexString(authRandom);
		String encAuthRandomString = "";

		try {
			if (signer == null)
				throw new ASAPException(102);
			byte[] encAuthRandom = signer.encrypt(authRandom, clientCertificates.get(0));
			encAuthRandomString = HexUtils.bytesToHexString(encAuthRandom);
		} catch (ASAPException e) {
			throw new ASAPException(102);
		}
		
		return new String[] {authRandomString, encAuthRandomString};
	}

	private byte[] createInitResponse(RequestWrapper<?> requestWappper, String encAuthRandom, int responseCode) {
		
		Log.v(TAG,"Start createInitResponse");
		
		// Unlike the data-exchange responses, the version is this fixed literal rather than the
		// request's version.
		Head head = new Head("0.2.5", requestWappper.getHead().getAuth(), ExchangeState.INIT,
				requestWappper.getHead().getId());
		String serverCertPem = "";
		
		try {


			Log.v(TAG,"pemFromCertificates");
			// If PEM encoding throws, the response still goes out with an empty server PEM.
			if (serverCertificates != null)
				serverCertPem = X509Utils.pemFromCertificates(serverCertificates);

		} catch (ASAPException e) {
			serverCertPem = "";
		}

		InitResponse body = new InitResponse(serverCertPem, encAuthRandom);

		String signatureString = "";
		try {
			Log.v(TAG, "create sign");
			if (signer != null) {
				// The server signs the same hex-decoded auth value the client signed; with no
				// signer, or if signing throws, the sign is empty.
				byte[] authRandom = HexUtils.hexStringToByteArray(requestWappper.getHead().getAuth());
				byte[] signature = signer.sign(authRandom);
				signatureString = HexUtils.bytesToHexString(signature);
			}
		} catch (ASAPException e) {
			signatureString = "";
		}

		ResponseTail tail = new ResponseTail(signatureString, responseCode, "");
		
		// If serialization throws, the method returns a zero-length array.
		byte[] resultBytes = new byte[0];
		try {
			String resultString = requestWappper.getResponseWrapper(head, body, tail).toXmlString();

			// getBytes() uses the platform default charset.
			resultBytes = resultString.getBytes();
		} catch (ASAPException e) {
		}
		
		Log.v(TAG,"Finish createInitResponse");
		
		return resultBytes;
	}

}
