package com.torrovik.asap.protocol.request;

import com.torrovik.asap.protocol.ASAPField;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static com.torrovik.asap.protocol.Format.B64;
import static com.torrovik.asap.protocol.Format.INT;
import static com.torrovik.asap.protocol.Format.STR;

/**
 * Operation code 102; commandMode is mandatory field 65.
 */
@ToString
public class ReportRequest extends Request {


    @Getter
    @Setter
    @ASAPField(fieldCode = 25, format = INT)
    private int operationCode = 102;

    @ASAPField(fieldCode = 26, format = STR, isMandatory = false)
    @Getter
    @Setter
    private String trxNumber;

    /**
     * A primitive, so it defaults to 0 and is always sent even when not set.
     */
    @Getter
    @Setter
    @ASAPField(fieldCode = 65, format = INT)
    private int commandMode;


    @ASAPField(fieldCode = 2000, format = B64, isMandatory = false)
    @Getter
    @Setter
    private String debugData1;


    @ASAPField(fieldCode = 28, format = STR, isMandatory = false)
    @Getter
    @Setter
    private String merchantId;



    /**
     * commandMode stays 0 here.
     */
    public ReportRequest() {
    }

    /**
     *  @param commandMode report command mode
     */
    public ReportRequest(int commandMode) {
        this.commandMode = commandMode;
    }
    /**
     *  @param commandMode report command mode
     * @param trxNumber transaction number used for tracking the payment
     */
    public ReportRequest(int commandMode, String trxNumber) {
        this.commandMode = commandMode;
        this.trxNumber = trxNumber;
    }

    /**
     *  @param commandMode report command mode
     * @param trxNumber transaction number used for tracking the payment
     * @param debugData1 debug data 1
     */
    public ReportRequest(int commandMode, String trxNumber, String debugData1) {
        this.commandMode = commandMode;
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
    }

    /**
     *  @param commandMode report command mode
     * @param trxNumber transaction number used for tracking the payment
     * @param debugData1 debug data 1
     * @param merchantId merchant identifier sent with the request.
     */
    public ReportRequest(int commandMode, String trxNumber, String debugData1, String merchantId) {
        this.commandMode = commandMode;
        this.trxNumber = trxNumber;
        this.debugData1 = debugData1;
        this.merchantId = merchantId;
    }
}
