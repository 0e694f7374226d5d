package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.ASAPField;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static com.torrovik.asap.protocol.Format.B64;
import static com.torrovik.asap.protocol.Format.INT;
import static com.torrovik.asap.protocol.Format.STR;

/**
 * Operation code 101. Unlike the other requests, trxNumber field 26 is mandatory here.
 */
@ToString
public class LogRequest extends Request {

    @Getter
    @Setter
    @ASAPField(fieldCode = 25, format = INT)
    private int operationCode = 101;

    /**
     * Mandatory, so the no-arg constructor needs a setter call before sending.
     */
    @Getter
    @ASAPField(fieldCode = 26, format = STR)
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
     * trxNumber stays null and must be set before sending.
     */
    public LogRequest() {
    }

    /**
     *
     * @param trxNumber transaction number used for tracking the payment
     */
    public LogRequest(String trxNumber) {
        this.trxNumber = trxNumber;
    }

    /**
     *  @param trxNumber transaction number used for tracking the payment
     * @param debugData1 debug data 1
     */
    public LogRequest(String trxNumber, String debugData1) {
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
    }

    /**
     *  @param trxNumber transaction number used for tracking the payment
     * @param debugData1 debug data 1
     * @param merchantId merchant identifier sent with the request
     */
    public LogRequest(String trxNumber, String debugData1, String merchantId) {
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
        this.merchantId = merchantId;
    }

}
