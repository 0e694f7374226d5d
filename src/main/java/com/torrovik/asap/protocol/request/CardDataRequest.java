package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.ASAPField;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static com.torrovik.asap.protocol.Format.B64;
import static com.torrovik.asap.protocol.Format.INT;
import static com.torrovik.asap.protocol.Format.STR;

/**
 * Operation code 30; amount and currency are mandatory fields 0 and 4.
 */
@ToString
public class CardDataRequest extends Request {

    /**
     * Boxed so the no-arg constructor leaves it null rather than zero.
     */
    @ASAPField(fieldCode = 0, format = INT)
    @Getter
    @Setter
    private Long amount;

    @ASAPField(fieldCode = 4, format = INT)
    @Getter
    @Setter
    private Integer currency;

    @ASAPField(fieldCode = 25, format = INT)
    @Getter
    @Setter
    private int operationCode = 30;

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
     * Amount and currency stay null here and must be set before sending.
     */
    public CardDataRequest() {
    }

    /**
     *
     * @param amount the amount expressed in cents.
     * @param currency the ISO 4217 numeric currency code. Example: "978" -&gt; € (Euro).
     */
    public CardDataRequest(long amount, int currency) {
        // Amount in cents, e.g. 1250 for 12.50.
        this.amount = amount;
        this.currency = currency;
    }

    /**
     *
     * @param amount the amount expressed in cents.
     * @param currency the ISO 4217 numeric currency code.
     * @param trxNumber transaction number used for tracking the payment.
     * @param debugData1 debug data 1.
     */
    public CardDataRequest(long amount, int currency, String trxNumber, String debugData1) {
        this.amount = amount;
        this.currency = currency;
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
    }

    /**
     *
     * @param amount the amount expressed in cents.
     * @param currency the ISO 4217 numeric currency code.
     * @param trxNumber transaction number used for tracking the payment
     * @param debugData1 debug data 1.
     * @param merchantId merchant identifier sent with the request.
     */
    public CardDataRequest(long amount, int currency, String trxNumber, String debugData1, String merchantId) {
        this.amount = amount;
        this.currency = currency;
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
        this.merchantId = merchantId;
    }

}
