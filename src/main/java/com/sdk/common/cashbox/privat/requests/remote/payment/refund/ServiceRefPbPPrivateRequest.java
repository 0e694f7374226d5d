package com.sdk.common.cashbox.privat.requests.remote.payment.refund;

/**
 * Service refund (ServiceRefPbPPrivateRequest): runs as a refund of the given amount for the given rrn.
 */
public class ServiceRefPbPPrivateRequest extends RefundPrivateRequest {
}
