/*
 * Adapts response fields in place for older library and client versions, in two independent passes
 * that can both apply. The first pass runs when libVersion is 2.1 or empty and converts the print
 * data of seven response types between plain text and Base64. The second runs when appVersion is
 * below 0.2.5 and moves the server trx id to or from the uniq trx number field for sale, refund
 * and void responses. serialize produces the legacy form and deserialize restores it.
 */
package com.torrovik.asap.protocol;

import android.util.Base64;

import androidx.annotation.Nullable;

import com.torrovik.asap.protocol.response.BalanceResponse;
import com.torrovik.asap.protocol.response.LogResponse;
import com.torrovik.asap.protocol.response.ReconciliationResponse;
import com.torrovik.asap.protocol.response.RefundResponse;
import com.torrovik.asap.protocol.response.ReportResponse;
import com.torrovik.asap.protocol.response.Response;
import com.torrovik.asap.protocol.response.SaleResponse;
import com.torrovik.asap.protocol.response.VoidResponse;
import com.torrovik.asap.utils.Versions;

import java.nio.charset.StandardCharsets;

/**
 * Response field compatibility with older library and client versions
 */
public class ReformatResponseFields {

    public static String VERSION_2_1 = "2.1";
    public static String VERSION_2_0 = "2.0";

    /** Client versions below this one use the legacy mapping of the server trx id and uniq trx number fields. */
    public static String VERSION_0_2_5 = "0.2.5";

    /**
     * serialize Response if needed (library version 2.1 or empty, client versions below 0.2.5)
     */
    public static Response serialize(Response responseWrapper, @Nullable String libVersion, @Nullable String appVersion) {
        // The test is exact string equality, so a version such as "2.1.0" does not match; an empty
        // string does match, and null skips the whole print-data pass.
        if ((libVersion != null) && (libVersion.equals(VERSION_2_1) || libVersion.isEmpty())) {
            if (responseWrapper instanceof SaleResponse) {
                SaleResponse saleResponse = (SaleResponse) responseWrapper;
                // The returned value replaces the print data, so null or empty print data comes
                // out as null.
                saleResponse.setPrintData(serializePrintData_2_1(saleResponse.getPrintData()));
            } else if (responseWrapper instanceof RefundResponse) {
                RefundResponse refundResponse = (RefundResponse) responseWrapper;
                refundResponse.setPrintData(serializePrintData_2_1(refundResponse.getPrintData()));
            } else if (responseWrapper instanceof VoidResponse) {
                VoidResponse voidResponse = (VoidResponse) responseWrapper;
                voidResponse.setPrintData(serializePrintData_2_1(voidResponse.getPrintData()));
            } else if (responseWrapper instanceof ReportResponse) {
                ReportResponse reportResponse = (ReportResponse) responseWrapper;
                reportResponse.setPrintData(serializePrintData_2_1(reportResponse.getPrintData()));
            } else if (responseWrapper instanceof ReconciliationResponse) {
                ReconciliationResponse reconciliationResponse = (ReconciliationResponse) responseWrapper;
                reconciliationResponse.setPrintData(serializePrintData_2_1(reconciliationResponse.getPrintData()));
            } else if (responseWrapper instanceof LogResponse) {
                LogResponse logResponse = (LogResponse) responseWrapper;
                logResponse.setPrintData(serializePrintData_2_1(logResponse.getPrintData()));
            } else if (responseWrapper instanceof BalanceResponse) {
                BalanceResponse balanceResponse = (BalanceResponse) responseWrapper;
                balanceResponse.setPrintData(serializePrintData_2_1(balanceResponse.getPrintData()));
            }
        }
        // appVersion goes through Versions.removeTail before Versions.compare, and only a negative
        // result selects the legacy trx id layout.
        if ((appVersion != null) && Versions.compare(Versions.removeTail(appVersion), VERSION_0_2_5) < 0) {
            if (responseWrapper instanceof SaleResponse) {
                SaleResponse saleResponse = (SaleResponse) responseWrapper;
                // Sale copies the server trx id unchanged. Refund and void pass it through
                // serializePrintData_2_1, so it is Base64-encoded under the same Wrapper version
                // check and becomes null when empty.
                saleResponse.setUniqTrxNumber(saleResponse.getServerTrxId());
            } else if (responseWrapper instanceof RefundResponse) {
                RefundResponse refundResponse = (RefundResponse) responseWrapper;
                refundResponse.setUniqTrxNumber(serializePrintData_2_1(refundResponse.getServerTrxId()));
            } else if (responseWrapper instanceof VoidResponse) {
                VoidResponse voidResponse = (VoidResponse) responseWrapper;
                voidResponse.setUniqTrxNumber(serializePrintData_2_1(voidResponse.getServerTrxId()));
            }
        }
        // The same instance is returned after the in-place changes.
        return responseWrapper;
    }

    /**
     * deserialize Response if needed (library version 2.1 or empty, client versions below 0.2.5)
     */
    public static Response deserialize(Response response, @Nullable String libVersion, @Nullable String appVersion) {
        // Same version test as in serialize, and this pass also runs before the trx id pass.
        if ((libVersion != null) && (libVersion.equals(VERSION_2_1) || libVersion.isEmpty())) {
            if (response instanceof SaleResponse) {
                SaleResponse saleResponse = (SaleResponse) response;
                saleResponse.setPrintData(deserializePrintData_2_1(saleResponse.getPrintData()));
            } else if (response instanceof RefundResponse) {
                RefundResponse refundResponse = (RefundResponse) response;
                refundResponse.setPrintData(deserializePrintData_2_1(refundResponse.getPrintData()));
            } else if (response instanceof VoidResponse) {
                VoidResponse voidResponse = (VoidResponse) response;
                voidResponse.setPrintData(deserializePrintData_2_1(voidResponse.getPrintData()));
            } else if (response instanceof ReportResponse) {
                ReportResponse reportResponse = (ReportResponse) response;
                reportResponse.setPrintData(deserializePrintData_2_1(reportResponse.getPrintData()));
            } else if (response instanceof ReconciliationResponse) {
                ReconciliationResponse reconciliationResponse = (ReconciliationResponse) response;
                reconciliationResponse.setPrintData(deserializePrintData_2_1(reconciliationResponse.getPrintData()));
            } else if (response instanceof LogResponse) {
                LogResponse logResponse = (LogResponse) response;
                logResponse.setPrintData(deserializePrintData_2_1(logResponse.getPrintData()));
            } else if (response instanceof BalanceResponse) {
                BalanceResponse balanceResponse = (BalanceResponse) response;
                balanceResponse.setPrintData(deserializePrintData_2_1(balanceResponse.getPrintData()));
            }
        }
        if ((appVersion != null) && Versions.compare(Versions.removeTail(appVersion), VERSION_0_2_5) < 0) {
            if (response instanceof SaleResponse) {
                SaleResponse saleResponse = (SaleResponse) response;
                // The reverse copy: sale takes the uniq trx number as is, while refund and void
                // decode it from Base64, so a null or empty value comes back as an empty string.
                saleResponse.setServerTrxId(saleResponse.getUniqTrxNumber());
            } else if (response instanceof RefundResponse) {
                RefundResponse refundResponse = (RefundResponse) response;
                refundResponse.setServerTrxId(deserializePrintData_2_1(refundResponse.getUniqTrxNumber()));
            } else if (response instanceof VoidResponse) {
                VoidResponse voidResponse = (VoidResponse) response;
                voidResponse.setServerTrxId(deserializePrintData_2_1(voidResponse.getUniqTrxNumber()));
            }
        }
        return response;
    }

    /**
     * serialize PRINT-DATA if needed (Base64)
     */
    private static String serializePrintData_2_1(String printData) {
        if ((printData != null) && !printData.isEmpty()) {
            // Wrapper.getVersion() is read on each call. Under API.VERSION_SYNC_FIELD_V1 or
            // API.VERSION_ASNC_FIELD_V1 the text passes through unchanged; under any other version
            // it is encoded.
            boolean encodeBase64 = !Wrapper.getVersion().equals(API.VERSION_SYNC_FIELD_V1) && !Wrapper.getVersion().equals(API.VERSION_ASNC_FIELD_V1);
            // Example: "AB" becomes the UTF-8 bytes 0x41 0x42 and then "QUI=", followed by the
            // trailing newline that Base64.DEFAULT adds.
            return (encodeBase64) ? Base64.encodeToString(printData.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT) : printData;
        }
        // Null or empty input returns null here, while deserializePrintData_2_1 returns an empty
        // string for the same input.
        return null;
    }

    /**
     * deserialize PRINT-DATA (Base64)
     */
    private static String deserializePrintData_2_1(String printData) {
        if ((printData != null) && !printData.isEmpty()) {
            // Decodes whatever the Wrapper version is and reads the bytes as UTF-8; malformed
            // Base64 makes Base64.decode throw IllegalArgumentException.
            return new String(Base64.decode(printData, android.util.Base64.DEFAULT), StandardCharsets.UTF_8);
        }
        return "";
    }
}
