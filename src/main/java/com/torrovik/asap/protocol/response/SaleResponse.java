/*
 * Sale reply with operation code 1. On top of the common Response fields it carries amount,
 * currency, card-read details, terminal and merchant ids, host references, and optional
 * Base64-format print and debug data. Lombok generates a getter for every field declared here and
 * a setter for each one marked @Setter. The request-based constructor echoes amount, currency and
 * token from the SaleRequest, and leaves every other field for the caller to fill through the
 * setters.
 */
package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.SaleRequest;

import lombok.Getter;
import lombok.Setter;

@Getter
public class SaleResponse extends Response
{
    @Setter
    @ASAPField(fieldCode = 31, format = Format.STR, isMandatory = false)
    private String acquiringBank;

    /**
     * Amount is a long under field code 0 with INT format, matching the value copied from
     * SaleRequest.getAmount.
     */
    @Setter
    @ASAPField(fieldCode = 0, format = Format.INT)
    private long   amount;

    @Setter
    @ASAPField(fieldCode = 13, format = Format.STR, isMandatory = false)
    private String authCode;

    @Setter
    @ASAPField(fieldCode = 4, format = Format.INT)
    private int    currency;

    /**
     * Field code 2000 and code 90 below are both optional and use B64 format.
     */
    @Setter
    @ASAPField(fieldCode = 2000, isMandatory = false, format = Format.B64)
    private String debugData1;

    @Setter
    @ASAPField(fieldCode = 21, isMandatory = false, format = Format.STR)
    private String extDeviceDateTime;

    @Setter
    @ASAPField(fieldCode = 27, format = Format.STR)
    private String extDeviceId;

    @Setter
    @ASAPField(fieldCode = 6,  format = Format.STR)
    private String hostDateTime;

    @Setter
    @ASAPField(fieldCode = 28, format = Format.STR)
    private String merchantId;

    @Setter
    @ASAPField(fieldCode = 10, format = Format.STR)
    private String pan;

    @Setter
    @ASAPField(fieldCode = 90, isMandatory = false, format = Format.B64)
    private String printData;

    @Setter
    @ASAPField(fieldCode = 8,  format = Format.INT)
    private int    readType;

    @Setter
    @ASAPField(fieldCode = 14, isMandatory = false, format = Format.STR)
    private String refNumber;

    @Setter
    @ASAPField(fieldCode = 23, isMandatory = false, format = Format.STR)
    private String serverTrxId;

    @Setter
    @ASAPField(fieldCode = 16, format = Format.STR, isMandatory = false)
    private String token;

    @Setter
    @ASAPField(fieldCode = 26, isMandatory = false, format = Format.STR)
    private String uniqTrxNumber;

    @Override
    public String toString()
    {
        // Lists only the fields declared here, so inherited values such as respCode, trxStatus and
        // operationCode do not appear in this output.
        return "SaleResponse(amount=" + this.getAmount() + ", "+
               "currency=" + this.getCurrency() + ", "+
               "hostDateTime=" + this.getHostDateTime() + ", "+
               "readType=" + this.getReadType() + ", "+
               "pan=" + this.getPan() + ", "+
               "uniqTrxNumber=" + this.getUniqTrxNumber() + ", "+
               "extDeviceId=" + this.getExtDeviceId() + ", "+
               "merchantId=" + this.getMerchantId() + ", "+
               "token=" + this.getToken() + ", "+
               "authCode=" + this.getAuthCode() + ", "+
               "refNumber=" + this.getRefNumber() + ", "+
               "extDeviceDateTime=" + this.getExtDeviceDateTime() + ", "+
               "printData=" + this.getPrintData() + ", "+
               "debugData1=" + this.getDebugData1() + ", "+
               "serverTrxId=" + this.getServerTrxId() + ", "+
               "acquiringBank=" + this.getAcquiringBank() + ")";
    }

    /**
     * Leaves every field at its Java default, meaning null strings and zero numbers.
     */
    public SaleResponse()
    {
        super(1);
    }

    /**
     * A null request is accepted and gives the same result as the no-arg constructor, with only
     * the operation code set.
     */
    public SaleResponse(final SaleRequest request)
    {
        super(1);
        if (request == null)
            return;

        // Only amount, currency and token are copied, so the reply echoes what was asked for.
        this.amount   = request.getAmount();
        this.currency = request.getCurrency();
        this.token    = request.getToken();
    }
}
