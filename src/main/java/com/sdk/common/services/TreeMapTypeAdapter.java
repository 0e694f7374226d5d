/*
 * Gson adapter between a JSON object and a TreeMap of its top-level entries. read unwraps string
 * values and keeps every other value as a JsonElement. write sorts entries by key and writes
 * Strings as strings, JsonElements as they are, and any other object through a default Gson. A
 * read followed by a write returns the same entries with the keys in order; for example,
 * {"b":"x","a":1} comes back as {"a":1,"b":"x"}. Keys sort in natural String order, so "B" comes
 * before "a".
 */
package com.sdk.common.services;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads a JSON object into a TreeMap, so its top-level keys are written back sorted. String values
 * become Strings; every other value (nested objects and arrays, numbers, booleans) stays the
 * JsonElement it was read as, so it is written back in the order and form it came in. The MAC of a
 * message is computed over the JSON this writes.
 */
public class TreeMapTypeAdapter extends TypeAdapter<TreeMap<String, Object>> {

    @Override
    public void write(JsonWriter out, TreeMap<String, Object> map) throws IOException {
        if (map == null) {
            // A null map is written as JSON null, which mirrors read returning null.
            out.nullValue();
            return;
        }
        out.beginObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            out.name(entry.getKey());
            Object value = entry.getValue();
            if (value == null) {
                out.nullValue();
            } else if (value instanceof String) {
                out.value((String) value);
            } else {
                // Values that are not JsonElements go through a new default Gson, so adapters
                // registered on the caller's Gson are not used for them.
                JsonElement element = value instanceof JsonElement ? (JsonElement) value : new Gson().toJsonTree(value);
                TypeAdapters.JSON_ELEMENT.write(out, element);
            }
        }
        out.endObject();
    }

    @Override
    public TreeMap<String, Object> read(JsonReader in) throws IOException {
        // A JSON null is consumed and returned as null, so the reader stays in step.
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // getAsJsonObject throws IllegalStateException if the value is not an object, for example
        // a top-level array.
        JsonObject object = JsonParser.parseReader(in).getAsJsonObject();
        TreeMap<String, Object> map = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            JsonElement value = entry.getValue();
            // Only string primitives are unwrapped; numbers, booleans and JSON nulls are kept as
            // JsonElements along with objects and arrays.
            if (value.isJsonPrimitive() && ((JsonPrimitive) value).isString()) {
                map.put(entry.getKey(), value.getAsString());
            } else {
                map.put(entry.getKey(), value);
            }
        }
        return map;
    }
}
