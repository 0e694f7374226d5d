package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.ASAPField;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static com.torrovik.asap.protocol.Format.B64;
import static com.torrovik.asap.protocol.Format.INT;
import static com.torrovik.asap.protocol.Format.STR;

/**
 * Operation code 1; amount and currency are mandatory fields 0 and 4, and the token is optional.
 */
@ToString
public class SaleRequest extends Request {

    /**
    * the amount expressed in cents
     */
    @Getter
    @Setter
    @ASAPField(fieldCode = 0, format = INT)
    private Long amount;

    /**
    * the ISO 4217 numeric currency code. Example: "978" -&gt; € (Euro)
     */
    @Getter
    @Setter
    @ASAPField(fieldCode = 4, format = INT)
    private Integer currency;



    @Getter
    @Setter
    @ASAPField(fieldCode = 25, format = INT)
    private int operationCode = 1;

    @Getter
    @Setter
    @ASAPField(fieldCode = 16, format = STR, isMandatory = false)
    private String token;

    @ASAPField(fieldCode = 26, format = STR, isMandatory = false)
    @Getter
    @Setter
    private String trxNumber;


    @ASAPField(fieldCode = 2000, format = B64, isMandatory = false)
    @Getter
    @Setter
    private String debugData1;


    @ASAPField(fieldCode = 28, format = STR, isMandatory = false)
    @Getter
    @Setter
    private String merchantId;



    /**
     * Amount and currency stay null and must be set before sending.
     */
    public SaleRequest() {
    }



    /**
    *
     * @param amount the amount expressed in cents
    * @param currency the ISO 4217 numeric currency code. Example: "978" -&gt; € (Euro)
    * @param token credit card token
     */
    public SaleRequest(long amount, int currency, String token) {
        // Amount in cents, e.g. 1250 for 12.50.
        this.amount = amount;
        this.currency = currency;
        this.token = token;
    }

    /**
    *
     * @param amount the amount expressed in cents
    * @param currency the ISO 4217 numeric currency code. Example: "978" -&gt; € (Euro)
    * @param token credit card token
    * @param trxNumber transaction number used for tracking the payment
    * @param debugData1 debug data 1
     */
    public SaleRequest(long amount, int currency, String token, String trxNumber, String debugData1) {
        // The token comes before trxNumber in the argument list, unlike in RefundRequest.
        this.amount = amount;
        this.currency = currency;
        this.token = token;
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
    }

    /**
    *
     * @param amount the amount expressed in cents
    * @param currency the ISO 4217 numeric currency code
     * @param token credit card token
    * @param trxNumber transaction number used for tracking the payment
    * @param debugData1 debug data 1
    * @param merchantId merchant identifier sent with the request.
     */
    public SaleRequest(long amount, int currency, String token, String trxNumber, String debugData1, String merchantId) {
        this.amount = amount;
        this.currency = currency;
        this.token = token;
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
        this.merchantId = merchantId;
    }




}
