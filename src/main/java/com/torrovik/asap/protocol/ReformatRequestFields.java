/*
 * Rewrites the token, trx number and server trx id of payment requests in place for clients older
 * than 0.2.5. serialize moves the values into the legacy layout and deserialize moves them back.
 * Each returns the object it received. Nothing changes when appVersion is null or not below the
 * threshold, or when the request is not one of the five listed types.
 */
package com.torrovik.asap.protocol;

import androidx.annotation.Nullable;

import com.torrovik.asap.protocol.request.BalanceRequest;
import com.torrovik.asap.protocol.request.ReconciliationRequest;
import com.torrovik.asap.protocol.request.RefundRequest;
import com.torrovik.asap.protocol.request.Request;
import com.torrovik.asap.protocol.request.SaleRequest;
import com.torrovik.asap.protocol.request.VoidRequest;
import com.torrovik.asap.utils.StringUtils;
import com.torrovik.asap.utils.Versions;

/**
 * Request field compatibility with older client versions
 */
public class ReformatRequestFields {

    /** Client versions below this one use the legacy mapping of the token, trx number and server trx id fields. */
    public static String VERSION_0_2_5 = "0.2.5";

    /**
     * Serialize request if needed
     */
    public static Request serialize(Request request, @Nullable String appVersion) {
        // appVersion goes through Versions.removeTail before Versions.compare; only a result below
        // zero selects the legacy layout.
        if ((appVersion != null) && Versions.compare(Versions.removeTail(appVersion), VERSION_0_2_5) < 0) {
            if (request instanceof SaleRequest) {
                SaleRequest saleRequest = (SaleRequest) request;
                if (StringUtils.isNullOrEmpty(saleRequest.getToken())) {
                    // An empty token is filled from the trx number; a token that is already
                    // present is kept.
                    saleRequest.setToken(saleRequest.getTrxNumber());
                }
            } else if (request instanceof RefundRequest) {
                RefundRequest refundRequest = (RefundRequest) request;
                if (StringUtils.isNullOrEmpty(refundRequest.getToken())) {
                    refundRequest.setToken(refundRequest.getTrxNumber());
                }
                // This runs after the token step, which needs to read the trx number first; in the
                // reverse order the token would get the server trx id. Example: token empty,
                // trxNumber "A", serverTrxId "S" gives token "A" and trxNumber "S".
                refundRequest.setTrxNumber(refundRequest.getServerTrxId());
            } else if (request instanceof VoidRequest) {
                VoidRequest voidRequest = (VoidRequest) request;
                if (StringUtils.isNullOrEmpty(voidRequest.getToken())) {
                    voidRequest.setToken(voidRequest.getTrxNumber());
                }
                voidRequest.setTrxNumber(voidRequest.getServerTrxId());
            } else if (request instanceof BalanceRequest) {
                BalanceRequest balanceRequest = (BalanceRequest) request;
                if (StringUtils.isNullOrEmpty(balanceRequest.getToken())) {
                    balanceRequest.setToken(balanceRequest.getTrxNumber());
                }
            } else if (request instanceof ReconciliationRequest) {
                ReconciliationRequest reconciliationRequest = (ReconciliationRequest) request;
                if (StringUtils.isNullOrEmpty(reconciliationRequest.getToken())) {
                    reconciliationRequest.setToken(reconciliationRequest.getTrxNumber());
                }
            }
        }
        return request;
    }

    /**
     * Deserialize request if needed
     */
    public static Request deserialize(Request request, @Nullable String appVersion) {
        if ((appVersion != null) && Versions.compare(Versions.removeTail(appVersion), VERSION_0_2_5) < 0) {
            if (request instanceof SaleRequest) {
                SaleRequest saleRequest = (SaleRequest) request;
                // The token is copied into the trx number even when both were sent, so on this
                // path the token's value replaces the trx number.
                saleRequest.setTrxNumber(saleRequest.getToken());
            } else if (request instanceof RefundRequest) {
                RefundRequest refundRequest = (RefundRequest) request;
                // The server trx id must be restored before the token overwrites the trx number.
                // With the example above, "S" goes back to serverTrxId and "A" to trxNumber.
                refundRequest.setServerTrxId(refundRequest.getTrxNumber());
                refundRequest.setTrxNumber(refundRequest.getToken());
            } else if (request instanceof VoidRequest) {
                VoidRequest voidRequest = (VoidRequest) request;
                voidRequest.setServerTrxId(voidRequest.getTrxNumber());
                voidRequest.setTrxNumber(voidRequest.getToken());
            } else if (request instanceof BalanceRequest) {
                BalanceRequest balanceRequest = (BalanceRequest) request;
                balanceRequest.setTrxNumber(balanceRequest.getToken());
            } else if (request instanceof ReconciliationRequest) {
                ReconciliationRequest reconciliationRequest = (ReconciliationRequest) request;
                reconciliationRequest.setTrxNumber(reconciliationRequest.getToken());
            }
        }
        return request;
    }
}
