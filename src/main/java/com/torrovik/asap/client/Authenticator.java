/*
 * Runs the AUTH step of the protocol. It builds an XML request whose head carries the
 * client-encrypted auth random from InitData. Its body carries the same random encrypted with the
 * RSA key of the first server certificate. The body is signed with the auth random, sent through a
 * ResponseWaiter, and the reply is checked for error code, echoed auth value, id and signature.
 * The server's encrypted exchange random is then decrypted, and the returned AuthData supplies
 * both the signing key and the head value for the later XCHG and GETDATAEXCHANGE requests.
 */
package com.torrovik.asap.client;

import android.content.Context;

import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.ASAPTransport;
import com.torrovik.asap.client.exception.AuthException;
import com.torrovik.asap.client.exception.NeedInitException;
import com.torrovik.asap.client.exception.NotSuccessResponseException;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.TimeoutException;
import com.torrovik.asap.protocol.AuthRequest;
import com.torrovik.asap.protocol.AuthResponse;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.IField;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.utils.HexUtils;
import com.torrovik.asap.utils.Log;
import com.torrovik.asap.utils.crypto.RSAUtils;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

class Authenticator<T extends IField> {
	
	private static final String TAG = Authenticator.class.getName();
	
	private final Context context;
	private final String id;
	/**
	 * Built with the fixed TIMEOUT_ITERATION, unlike the exchangers, which take their timeout from
	 * the caller.
	 */
	private final ResponseWaiter<T> responseWaiter;
	private final ASAPSigner signer;
	
	/**
	 * 60 * 1000 = 60000, handed unchanged to ResponseWaiter and echoed in the timeout log message.
	 */
	public final static long TIMEOUT_ITERATION = 60 * 1000;
	
	/**
	 * Takes the next sequential id once, so every request from this instance carries the same id
	 * and replies are matched against it. Request signing and signature checks use this signer,
	 * while reply decryption uses the signer passed to auth.
	 */
	Authenticator(Context context, ASAPSigner signer) {
		this.context = context;
		this.id = CreateID.next(context);
		this.responseWaiter = new ResponseWaiter<T>(TIMEOUT_ITERATION);
		this.signer = signer;
	}
	
	public void stop() {
		responseWaiter.stop();
	}
	
  // Отправка запроса авторизации и проверка ответа сервера.
	AuthData auth(Initializer.InitData initData, ASAPSigner signer, ASAPTransport sender) throws ASAPException {
	  String authRequest = createRequest(initData);
	  
		Log.d(context, TAG, "c -> s (AUTH)");
		Log.v(context, TAG, authRequest);
		
		// A timeout is only logged, which leaves the wrapper null, so checkResponse reports it as
		// an AuthException "Response is null" rather than a timeout.
		ResponseWrapper<T> responseWrapper = null;
		try {
			responseWrapper = responseWaiter.waitResponse(context, authRequest, sender);
		} catch(TimeoutException e) {
			String messageToLog = String.format("Authenticator exchange %d timeout!", responseWaiter.getTimeoutIteration());
			Log.v(context, TAG, messageToLog);
		}
		Log.d(context, TAG, "c <- s (AUTH)");
		Log.v(context, TAG, responseWrapper == null? "null" : responseWrapper.toXmlString());
		AuthData data = checkResponse(responseWrapper, initData, signer);
		
		return data;
	}

	/**
	 * The signature is computed over the body XML while the tail sign is still empty, and only
	 * then written into the tail, so the sign never covers itself.
	 */
	private String createRequest(Initializer.InitData initData) throws ASAPException {
	  String authRandom = initData.getAuthRandom();
	  String authRandEncServerPubKey = getAuthRandomEncServerPubKey(initData);
	  
	  Head head = new Head("0.2.5:2.1", initData.getAuthRandEncClientPubKey(), ExchangeState.AUTH, id);
    Body<T> body = new Body<T>(new FieldsSerializer().serialize(new AuthRequest(authRandEncServerPubKey)));
    Tail tail = new Tail("");
    RequestWrapper<T> requestWrapper = new RequestWrapper<T>(head, body, tail);
    
    byte[] sign = signer.md5(authRandom, requestWrapper.xmlBody());
    
    requestWrapper.getTail().setSign(HexUtils.bytesToHexString(sign)); 

    String authRequestStr = requestWrapper.toXmlString();
    
    return authRequestStr;
  }

	/**
	 * Only the first certificate is used, so an empty certificate list fails at get(0). The key is
	 * read as a PKCS#1 RSAPublicKey sequence from the bit string inside SubjectPublicKeyInfo.
	 */
	private String getAuthRandomEncServerPubKey(Initializer.InitData initData) throws ASAPException {
	  byte [] authRandomBytes = HexUtils.hexStringToByteArray(initData.getAuthRandom());
	  Certificate certificate = initData.getServerCertificates().get(0);
	  
	  SubjectPublicKeyInfo publicKeyInfo = certificate.getSubjectPublicKeyInfo();
    RSAPublicKey publicKey = null;
    try {
      byte[] pubKeyData = publicKeyInfo.getPublicKeyData().getBytes();
      publicKey = RSAPublicKey.getInstance(ASN1Sequence.fromByteArray(pubKeyData));
    } catch (IOException e) {
      
    }
	  
	  // The hex auth random is decoded to raw bytes before encryption, and the ciphertext is
	  // hex-encoded again for the XML body.
	  byte [] encryptedBytes = RSAUtils.encryptByPublicKey(publicKey, authRandomBytes);
	  
	  return HexUtils.bytesToHexString(encryptedBytes);
  }
	
	private AuthData checkResponse(ResponseWrapper<?> responseWrapper, Initializer.InitData initData, ASAPSigner signer) throws ASAPException {
		if(responseWrapper == null) {
			throw new AuthException("Response is null");
		}
		if(responseWrapper.getHead()==null || responseWrapper.getTail()==null) {
			throw new AuthException("Response head or tail empty");
		}
    // Error 0 goes on to validation, 100 raises NeedInitException so the caller can redo
    // initialization, and any other code raises NotSuccessResponseException carrying the code.
    switch(responseWrapper.getTail().getError()) {
    case 0: // Success
        
        // The server must echo, unchanged, the encrypted auth random this client put in the
        // request head.
        if(!initData.getAuthRandEncClientPubKey().equals(responseWrapper.getHead().getAuth())) {
          throw new AuthException("EncryptedAuthRandom not equals");
        }
    
        // Ids are compared ignoring case, so "a1" matches "A1"; a null id in the reply would throw
        // from compareToIgnoreCase.
        if(id.compareToIgnoreCase(responseWrapper.getHead().getId()) != 0) {
          throw new AuthException("Ids not equals");
        }
    
        // The signature is verified with the auth random before the body is deserialized, so
        // unsigned content is never parsed into AuthResponse.
        checkSign(initData.getAuthRandom(), responseWrapper);
    
        AuthResponse xchgRandomResponse = new FieldsDeserializer().deserialize(responseWrapper, AuthResponse.class);
        String xchgRandEncClientPubKey = xchgRandomResponse.getEncryptedXchgRandom();
        if(xchgRandEncClientPubKey == null || xchgRandEncClientPubKey.isEmpty()) {
          throw new AuthException("EncryptedXchgRandom is null or empty");
        }
        
        // Decrypts the hex ciphertext and re-encodes it as hex. That plain value becomes the
        // signing key for XCHG requests, while the encrypted form goes back into their heads.
        String xchgRandom = HexUtils.bytesToHexString(signer.decrypt(HexUtils.hexStringToByteArray(xchgRandEncClientPubKey)));
    
        return new AuthData(xchgRandom, xchgRandEncClientPubKey);
    case 100:
      //Error#100, требуется инициализация
      throw new NeedInitException();
    default: //Произошла ошибка.
      throw new NotSuccessResponseException(String.format("Auth not successful, response code = %d", responseWrapper.getTail().getError()));
    }
	}

	private void checkSign(String authRandom, ResponseWrapper<?> responseWrapper) throws ASAPException {
    String sign = responseWrapper.getTail().getSign();
    if(sign == null || sign.isEmpty()) {
			throw new AuthException("Response sign empty");
		}
		String authRandomTest = authRandom;
		if(!signer.verifyMD5(authRandomTest, responseWrapper.xmlBody(), sign)) {
		  throw new AuthException("Response sign incorrect");
		}
  }

	
	/**
	 * Holds the outcome of a successful auth: the plain exchange random used as the signing key
	 * and its encrypted form echoed in request heads.
	 */
	static class AuthData {
		private final String xchgRandEncClientPubKey;
		private final String xchgRandom;
		
		AuthData(String xchgRandom, String xchgRandEncClientPubKey) {
			this.xchgRandom = xchgRandom;
			this.xchgRandEncClientPubKey = xchgRandEncClientPubKey;
		}

		String getXchgRandom() {
			return xchgRandom;
		}

		String getXchgRandEncClientPubKey() {
			return xchgRandEncClientPubKey;
		}
	}

	
}
