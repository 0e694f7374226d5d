/*
 * Describes a flow command with an id, an offline flag, a hash, a list of Command steps and a list
 * of templates, all mapped to JSON keys by Gson. Instances come from the static factory, which
 * parses flow JSON kept in a FlowDetailsObjectToDatabase record, or from the copy constructor used
 * by copy(). That constructor copies steps and templates one element at a time. The offline flag
 * is stored as a "1"/"0" string and exposed as a Boolean.
 */
package com.sdk.common.messages.aria.details;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.utils.database.room.flow.entities.FlowDetailsObjectToDatabase;
import com.sdk.common.utils.json.CustomCommandDeserializer;
import com.sdk.common.utils.json.CustomCommandSerializer;

import java.util.ArrayList;
import java.util.List;

public class ExecFlowCommandDetails extends BaseCommandDetails {

    public ExecFlowCommandDetails(ExecFlowCommandDetails execFlowCommandDetails) {
        super(execFlowCommandDetails);
        this.commandId = execFlowCommandDetails.commandId;
        this.flowId = execFlowCommandDetails.flowId;
        this.offline = execFlowCommandDetails.offline;
        this.flowHash = execFlowCommandDetails.flowHash;
        // Steps and templates get new lists of copied elements, so the copy's lists can change
        // without touching the source; the other fields are immutable strings and are shared.
        this.steps = getCopySteps(execFlowCommandDetails.steps);
        this.templates = getCopyTemplates(execFlowCommandDetails.templates);
    }

    /**
     * Returns null for a null list and a new ArrayList otherwise, so an empty source gives an
     * empty copy; every element must be non-null because copy() is called on it.
     */
    private List<Templates> getCopyTemplates(List<Templates> templates) {
        if (templates == null) {
            return null;
        }

        List<Templates> copyTemplateList = new ArrayList<>();
        for (Templates template : templates) {
            copyTemplateList.add(template.copy());
        }

        return copyTemplateList;
    }

    /**
     * Same contract as getCopyTemplates, but each step is duplicated through Command's own copy().
     */
    private List<Command> getCopySteps(List<Command> steps) {
        if (steps == null) {
            return null;
        }

        List<Command> copySteps = new ArrayList<>();
        for (Command step : steps) {
            copySteps.add(step.copy());
        }

        return copySteps;
    }


    public ExecFlowCommandDetails() {

    }

    public static ExecFlowCommandDetails getExecFlowCommandDetails(FlowDetailsObjectToDatabase flowDetailsObjectToDatabase) {
        if (flowDetailsObjectToDatabase == null) {
            return null;
        }

        String flowJson = flowDetailsObjectToDatabase.getFlowJson();
        // Only fields marked with Expose are read, and every Command in STEPS goes through
        // CustomCommandDeserializer; a new Gson is built on each call.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Command.class, new CustomCommandSerializer())
                .registerTypeAdapter(Command.class, new CustomCommandDeserializer())
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        return gson.fromJson(flowJson, ExecFlowCommandDetails.class);
    }

    @Override
    public ExecFlowCommandDetails copy() {
        return new ExecFlowCommandDetails(this);
    }

    @Expose
    @SerializedName("FLOW_ID")
    private String flowId;

    @Expose
    @SerializedName("OFFLINE")
    private String offline;

    @Expose
    @SerializedName("FLOW_HASH")
    private String flowHash;

    @Expose
    @SerializedName("STEPS")
    private List<Command> steps;

    @Expose
    @SerializedName("TEMPLATES")
    private List<Templates> templates;

    /**
     * Template entry with an id and a body; its copy constructor shares both strings, which is
     * enough because strings are immutable.
     */
    public static class Templates {
        @Expose
        @SerializedName("TEMPLATE_ID")
        private String templateId;

        @Expose
        @SerializedName("TEMPLATE_BODY")
        private String templateBody;

        public Templates() {
        }

        public Templates(Templates templates) {
            this.templateId = templates.templateId;
            this.templateBody = templates.templateBody;
        }

        public String getTemplateId() {
            return templateId;
        }

        public void setTemplateId(String templateId) {
            this.templateId = templateId;
        }

        public String getTemplateBody() {
            return templateBody;
        }

        public void setTemplateBody(String templateBody) {
            this.templateBody = templateBody;
        }

        public Templates copy() {
            return new Templates(this);
        }
    }

    public String getFlowId() {
        return flowId;
    }

    public void setFlowId(String flowId) {
        this.flowId = flowId;
    }

    /**
     * Three-way result: null when the flag is unset, true only for the exact string "1", and false
     * for anything else, so "0", "true" or "" all give false.
     */
    public Boolean getOffline() {
        if (offline != null) {
            return offline.equals("1");
        }

        return null;
    }

    /**
     * Writes "1" for true and "0" for false, matching what getOffline reads; the argument is
     * unboxed, so passing null throws a NullPointerException.
     */
    public void setOffline(Boolean offline) {
        if (offline){
            this.offline = "1";
        }
        else{
            this.offline = "0";
        }
    }

    public String getFlowHash() {
        return flowHash;
    }

    public void setFlowHash(String flowHash) {
        this.flowHash = flowHash;
    }

    public List<Command> getSteps() {
        return steps;
    }

    public void setSteps(List<Command> steps) {
        this.steps = steps;
    }

    public List<Templates> getTemplates() {
        return templates;
    }

    public void setTemplates(List<Templates> templates) {
        this.templates = templates;
    }
}
