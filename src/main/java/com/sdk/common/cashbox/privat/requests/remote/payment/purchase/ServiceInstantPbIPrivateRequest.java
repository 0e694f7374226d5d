package com.sdk.common.cashbox.privat.requests.remote.payment.purchase;

/**
 * Service purchase (ServiceInstantPbIPrivateRequest): runs as a purchase of the given amount.
 */
public class ServiceInstantPbIPrivateRequest extends PurchasePrivateRequest {
}
