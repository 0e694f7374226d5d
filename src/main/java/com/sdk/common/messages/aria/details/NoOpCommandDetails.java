/*
 * Holds lists of SetVar entries and CommandAction entries, read from the SET_VARS and ACTIONS JSON
 * keys, with getters and setters for both.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.entities.CommandAction;

import java.util.List;

public class NoOpCommandDetails extends BaseCommandDetails {

    @Expose
    @SerializedName("SET_VARS")
    private List<CommandAction.SetVar> setVars;

    @Expose
    @SerializedName("ACTIONS")
    private List<CommandAction> actions;

    public NoOpCommandDetails(NoOpCommandDetails details) {
        super(details);
        // Both lists are assigned by reference, so a copy and its source share the same SetVar and
        // CommandAction lists, and any change to either list shows in both.
        this.setVars = details.setVars;
        this.actions = details.actions;
    }

    @Override
    public BaseCommandDetails copy() {
        return new NoOpCommandDetails(this);
    }

    public List<CommandAction.SetVar> getSetVars() {
        return setVars;
    }

    public void setSetVars(List<CommandAction.SetVar> setVars) {
        this.setVars = setVars;
    }

    public List<CommandAction> getActions() {
        return actions;
    }

    public void setActions(List<CommandAction> actions) {
        this.actions = actions;
    }
}
