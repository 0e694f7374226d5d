/*
 * Void reply with operation code 4. It carries amount, currency, terminal and merchant ids,
 * reference numbers, token and optional Base64-format print and debug data. It has none of
 * SaleResponse's pan, authCode, readType or hostDateTime fields. The request-based constructor
 * copies amount, currency and token from a VoidRequest, and the rest is filled through the Lombok
 * setters.
 */
package com.torrovik.asap.protocol.response;

import com.torrovik.asap.protocol.ASAPField;
import com.torrovik.asap.protocol.Format;
import com.torrovik.asap.protocol.request.VoidRequest;

import lombok.Getter;
import lombok.Setter;

@Getter
public class VoidResponse extends Response
{
	@Setter
    @ASAPField(fieldCode = 31, format = Format.STR, isMandatory = false)
    private String acquiringBank;

	/**
	 * Long amount under field code 0 with INT format, filled from VoidRequest.getAmount by the
	 * request constructor.
	 */
	@Setter
    @ASAPField(fieldCode = 0, format = Format.INT)
    private long   amount;

	@Setter
    @ASAPField(fieldCode = 4, format = Format.INT)
    private int    currency;
	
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
    @ASAPField(fieldCode = 28, format = Format.STR)
    private String merchantId;

	@Setter
    @ASAPField(fieldCode = 90, isMandatory = false, format = Format.B64)
    private String printData;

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
        // Covers only the fields declared here; respCode, trxStatus and the other inherited values
        // are left out.
        return "VoidResponse(" + "amount=" + this.getAmount() + ", "+
               "currency=" + this.getCurrency() + ", "+
               "uniqTrxNumber=" + this.getUniqTrxNumber() + ", "+
               "extDeviceId=" + this.getExtDeviceId() + ", "+
               "merchantId=" + this.getMerchantId() + ", "+
               "token=" + this.getToken() + ", "+
               "refNumber=" + this.getRefNumber() + ", "+
               "extDeviceDateTime=" + this.getExtDeviceDateTime() + ", "+
               "printData=" + this.getPrintData() + ", "+
               "debugData1=" + this.getDebugData1() + ", "+
               "serverTrxId=" + this.getServerTrxId() + ", "+
               "acquiringBank=" + this.getAcquiringBank() + ")";
    }

    /**
     * Every field stays at its Java default until set.
     */
    public VoidResponse()
    {
        super(4);
    }

    /**
     * A null request leaves the object as the no-arg constructor would, with operation code 4 and
     * nothing else set.
     */
    public VoidResponse(final VoidRequest request)
    {
        super(4);
        if (request == null)
            return;

        // Only these three values are echoed from the request.
        this.amount   = request.getAmount();
        this.currency = request.getCurrency();
        this.token    = request.getToken();
    }
}
