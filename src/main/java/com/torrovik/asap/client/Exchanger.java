/*
 * Sends one XCHG request signed with the exchange random from AuthData and turns the reply into
 * the caller's response class. exchange builds the request, waits for the reply through
 * ResponseWaiter and then validates it. Validation checks the error code, the echoed encrypted
 * exchange random, the request id and the signature, in that order, before deserializing. Error
 * codes 100, 200 and 400 map to exceptions telling the caller which protocol step to repeat.
 */
package com.torrovik.asap.client;

import android.content.Context;

import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.ASAPTransport;
import com.torrovik.asap.client.exception.NeedAuthException;
import com.torrovik.asap.client.exception.NeedDataExchaneException;
import com.torrovik.asap.client.exception.NeedInitException;
import com.torrovik.asap.client.exception.NotSuccessResponseException;
import com.torrovik.asap.client.exception.XchgException;
import com.torrovik.asap.client.exception.XchgTimeoutException;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.TimeoutException;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.IField;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.protocol.request.Request;
import com.torrovik.asap.protocol.response.Response;
import com.torrovik.asap.utils.HexUtils;
import com.torrovik.asap.utils.Log;

/**
 * Отправляет подписанный запрос обмена данными (XCHG) и проверяет ответ сервера.
 */
class Exchanger<F extends IField, T_RESPONSE extends Response> {
	
	private static final String TAG = Exchanger.class.getName();
	
	private final Context context;
	private final String id;
	private final ResponseWaiter<F> responseWaiter;
	private final ASAPSigner signer;
	/**
	 * The target type for FieldsDeserializer once a reply passes every check.
	 */
	Class<T_RESPONSE> responseClass;
	
	/**
	 * With useCurrentID the stored id is reused without advancing the counter; otherwise a new id
	 * is taken and persisted.
	 */
	Exchanger(Context context, boolean useCurrentID, Class<T_RESPONSE> responseClass, ASAPSigner signer, long timeoutIteration) {
		this.context = context;
		this.id = useCurrentID ? CreateID.curr(context) : CreateID.next(context);
		this.responseWaiter = new ResponseWaiter<F>(timeoutIteration);
		this.responseClass = responseClass;
		this.signer = signer;
	}
	
	public void stop() {
		responseWaiter.stop();
	}
	
	T_RESPONSE exchange(Request request, Authenticator.AuthData authData, ASAPTransport sender) throws ASAPException {
		String exchangeRequest = createRequest(request, authData);
		
		ResponseWrapper<F> responseWrapper = null;
		try {
			responseWrapper = responseWaiter.waitResponse(context, exchangeRequest, sender);
		} catch(TimeoutException e) {
			String messageToLog = String.format("Exchanger exchange %d timeout!", responseWaiter.getTimeoutIteration());
			Log.v(context, TAG, messageToLog);
			throw new XchgTimeoutException(messageToLog);
		}
		return checkResponse(responseWrapper, authData);
	}

	private String createRequest(Request request, Authenticator.AuthData authData) throws ASAPException {
	  String xchgRandom = authData.getXchgRandom();
	  
		// The head carries the encrypted exchange random, which the server must echo back.
		Head head = new Head("0.2.5:2.1", authData.getXchgRandEncClientPubKey(), ExchangeState.XCHG, id);
		Body<F> body = new Body<F>(new FieldsSerializer().serialize(request));
		Tail tail = new Tail("");
		RequestWrapper<F> wrapper = new RequestWrapper<F>(head, body, tail);
		
		// Signed over the body XML with the plain exchange random before the sign is set in the
		// tail.
		byte[] sign = signer.md5(xchgRandom, wrapper.xmlBody());
    
		wrapper.getTail().setSign(HexUtils.bytesToHexString(sign));
		
		return wrapper.toXmlString();
	}
	
	private T_RESPONSE checkResponse(ResponseWrapper<F> responseWrapper, Authenticator.AuthData authData) throws ASAPException {
		if(responseWrapper == null) {
			throw new XchgException("Response is null");
		}
		if(responseWrapper.getHead()==null || responseWrapper.getTail()==null) {
			throw new XchgException("Response head or tail empty");
		}
		// Codes are checked first, so a 100 (init), 200 (auth) or 400 (data exchange) reply raises
		// its own exception even if the head or signature would not match. Only 0 continues.
		switch(responseWrapper.getTail().getError()) {
		case 0: // успех
		  break;
		case 100:
		  //Error#100, требуется инициализация
		  throw new NeedInitException();
		case 200:
		  //Error#200, требуется авторизация
		  throw new NeedAuthException();
		case 400:
		  //Error#400, требуется обмен данными
		  throw new NeedDataExchaneException();
		default: //Произошла ошибка.
		  throw new NotSuccessResponseException(String.format("Auth not successful, response code = %d", responseWrapper.getTail().getError()));
		}
		
		// Guards against a reply bound to a different auth session: the echoed head value must
		// equal the encrypted exchange random sent.
		if(!authData.getXchgRandEncClientPubKey().equals(responseWrapper.getHead().getAuth())) {
			throw new XchgException("EncryptedXchgRandom not equals");
		}
		
		if(id.compareToIgnoreCase(responseWrapper.getHead().getId()) != 0) {
			throw new XchgException("Ids not equals");
		}
		
		// The signature check is the last gate before the body is deserialized into responseClass.
		checkSign(authData.getXchgRandom(), responseWrapper);
		
		return new FieldsDeserializer().deserialize(responseWrapper, responseClass);
	}
	
	private void checkSign(String xchgRandom, ResponseWrapper<F> responseWrapper) throws ASAPException {
          String sign = responseWrapper.getTail().getSign();
          if(sign == null || sign.isEmpty()) {
                  throw new XchgException("Response sign empty");
          }
          if(!signer.verifyMD5(xchgRandom, responseWrapper.xmlBody(), sign)) {
                  throw new XchgException("Response sign incorrect");
          }
        }
	
}
