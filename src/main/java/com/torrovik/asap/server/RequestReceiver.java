/*
 * Callback contract a host application implements to answer the nine request types. Each method
 * receives one parsed request object and returns the matching response type.
 */
package com.torrovik.asap.server;

import com.torrovik.asap.protocol.request.BalanceRequest;
import com.torrovik.asap.protocol.request.CardDataRequest;
import com.torrovik.asap.protocol.request.LogRequest;
import com.torrovik.asap.protocol.request.ReconciliationRequest;
import com.torrovik.asap.protocol.request.RefundRequest;
import com.torrovik.asap.protocol.request.ReportRequest;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.request.StatusRequest;
import com.torrovik.asap.protocol.request.VoidRequest;
import com.torrovik.asap.protocol.response.BalanceResponse;
import com.torrovik.asap.protocol.response.CardDataResponse;
import com.torrovik.asap.protocol.response.LogResponse;
import com.torrovik.asap.protocol.response.ReconciliationResponse;
import com.torrovik.asap.protocol.response.RefundResponse;
import com.torrovik.asap.protocol.response.ReportResponse;
import com.torrovik.asap.protocol.response.SaleResponse;
import com.torrovik.asap.protocol.response.StatusResponse;
import com.torrovik.asap.protocol.response.VoidResponse;

public interface RequestReceiver {
	/**
	 * No checked exceptions are declared, so an implementation has to report failure through the
	 * returned response or an unchecked exception.
	 */
	public SaleResponse saleReceived(SaleRequest saleMessage);
	public RefundResponse refundReceived(RefundRequest refundMessage);
	public VoidResponse voidReceived(VoidRequest voidMessage);
	public BalanceResponse balanceReceived(BalanceRequest balanceMessage);
	public CardDataResponse cardDataReceived(CardDataRequest cardDataMessage);
	public StatusResponse statusReceived(StatusRequest statusMessage);
	public LogResponse logReceived(LogRequest logMessage);
	public ReconciliationResponse reconciliationReceived(ReconciliationRequest reconciliationMessage);
	/**
	 * Like the other callbacks, this one maps exactly one request class to its own response class.
	 */
	public ReportResponse reportReceived(ReportRequest reportMessage);
}
