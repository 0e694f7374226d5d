package com.sdk.common.cashbox.privat.requests.remote.payment.refund;

/**
 * Service refund (ServiceRefPbPperiodPrivateRequest): runs as a refund of the given amount for the given rrn.
 */
public class ServiceRefPbPperiodPrivateRequest extends RefundPrivateRequest {
}
