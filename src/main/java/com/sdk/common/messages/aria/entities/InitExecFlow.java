/*
 * Holds the id and hash of a flow, which Gson serializes as FLOW_ID and FLOW_HASH. There is no
 * no-argument constructor, so an instance is built from both values or copied field by field from
 * another instance.
 */
package com.sdk.common.messages.aria.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InitExecFlow {
    @Expose
    @SerializedName("FLOW_ID")
    private String flowId;

    @Expose
    @SerializedName("FLOW_HASH")
    private String flowHash;

    public InitExecFlow(String flowId, String flowHash) {
        this.flowId = flowId;
        this.flowHash = flowHash;
    }

    public InitExecFlow(InitExecFlow obj) {
        this.flowId = obj.flowId;
        this.flowHash = obj.flowHash;
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    public String getFlowHash() {
        return flowHash;
    }

    public void setFlowHash(String flowHash) {
        this.flowHash = flowHash;
    }
}
