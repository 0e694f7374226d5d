package com.sdk.common.cashbox.privat.requests.remote.payment.refund;

/**
 * Service refund (ServicePartlyRefPbPPrivateRequest): runs as a refund of the given amount for the given rrn.
 */
public class ServicePartlyRefPbPPrivateRequest extends RefundPrivateRequest {
}
