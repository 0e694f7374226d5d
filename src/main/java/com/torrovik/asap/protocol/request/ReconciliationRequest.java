package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.ASAPField;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static com.torrovik.asap.protocol.Format.B64;
import static com.torrovik.asap.protocol.Format.INT;
import static com.torrovik.asap.protocol.Format.STR;

/**
 * Operation code 59. All its other fields are optional, so the no-arg constructor already yields a
 * complete request.
 */
@ToString
public class ReconciliationRequest extends Request {

    @Getter
    @Setter
    @ASAPField(fieldCode = 25, format = INT)
    private int operationCode = 59;

    /**
     * Optional token, field 16.
     */
    @ASAPField(fieldCode = 16, format = STR, isMandatory = false)
    @Getter
    @Setter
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



    public ReconciliationRequest() {
    }

    /**
     *  @param token credit card token
     */
    public ReconciliationRequest(String token) {
        this.token = token;
    }

    /**
     *  @param token credit card token
     * @param trxNumber transaction number used for tracking the payment
     * @param debugData1 debug data 1
     */
    public ReconciliationRequest(String token, String trxNumber, String debugData1) {
        this.token = token;
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
    }

    /**
     *
     * @param token credit card token
     * @param trxNumber transaction number used for tracking the payment
     * @param debugData1 debug data 1
     * @param merchantId merchant identifier sent with the request.
     */
    public ReconciliationRequest(String token, String trxNumber, String debugData1, String merchantId) {
        this.token = token;
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
        this.merchantId = merchantId;
    }
}
