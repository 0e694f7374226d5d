package com.sdk.common.cashbox.privat.requests.remote.payment.purchase;

/**
 * Service purchase (ServicePbIActPrivateRequest): runs as a purchase of the given amount.
 */
public class ServicePbIActPrivateRequest extends PurchasePrivateRequest {
}
