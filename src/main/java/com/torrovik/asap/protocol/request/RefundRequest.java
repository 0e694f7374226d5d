package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.ASAPField;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static com.torrovik.asap.protocol.Format.B64;
import static com.torrovik.asap.protocol.Format.INT;
import static com.torrovik.asap.protocol.Format.STR;

/**
 * Operation code 29; amount and currency are mandatory.
 */
@ToString
public class RefundRequest extends Request {

    /**
     * the amount expressed in cents
     */
    @Getter
    @Setter
    @ASAPField(fieldCode = 0, format = INT)
    private Long amount;

    @Getter
    @Setter
    @ASAPField(fieldCode = 4, format = INT)
    private Integer currency;



    @Getter
    @Setter
    @ASAPField(fieldCode = 25, format = INT)
    private int operationCode = 29;

    @ASAPField(fieldCode = 26, format = STR, isMandatory = false)
    @Getter
    @Setter
    private String trxNumber;


    @Getter
    @Setter
    @ASAPField(fieldCode = 16, format = STR, isMandatory = false)
    private String token;


    @ASAPField(fieldCode = 2000, format = B64, isMandatory = false)
    @Getter
    @Setter
    private String debugData1;


    /**
     * Optional field 23, the server-side transaction id.
     */
    @ASAPField(fieldCode = 23, format = STR, isMandatory = false)
    @Getter
    @Setter
    private String serverTrxId;


    @ASAPField(fieldCode = 28, format = STR, isMandatory = false)
    @Getter
    @Setter
    private String merchantId;



    /**
     * Amount and currency stay null and must be set before sending.
     */
    public RefundRequest() {
    }



    /**
     *
     * @param amount the amount expressed in cents
     * @param currency the ISO 4217 numeric currency code. Example: "978" -&gt; € (Euro).
     * @param token credit card token
     */
    public RefundRequest(long amount, int currency, String token) {
        this.amount = amount;
        this.currency = currency;
        this.token = token;
    }

    /**
     *
     * @param amount the amount expressed in cents
     * @param currency the ISO 4217 numeric currency code. Example: "978" -&gt; € (Euro).
     * @param trxNumber transaction number used for tracking the payment
     * @param token credit card token
     */
    public RefundRequest(long amount, int currency, String trxNumber, String token) {
        this.amount = amount;
        this.currency = currency;
        this.trxNumber = trxNumber;
        this.token = token;
    }

    /**
     *
     * @param amount the amount expressed in cents
     * @param currency the ISO 4217 numeric currency code. Example: "978" -&gt; € (Euro).
     * @param trxNumber transaction number used for tracking the payment
     * @param token credit card token
     * @param debugData1 debug data 1
     */
    public RefundRequest(long amount, int currency, String trxNumber, String token, String debugData1) {
        // The argument order puts trxNumber before token; the assignment order below differs but
        // does not matter.
        this.amount = amount;
        this.currency = currency;
        this.token = token;
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
    }

    /**
     *
     * @param amount the amount expressed in cents
     * @param currency the ISO 4217 numeric currency code. Example: "978" -&gt; € (Euro).
     * @param trxNumber transaction number used for tracking the payment
     * @param token credit card token
     * @param debugData1 debug data 1
     * @param serverTrxId server transaction id
     * @param merchantId merchant identifier sent with the request
     */
    public RefundRequest(long amount, int currency, String trxNumber, String token, String debugData1, String serverTrxId, String merchantId) {
        // The only constructor that sets serverTrxId.
        this.amount = amount;
        this.currency = currency;
        this.token = token;
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
        this.serverTrxId = serverTrxId;
        this.merchantId = merchantId;
    }
}
