/*
 * Room entity for one row of the flow table, with a factory that turns parsed flow details back
 * into JSON for storage. Only the main flag can change after construction; the constructor fixes
 * every other field.
 */
package com.sdk.common.utils.database.room.flow.entities;

import androidx.annotation.NonNull;
import androidx.room.Entity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.ExecFlowCommandDetails;
import com.sdk.common.utils.json.CustomCommandDeserializer;
import com.sdk.common.utils.json.CustomCommandSerializer;

/**
 * One stored flow: its id and hash (together the key), whether it is the main flow, and the whole
 * flow as JSON.
 */
@Entity(tableName = "flow", primaryKeys = {"id", "hash"})
public class FlowDetailsObjectToDatabase {

    @NonNull
    private String id;

    @NonNull
    private String hash;

    private boolean isMain;

    private String flowJson;

    public FlowDetailsObjectToDatabase(@NonNull String id, @NonNull String hash, boolean isMain, String flowJson) {
        this.id = id;
        this.hash = hash;
        this.isMain = isMain;
        this.flowJson = flowJson;
    }

    /**
     * Writes the flow with the same command adapters that ExecFlowCommandDetails reads it back
     * with.
     */
    public static FlowDetailsObjectToDatabase getFlowDetailsObjectToDatabase(ExecFlowCommandDetails details, boolean isMain) {
        // Only fields marked @Expose reach the JSON, and Command values pass through the custom
        // serializer. A new Gson is built on every call.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Command.class, new CustomCommandSerializer())
                .registerTypeAdapter(Command.class, new CustomCommandDeserializer())
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        // The details' flow id and hash become the row key, so storing the same flow again
        // replaces its row.
        return new FlowDetailsObjectToDatabase(details.getFlowId(), details.getFlowHash(), isMain,
                gson.toJson(details, ExecFlowCommandDetails.class));
    }

    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public String getHash() {
        return hash;
    }

    public boolean isMain() {
        return isMain;
    }

    // Changes only this object; the table sees the new flag only once the entity is stored again.
    public void setMain(boolean main) {
        isMain = main;
    }

    public String getFlowJson() {
        return flowJson;
    }
}
