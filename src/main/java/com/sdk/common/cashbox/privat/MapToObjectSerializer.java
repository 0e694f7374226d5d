package com.sdk.common.cashbox.privat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.sdk.common.cashbox.privat.responses.ServiceMessagePrivateResponse;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Writes the params of a service message as one JSON object holding the entries of its map.
 */
public class MapToObjectSerializer implements JsonSerializer<ServiceMessagePrivateResponse.ServiceMessageResponseParams> {

    @Override
    public JsonElement serialize(ServiceMessagePrivateResponse.ServiceMessageResponseParams src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        if (src.getParams() != null) {
            for (Map.Entry<String, String> entry : src.getParams().entrySet()) {
                object.addProperty(entry.getKey(), entry.getValue());
            }
        }
        return object;
    }
}
