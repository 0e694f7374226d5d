/*
 * Handles XCHG requests for ServerSync. It verifies the head and the MD5 signature keyed by the
 * session's xchg random, turns the operation-type field into a typed request, and passes it to the
 * RequestReceiver. The receiver's answer is wrapped into a signed XCHG response. Each step stores
 * its outcome in lastError and lastXchgResult instead of throwing. Callers therefore run clear,
 * setSigner, checkHeader, setXchgRandom, checkRequest and xchg in that order, reading getLastError
 * after each check.
 */
package com.torrovik.asap.server;

import android.content.Context;

import com.torrovik.asap.ASAPSigner;
import com.torrovik.asap.exception.ASAPException;
import com.torrovik.asap.exception.FieldFormatException;
import com.torrovik.asap.protocol.ExchangeState;
import com.torrovik.asap.protocol.FieldsDeserializer;
import com.torrovik.asap.protocol.Head;
import com.torrovik.asap.protocol.IField;
import com.torrovik.asap.protocol.ReformatRequestFields;
import com.torrovik.asap.protocol.ReformatResponseFields;
import com.torrovik.asap.protocol.RequestWrapper;
import com.torrovik.asap.protocol.ResponseTail;
import com.torrovik.asap.protocol.ResponseWrapper;
import com.torrovik.asap.protocol.Tail;
import com.torrovik.asap.protocol.request.BalanceRequest;
import com.torrovik.asap.protocol.request.CardDataRequest;
import com.torrovik.asap.protocol.request.LogRequest;
import com.torrovik.asap.protocol.request.ReconciliationRequest;
import com.torrovik.asap.protocol.request.RefundRequest;
import com.torrovik.asap.protocol.request.ReportRequest;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.request.StatusRequest;
import com.torrovik.asap.protocol.request.VoidRequest;
import com.torrovik.asap.protocol.response.Response;
import com.torrovik.asap.utils.HexUtils;
import com.torrovik.asap.utils.Log;

import java.util.List;

public class XchgHelper extends RequestProcessor {
  private final String TAG = XchgHelper.class.getCanonicalName();

  private Context context;

  /**
   * A nonzero lastError means lastXchgResult already holds the error reply to send.
   */
  private XchgResult lastXchgResult;
  private int lastError = 0;

  private ASAPSigner signer;
  /**
   * Key for verifying the request body and signing the response; it is still null when
   * header-stage, need-init and need-auth replies are built.
   */
  private String xchgRandom;


  public void setSigner(ASAPSigner signer) {
    this.signer = signer;
  }

  class XchgResult {
    private ResponseWrapper<?> responseWrapper;

    public void setResponseWrapper(ResponseWrapper<?> responseWrapper) {
      this.responseWrapper = responseWrapper;
    }

    public ResponseWrapper<?> getResponseWrapper() {
      return responseWrapper;
    }
  }

  /**
   * Also drops the signer; if setSigner is not called again, createXchgResponse signs with an
   * empty byte array.
   */
  void clear() {
    lastError = 0;
    lastXchgResult = null;
    xchgRandom = null;
    signer = null;
  }

  void setXchgRandom(String xchgRandom) {
    this.xchgRandom = xchgRandom;
  }

  XchgResult getLastResult() {
    return lastXchgResult;
  }

  int getLastError() {
    return lastError;
  }

  /**
   * On a head error, the reply carries the exception's code and no fields.
   */
  void checkHeader(RequestWrapper<?> request) {
    try {
      verifyRequestHead(request);
    } catch (ASAPException e) {
      XchgResult result = new XchgResult();
      result.setResponseWrapper(createXchgResponse(request, null, e.getCode()));
      lastXchgResult = result;
      lastError = e.getCode();
    }
  }

  void checkRequest(RequestWrapper<?> request) {
    try {
      checkSignature(request);
    } catch (ASAPException e) {
      XchgResult result = new XchgResult();
      result.setResponseWrapper(createXchgResponse(request, null, e.getCode()));
      lastXchgResult = result;
      lastError = e.getCode();
    }
  }

  /**
   * A missing tail, a missing or empty signature, or a signature that does not match the XML body
   * under xchgRandom all raise code 300.
   */
  private void checkSignature(RequestWrapper<?> request) throws ASAPException {
    Tail tail = request.getTail();
    if ((tail == null) || (tail.getSign() == null) || tail.getSign().isEmpty()) {
      throw new ASAPException(300);
    }
    boolean valid = signer.verifyMD5(xchgRandom, request.xmlBody(), request.getTail().getSign());
    if (!valid) {
      throw new ASAPException(300);
    }
  }

  /**
   * Only the first operation-type field is handled, because the break after the switch leaves the
   * loop. Types 1, 4, 13, 59, 102 and 29 also pass through ReformatRequestFields for
   * clientASAPVersion, while 30, 101 and 31 reach the receiver as deserialized. An unknown type,
   * or no type field at all, leaves responseFields null with error 0.
   */
  void xchg(Context context, RequestWrapper<?> requestWrapper, RequestReceiver requestReceiver, String clientVersion, String clientASAPVersion) {
    Response responseFields = null;
    List<?> fields = requestWrapper.getBody().getFields();
    try {
      for (IField field : (List<IField>) fields) {
        // field 25 holds the operation type
        if(field.getCode() != 25) continue;

        Log.i(context, TAG, "BEGIN SERVER XCHG:" + field.getCode());
        // Integer.parseInt throws NumberFormatException on non-numeric data; the catch below turns
        // that into error 1.
        int exchangeType = Integer.parseInt(field.getData());
        switch (exchangeType) {
          case 1:
            SaleRequest saleRequest;
            saleRequest = new FieldsDeserializer().deserialize(requestWrapper, SaleRequest.class);
            saleRequest = (SaleRequest) ReformatRequestFields.deserialize(saleRequest, clientASAPVersion);
            responseFields = requestReceiver.saleReceived(saleRequest);
            break;
          case 4:
            VoidRequest voidRequest;
            voidRequest = new FieldsDeserializer().deserialize(requestWrapper, VoidRequest.class);
            voidRequest = (VoidRequest) ReformatRequestFields.deserialize(voidRequest, clientASAPVersion);
            responseFields = requestReceiver.voidReceived(voidRequest);
            break;
          case 13:
            BalanceRequest balanceRequest;
            balanceRequest = new FieldsDeserializer().deserialize(requestWrapper, BalanceRequest.class);
            balanceRequest = (BalanceRequest) ReformatRequestFields.deserialize(balanceRequest, clientASAPVersion);
            responseFields = requestReceiver.balanceReceived(balanceRequest);
            break;
          case 59:
            ReconciliationRequest reconciliationRequest;
            reconciliationRequest = new FieldsDeserializer().deserialize(requestWrapper, ReconciliationRequest.class);
            reconciliationRequest = (ReconciliationRequest) ReformatRequestFields.deserialize(reconciliationRequest, clientASAPVersion);
            responseFields = requestReceiver.reconciliationReceived(reconciliationRequest);
            break;
          case 102:
            ReportRequest reportRequest;
            reportRequest = new FieldsDeserializer().deserialize(requestWrapper, ReportRequest.class);
            reportRequest = (ReportRequest) ReformatRequestFields.deserialize(reportRequest, clientASAPVersion);
            responseFields = requestReceiver.reportReceived(reportRequest);
            break;
          case 29:
            RefundRequest refundRequest;
            refundRequest = new FieldsDeserializer().deserialize(requestWrapper, RefundRequest.class);
            refundRequest = (RefundRequest) ReformatRequestFields.deserialize(refundRequest, clientASAPVersion);
            responseFields = requestReceiver.refundReceived(refundRequest);
            break;
          case 30:
            CardDataRequest cardData;
            cardData = new FieldsDeserializer().deserialize(requestWrapper, CardDataRequest.class);
            responseFields = requestReceiver.cardDataReceived(cardData);
            break;
          case 101:
            LogRequest log;
            log = new FieldsDeserializer().deserialize(requestWrapper, LogRequest.class);
            responseFields = requestReceiver.logReceived(log);
            break;
          case 31:
            StatusRequest status;
            status = new FieldsDeserializer().deserialize(requestWrapper, StatusRequest.class);
            responseFields = requestReceiver.statusReceived(status);
            break;
          default:
            break;
        }
        break;
      }
      lastError = 0;
    } catch (Exception e) {
      Log.e(context, TAG, String.format("Failed to deserialize request. Error:%s", android.util.Log.getStackTraceString(e)));
      lastError = 1;
    }
    // Runs on every path, including when responseFields is null.
    responseFields = ReformatResponseFields.serialize(responseFields, clientVersion, clientASAPVersion);
    XchgResult result = new XchgResult();
    this.context = context;
    result.setResponseWrapper(createXchgResponse(requestWrapper, responseFields, lastError));
    lastXchgResult = result;
  }

  /**
   * The head echoes the request's auth and id. The sign is the hex of signer.md5 over the response
   * body under xchgRandom. When no signer is set or FieldFormatException is raised, it is the hex
   * of an empty byte array.
   */
  public ResponseWrapper<?> createXchgResponse(RequestWrapper<?> request, Response fields, int error) {
    ResponseWrapper<?> result =  request.getResponseWrapper(
            new Head(
                    "0.2.5",
                    request.getHead().getAuth(),
                    ExchangeState.XCHG,
                    request.getHead().getId()),
            fields,
            new ResponseTail(
                    "",
                    error,
                    ""
            )
    );
    byte[] sign = new byte[]{};
    try {
      if (signer != null) {
        sign = signer.md5(xchgRandom, result.xmlBody());
      }
    } catch (FieldFormatException e) {
    }
    result.getTail().setSign(HexUtils.bytesToHexString(sign));
    return result;
  }

  /**
   * Code 100 is what processingXchg sends when the init lifetime check fails.
   */
  ResponseWrapper<?> createNeedInitResponse(RequestWrapper<?> request) {
    return createXchgResponse(request, null, 100);
  }

  /**
   * Code 200 is sent when the auth lifetime check fails.
   */
  ResponseWrapper<?> createNeedAuthResponse(RequestWrapper<?> request) {
    return createXchgResponse(request, null, 200);
  }

  /**
   * Code 400 is sent while the host executer has pending input data.
   */
  ResponseWrapper<?> createNeedExchange(RequestWrapper<?> request) {
    return createXchgResponse(request, null, 400);
  }
}
