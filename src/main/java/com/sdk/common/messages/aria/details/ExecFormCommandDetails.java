/*
 * Holds a form command's id, ignore-error flag, DK value, melody and list of Option entries, each
 * read from its JSON key by Gson. Copies get their own option list.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.entities.Option;

import java.util.ArrayList;
import java.util.List;

public class ExecFormCommandDetails extends BaseCommandDetails {

    @Expose
    @SerializedName("FORM_ID")
    private final String formId;

    @Expose
    @SerializedName("IGNORE_ERROR")
    private final String ignoreError;

    @Expose
    @SerializedName("DK")
    private final String DK;

    @Expose
    @SerializedName("MELODY")
    private String melody;

    public String getMelody() {
        return melody;
    }

    @Expose
    @SerializedName("OPTIONS")
    private List<Option> commandOptionList;

    public ExecFormCommandDetails(ExecFormCommandDetails details) {
        super(details);
        this.formId = details.formId;
        this.ignoreError = details.ignoreError;
        this.DK = details.DK;
        this.melody = details.melody;

        // A null option list stays null in the copy; otherwise each Option is rebuilt through its
        // copy constructor into a new list, so changing the copy's options leaves the source
        // untouched.
        if (details.commandOptionList != null) {
            this.commandOptionList = new ArrayList<>();
            for (Option option : details.commandOptionList) {
                this.commandOptionList.add(new Option(option));
            }
        }
    }

    public String getIgnoreError() {
        return ignoreError;
    }

    public String getFormId() {
        return formId;
    }

    public String getDK() {
        return DK;
    }

    public List<Option> getCommandOptionList() {
        return commandOptionList;
    }

    @Override
    public BaseCommandDetails copy() {
        return new ExecFormCommandDetails(this);
    }


}
