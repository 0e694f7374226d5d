package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.EcrData;

/**
 * Details information for transaction finishing, flow steps return.
 */
@SuppressWarnings("ALL")
public class EndTrxCommandDetails extends BaseCommandDetails {
    @SerializedName("ERR_CODE")
    @Expose
    private String errCode;

    @SerializedName("ERR_MESSAGE")
    @Expose
    private String errMessage;

    @SerializedName("ERR_STR_CODE")
    @Expose
    private String errStrCode;

    @SerializedName("SILENT")
    @Expose
    private String silent;

    @SerializedName("AUTHCODE")
    @Expose
    private String authCode;

    @SerializedName("RRN")
    @Expose
    private String RRN;

    @SerializedName("PAN_MASKED")
    @Expose
    private String panMasked;

    @SerializedName("PAN_HASHED")
    @Expose
    private String panHashed;

    /**
     * IS_OWN, like SILENT, is carried as a string rather than a boolean, keeping exactly the text
     * received.
     */
    @SerializedName("IS_OWN")
    @Expose
    private String isOwn;

    @SerializedName("RC")
    @Expose
    private String RC;

    /**
     * Unlike EcrResultCommandDetails, the copy constructor copies this through EcrData's own copy
     * constructor instead of sharing the reference.
     */
    @SerializedName("ECR")
    @Expose
    private EcrData ecrData;

    /**
     * Prints only the masked and hashed PAN fields. No other card number field exists in this
     * class.
     */
    @Override
    public String toString() {
        return "EndTrxCommandDetails(" +
                "panMasked=" + getPanMasked() +
                ", panHashed=" + getPanHashed() +
                ", isOwn=" + getIsOwn() +
                ", RC=" + getRC() +
                ", RRN=" + getRRN() +
                ", authCode=" + getAuthCode() +
                ", silent=" + getSilent() +
                ", errCode=" + getErrCode() +
                ", errMessage=" + getErrMessage() +
                ", errStrCode=" + getErrStrCode() +
                ", ecrData=" + getEcrData() + ")";
    }

    /**
     * Returns masked PAN.
     */
    public String getPanMasked() {
        return panMasked;
    }

    /**
     * Returns hashed PAN.
     */
    public String getPanHashed() {
        return panHashed;
    }

    /**
     * Returns a flag indicating that current transaction was user own transaction or not.
     */
    public String getIsOwn() {
        return isOwn;
    }

    /**
     * Result code of card operation.
     */
    public String getRC() {
        return RC;
    }

    /**
     * Returns Reference number. Unique transaction ID.
     */
    public String getRRN() {
        return RRN;
    }

    /**
     * Returns authorization code that server responded with.
     */
    public String getAuthCode() {
        return authCode;
    }

    /**
     * Returns silent flag.
     */
    public String getSilent() {
        return silent;
    }

    /**
     * Returns error code.
     */
    public String getErrCode() {
        return errCode;
    }

    /**
     * Returns alternative string of errCode - in human readable format.
     */
    public String getErrMessage() {
        return errMessage;
    }

    /**
     * Returns error string code.
     */
    public String getErrStrCode() {
        return errStrCode;
    }

    public EcrData getEcrData() {
        return ecrData;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public void setErrMessage(String errMessage) {
        this.errMessage = errMessage;
    }

    /**
     * A no-argument constructor for building an empty result and then filling in error fields
     * through the setters.
     */
    public EndTrxCommandDetails() {

    }

    /**
     * <p>Make full copy of source object and creates new with no link on source.</p>
     *
     * @param source Copy source object.
     */
    public EndTrxCommandDetails(EndTrxCommandDetails source) {
        // The source must be non-null, because its fields are read right after super.
        super(source);

        this.errCode = source.errCode;
        this.errMessage = source.errMessage;
        this.errStrCode = source.errStrCode;
        this.silent = source.silent;
        this.authCode = source.authCode;
        this.RRN = source.RRN;
        this.panMasked = source.panMasked;
        this.panHashed = source.panHashed;
        this.isOwn = source.isOwn;
        this.RC = source.RC;
        // EcrData is copied through its copy constructor, so the new details object does not share
        // this object with the source.
        this.ecrData = new EcrData(source.ecrData);
    }

    public BaseCommandDetails copy() {
        return new EndTrxCommandDetails(this);
    }
}
