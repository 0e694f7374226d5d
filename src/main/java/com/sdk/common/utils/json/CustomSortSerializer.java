/*
 * Writes a Gson LinkedTreeMap as a JsonObject whose members appear in ascending key order, with
 * each value serialized through the calling Gson context.
 */
package com.sdk.common.utils.json;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.internal.LinkedTreeMap;

import java.lang.reflect.Type;
import java.util.Set;
import java.util.TreeSet;

// A serializer that sorts the LinkedTreeMap fields and adds them to an Object
public class CustomSortSerializer implements JsonSerializer<LinkedTreeMap> {

    @Override
    public JsonElement serialize(LinkedTreeMap linkedTreeMap, Type typeOfT,
                                 JsonSerializationContext context) {

        JsonObject jo = new JsonObject();

        // Sort fields.
        Set<String> treeSet = new TreeSet<>(linkedTreeMap.keySet());

        // JsonObject keeps insertion order, so adding keys from the TreeSet fixes the output
        // order: keys b, a come out as a, b.
        for (String key : treeSet) {
            jo.add(key, context.serialize(linkedTreeMap.get(key)));
        }
        return jo;
    }

}
