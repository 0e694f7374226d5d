/*
 * Command details that mark the end of a flow, read by Gson from the FLOW_ID and STEP_ID keys.
 * Unlike the other details classes, it has a no-argument constructor and setters, so it can be
 * built in code and then filled in.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Details information for the end of a flow: the flow and the step it ended at.
 */
public class FinishCommandDetails extends BaseCommandDetails {

    @SerializedName("FLOW_ID")
    @Expose
    private String flowId;

    @SerializedName("STEP_ID")
    @Expose
    private String stepId;

    /**
     * Leaves both ids null until the setters are called.
     */
    public FinishCommandDetails() {
    }

    public FinishCommandDetails(FinishCommandDetails source) {
        super(source);
        this.flowId = source.flowId;
        this.stepId = source.stepId;
    }

    @Override
    public BaseCommandDetails copy() {
        // Both fields are Strings, so the copy made here shares nothing that can change.
        return new FinishCommandDetails(this);
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getStepId() {
        return stepId;
    }

    public void setStepId(String stepId) {
        this.stepId = stepId;
    }
}
