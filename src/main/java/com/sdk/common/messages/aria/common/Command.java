package com.sdk.common.messages.aria.common;

import android.content.Context;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.details.BaseCommandDetails;
import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.messages.aria.entities.CommandAction.SetVar;
import com.sdk.common.messages.terminal.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * Message item for command execution.
 */
@SuppressWarnings("ALL")
public abstract class Command<T_DETAILS extends BaseCommandDetails> {
    /**
     * Computed per instance from the runtime class, so each subclass reports its own canonical
     * name rather than Command's.
     */
    protected final String TAG = this.getClass().getCanonicalName();

    @SerializedName("CMD")
    @Expose
    protected String command;

    @SerializedName("MAC")
    @Expose
    protected String mac;

    @SerializedName("DETAILS")
    @Expose
    protected T_DETAILS details;

    @SerializedName("FORM_ID")
    @Expose
    protected String fromId;

    @SerializedName("STEP_ID")
    @Expose
    protected String stepId;

    /**
     * This OP_TIMEOUT is separate from the one in details. getTimeout reads only the details
     * value.
     */
    @SerializedName("OP_TIMEOUT")
    @Expose
    protected String opTimeout;

    @SerializedName("OPTIONS")
    @Expose
    protected List<Option> options;

    @SerializedName("ACTIONS")
    @Expose
    protected List<CommandAction> actions;

    protected boolean isFlow = false;

    /**
     * Starts as an empty list so a command built with the no-argument constructor has no null
     * here. The copy constructor can still set it to null when the source's list is null.
     */
    protected List<SetVar> setVars = new ArrayList<>();

    public Command() {

    }

    /**
     * <p>Make full copy of source object and creates new with no link on source.</p>
     *
     * @param source Copy source object.
     */
    public Command(Command source) {
        // A null source yields a command with default values: null fields, an empty setVars list
        // and isFlow false.
        if (source == null) {
            return;
        }

        mac = source.mac;
        command = source.command;
        fromId = source.fromId;
        stepId = source.stepId;
        opTimeout = source.opTimeout;
        // Each list is rebuilt item by item through copy(), so editing the copy's lists or items
        // leaves the source unchanged. A null list stays null.
        options = getCopyOptions(source.options);
        actions = getCopyActions(source.actions);
        // isFlow is not copied, so every copy starts with isFlow false.
        setVars = getCopySetVars(source.setVars);

        if (source.details != null) {
            // Unchecked cast. It relies on each details subclass returning its own type from
            // copy().
            details = (T_DETAILS) source.details.copy();
        }
    }

    /**
     * Tag name, includes full package name as well.
     */
    public String getTAG() {
        return TAG;
    }

    /**
     * Command name.
     */
    public String getCommand() {
        return command;
    }

    /**
     * Command identification.
     */
    public String getMac() {
        return mac;
    }

    /**
     * Additional information required for command.
     */
    public T_DETAILS getDetails() {
        return details;
    }

    /**
     * Input form identification.
     */
    public String getFromId() {
        return fromId;
    }

    /**
     * Current flow command step position.
     */
    public String getStepId() {
        return stepId;
    }

    /**
     * Timeout for command execution.
     */
    public String getOpTimeout() {
        return opTimeout;
    }

    /**
     * Options that should be used in EXEC_FORM operation mode.
     */
    public List<Option> getOptions() {
        return options;
    }

    /**
     * Actions that should be executed after command execution.
     */
    public List<CommandAction> getActions() {
        return actions;
    }

    /**
     * True if this command is flow tag.
     */
    public boolean isFlow() {
        return isFlow;
    }

    /**
     * Variables setting list.
     */
    public List<SetVar> getSetVars() {
        return setVars;
    }

    /**
     * Returns full copy of variables setting list.
     *
     * @param source Setting variables list.
     */
    private List<SetVar> getCopySetVars(List<SetVar> source) {
        // Returns null rather than an empty list, so an absent list stays distinguishable from an
        // empty one.
        if (source == null) {
            return null;
        }

        List<SetVar> copy = new ArrayList<>();

        for (SetVar item : source) {
            copy.add(item.copy());
        }

        return copy;
    }

    /**
     * Returns full copy of actions list.
     *
     * @param source Actions list.
     */
    private List<CommandAction> getCopyActions(List<CommandAction> source) {
        if (source == null) {
            return null;
        }

        List<CommandAction> copy = new ArrayList<>();

        for (CommandAction item : source) {
            copy.add(item.copy());
        }

        return copy;
    }

    /**
     * Returns full copy of options list.
     *
     * @param source Options list.
     */
    private List<Option> getCopyOptions(List<Option> source) {
        if (source == null) {
            return null;
        }

        List<Option> copy = new ArrayList<>();

        for (Option item : source) {
            copy.add(item.copy());
        }

        return copy;
    }

    /**
     * Returns default command time out.
     */
    public abstract long getDefaultTimeout();

    /**
     * Create full copy of current object.
     */
    public abstract Command copy();

    /**
     * Execute command.
     *
     * @param ctx Application context.
     */
    public abstract Message execute(Context ctx);

    public void setActions(List<CommandAction> actions) {
        this.actions = actions;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setDetails(T_DETAILS details) {
        this.details = details;
    }

    public void setFlow(boolean flow) {
        isFlow = flow;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setOpTimeout(String opTimeout) {
        this.opTimeout = opTimeout;
    }

    public void setOptions(List<Option> options) {
        this.options = options;
    }

    public void setSetVars(List<SetVar> setVars) {
        this.setVars = setVars;
    }

    public void setStepId(String stepId) {
        this.stepId = stepId;
    }

    @Override
    public String toString() {
        return "Command(TAG=" + this.getTAG() + ", command=" + this.getCommand() + ", mac=" + this.getMac() + ", details=" + this.getDetails() + ", fromId=" + this.getFromId() + ", stepId=" + this.getStepId() + ", opTimeout=" + this.getOpTimeout() + ", options=" + this.getOptions() + ", actions=" + this.getActions() + ", isFlow=" + this.isFlow() + ", setVars=" + this.getSetVars() + ")";
    }

    /**
     * Returns operation timeout in milliseconds, taken from details seconds or the default one.
     */
    protected long getTimeout() {
        // Requires details to be set. Example: details OP_TIMEOUT "30" gives 30000 ms. A null,
        // empty or non-numeric value such as "abc" gives getDefaultTimeout().
        long timeout = getDefaultTimeout();

        if (details.getOpTimeout() != null && !details.getOpTimeout().isEmpty()) {
            try {
                // The details value is in seconds and the result is in milliseconds, hence the
                // multiply by 1000.
                timeout = Long.parseLong(details.getOpTimeout()) * 1000;
            } catch (Exception ignored) {
                timeout = getDefaultTimeout();
            }
        }

        return timeout;
    }
}
