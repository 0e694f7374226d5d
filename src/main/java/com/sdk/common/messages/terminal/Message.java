/*
 * Base type for terminal messages: holds the command id, error code, MAC and serial number that
 * every subtype shares, and turns any subtype into JSON. Each subtype's copy constructor calls the
 * copy constructor here, and each copy() implementation returns a new instance through it.
 * messageToJson depends on copy() so it can blank the MAC on a clone and leave the caller's object
 * unchanged.
 */
package com.sdk.common.messages.terminal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.sdk.common.utils.json.CustomSortSerializer;

import java.util.TreeMap;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public abstract class Message {
    @SerializedName("CMD_ID")
    @Expose
    protected String commandId;
    @SerializedName("ERR_CODE")
    @Expose
    protected String errorCode;
    @SerializedName("MAC")
    @Expose
    protected String MAC;
    @SerializedName("SN")
    @Expose
    protected String terminalSN;

    /**
     * A null source leaves all four fields null, the same as the no-arg constructor, so subtype
     * copy constructors can pass null straight through.
     */
    public Message(Message message) {
        if (message == null) {
            return;
        }
        commandId = message.commandId;
        errorCode = message.errorCode;
        MAC = message.MAC;
        terminalSN = message.terminalSN;
    }

    /**
     * True when the error code is missing or not "0".
     */
    public boolean hasError() {
        // The comparison is exact, so a code such as "00" or " 0" counts as an error.
        return errorCode == null || !errorCode.equals("0");
    }

    public String messageToJson() {
        Message clone = copy();
        clone.setMAC("0000000000000000");

        Gson gson = new GsonBuilder()
                .registerTypeAdapter(LinkedTreeMap.class, new CustomSortSerializer())
                .excludeFieldsWithoutExposeAnnotation()
                .disableHtmlEscaping()
                .create();
        // Uses the runtime subclass type, so the subtype's exposed fields are written too. Null
        // fields are left out because nulls are not serialized.
        String json = gson.toJson(clone, getClass());
        // Parsing back into a TreeMap puts the top-level keys in alphabetical order. Nested
        // objects come back as LinkedTreeMap values, which are written by the registered
        // serializer.
        TreeMap<String, Object> treeMap = gson.fromJson(json, new TypeToken<TreeMap<String, Object>>() {
        }.getType());
        return gson.toJson(treeMap);
    }

    public abstract Message copy();
}
