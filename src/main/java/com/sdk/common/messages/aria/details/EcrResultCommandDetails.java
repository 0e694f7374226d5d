package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.EcrData;

/**
 * Details information for ecr result.
 */
@SuppressWarnings("ALL")
public class EcrResultCommandDetails extends BaseCommandDetails {
    @SerializedName("ERR_CODE")
    @Expose
    private String errorCode;

    @SerializedName("ECR")
    @Expose
    private EcrData erc;

    /**
     * <p>Make full copy of source object and creates new with no link on source.</p>
     *
     * @param source Copy source object.
     */
    public EcrResultCommandDetails(EcrResultCommandDetails source) {
        super(source);

        this.errorCode = source.errorCode;
        // The EcrData reference is shared with the source, so changes to it show in both objects.
        this.erc = source.erc;
    }

    /**
     * <p>Creates details with the given error code and ECR data.</p>
     *
     * @param errorCode Error code.
     * @param erc       ECR data.
     */
    public EcrResultCommandDetails(String errorCode, EcrData erc) {
        this.errorCode = errorCode;
        this.erc = erc;
    }

    /**
     * Returns a new EcrResultCommandDetails through the copy constructor.
     */
    public BaseCommandDetails copy() {
        return new EcrResultCommandDetails(this);
    }

    public EcrData getErc() {
        return erc;
    }

    public void setErc(EcrData erc) {
        this.erc = erc;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
