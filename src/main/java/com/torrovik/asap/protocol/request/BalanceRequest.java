package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.ASAPField;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static com.torrovik.asap.protocol.Format.B64;
import static com.torrovik.asap.protocol.Format.INT;
import static com.torrovik.asap.protocol.Format.STR;

/**
 * Fields are encoded by their ASAPField code; operationCode 13 marks this request type.
 */
@ToString
public class BalanceRequest extends Request {

    /**
     * the ISO 4217 numeric currency code. Example: "978" -&gt; € (Euro).
     */

    @Getter
    @Setter
    @ASAPField(fieldCode = 4, format = INT)
    private Integer currency;

    /**
     * Optional card token, field 16.
     */
    @Getter
    @Setter
    @ASAPField(fieldCode = 16, format = STR, isMandatory = false)
    private String token;



    @Getter
    @Setter
    @ASAPField(fieldCode = 25, format = INT)
    private int operationCode = 13;

    @ASAPField(fieldCode = 26, format = STR, isMandatory = false)
    @Getter
    @Setter
    private String trxNumber;


    /**
     * Optional field 2000, sent in B64 format.
     */
    @ASAPField(fieldCode = 2000, format = B64, isMandatory = false)
    @Getter
    @Setter
    private String debugData1;


    @ASAPField(fieldCode = 28, format = STR, isMandatory = false)
    @Getter
    @Setter
    private String merchantId;



    /**
     * Leaves currency null although field 4 is mandatory, so it must be set before sending.
     */
    public BalanceRequest() {
    }

    /**
     *
     * @param currency the ISO 4217 numeric currency code. Example: "978" -&gt; € (Euro)
     * @param token credit card token
     */
    public BalanceRequest(int currency, String token) {
        // The int argument is boxed into the Integer field.
        this.currency = currency;
        this.token = token;
    }

    /**
     *
     * @param currency the ISO 4217 numeric currency code. Example: "978" -&gt; € (Euro)
     * @param token credit card token
     * @param trxNumber transaction number used for tracking the payment
     * @param debugData1 debug data 1
     */
    public BalanceRequest(int currency, String token, String trxNumber, String debugData1) {
        this.currency = currency;
        this.token = token;
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
    }

    /**
     *
     * @param currency the ISO 4217 numeric currency code. Example: "978" -&gt; € (Euro)
     * @param token credit card token
     * @param trxNumber transaction number used for tracking the payment
     * @param debugData1 debug data 1
     * @param merchantId merchant identifier sent with the request
     */
    public BalanceRequest(int currency, String token, String trxNumber, String debugData1, String merchantId) {
        this.currency = currency;
        this.token = token;
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
        this.merchantId = merchantId;
    }

}
