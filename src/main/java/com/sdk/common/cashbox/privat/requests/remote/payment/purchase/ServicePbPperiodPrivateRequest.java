package com.sdk.common.cashbox.privat.requests.remote.payment.purchase;

/**
 * Service purchase (ServicePbPperiodPrivateRequest): runs as a purchase of the given amount.
 */
public class ServicePbPperiodPrivateRequest extends PurchasePrivateRequest {
}
