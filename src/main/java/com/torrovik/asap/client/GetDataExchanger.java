/*
 * Builds a signed GETDATAEXCHANGE request, sends it over the given transport through a
 * ResponseWaiter, and validates the reply before deserializing it into a GetDataExchangeResponse.
 * exchange drives the flow: createRequest, then the wait, then checkResponse, which calls
 * checkSign last. The id is fixed when the exchanger is built, and every reply must carry the same
 * id. The exchange random from the auth data keys both the outgoing signature and the check of the
 * incoming one. stop is passed on to the waiter that exchange uses.
 */
package com.torrovik.asap.client;

import android.content.Context;

import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.ASAPTransport;
import com.torrovik.asap.client.exception.NeedAuthException;
import com.torrovik.asap.client.exception.NeedInitException;
import com.torrovik.asap.client.exception.NotNeedDataExchaneException;
import com.torrovik.asap.client.exception.NotSuccessResponseException;
import com.torrovik.asap.client.exception.XchgException;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.TimeoutException;
import com.torrovik.asap.protocol.Body;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.FieldsSerializer;
import com.torrovik.asap.protocol.GetDataExchangeRequest;
import com.torrovik.asap.protocol.GetDataExchangeResponse;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.IField;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.utils.HexUtils;
import com.torrovik.asap.utils.Log;

class GetDataExchanger<F extends IField> {
	
	private static final String TAG = GetDataExchanger.class.getName();
	
	private final Context context;
	/**
	 * Generated once per instance by CreateID, so every request from this exchanger carries the
	 * same id, and replies are compared against it case-insensitively.
	 */
	private final String id;
	private final ResponseWaiter<F> responseWaiter;
	private final ASAPSigner signer;
	
	GetDataExchanger(Context context, ASAPSigner signer, long timeoutIteration) {
		this.context = context;
		this.id = CreateID.next(context);
		this.responseWaiter = new ResponseWaiter<F>(timeoutIteration);
		this.signer = signer;
	}
	
	public void stop() {
		responseWaiter.stop();
	}
	
	GetDataExchangeResponse exchange(Authenticator.AuthData authData, ASAPTransport sender) throws ASAPException {
		String exchangeRequest = createRequest(authData);
		
		ResponseWrapper<F> responseWrapper = null;
    // A timeout is only logged. responseWrapper stays null, so checkResponse then throws
    // XchgException "Response is null" and the caller never sees a TimeoutException.
    try {
      responseWrapper = responseWaiter.waitResponse(context, exchangeRequest,  sender);
    } catch(TimeoutException e) {
      String messageToLog = String.format("Exchanger exchange %d timeout!", responseWaiter.getTimeoutIteration());
      Log.v(context, TAG, messageToLog);
    }
    
    return checkResponse(responseWrapper, authData);
	}

	private String createRequest(Authenticator.AuthData authData) throws ASAPException {
	  
		Head head = new Head("0.2.5:2.1", authData.getXchgRandEncClientPubKey(), ExchangeState.GETDATAEXCHANGE, id);
		Body<F> body = new Body<F>(new FieldsSerializer().serialize(new GetDataExchangeRequest()));
		Tail tail = new Tail("");
		RequestWrapper<F> wrapper = new RequestWrapper<F>(head, body, tail);
		
		// The signature covers only the XML body and is keyed with the exchange random. The tail
		// starts with an empty sign that is filled in afterwards, so the body must be complete
		// before this call.
		byte[] sign = signer.md5(authData.getXchgRandom(), wrapper.xmlBody());
    
		wrapper.getTail().setSign(HexUtils.bytesToHexString(sign));
		
		return wrapper.toXmlString();
	}
	
	private GetDataExchangeResponse checkResponse(ResponseWrapper<F> responseWrapper, Authenticator.AuthData authData) throws ASAPException {
		if(responseWrapper == null) {
			throw new XchgException("Response is null");
		}
		if(responseWrapper.getHead()==null || responseWrapper.getTail()==null) {
			throw new XchgException("Response head or tail empty");
		}
		// The error code is checked before the id and the signature. A reply with 100, 200 or 401
		// therefore raises its specific exception even when unsigned, and only code 0 reaches the
		// id comparison.
		switch(responseWrapper.getTail().getError()) {
		case 0: // успех
		  break;
		case 100:
      //Error#100, требуется инициализация
      throw new NeedInitException();
		case 200:
		  //Error#200, требуется авторизация
		  throw new NeedAuthException();
		case 401:
		  //Error#401, данных для обмена нет
		  throw new NotNeedDataExchaneException();
		default: //Произошла ошибка.
		  throw new NotSuccessResponseException(String.format("GetDataExchange not successful, response code = %d", responseWrapper.getTail().getError()));
		}
		
		if(id.compareToIgnoreCase(responseWrapper.getHead().getId()) != 0) {
			throw new XchgException("Ids not equals");
		}
		
		checkSign(authData.getXchgRandom(), responseWrapper);
		
		return new FieldsDeserializer().deserialize(responseWrapper, GetDataExchangeResponse.class);
	}
	
	private void checkSign(String xchgRandom, ResponseWrapper<F> responseWrapper) throws ASAPException {
          String sign = responseWrapper.getTail().getSign();
          // A null or empty sign is rejected here, so verifyMD5 is only called with a non-empty
          // value.
          if(sign == null || sign.isEmpty()) {
                  throw new XchgException("Response sign empty");
          }
          if(!signer.verifyMD5(xchgRandom, responseWrapper.xmlBody(), sign)) {
                  throw new XchgException("Response sign incorrect");
          }
        }
	
}
