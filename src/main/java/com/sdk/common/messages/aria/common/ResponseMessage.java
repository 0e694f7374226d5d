/*
 * Holds a success flag and a list of commands for the response pipe and turns them into JSON with
 * alphabetically ordered keys. Only fields marked @Expose are written, so the JSON keys are
 * "success" and "body", and needReset stays local.
 */
package com.sdk.common.messages.aria.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.sdk.common.utils.json.CustomSortSerializer;

import java.util.List;
import java.util.TreeMap;

/**
 * Message object that will be sent by response pipe.
 */
@SuppressWarnings("ALL")
public class ResponseMessage {
    @SerializedName("success")
    @Expose
    private boolean success;

    @SerializedName("body")
    @Expose
    private List<Command> commandsList;

    private boolean needReset = false;

    public ResponseMessage() {

    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Command> getCommandsList() {
        return commandsList;
    }

    public void setCommandsList(List<Command> commandsList) {
        this.commandsList = commandsList;
    }

    public boolean isNeedReset() {
        return needReset;
    }

    public void setNeedReset(boolean needReset) {
        this.needReset = needReset;
    }

    /**
     * Creates json view of current object with sorted keys.
     */
    public String messageToJson() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(LinkedTreeMap.class, new CustomSortSerializer())
                .excludeFieldsWithoutExposeAnnotation()
                .disableHtmlEscaping()
                .create();

        String json = gson.toJson(this, this.getClass());
        // Parsing into a TreeMap sorts the top-level keys, so "body" is written before "success"
        // whatever the field order.
        java.lang.reflect.Type type = new TypeToken<TreeMap<String, Object>>() {
        }.getType();

        TreeMap<String, Object> orderedMap = gson.fromJson(json, type);
        json = gson.toJson(orderedMap);

        return json;
    }

    @Override
    public String toString() {
        return "ResponseMessage(success=" + this.isSuccess() + ", commandsList=" + this.getCommandsList() + ", needReset=" + this.isNeedReset() + ")";
    }
}
