/*
 * Holds an idle command's form id and Option list, read from the FORM_ID and OPTIONS JSON keys,
 * with getters and setters for both.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.Option;

import java.util.List;

public class IdleCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName(value = "FORM_ID")
    private String formId;

    @Expose
    @SerializedName(value = "OPTIONS")
    private List<Option> commandOptionList;

    public IdleCommandDetails(IdleCommandDetails details) {
        super(details);
        this.formId = details.formId;
        // The list is shared, not rebuilt: adding to or removing from one instance's options shows
        // in its copy too.
        this.commandOptionList = details.commandOptionList;
    }

    @Override
    public IdleCommandDetails copy() {
        return new IdleCommandDetails(this);
    }

    public String getFormId() {
        return formId;
    }

    public List<Option> getCommandOptionList() {
        return commandOptionList;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setCommandOptionList(List<Option> commandOptionList) {
        this.commandOptionList = commandOptionList;
    }

}
