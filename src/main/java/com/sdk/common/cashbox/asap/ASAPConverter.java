/*
 * Maps between ASAP protocol messages and the SDK's general request and response types for the
 * ASAP cashbox handler. convertRequest picks the general builder that matches the ASAP request's
 * runtime type and copies over only the fields that operation needs. convertResponse does the
 * reverse, building the ASAP response class that mirrors the general response's runtime type. Both
 * walk a chain of instanceof checks, return from the first match and keep no state between calls,
 * so one instance can serve every call. A type outside the chain yields null in either direction.
 */
package com.sdk.common.cashbox.asap;

import com.torrovik.asap.protocol.request.BalanceRequest;
import com.torrovik.asap.protocol.request.CardDataRequest;
import com.torrovik.asap.protocol.request.LogRequest;
import com.torrovik.asap.protocol.request.ReconciliationRequest;
import com.torrovik.asap.protocol.request.RefundRequest;
import com.torrovik.asap.protocol.request.ReportRequest;
import com.torrovik.asap.protocol.request.Request;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.request.StatusRequest;
import com.torrovik.asap.protocol.request.VoidRequest;
import com.torrovik.asap.protocol.response.ErrorReason;
import com.torrovik.asap.protocol.response.Response;
import com.sdk.common.cashbox.AbstractConverter;
import com.sdk.common.cashbox.response.BalanceResponse;
import com.sdk.common.cashbox.response.CardDataResponse;
import com.sdk.common.cashbox.response.LogResponse;
import com.sdk.common.cashbox.response.ReconciliationResponse;
import com.sdk.common.cashbox.response.RefundResponse;
import com.sdk.common.cashbox.response.ReportResponse;
import com.sdk.common.cashbox.response.SaleResponse;
import com.sdk.common.cashbox.response.StatusResponse;
import com.sdk.common.cashbox.response.VoidResponse;

public class ASAPConverter implements AbstractConverter<Request, Response> {

    /**
     * Dispatches on the general response's runtime type, and each branch fills a fresh ASAP
     * response of the same name, so a general VoidResponse, for example, always comes back as an
     * ASAP VoidResponse.
     */
    @Override
    public Response convertResponse(com.sdk.common.cashbox.response.Response response, Request request) {

        if (response instanceof SaleResponse){
            com.torrovik.asap.protocol.response.SaleResponse res = new com.torrovik.asap.protocol.response.SaleResponse();
            SaleResponse rs = (SaleResponse) response;
            res.setPrintData(rs.getPrintData());
            // ErrorReason.fromValue receives the general reason's value field, so the ASAP reason
            // is chosen by that value rather than by constant name; getErrorReason() must be
            // non-null because .value is read directly, and every branch repeats this step.
            res.setErrorReason(ErrorReason.fromValue(response.getErrorReason().value));
            res.setSuccess(response.isSuccess());
            res.setAmount(rs.getAmount());
            res.setCurrency(rs.getCurrency());
            res.setHostDateTime(rs.getHostDateTime());
            res.setReadType(rs.getReadType());
            res.setPan(rs.getPan());
            res.setRespCode(rs.getRespCode());
            res.setUniqTrxNumber(rs.getUniqTrxNumber());
            res.setExtDeviceId(rs.getExtDeviceId());
            res.setMerchantId(rs.getMerchantId());
            res.setTrxStatus(rs.getTrxStatus());
            // The ASAP token is filled from the general response's UUID; sale, void, refund and
            // balance responses all take it this way, while reconciliation reads getToken instead.
            res.setToken(rs.getUUID());
            res.setAuthCode(rs.getAuthCode());
            res.setRefNumber(rs.getRefNumber());
            res.setExtDeviceDateTime(rs.getExtDeviceDateTime());
            res.setAcquiringBank(rs.getAcquiringBank());
            return res;
        }

        // Void carries the same money and transaction fields as a sale but no host date-time, read
        // type, PAN or authorization code.
        if (response instanceof VoidResponse){
            com.torrovik.asap.protocol.response.VoidResponse res = new com.torrovik.asap.protocol.response.VoidResponse();
            res.setErrorReason(ErrorReason.fromValue(response.getErrorReason().value));
            res.setSuccess(response.isSuccess());
            VoidResponse rs = (VoidResponse) response;
            res.setPrintData(rs.getPrintData());
            res.setAmount(rs.getAmount());
            res.setCurrency(rs.getCurrency());
            res.setRespCode(rs.getRespCode());
            res.setUniqTrxNumber(rs.getUniqTrxNumber());
            res.setExtDeviceId(rs.getExtDeviceId());
            res.setMerchantId(rs.getMerchantId());
            res.setTrxStatus(rs.getTrxStatus());
            res.setToken(rs.getUUID());
            res.setPrintData(rs.getPrintData());
            res.setRefNumber(rs.getRefNumber());
            res.setExtDeviceDateTime(rs.getExtDeviceDateTime());
            res.setAcquiringBank(rs.getAcquiringBank());
            return res;
        }

        // Refund copies the void field set minus the reference number.
        if (response instanceof RefundResponse){
            com.torrovik.asap.protocol.response.RefundResponse res = new com.torrovik.asap.protocol.response.RefundResponse();
            res.setErrorReason(ErrorReason.fromValue(response.getErrorReason().value));
            res.setSuccess(response.isSuccess());
            RefundResponse rs = (RefundResponse) response;
            res.setPrintData(rs.getPrintData());
            res.setAmount(rs.getAmount());
            res.setCurrency(rs.getCurrency());
            res.setRespCode(rs.getRespCode());
            res.setUniqTrxNumber(rs.getUniqTrxNumber());
            res.setExtDeviceId(rs.getExtDeviceId());
            res.setMerchantId(rs.getMerchantId());
            res.setTrxStatus(rs.getTrxStatus());
            res.setToken(rs.getUUID());
            res.setPrintData(rs.getPrintData());
            res.setExtDeviceDateTime(rs.getExtDeviceDateTime());
            res.setAcquiringBank(rs.getAcquiringBank());
            return res;
        }

        // Balance keeps amount, currency, response code, status, token and device time, but no
        // transaction number, device or merchant identifiers, or acquiring bank.
        if (response instanceof BalanceResponse){
            com.torrovik.asap.protocol.response.BalanceResponse res = new com.torrovik.asap.protocol.response.BalanceResponse();
            res.setErrorReason(ErrorReason.fromValue(response.getErrorReason().value));
            res.setSuccess(response.isSuccess());
            BalanceResponse rs = (BalanceResponse) response;
            res.setPrintData(rs.getPrintData());
            res.setAmount(rs.getAmount());
            res.setCurrency(rs.getCurrency());
            res.setRespCode(rs.getRespCode());
            res.setTrxStatus(rs.getTrxStatus());
            res.setToken(rs.getUUID());
            res.setPrintData(rs.getPrintData());
            res.setExtDeviceDateTime(rs.getExtDeviceDateTime());
            return res;
        }

        // Reconciliation has no amount or currency; it keeps the transaction number and the device
        // and merchant identifiers, and takes its token from getToken rather than getUUID.
        if (response instanceof ReconciliationResponse){
            com.torrovik.asap.protocol.response.ReconciliationResponse res = new com.torrovik.asap.protocol.response.ReconciliationResponse();
            res.setErrorReason(ErrorReason.fromValue(response.getErrorReason().value));
            res.setSuccess(response.isSuccess());
            ReconciliationResponse rs = (ReconciliationResponse) response;
            res.setPrintData(rs.getPrintData());
            res.setRespCode(rs.getRespCode());
            res.setUniqTrxNumber(rs.getUniqTrxNumber());
            res.setExtDeviceId(rs.getExtDeviceId());
            res.setMerchantId(rs.getMerchantId());
            res.setTrxStatus(rs.getTrxStatus());
            res.setExtDeviceDateTime(rs.getExtDeviceDateTime());
            res.setPrintData(rs.getPrintData());
            res.setToken(rs.getToken());
            return res;
        }

        // Log mirrors the sale field set, including PAN, read type and authorization code, except
        // that it sets no token.
        if (response instanceof LogResponse){
            com.torrovik.asap.protocol.response.LogResponse res = new com.torrovik.asap.protocol.response.LogResponse();
            res.setErrorReason(ErrorReason.fromValue(response.getErrorReason().value));
            res.setSuccess(response.isSuccess());
            LogResponse rs = (LogResponse) response;
            res.setPrintData(rs.getPrintData());
            res.setAmount(rs.getAmount());
            res.setCurrency(rs.getCurrency());
            res.setHostDateTime(rs.getHostDateTime());
            res.setReadType(rs.getReadType());
            res.setPan(rs.getPan());
            res.setRespCode(rs.getRespCode());
            res.setUniqTrxNumber(rs.getUniqTrxNumber());
            res.setExtDeviceId(rs.getExtDeviceId());
            res.setMerchantId(rs.getMerchantId());
            res.setTrxStatus(rs.getTrxStatus());
            res.setAuthCode(rs.getAuthCode());
            res.setRefNumber(rs.getRefNumber());
            res.setExtDeviceDateTime(rs.getExtDeviceDateTime());
            res.setPrintData(rs.getPrintData());
            res.setAcquiringBank(rs.getAcquiringBank());
            return res;
        }

        // Report copies only print data, transaction number, status and the command mode, besides
        // the success flag and error reason common to every branch.
        if (response instanceof ReportResponse){
            com.torrovik.asap.protocol.response.ReportResponse res = new com.torrovik.asap.protocol.response.ReportResponse();
            res.setErrorReason(ErrorReason.fromValue(response.getErrorReason().value));
            res.setSuccess(response.isSuccess());
            ReportResponse rs = (ReportResponse) response;
            res.setPrintData(rs.getPrintData());
            res.setUniqTrxNumber(rs.getUniqTrxNumber());
            res.setTrxStatus(rs.getTrxStatus());
            res.setPrintData(rs.getPrintData());
            res.setCommandMode(rs.getCommandMode());
            return res;
        }

        // Card data is the only branch that copies the PAN hash and the only one that sets no
        // print data; it also carries PAN, read type, amount and currency.
        if (response instanceof CardDataResponse){
            com.torrovik.asap.protocol.response.CardDataResponse res = new com.torrovik.asap.protocol.response.CardDataResponse();
            res.setSuccess(response.isSuccess());
            res.setErrorReason(ErrorReason.fromValue(response.getErrorReason().value));
            CardDataResponse rs = (CardDataResponse) response;
            res.setPan(rs.getPan());
            res.setRespCode(rs.getRespCode());
            res.setUniqTrxNumber(rs.getUniqTrxNumber());
            res.setTrxStatus(rs.getTrxStatus());
            res.setAmount(rs.getAmount());
            res.setCurrency(rs.getCurrency());
            res.setReadType(rs.getReadType());
            res.setPanHash(rs.getPanHash());
            return res;
        }

        // Status returns only success, error reason, response code, transaction status and print
        // data.
        if (response instanceof StatusResponse){
            com.torrovik.asap.protocol.response.StatusResponse res = new com.torrovik.asap.protocol.response.StatusResponse();
            res.setSuccess(response.isSuccess());
            res.setErrorReason(ErrorReason.fromValue(response.getErrorReason().value));
            StatusResponse rs = (StatusResponse) response;
            res.setRespCode(rs.getRespCode());
            res.setTrxStatus(rs.getTrxStatus());
            res.setPrintData(rs.getPrintData());
            return res;
        }

        // A general response of any other runtime type, or a null response, fails every instanceof
        // check and yields null, which the cashbox handler passes straight back to its caller.
        return null;
    }

    /**
     * Builds the general SDK request with the builder whose name matches the ASAP request type,
     * giving each builder only the fields that operation uses.
     */
    @Override
    public com.sdk.common.cashbox.requests.Request convertRequest(Request request) {
        // A sale passes amount, currency, operation code and token, but no transaction number,
        // unlike void and refund.
        if (request instanceof SaleRequest){
            com.sdk.common.cashbox.requests.SaleRequest.SaleRequestBuilder builder = com.sdk.common.cashbox.requests.SaleRequest.builder();
            SaleRequest salerequest = (SaleRequest) request;
            return builder
                    .amount(salerequest.getAmount())
                    .currency(salerequest.getCurrency())
                    .operationCode(salerequest.getOperationCode())
                    .token(salerequest.getToken())
                    .build();
        }

        // Void and refund copy the same five fields; the transaction number is what sets them
        // apart from a sale.
        if (request instanceof VoidRequest){
            com.sdk.common.cashbox.requests.VoidRequest.VoidRequestBuilder builder = com.sdk.common.cashbox.requests.VoidRequest.builder();
            VoidRequest rs = (VoidRequest) request;
            return builder
                    .amount(rs.getAmount())
                    .currency(rs.getCurrency())
                    .operationCode(rs.getOperationCode())
                    .trxNumber(rs.getTrxNumber())
                    .token(rs.getToken())
                    .build();
        }
        if (request instanceof RefundRequest){
            com.sdk.common.cashbox.requests.RefundRequest.RefundRequestBuilder builder = com.sdk.common.cashbox.requests.RefundRequest.builder();
            RefundRequest rs = (RefundRequest) request;
            return builder
                    .amount(rs.getAmount())
                    .currency(rs.getCurrency())
                    .operationCode(rs.getOperationCode())
                    .trxNumber(rs.getTrxNumber())
                    .token(rs.getToken())
                    .build();
        }
        // Balance sends no amount, only currency, operation code and token.
        if (request instanceof BalanceRequest){
            com.sdk.common.cashbox.requests.BalanceRequest.BalanceRequestBuilder builder = com.sdk.common.cashbox.requests.BalanceRequest.builder();
            BalanceRequest rs = (BalanceRequest) request;
            return builder
                    .currency(rs.getCurrency())
                    .operationCode(rs.getOperationCode())
                    .token(rs.getToken())
                    .build();
        }
        // Reconciliation needs just the operation code and token.
        if (request instanceof ReconciliationRequest){
            com.sdk.common.cashbox.requests.ReconciliationRequest.ReconciliationRequestBuilder builder = com.sdk.common.cashbox.requests.ReconciliationRequest.builder();
            ReconciliationRequest rs = (ReconciliationRequest) request;
            return builder
                    .operationCode(rs.getOperationCode())
                    .token(rs.getToken())
                    .build();
        }
        // The general token is filled from the ASAP transaction number rather than from a token
        // getter; the report branch below does the same.
        if (request instanceof LogRequest){
            com.sdk.common.cashbox.requests.LogRequest.LogRequestBuilder builder = com.sdk.common.cashbox.requests.LogRequest.builder();
            LogRequest rs = (LogRequest) request;
            return builder
                    .operationCode(rs.getOperationCode())
                    .token(rs.getTrxNumber())
                    .build();
        }
        // Report also forwards the command mode, which the response conversion later copies back
        // from the general ReportResponse.
        if (request instanceof ReportRequest){
            com.sdk.common.cashbox.requests.ReportRequest.ReportRequestBuilder builder = com.sdk.common.cashbox.requests.ReportRequest.builder();
            ReportRequest rs = (ReportRequest) request;
            return builder
                    .operationCode(rs.getOperationCode())
                    .token(rs.getTrxNumber())
                    .commandMode(rs.getCommandMode())
                    .build();
        }
        // Card data forwards amount, currency, operation code and merchant ID and sends no token;
        // it is the only request type given a merchant ID.
        if (request instanceof CardDataRequest){
            com.sdk.common.cashbox.requests.CardDataRequest.CardDataRequestBuilder builder = com.sdk.common.cashbox.requests.CardDataRequest.builder();
            CardDataRequest rs = (CardDataRequest) request;
            return builder
                    .amount(rs.getAmount())
                    .currency(rs.getCurrency())
                    .operationCode(rs.getOperationCode())
                    .merchantId((rs.getMerchantId()))
                    .build();
        }
        // Status builds an empty general request, and nothing from the ASAP request is copied.
        if (request instanceof StatusRequest){
            return com.sdk.common.cashbox.requests.StatusRequest.builder().build();
        }
        // Any other ASAP request type, or a null request, yields null, which the cashbox handler
        // then hands to the listener's execute call.
        return null;
    }
}
