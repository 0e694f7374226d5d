package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Base details information for many commands.
 */
public abstract class BaseCommandDetails {
    @SerializedName("CMD_ID")
    @Expose
    protected String commandId;

    /**
     * A string holding seconds. Command.getTimeout parses it and multiplies it by 1000.
     */
    @SerializedName("OP_TIMEOUT")
    @Expose
    protected String opTimeout;

    @SerializedName("TARGET")
    @Expose
    private String target;

    public BaseCommandDetails() {

    }

    /**
     * <p>Make full copy of source object and creates new with no link on source.</p>
     *
     * @param source Copy source object.
     */
    public BaseCommandDetails(BaseCommandDetails source) {
        // A null source leaves all three fields null.
        if(source == null) {
            return;
        }

        this.commandId = source.commandId;
        this.opTimeout = source.opTimeout;
        this.target = source.target;
    }

    /**
     * Must return an instance of the same subclass, because Command's copy constructor casts the
     * result to its details type.
     */
    public abstract BaseCommandDetails copy();

    /**
     * Command identification.
     */
    public String getCommandId() {
        return commandId;
    }

    /**
     * Timeout for command execution.
     */
    public String getOpTimeout() {
        return opTimeout;
    }

    /**
     * Where this command should be executed.
     */
    public String getTarget() {
        return target;
    }

    public void setCommandId(String commandId) {
        this.commandId = commandId;
    }
}
