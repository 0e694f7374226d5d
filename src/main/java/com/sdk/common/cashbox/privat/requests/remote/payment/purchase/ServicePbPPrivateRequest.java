package com.sdk.common.cashbox.privat.requests.remote.payment.purchase;

/**
 * Service purchase (ServicePbPPrivateRequest): runs as a purchase of the given amount.
 */
public class ServicePbPPrivateRequest extends PurchasePrivateRequest {
}
